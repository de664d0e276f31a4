import javax.microedition.lcdui.Graphics;

public class Sprite {

    public short[] moveOffset;
    public short kind;
    public short frame;
    public int fixedX;
    public int fixedY;
    public int flags;
    public int offsetFromRight;
    public int offsetY;
    public int countdown;

    public Sprite(short kind, short frame, int fixedX, int fixedY, int offsetFromRight, int offsetY, boolean losesFix2, int countdown, int flags) {

        moveOffset=new short[2];
        this.kind = 0;
        this.frame = 0;
        this.fixedX = -100;
        this.fixedY = -100;
        this.offsetFromRight = 0;
        this.offsetY = 0;
        addFlag(flags);
        this.kind = kind;
        this.frame = frame;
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
            SpriteView spr = GameMain.spriteViews[kind];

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
                screenX = 176 - this.offsetFromRight;
                screenY = this.offsetY;
                flipped = false;
            }

            spr.drawFrame(g, this.frame, moveOffset[0], screenX, screenY, flipped);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        applyOffset();
        // one animation cycle has finished when the offset is back to zero
        if (isOffsetZero()) {
            this.countdown--;
            if (this.countdown == 0) {
                completed = true;
            }
        }
        return completed;
    }

    public void initState() {
        clearOffset();
    }

    public final void clearOffset() {
        moveOffset[1] = 0;
        moveOffset[0] = 0;
    }

    public final boolean isOffsetZero() {
        return this.moveOffset[0] == 0 && this.moveOffset[1] == 0;
    }

    public final void applyOffset() {
        GameMain.spriteViews[kind].animate(frame, moveOffset, this);
    }
}
