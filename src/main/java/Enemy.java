import javax.microedition.lcdui.Graphics;

// The actors of a level that are not the player: monsters (class mask 1) that walk to the
// player and attack it, and effects that play their action once and go.
public class Enemy extends Actor {
    public static final int ACTION_IDLE = 0;
    public static final int ACTION_WALK = 1;
    public static final int ACTION_ATTACK = 2;
    public static final int ACTION_HURT = 3;
    public static final int ACTION_DIE = 4;
    // how near the player must be, in pixels, to be seen and to be attacked
    public static final int SIGHT = 120;
    public static final int REACH = 22;

    public void reset() {
        super.reset();
        // ORed in, so the flags that super.reset() has set are kept.
        physFlags |= 0x1000001;
        // the damage of its hits is its animation's
        stateCounters[0] = -1;
        if (classHasMask(1)) {
            // Life and most life get the same value, so a monster starts at full life.
            stats[5] = stats[4] = recordField(4);
            jumpStep();
        }
    }

    public void update() {
        // Effects only move and animate, and they never hit or get hit. They go once
        // hasFlag(0x44000000) holds, the same test that ends the monster actions below.
        if (!classHasMask(1)) {
            stepPhysics();
            advanceFrame();
            if (hasFlag(0x44000000)) {
                release(false);
            }
            return;
        }
        // Nothing more happens this tick while loading is still under way.
        if (loadIfNeeded()) {
            return;
        }
        applyHit();
        stepPhysics();
        advanceFrame();
        // The death action is started only once. Release waits for it to play out, so the body
        // stays drawn until then.
        if (stats[4] <= 0) {
            if (actionId != ACTION_DIE) {
                setActionState(ACTION_DIE, -1, 0x42000000);
            } else if (hasFlag(0x44000000)) {
                release(false);
            }
            return;
        }
        // A hurt action is never cut short by walking or attacking.
        if (actionId == ACTION_HURT && !hasFlag(0x44000000)) {
            return;
        }
        PlayerActor player = GameMain.player;
        // a fallen player (state 11) is not hit again, though its life comes back: its death plays to its end
        boolean standing = player.stats[4] > 0 && player.stateIndex != 11;
        if (actionId == ACTION_ATTACK && !hasFlag(0x44000000) && standing) {
            attackTarget(player);
            return;
        }
        // Positions carry 8 fractional bits, so dx is in whole pixels: 0x1400 - 0x1000 gives 4.
        int dx = (player.posX - posX) >> 8;
        int distance = Math.abs(dx);
        // Only horizontal distance counts. Within 22 pixels a monster attacks a standing player,
        // within 120 it walks, and beyond that it idles.
        int next = distance <= REACH && standing ? ACTION_ATTACK : distance <= SIGHT ? ACTION_WALK : ACTION_IDLE;
        // A dx of 0 never turns the monster.
        boolean turn = dx != 0 && (dx < 0) != hasFlag(0x80000001);
        if (turn) {
            applyDirection(dx);
        }
        // An action that has played out is set again, which is how walking and idling loop.
        if (turn || next != actionId || hasFlag(0x44000000)) {
            setAction(next);
        }
    }

    public void draw(Graphics graphics) {
        // An actor with no animation draws nothing.
        if (animId < 0) {
            return;
        }
        GameMain.spriteViews[animId].paint(graphics, actionId, sequenceIndex, (posX >> 8) - GameMain.cameraX, (posY >> 8) - GameMain.cameraY, hasFlag(0x80000001), rawFrames);
    }

    public byte[][] getFrames() {
        return null;
    }
}
