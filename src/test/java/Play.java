import javax.microedition.lcdui.Canvas;

// Plays the running game as a player would: the game loop is stopped, keys go through the
// canvas, and each tick is the game loop's own.
public class Play {
    /**
     * raw key codes of the soft keys as the canvas gets them; they are not game actions
     */
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    /**
     * the tests call GameMain.tick themselves, so the loop thread must be stopped first, or both
     * would tick the game
     */
    public static void stopLoop() throws InterruptedException {
        GameMain.canvas.setRunning(false);
        while (GameMain.canvas.isRunning()) {
            Thread.sleep(5);
        }
    }

    /**
     * the canvas maps the game action to a key code, so the tests use no fixed codes
     */
    public static int key(int gameAction) {
        return GameMain.canvas.getKeyCode(gameAction);
    }

    public static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            GameMain.tick();
        }
    }

    // a key pressed and let go within one tick
    public static void tap(int keyCode) {
        GameMain.canvas.keyPressed(keyCode);
        GameMain.canvas.keyReleased(keyCode);
        // the press is taken in even though the key is up again by this tick
        GameMain.tick();
    }

    // a key held for the ticks, then let go
    public static void hold(int keyCode, int count) {
        GameMain.canvas.keyPressed(keyCode);
        ticks(count);
        GameMain.canvas.keyReleased(keyCode);
        // one tick more lets the game take in the release
        GameMain.tick();
    }

    // from the title menu to the level's first still moment
    public static PlayerActor newGame() throws InterruptedException {
        stopLoop();
        tap(key(Canvas.FIRE));
        ticks(10);
        return GameMain.player;
    }

    // a level without its monsters, for the tests of moving
    public static PlayerActor aloneInTheLevel() throws InterruptedException {
        PlayerActor player = newGame();
        // release(false) takes each enemy out; the tick after lets the game settle without them
        for (int i = 0; i < GameMain.MAX_ACTORS; i++) {
            if (GameMain.actorList[i] instanceof Enemy) {
                GameMain.actorList[i].release(false);
            }
        }
        ticks(1);
        return player;
    }

    // puts the actor's feet at x, y (pixels) and lets it settle
    public static void place(Actor actor, int x, int y) {
        // pixels go into positions shifted left by 8
        actor.posX = x << 8;
        actor.posY = y << 8;
        ticks(5);
    }

    public static int x(Actor actor) {
        // the arithmetic shift rounds down, so 5200 gives 20 and -5200 gives -21
        return actor.posX >> 8;
    }

    public static int y(Actor actor) {
        return actor.posY >> 8;
    }
}
