/*
 * The player actor: each frame, update() calls tick(), which runs shared physics, animation,
 * damage, combo input, hit-streak timing and regeneration, then calls one handler for the current
 * stateIndex. Each handler reads InputHandler keys and the static collision results on Actor, then
 * moves to another state with changeState and to another animation with setAction, usually in that
 * order. The one-tick inputs inHazard, pendingSwing, jumpQueued, landed and attackQueued are
 * cleared at the end of tick, so each is seen by at most one pass of the handlers. Hit streaks,
 * combo progress, mana and pause live in static fields that every instance shares. The same class
 * keeps the inventory (bag, store and bank) and level-based stat growth; initCharacter builds all
 * three and must run before any item method.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class PlayerActor extends Actor {

    /**
     * Candidate targets for attacks; update() sets both back to null after every tick, so they
     * hold a value only while that tick runs. handleAttackHit picks between them by the facing
     * flag when targetMode is 0.
     */
    public Enemy nearTarget;

    public Enemy farTarget;

    /**
     * Vertical position recorded by changeState whenever the actor enters state 5, 6 or 14.
     */
    public int savedY;

    /**
     * Set on every tick spent in state 36 by handleGuard, and cleared at the start of tick for any
     * other state.
     */
    public boolean attacking = false;

    /**
     * While true, tick returns before doing any work, so physics, timers and state handlers all
     * stop.
     */
    public static boolean paused;

    /**
     * Running total added to by awardGold alongside stats[12]; it is never reset here.
     */
    public static int goldEarned;

    public static int comboLimit = 4;

    public static int comboStep = 1;

    /**
     * Read by the death check in handleDamage and by the cost rule of the 20-point special attack;
     * nothing here writes it.
     */
    public static int mana;

    /**
     * Set by awardGold whenever any tier pays out; it is never cleared here.
     */
    public static boolean bonusAwarded = false;

    public static int swingLimit = 10;

    /**
     * In camera lock mode 33554432, clampToWorld only runs while this is true.
     */
    public static boolean followCam = false;

    public static int cameraMode = 0;

    /**
     * Counts ticks between regeneration steps in tick; see the example there.
     */
    public int regenTimer;

    /**
     * Counts the ticks that handleRun spends with its stop condition met; it returns to 0 only
     * after a stop fires.
     */
    public int runStopTimer = 0;

    public static long lastTickA = -1L;

    public static long lastTickB = -1L;

    /**
     * With value 0, handleAttackHit tests just one of the two cached targets. With any other value
     * it scans every actor in the GameMain list.
     */
    public static int targetMode = 1;

    /**
     * Handle of the on-screen hit effect. It is removed before a new one is added, so only one is
     * shown at a time.
     */
    public int hitEffectId = 0;

    /**
     * Hits in the current streak; finishBattle turns it into gold and sets it back to 0.
     */
    public static int hitCount;

    /**
     * Ticks since the last hit while hitFlag is set. When it passes 15, tick ends the streak.
     */
    public static int hitTimer;

    /**
     * True from the first hit of a streak until finishBattle; while false, hitTimer does not
     * advance.
     */
    public static boolean hitFlag;

    public boolean landed;

    public boolean exitRequested;

    public int turnTimer;

    /**
     * Spot where handleExit places the actor when it returns from game state 11 without an exit
     * request.
     */
    public int restX;

    public int restY;

    public boolean attackQueued;

    public boolean jumpQueued;

    /**
     * Vertical limits for state 23, in whole pixels: handleDash compares them with hitbox rows,
     * and checkSpecialState shifts them left by 8 before storing them in posY.
     */
    public int ceilingY;

    public int floorY;

    /**
     * Horizontal spot where state 23 is entered; checkSpecialState and handleClimb add 256 (one
     * pixel) to it when the actor faces left.
     */
    public int ladderXOffset;

    public int ladderDir;

    /**
     * One-tick signal, cleared at the end of tick. When it is set, checkSpecialState picks a state
     * from hazardType: 0 gives 19, 1 gives 18, 2 gives 20 and 3 gives 30.
     */
    public boolean inHazard;

    public int hazardType;

    /**
     * Entry position and facing used when a hazard type snaps the actor into place.
     */
    public int anchorX;

    public int anchorY;

    public int anchorDir;

    /**
     * Limits in the same 1/256-pixel units as posX; handleSwim adds shifted hitbox edges to posX
     * before comparing.
     */
    public int minX;

    public int maxX;

    public int minY;

    public int extraValue;

    /**
     * Rope length in pixels at which lowering the rope in handleSwing drops the actor into a fall.
     */
    public int maxRopeLength;

    /**
     * Must be true for the up and down keys to change ropeLength while swinging.
     */
    public boolean dashHeld;

    /**
     * Rope length in whole pixels; it is shifted left by 8 before being added to the pivot in
     * sub-pixel units.
     */
    public int ropeLength;

    /**
     * Signed change in swingAngle per tick, held within ±swingMaxSpeed by updateSwingPhysics.
     */
    public int swingVel;

    public int swingAccel = 2;

    /**
     * Point the rope hangs from, in sub-pixel units; entering state 24 places the actor directly
     * below it, one ropeLength down.
     */
    public int pivotX;

    public int pivotY;

    /**
     * Angle on the swing arc, clamped to 0..128. The value 64 is the one set when the actor hangs
     * straight below the pivot.
     */
    public int swingAngle;

    public boolean pendingSwing;

    public int extraCounter;

    /**
     * When true the swing is at rest: updateSwingPhysics does nothing, and the next push starts a
     * fresh swing from ±8.
     */
    public boolean swingStart = true;

    /**
     * Each push key works once per half swing. Both flags are armed again at every turnaround and
     * when the swing comes to rest.
     */
    public boolean canPushLeft;

    public boolean canPushRight;

    /**
     * Direction of the current half swing. updateSwingPhysics flips it when swingVel reaches zero
     * or crosses to the matching sign.
     */
    public boolean swingLeft;

    /**
     * Set at a turnaround and cleared at the next pass through angle 64. The centre-crossing logic
     * in updateSwingPhysics runs only while it is set.
     */
    public boolean swingTurned;

    public int swingMaxSpeed = 15;

    public int swingAccelStep = 2;

    public int[] history = new int[400];

    /**
     * Ticks of standing still, counted by tickCounter in handleIdle, before the second idle
     * animation starts.
     */
    public int holdFrames = 60;

    /**
     * Ticks left in the window for the next combo key. advanceCombo sets it to -1 once a key
     * matches, which closes the window until playComboStep opens it again.
     */
    public int comboTimer;

    /**
     * One row per combo, one key code per step; a step matches when InputHandler.isPressed is true
     * for that code.
     */
    public static final int[][] comboKeys = {
        {16384, 16384, 16384},
        {16384, 16384, 16384}
    };

    /**
     * Action ids for each combo step, passed straight to setAction rather than looked up in
     * AnimTable; each row lines up with the matching row of comboKeys.
     */
    public static final int[][] comboSequence = {
        {40, 41, 42},
        {61, 62, 63}
    };

    /**
     * Number of combo rows (2), which is also how many low bits of comboMask are used.
     */
    public static final int comboKeyCount = PlayerActor.comboKeys.length;

    /**
     * Bit n set means combo n can still continue; -1 turns on every combo.
     */
    public static int comboMask;

    public static byte comboIndex;

    /**
     * Combo row matched in the current window, or -1 when none is waiting to play.
     */
    public static int comboPending;

    /**
     * Equipment held, keyed by the decimal string of Item.getKey(); the count of each entry is in
     * values[2].
     */
    public Hashtable bagItems = new Hashtable();

    /**
     * Consumables, keyed the same way as bagItems.
     */
    public Hashtable storeItems = new Hashtable();

    /**
     * One entry per row of GameData.bankTable, in the same order; upgradeBankItem uses values[2]
     * of an entry as its level.
     */
    public Item[] bankItems;

    /**
     * Builds a fresh character for the class index in status. Stats are set before items are
     * handed out, because equipItem checks the level in stats[19] and applyLevel writes it. Each
     * of the five starting equipment entries is added to the bag and equipped at once. Each supply
     * pair adds one Item the given number of times, so a pair (id, 3) leaves one store entry whose
     * count went up three times. Bank entries start at each row's first id; unlockItems then
     * raises those whose level requirement is already met.
     */
    public void initCharacter() {
        this.bagItems = new Hashtable();
        this.storeItems = new Hashtable();
        int status = this.status;
        // stats[12] is the counter that awardGold pays into.
        stats[12] = 2000;
        stats[14] = 0;
        // Slots 20 to 24 hold the ids of the items equipped in slots 0 to 4, and -1 means empty;
        // equipItem checks -1 before unequipping.
        stats[20] = -1;
        stats[21] = -1;
        stats[22] = -1;
        stats[23] = -1;
        stats[24] = -1;
        // Called with first true, so the full growth value for the stored level is added rather
        // than a one-level step.
        applyLevel(stats[26], true);
        // A -1 entry in the start table means no item for that slot.
        if (GameData.startEquipment[status][0] != -1) {
            Item item = Item.create((short) 0, GameData.startEquipment[status][0]);
            if (item != null) {
                addItem(item);
                equipItemObject(item);
            }
        }

        if (GameData.startEquipment[status][1] != -1) {
            Item item = Item.create((short) 0, GameData.startEquipment[status][1]);
            if (item != null) {
                addItem(item);
                equipItemObject(item);
            }
        }

        if (GameData.startEquipment[status][2] != -1) {
            Item item = Item.create((short) 0, GameData.startEquipment[status][2]);
            if (item != null) {
                addItem(item);
                equipItemObject(item);
            }
        }

        if (GameData.startEquipment[status][3] != -1) {
            Item item = Item.create((short) 0, GameData.startEquipment[status][3]);
            if (item != null) {
                addItem(item);
                equipItemObject(item);
            }
        }

        if (GameData.startEquipment[status][4] != -1) {
            Item item = Item.create((short) 0, GameData.startEquipment[status][4]);
            if (item != null) {
                addItem(item);
                equipItemObject(item);
            }
        }

        // supplies are stored as (item id, count) pairs
        for (int index = 0; index < GameData.startSupplies[status].length; index += 2) {
            // Created once per pair; addSpecialItem either stores this object or raises the count
            // of a matching entry, so the loop below only bumps a count.
            Item item = Item.create((short) 1, GameData.startSupplies[status][index]);

            for (int count = 0; count < GameData.startSupplies[status][index + 1]; ++count) {
                addSpecialItem(item);
            }
        }

        this.bankItems = new Item[GameData.bankTable.length];

        for (int index = 0; index < GameData.bankTable.length; ++index) {
            this.bankItems[index] = Item.create((short) 2, GameData.bankTable[index][0]);
        }

        unlockItems();
        // These run after applyLevel, so they replace the stats[4] and stats[5] values it set.
        stats[28] = 10;
        stats[4] = 200;
        stats[5] = 200;
    }

    /**
     * Returns the actor to a grounded idle start. The bits 16777217 (bit 24 plus bit 0) are forced
     * on in physFlags, and the global attack flag and the one-frame camera hint are cleared.
     */
    public void reset() {
        super.reset();
        // The state is changed before setAction so that the flag and camera defaults set by
        // changeState are in place first.
        this.changeState(0);
        this.setAction(AnimTable.frames[0][0]);
        this.physFlags |= 16777217;
        this.jumpStep();
        this.landed = false;
        Actor.attackFlag = false;
        this.cameraHint = 0;
    }

    /**
     * Extends the base state change. It returns false, changing nothing here, when the base
     * refuses the state. Otherwise it resets shared flags and the default camera hint, then runs
     * setup for the states that need it. Callers usually call setAction right after, so any action
     * chosen here can be replaced.
     */
    public boolean changeState(int newState) {
        if (!super.changeState(newState)) {
            return false;
        } else {
            // Bit 0 of physFlags is kept only for the ground states 0 to 4, and only while no
            // other actor is linked.
            if ((newState == 1 || newState == 0 || newState == 2 || newState == 3 || newState == 4) && this.linked == null) {
                this.physFlags |= 1;
            } else {
                this.physFlags &= -2;
            }

            this.clearFlag(1509949440);
            // 1548 is 0x060C: the low byte 12 places the camera 52 pixels above the actor, and the
            // next byte 6 shifts it 22 pixels ahead; see updateCamera.
            this.defaultCameraHint = 1548;
            this.setFlag(1073750016);
            switch (newState) {
                case 5:
                case 6:
                case 14:
                    // Vertical position on entering a jump, fall or ladder state.
                    this.savedY = this.posY;
                    break;
                case 13:
                case 26:
                    this.clearFlag(1073750016);
                    break;
                case 16:
                    this.handleWallJump();
                    break;
                case 19:
                    // 0x0609: the low byte 9 lifts the camera only 13 pixels.
                    this.defaultCameraHint = 1545;
                    break;
                case 24:
                    // Starts the swing hanging straight below the pivot, at angle 64. The first
                    // swing goes the way the actor faces, with speed ±8 and acceleration
                    // ±swingAccelStep opposite to it.
                    this.posX = this.pivotX;
                    this.posY = this.pivotY + (this.ropeLength << 8);
                    this.swingLeft = this.facingSign() == -1;
                    this.swingAngle = 64;
                    this.swingTurned = true;
                    this.swingStart = false;
                    this.canPushLeft = true;
                    this.canPushRight = true;
                    this.swingVel = this.facingSign() == -1 ? 8 : -8;
                    this.swingAccel = this.facingSign() == -1 ? this.swingAccelStep : -this.swingAccelStep;
                    // Bit 24 of physFlags is cleared and bit 5 set for the whole swing;
                    // handleSwing does the reverse on every way out of the swing.
                    this.physFlags &= -16777217;
                    this.physFlags |= 32;
                    break;
                case 28:
                    // 0x0808 puts both camera offsets at zero, which centres the camera on the
                    // actor.
                    this.defaultCameraHint = 2056;
                    this.clearFlag(1073750016);
                    break;
                default:
                    break;
            }

            return true;
        }
    }

    /**
     * Places the camera relative to the actor. A per-frame cameraHint overrides the default hint
     * one byte at a time, and the top byte can add a lock mode. For example, with only the default
     * 1548, cameraY = y - (12 - 8) * 13 = y - 52, and offsetX = ((0x600 - 0x800) >> 8) * 11 = -22,
     * so cameraX = x + 22 when facing right and x - 22 when facing left. Nothing happens while
     * Actor.mainActor is set.
     */
    public void updateCamera() {
        if (Actor.mainActor != null) {
            return;
        }
        // take each byte from the camera hint when set there, else from the default hint
        int combined = this.cameraHint & -16777216;
        // A zero byte in cameraHint means that byte was not asked for, so the default fills it in.
        int source = (this.cameraHint & 255) != 0 ? this.cameraHint : this.defaultCameraHint;
        combined |= source & 255;
        source = (this.cameraHint & 0xff00) != 0 ? this.cameraHint : this.defaultCameraHint;
        combined |= source & 0xff00;
        int cameraY = (this.posY >> 8) - ((combined & 255) - 8) * 13;
        int offsetX = ((combined & 0xff00) - 2048 >> 8) * 11;
        // The horizontal offset is mirrored for facing only when it came from the default hint; an
        // offset set through cameraHint is kept as given.
        if (this.facingSign() == -1 && (this.cameraHint & 0xff00) == 0) {
            offsetX = -offsetX;
        }
        int cameraX = (this.posX >> 8) - offsetX;
        // Bit 24 locks X to worldLeft and bit 27 locks Y to worldTop. Bit 25 keeps X within 88
        // pixels of the bounds stored in worldRight and worldBottom, and also fixes Y.
        if ((combined & 16777216) != 0) {
            cameraX = Actor.worldLeft;
            this.clampToWorld();
        } else if ((combined & 134217728) != 0) {
            cameraY = Actor.worldTop;
            this.clampToWorld();
        } else if ((combined & 33554432) != 0) {
            // When the two bounds are less than 176 pixels apart (twice the 88 margin), the camera
            // is pinned to worldLeft and both bounds are rewritten around it.
            if (Actor.worldBottom - Actor.worldRight < 176) {
                cameraX = Actor.worldLeft;
                Actor.worldRight = Actor.worldLeft - 88;
                Actor.worldBottom = Actor.worldLeft + 88;
            } else if (this.posX >> 8 < Actor.worldRight + 88 + offsetX) {
                cameraX = Actor.worldRight + 88;
            } else if (this.posX >> 8 > Actor.worldBottom - 88 + offsetX) {
                cameraX = Actor.worldBottom - 88;
            }

            cameraY = Actor.worldTop;
            if (followCam) {
                this.clampToWorld();
            }
        }

        GameMain.setCamera(cameraX, cameraY);
        // A hint with no lock bit lasts one frame. A lock stays in place until something clears
        // cameraHint.
        if ((combined & 16777216) == 0 && (combined & 134217728) == 0 && (combined & 33554432) == 0) {
            this.cameraHint = 0;
        }

    }

    /**
     * Entry point for each frame. In state 100 the direction keys move the actor 16 pixels a tick
     * (4096 = 16 << 8) with no physics, and only the camera follows. In all other states it runs
     * tick and then drops the cached targets.
     */
    public void update() {
        if (this.stateIndex == 100) {
            if (InputHandler.isHeld(8)) {
                this.posX += 4096;
            } else if (InputHandler.isHeld(4)) {
                this.posX -= 4096;
            } else if (InputHandler.isHeld(1)) {
                this.posY -= 4096;
            } else if (InputHandler.isHeld(2)) {
                this.posY += 4096;
            }

            this.updateCamera();
        } else {
            // Outside screens 13 and 14, a true result from loadIfNeeded skips this frame's tick.
            if (GameMain.screenId != 13 && GameMain.screenId != 14 && this.loadIfNeeded()) {
                return;
            }

            this.tick();
            this.nearTarget = null;
            this.farTarget = null;
        }

    }

    /**
     * Handles the two damage outcomes once per tick. Death happens when stats[4] and mana are both
     * at or below 0, and only once, since state 11 is excluded. A pending hit flag, set by
     * consumeEnergy, chooses a reaction action for the current state and then clears itself, so
     * each hit is handled once. Swimming and swinging keep their own state; other states go to
     * state 10.
     */
    public void handleDamage() {
        if (this.stats[4] <= 0 && mana <= 0 && this.stateIndex != 11) {
            this.changeState(11);
            this.moveWithOffset(AnimTable.frames[11][0], -1, 3);
            this.setFlag(1107296256);
        }

        // Flag 1074790400 is the value consumeEnergy sets when it takes damage.
        if (this.hasFlag(1074790400)) {
            this.removeEffect(this.hitEffectId);
            // This setAction has no lasting effect: a later branch replaces it with the hurt state
            // and its action.
            if (this.stateIndex == 5 || this.stateIndex == 6) {
                this.setAction(AnimTable.frames[5][11]);
            }

            if (this.stateIndex == 19) {
                this.setAction(AnimTable.frames[19][2]);
            } else if (this.stateIndex == 24) {
                this.setAction(AnimTable.frames[24][0]);
            } else {
                if (this.stateIndex == 4 || this.stateIndex == 38) {
                    this.setAction(AnimTable.frames[4][4]);
                }

                if (this.stateIndex != 10) {
                    // An airborne actor gets a downward push of 8 pixels a tick into the hurt
                    // state; a grounded one keeps its vertical speed.
                    if (!Actor.touchedSolid) {
                        this.velY = 2048;
                    }

                    this.changeState(10);
                }
            }

            this.clearFlag(1074790400);
        }

    }

    /**
     * Ends a hit streak: pays gold for hitCount, clears the streak counters and the on-screen hit
     * effect, and clears hit flag 1073807360 so the next hit starts a new streak.
     */
    public void finishBattle() {
        this.awardGold(hitCount);
        hitTimer = 0;
        hitCount = 0;
        hitFlag = false;
        this.removeEffect(this.hitEffectId);
        this.clearFlag(1073807360);
    }

    /**
     * Per-frame driver. Shared systems run in a fixed order before the state handler, so every
     * handler sees this tick's collision results and animation flags. After the handler, the
     * one-tick inputs are cleared. It does nothing while the pause timer runs with engine value
     * 16399 at 0 or 1, or while paused is set.
     */
    public void tick() {
        if (GameMain.pauseTimer >= 0 && (GameMain.mainEngine.getValue(16399) == 0 || GameMain.mainEngine.getValue(16399) == 1)) {
            return;
        }

        if (paused) {
            return;
        }

        if (this.stateIndex != 36) {
            this.attacking = false;
        }

        // stateTime counts ticks spent in the current state; the guards in many handlers compare
        // against it.
        this.stateTime++;
        this.separateFromTouching();
        this.stepPhysics();
        this.advanceFrame();
        this.handleDamage();
        this.advanceCombo();
        // A global hazard kills at once, skipping the health check in handleDamage.
        if (Actor.hazard && this.stateIndex != 11) {
            this.changeState(11);
            this.setFlag(1107296256);
            this.setAction(AnimTable.frames[11][1]);
        }

        if (hitFlag) {
            ++hitTimer;
        }

        // hitTimer starts at 0 on each hit and goes up once per tick, so the streak ends on the
        // 16th tick with no new hit.
        if (hitTimer > 15) {
            this.finishBattle();
        }

        // The post-increment makes this fire when the timer reads 11, so stats[4] gains stats[11]
        // once every 12 ticks and is then clamped.
        if (this.regenTimer++ > 10) {
            this.stats[4] += this.stats[11];
            this.clampStats();
            this.regenTimer = 0;
        }

        switch (this.stateIndex) {
            case 0:
                this.handleIdle();
                break;
            case 1:
                this.handleWalk();
                break;
            case 2:
                this.handleRun();
                break;
            case 3:
                this.handleBrake();
                break;
            case 4:
                this.handleCrouch();
                break;
            case 5:
                this.handleLeap();
                break;
            case 6:
                this.handleFall();
                break;
            case 7:
                this.handleLand();
                break;
            case 8:
            case 9:
                this.handleAttack();
                break;
            case 10:
                this.handleHurt();
                break;
            case 11:
                this.handleDeath();
                break;
            case 12:
                this.handleLedgeClimb();
                break;
            case 13:
                this.handleHang();
                break;
            case 14:
                this.handleClimb();
                break;
            case 15:
                this.handleWallHold();
                break;
            case 16:
                this.handleWallJump();
                break;
            case 19:
                this.handleSwim();
                break;
            case 20:
                this.handleBurst();
                break;
            case 23:
                this.handleDash();
                break;
            case 24:
                this.handleSwing();
                break;
            case 26:
                this.handleFollow();
                break;
            case 27:
                this.handleThrow();
                break;
            case 28:
                this.handleLadder();
                break;
            case 29:
                this.handleStun();
                break;
            case 30:
                this.handleFly();
                break;
            case 34:
                this.handleJump();
                break;
            case 35:
                this.handleRecover();
                break;
            case 36:
                this.handleGuard();
                break;
            case 45:
                this.handleExit();
                break;
            case 46:
                this.handleFinish();
                break;
            case 48:
                this.handleDodge();
                break;
            case 49:
                if (this.hasFlag(1140850688)) {
                    this.changeState(0);
                    this.setAction(AnimTable.frames[0][0]);
                }
                break;
            default:
                break;
        }

        // These inputs are set for one tick only; clearing them here stops a later handler from
        // acting on an old signal.
        this.inHazard = false;
        this.pendingSwing = false;
        this.jumpQueued = false;
        this.landed = false;
        this.attackQueued = false;
    }

    /**
     * Takes amount from stats[4] and raises the hurt flag that handleDamage handles. It refuses,
     * returning false, while energy is positive (states such as rolling set it to 1) or when
     * stats[4] is already 0 or below.
     */
    public boolean consumeEnergy(int amount) {
        if (this.energy <= 0 && this.stats[4] > 0) {
            this.stats[4] -= amount;
            this.setFlag(1074790400);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps the actor from overlapping a living actor in its direction of travel, or in its facing
     * direction when it is standing still. Usually this actor gets the push-out. When a push or
     * wall flag is set, or while climbing, grabbing a ledge or attacking, the other actor is
     * pushed instead and this one stops.
     */
    public void separateFromTouching() {
        int dir = this.velX >> 8;
        if (dir == 0) {
            dir = this.facingSign();
        }

        Actor touching = this.findTouching(dir, -1);
        if (touching != null && touching.stats[4] > 0) {
            if (!Actor.pushFlag && !Actor.wallHit && this.stateIndex != 28 && this.stateIndex != 12 && this.stateIndex != 8 && this.stateIndex != 9) {
                this.pushDx = this.distanceSide(touching) - this.posX;
            } else {
                touching.pushDx = touching.distanceSide(this) - this.posX;
                this.accelX = 0;
                this.velX = 0;
            }
        }
    }

    /**
     * Standing state. Losing ground support turns into a fall. Otherwise attack and dodge input
     * are checked first, and the backward key turns the actor around. In the base idle action the
     * checks run in this order: down (ladder grab, ledge grab or crouch), a forward double tap
     * (run), forward held (walk), then up (throw, guard or jump), then roll keys.
     */
    public void handleIdle() {
        if (!Actor.touchedSolid) {
            this.changeState(6);
            this.setAction(AnimTable.frames[6][0]);
        } else {
            this.handleAttackInput();
            this.handleDodgeInput();
            // directionKey(false) is the key pointing away from the facing, so pressing it only
            // turns the actor around.
            if (!InputHandler.isPressed(this.directionKey(false)) && !InputHandler.isHeld(this.directionKey(false))) {
                if (this.actionId == AnimTable.frames[0][0]) {
                    if (this.tickCounter(this.holdFrames) && !InputHandler.anyKey()) {
                        this.setAction(AnimTable.frames[0][1]);
                    }

                    if (InputHandler.isPressed(2)) {
                        // A ladder grab snaps to the edge found by collision, in the same way
                        // handleFall does.
                        if (Actor.roofHit) {
                            this.changeState(28);
                            this.posX = Actor.edgeX;
                            this.posY = Actor.edgeY;
                            this.setFlag(1241513984);
                            this.setAction(AnimTable.frames[28][2]);
                        } else if (Actor.wallDetected) {
                            this.changeState(12);
                            this.posX = Actor.wallX;
                            this.posY = Actor.wallY;
                            this.applyDirection(Actor.wallSide);
                            this.setAction(AnimTable.frames[12][1]);
                            return;
                        } else if (this.changeState(4)) {
                            this.setAction(AnimTable.frames[4][0]);
                            // Starting stateTime at 5 lets handleCrouch accept rolls and double
                            // taps on its first tick.
                            this.stateTime = 5;
                            return;
                        }
                    }

                    if (InputHandler.isDoubleTapped(this.directionKey(true)) && this.changeState(2)) {
                        this.setAction(AnimTable.frames[2][0]);
                        this.clearFlag(1107296256);
                    } else if (!InputHandler.isHeld(this.directionKey(true)) && !InputHandler.isPressed(this.directionKey(true))) {
                        // canBurst also sets the dropX and dropY used right after it.
                        if (InputHandler.isHeld(1) && this.canBurst()) {
                            this.posX = Actor.dropX;
                            this.posY = Actor.dropY;
                            this.changeState(27);
                            this.setFlag(1107296256);
                            this.setAction(AnimTable.frames[27][0]);
                        } else if (Actor.attackFlag && (InputHandler.isPressed(1) || InputHandler.isHeld(1))) {
                            this.changeState(36);
                            this.setAction(AnimTable.frames[36][0]);
                            this.posX = Actor.guardX;
                        } else if (InputHandler.isPressed(1)) {
                            this.changeState(5);
                            this.setAction(AnimTable.frames[5][0]);
                            this.setFlag(1107296256);
                            this.clearFlag(1073743872);
                            // The jump starts 2 pixels higher (512 = 2 << 8), and any linked actor
                            // is released through mode 2.
                            this.posY -= 512;
                            this.setTargetRelation(2, this.linked);
                        } else {
                            this.handleRollInput();
                        }
                    } else {
                        this.changeState(1);
                        this.setAction(AnimTable.frames[1][0]);
                        this.clearFlag(1107296256);
                    }
                } else if (this.actionId == AnimTable.frames[0][1] && this.hasFlag(1140850688)) {
                    this.setAction(AnimTable.frames[0][0]);
                }

            } else {
                this.mirror();
            }
        }
    }

    /**
     * Crouch state. Energy is 0 here except during the roll action, where it is 1 so that
     * consumeEnergy refuses. Its sub-actions are base [4][0], attack [4][3], shuffle [4][2] and
     * roll [4][1]; the shuffle and roll go back to base when flag 1140850688 is set.
     */
    public void handleCrouch() {
        this.energy = 0;
        if (!Actor.touchedSolid) {
            this.changeState(6);
            // When crouching off a ledge, the actor turns around if it is facing into the side not
            // blocked while moving the other way.
            if (!Actor.blockedRight && this.facingSign() == 1 && this.velX < 0) {
                this.mirror();
            } else if (!Actor.blockedLeft && this.facingSign() == -1 && this.velX > 0) {
                this.mirror();
            }

            this.setAction(AnimTable.frames[6][0]);
        }

        if (this.actionId == AnimTable.frames[4][0]) {
            if (InputHandler.isPressed(this.directionKey(false))) {
                this.mirror();
            } else {
                if (InputHandler.isPressed(16384) || InputHandler.isHeld(16384)) {
                    // Without a queued attack the crouch attack animation plays; with one, the
                    // normal attack path takes over.
                    if (!this.attackQueued) {
                        this.setAction(AnimTable.frames[4][3]);
                    } else {
                        this.handleAttackInput();
                    }
                }

                // A double tap only starts a roll after 5 ticks of crouching, which handleIdle
                // skips by starting stateTime at 5.
                if (InputHandler.isDoubleTapped(this.directionKey(true)) && this.stateTime > 5) {
                    this.setAction(AnimTable.frames[4][1]);
                } else if (!InputHandler.isPressed(this.directionKey(true)) && !InputHandler.isHeld(this.directionKey(true))) {
                    if (this.stateTime >= 5) {
                        this.handleRollInput();
                    }

                    if (InputHandler.isPressed(2) && Actor.wallDetected) {
                        this.changeState(12);
                        this.posX = Actor.wallX;
                        this.posY = Actor.wallY;
                        this.applyDirection(Actor.wallSide);
                        this.setAction(AnimTable.frames[12][1]);
                        return;
                    }

                    if (InputHandler.isPressed(1)) {
                        this.finishLanding();
                    }
                } else {
                    this.clearFlag(1107296256);
                    this.setAction(AnimTable.frames[4][2]);
                }
            }

        } else if (this.actionId == AnimTable.frames[4][3]) {
            this.handleAttackHit(17);
            if (this.hasFlag(1140850688) && (!InputHandler.isPressed(16384) && !InputHandler.isHeld(16384))) {
                this.setAction(AnimTable.frames[4][0]);
            }

        } else if (this.actionId == AnimTable.frames[4][2]) {
            if (this.hasFlag(1140850688) && (!InputHandler.isHeld(this.directionKey(true)))) {
                this.setAction(AnimTable.frames[4][0]);
            } else if (InputHandler.isDoubleTapped(this.directionKey(true)) && this.stateTime > 5) {
                this.setAction(AnimTable.frames[4][1]);
            } else if (Actor.ledgeHit) {
                this.changeState(34);
                this.setAction(AnimTable.frames[34][0]);
            }
        } else if (this.actionId == AnimTable.frames[4][1]) {
            this.energy = 1;
            if (this.hasFlag(1140850688)) {
                this.energy = 0;
                this.stateTime = 0;
                this.setAction(AnimTable.frames[4][0]);
            }
        }
    }

    /**
     * Walking. An active hazard switches to state 30. For type 3 this waits until stateTime
     * reaches 3, so the tick right after entering does not trigger it again. Otherwise a double
     * tap runs, up jumps, and once more than 3 ticks have passed without forward held the actor
     * goes back to idle.
     */
    public void handleWalk() {
        if (this.inHazard && (this.hazardType != 3 || this.stateTime >= 3)) {
            this.posY = this.anchorY;
            this.changeState(30);
            this.setAction(AnimTable.frames[30][8]);
        } else {
            if (!Actor.touchedSolid) {
                this.changeState(6);
                this.setAction(AnimTable.frames[6][0]);
            }

            this.handleAttackInput();
            if (InputHandler.isDoubleTapped(this.directionKey(true)) && this.changeState(2)) {
                this.setAction(AnimTable.frames[2][0]);
                this.clearFlag(1107296256);
            } else if (InputHandler.isPressed(1)) {
                this.changeState(5);
                this.setAction(AnimTable.frames[5][0]);
                this.setFlag(1107296256);
                this.posY -= 512;
                this.setTargetRelation(2, this.linked);
            } else if (!InputHandler.isHeld(this.directionKey(true)) && this.stateTime > 3) {
                this.changeState(0);
                this.setAction(AnimTable.frames[0][0]);
            }

        }
    }

    /**
     * Running. The attack key goes straight to the run attack; losing support falls. Otherwise
     * down starts a roll, and up jumps: the run jump is tried first, with the standing jump and
     * flag 1073743872 used when setAction refuses it.
     */
    public void handleRun() {
        if (InputHandler.isPressed(16384) && this.stateIndex == 2) {
            this.changeState(8);
            this.setAction(AnimTable.frames[8][5]);
        } else if (!Actor.touchedSolid) {
            this.changeState(6);
            this.setAction(AnimTable.frames[6][0]);
        } else {
            this.handleAttackInput();
            this.handleDodgeInput();
            if (InputHandler.isPressed(2)) {
                this.changeState(4);
                this.setAction(AnimTable.frames[4][1]);
            } else if (InputHandler.isPressed(1)) {
                this.changeState(5);
                if (!this.setAction(AnimTable.frames[5][5])) {
                    this.setAction(AnimTable.frames[5][0]);
                    this.setFlag(1073743872);
                }

                this.posY -= 512;
                this.setTargetRelation(2, this.linked);
                this.setFlag(1107296256);
            } else {
                // With flag 1140850688 set and forward released, the stop fires on the 8th such
                // tick, since the check sees 7 before increment. The counter is only cleared when
                // a stop fires.
                if (this.hasFlag(1140850688) && !InputHandler.isHeld(this.directionKey(true)) && this.runStopTimer++ > 6) {
                    this.finishLanding();
                    this.runStopTimer = 0;
                }

                if (Actor.hitLadder && InputHandler.isHeld(this.directionKey(true))) {
                    this.changeState(14);
                    // Lines up the actor's hitbox edge, stored in hitBox[8], with the ladder's X
                    // before climbing.
                    this.posX = Actor.ladderX - (this.hitBox[8] << 8);
                    this.moveWithOffset(AnimTable.frames[14][0], 8, -1);
                }

            }
        }
    }

    /**
     * Hanging from a ledge. Up climbs onto it (state 12) and down drops into a fall with no
     * sideways speed. Action [13][1] lets go by itself after 30 ticks in the state, and [13][2]
     * and [13][3] go back to [13][0] when flag 1140850688 is set.
     */
    public void handleHang() {
        if (InputHandler.isPressed(1)) {
            this.changeState(12);
            this.setAction(AnimTable.frames[12][0]);
            this.setFlag(1107296256);
        } else if (InputHandler.isPressed(2)) {
            this.changeState(6);
            this.moveWithOffset(AnimTable.frames[6][0], 8, 1);
            this.velX = 0;
        } else if (this.actionId == AnimTable.frames[13][3]) {
            if (this.hasFlag(1140850688)) {
                this.setAction(AnimTable.frames[13][0]);
            }
        } else if (this.actionId == AnimTable.frames[13][1]) {
            if (this.stateTime >= 30) {
                this.changeState(6);
                this.moveWithOffset(AnimTable.frames[6][0], 8, 1);
                this.velX = 0;
            }
        } else if (this.actionId == AnimTable.frames[13][2]) {
            if (this.hasFlag(1140850688)) {
                this.setAction(AnimTable.frames[13][0]);
            }
        }
    }

    /**
     * Stunned attack: hit checks run every tick, and when flag 1140850688 is set the actor goes
     * back to idle and clears hit flag 1073807360.
     */
    public void handleStun() {
        this.handleAttackHit(10);
        if (this.hasFlag(1140850688)) {
            this.changeState(0);
            this.setAction(AnimTable.frames[0][0]);
            this.clearFlag(1073807360);
        }

    }

    /**
     * Dodge. Only action [48][1] deals hits. Either action goes back to idle when flag 1140850688
     * is set.
     */
    public void handleDodge() {
        if (this.actionId == AnimTable.frames[48][1]) {
            if (this.hasFlag(1140850688)) {
                this.changeState(0);
                this.setAction(AnimTable.frames[0][0]);
            } else {
                this.handleAttackHit(17);
            }

        } else {
            if (this.hasFlag(1140850688)) {
                this.changeState(0);
                this.setAction(AnimTable.frames[0][0]);
            }

        }
    }

    /**
     * Key 32 starts the plain dodge and key 64 the attacking dodge; when both are pressed, 32
     * wins.
     */
    public void handleDodgeInput() {
        if (InputHandler.isPressed(32)) {
            this.changeState(48);
            this.setAction(AnimTable.frames[48][0]);
        } else if (InputHandler.isPressed(64)) {
            this.changeState(48);
            this.setAction(AnimTable.frames[48][1]);
        }
    }

    /**
     * Attack states 8 and 9. The three finisher actions [8][7] to [8][9] go back to idle.
     * Otherwise hits are checked each tick, and when flag 1140850688 is set the next combo step
     * plays if one is waiting, or the actor goes idle. Losing ground while flag 1140850688 is set
     * turns into a fall instead.
     */
    public void handleAttack() {
        if (this.actionId == AnimTable.frames[8][7] || this.actionId == AnimTable.frames[8][8] || this.actionId == AnimTable.frames[8][9]) {
            if (this.hasFlag(1140850688)) {
                this.changeState(0);
                this.setAction(AnimTable.frames[0][0]);
            }
        }

        if (!Actor.touchedSolid && this.hasFlag(1140850688)) {
            this.changeState(6);
            this.setAction(AnimTable.frames[6][0]);
        } else {
            this.handleAttackHit(17);
            if (this.hasFlag(1140850688)) {
                // playComboStep returns false when no combo key was pressed, or when the last step
                // landed no hit; either ends the attack chain.
                if (!this.playComboStep()) {
                    this.changeState(0);
                    this.setAction(AnimTable.frames[0][0]);
                }

                this.clearFlag(1073807360);
            }

        }
    }

    private int frameIndex(SpriteView view) {
        return view.hitDamage(this.actionId, this.sequenceIndex);
    }

    /**
     * Extra hit rule for action [8][9]: a target within bounds range 10 counts as hit on exactly
     * ticks 42 and 84 of the state, without touching.
     */
    private boolean canHitTarget(Actor target) {
        if (target.inBounds(10) && this.actionId == AnimTable.frames[8][9] && (this.stateTime == 42 || this.stateTime == 84)) {
            return true;
        }
        return false;
    }

    /**
     * Turns a streak of hits into gold tiers. For example, 137 hits pays 500 for the hundreds,
     * leaving 37; nothing for the 50 tier; 10 for one twenty; then 7 for the fives, since 37 / 5 =
     * 7 because the twenty tier does not reduce the count. That makes 517 in all. 60 hits pays
     * 100, leaving 10, then 2, making 102.
     */
    private void awardGold(int hits) {
        if (hits >= 100) {
            this.stats[12] += hits / 100 * 500;
            goldEarned += hits / 100 * 500;
            hits %= 100;
            bonusAwarded = true;
        }

        if (hits >= 50) {
            this.stats[12] += 100;
            hits %= 50;
            goldEarned += 100;
            bonusAwarded = true;
        }

        if (hits >= 20) {
            this.stats[12] += hits / 20 * 10;
            goldEarned += hits / 20 * 10;
            bonusAwarded = true;
        }

        if (hits >= 5) {
            this.stats[12] += hits / 5 * 1;
            goldEarned += hits / 5 * 1;
            bonusAwarded = true;
        }

    }

    /**
     * Applies the current attack box (hitbox 2) to targets when it has non-zero width and height
     * and canAttack allows it. Each hit sets hit flag 1073807360, counts toward the streak, starts
     * hitTimer again, marks the target and passes data to it through copyTo. Where the target's
     * stats[4] is at 0 or below afterwards, it counts a kill. The sideways push in hitData[2] is
     * signed by facing before setPushX.
     */
    private void handleAttackHit(int duration) {
        this.copyHitBox(2, Actor.scratchBox);
        SpriteView view = GameMain.spriteViews[this.animId];

        if (Actor.scratchBox[0] != Actor.scratchBox[2] && Actor.scratchBox[1] != Actor.scratchBox[3]) {
            if (!this.canAttack()) {
                return;
            }

            this.hitData[2] = (byte) (view.hitPush(this.actionId, this.sequenceIndex) * this.facingSign());
            this.setPushX();
            if (duration == -1) {
                int frame = this.frameIndex(view);
                if (frame == 13) {
                    frame = 20;
                }

                if (frame == 14) {
                    frame = 30;
                }

                if (frame == 15) {
                    int longFrame = 60;
                }
            }

            Object pending = null;
            if (targetMode == 0) {
                // Flag -2147483647 is the facing flag (see directionKey): set means facing left,
                // which selects nearTarget.
                Actor target = this.hasFlag(-2147483647) ? this.nearTarget : this.farTarget;
                if (this.touches(target) || this.canHitTarget(target)) {
                    this.setFlag(1073807360);
                    ++hitCount;
                    hitTimer = 0;
                    hitFlag = true;
                    target.setFlag(1082130432);
                    this.copyTo(target);
                    if (target.stats[4] <= 0) {
                        GameMain.killStats[3]++;
                    }

                    this.applyHitStop();
                }
            } else {
                // Walks GameMain's linked actor list. Only actors whose class has mask bit 0, with
                // stats[4] above 0 and flag -2147483640, are considered; each one touched or
                // caught by the timed rule is hit.
                for (int index = GameMain.firstActor; index != -1; index = GameMain.nextIndex[index]) {
                    Actor target = GameMain.actorList[index];
                    if ((GameMain.classMask[target.classId] & 1) != 0 && target.stats[4] > 0 && target.hasFlag(-2147483640) && (this.touches(target) || this.canHitTarget(target))) {
                        this.setFlag(1073807360);
                        ++hitCount;
                        hitTimer = 0;
                        hitFlag = true;
                        this.removeEffect(this.hitEffectId);
                        // The old effect is removed first, so repeated hits reuse one effect slot.
                        this.hitEffectId = this.addEffect(GameMain.animTable[28], (short) 0, GameMain.cameraX + 176 - 50, GameMain.cameraY, 40, 110, true, (byte) 1, 72);
                        target.setFlag(1082130432);
                        this.copyTo(target);
                        if (target.stats[4] <= 0) {
                            GameMain.killStats[3]++;
                        }

                        this.applyHitStop();
                    }
                }
            }
            return;
        }
    }

    /**
     * Grabbing a ledge: the grab action [12][1] moves into hanging, and the pull-up action [12][0]
     * finishes through finishLanding.
     */
    public void handleLedgeClimb() {
        if (this.actionId == AnimTable.frames[12][1]) {
            if (this.hasFlag(1140850688)) {
                this.changeState(13);
                this.applyDirection(this.facingSign());
                this.setAction(AnimTable.frames[13][0]);
            }
        } else if (this.actionId == AnimTable.frames[12][0] && this.hasFlag(1140850688)) {
            this.finishLanding();
        }
    }

    /**
     * Airborne after a jump. checkSpecialState goes first and can take over the whole tick. The up
     * and down keys set a fixed sideways speed of 12 pixels a tick (3072), and the backward key
     * turns around. It then steps through three jump animation chains, each ending in landing
     * (state 7) once the actor touches solid ground.
     */
    public void handleLeap() {
        if (!this.checkSpecialState()) {
            if (InputHandler.isPressed(this.directionKey(false))) {
                this.mirror();
            }

            if (InputHandler.isPressed(4)) {
                this.velX = -3072;
            }

            if (InputHandler.isPressed(8)) {
                this.velX = 3072;
            }

            // A ledge grab needs the downward speed to be below twice the tile height in pixels
            // (tileHeight << 9), and waits 5 ticks after leaving state 13.
            if (Actor.slopeHit && (this.prevState != 13 || this.stateTime > 5) && this.velY < TileMap.tileHeight << 9) {
                this.posX = Actor.edgeX;
                this.posY = Actor.edgeY;
                this.changeState(13);
                this.setAction(AnimTable.frames[13][0]);
            } else {
                // Rising against a wall with up or the dodge key for the facing held starts the
                // wall hold.
                if (Actor.groundHit && InputHandler.isHeld(1 | this.anyCheck(true)) && this.velY <= 0) {
                    this.changeState(15);
                    this.setAction(AnimTable.frames[15][0]);
                    this.clearFlag(1107296256);
                }

                if (this.actionId == AnimTable.frames[5][0]) {
                    if (this.hasFlag(1140850688)) {
                        // Flag 1073743872, set by the run jump fallback, selects the [5][1] chain
                        // over [5][3].
                        if (this.hasFlag(1073743872)) {
                            this.setAction(AnimTable.frames[5][1]);
                        } else {
                            this.setAction(AnimTable.frames[5][3]);
                        }
                    }
                } else if (this.actionId == AnimTable.frames[5][1]) {
                    if (this.hasFlag(1140850688)) {
                        this.clearFlag(1090519040);
                        this.setAction(AnimTable.frames[5][2]);
                    }
                } else if (this.actionId == AnimTable.frames[5][3]) {
                    if (this.hasFlag(1140850688)) {
                        this.clearFlag(1090519040);
                        this.setAction(AnimTable.frames[5][4]);
                    }
                } else if (this.actionId == AnimTable.frames[5][4] || this.actionId == AnimTable.frames[5][11] || this.actionId == AnimTable.frames[5][2]) {
                    if (Actor.touchedSolid) {
                        this.changeState(7);
                        this.setAction(AnimTable.frames[7][0]);
                    }
                } else if (this.actionId == AnimTable.frames[5][8]) {
                    if (this.hasFlag(1140850688)) {
                        this.setAction(AnimTable.frames[5][9]);
                    }
                } else if (this.actionId == AnimTable.frames[5][9]) {
                    if (this.hasFlag(1140850688)) {
                        this.clearFlag(1090519040);
                        this.setAction(AnimTable.frames[5][10]);
                    }
                } else if (this.actionId == AnimTable.frames[5][10]) {
                    if (Actor.touchedSolid) {
                        this.changeState(7);
                        this.setAction(AnimTable.frames[7][0]);
                    }

                }

                // The run jump chain [5][5] to [5][7] is checked on its own, after the other
                // chains, and lands with [7][1].
                if (this.actionId == AnimTable.frames[5][5]) {
                    if (this.hasFlag(1140850688)) {
                        this.setAction(AnimTable.frames[5][6]);
                    }
                } else if (this.actionId == AnimTable.frames[5][6]) {
                    if (this.hasFlag(1140850688)) {
                        this.clearFlag(1090519040);
                        this.setAction(AnimTable.frames[5][7]);
                    }
                } else if (this.actionId == AnimTable.frames[5][7]) {
                    if (Actor.touchedSolid) {
                        this.changeState(7);
                        this.setAction(AnimTable.frames[7][1]);
                    }

                }
            }
        }
    }

    /**
     * Falling. A low ceiling edge grabs on from below, placing the actor's top at the edge by
     * subtracting the hitbox height. Otherwise checkSpecialState can take over, and touching solid
     * ground lands.
     */
    public void handleFall() {
        if (Actor.ceilLow) {
            this.changeState(28);
            this.setFlag(1342177280);
            // holdFlags[0] = 1 makes handleLadder raise flag 1140850688 on its next pass.
            this.holdFlags[0] = 1;
            this.setAction(AnimTable.frames[28][0]);
            this.posX = Actor.edgeX;
            this.posY = Actor.edgeY - ((this.hitBox[3] - this.hitBox[1]) << 8);
            return;
        }

        if (this.checkSpecialState()) {
            return;
        }

        if (Actor.touchedSolid) {
            this.changeState(7);
            this.setAction(AnimTable.frames[7][0]);
        }
    }

    /**
     * Guard state. Action [36][0] leads into the held guard [36][1]; holding or pressing down
     * plays [36][3], which goes back to idle when flag 1140850688 is set.
     */
    public void handleGuard() {
        this.attacking = true;
        if (this.actionId == AnimTable.frames[36][0]) {
            if (this.hasFlag(1140850688)) {
                this.setAction(AnimTable.frames[36][1]);
            }
        } else if (this.actionId == AnimTable.frames[36][1]) {
            if (!InputHandler.isPressed(2) && !InputHandler.isHeld(2)) {
                if (InputHandler.isPressed(16384)) {}
            } else {
                this.setAction(AnimTable.frames[36][3]);
            }
        } else if (this.actionId == AnimTable.frames[36][2]) {
            if (this.hasFlag(1140850688)) {
                this.setAction(AnimTable.frames[36][1]);
            }
        } else if (this.actionId == AnimTable.frames[36][3] && this.hasFlag(1140850688)) {
            this.changeState(0);
            this.setAction(AnimTable.frames[0][0]);
        }
    }

    /**
     * Landing: falls again when support is gone, otherwise finishLanding picks idle, crouch or
     * brake when flag 1140850688 is set.
     */
    public void handleLand() {
        if (!Actor.touchedSolid) {
            this.changeState(6);
            this.setAction(AnimTable.frames[6][0]);
            return;
        }

        if (this.hasFlag(1140850688)) {
            this.finishLanding();
        }
    }

    /**
     * State 34, entered at a ledge while crouch-shuffling. Up at a ledge moves to state 35, up
     * elsewhere goes to idle, and forward walks. With forward released or a wall hit, it only
     * continues on up or a double tap of key 4, and not under a ceiling. A wall or border hit also
     * turns the actor around and rounds its position to whole pixels.
     */
    public void handleJump() {
        if (this.actionId == AnimTable.frames[34][0]) {
            if (this.hasFlag(1140850688)) {
                this.setAction(AnimTable.frames[34][1]);
            }
        }

        if (!Actor.touchedSolid) {
            this.changeState(6);
            this.setAction(AnimTable.frames[6][0]);
        } else {
            if (!InputHandler.isPressed(this.directionKey(false)) && !InputHandler.isHeld(this.directionKey(false))) {
                if (InputHandler.isPressed(1) && Actor.ledgeHit) {
                    this.changeState(35);
                    this.setAction(AnimTable.frames[35][0]);
                    this.setFlag(1107296256);
                } else if (InputHandler.isPressed(1)) {
                    this.changeState(0);
                    this.setAction(AnimTable.frames[0][0]);
                } else if (!InputHandler.isHeld(this.directionKey(true)) && !InputHandler.isPressed(this.directionKey(true)) || Actor.wallHit) {
                    if (!InputHandler.isPressed(1) && !InputHandler.isDoubleTapped(4)) {
                        return;
                    }

                    if (Actor.hitAbove) {
                        return;
                    }

                    if (Actor.wallHit || Actor.hitBorder) {
                        this.mirror();
                        this.setPosPixels(this.posX >> 8, this.posY >> 8);
                    }

                    this.changeState(0);
                    this.setAction(AnimTable.frames[0][0]);
                } else {
                    this.changeState(1);
                    this.setAction(AnimTable.frames[1][0]);
                    this.clearFlag(1107296256);
                }
            } else {
                this.mirror();
            }

        }
    }

    /**
     * State 35. Hit checks run every tick and energy is kept at 1, so consumeEnergy refuses
     * throughout. The actor goes back to idle with energy 0 when flag 1140850688 is set.
     */
    public void handleRecover() {
        this.handleAttackHit(1000);
        this.energy = 1;
        if (this.actionId == AnimTable.frames[35][0]) {
            if (this.hasFlag(1140850688)) {
                this.changeState(0);
                this.moveWithOffset(AnimTable.frames[0][0], 8, -1);
                this.energy = 0;
            }
        }
    }

    /**
     * Exit state. While the game is in state 11, an exit request changes to scene 8. Otherwise the
     * actor goes back to restX and restY, the camera and HUD are restored and the return animation
     * plays. When it ends, tiles 12 and 13 are set to 0 and the actor goes idle.
     */
    public void handleExit() {
        if (this.actionId == AnimTable.frames[45][0]) {
            if (this.hasFlag(1140850688)) {
                this.setAction(AnimTable.frames[45][1]);
            }
        }

        if (GameMain.state == 11) {
            if (this.exitRequested) {
                GameMain.setLoading(false);
                GameMain.changeScene(8);
            } else {
                this.posX = this.restX;
                this.posY = this.restY;
                this.jumpStep();
                this.updateCamera();
                GameMain.setMode(1);
                GameMain.setHud(false);
                GameMain.showHud = true;
                this.setAction(AnimTable.frames[45][2]);
            }
        }

        if (this.actionId == AnimTable.frames[45][2]) {
            if (this.hasFlag(1140850688)) {
                this.changeState(0);
                this.setAction(AnimTable.frames[0][0]);
                GameMain.setTile(0, 12);
                GameMain.setTile(0, 13);
            }
        }

    }

    /**
     * Hurt state. The special attack is still allowed here for 20 of stats[4]. When flag
     * 1140850688 is set the actor goes back to idle or crouch if it came from one of them, or
     * lands otherwise.
     */
    public void handleHurt() {
        // With mana above 0 the attack needs stats[4] of at least 20. With mana at 0 it needs more
        // than 20, so it cannot bring stats[4] to 0 itself.
        if (InputHandler.isPressed(16) && (this.stats[4] >= 20 && mana > 0 || this.stats[4] > 20 && mana == 0)) {
            this.changeState(8);
            this.setAction(AnimTable.frames[8][8]);
            this.stats[4] -= 20;
        } else if (this.hasFlag(1140850688)) {
            this.clearFlag(1509949440);
            if (this.prevState == 0) {
                this.changeState(this.prevState);
                this.setAction(AnimTable.frames[0][0]);
            } else if (this.prevState == 4) {
                this.changeState(this.prevState);
                this.setAction(AnimTable.frames[4][0]);
            } else {
                this.finishLanding();
            }
        }

    }

    public void handleFinish() {
        if (this.actionId == AnimTable.frames[46][0]) {
            if (this.hasFlag(1140850688)) {
                this.changeState(0);
                this.setAction(AnimTable.frames[0][0]);
            }
        }

    }

    /**
     * Death. The first action leads into the second, and when the second ends the game is saved,
     * the canvas stops running and scene 8 loads.
     */
    public void handleDeath() {
        if (this.actionId == AnimTable.frames[11][0]) {
            if (this.hasFlag(1140850688)) {
                this.setAction(AnimTable.frames[11][1]);
            }
        } else if (this.hasFlag(1140850688)) {
            GameMain.saveGame();
            GameMain.canvas.setRunning(false);
            GameMain.setLoading(true);
            GameMain.changeScene(8);
        }

    }

    /**
     * Braking after a run: falls if unsupported, otherwise goes idle when flag 1140850688 is set.
     */
    public void handleBrake() {
        if (!Actor.touchedSolid) {
            this.changeState(6);
            this.setAction(AnimTable.frames[6][0]);
        } else {
            if (this.hasFlag(1140850688)) {
                this.changeState(0);
                this.setAction(AnimTable.frames[0][0]);
            }

        }
    }

    /**
     * State 23, entered from checkSpecialState or handleClimb at a spot between ceilingY and
     * floorY. Up and down pick the rising action [23][2] or the lowering action [23][3]. Rising
     * stops vertical speed when the hitbox bottom goes above ceilingY; lowering below floorY
     * falls. A slope edge with up grabs the ledge instead.
     */
    public void handleDash() {
        if (Actor.slopeHit && (InputHandler.isPressed(1) || InputHandler.isHeld(1))) {
            this.posX = Actor.edgeX;
            this.posY = Actor.edgeY;
            this.changeState(12);
            this.setAction(AnimTable.frames[12][0]);
            this.setFlag(1107296256);
        }

        if (this.actionId == AnimTable.frames[23][0]) {
            if (this.hasFlag(1140850688)) {
                this.setAction(AnimTable.frames[23][1]);
            }
        }

        if (this.actionId == AnimTable.frames[23][1]) {
            if (InputHandler.isPressed(1)) {
                this.setAction(AnimTable.frames[23][2]);
            }

            if (InputHandler.isPressed(2)) {
                this.setAction(AnimTable.frames[23][3]);
            }
        } else if (this.actionId == AnimTable.frames[23][2]) {
            if (!InputHandler.isHeld(1)) {
                this.setAction(AnimTable.frames[23][1]);
                return;
            }

            this.copyHitBox(1, Actor.scratchBox);
            if (Actor.scratchBox[3] < this.ceilingY) {
                this.velY = 0;
            }
        } else if (this.actionId == AnimTable.frames[23][3]) {
            if (!InputHandler.isHeld(2)) {
                this.setAction(AnimTable.frames[23][1]);
            }

            this.copyHitBox(1, Actor.scratchBox);
            if (Actor.scratchBox[3] > this.floorY) {
                this.changeState(6);
                this.moveWithOffset(AnimTable.frames[6][0], -1, 1);
            }
        } else if (this.actionId == 11) {
            this.copyHitBox(0, Actor.scratchBox);
            this.changeState(8);
            this.setAction(AnimTable.frames[36][1]);
        }

    }

    /**
     * Ladder climb, state 14. A queued jump within 10 pixels of floorY moves into state 23 at the
     * ladder spot, facing ladderDir. Up wall-jumps away, and a slope edge hangs. Releasing
     * forward, or flag 1140850688, moves from [14][0] to the slide action [14][1], which lands on
     * touching solid ground.
     */
    public void handleClimb() {
        if (this.jumpQueued && (this.prevState != 23 || this.stateTime > 10) && this.posY <= (this.floorY + 10) << 8) {
            this.posY = this.floorY << 8;
            this.applyDirection(this.ladderDir);
            // Facing left moves the entry point one pixel right.
            this.posX = this.ladderXOffset + ((this.facingSign() == -1 ? 1 : 0) << 8);
            this.moveWithOffset(AnimTable.frames[23][0], -1, 3);
            this.changeState(23);
            this.clearFlag(1107296256);
            this.applyDirection(this.ladderDir);
        }

        if (this.actionId == AnimTable.frames[14][0]) {
            if (InputHandler.isPressed(1)) {
                this.changeState(16);
                this.moveWithOffset(AnimTable.frames[16][0], 8, -1);
                return;
            }

            if (Actor.slopeHit) {
                this.posX = Actor.edgeX;
                this.posY = Actor.edgeY;
                this.changeState(13);
                this.setAction(AnimTable.frames[13][0]);
                return;
            }

            if (InputHandler.isHeld(this.directionKey(true)) && !this.hasFlag(1140850688)) {
                return;
            }

            this.setFlag(1107296256);
            this.setAction(AnimTable.frames[14][1]);
        } else if (this.actionId == AnimTable.frames[14][1]) {
            if (InputHandler.isPressed(1)) {
                this.changeState(16);
                this.moveWithOffset(AnimTable.frames[16][0], 8, -1);
                return;
            }

            if (Actor.touchedSolid) {
                this.changeState(7);
                this.moveWithOffset(AnimTable.frames[7][0], 8, -1);
            }
        } else if (this.actionId == AnimTable.frames[14][2]) {
            if (this.hasFlag(1140850688)) {
                this.changeState(5);
                this.moveWithOffset(AnimTable.frames[5][1], 8, -1);
                this.mirror();
            }

        }
    }

    /**
     * Wall hold lasts only while the wall is still touched, nothing is above, the left side is not
     * blocked and up or the matching dodge key stays held; otherwise the actor falls.
     */
    public void handleWallHold() {
        if (!Actor.groundHit || Actor.hitAbove || Actor.blockedLeft || !InputHandler.isHeld(1 | this.anyCheck(true))) {
            this.changeState(6);
            this.setAction(AnimTable.frames[6][0]);
        }

    }

    /**
     * Swimming, state 19. The actor's X is kept so the hitbox stays within minX and maxX, and Y is
     * pinned to anchorY each tick. The idle swim action [19][1] moves into stroking [19][0] on a
     * direction key, attacks with key 16384, and leaves the water on down or once inHazard is not
     * set.
     */
    public void handleSwim() {
        System.out.println("m_y111111111111111111111111============================" + this.posY);
        this.copyHitBoxRaw(1, Actor.scratchBox);
        // Tests next tick's position (posX + velX) so the actor stops at the edge instead of
        // passing it; it is placed exactly on the limit.
        if (this.posX + this.velX + (Actor.scratchBox[0] << 8) < this.minX) {
            this.posX = this.minX - (Actor.scratchBox[0] << 8);
            this.velX = 0;
        } else if (this.posX + this.velX + (Actor.scratchBox[2] << 8) > this.maxX) {
            this.posX = this.maxX - (Actor.scratchBox[2] << 8);
            this.velX = 0;
        }

        this.posY = this.anchorY;
        if (this.hasFlag(1140850688)) {
            this.setAction(AnimTable.frames[19][1]);
        }

        if (this.actionId == AnimTable.frames[19][1]) {
            if (!InputHandler.isPressed(this.directionKey(true)) && !InputHandler.isHeld(this.directionKey(true))) {
                if (!InputHandler.isPressed(this.directionKey(false)) && !InputHandler.isHeld(this.directionKey(false))) {
                    if (InputHandler.isPressed(16384)) {
                        this.setAction(AnimTable.frames[19][3]);
                    } else if (InputHandler.isPressed(2) || !this.inHazard) {
                        this.changeState(6);
                        this.moveWithOffset(AnimTable.frames[6][0], -1, 1);
                    }
                } else {
                    this.mirror();
                    this.setAction(AnimTable.frames[19][0]);
                }
            } else {
                this.setAction(AnimTable.frames[19][0]);
            }
        } else if (this.actionId == AnimTable.frames[19][0]) {
            if (!InputHandler.isHeld(this.directionKey(true)) && !InputHandler.isHeld(this.directionKey(false))) {
                this.setAction(AnimTable.frames[19][1]);
            } else if (InputHandler.isPressed(16384)) {
                this.setAction(AnimTable.frames[19][3]);
            }
        } else if (this.actionId == AnimTable.frames[19][3]) {
            this.handleAttackHit(10);
            if (this.hasFlag(1140850688)) {
                this.setAction(AnimTable.frames[19][1]);
            }
        } else if (this.actionId == AnimTable.frames[19][2]) {
            if (this.hasFlag(1140850688)) {
                this.setAction(AnimTable.frames[19][1]);
            }
        }

    }

    /**
     * Burst state with hit checks each tick. Up jumps out; a wall hit or hazard type 4 falls.
     */
    public void handleBurst() {
        this.handleAttackHit(20);
        if (InputHandler.isPressed(1)) {
            this.changeState(5);
            this.moveWithOffset(AnimTable.frames[5][1], 0, 1);
            this.setFlag(1107296256);
            return;
        }

        if (Actor.wallHit || this.hazardType == 4) {
            this.changeState(6);
            this.moveWithOffset(AnimTable.frames[6][0], 8, 3);
        }
    }

    /**
     * State 30 with ten sub-actions. stateTime gets an extra speedScale() each tick. Actions
     * [30][4] and [30][5] handle the splash entry, where a double-tap up rises and releases the
     * effect. Actions [30][0]/[30][1] and [30][7]/[30][8] are idle and moving pairs that fall out
     * once inHazard is not set; [30][8] walks out when stepFlag is set.
     */
    public void handleFly() {
        this.stateTime += this.speedScale();
        if (this.actionId == AnimTable.frames[30][4]) {
            if (InputHandler.isDoubleTapped(1) && !Actor.hitAbove) {
                this.setAction(AnimTable.frames[30][5]);
                GameMain.releaseEffect();
                this.posY = this.anchorY;
            } else if (GameMain.effectFinished()) {
                this.changeState(6);
                this.moveWithOffset(AnimTable.frames[6][0], -1, 1);
            }

        } else if (this.actionId == AnimTable.frames[30][5]) {
            if (this.hasFlag(1140850688)) {
                this.setAction(AnimTable.frames[30][7]);
            }
        } else if (this.actionId == AnimTable.frames[30][0]) {
            if (!InputHandler.isPressed(this.directionKey(true)) && !InputHandler.isHeld(this.directionKey(true))) {
                if (InputHandler.isPressed(this.directionKey(false))) {
                    this.mirror();
                } else if (InputHandler.isPressed(2) || !this.inHazard) {
                    this.changeState(6);
                    this.moveWithOffset(AnimTable.frames[6][0], -1, 1);
                }
            } else {
                this.setAction(AnimTable.frames[30][1]);
            }
        } else if (this.actionId == AnimTable.frames[30][1]) {
            if (!this.inHazard) {
                this.changeState(6);
                this.moveWithOffset(AnimTable.frames[6][0], -1, 1);
            } else if (!InputHandler.isHeld(this.directionKey(true))) {
                this.setAction(AnimTable.frames[30][0]);
            }
        } else if (this.actionId == AnimTable.frames[30][6]) {
            if (this.hasFlag(1140850688)) {
                this.setAction(AnimTable.frames[30][7]);
            }
        } else if (this.actionId == AnimTable.frames[30][7]) {
            if (!InputHandler.isPressed(this.directionKey(true)) && !InputHandler.isHeld(this.directionKey(true))) {
                if (InputHandler.isPressed(this.directionKey(false))) {
                    this.mirror();
                } else if (!InputHandler.isPressed(2) && !InputHandler.isHeld(2)) {
                    if (InputHandler.isPressed(1)) {
                        this.changeState(5);
                        this.setAction(AnimTable.frames[5][0]);
                        this.setFlag(1107296256);
                    }
                } else {
                    this.setAction(AnimTable.frames[30][9]);
                    // Dropping below the surface sets posY one pixel (256) under anchorY.
                    this.posY = this.anchorY + 256;
                }
            } else {
                this.setAction(AnimTable.frames[30][8]);
            }
        } else if (this.actionId == AnimTable.frames[30][8]) {
            if (Actor.stepFlag) {
                this.changeState(1);
                this.setAction(AnimTable.frames[1][0]);
                this.clearFlag(1107296256);
            } else if (!this.inHazard) {
                this.changeState(6);
                this.moveWithOffset(AnimTable.frames[6][0], -1, 1);
            } else if (!InputHandler.isHeld(this.directionKey(true))) {
                this.setAction(AnimTable.frames[30][7]);
            }
        } else if (this.actionId == AnimTable.frames[30][2]) {
            if (this.hasFlag(1140850688)) {
                this.setAction(AnimTable.frames[30][7]);
            }
        } else if (this.actionId == AnimTable.frames[30][9]) {
            if (this.hasFlag(1140850688)) {
                this.setAction(AnimTable.frames[30][0]);
            }
        } else if (this.actionId == AnimTable.frames[30][10]) {
            if (this.hasFlag(1140850688)) {
                this.setAction(AnimTable.frames[30][7]);
            }
        } else if (this.actionId == AnimTable.frames[30][3]) {
            if (this.hasFlag(1140850688)) {
                this.setAction(AnimTable.frames[30][0]);
            }
        }

    }

    /**
     * Rope swing, state 24. Key 16384 lets go into a jump and restores the physics bits changed on
     * entry. With dashHeld, up shortens the rope by 2 pixels a tick down to 5, and down lengthens
     * it by 5, letting go once maxRopeLength is reached. Left and right push the swing once per
     * half swing. After the physics step the position is set on the circle around the pivot.
     */
    public void handleSwing() {
        // A push or rope animation goes back to the plain hang when flag 1140850688 is set and its
        // key is no longer held.
        if (this.hasFlag(1140850688) && (this.actionId == AnimTable.frames[24][1] && !InputHandler.isHeld(4) || this.actionId == AnimTable.frames[24][2] && !InputHandler.isHeld(8) || this.actionId == AnimTable.frames[24][4] && !InputHandler.isHeld(2) || this.actionId == AnimTable.frames[24][3] && !InputHandler.isHeld(1))) {
            this.setAction(AnimTable.frames[24][0]);
        }

        if (InputHandler.isPressed(16384)) {
            this.changeState(5);
            this.moveWithOffset(AnimTable.frames[5][1], 0, 1);
            this.setFlag(1107296256);
            this.physFlags |= 16777216;
            this.physFlags &= -33;
        } else {
            if (this.dashHeld && (InputHandler.isPressed(1) || InputHandler.isHeld(1))) {
                this.ropeLength -= 2;
                if (this.ropeLength < 5) {
                    this.ropeLength = 5;
                }

                if (this.actionId != AnimTable.frames[24][3]) {
                    this.setAction(AnimTable.frames[24][3]);
                    this.clearFlag(1107296256);
                }
            }

            if (this.dashHeld && (InputHandler.isPressed(2) || InputHandler.isHeld(2))) {
                this.ropeLength += 5;
                if (this.actionId != AnimTable.frames[24][4]) {
                    this.setAction(AnimTable.frames[24][4]);
                    this.clearFlag(1107296256);
                }

                if (this.ropeLength >= this.maxRopeLength) {
                    this.changeState(6);
                    this.moveWithOffset(AnimTable.frames[6][0], -1, 3);
                    this.physFlags |= 16777216;
                    this.physFlags &= -33;
                    return;
                }
            }

            if (InputHandler.isHeld(4) && this.canPushLeft) {
                if (this.actionId != AnimTable.frames[24][1]) {
                    this.setAction(AnimTable.frames[24][1]);
                    this.setFlag(1107296256);
                }

                // From rest, a left push starts at speed +8 with the acceleration pointing back
                // (-swingAccelStep), which makes a pendulum.
                if (this.swingStart) {
                    this.swingVel = 8;
                    this.swingStart = false;
                    this.swingLeft = true;
                    this.swingTurned = false;
                    this.swingAccel = -this.swingAccelStep;
                } else if (this.swingVel <= 0) {
                    // A push against the current motion adds half its speed in the same direction,
                    // so -6 becomes -9. A push with the motion adds 4.
                    this.swingVel += -Math.abs(this.swingVel / 2);
                } else {
                    this.swingVel += 4;
                }

                this.canPushLeft = false;
            }

            if (InputHandler.isHeld(8) && this.canPushRight) {
                if (this.actionId != AnimTable.frames[24][2]) {
                    this.setAction(AnimTable.frames[24][2]);
                    this.setFlag(1107296256);
                }

                if (this.swingStart) {
                    this.swingVel = -8;
                    this.swingStart = false;
                    this.swingLeft = false;
                    this.swingTurned = false;
                    this.swingAccel = this.swingAccelStep;
                } else if (this.swingVel >= 0) {
                    this.swingVel += Math.abs(this.swingVel / 2);
                } else {
                    this.swingVel -= 4;
                }

                this.canPushRight = false;
            }

            this.updateSwingPhysics();
            // position on the circle around the pivot
            int offsetX = GameUtil.cosScaled(this.ropeLength << 8, this.swingAngle);
            int offsetY = GameUtil.sinScaled(this.ropeLength << 8, this.swingAngle);
            this.posX = this.pivotX + offsetX;
            this.posY = this.pivotY + offsetY;
        }
    }

    /**
     * Pendulum step, skipped while at rest. When the speed reaches zero or crosses to swingLeft's
     * sign, the direction flips and pushes are armed again. The next pass through angle 64
     * reverses the acceleration, or stops the swing when |swingVel| is at most 2. For example, a
     * right push from rest gives speed -8 and acceleration +2. The angle goes 58, 54, 52, 52 as
     * the speed runs -6, -4, -2, 0, and it turns on the next tick.
     */
    public void updateSwingPhysics() {
        if (this.swingStart) {
            return;
        }

        if (!this.swingLeft && this.swingVel >= 0 || this.swingLeft && this.swingVel <= 0) {
            this.swingLeft = !this.swingLeft;
            this.swingVel = 0;
            this.swingTurned = true;
            this.canPushRight = true;
            this.canPushLeft = true;
        } else if ((this.swingLeft && this.swingAngle >= 64 || !this.swingLeft && this.swingAngle <= 64) && this.swingTurned) {
            // A speed this low at the bottom of the arc ends the swing and puts the actor straight
            // under the pivot.
            if (Math.abs(this.swingVel) <= 2) {
                this.swingStart = true;
                this.swingVel = 0;
                if (this.stateIndex == 24) {
                    this.posX = this.pivotX;
                }

                this.canPushRight = true;
                this.canPushLeft = true;
                return;
            }

            this.swingAccel = -this.swingAccel;
            this.swingTurned = false;
            // The angle is reset to exactly 64 so later crossings are measured from the centre.
            this.swingAngle = 64;
        }

        this.swingVel += this.swingAccel;
        // The speed is capped at ±swingMaxSpeed (15), and the angle is kept within 0..128.
        if (Math.abs(this.swingVel) >= this.swingMaxSpeed) {
            this.swingVel = this.swingVel > 0 ? this.swingMaxSpeed : -this.swingMaxSpeed;
        }

        this.swingAngle += this.swingVel;
        if (this.swingAngle < 0) {
            this.swingAngle = 0;
        } else if (this.swingAngle > 128) {
            this.swingAngle = 128;
        }
    }

    /**
     * Shared airborne checks, in order of priority: hazard entry, rope swing, state 23 entry,
     * ledge grab from a slope edge, then wall jump. It returns true when one of them took over the
     * state. Each entry waits a few ticks when the actor has just come from that same state, so
     * leaving a state does not enter it again at once. When none of them applies, hitting a
     * ceiling while rising stops the rise.
     */
    public boolean checkSpecialState() {
        if (this.inHazard) {
            // Water entry: Y is pinned to the surface and X is clamped to the pool limits.
            if (this.hazardType == 0 && (this.prevState != 19 || this.stateTime > 3)) {
                System.out.println("m_y============================" + this.posY);
                this.posY = this.anchorY;
                if (this.posX < this.minX) {
                    this.posX = this.minX;
                } else if (this.posX > this.maxX) {
                    this.posX = this.maxX;
                }

                this.changeState(19);
                this.setAction(AnimTable.frames[19][1]);
            } else if (this.hazardType == 2 && (this.prevState != 20 || this.stateTime > 3)) {
                this.posX = this.anchorX;
                this.posY = this.anchorY;
                this.applyDirection(this.anchorDir);
                this.changeState(20);
                this.setAction(AnimTable.frames[20][0]);
            } else if (this.hazardType == 1 && (this.prevState != 18 || this.stateTime > 3)) {
                this.posX = this.anchorX;
                this.changeState(18);
                this.moveWithOffset(AnimTable.frames[18][1], -1, 1);
                if (this.posY < this.minY) {
                    this.posY = this.minY;
                }
            } else if (this.hazardType == 3 && (this.prevState != 30 || this.stateTime > 5)) {
                this.posY = this.anchorY + 256;
                this.changeState(30);
                if (this.posX < this.minX) {
                    this.posX = this.minX;
                } else if (this.posX > this.maxX) {
                    this.posX = this.maxX;
                }

                // When velY is at least stunTimer, the entry is a splash action with a spawned
                // effect; otherwise it is the calm action.
                if (this.velY - this.stunTimer >= 0) {
                    this.setAction(AnimTable.frames[30][4]);
                    GameMain.spawnEffect(false, (this.posX >> 8) - 30, this.posY >> 8, 0, 1, 35, 6, 34, 5, 255, 2, 2, 1);
                } else {
                    this.setAction(AnimTable.frames[30][0]);
                }
            }

            this.clearFlag(1107296256);
            return true;
        } else if (this.pendingSwing && (this.prevState != 24 || this.stateTime > 5)) {
            this.moveWithOffset(AnimTable.frames[24][0], -1, 1);
            this.changeState(24);
            this.clearFlag(1107296256);
            return true;
        } else if (this.jumpQueued && (this.prevState != 23 || this.stateTime > 10)) {
            // Moving down and nearer to the ceiling, the actor snaps to ceilingY; otherwise to
            // floorY.
            if (this.velY > 0 && Math.abs((this.posY >> 8) - this.floorY) > Math.abs((this.posY >> 8) - this.ceilingY)) {
                this.posY = this.ceilingY << 8;
            } else {
                this.posY = this.floorY << 8;
            }

            this.applyDirection(this.ladderDir);
            this.posX = this.ladderXOffset + ((this.facingSign() == -1 ? 1 : 0) << 8);
            this.moveWithOffset(AnimTable.frames[23][0], -1, 3);
            this.changeState(23);
            this.clearFlag(1107296256);
            return true;
        } else if (Actor.slopeHit && (this.prevState != 13 || this.stateTime > 5)) {
            this.posX = Actor.edgeX;
            this.posY = Actor.edgeY;
            if (this.prevState == 0) {
                this.changeState(13);
                this.setAction(AnimTable.frames[13][3]);
            } else {
                this.changeState(13);
                this.setAction(AnimTable.frames[13][0]);
            }

            return true;
        } else {
            if (Actor.wallHit) {
                this.velX = 0;
                // A wall jump needs Actor.atEdge plus either a fresh up press or flag 1074003968.
                // Only a fresh press moves the actor 8 pixels ahead and throws it at 15 pixels a
                // tick (3840) in its facing direction.
                if ((InputHandler.isPressed(1) || this.hasFlag(1074003968)) && Actor.atEdge) {
                    this.changeState(16);
                    this.setAction(AnimTable.frames[16][0]);
                    this.moveWithOffset(34, 8, -1);
                    if (InputHandler.isPressed(1)) {
                        if (this.facingSign() == 1) {
                            this.posX += 2048;
                        } else {
                            this.posX -= 2048;
                        }

                        this.velX = this.facingSign() == 1 ? 3840 : -3840;
                    }

                    return true;
                }
            }

            if (Actor.hitAbove && this.velY < 0) {
                this.velY = 0;
            }

            return false;
        }
    }

    /**
     * When flag 1140850688 is set, the wall jump turns into a jump away from the wall: it turns
     * the actor around, then sets speed ±15 pixels a tick the new way.
     */
    public void handleWallJump() {
        if (this.actionId == AnimTable.frames[16][0]) {
            if (this.hasFlag(1140850688)) {
                this.changeState(5);
                this.moveWithOffset(AnimTable.frames[5][1], 8, -1);
                this.mirror();
                this.velX = this.facingSign() == 1 ? 3840 : -3840;
            }

        }
    }

    /**
     * Pushing or pulling the linked actor, state 26. Holding a direction away from the linked
     * actor pulls with [26][2], and toward it pushes with [26][3] when canFollow allows.
     * followTarget keeps the two in contact. Releasing the keys goes back to the resting actions;
     * attack or down lets go, moving the actor 4 pixels back.
     */
    public void handleFollow() {
        if (!Actor.touchedSolid) {
            this.changeState(6);
            this.setAction(AnimTable.frames[6][0]);
        } else {
            if (this.actionId == AnimTable.frames[26][1]) {
                if (!InputHandler.isHeld(4) && !InputHandler.isHeld(8)) {
                    if (!InputHandler.isPressed(16384) && !InputHandler.isPressed(2)) {
                        if (InputHandler.isHeld(1) && this.canBurst()) {
                            this.posX = Actor.dropX;
                            this.posY = Actor.dropY;
                            this.changeState(27);
                            this.setFlag(1107296256);
                            this.setAction(AnimTable.frames[27][0]);
                        }
                    } else {
                        this.linked.velX = 0;
                        // The 4-pixel step back is away from the linked actor, and its speed is
                        // zeroed first so it stops at once.
                        this.posX += this.hasFlag(-2147483647) ? -1024 : 1024;
                        this.changeState(0);
                        this.setAction(AnimTable.frames[0][0]);
                    }
                } else {
                    boolean leftHeld = InputHandler.isHeld(4);
                    if (leftHeld && this.posX > this.linked.posX || !leftHeld && this.posX < this.linked.posX) {
                        this.setAction(AnimTable.frames[26][2]);
                    } else {
                        if (!this.canFollow()) {
                            return;
                        }

                        this.setAction(AnimTable.frames[26][3]);
                    }

                    this.followTarget();
                }

            } else if (this.actionId == AnimTable.frames[26][0]) {
                if (!InputHandler.isHeld(4) && !InputHandler.isHeld(8)) {
                    if (InputHandler.isHeld(1) && this.canBurst()) {
                        this.posX = Actor.dropX;
                        this.posY = Actor.dropY;
                        this.changeState(27);
                        this.setFlag(1107296256);
                        this.setAction(AnimTable.frames[27][0]);
                    }
                } else {
                    boolean leftHeld = InputHandler.isHeld(4);
                    if (leftHeld && this.posX > this.linked.posX || !leftHeld && this.posX < this.linked.posX) {
                        this.setAction(AnimTable.frames[26][2]);
                    } else {
                        if (!this.canFollow()) {
                            return;
                        }

                        this.setAction(AnimTable.frames[26][3]);
                    }

                    this.followTarget();
                }

            } else if (this.actionId == AnimTable.frames[26][2]) {
                this.followTarget();
                if (this.linked != null && (this.velX == 0 || this.actionId == AnimTable.frames[26][2] && (this.facingSign() == -1 && !InputHandler.isHeld(4) || this.facingSign() == 1 && !InputHandler.isHeld(8)))) {
                    this.setAction(AnimTable.frames[26][0]);
                    this.linked.velX = 0;
                }

            } else {
                if (this.actionId == AnimTable.frames[26][3]) {
                    if (this.actionId == AnimTable.frames[26][3] && (this.facingSign() == 1 && !InputHandler.isHeld(4) || this.facingSign() == -1 && !InputHandler.isHeld(8) || !this.canFollow())) {
                        this.setAction(AnimTable.frames[26][1]);
                        this.linked.velX = 0;
                    }

                }
            }
        }
    }

    /**
     * Throw state 27. When flag 1140850688 is set the actor goes back to idle through resetToIdle;
     * the action flag is cleared before and after the state change.
     */
    public void handleThrow() {
        if (this.actionId == AnimTable.frames[27][0]) {
            if (this.hasFlag(1140850688)) {
                this.clearFlag(1107296256);
                this.resetToIdle();
                this.changeState(0);
                this.moveWithOffset(AnimTable.frames[0][0], 8, 3);
                this.clearFlag(1107296256);
            }

        }
    }

    /**
     * Climbing state 28, with sub-actions for hanging/climbing [28][0], stepping off at the bottom
     * [28][1], topping out [28][2], the attack [28][3], dropping [28][4] and letting go sideways
     * [28][5]. Most checks wait for flag 1140850688. Top-out and bottom-out snap Y to the last
     * pixel row of a 16-pixel tile: a hitbox top at 37 gives 37 / 16 * 16 + 15 = 47.
     */
    public void handleLadder() {
        if (this.actionId == AnimTable.frames[28][0]) {
            boolean upKey = InputHandler.isHeld(1) | InputHandler.isPressed(1);
            boolean downKey = InputHandler.isHeld(2) | InputHandler.isPressed(2);
            boolean leftKey = InputHandler.isHeld(4) | InputHandler.isPressed(4);
            boolean rightKey = InputHandler.isHeld(8) | InputHandler.isPressed(8);
            // Rising with no low ceiling and nothing above means the top was reached, so the
            // top-out plays.
            if (this.velY < 0 && !Actor.ceilLow && !Actor.hitAbove) {
                this.copyHitBox(1, Actor.scratchBox);
                // snap to the bottom row of the 16 pixel tile
                this.posY = (Actor.scratchBox[1] / 16 * 16 + 16 - 1) << 8;
                this.clearFlag(1241513984);
                this.setAction(AnimTable.frames[28][2]);
                return;
            }

            // Landing on ground from below is handled like a down press with flag 1140850688 set,
            // which leads to the bottom step-off below.
            if (this.velY > 0 && Actor.touchedSolid) {
                downKey = true;
                this.setFlag(1140850688);
            } else if (this.velY > 0 && !Actor.ceilLow) {
                this.changeState(6);
                this.moveWithOffset(AnimTable.frames[6][0], -1, 1);
            }

            this.clearFlag(1342177280);
            if (InputHandler.isDoubleTapped(2)) {
                this.clearFlag(1509949440);
                this.setAction(AnimTable.frames[28][4]);
                return;
            }

            if (InputHandler.isPressed(16384)) {
                this.copyHitBoxRaw(1, Actor.scratchBox);
                Actor nearest = this.findNearest(-1, 1, 20, 0, -1);
                if (nearest != null && nearest.stats[4] > 0) {
                    this.setAction(AnimTable.frames[28][3]);
                }
            }

            // holdFlags[0] set on entry raises flag 1140850688 once, so the first pass accepts
            // input without waiting.
            if (this.holdFlags[0] == 1) {
                this.setFlag(1140850688);
                this.holdFlags[0] = 0;
            }

            if (!this.hasFlag(1140850688)) {
                return;
            }

            // Moving on takes up with no downward speed or down with no upward speed. Flag
            // 1207959552 follows the sequence index so each climb step alternates.
            if (upKey && this.velY <= 0 || downKey && this.velY >= 0) {
                if (!upKey || !Actor.hitAbove) {
                    if (this.sequenceIndex == 0) {
                        this.setFlag(1107296256);
                        this.clearFlag(1207959552);
                        this.setAction(AnimTable.frames[28][0]);
                    } else {
                        this.setFlag(1107296256);
                        this.setFlag(1207959552);
                        this.setAction(AnimTable.frames[28][0]);
                    }

                    this.velY = upKey ? -1024 : 1024;
                }

                if (downKey) {
                    if (Actor.touchedSolid) {
                        this.copyHitBox(1, Actor.scratchBox);
                        this.posY = (Actor.scratchBox[3] / 16 * 16 + 16 - 1) << 8;
                        this.clearFlag(1241513984);
                        this.setFlag(1107296256);
                        this.setAction(AnimTable.frames[28][1]);
                    }
                } else if (upKey && !Actor.ceilLow && !Actor.hitAbove) {
                    this.copyHitBox(1, Actor.scratchBox);
                    this.posY = (Actor.scratchBox[1] / 16 * 16 + 16 - 1) << 8;
                    this.clearFlag(1241513984);
                    this.setAction(AnimTable.frames[28][2]);
                    return;
                }
            } else if (!leftKey && !rightKey) {
                // With no key held the climb pauses: vertical speed is zeroed and the pending
                // frame is cleared.
                this.pendingFrame = -1;
                this.velY = 0;
            } else if (leftKey) {
                this.applyDirection(-1);
                this.clearFlag(1509949440);
                this.setAction(AnimTable.frames[28][5]);
            } else {
                this.clearFlag(1509949440);
                this.applyDirection(1);
                this.setAction(AnimTable.frames[28][5]);
            }
        } else if (this.actionId == AnimTable.frames[28][1]) {
            if (this.hasFlag(1140850688)) {
                this.clearFlag(1107296256);
                // After the step-off, flag 1207959552 chooses between standing idle and climbing
                // on, which moves up by the hitbox bottom plus one pixel.
                if (!this.hasFlag(1207959552)) {
                    this.changeState(0);
                    this.setAction(AnimTable.frames[0][0]);
                    return;
                }

                this.clearFlag(1207959552);
                this.setFlag(1342177280);
                this.setAction(AnimTable.frames[28][0]);
                this.posY -= (this.hitBox[3] + 1) << 8;
                this.holdFlags[0] = 1;
                return;
            }
        } else if (this.actionId == AnimTable.frames[28][2]) {
            if (this.hasFlag(1207959552)) {
                if (this.hasFlag(1140850688)) {
                    this.setFlag(1342177280);
                    this.holdFlags[0] = 1;
                    this.setAction(AnimTable.frames[28][0]);
                }
            } else if (this.hasFlag(1140850688)) {
                this.changeState(0);
                this.setAction(AnimTable.frames[0][0]);
                return;
            }
        } else if (this.actionId == AnimTable.frames[28][4]) {
            // Dropping deals hits and ends in idle on touching ground, snapped to the last pixel
            // row of the tile.
            this.handleAttackHit(100);
            if (this.velY > 0 && !Actor.ceilLow) {
                this.changeState(6);
                this.moveWithOffset(AnimTable.frames[6][0], -1, 1);
            }

            if (Actor.touchedSolid) {
                this.copyHitBox(1, Actor.scratchBox);
                this.posY = (Actor.scratchBox[3] / 16 * 16 + 16 - 1) << 8;
                this.changeState(0);
                this.setAction(AnimTable.frames[0][0]);
                return;
            }
        } else if (this.actionId == AnimTable.frames[28][5]) {
            this.checkSpecialState();
            if (this.hasFlag(1140850688)) {
                // Letting go sideways moves down by the hitbox bottom and then uses the falling
                // action [5][4], which this handler keeps stepping until it lands, falls or grabs
                // again.
                this.posY += this.hitBox[3] << 8;
                this.setFlag(1107296256);
                this.setAction(AnimTable.frames[5][4]);
            }
        } else if (this.actionId == AnimTable.frames[5][4]) {
            this.checkSpecialState();
            if (this.hasFlag(1140850688)) {
                this.changeState(6);
                this.clearFlag(1090519040);
                this.moveWithOffset(AnimTable.frames[6][0], -1, 1);
                return;
            }

            if (Actor.touchedSolid) {
                this.clearFlag(1107296256);
                this.changeState(7);
                this.setAction(AnimTable.frames[7][0]);
            }

            if (Actor.ceilLow) {
                this.changeState(28);
                this.setFlag(1342177280);
                this.holdFlags[0] = 1;
                this.setAction(AnimTable.frames[28][0]);
                this.posX = Actor.edgeX;
                this.posY = Actor.edgeY - ((this.hitBox[3] - this.hitBox[1]) << 8);
                return;
            }
        } else if (this.actionId == AnimTable.frames[28][6]) {
            if (this.hasFlag(1140850688)) {
                this.setAction(AnimTable.frames[28][0]);
            }
        } else if (this.actionId == AnimTable.frames[28][3]) {
            this.handleAttackHit(0);
            if (this.hasFlag(1140850688)) {
                this.setAction(AnimTable.frames[28][0]);
            }
        }
    }

    /**
     * Draws the current animation frame at the actor's pixel position minus the camera, mirrored
     * when the facing flag is set, then its attached effects. An overlay call follows while key
     * 2048 is pressed. It draws nothing while animId is negative.
     */
    public void draw(Graphics graphics) {
        if (this.animId < 0) {
            return;
        }

        SpriteView view = GameMain.spriteViews[this.animId];
        int screenX = (this.posX >> 8) - GameMain.cameraX;
        int screenY = (this.posY >> 8) - GameMain.cameraY;
        view.paint(graphics, this.actionId, this.sequenceIndex, screenX, screenY, this.hasFlag(-2147483647), this.rawFrames);
        this.drawEffects(graphics, screenX, screenY, this.hasFlag(-2147483647));
        if (InputHandler.isPressed(2048)) {
            this.renderOverlay(graphics);
        }

    }

    public void renderOverlay(Graphics graphics) {
    }

    /**
     * Gives the key for ahead (forward true) or behind, based on facing. Facing right (flag clear)
     * gives 8 for forward and 4 for backward; facing left swaps them. In state 100, key 8 moves +X
     * and key 4 moves -X.
     */
    public int directionKey(boolean forward) {
        return forward ^ this.hasFlag(-2147483647) ? 8 : 4;
    }

    /**
     * Same mapping for the dodge keys: 64 ahead and 32 behind when facing right, swapped when
     * facing left.
     */
    public int anyCheck(boolean forward) {
        return forward != this.hasFlag(-2147483647) ? 64 : 32;
    }

    /**
     * Changes the link to another actor by mode. Mode 1 links on contact and may start pushing or
     * pulling. Mode 2 unlinks, stopping the other actor and leaving state 26. Mode 3 links and,
     * for class mask 4, records its X in dropX. Mode 4 unlinks and runs one physics step.
     * Unlinking only happens when other is the current link.
     */
    public void setTargetRelation(int mode, Actor other) {
        switch (mode) {
            case 1:
                if ((this.linked == null || !this.linked.equals(other)) && this.actionId != AnimTable.frames[5][0]) {
                    this.linked = other;
                    this.resetToIdle();
                }

                if (other != null && this.isFacing(other)) {
                    // Walking or running into a class-16 actor within 4 pixels of height (1024)
                    // starts pushing. When standing, the attack key must be pressed, and the keys
                    // are cleared so the press does not also attack.
                    if (this.stateIndex != 1 && this.stateIndex != 2 || !other.classHasMask(16)) {
                        if (this.stateIndex == 0 && other.classHasMask(16) && InputHandler.isPressed(16384) && Math.abs(this.posY - other.posY) < 1024) {
                            this.changeState(26);
                            this.setAction(AnimTable.frames[26][1]);
                            this.followTarget();
                            InputHandler.clearKeys();
                        }
                        break;
                    }

                    if (Math.abs(this.posY - other.posY) < 1024 && !Actor.wallHit && !Actor.pushFlag) {
                        this.changeState(26);
                        this.setAction(AnimTable.frames[26][0]);
                        this.followTarget();
                    }
                }
                break;
            case 2:
                if (this.linked != null && this.linked.equals(other)) {
                    this.linked.velX = 0;
                    this.linked = null;
                    if (this.stateIndex == 26) {
                        this.changeState(0);
                        this.setAction(AnimTable.frames[0][0]);
                    }
                }
                break;
            case 3:
                if ((this.linked == null || !this.linked.equals(other)) && this.actionId != AnimTable.frames[5][0]) {
                    this.linked = other;
                    this.resetToIdle();
                }

                if (this.linked != null && this.linked.classHasMask(4)) {
                    Actor.dropX = this.linked.posX;
                }
                break;
            case 4:
                if (this.linked != null && this.linked.equals(other)) {
                    this.linked = null;
                    this.stepPhysics();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Keeps the actor touching the linked actor. Facing left, its left hitbox edge is placed on
     * the linked actor's right edge; facing right, its right edge goes on the linked left edge.
     * The linked actor's speed is set to the actor's own velX first. A wall hit while pushing or
     * pulling ends the link through mode 2.
     */
    public void followTarget() {
        if (this.linked == null) {
            AppState.warn(false, "m_relativeMisc is null(in followBox())");
        } else {
            this.linked.velX = this.velX;
            this.linked.copyHitBoxRaw(1, Actor.scratchBox);
            this.copyHitBoxRaw(1, Actor.otherBox);
            int targetX;
            if (this.hasFlag(-2147483647)) {
                if (!Actor.wallHit || this.actionId == AnimTable.frames[26][1] || this.actionId == AnimTable.frames[26][0]) {
                    targetX = this.linked.posX;
                    Actor target = this.linked;
                    this.posX = targetX + (Actor.scratchBox[2] - Actor.otherBox[0] << 8);
                    return;
                }
            } else if (!Actor.wallHit || this.actionId == AnimTable.frames[26][1] || this.actionId == AnimTable.frames[26][0]) {
                targetX = this.linked.posX;
                Actor target = this.linked;
                this.posX = targetX + (Actor.scratchBox[0] - Actor.otherBox[2] << 8);
                return;
            }

            this.setTargetRelation(2, this.linked);
        }
    }

    private boolean canFollow() {
        if (Actor.pushFlag) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks for room to throw over the linked actor. The tile column just ahead of the hitbox, 15
     * pixels out, must be free of tile flag 10 from one body height above the head down to the
     * feet. For example, at x 100 facing right with hitBox[2] 8, (100 + 8 + 15) / 16 - 1 = 6. The
     * linked actor must also be class 16, at the same pixel height and on the facing side. It then
     * sets dropX and dropY to the linked box's near edge, 1 pixel above its top.
     */
    private boolean canBurst() {
        int column = ((this.posX >> 8) + (this.facingSign() == -1 ? this.hitBox[0] - 15 : this.hitBox[2] + 15)) / 16 + (this.facingSign() == -1 ? 1 : -1);
        int bottomRow = ((this.posY >> 8) + this.hitBox[3]) / 16;
        int topRow = ((this.posY >> 8) + this.hitBox[1]) / 16;
        // the column must be free of blocking tiles from above the head down to the feet
        for (int row = topRow - (bottomRow - topRow); row <= bottomRow; row++) {
            if (TileMap.getTileFlags(column, row) == 10) {
                return false;
            }
        }

        if (this.linked != null && this.linked.classHasMask(16)) {
            this.linked.copyHitBoxRaw(1, Actor.scratchBox);
            short[] box = Actor.scratchBox;
            if (this.posY >> 8 == this.linked.posY >> 8) {
                if (this.hasFlag(-2147483647) && this.posX > this.linked.posX) {
                    Actor.dropX = this.linked.posX + (box[2] << 8);
                    Actor.dropY = this.linked.posY + (box[1] << 8) - 256;
                    return true;
                }

                if (!this.hasFlag(-2147483647) && this.posX < this.linked.posX) {
                    Actor.dropX = this.linked.posX + (box[0] << 8);
                    Actor.dropY = this.linked.posY + (box[1] << 8) - 256;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Opens a 10-tick combo window from the first step. Passing -1 allows every combo; any other
     * value ORs that bit mask into a cleared mask, so 1 allows only combo 0.
     */
    public void startCombo(int combo) {
        this.comboTimer = 10;
        comboPending = -1;
        comboMask = 0;
        if (combo == -1) {
            comboMask = -1;
        } else {
            comboMask |= combo;
        }

        comboIndex = 0;
    }

    /**
     * While the window is open, the first combo that is still allowed and whose key for the
     * current step is pressed becomes pending. Other combos drop out unless their key is also
     * pressed and they have steps left. Setting the timer to -1 stops further matching until
     * playComboStep opens a new window.
     */
    public void advanceCombo() {
        if (this.comboTimer > 0) {
            --this.comboTimer;

            for (int combo = 0; combo < comboKeyCount; ++combo) {
                if ((comboMask & 1 << combo) != 0 && InputHandler.isPressed(comboKeys[combo][comboIndex])) {
                    comboPending = combo;

                    for (int other = 0; other < comboKeyCount; ++other) {
                        if (combo != other && (comboMask & 1 << other) != 0 && (!InputHandler.isPressed(comboKeys[other][comboIndex]) || comboIndex >= comboKeys[other].length - 1)) {
                            comboMask &= ~(1 << other);
                        }
                    }

                    this.comboTimer = -1;
                    return;
                }
            }

        }
    }

    /**
     * Plays the pending step and returns true, or returns false when none is waiting. If the last
     * step landed a hit, stats[6] gains 11 up to stats[7]; when that would overflow,
     * GameMain.comboLevel rises up to 2 and stats[6] goes back to 0, or after that stats[6] is
     * held at stats[7]. A step after the first needs that hit. Playing the last step of a row
     * removes it from the mask.
     */
    public boolean playComboStep() {
        if (comboPending < 0) {
            return false;
        } else {
            if (this.hasFlag(1073807360)) {
                if (this.stats[6] + 11 > this.stats[7]) {
                    if (GameMain.comboLevel < 2) {
                        GameMain.comboLevel++;
                        this.stats[6] = 0;
                    } else {
                        this.stats[6] = this.stats[7];
                    }
                } else {
                    this.stats[6] += 11;
                }
            }

            if (!this.hasFlag(1073807360) && comboIndex != 0) {
                return false;
            } else {
                this.setAction(comboSequence[comboPending][comboIndex]);
                this.comboTimer = 10;
                ++comboIndex;
                if (comboIndex >= comboSequence[comboPending].length) {
                    comboMask &= ~(1 << comboPending);
                }

                comboPending = -1;
                return true;
            }
        }
    }

    /**
     * Shared attack input for ground states. Attack starts normal attacks through startAttack.
     * When running, an attack press switches to the run attack. Key 16 starts the special attack
     * at a cost of 20 of stats[4], under the same mana rule as in handleHurt.
     */
    public void handleAttackInput() {
        if (InputHandler.isPressed(16384) || InputHandler.isHeld(16384)) {
            this.startAttack();
        }

        if (InputHandler.isPressed(16384) && this.stateIndex == 2) {
            this.changeState(8);
            this.setAction(AnimTable.frames[8][5]);
        } else {
            if (InputHandler.isPressed(16) && (this.stats[4] >= 20 && mana > 0 || this.stats[4] > 20 && mana == 0)) {
                this.changeState(8);
                this.setAction(AnimTable.frames[8][8]);
                this.stats[4] -= 20;
            }

        }
    }

    /**
     * Returns -1 without an attack press. It returns 2 when a cached target faces away, overlaps
     * the actor's box with a margin of 16 and is faced by the actor. Otherwise it returns 1.
     */
    public byte findInteractable() {
        this.copyHitBoxRaw(1, Actor.scratchBox);
        short[] box = Actor.scratchBox;
        if (InputHandler.isPressed(16384)) {
            if (this.nearTarget != null && !this.nearTarget.isFacing(this) && this.nearTarget.overlapsRect(this.posX, this.posY, box, 16) && this.isFacing(this.nearTarget)
                    || this.farTarget != null && !this.farTarget.isFacing(this) && this.farTarget.overlapsRect(this.posX, this.posY, box, 16) && this.isFacing(this.farTarget)) {
                return 2;
            }

            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Result 1 starts a normal combo. startCombo and advanceCombo run in the same tick, so the
     * press that started it also counts as the first step, and playComboStep sets its action right
     * away. The two then turn to face each other. Result 2 enters state 9 facing the target; the
     * target is not turned.
     */
    public void startAttack() {
        byte result = this.findInteractable();
        if (result == 1) {
            this.changeState(8);
            this.startCombo(1);
            this.advanceCombo();
            this.playComboStep();
            if (this.nearTarget != null) {
                this.nearTarget.faceToward(this);
                this.faceToward(this.nearTarget);
            } else if (this.farTarget != null) {
                this.farTarget.faceToward(this);
                this.faceToward(this.farTarget);
            }
        } else if (result == 2) {
            this.changeState(9);
            this.setAction(AnimTable.frames[9][0]);
            if (this.nearTarget != null) {
                this.faceToward(this.nearTarget);
            } else if (this.farTarget != null) {
                this.faceToward(this.farTarget);
            }
        }

    }

    /**
     * Ends an airborne or climbing move. A ledge climb is moved back to the idle offset first,
     * then terrain is scanned with the standing hitbox. A ceiling overhead forces a crouch with
     * stateTime 5; coming from a run gives the brake; anything else goes idle.
     */
    public void finishLanding() {
        if (this.stateIndex == 12) {
            this.moveWithOffset(AnimTable.frames[0][0], 8, -1);
        }

        this.setAction(AnimTable.frames[0][0]);
        this.copyHitBox(1, Actor.scratchBox);
        Actor.scanTerrain(Actor.scratchBox, this.facingSign(), 0);
        if (Actor.hitAbove) {
            this.changeState(4);
            this.setAction(AnimTable.frames[4][0]);
            this.stateTime = 5;
        } else if (this.stateIndex == 2) {
            this.changeState(3);
            this.setAction(AnimTable.frames[3][0]);
        } else {
            this.changeState(0);
            this.setAction(AnimTable.frames[0][0]);
        }
    }

    /**
     * Key 256 rolls left and key 512 rolls right, through crouch state 4. A roll against the
     * facing sets the action while the actor faces the roll direction, then turns back and reloads
     * the frame. This keeps the facing while the roll animation plays the other way.
     */
    public void handleRollInput() {
        boolean leftRoll = InputHandler.isPressed(256);
        boolean rightRoll = InputHandler.isPressed(512);
        if (!leftRoll && !rightRoll || !this.changeState(4)) {
            return;
        }

        if (rightRoll && this.facingSign() == 1) {
            this.setAction(AnimTable.frames[4][1]);
            this.applyDirection(1);
        } else if (rightRoll && this.facingSign() == -1) {
            this.applyDirection(1);
            this.setAction(AnimTable.frames[4][1]);
            this.applyDirection(-1);
            this.loadFrame();
        }

        if (leftRoll && this.facingSign() == 1) {
            this.applyDirection(-1);
            this.setAction(AnimTable.frames[4][1]);
            this.applyDirection(1);
            this.loadFrame();
        } else if (leftRoll && this.facingSign() == -1) {
            this.setAction(AnimTable.frames[4][1]);
        }
    }

    public byte[][] getFrames() {
        return null;
    }

    /**
     * Sum of both container counts; store items in slot 1 are not counted.
     */
    public int totalItems() {
        return countBagItems() + countStoreItems();
    }

    /**
     * Refuses only once the total is above 5000, so a call made at exactly 5000 still succeeds. An
     * item matching an existing entry by Item.sameName only raises that entry's count, and the
     * passed object is not stored. A new item's own count is raised by one and it is stored under
     * the string of its key.
     */
    public boolean addItem(Item item) {
        if (totalItems() > 5000) {
            return false;
        }
        Enumeration keys = bagItems.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Item existing = (Item) bagItems.get(key);
            if (Item.sameName(existing, item)) {
                existing.values[2]++;
                return true;
            }
        }
        item.values[2]++;
        bagItems.put(String.valueOf(item.getKey()), item);
        return true;
    }

    /**
     * Finds the entry whose key string parses to id; it gives the same result as a direct get on
     * the string form.
     */
    public Item findBagItem(int id) {
        Enumeration keys = bagItems.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (Integer.parseInt(key) == id) {
                return (Item) bagItems.get(key);
            }
        }
        return null;
    }

    /**
     * Lowers the count by amount and removes the entry once nothing would remain, so count 3 minus
     * 5 removes it. It returns false for a negative id or an id not in the bag.
     */
    public boolean removeBagItem(int id, int amount) {
        if (id < 0) {
            return false;
        }
        Item item = (Item) bagItems.get(String.valueOf(id));
        if (item != null) {
            int remaining = item.values[2] - amount;
            if (remaining > 0) {
                item.values[2] = (short) remaining;
            } else {
                bagItems.remove(String.valueOf(id));
            }
            return true;
        }
        return false;
    }

    /**
     * Shows the stat change that equipping item would make. For slots 0 to 4 with something
     * equipped, it returns a new array of item row minus equipped row. With the slot empty, or for
     * other slots, it returns the item's own row.
     */
    public short[] statDiff(Item item) {
        int slot = -1;
        switch (item.getSlot()) {
            case 0:
                slot = 20;
                break;
            case 1:
                slot = 21;
                break;
            case 2:
                slot = 22;
                break;
            case 3:
                slot = 23;
                break;
            case 4:
                slot = 24;
                break;
            default:
                break;
        }
        short[] row = item.getRow();
        if (slot != -1) {
            Item equipped = (Item) bagItems.get(String.valueOf(stats[slot]));
            if (equipped == null) {
                return row;
            }
            short[] equippedRow = equipped.getRow();
            short[] diff = new short[row.length];
            for (int index = 0; index < equippedRow.length; index++) {
                diff[index] = (short) (row[index] - equippedRow[index]);
            }
            return diff;
        }
        return row;
    }

    /**
     * Equips the bag item with this id into the stats slot for its slot number. It refuses when
     * the level in stats[19] is below the item's value 2. Any item already in the slot is
     * unequipped first, so its bonuses are taken off before the new row is added. The id must be
     * in the bag.
     */
    public boolean equipItem(int id) {
        Item item = (Item) bagItems.get(String.valueOf(id));
        if (stats[19] < item.getValue(2)) {
            return false;
        }
        int slot = -1;
        switch (item.getSlot()) {
            case 0:
                slot = 20;
                break;
            case 1:
                slot = 21;
                break;
            case 2:
                slot = 22;
                break;
            case 3:
                slot = 23;
                break;
            case 4:
                slot = 24;
                break;
            default:
                break;
        }
        if (stats[slot] != -1) {
            unequipItem(stats[slot]);
        }
        stats[slot] = (short) id;
        short[] row = item.getRow();
        for (int index = 0; index < row.length; index++) {
            if (row[index] != 0) {
                stats[index] += row[index];
            }
        }
        clampStats();
        return true;
    }

    /**
     * Equips by the item's key, so the item must already be in bagItems under that key, as addItem
     * stores it.
     */
    public boolean equipItemObject(Item item) {
        return equipItem(item.getKey());
    }

    /**
     * Reverses equipItem: empties the slot and takes the item's row off the stats before clamping.
     * The id must be in the bag.
     */
    public boolean unequipItem(int id) {
        Item item = (Item) bagItems.get(String.valueOf(id));
        int slot = -1;
        switch (item.getSlot()) {
            case 0:
                slot = 20;
                break;
            case 1:
                slot = 21;
                break;
            case 2:
                slot = 22;
                break;
            case 3:
                slot = 23;
                break;
            case 4:
                slot = 24;
                break;
            default:
                break;
        }
        stats[slot] = -1;
        short[] row = item.getRow();
        for (int index = 0; index < row.length; index++) {
            if (row[index] != 0) {
                stats[index] -= row[index];
            }
        }
        clampStats();
        return true;
    }

    /**
     * Sums the counts of all bag entries, leaving out negative counts.
     */
    public short countBagItems() {
        short total = 0;
        Enumeration keys = bagItems.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            short count = ((Item) bagItems.get(key)).values[2];
            if (count >= 0) {
                total += count;
            }
        }
        return total;
    }

    /**
     * Store version of addItem, with the same 5000 rule and the same merging by name.
     */
    public boolean addSpecialItem(Item item) {
        if (totalItems() > 5000) {
            return false;
        }
        Enumeration keys = storeItems.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Item existing = (Item) storeItems.get(key);
            if (Item.sameName(existing, item)) {
                existing.values[2]++;
                return true;
            }
        }
        item.values[2]++;
        storeItems.put(String.valueOf(item.getKey()), item);
        return true;
    }

    /**
     * Uses one consumable: lowers its count, adds its row to the stats for good, clamps, and
     * removes the entry when the count reaches 0. It returns false when the count is already 0.
     * The id must be in the store.
     */
    public boolean useStoreItem(int id) {
        Item item = (Item) storeItems.get(String.valueOf(id));
        if (item.values[2] > 0) {
            item.values[2]--;
            short[] row = item.getRow();
            for (int index = 0; index < row.length; index++) {
                if (row[index] != 0) {
                    stats[index] += row[index];
                }
            }
            clampStats();
            if (item.values[2] <= 0) {
                storeItems.remove(String.valueOf(id));
            }
            return true;
        }
        return false;
    }

    /**
     * Lowers a store entry by amount, removing it once nothing would remain. It always returns
     * true, and the id must be in the store.
     */
    public boolean removeStoreItem(int id, int amount) {
        Item item = (Item) storeItems.get(String.valueOf(id));
        int remaining = item.values[2] - amount;
        if (remaining > 0) {
            item.values[2] = (short) remaining;
        } else {
            storeItems.remove(String.valueOf(id));
        }
        return true;
    }

    /**
     * Sums store counts, leaving out items in slot 1 and negative counts.
     */
    public short countStoreItems() {
        short total = 0;
        Enumeration keys = storeItems.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Item item = (Item) storeItems.get(key);
            if (item.getSlot() != 1) {
                short count = item.values[2];
                if (count >= 0) {
                    total += count;
                }
            }
        }
        return total;
    }

    /**
     * For each requirement the current level in stats[19] meets, the matching bank entries still
     * at level 0 are raised once. This is how a new character's bank items first unlock.
     */
    public void unlockItems() {
        // unlock table holds (item id, required level) pairs
        short[] unlocks = GameData.unlockTable[status];
        for (int index = 0; index < unlocks.length; index += 2) {
            if (stats[19] >= unlocks[index + 1]) {
                for (int bankIndex = 0; bankIndex < GameData.bankTable.length; bankIndex++) {
                    if (GameData.bankTable[bankIndex][0] == unlocks[index] && bankItems[bankIndex].values[2] == 0) {
                        upgradeBankItem(bankIndex);
                    }
                }
            }
        }
    }

    /**
     * Raises a bank entry one level, up to the length of its bankTable row. The new level picks
     * the row entry that becomes the item id in values[1]. For slot 2 items from level 2 on, the
     * previous level's row is subtracted from the new row, entry by entry. It returns false at the
     * top level.
     */
    public boolean upgradeBankItem(int index) {
        Item item = bankItems[index];
        if (item.values[2] < GameData.bankTable[index].length) {
            item.values[2]++;
            if (item.getSlot() == 2) {
                short[] previousRow = item.getRow();
                item.values[1] = GameData.bankTable[index][item.values[2] - 1];
                short[] row = item.getRow();
                if (item.values[2] > 1) {
                    for (int stat = 0; stat < row.length; stat++) {
                        row[stat] -= previousRow[stat];
                    }
                }
            } else {
                item.values[1] = GameData.bankTable[index][item.values[2] - 1];
            }
            return true;
        }
        return false;
    }

    /**
     * Sets the level and grows the first 12 stats from the class growth curves. With first true
     * the full curve value is added; otherwise only the step from level - 1 to level. Afterwards
     * stats[4] is filled from stats[5] and stats[6] from stats[7].
     */
    public void applyLevel(short level, boolean first) {
        stats[19] = level;
        for (int stat = 0; stat < 12; stat++) {
            short[] growth = GameData.growthTable[status][stat];
            if (hasGrowth(growth)) {
                stats[stat] += (short) (growthValue(level, growth) - (first ? 0 : growthValue(level - 1, growth)));
            }
        }
        stats[4] = stats[5];
        stats[6] = stats[7];
    }

    /**
     * An all-zero curve means the stat does not grow with level, so applyLevel skips it.
     */
    private static final boolean hasGrowth(short[] growth) {
        return growth[0] != 0 || growth[1] != 0 || growth[2] != 0 || growth[3] != 0;
    }

    // cubic growth curve scaled down by 100
    private static final short growthValue(int level, short[] growth) {
        // Integer division drops fractions. For curve {1, 0, 0, 0}, level 10 gives 1000 / 100 = 10
        // and level 9 gives 729 / 100 = 7, so that level-up adds 3.
        return (short) ((growth[0] * level * level * level + growth[1] * level * level + growth[2] * level + growth[3]) / 100);
    }
}
