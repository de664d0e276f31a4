import javax.microedition.lcdui.Canvas;

// Key state for the game loop: the canvas reports key events as they come, and update()
// fixes once a tick what was pressed, held and tapped twice. A mask matches when any of its bits does.
public class InputHandler {
    // a key pressed again within this many ticks of being let go is tapped twice
    public static final int DOUBLE_TAP_TICKS = 6;
    /**
     * Set by key events as they arrive; the fields below hold the tick's snapshot.
     */
    private static int down;
    private static int newlyPressed;
    private static int newlyTapped;
    private static int pressed;
    private static int held;
    private static int tapped;
    /**
     * Starting at 100 puts the unset lastUp entries of 0 a full 100 ticks back, so no key counts
     * as tapped twice at start.
     */
    private static int ticks = 100;
    // by bit: the tick when its key was last let go
    private static int[] lastUp = new int[16];

    // the game's bit for a key: 1 up, 2 down, 4 left, 8 right, 16384 fire, 4096/8192 soft keys,
    // 16/32/64/256/512 the keys 1/3/7/9/*, 2048 the key 0, 1024 the key #
    public static int bitFor(int keyCode, int gameAction) {
        // Key codes are matched before game actions, so these keys take their own bit even where
        // the device also maps them to an action.
        switch (keyCode) {
            case Canvas.KEY_NUM1: return 16;
            case Canvas.KEY_NUM3: return 32;
            case Canvas.KEY_NUM7: return 64;
            case Canvas.KEY_NUM9: return 256;
            case Canvas.KEY_STAR: return 512;
            case Canvas.KEY_NUM0: return 2048;
            case Canvas.KEY_POUND: return 1024;
            case -6: return 4096;
            case -7: return 8192;
        }
        switch (gameAction) {
            case Canvas.UP: return 1;
            case Canvas.DOWN: return 2;
            case Canvas.LEFT: return 4;
            case Canvas.RIGHT: return 8;
            case Canvas.FIRE: return 16384;
        }
        return 0;
    }

    /**
     * The position of the highest set bit. For example, 16384 gives 14, which fits lastUp's 16
     * entries.
     */
    private static int indexOf(int bit) {
        int index = 0;
        while (bit > 1) {
            bit >>= 1;
            index++;
        }
        return index;
    }

    /**
     * Synchronized because key events arrive on another thread while update runs in the game loop.
     */
    public static synchronized void keyDown(int bit) {
        if (bit == 0) {
            return;
        }
        down |= bit;
        newlyPressed |= bit;
        // For example, a key let go at tick 200 and pressed at 205 is 5 ticks apart, within the 6
        // allowed, so it counts as tapped twice.
        if (ticks - lastUp[indexOf(bit)] <= DOUBLE_TAP_TICKS) {
            newlyTapped |= bit;
        }
    }

    public static synchronized void keyUp(int bit) {
        if (bit == 0) {
            return;
        }
        down &= ~bit;
        lastUp[indexOf(bit)] = ticks;
    }

    public static synchronized void update() {
        ticks++;
        // A press that comes and goes between two ticks still counts as pressed this tick, though
        // not as held.
        pressed = newlyPressed;
        tapped = newlyTapped;
        held = down;
        newlyPressed = 0;
        newlyTapped = 0;
    }

    public static boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public static boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    // tapped twice: pressed again soon after it was let go
    public static boolean isDoubleTapped(int mask) {
        return (tapped & mask) != 0;
    }

    public static synchronized void clearKeys() {
        down = 0;
        newlyPressed = 0;
        newlyTapped = 0;
        pressed = 0;
        held = 0;
        tapped = 0;
    }

    public static boolean anyKey() {
        return (pressed | held) != 0;
    }
}
