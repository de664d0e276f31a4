/*
 * Checks the level's size, tile flags, tile edits, actors and camera once a game has started. The
 * map is 40 by 20 tiles of 16 pixels, 640 by 320, seen through a 176 by 208 screen, so the camera
 * keeps x between 0 and 464 and y between 0 and 112.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class LevelTest {
    @Test
    public void aNewGameStartsTheLevelWithThePlayerInView() throws Exception {
        PlayerActor player = Play.newGame();
        assertEquals(640, TileMap.mapPixelWidth);
        assertEquals(320, TileMap.mapPixelHeight);
        assertEquals(56, Play.x(player));
        assertEquals(271, Play.y(player));
        assertTrue(GameMain.cameraX >= 0 && GameMain.cameraX <= 640 - 176);
        assertTrue(GameMain.cameraY >= 0 && GameMain.cameraY <= 320 - 208);
        int actors = 0;
        // Walks the actor chain from firstActor through nextIndex until it reaches a negative
        // index; the new level holds four actors.
        for (int i = GameMain.firstActor; i >= 0; i = GameMain.nextIndex[i]) {
            actors++;
        }
        assertEquals(4, actors);
    }

    @Test
    public void theViewFollowsThePlayerAndStopsAtTheMapsEdges() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        Play.place(player, 300, 271);
        int middle = GameMain.cameraX;
        assertTrue(middle > 0 && middle < 640 - 176);
        // At y 271 the camera is held at its lowest point, 320 - 208 = 112.
        assertEquals(112, GameMain.cameraY);
        Play.place(player, 620, 271);
        assertEquals(640 - 176, GameMain.cameraX);
        Play.place(player, 20, 271);
        assertEquals(0, GameMain.cameraX);
        Play.place(player, 30, 100);
        // When the player is raised to y 100, only a smaller camera y is asserted.
        assertTrue(GameMain.cameraY < 112);
    }

    @Test
    public void theShippedMapLoadsItsTilesAndFlags() throws Exception {
        Play.newGame();
        TileMap.loadMap(0);
        assertEquals(40, TileMap.mapCols);
        assertEquals(20, TileMap.mapRows);
        assertEquals(16, TileMap.tileWidth);
        assertNotNull(TileMap.tileSets[0]);
        // The flag values come from the level data that loadMap(0) reads.
        assertEquals(10, TileMap.getTileFlags(0, 0));
        assertEquals(0, TileMap.getTileFlags(1, 1));
        assertEquals(11, TileMap.getTileFlags(14, 12));
        assertEquals(2, TileMap.getTileFlags(20, 12));
        assertEquals(3, TileMap.getTileFlags(5, 16));
        assertEquals(14, TileMap.getTileFlags(34, 16));
        assertEquals(0, TileMap.getTileFlags(28, 19));
    }

    @Test
    public void everyTileEditIsMadeAndLogged() throws Exception {
        Play.newGame();
        for (int cell = 0; cell < 300; cell++) {
            // Cells 0 to 299 fill columns 0 to 39 across rows 0 to 7; the last cell is column 19
            // of row 7.
            assertTrue(TileMap.setTile(TileMap.LAYER_FLAGS, cell % 40, cell / 40, 99));
        }
        assertEquals(99, TileMap.getTileFlags(299 % 40, 299 / 40));
        // The log grows by four for each of the 300 edits.
        assertEquals(1200, TileMap.editLogSize);
    }

    @Test
    public void outsideTheMapEveryTileIsSolid() throws Exception {
        Play.newGame();
        // Column 40 and row 20 are one past the last cell; like -1, they read as 15.
        assertEquals(15, TileMap.getTileFlags(-1, 5));
        assertEquals(15, TileMap.getTileFlags(40, 5));
        assertEquals(15, TileMap.getTileFlags(5, -1));
        assertEquals(15, TileMap.getTileFlags(28, 20));
    }

    @Test
    public void theCameraCentresOnThePointInsideTheMap() throws Exception {
        Play.newGame();
        GameMain.setCamera(300, 200);
        // setCamera centres the view by taking off half the screen: 300 - 88 = 212 and 200 - 104 =
        // 96.
        assertEquals(212, GameMain.cameraX);
        assertEquals(96, GameMain.cameraY);
        GameMain.setCamera(0, 0);
        assertEquals(0, GameMain.cameraX);
        assertEquals(0, GameMain.cameraY);
        // Points far outside the map clamp to 464 and 112.
        GameMain.setCamera(10000, 10000);
        assertEquals(640 - 176, GameMain.cameraX);
        assertEquals(320 - 208, GameMain.cameraY);
    }
}
