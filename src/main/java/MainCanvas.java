/*
 * Runs the game on its own thread. Each pass calls GameMain.tick, then repaints and waits for the
 * paint before sleeping out the rest of a 50 ms frame. Keys reach InputHandler as bits.
 * setRunning(false) makes the loop exit and clear thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The game's full-screen canvas: a loop thread ticks the game and repaints it.
public class MainCanvas extends Canvas implements Runnable {
    public static final int TICK_MILLIS = 50;
    private boolean running;
    private Thread thread;

    public MainCanvas() {
        setFullScreenMode(true);
    }

    public synchronized void setRunning(boolean run) {
        running = run;
        if (run && thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Stays true after setRunning(false) until the loop thread has actually exited.
     */
    public synchronized boolean isRunning() {
        return thread != null;
    }

    public void run() {
        while (true) {
            synchronized (this) {
                if (!running) {
                    thread = null;
                    return;
                }
            }
            long start = System.currentTimeMillis();
            GameMain.tick();
            repaint();
            // Blocks until this frame is painted, so the next tick cannot start before it.
            serviceRepaints();
            // Example: a 30 ms pass sleeps 20 ms, and a 70 ms pass still sleeps 1 ms.
            long rest = TICK_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
                synchronized (this) {
                    thread = null;
                }
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        GameMain.paint(g);
    }

    protected void keyPressed(int keyCode) {
        InputHandler.keyDown(bitFor(keyCode));
    }

    protected void keyReleased(int keyCode) {
        InputHandler.keyUp(bitFor(keyCode));
    }

    private int bitFor(int keyCode) {
        int gameAction = 0;
        try {
            // An invalid key code throws, and such keys keep game action 0.
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        return InputHandler.bitFor(keyCode, gameAction);
    }
}
