/*
 * Checks the title menu through Play's key helpers with the game loop stopped, reading
 * MenuController.menuId after each step. Frames are painted into an offscreen 176 × 208 image, and
 * the pixel arrays are compared to tell whether the screen changed. Starting, continuing and
 * quitting are checked through GameMain and the player's stats[12]. The exit test restarts the
 * loop, so that the confirming key is handled by the running game loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class TitleMenuTest {
    private static int[] frame() {
        // Paints one frame with GameMain.paint and reads it back as ARGB ints, 176 × 208 = 36608
        // values, for whole-array comparison.
        Image image = Image.createImage(176, 208);
        GameMain.paint(image.getGraphics());
        int[] pixels = new int[176 * 208];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 208);
        return pixels;
    }

    private static void choose(int rights) {
        // Presses right rights times and then fire. From the first item, one right reaches
        // continue, two reach help and three reach the options item, whose result is checked as
        // MENU_CREDITS.
        for (int i = 0; i < rights; i++) {
            Play.tap(Play.key(Canvas.RIGHT));
        }
        Play.tap(Play.key(Canvas.FIRE));
    }

    @Test
    public void theGameOpensOnTheTitleMenu() throws Exception {
        Play.stopLoop();
        assertEquals(MenuController.MENU_MAIN, MenuController.menuId);
        assertNotNull(MenuController.uiImages[9]);
        assertFalse(GameMain.mapLoaded);
    }

    @Test
    public void helpScrollsAndTheRightSoftKeyGoesBack() throws Exception {
        Play.stopLoop();
        choose(2);
        assertEquals(MenuController.MENU_HELP, MenuController.menuId);
        int[] before = frame();
        // Two frames painted one after the other, with no tick between them, must differ.
        assertFalse(Arrays.equals(before, frame()));
        Play.tap(Play.RIGHT_SOFT);
        assertEquals(MenuController.MENU_MAIN, MenuController.menuId);
    }

    @Test
    public void optionsShowTheCreditsAndGoBack() throws Exception {
        Play.stopLoop();
        int[] title = frame();
        choose(3);
        assertEquals(MenuController.MENU_CREDITS, MenuController.menuId);
        assertFalse(Arrays.equals(title, frame()));
        Play.tap(Play.RIGHT_SOFT);
        assertEquals(MenuController.MENU_MAIN, MenuController.menuId);
    }

    @Test
    public void exitAsksFirstAndTheRightSoftKeyCancels() throws Exception {
        Play.stopLoop();
        // left from the first item wraps round to the last, "exit"
        Play.tap(Play.key(Canvas.LEFT));
        Play.tap(Play.key(Canvas.FIRE));
        Play.tap(Play.RIGHT_SOFT);
        assertEquals(MenuController.MENU_MAIN, MenuController.menuId);
        Play.tap(Play.key(Canvas.FIRE));
        // the confirming key goes through the running game loop, which the MIDlet's end stops
        GameMain.canvas.setRunning(true);
        GameMain.canvas.keyPressed(Play.LEFT_SOFT);
        GameMain.canvas.keyReleased(Play.LEFT_SOFT);
        for (int wait = 0; wait < 1000 && GameMain.canvas.isRunning(); wait++) {
            Thread.sleep(10);
        }
        assertFalse(GameMain.canvas.isRunning());
        assertEquals(-1, MenuController.menuId);
    }

    @Test
    public void newGameClosesTheMenuAndStartsTheLevel() throws Exception {
        PlayerActor player = Play.newGame();
        assertEquals(-1, MenuController.menuId);
        assertTrue(GameMain.mapLoaded);
        assertEquals(4, GameMain.screenId);
        // A new game opens screen 4 with the map loaded and stats[12] at 2000.
        assertEquals(2000, player.stats[12]);
    }

    @Test
    public void continueRestoresTheSavedGame() throws Exception {
        PlayerActor player = Play.newGame();
        // Setting stats[12] to 1234 before saving makes the restored game distinguishable from a
        // new one, which starts at 2000.
        player.stats[12] = 1234;
        GameMain.saveGame();
        Play.tap(Play.LEFT_SOFT);
        // the game menu's last line quits to the title
        Play.tap(Play.key(Canvas.UP));
        Play.tap(Play.key(Canvas.FIRE));
        assertEquals(MenuController.MENU_MAIN, MenuController.menuId);
        // One right selects the second title item, continue, which must load the saved 1234 and
        // the map.
        choose(1);
        assertEquals(1234, GameMain.player.stats[12]);
        assertTrue(GameMain.mapLoaded);
    }
}
