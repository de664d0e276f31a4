/*
 * Animated sprite whose frames come from GameMain.spriteViews[animId], with a two-short animation
 * state that animate advances. Flags choose where updateAndDraw places it: at a fixed world spot,
 * at a world spot the caller passes in, or at a screen spot measured from the right. Each call
 * draws, steps the animation and counts down finished cycles, returning true once the countdown
 * reaches zero.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {

    public short[] animState;
    public short animId;
    public short action;
    public int fixedX;
    public int fixedY;
    public int flags;
    public int offsetFromRight;
    public int offsetY;
    public int countdown;

    /**
     * Flags are stored before the flag-32 check reads them; without flag 32 the fixed position
     * stays at -100, and the loop argument is not stored.
     */
    public Sprite(short animId, short action, int fixedX, int fixedY, int offsetFromRight, int offsetY, boolean loop, int countdown, int flags) {

        animState=new short[2];
        this.animId = 0;
        this.action = 0;
        this.fixedX = -100;
        this.fixedY = -100;
        this.offsetFromRight = 0;
        this.offsetY = 0;
        addFlag(flags);
        this.animId = animId;
        this.action = action;
        initState();
        // flag 32: the sprite stays at a fixed world position
        if(hasFlag(32)) {
            this.fixedX = fixedX;
            this.fixedY = fixedY;
        }
        this.offsetFromRight = offsetFromRight;
        this.offsetY = offsetY;
        this.countdown = countdown;
    }

    public boolean hasFlag(int flag) {
        // True only when every bit of flag is set, so hasFlag(0) is always true.
        return (flags & flag) == flag;
    }

    public void addFlag(int flag) {
        flags |= flag;
    }

    public boolean updateAndDraw(Graphics g, int worldX, int worldY, boolean flip) {
        boolean completed = false;
        int screenX, screenY;
        boolean flipped = false;
        try {
            SpriteView spr = GameMain.spriteViews[animId];

            // Flag 32 is tested first, so it wins when 32 and 16 are both set; only the flag-16
            // case applies flip.
            if (hasFlag(32)) {
                screenX = this.fixedX - GameMain.cameraX;
                screenY = this.fixedY - GameMain.cameraY;
                flipped = false;
            } else if (hasFlag(16)) {
                // flag 16: drawn at the world position passed in by the caller
                screenX = worldX - GameMain.cameraX;
                screenY = worldY - GameMain.cameraY;
                flipped = flip;
            } else {
                // Screen-anchored case: x counts leftward from 176, and camera movement is
                // ignored.
                screenX = 176 - this.offsetFromRight;
                screenY = this.offsetY;
                flipped = false;
            }

            spr.drawFrame(g, this.action, animState[0], screenX, screenY, flipped);

        } catch (Exception ex) {
            // Drawing errors are only printed, so the animation still steps below.
            ex.printStackTrace();
        }

        stepAnim();
        // one animation cycle has finished when its state is back to zero
        if (atAnimStart()) {
            this.countdown--;
            // A countdown starting at zero or below goes past zero and never reports completion
            // here.
            if (this.countdown == 0) {
                completed = true;
            }
        }
        return completed;
    }

    public void initState() {
        resetAnim();
    }

    public final void resetAnim() {
        animState[1] = 0;
        animState[0] = 0;
    }

    public final boolean atAnimStart() {
        return this.animState[0] == 0 && this.animState[1] == 0;
    }

    public final void stepAnim() {
        GameMain.spriteViews[animId].animate(action, animState, this);
    }
}
