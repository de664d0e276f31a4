import javax.microedition.lcdui.Font;

/**
 * Fonts and sizes are read once, when the class is first used, and shared by all drawing code.
 */
public class Constants {
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font menuFont = font;
    /**
     * One text row, in pixels, as the device's font reports it.
     */
    public static final int lineHeight = font.getHeight();
    // the width of a full-width character, which most of the game's texts are
    public static final int charWidth = font.charWidth('\u4e2d');
    // lifts a line drawn on its baseline so that it stands in the middle of its row
    public static final int rowOffset = font.getBaselinePosition() - font.getHeight() / 2;
    public static final boolean debugEnabled = false;

    // tan of i * 360 / 256 degrees, times 4096, for the first eighth of the circle
    public static final int[] tanTable = {
        0, 101, 201, 302, 403, 505, 608, 711, 815, 920, 1026, 1134, 1243, 1353, 1466, 1580, 1697,
        1816, 1937, 2062, 2189, 2320, 2455, 2594, 2737, 2885, 3038, 3197, 3362, 3533, 3712, 3900, 4096
    };

    // sine and cosine of a quarter circle in 256ths of a turn, times 4096
    public static final int[] sinTable = {
        0, 101, 201, 301, 401, 501, 601, 700, 799, 897, 995, 1092, 1189, 1285, 1380, 1474, 1567,
        1660, 1751, 1842, 1931, 2019, 2106, 2191, 2276, 2359, 2440, 2520, 2598, 2675, 2751, 2824, 2896,
        2967, 3035, 3102, 3166, 3229, 3290, 3349, 3406, 3461, 3513, 3564, 3612, 3659, 3703, 3745, 3784,
        3822, 3857, 3889, 3920, 3948, 3973, 3996, 4017, 4036, 4052, 4065, 4076, 4085, 4091, 4095, 4096
    };

    /**
     * The same quarter circle read backwards: cosTable[i] equals sinTable[64 - i]. For example,
     * cosTable[16] and sinTable[48] are both 3784. Both tables hold 65 entries, 0 to 64, so the
     * end points at 0 and 64 are included.
     */
    public static final int[] cosTable = {
        4096, 4095, 4091, 4085, 4076, 4065, 4052, 4036, 4017, 3996, 3973, 3948, 3920, 3889, 3857, 3822,
        3784, 3745, 3703, 3659, 3612, 3564, 3513, 3461, 3406, 3349, 3290, 3229, 3166, 3102, 3035, 2967,
        2896, 2824, 2751, 2675, 2598, 2520, 2440, 2359, 2276, 2191, 2106, 2019, 1931, 1842, 1751, 1660,
        1567, 1474, 1380, 1285, 1189, 1092, 995, 897, 799, 700, 601, 501, 401, 301, 201, 101, 0
    };
}
