import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// An animation (GameMain.spriteViews[animId]): actions made of frames, each frame with its
// length, a body box, an attack box and what its hit does. The art is a placeholder:
// the body box filled with the animation's colour, the attack box outlined.
public class SpriteView {
    /**
     * Packed RGB used to fill the body box in paint.
     */
    public int color;
    /**
     * Frames per action, read as a signed byte; a negative count loads no frames for that action.
     */
    public byte[] frameCounts;
    /**
     * Index into frameWords of the action's first frame. It is twice the frame number: an action
     * whose frames start at frame 3 has offset 6.
     */
    public short[] actionOffsets;
    // two words a frame: its length in ticks << 10, then its index in the frame tables
    public short[] frameWords;
    // five bytes an action: velX, velY, accelX, accelY in pixels, and a spare byte
    public byte[] actionData;
    /**
     * As loaded, always the action's own index.
     */
    public short[] actionStart;
    /**
     * By frame: left, top, right, bottom as signed bytes, from -128 to 127 pixels around the
     * actor's position.
     */
    public short[][] bodyBoxes;
    public short[][] attackBoxes;
    // by frame: damage, the action the victim plays, the hit-stop frames, the push
    public byte[][] hits;

    // reads one animation: int colour, short actions, short frames, then each action:
    // byte frames, 5 bytes of action data, and each frame: byte length, 4 bytes body box,
    // 4 bytes attack box, 4 bytes hit
    public static SpriteView load(DataInputStream stream) throws IOException {
        // The frame count read here must be at least the sum of the actions' frame counts, or the
        // frame tables overflow.
        SpriteView view = new SpriteView();
        view.color = stream.readInt();
        int actions = stream.readShort();
        int frames = stream.readShort();
        view.frameCounts = new byte[actions];
        view.actionOffsets = new short[actions];
        view.actionStart = new short[actions];
        view.actionData = new byte[actions * 5];
        view.frameWords = new short[frames * 2];
        view.bodyBoxes = new short[frames][4];
        view.attackBoxes = new short[frames][4];
        view.hits = new byte[frames][4];
        int frame = 0;
        for (int action = 0; action < actions; action++) {
            view.frameCounts[action] = stream.readByte();
            // Counts the words already used: two per frame read so far.
            view.actionOffsets[action] = (short) (frame * 2);
            view.actionStart[action] = (short) action;
            stream.readFully(view.actionData, action * 5, 5);
            for (int i = 0; i < view.frameCounts[action]; i++, frame++) {
                // Only the low five bits of the length count in animate. A length of 40 plays as
                // 8, and 0 plays as one tick.
                view.frameWords[frame * 2] = (short) (stream.readByte() << 10);
                // The second word lets frameOf reach the box and hit tables from an action and a
                // step.
                view.frameWords[frame * 2 + 1] = (short) frame;
                for (int j = 0; j < 4; j++) {
                    view.bodyBoxes[frame][j] = stream.readByte();
                }
                for (int j = 0; j < 4; j++) {
                    view.attackBoxes[frame][j] = stream.readByte();
                }
                stream.readFully(view.hits[frame]);
            }
        }
        return view;
    }

    /**
     * The seq-th frame's index word. With offset 6 and seq 2 it reads word 6 + 4 + 1 = 11. Neither
     * argument is range-checked.
     */
    private int frameOf(int action, int seq) {
        return frameWords[actionOffsets[action] + (seq << 1) + 1];
    }

    // kind 1 the body box, 2 the attack box: left, top, right, bottom from the actor's position
    public short[] frameBox(byte kind, int action, int seq) {
        // Any kind other than 1 gives the attack box.
        return kind == 1 ? bodyBoxes[frameOf(action, seq)] : attackBoxes[frameOf(action, seq)];
    }

    public boolean hasHitBox(int action, int seq) {
        short[] box = attackBoxes[frameOf(action, seq)];
        // A box with equal left and right counts as no attack. paint draws no outline for it.
        return box[0] != box[2];
    }

    public int hitDamage(int action, int seq) {
        // The hit bytes are signed, as are the other three.
        return hits[frameOf(action, seq)][0];
    }

    public int hitAction(int action, int seq) {
        return hits[frameOf(action, seq)][1];
    }

    public int hitStop(int action, int seq) {
        return hits[frameOf(action, seq)][2];
    }

    public int hitPush(int action, int seq) {
        return hits[frameOf(action, seq)][3];
    }

    /**
     * Only the action is range-checked. seq must lie within that action's frames.
     */
    public void paint(Graphics g, int action, int seq, int x, int y, boolean flip, short[] rawFrames) {
        if (action < 0 || action >= frameCounts.length) {
            return;
        }
        int frame = frameOf(action, seq);
        short[] body = bodyBoxes[frame];
        g.setColor(color);
        fillBox(g, body, x, y, flip);
        // the front of the body, so that the facing shows
        g.setColor(0xffffff);
        // A 3 by 3 mark at the front edge, 3 pixels below the top. When flipped it moves to the
        // mirrored edge.
        g.fillRect(flip ? x - body[2] : x + body[2] - 3, y + body[1] + 3, 3, 3);
        short[] attack = attackBoxes[frame];
        if (attack[0] != attack[2]) {
            g.setColor(0xffff00);
            // Flipping mirrors about x, so the box's right edge becomes its left.
            int left = flip ? x - attack[2] : x + attack[0];
            // drawRect spans width + 1 pixels, so width - 1 outlines exactly the box's width.
            g.drawRect(left, y + attack[1], attack[2] - attack[0] - 1, attack[3] - attack[1] - 1);
        }
    }

    private void fillBox(Graphics g, short[] box, int x, int y, boolean flip) {
        int left = flip ? x - box[2] : x + box[0];
        // The right column is left out and the bottom row is included.
        g.fillRect(left, y + box[1], box[2] - box[0], box[3] - box[1] + 1);
    }

    public void drawFrame(Graphics g, int action, int seq, int x, int y, boolean flip) {
        paint(g, action, seq, x, y, flip, null);
    }

    // steps an action played by a Sprite: state[0] its frame, state[1] the ticks in it;
    // back to {0, 0} when the action has played once
    public void animate(int action, short[] state, Sprite sprite) {
        state[1]++;
        // Example: a frame of length 3 shows for ticks 1 and 2, and moves on when the count
        // reaches 3.
        if (state[1] >= ((frameWords[actionOffsets[action] + (state[0] << 1)] >> 10) & 0x1f)) {
            state[1] = 0;
            state[0]++;
            // Past the last frame it wraps to the first, so actions loop.
            if (state[0] >= frameCounts[action]) {
                state[0] = 0;
            }
        }
    }
}
