/*
 * Drives the player through the game's own loop to check movement: each test reaches a quiet level
 * start through Play, then presses keys through the canvas and runs single ticks. It checks the
 * resulting stateIndex, actionId and pixel position, where Play.x and Play.y shift the 8-bit
 * fixed-point posX and posY down to pixels. Later tests call Actor.scanTerrain, resolveTiles,
 * advanceFrame and stepPhysics directly, with hand-set positions and velocities, and check the
 * flags and moves they produce. Tests rely on fixed places in the level, such as the step at FLOOR
 * - 16 and a platform whose top is PLATFORM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class MovementTest {
    // the level's floor, the platform above it, the wall under the platform's left ledge
    static final int FLOOR = 271;
    static final int PLATFORM = 191;

    static int up() {
        return Play.key(Canvas.UP);
    }

    static int down() {
        return Play.key(Canvas.DOWN);
    }

    static int left() {
        return Play.key(Canvas.LEFT);
    }

    static int right() {
        return Play.key(Canvas.RIGHT);
    }

    @Test
    public void theSecondIdlePlaysAfterSixtyQuietTicks() throws Exception {
        // A right tap followed by 5 ticks disturbs the idle first. Counting then starts, and the
        // loop stops once actionId reaches the second action of row 0 of AnimTable.frames, or
        // after 100 ticks. The accepted 55–62 leaves slack around sixty for when the count starts.
        PlayerActor player = Play.aloneInTheLevel();
        Play.tap(right());
        Play.ticks(5);
        int quiet = 0;
        while (player.actionId != AnimTable.frames[0][1] && quiet < 100) {
            Play.ticks(1);
            quiet++;
        }
        assertTrue(quiet >= 55 && quiet <= 62);
    }

    @Test
    public void walkWhileForwardIsHeldAndStopWhenLetGo() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        int start = Play.x(player);
        // keyPressed alone leaves right held over the following ticks, unlike Play.tap, which
        // releases within one tick. After 8 ticks the player must be in state 1 and at least 20
        // pixels further right.
        GameMain.canvas.keyPressed(right());
        Play.ticks(8);
        assertEquals(1, player.stateIndex);
        assertTrue(Play.x(player) >= start + 20);
        GameMain.canvas.keyReleased(right());
        // Six ticks let the player come to rest after the key is let go. The position is then
        // sampled and must not change over 10 more ticks, back in state 0.
        Play.ticks(6);
        int stopped = Play.x(player);
        Play.ticks(10);
        assertEquals(0, player.stateIndex);
        assertEquals(stopped, Play.x(player));
    }

    @Test
    public void theBackwardKeyTurns() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        assertEquals(1, player.facingSign());
        // A single tap of the backward key flips facingSign from 1 to -1 but does not start a
        // walk, so stateIndex stays 0.
        Play.tap(left());
        assertEquals(-1, player.facingSign());
        assertEquals(0, player.stateIndex);
    }

    @Test
    public void upJumpsAndThePlayerLandsAgain() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        Play.tap(up());
        // y grows downward, so the jump's peak is the smallest y over the 40 ticks. It must reach
        // FLOOR - 40 = 231 or above, and by the end the player must be back on 271 in state 0.
        int highest = FLOOR;
        for (int i = 0; i < 40; i++) {
            Play.ticks(1);
            highest = Math.min(highest, Play.y(player));
        }
        assertTrue(highest <= FLOOR - 40);
        assertEquals(FLOOR, Play.y(player));
        assertEquals(0, player.stateIndex);
    }

    @Test
    public void walkingOffTheStepFallsAndLands() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        // Column 6 gives x = 6 * 16 + 8 = 104, on top of the step at y = 255. Play.place then runs
        // 5 ticks, and the assert checks that the player stayed on the step.
        Play.place(player, 6 * 16 + 8, FLOOR - 16);
        assertEquals(FLOOR - 16, Play.y(player));
        GameMain.canvas.keyPressed(right());
        boolean fell = false;
        for (int i = 0; i < 20; i++) {
            Play.ticks(1);
            // The falling state may last only some ticks, so the test records whether state 6
            // appeared in any of the 20, rather than checking it at the end.
            fell |= player.stateIndex == 6;
        }
        GameMain.canvas.keyReleased(right());
        Play.ticks(10);
        assertTrue(fell);
        assertEquals(FLOOR, Play.y(player));
    }

    @Test
    public void downCrouchesAndUpStandsAgain() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        Play.tap(down());
        assertEquals(4, player.stateIndex);
        // hitBox[1] is the top of the box measured from the feet: -14 while crouched, -28
        // standing, the same height that body() uses.
        assertEquals(-14, player.hitBox[1]);
        Play.tap(up());
        assertEquals(0, player.stateIndex);
        assertEquals(-28, player.hitBox[1]);
    }

    // jumps beside the wall under the platform's left ledge, facing it, and hangs from the ledge
    static PlayerActor hangFromTheLedge() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        // x = 213 at floor level stands beside the wall; 8 ticks after the up tap are enough to
        // reach the ledge.
        Play.place(player, 213, FLOOR);
        Play.tap(up());
        Play.ticks(8);
        return player;
    }

    @Test
    public void aLedgeIsGrabbedInTheAirAndUpClimbsOntoIt() throws Exception {
        PlayerActor player = hangFromTheLedge();
        // The hanging state, 13, puts the feet level with the platform top, y = 191.
        assertEquals(13, player.stateIndex);
        assertEquals(PLATFORM, Play.y(player));
        Play.tap(up());
        Play.ticks(12);
        assertEquals(0, player.stateIndex);
        assertEquals(PLATFORM, Play.y(player));
        // The hit box's left edge, x + hitBox[0], must reach 14 * 16 = 224, so the whole box
        // stands on the platform after the climb.
        assertTrue(Play.x(player) + player.hitBox[0] >= 14 * 16);
    }

    @Test
    public void downLetsGoOfTheLedge() throws Exception {
        PlayerActor player = hangFromTheLedge();
        Play.tap(down());
        // Letting go switches at once to state 6, the same state the walk off the step checks, and
        // 20 ticks take the player down to the floor.
        assertEquals(6, player.stateIndex);
        Play.ticks(20);
        assertEquals(FLOOR, Play.y(player));
    }

    @Test
    public void downOnALedgesEdgeClimbsDownToHangFromIt() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        // x = 24 * 16 + 8 = 392 stands on the platform near its right edge. Climbing down ends
        // hanging at x = 400 (25 * 16), facing back toward the platform with facingSign -1.
        Play.place(player, 24 * 16 + 8, PLATFORM);
        Play.tap(down());
        assertEquals(12, player.stateIndex);
        Play.ticks(12);
        assertEquals(13, player.stateIndex);
        assertEquals(25 * 16, Play.x(player));
        assertEquals(-1, player.facingSign());
    }

    // stands on the ladder's top, on the platform, and steps onto the ladder
    static PlayerActor onTheLadder() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        // x = 20 * 16 + 8 = 328 is over the ladder's top; a down tap and 8 ticks must leave the
        // player in state 28.
        Play.place(player, 20 * 16 + 8, PLATFORM);
        Play.tap(down());
        Play.ticks(8);
        assertEquals(28, player.stateIndex);
        return player;
    }

    @Test
    public void theLadderIsClimbedDownAndLeftAtTheBottom() throws Exception {
        PlayerActor player = onTheLadder();
        // Eight ticks of down move the player below the platform top. The next 10 ticks without a
        // key must leave y where it is, and a longer hold of 40 reaches the floor in state 0.
        Play.hold(down(), 8);
        Play.ticks(10);
        int y = Play.y(player);
        assertTrue(y > PLATFORM);
        Play.ticks(10);
        assertEquals(y, Play.y(player));
        Play.hold(down(), 40);
        Play.ticks(10);
        assertEquals(0, player.stateIndex);
        assertEquals(FLOOR, Play.y(player));
    }

    @Test
    public void theLadderIsClimbedUpAndLeftAtTheTop() throws Exception {
        PlayerActor player = onTheLadder();
        Play.hold(down(), 8);
        Play.ticks(10);
        // After a short climb down, 40 ticks of up and 20 more bring the player back to the
        // platform top, standing in state 0.
        Play.hold(up(), 40);
        Play.ticks(20);
        assertEquals(0, player.stateIndex);
        assertEquals(PLATFORM, Play.y(player));
    }

    @Test
    public void runningIntoTheStepClimbsIt() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        Play.tap(right());
        GameMain.canvas.keyPressed(right());
        boolean climbed = false;
        for (int i = 0; i < 24; i++) {
            Play.ticks(1);
            // As with the fall, the climbing state 14 is looked for on every tick. The climb must
            // end on the step top, FLOOR - 16.
            climbed |= player.stateIndex == 14;
        }
        GameMain.canvas.keyReleased(right());
        Play.ticks(3);
        assertTrue(climbed);
        assertEquals(FLOOR - 16, Play.y(player));
    }

    @Test
    public void aWallIsHeldInTheAirAndJumpedOff() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        // Facing left at x = 40 near the level's left wall, with up held for a jump, a left tap in
        // the air must make the player hold the wall (state 15).
        Play.place(player, 40, FLOOR);
        Play.tap(left());
        // up held jumps, and holds the wall that a push to the left reaches in the air
        GameMain.canvas.keyPressed(up());
        Play.ticks(3);
        Play.tap(left());
        Play.ticks(3);
        assertEquals(15, player.stateIndex);
        GameMain.canvas.keyReleased(up());
        // Releasing up while holding the wall gives state 6. A fresh up tap starts state 16, which
        // after 4 ticks turns into state 5, facing right and moving right (velX > 0), away from
        // the wall.
        Play.ticks(2);
        assertEquals(6, player.stateIndex);
        Play.tap(up());
        assertEquals(16, player.stateIndex);
        Play.ticks(4);
        assertEquals(5, player.stateIndex);
        assertEquals(1, player.facingSign());
        assertTrue(player.velX > 0);
    }

    @Test
    public void theDodgeKeysDodge() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        int start = Play.x(player);
        // KEY_NUM3 and KEY_NUM7 both start state 48. NUM3 plays the first action of row 48 and
        // moves the player left; NUM7 plays the second.
        Play.tap(Canvas.KEY_NUM3);
        assertEquals(48, player.stateIndex);
        assertEquals(AnimTable.frames[48][0], player.actionId);
        Play.ticks(10);
        assertTrue(Play.x(player) < start);
        Play.ticks(10);
        Play.tap(Canvas.KEY_NUM7);
        assertEquals(AnimTable.frames[48][1], player.actionId);
    }

    @Test
    public void wallsStopThePlayer() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        Play.hold(left(), 40);
        // After 40 ticks of walking left the box's left edge, x + hitBox[0], rests at pixel 16,
        // and 10 more ticks must not move it.
        assertEquals(16 - player.hitBox[0], Play.x(player));
        Play.hold(left(), 10);
        assertEquals(16 - player.hitBox[0], Play.x(player));
    }

    @Test
    public void fallingOutOfTheMapKills() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        // x = 28 * 16 + 8 = 456, 40 pixels above the floor: within 10 ticks the player falls out
        // of the map and is in state 11.
        Play.place(player, 28 * 16 + 8, FLOOR - 40);
        Play.ticks(10);
        assertEquals(11, player.stateIndex);
    }

    @Test
    public void aDeadlyTileKills() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        // x = 34 * 16 + 8 = 552 on the floor lies on the deadly tile; the 5 ticks of Play.place
        // are enough to reach state 11.
        Play.place(player, 34 * 16 + 8, FLOOR);
        assertEquals(11, player.stateIndex);
    }

    static short[] body(int x, int y) {
        // Builds a 20-by-28 pixel box with its feet at the middle of the bottom edge: left, top,
        // right, bottom. For example, body(56, 271) gives {46, 243, 66, 271}.
        return new short[] {(short) (x - 10), (short) (y - 28), (short) (x + 10), (short) y};
    }

    @Test
    public void scanTerrainReportsEachKindOfTile() throws Exception {
        Play.aloneInTheLevel();
        // Each scan overwrites the static result fields that the next asserts read, so every
        // assert refers only to the scan just before it.
        Actor.scanTerrain(body(56, FLOOR), 1, 0);
        assertTrue(Actor.touchedSolid);
        assertFalse(Actor.hazard);
        Actor.scanTerrain(body(34 * 16 + 8, FLOOR), 1, 0);
        assertTrue(Actor.hazard);
        // A box whose bottom is at y = 319 counts as a hazard even away from the deadly tile.
        Actor.scanTerrain(body(56, 319), 1, 0);
        assertTrue(Actor.hazard);
        // the step's marker ahead of a block
        Actor.scanTerrain(body(85, FLOOR), 1, 0);
        assertTrue(Actor.hitLadder);
        // The step's marker is reported at x = 95 in 8-bit fixed point, which is the right edge of
        // body(85, …) (85 + 10).
        assertEquals(95 << 8, Actor.ladderX);
        // the ledge beside the head, above the wall under it
        Actor.scanTerrain(body(213, FLOOR - 45), 1, 0);
        assertTrue(Actor.slopeHit);
        // edgeX equals the box's right edge, 213 + 10 = 223, and edgeY is the platform top, both
        // shifted left by 8.
        assertEquals(223 << 8, Actor.edgeX);
        assertEquals(PLATFORM << 8, Actor.edgeY);
        // At floor level the same x meets only the wall, so slopeHit is false and wallHit is true.
        Actor.scanTerrain(body(213, FLOOR), 1, 0);
        assertFalse(Actor.slopeHit);
        assertTrue(Actor.wallHit);
        // over the ladder's top: a ladder below, and beside the head
        Actor.scanTerrain(body(328, PLATFORM), 1, 0);
        assertTrue(Actor.roofHit);
        assertTrue(Actor.touchedSolid);
        assertEquals(328 << 8, Actor.edgeX);
        // standing on a ledge: the side to climb down
        Actor.scanTerrain(body(392, PLATFORM), 1, 0);
        assertTrue(Actor.wallDetected);
        assertEquals(-1, Actor.wallSide);
        // wallSide -1 and wallX = 400 match the hang position and facing that the climb-down test
        // expects.
        assertEquals(400 << 8, Actor.wallX);
    }

    @Test
    public void resolveTilesStopsAMoveAtWallsAndFloors() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        // toward the step's block, 5 pixels away
        player.posX = 80 << 8;
        player.posY = FLOOR << 8;
        player.copyHitBox(1, player.tileBox);
        player.velX = 10 << 8;
        player.velY = 0;
        player.resolveTiles();
        assertEquals(5 << 8, player.moveDx);
        assertEquals(0, player.moveDy);
        // falling onto the floor from 10 pixels above
        player.posY = (FLOOR - 10) << 8;
        player.copyHitBox(1, player.tileBox);
        player.velX = 0;
        player.velY = 20 << 8;
        player.resolveTiles();
        assertEquals(10 << 8, player.moveDy);
        // in the open the whole move is made
        player.posX = 200 << 8;
        player.posY = 100 << 8;
        player.copyHitBox(1, player.tileBox);
        player.velX = -(6 << 8);
        player.velY = -(7 << 8);
        player.resolveTiles();
        assertEquals(-(6 << 8), player.moveDx);
        assertEquals(-(7 << 8), player.moveDy);
    }

    @Test
    public void advanceFrameStepsEachFrameAfterItsLength() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        // walking: two frames of 4 ticks, played round
        player.setAction(AnimTable.frames[1][0]);
        // Row 1 plays two frames of 4 ticks each: after three steps the first frame still shows,
        // the fourth step moves to frame 1, and four more wrap back to frame 0.
        for (int i = 0; i < 3; i++) {
            player.advanceFrame();
        }
        assertEquals(0, player.sequenceIndex);
        player.advanceFrame();
        assertEquals(1, player.sequenceIndex);
        for (int i = 0; i < 4; i++) {
            player.advanceFrame();
        }
        assertEquals(0, player.sequenceIndex);
        // hasFlag(0x44000000) must hold after the walking action has played once round.
        assertTrue(player.hasFlag(0x44000000));
        // slowed, a frame lasts three times as long
        GameMain.setMode(1);
        player.setAction(AnimTable.frames[1][0]);
        for (int i = 0; i < 11; i++) {
            player.advanceFrame();
        }
        assertEquals(0, player.sequenceIndex);
        player.advanceFrame();
        assertEquals(1, player.sequenceIndex);
        // held on its last frame, an action stays there once played
        GameMain.setMode(-1);
        player.setActionState(AnimTable.frames[1][0], -1, 0x42000000);
        for (int i = 0; i < 20; i++) {
            player.advanceFrame();
        }
        // With flag 0x42000000 set, 20 steps leave the action on its last frame (index 1) instead
        // of wrapping.
        assertEquals(1, player.sequenceIndex);
        assertTrue(player.hasFlag(0x44000000));
        // played backward and round, the action starts again on its last frame
        player.clearFlag(0x42000000);
        player.setFlag(0x48000000);
        player.setAction(AnimTable.frames[1][0]);
        // With 0x48000000 set, setAction starts on the last frame. Every step after that must stay
        // within the two frames 0 and 1.
        assertEquals(1, player.sequenceIndex);
        for (int i = 0; i < 20; i++) {
            player.advanceFrame();
            assertTrue(player.sequenceIndex == 0 || player.sequenceIndex == 1);
        }
    }

    @Test
    public void slowedAnActorMovesAThirdAsFarWithOrWithoutTiles() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        GameMain.slowMode = true;
        for (int tiles = 0; tiles < 2; tiles++) {
            // The first pass sets physFlags to 0x1000000 and the second clears it. In both passes
            // 6 pixels of velocity must move posX from 200 to 202, a third.
            player.physFlags = tiles == 0 ? 0x1000000 : 0;
            player.posX = 200 << 8;
            player.posY = 100 << 8;
            player.velX = 6 << 8;
            player.velY = player.accelX = player.accelY = 0;
            player.stepPhysics();
            assertEquals(202 << 8, player.posX);
        }
    }
}
