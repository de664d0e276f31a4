public class AppState {
    // draws the flag layer instead of the map
    public static boolean debugMapView = false;
    // draws the flag markers into the map buffer
    public static boolean showTileFlags = false;

    public static void warn(boolean ok, String message) {
        if (!ok) {
            System.out.println("warning: " + message);
        }
    }
}
