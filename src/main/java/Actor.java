/*
 * Defines the shared state and behaviour of game actors. Each actor has a position, velocity and
 * acceleration in fixed point, a packed flag word, and a hit box rebuilt from the current frame of
 * its GameMain.spriteViews entry. Subclasses supply update and draw. The shared methods drive
 * animation (setAction, then advanceFrame or finishAction each tick), movement (stepPhysics runs
 * resolveTiles and collideRows against tile flags, then scanTerrain fills the static terrain
 * flags), hits (attackTarget marks a target and copies hit data, and the target's applyHit takes
 * it) and keyframe tracks from GameMain.frameTable. Persistent per-actor data lives in
 * GameMain.stateBuf at stateOffset[actorId]. The static scratch boxes and terrain flags are shared
 * by every actor, so each result holds only until the next call that writes them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Actor
{
	/**
	 * The one other actor that bounceOff tests with collideWith on each physics step; reset and
	 * releaseRefs set it back to null.
	 */
	public Actor linked;

	/**
	 * While this is non-null, updateCamera returns at once on every actor.
	 */
	public static Actor mainActor;

	/**
	 * Index in GameMain's actor list, or -1 while inactive; activate refuses an actor whose slot
	 * is already set, and deactivate and release do nothing unless it is set.
	 */
	public int slot = -1;

	/**
	 * Record index into GameMain.stateOffset; it is negative for an actor without a record, and
	 * that actor's record reads fall back to lastIndex.
	 */
	public int actorId;

	public int classId;

	public int group;

	public int status;

	/**
	 * Record that recordField reads when actorId is negative; while this is -1, such reads return
	 * 0.
	 */
	public int lastIndex = -1;

	public boolean active;

	/**
	 * Positions are fixed point with 8 fraction bits, so posX >> 8 is the pixel x;
	 * setPosPixels(10, 20) stores 2560 and 5120.
	 */
	public int posX;

	public int posY;

	public int prevPosX;

	public int prevPosY;

	/**
	 * Velocity and acceleration use the same 8-bit fraction; loadActionTiming loads them per
	 * action and mirrors X when facing left, and stepPhysics adds them each step, divided by 3 in
	 * slow mode.
	 */
	public int velX;

	public int velY;
	// acceleration
	public int accelX;

	public int accelY;

	/**
	 * Taken from GameMain.frameBases by classId on every reset.
	 */
	public int frameBase;

	/**
	 * Zeroed by reset and by every successful changeState.
	 */
	public int stateTime;

	public int curAction;

	public int stateIndex;

	public int animId;

	public int actionId;

	public int pendingFrame = -1;

	/**
	 * Current frame within the action; advanceFrame keeps it in 0 up to the frame count by
	 * wrapping or by holding at either end.
	 */
	public int sequenceIndex;

	/**
	 * Ticks spent on the current frame, added in steps of speedScale; setAction starts it at -1
	 * when bit 0x10000000 is set.
	 */
	public int frameTick;

	/**
	 * Offsets from the pixel position, rebuilt by loadFrame: 0-3 are the body box (left, top,
	 * right, bottom), 4-7 the second box, 8 the edge on the facing side, 9 the opposite edge, 10
	 * the horizontal middle and 11 the vertical middle.
	 */
	public short[] hitBox = new short[12];

	/**
	 * Static scratch rectangles shared by all actors; many methods here overwrite them, so their
	 * contents hold only until the next such call.
	 */
	public static short[] scratchBox = new short[4];

	public static short[] otherBox = new short[4];

	/**
	 * reset zeroes every entry; resolveDamage treats entry 0 as a damage override unless it is -1.
	 */
	public int[] stateCounters = new int[23];

	/**
	 * clampStats keeps entries 4 and 6 within the maximums in 5 and 7, and consumeEnergy draws
	 * from entry 4; entries 30 and 31 hold the last value and index passed to setStates.
	 */
	public short[] stats = new short[32];

	/**
	 * consumeEnergy draws from stats[4] only while this is zero or below.
	 */
	public int energy;

	public int prevState;

	/**
	 * Extra duration units that advanceFrame and finishAction add to the current frame, giving hit
	 * stop; setAction and the next frame change reset it to 0.
	 */
	public byte frameOffset;

	/**
	 * Bit set read and written through hasFlag, setFlag and clearFlag, which drop the top two bits
	 * of their argument, so 0x80000001 means bit 0x1 and 0x41000000 means bit 0x01000000; release
	 * stores the low byte and bits 0x30000000 into record field 2, which activate reads back.
	 */
	public int flags;

	/**
	 * Index of the keyframe track that stepKeyframe plays from GameMain.frameTable[pendingOwner],
	 * or -1 when none; while it is set and an owner is pending, deactivate refuses.
	 */
	public int activeFrame;

	/**
	 * Current key in that track; stepKeyframe moves it forward or back until it brackets
	 * GameMain.grabIndex.
	 */
	public int keyIndex = 0;

	/**
	 * Movement for this step, in the same fixed point as velX; resolveTiles replaces it with the
	 * amount collision allows.
	 */
	public int moveDx;

	public int moveDy;

	/**
	 * World-pixel body box that resolveTiles moves through the tile grid.
	 */
	public short[] tileBox = new short[4];

	/**
	 * Rectangle that collideRows keeps the moving edges inside while hasClip is true;
	 * setClip(null) widens it to +/-32767.
	 */
	public short[] clipBox = new short[4];

	public boolean hasClip;

	/**
	 * Physics options: 0x1000000 turns on tile collision, 0x20 skips integration, 1 adds a
	 * vertical ground probe when there is no vertical speed, and 8 and 0x10 change how blocked
	 * moves are trimmed.
	 */
	public int physFlags;

	/**
	 * One-step push added to velocity in resolveTiles and zeroed there; setPushX fills pushDx from
	 * hitData[2].
	 */
	public int pushDx;

	public int pushDy;

	/**
	 * Chooses the sign of the ground probe in resolveTiles; it is separate from flag bit 0x1,
	 * which facingSign reads.
	 */
	public boolean facingLeft;

	/**
	 * Result bits of resolveTiles: 1 probe contact, 2 probe stopped, 4 horizontal block, 8
	 * vertical block or slope snap, 0x40 and 0x80 the side a slope is read from, and 0x100 the
	 * slope types 8 and 9.
	 */
	public int contactFlags;

	/**
	 * Per-actor scratch for resolveTiles: tileWork is the moved box that collideRows trims, and
	 * tileOrig is the box before the move.
	 */
	private int[] workBox = new int[4];

	private int[] tileOrig = new int[4];

	private short[] tileWork = new short[4];

	/**
	 * Indexed by box side (0 left, 1 top, 2 right, 3 bottom): an edge moving left or up stops at
	 * the far side of the blocking tile, (tile + 1) * 16, and one moving right or down stops one
	 * pixel before it, tile * 16 - 1.
	 */
	private static final short EDGE_TILE_STEP[] = { 1, 1, 0, 0 };

	private static final short EDGE_PIXEL_STEP[] = { 0, 0, -1, -1 };

	/**
	 * Bit sets over tile types, where bit n stands for type n, used by tileFlags: solidMask stops
	 * vertical moves and blockedMask horizontal ones; tileFlags toggles the 0x2 bit of blockedMask
	 * (tile type 1) by class.
	 */
	public static int solidMask = 0x38c80;

	public static int blockedMask = 0x18c00;

	public static int climbMask = 0x488;

	public static final int defaultSolidMask = solidMask;

	/**
	 * Static results of scanTerrain and bounceOff, shared by all actors; resetSolidFlags clears
	 * them at the start of every scan, so they describe only the latest scan.
	 */
	public static boolean hazard;

	public static boolean wallHit;

	public static boolean atEdge;

	public static boolean hitBorder;

	public static boolean hitAbove;

	public static boolean touchedSolid;

	public static boolean onSolid;

	public static boolean solidTop;

	public static boolean solidBottom;

	public static boolean groundHit;

	public static boolean slopeHit;

	public static boolean ledgeHit;

	public static boolean hitLadder;

	public static boolean prevGrounded;

	public static boolean clearAbove;

	public static boolean ceilLow;

	public static boolean roofHit;

	public static boolean dropFlag;

	/**
	 * Positions in fixed point (pixels shifted by 8) of the slope, ledge or roof tile that
	 * scanTerrain found last.
	 */
	public static int edgeX;

	public static int edgeY;

	public static int ladderX;

	public static boolean wallDetected;

	public static int wallX;

	public static int wallY;

	public static int wallSide;

	public static boolean stepFlag;

	public static boolean pushFlag;

	public static boolean blockedLeft;

	public static boolean blockedRight;

	public static int dropX;

	public static int dropY;

	public static boolean attackFlag;

	public static int guardX;

	public static int tileCountA;

	public static int tileCountB;

	public static int spawnCount;

	/**
	 * World limits in pixels; clampToWorld keeps the body centre inside the left and right ones.
	 */
	public static int worldLeft;

	public static int worldTop;

	public static int worldRight;

	public static int worldBottom;

	/**
	 * Set by collideWith: 10 for a side blocked by the other actor, -1 otherwise.
	 */
	public byte blockRight;

	public byte blockLeft;

	public byte blockUp;

	public byte blockDown;

	/**
	 * Counter for tickCounter; -1 means it restarts from zero at the next call.
	 */
	public int idleCounter = -1;

	public static byte TYPE_DEFAULT = 4;

	public short[] rawFrames;

	public byte frameRows[][];

	public byte frameSets[][];

	public short spareShort;

	public short spareShort2 = 0;

	public byte[] frameData;

	public boolean loaded;

	public Vector attachments = new Vector();

	public static final byte ANIM_TYPES[] = {
		2, 3, 8, 9, 7
	};

	public int cameraHint;

	public int defaultCameraHint;

	/**
	 * Hit passed from attacker to target: 0 damage, 1 the action the target switches to, 2 push in
	 * pixels signed by facing, 3 hit-stop units.
	 */
	public byte hitData[] = new byte[4];

	public int tag = -1;

	/**
	 * Entries are String[3] {text, "0", kind} added by addMessage.
	 */
	public Vector messages = new Vector();

	/**
	 * Up to 20 sprites; addEffect fills the first null entry and drawEffects clears one when its
	 * updateAndDraw returns true.
	 */
	public Sprite effects[] = new Sprite[20];

	public int holdFlags[] = new int[1];

	public int stunTimer;

	/**
	 * Makes the next tickCounter call start counting from zero again.
	 */
	public void resetToIdle()
	{
		idleCounter = -1;
	}

	public abstract void update();

	public abstract void draw(Graphics graphics);

	/**
	 * Brings the actor to its start state for its classId and actionId, clears motion and
	 * counters, and registers it with GameMain.
	 */
	public void reset()
	{
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;

		energy = 0;
		frameBase = GameMain.frameBases[classId];

		stateTime = 0;

		// Must come before setAction, which loads the action's velocity and acceleration only when
		// this bit is already set.
		setFlag(0x41000000);

		prevPosX = posX;
		prevPosY = posY;
		for (int i = 0; i < stateCounters.length; i++)
			stateCounters[i] = 0;

		activeFrame = -1;
		linked = null;

		// With a negative animId or actionId this call changes nothing.
		setAction(actionId);
		GameMain.register(this);

		setFlag(0x40080000);
	}

	/**
	 * Claims slotIdx for this actor. An actor with a record (id >= 0) loads flags, class, position
	 * (pixel fields 8 and 9 shifted into fixed point), group, status, action and state from it. A
	 * record whose flag bit 0x2 is set, as release writes it, is skipped unless flag is true. It
	 * returns false and leaves slot unset when the actor is already active or skipped, but flags
	 * has been overwritten even then.
	 */
	public boolean activate(int slotIdx, int id, boolean flag)
	{
		if (slot >= 0)
			return false;
		actorId = id;

		if (actorId >= 0)
		{
			flags = recordField(2);
			if (!flag && hasFlag(0x80000002))
			{

				return false;
			}

			classId = recordField(0);
			posX = recordField(8) << 8;
			posY = recordField(9) << 8;
			group = recordField(5);
			status = recordField(14);
			animId = GameMain.animTable[classId];
			if (Constants.debugEnabled && hasFlag(0x80000008) && animId > 0 && GameMain.spriteViews[animId] == null)
			{
				System.out.println("you are a foolish pig");
				System.out.println("m_classID>>=" + classId + "   Animationsi's flag is not seleceted");
			}
			actionId = recordField(7);
			stateIndex = recordField(3);
		}
		else
		{
			// Without a record the actor starts with bits 0x4 and 0x8 set, plus the top bit, which
			// hasFlag ignores.
			flags = 0x8000000c;
		}
		slot = slotIdx;
		return true;
	}

	/**
	 * Clears the player's near and far targets and the link when they point at this actor, so the
	 * player stops referring to it.
	 */
	public void releaseRefs()
	{
		if (GameMain.player.nearTarget == this)
			GameMain.player.nearTarget = null;
		if (GameMain.player.farTarget == this)
			GameMain.player.farTarget = null;
		if (linked != null)
			linked = null;
	}

	/**
	 * Flips the actor horizontally while its body box keeps its place in the world: posX moves by
	 * left + right pixels, and the edges are negated and swapped. Example: a body of -8..12 moves
	 * posX by 4 px and becomes -12..8, so the world span stays at the old posX - 8 to posX + 12.
	 * Facing, velX and accelX flip too.
	 */
	public void mirror()
	{
		short left = hitBox[0];
		short right = hitBox[2];
		posX += (left + right) << 8;
		setHitValue(0, -right);
		setHitValue(2, -left);
		short front = hitBox[8];
		short back = hitBox[9];
		setHitValue(8, -front);
		setHitValue(9, -back);
		short left2 = hitBox[4];
		short right2 = hitBox[6];
		setHitValue(4, -right2);
		setHitValue(6, -left2);
		applyDirection(-facingSign());
		velX = -velX;
		accelX = -accelX;
	}

	/**
	 * Takes amount from stats[4] only while energy is zero or below and stats[4] is positive, then
	 * sets bit 0x00100000 and returns true; the value can drop below 0 until clampStats runs.
	 */
	public boolean consumeEnergy(int amount)
	{
		if (energy <= 0 && stats[4] > 0)
		{
			stats[4] -= amount;
			setFlag(0x40100000);
			return true;
		}
		return false;
	}

	/**
	 * Tests this actor's second box (hitBox 4-7) against the other's body box, both moved to world
	 * pixels; null gives false.
	 */
	public boolean touches(Actor actor)
	{
		if (actor != null)
		{
			copyHitBox(2, scratchBox);
			actor.copyHitBox(1, otherBox);
			return GameUtil.rectsIntersect(scratchBox, otherBox);
		}
		return false;
	}

	/**
	 * Moves to newState, keeps the old state in prevState, and restarts stateTime and the idle
	 * counter; -1 means no change and returns false.
	 */
	public boolean changeState(int newState)
	{
		if (newState == -1)
			return false;
		idleCounter = -1;
		writeStateIfSet(actorId, (short) 3, newState);
		prevState = stateIndex;
		stateIndex = newState;
		setStates((short) prevState, (short) stateIndex);
		stateTime = 0;
		return true;
	}

	/**
	 * Flags are set before setAction so that bits such as 0x08000000 (reverse play) or 0x01000000
	 * (load timing) already steer that call; a seq of -1 keeps the start frame that setAction
	 * chose.
	 */
	public void setActionState(int action, int seq, int flags)
	{
		setFlag(flags);
		setAction(action);
		if (seq != -1)
			sequenceIndex = seq;
	}

	/**
	 * Starts action at its first frame, or at its last when bit 0x08000000 selects reverse play,
	 * and loads that frame's boxes. Clearing 0x04000000 removes the end-of-sequence mark that
	 * advanceFrame set. Motion is reloaded only if 0x01000000 was already set, and the bit is set
	 * afterwards, so later calls reload it. Returns false, changing nothing, when animId or action
	 * is negative.
	 */
	public boolean setAction(int action)
	{
		if (animId >= 0 && action >= 0)
		{
			frameOffset = 0;
			SpriteView view = GameMain.spriteViews[animId];
			actionId = action;
			curAction = action;
			if (hasFlag(0x48000000))
			{
				sequenceIndex = view.frameCounts[actionId] - 1;
			}
			else
			{
				sequenceIndex = 0;
			}
			if (hasFlag(0x50000000))
			{
				frameTick = -1;
			}
			else
			{
				frameTick = 0;
			}


			clearFlag(0x44000000);
			loadFrame();
			if (hasFlag(0x41000000))
			{
				moveDy = moveDx = 0;
				loadActionTiming();
			}
			setFlag(0x41000000);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Adds speedScale ticks and changes frame once the frame's time is up. That time is bits 10-14
	 * of the frame word, plus frameOffset in forward play only, times 3: a field of 4 gives 12
	 * ticks, which is 4 calls at speed 3 or 12 at speed 1. Past the last frame (or before the
	 * first in reverse) it sets 0x04000000, then holds the end frame when 0x02000000 is set and
	 * wraps otherwise. With 0x10000000 set, the tick does not grow and the end mark is set on
	 * every call.
	 */
	public void advanceFrame()
	{
		if (animId < 0 || actionId < 0)
			return;
		SpriteView view = GameMain.spriteViews[animId];
		if (!hasFlag(0x48000000))
		{
			if (!hasFlag(0x50000000))
				frameTick += speedScale();
			else
				setFlag(0x44000000);
			short offset = view.actionOffsets[actionId];
			// If the lookup throws, diagnostics are printed and the frame advances as if its time
			// were up.
			try
			{
				if (frameTick < (((view.frameWords[offset + (sequenceIndex << 1)] >> 10) & 0x1f) + frameOffset) * 3)
					return;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				System.out.println("classID===" + classId + "&&&m_animationID=" + animId + "***m_actionID=" + actionId + "$$$m_actorID==" + actorId);
				System.out.println("m_actionSequenceID =" + sequenceIndex);
				System.out.println("offset =" + offset);
				System.out.println("count=" + view.frameCounts[actionId]);
			}
			// Hit stop applies only to the frame it was set on.
			frameOffset = 0;

			frameTick = 0;
			sequenceIndex++;
			if (sequenceIndex < view.frameCounts[actionId])
			{
				loadFrame();
				return;
			}
			// Marks that the sequence ran past its end; setAction clears it.
			setFlag(0x44000000);
			if (hasFlag(0x42000000))
			{
				sequenceIndex--;
				return;
			}
			else
			{
				sequenceIndex = 0;
				loadFrame();
			}
		}
		else
		{
			if (!hasFlag(0x50000000))
				frameTick += speedScale();
			else
				setFlag(0x44000000);
			short offset = view.actionOffsets[actionId];
			try
			{
				if (frameTick < ((view.frameWords[offset + (sequenceIndex << 1)] >> 10) & 0x1f) * 3)
					return;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				System.out.println("classID===" + classId + "&&&m_animationID=" + animId + "***m_actionID=" + actionId + "$$$m_actorID==" + actorId);
				System.out.println("m_actionSequenceID =" + sequenceIndex);
				System.out.println("offset =" + offset);
				System.out.println("count=" + view.frameCounts[actionId]);
			}
			frameTick = 0;
			sequenceIndex--;
			if (sequenceIndex >= 0)
			{
				loadFrame();
				return;
			}
			setFlag(0x44000000);
			if (hasFlag(0x42000000))
			{
				sequenceIndex++;
				return;
			}
			else
			{
				sequenceIndex = view.frameCounts[actionId] - 1;
				loadFrame();
			}
		}
	}

	/**
	 * Frees the slot unless a keyframe track is playing for a pending owner or bit 0x100 is set;
	 * returns whether it freed the slot.
	 */
	public boolean deactivate()
	{
		if (slot < 0)
			return false;
		if (GameMain.pendingOwner >= 0 && activeFrame >= 0)
			return false;
		if (hasFlag(0x80000100))
			return false;
		slot = -1;
		return true;
	}

	/**
	 * A negative dir faces left (bit 0x1), a positive one faces right, and zero keeps the current
	 * facing.
	 */
	public void applyDirection(int dir)
	{
		if (dir < 0)
			setFlag(0x80000001);
		else
		if (dir > 0)
			clearFlag(0x80000001);
	}

	/**
	 * Equal x positions leave the facing unchanged.
	 */
	public void faceToward(Actor other)
	{
		applyDirection(other.posX - posX);
	}

	public int facingSign()
	{
		return hasFlag(0x80000001) ? -1 : 1;
	}

	/**
	 * Maps 0 to 1 and any other value to -1.
	 */
	public int signFor(int i)
	{
		if (i == 0)
			return 1;
		else
			return -1;
	}

	public void setPosPixels(int x, int y)
	{
		posX = x << 8;
		posY = y << 8;
	}

	/**
	 * XOR with facingSign keeps the sign of posX - other.posX when facing right (1) and inverts
	 * every bit when facing left (-1). Facing right, it is true only when other is strictly to the
	 * right. Facing left, it is true when other is at or left of this actor; at equal x, 0 ^ -1 =
	 * -1 gives true.
	 */
	public boolean isFacing(Actor other)
	{
		return ((posX - other.posX) ^ facingSign()) < 0;
	}

	/**
	 * True only when every bit of the masked argument is set, so a mask of several bits needs all
	 * of them.
	 */
	public boolean hasFlag(int flag)
	{
		int mask = flag & 0x3fffffff;
		return (flags & mask) == mask;
	}

	public void setFlag(int flag)
	{
		flags |= flag & 0x3fffffff;
	}

	public void clearFlag(int flag)
	{
		flags &= ~(flag & 0x3fffffff);
	}

	/**
	 * True when the class mask for classId shares any bit with mask.
	 */
	public boolean classHasMask(int mask)
	{
		if ((GameMain.classMask[classId] & mask) != 0)
			return true;
		return false;
	}

	/**
	 * Writes one field of this actor's record, chosen by the low byte of offset; an actor with a
	 * negative actorId writes nothing.
	 */
	public void writeState(short offset, int value)
	{
		if (actorId < 0)
			return;
		if (actorId >= 0)
			GameMain.stateBuf[(offset & 0xff) + GameMain.stateOffset[actorId]] = (short) value;
	}

	/**
	 * When the player's body overlaps this actor's record area and the player's stats[4] is
	 * positive, makes this actor GameMain.selected. Any other selected actor is stopped and
	 * released first, bit 0x2 is set, and GameMain's pending owner slot and pending actor are
	 * pointed here, with grabIndex reset to -1.
	 */
	public void grabIfEnergy()
	{
		if (overlapsArea(GameMain.player) && GameMain.player.stats[4] > 0)
		{
			if (GameMain.selected != null && GameMain.selected != this)
			{
				GameMain.selected.activeFrame = -1;
				GameMain.selected.release(false);
			}
			setFlag(0x80000002);

			GameMain.pendingOwner = GameMain.slotFor(actorId);
			GameMain.pendingActor = actorId;
			GameMain.selected = this;
			GameMain.grabIndex = -1;
		}
	}

	/**
	 * Same as grabIfEnergy, without the overlap test.
	 */
	public void grabNow()
	{
		if (GameMain.player.stats[4] > 0)
		{
			if (GameMain.selected != null && GameMain.selected != this)
			{
				GameMain.selected.activeFrame = -1;
				GameMain.selected.release(false);
			}
			setFlag(0x80000002);

			GameMain.pendingOwner = GameMain.slotFor(actorId);
			GameMain.pendingActor = actorId;
			GameMain.selected = this;
			GameMain.grabIndex = -1;
		}
	}

	/**
	 * Plays keyframe track activeFrame of the pending owner. The loop moves keyIndex until a key's
	 * time equals GameMain.grabIndex or grabIndex lies between two keys; a match applies that key
	 * only on ticks divisible by 3. Between keys, the position is integrated from velocity when
	 * any motion is set, and otherwise interpolated linearly toward the next key.
	 */
	public void stepKeyframe()
	{
		// each keyframe is 9 bytes: time(2), action, facing, x(2), y(2), flags
		byte data[] = GameMain.frameTable[GameMain.pendingOwner][activeFrame];
		// Track length in keys; the last key starts at data.length - 9.
		int count = data.length / 9;
		do
		{
			byte keyFlags = data[keyIndex * 9 + 8];
			if (GameMain.grabIndex == GameMain.readWord(data[keyIndex * 9 + 0], data[1 + keyIndex * 9 + 0]))
			{
				if (GameMain.tickCount % 3 == 0)
				{
					// Key flag bits: 0x2 hides the actor (clears bit 0x8), 0x1 faces it left, 0x8
					// ends the track, and 0x4 ends the track and releases this actor unless it is
					// the pending actor.
					if ((keyFlags & 2) == 2)
					{
						clearFlag(0x80000008);
					}
					else
					{
						setFlag(0x80000008);
					}
					if ((keyFlags & 1) == 1)
					{
						setFlag(0x80000001);
					}
					else
					{
						clearFlag(0x80000001);
					}
					if ((keyFlags & 8) == 8)
					{
						activeFrame = -1;
						return;
					}
					if ((keyFlags & 4) == 4 && actorId != GameMain.pendingActor)
					{
						activeFrame = -1;
						release(false);
						return;
					}
					int action = data[keyIndex * 9 + 2] & 0xff;
					// A matched key puts the actor exactly at the key's stored pixel position.
					posX = GameMain.readWord(data[keyIndex * 9 + 4], data[1 + keyIndex * 9 + 4]) << 8;
					posY = GameMain.readWord(data[keyIndex * 9 + 6], data[1 + keyIndex * 9 + 6]) << 8;


					int dir = data[keyIndex * 9 + 3] < 0 ? 0 : 1;
					// For class 1 the action code also drives GameMain. Codes 1-7 go through the
					// first chain. Every code other than 9-13, including 1-7, reaches the last
					// branch, which calls triggerEvent when animId is 3.
					if (classId == 1)
					{
						if (action == 1)
							GameMain.setGate(true);
						else
						if (action == 2)
							GameMain.setGate(false);
						else
						if (action == 3)
							GameMain.resetCounter = 0;
						else
						if (action == 6);
						else
						if (action == 7)
							GameMain.pendingSprite = null;
						if (action == 9)
							GameMain.applyCode(1);
						else
						if (action == 10)
							GameMain.applyCode(2);
						else
						if (action == 11)
							GameMain.applyCode(0);
						else
						if (action == 12)
							GameMain.toggleFlag = false;
						else
						if (action == 13)
							GameMain.toggleFlag = true;
						else
						if (animId == 3)
							GameMain.triggerEvent();
					}
					setAction(action);
				}
				break;
			}
			// Past the last key's time (read unsigned), nothing changes on this tick.
			if (GameMain.grabIndex > (GameMain.readWord(data[data.length - 9 + 0], data[1 + (data.length - 9) + 0]) & 0xffff))
				break;
			// Strictly between this key and the next: keyIndex stays and the position is
			// interpolated below.
			if (GameMain.grabIndex > GameMain.readWord(data[keyIndex * 9 + 0], data[1 + keyIndex * 9 + 0]) && GameMain.grabIndex < GameMain.readWord(data[keyIndex * 9 + 0 + 9], data[1 + keyIndex * 9 + 0 + 9]))
				break;
			if (GameMain.grabIndex < GameMain.readWord(data[keyIndex * 9 + 0], data[1 + keyIndex * 9 + 0]))
			{
				// Before the first key, the actor is hidden and the track waits at key 0.
				keyIndex--;
				if (keyIndex < 0)
				{
					clearFlag(0x80000008);
					keyIndex = 0;
					return;
				}
				continue;
			}
			if (GameMain.grabIndex >= GameMain.readWord(data[keyIndex * 9 + 0 + 9], data[1 + keyIndex * 9 + 0 + 9]))
				keyIndex++;
		}
		while (true);
		// Velocity set by a key's action takes over from interpolation.
		if (accelX != 0 || velY != 0 || accelY != 0 || velX != 0)
		{
			velX += scaleDelta(accelX);
			velY += scaleDelta(accelY);
			posX += scaleDelta(velX);
			posY += scaleDelta(velY);
		}
		else
		if (keyIndex < count - 1)
		{
			short x1 = GameMain.readWord(data[keyIndex * 9 + 4], data[1 + keyIndex * 9 + 4]);
			short y1 = GameMain.readWord(data[keyIndex * 9 + 6], data[1 + keyIndex * 9 + 6]);
			short x2 = GameMain.readWord(data[keyIndex * 9 + 4 + 9], data[1 + keyIndex * 9 + 4 + 9]);
			short y2 = GameMain.readWord(data[keyIndex * 9 + 6 + 9], data[1 + keyIndex * 9 + 6 + 9]);
			// Key times are in units of 3 ticks. Example: keys at 10 and 14 span 12 ticks; at
			// tickCount 36 the elapsed time is 6, so x going from 100 to 120 gives 110.
			int keyframeTime = (GameMain.readWord(data[keyIndex * 9 + 0 + 9], data[1 + keyIndex * 9 + 0 + 9]) - GameMain.readWord(data[keyIndex * 9 + 0], data[1 + keyIndex * 9 + 0])) * 3;
			int elapsed = GameMain.tickCount - GameMain.readWord(data[keyIndex * 9 + 0], data[1 + keyIndex * 9 + 0]) * 3;
			posX = (x1 + (x2 - x1) * elapsed / keyframeTime) << 8;
			posY = (y1 + (y2 - y1) * elapsed / keyframeTime) << 8;
		}
	}

	/**
	 * Compares both body boxes in world pixels.
	 */
	public boolean bodiesOverlap(Actor other)
	{
		copyHitBox(1, scratchBox);
		other.copyHitBox(1, otherBox);
		return GameUtil.rectsIntersect(scratchBox, otherBox);
	}

	/**
	 * Compares the other actor's body box with this actor's area from its record (fields 10-13).
	 */
	public boolean overlapsArea(Actor other)
	{
		other.copyHitBox(1, scratchBox);
		readState(actorId, otherBox);
		return GameUtil.rectsIntersect(scratchBox, otherBox);
	}

	/**
	 * Compares both actors' record areas, so both need a record index.
	 */
	public boolean areasOverlap(Actor other)
	{
		readState(actorId, scratchBox);
		readState(other.actorId, otherBox);
		return GameUtil.rectsIntersect(scratchBox, otherBox);
	}

	/**
	 * Rebuilds hitBox from box types 1 and 2 of the current frame; facing left, the x edges are
	 * negated and swapped so the box mirrors around the position. Example: box1 with x -8..12
	 * gives 0=-8, 2=12, 8=12, 9=-8, 10=2 facing right, and 0=-12, 2=8, 8=-12, 9=8, 10=-2 facing
	 * left. Addition binds tighter than >>, so entries 10 and 11 are (a + b) >> 1.
	 */
	public void loadFrame()
	{
		SpriteView view = GameMain.spriteViews[animId];
		short box1[] = view.frameBox((byte) 1, actionId, sequenceIndex);
		short box2[] = view.frameBox((byte) 2, actionId, sequenceIndex);
		setHitValue(1, box1[1]);
		setHitValue(3, box1[3]);
		setHitValue(5, box2[1]);
		setHitValue(7, box2[3]);
		setHitValue(11, box1[1] + box1[3] >> 1);
		if (facingSign() == -1)
		{
			setHitValue(0, -box1[2]);
			setHitValue(2, -box1[0]);
			setHitValue(4, -box2[2]);
			setHitValue(6, -box2[0]);
			setHitValue(8, -box1[2]);
			setHitValue(9, -box1[0]);
			setHitValue(10, -(box1[2] + box1[0] >> 1));
		}
		else
		{
			setHitValue(0, box1[0]);
			setHitValue(2, box1[2]);
			setHitValue(4, box2[0]);
			setHitValue(6, box2[2]);
			setHitValue(8, box1[2]);
			setHitValue(9, box1[0]);
			setHitValue(10, box1[2] + box1[0] >> 1);
		}
	}

	public void setHitValue(int index, int value)
	{
		hitBox[index] = (short) value;
	}

	/**
	 * A which of 1 picks the body box (0-3), any other value the second box (4-7); this copy is
	 * moved to world pixels, while copyHitBoxRaw leaves it relative.
	 */
	public void copyHitBox(int which, short dest[])
	{
		int offset = which != 1 ? 4 : 0;
		System.arraycopy(hitBox, offset, dest, 0, 4);
		GameUtil.moveRect(dest, posX >> 8, posY >> 8);
	}

	public void copyHitBoxRaw(int which, short dest[])
	{
		int offset = which != 1 ? 4 : 0;
		System.arraycopy(hitBox, offset, dest, 0, 4);
	}

	/**
	 * Each action has a 5-byte record at actionStart[actionId] * 5. The first four signed bytes
	 * are pixel velX, velY, accelX and accelY, shifted into fixed point, so a byte of -3 gives
	 * -768. The X values are mirrored when facing left.
	 */
	public void loadActionTiming()
	{
		SpriteView view = GameMain.spriteViews[animId];
		byte data[] = view.actionData;
		int offset = view.actionStart[actionId] * 5;
		velX = data[offset + 0] << 8;
		velY = data[offset + 1] << 8;
		accelX = data[offset + 2] << 8;
		accelY = data[offset + 3] << 8;
		if (hasFlag(0x80000001))
		{
			velX = -velX;
			accelX = -accelX;
		}
	}

	/**
	 * Copies record fields 10-13 of actor idx into box and returns box.
	 */
	public static short[] readState(int idx, short box[])
	{
		System.arraycopy(GameMain.stateBuf, GameMain.stateOffset[idx] + 10, box, 0, 4);
		return box;
	}

	/**
	 * Writes only when offset carries bit 0x4000; the low byte of offset picks the field.
	 */
	public static void writeStateIfSet(int index, short offset, int value)
	{
		if ((offset & 0x4000) == 16384)
			GameMain.stateBuf[(offset & 0xff) + GameMain.stateOffset[index]] = (short) value;
	}

	/**
	 * Marks the actor as gone: it sets bits 0x80 and 0x2, clears 0x100, adds 0x40 when persist is
	 * true, and stores the flags in record field 2, so a later activate without force skips the
	 * record. It also drops references to the actor and moves GameMain.firstActor on when this
	 * slot heads the list. The slot number itself is left as it was.
	 */
	public void release(boolean persist)
	{
		if (slot < 0)
			return;
		setFlag(0x80000080);
		clearFlag(0x80000100);
		setFlag(0x80000002);

		if (persist)
			setFlag(0x80000040);
		velX = 0;
		if (actorId >= 0)
			writeState((short) 2, flags & 0x300000ff);
		int cur = slot;
		int nextSlot = GameMain.nextIndex[cur];
		Actor owner = GameMain.slotActor(slot);
		if (owner != null)
		{
			releaseRefs();
			if (GameMain.firstActor == cur)
				GameMain.firstActor = nextSlot;
		}
		writeState((short) 2, flags & 0x300000ff);
	}

	/**
	 * Clears the push, the physics options, the contacts and the clip.
	 */
	public void clearPushAndClip()
	{
		physFlags = 0;
		pushDy = 0;
		pushDx = 0;
		contactFlags = 0;
		setClip(null);
	}

	public void setClip(short box[])
	{
		if (box == null)
		{
			clipBox[0] = -32767;
			clipBox[1] = -32767;
			clipBox[2] = 32767;
			clipBox[3] = 32767;
			hasClip = false;
		}
		else
		{
			System.arraycopy(box, 0, clipBox, 0, 4);
			hasClip = true;
		}
	}

	private void copyBodyToTileBox()
	{
		copyHitBox(1, tileBox);
	}

	/**
	 * Runs one movement step. With tile collision on (physFlags 0x1000000), resolveTiles limits
	 * moveDx and moveDy against the grid, and scanTerrain then checks the body box shifted by that
	 * move. Otherwise the move is the raw velocity. Unless physFlags 0x20 is set, the position
	 * then advances by the move and the velocity by the acceleration, both through scaleDelta; the
	 * position uses the move worked out before the velocity changes.
	 */
	public void stepPhysics()
	{
		if ((physFlags & 0x1000000) != 0)
		{
			copyBodyToTileBox();
			resolveTiles();
			copyHitBox(1, scratchBox);
			if (moveDx != 0)
			{
				// scaleDelta keeps the 8-bit fraction, so >> 8 turns the move into pixels.
				scratchBox[0] += scaleDelta(moveDx) >> 8;
				scratchBox[2] += scaleDelta(moveDx) >> 8;
			}
			if (moveDy != 0)
			{
				scratchBox[1] += scaleDelta(moveDy) >> 8;
				scratchBox[3] += scaleDelta(moveDy) >> 8;
			}
			scanTerrain(scratchBox, facingSign(), 0);
		}
		else
		{
			contactFlags = 0;
			moveDx = velX;
			moveDy = velY;
		}
		// Nothing moves in a step where GameMain.sound(1) returns false.
		if (GameMain.sound((byte) 1))
		{
			// bounceOff can move the actor and zero its move before the integration below.
			bounceOff();
			if ((physFlags & 0x20) == 0)
			{
				posX += scaleDelta(moveDx);
				posY += scaleDelta(moveDy);
				velX += scaleDelta(accelX);
				velY += scaleDelta(accelY);
			}
		}
	}

	/**
	 * Keeps the body centre at least half a body width inside worldLeft..worldRight, acting only
	 * while moving toward that edge. Shift binds after +, so worldLeft + halfWidth << 8 means
	 * (worldLeft + halfWidth) << 8; with worldLeft 0 and a 20-px body, posX stops at 2560.
	 */
	public void clampToWorld()
	{
		int halfWidth = Math.abs(hitBox[2] - hitBox[0]) / 2;
		if (posX <= worldLeft + halfWidth << 8 && velX <= 0)
		{
			posX = worldLeft + halfWidth << 8;
			accelX = 0;
			velX = 0;
		}
		else
		if (posX >= worldRight - halfWidth << 8 && velX >= 0)
		{
			posX = worldRight - halfWidth << 8;
			accelX = 0;
			velX = 0;
		}
	}

	/**
	 * Works out how far the box in tileBox may move this step. The leading edges (left or right,
	 * top or bottom, by direction) are moved by velocity plus push and trimmed by collideRows; the
	 * allowed pixel distances then go through optional proportional trimming, the ground probe and
	 * slope snapping into moveDx and moveDy. A box of zero width or height returns without
	 * touching moveDx or moveDy.
	 */
	public void resolveTiles()
	{
		contactFlags = 0;
		if (tileBox[0] == tileBox[2] || tileBox[1] == tileBox[3])
			return;
		int moveX = velX + pushDx;
		int moveY = velY + pushDy;
		// Ground probe: with no vertical speed and physFlags 0x1, the box is tested 20 pixels
		// (0x1400) along y, toward smaller y when facingLeft is set.
		if (velY == 0 && (physFlags & 1) != 0)
		{
			contactFlags |= 1;
			moveY = facingLeft ? -0x1400 : 0x1400;
		}
		// The axis indices pick the leading edges: 0 or 2 for left or right, 1 or 3 for top or
		// bottom.
		int axisX = moveX < 0 ? 0 : 2;
		int axisY = moveY < 0 ? 1 : 3;
		System.arraycopy(tileBox, 0, tileWork, 0, 4);
		tileWork[axisX] += moveX >> 8;
		tileWork[axisY] += moveY >> 8;
		contactFlags |= collideRows(tileBox, tileWork, axisX, axisY);
		workBox[0] = tileWork[0];
		workBox[1] = tileWork[1];
		workBox[2] = tileWork[2];
		workBox[3] = tileWork[3];
		tileOrig[0] = tileBox[0];
		tileOrig[1] = tileBox[1];
		tileOrig[2] = tileBox[2];
		tileOrig[3] = tileBox[3];
		workBox[0] = tileWork[0];
		workBox[1] = tileWork[1];
		workBox[2] = tileWork[2];
		workBox[3] = tileWork[3];
		// Pixel distances that collision actually allowed.
		int moved = workBox[axisX] - tileOrig[axisX];
		int movedY = workBox[axisY] - tileOrig[axisY];
		// With physFlags 0x10, a blocked move keeps its direction: if one axis did not move, the
		// other is zeroed; otherwise the freer axis is cut to the same fraction. Each ratio is the
		// requested fixed-point move per allowed pixel, and 256 means unblocked. Example: x asks 8
		// px and gets 4 (ratio 512), y asks 12 and gets 4 (ratio 768), so x becomes 0x800 / 768 =
		// 2 px. A ratio of 256 or less on either axis stops both.
		if ((physFlags & 0x10) != 0 && (contactFlags & 0xc) != 0)
			if (moved == 0)
			{
				movedY = 0;
			}
			else
			if (movedY == 0)
			{
				moved = 0;
			}
			else
			{
				int ratioX = moveX / moved;
				int ratioY = moveY / movedY;
				if (ratioX <= 256 || ratioY <= 256)
				{
					moved = 0;
					movedY = 0;
				}
				else
				if (ratioX < ratioY)
					moved = moveX / ratioY;
				else
				if (ratioX > ratioY)
					movedY = moveY / ratioX;
			}
		// Probe contact survives only when the probe travelled its full distance and physFlags 0x8
		// is clear. With 0x8 set, such a probe stops all motion and swaps bit 0x1 for 0x2; a probe
		// that was trimmed clears bit 0x1.
		boolean grounded = (contactFlags & 1) != 0;
		if (grounded)
			if (movedY == moveY >> 8)
			{
				if ((physFlags & 8) != 0)
				{
					movedY = moved = 0;
					contactFlags &= ~1;
					contactFlags |= 2;
				}
			}
			else
			{
				contactFlags &= ~1;
			}
		// When moving down or level, the new position is checked against slopes; a surface at row
		// n puts the position at n - 1.
		if (velY >= 0)
		{
			int probeX = (posX >> 8) + moved;
			int probeY = (posY >> 8) + movedY;
			int n = solidRowY(probeX, probeY);
			if (n >= 0)
			{
				movedY += (n - probeY) - 1;
				contactFlags |= 8;
			}
		}
		// An axis that collision did not change keeps its fixed-point value, fraction included; a
		// trimmed axis becomes whole pixels.
		if (moveX >> 8 != moved)
			moveDx = moved << 8;
		else
			moveDx = moveX;
		if (moveY >> 8 != movedY)
			moveDy = movedY << 8;
		else
			moveDy = moveY;
		// A push lasts only one step.
		pushDx = pushDy = 0;
	}

	/**
	 * Walks the tiles newly entered as the leading edges box[axisA] (x) and box[axisB] (y) move to
	 * newBox. It trims newBox and returns 4 when x is blocked and 8 when y is blocked. Tiles are
	 * 16 pixels, and for each axis only tiles outside the old box are tested.
	 */
	public int collideRows(short box[], short newBox[], int axisA, int axisB)
	{
		int hits = 0;
		if (newBox[axisA] == box[axisA] && newBox[axisB] == box[axisB])
			return hits;
		if (hasClip)
		{
			// Outside the clip rectangle, the edge snaps to the clip side with the same index.
			if (newBox[axisA] < clipBox[0] || newBox[axisA] > clipBox[2])
			{
				newBox[axisA] = clipBox[axisA];
				hits |= 4;
			}
			if (newBox[axisB] < clipBox[1] || newBox[axisB] > clipBox[3])
			{
				newBox[axisB] = clipBox[axisB];
				hits |= 8;
			}
		}
		int signA = axisA >> 1;
		int signB = axisB >> 1;
		short startA = box[axisA];
		short startB = box[axisB];
		short oppA = box[2 - axisA];
		short oppB = box[4 - axisB];
		short newA = newBox[axisA];
		short newB = newBox[axisB];
		int tileA = startA >> 4;
		int tileOppA = oppA >> 4;
		int newTileA = newA >> 4;
		int tileB = startB >> 4;
		int tileOppB = oppB >> 4;
		int newTileB = newB >> 4;
		// axisA - 1 and axisB - 2 turn the side indices 0/2 and 1/3 into steps of -1/+1.
		int stepA = axisA - 1;
		int stepB = axisB - 2;
		boolean sameB = tileB == newTileB;
		int endA = newTileA + stepA;
		int endB = newTileB + stepB;
		// While the y edge stays in its row, the scan starts at the first new column; otherwise
		// every column of the box is scanned so the new rows are covered.
		for (int tx = sameB ? tileA + stepA : tileOppA; tx != endA; tx += stepA)
		{
			if (!sameB)
				sameB = tx == tileA + stepA;
			boolean sameA = !sameB;
			for (int ty = sameB ? tileOppB : tileB + stepB; ty != endB; ty += stepB)
			{
				if (!sameA)
					sameA = ty == tileB + stepB;
				int tf = tileFlags(tx, ty, physFlags);
				// A solid tile in a new row stops y at its edge, and later columns stop before
				// that row. Example: moving down into row 3 puts the bottom at 3 * 16 - 1 = 47.
				if (sameA && (tf & 8) != 0)
				{
					hits |= 8;
					newBox[axisB] = (short) ((ty + EDGE_TILE_STEP[axisB] << 4) + EDGE_PIXEL_STEP[axisB]);
					endB = ty + stepB;
					break;
				}
				// A blocked tile in a new column stops x and ends the scan. Example: moving right
				// into column 2 puts the right edge at 31.
				if (sameB && (tf & 4) != 0)
				{
					hits |= 4;
					newBox[axisA] = (short) ((tx + EDGE_TILE_STEP[axisA] << 4) + EDGE_PIXEL_STEP[axisA]);
					return hits;
				}
			}
		}
		return hits;
	}

	/**
	 * Turns a tile type into collision bits: 4 when its bit is in blockedMask and 8 when it is in
	 * solidMask. Tile type 1 counts as blocked only for class 2, and because the static mask is
	 * changed on each call it keeps the last caller's setting.
	 */
	public int tileFlags(int tx, int ty, int physMask)
	{
		int bit = 1 << TileMap.getTileFlags(tx, ty);
		int result = 0;
		if (classId == 2)
		{
			blockedMask |= 2;
		}
		else
		{
			blockedMask &= -3;
		}
		if ((bit & blockedMask) != 0)
			result |= 4;
		if ((bit & solidMask) != 0)
			result |= 8;
		return result;
	}

	/**
	 * Finds the surface y under pixel point (px, py) for tile types 4-9 at or just above the
	 * point, or -1 when there is none. Types 4-6 rise over three tiles and types 8-9 over two. The
	 * row depends on the point's x inside the tile, counted from the left or the right as
	 * TileMap.currentFlagBits 0x80 decides; that choice also sets contact bit 0x80 or 0x40. Type 7
	 * gives the flat top of its tile.
	 */
	public int solidRowY(int px, int py)
	{
		int tx = px >> 4;
		int ty = (py - 1) >> 4;
		int tile = TileMap.getTileFlags(tx, ty);
		int bit = 1 << tile;
		// When the tile just above the point is not of types 4-9, only a point exactly on a tile
		// boundary checks the tile at py itself.
		if ((bit & 0x3f0) == 0)
		{
			if ((py & 0xf) != 0)
				return -1;
			ty = py >> 4;
			tile = TileMap.getTileFlags(tx, ty);
			bit = 1 << tile;
			if ((bit & 0x3f0) == 0)
				return -1;
		}
		else
		if ((bit & 0x80) != 0)
		{
			// Type 7 looks one tile higher and uses that tile if it is also of types 4-9.
			ty--;
			tile = TileMap.getTileFlags(tx, ty);
			bit = 1 << tile;
			if ((bit & 0x3f0) == 0)
			{
				ty++;
				tile = TileMap.getTileFlags(tx, ty);
				bit = 1 << tile;
			}
		}
		int row;
		if ((bit & 0x370) != 0)
		{
			int i = px & 0xf;
			if ((TileMap.currentFlagBits & 0x80) == 0)
			{
				i = 16 - i;
				contactFlags |= 0x40;
			}
			else
			{
				contactFlags |= 0x80;
			}
			if ((bit & 0x70) != 0)
			{
				// Example: type 5 in row 3 with i of 6 gives 64 - (16 + 6) / 3 = 57.
				row = (ty + 1 << 4) - ((6 - tile << 4) + i) / 3;
			}
			else
			{
				// Example: type 9 in row 3 with i of 8 gives 64 - 8 / 2 = 60.
				row = (ty + 1 << 4) - ((9 - tile << 4) + i) / 2;
				contactFlags |= 0x100;
			}
		}
		else
		{
			row = ty << 4;
		}
		return row;
	}

	/**
	 * Runs one physics step with velY forced to 0x6400, which is 100 pixels toward larger y, then
	 * clears velY; with tile collision on, resolveTiles trims that move where the box meets
	 * terrain.
	 */
	public void jumpStep()
	{
		velY = 0x6400;
		stepPhysics();
		velY = 0;
	}

	public static void resetSolidFlags()
	{
		hazard = false;
		wallHit = false;
		hitBorder = false;
		hitAbove = false;
		touchedSolid = false;
		onSolid = false;
		solidTop = false;
		solidBottom = false;
		groundHit = false;
		wallDetected = false;
		slopeHit = false;
		ledgeHit = false;
		hitLadder = false;
		prevGrounded = false;
		clearAbove = true;
		stepFlag = false;
		ceilLow = false;
		roofHit = false;
		dropFlag = false;
		atEdge = false;
		pushFlag = false;
		blockedLeft = false;
		blockedRight = false;
	}

	/**
	 * Checks the tiles around a world-pixel box and sets the static terrain flags for an actor
	 * facing dir (positive is right). Tile bytes are read from TileMap.tileFlags at row * mapCols
	 * + column. Their low 6 bits give the type, and a low 7-bit value of 10 or more counts as
	 * wall. The passes run in order over: the column ahead, that column down to the middle row,
	 * the row under the box from front to back, the column behind, the column next to the front,
	 * and the row above.
	 */
	public static void scanTerrain(short box[], int dir, int mode)
	{
		resetSolidFlags();
		// A box at or past the top or bottom of the map reports only hazard.
		if (box[3] >= TileMap.mapPixelHeight - 1 || box[3] < 1)
		{
			hazard = true;
			return;
		}
		if (box[1] < 1)
			box[1] = 1;
		// Touching the left or right map edge counts as a wall ahead or a border behind, depending
		// on dir.
		if (box[0] <= 1)
			if (dir > 0)
				hitBorder = true;
			else
				atEdge = wallHit = true;
		if (box[2] >= TileMap.mapPixelWidth - 1)
			if (dir < 0)
				hitBorder = true;
			else
				atEdge = wallHit = true;
		int tileL = box[0] / 16;
		int tileR = box[2] / 16;
		int tileT = box[1] / 16;
		int tileB = box[3] / 16;
		int tileMidX = (box[0] + box[2]) / 32;
		int tileMidY = (box[1] + box[3]) / 32;
		int tileLm = (box[0] - 1) / 16;
		int tileRp = (box[2] + 1) / 16;
		int tileTm = (box[1] - 1) / 16;
		int tileBp = (box[3] + 1) / 16;
		int tileFrom;
		int tileTo;
		int tileEdgeA;
		int tileEdgeB;
		int tileStart;
		// Picks the front and back columns by direction; tileStart is the pixel inside the front
		// tile used for edge x positions, 15 when facing right and 0 when facing left.
		if (dir > 0)
		{
			tileFrom = tileR;
			tileTo = tileL;
			tileEdgeA = tileRp;
			tileEdgeB = tileLm;
			tileStart = 15;
		}
		else
		{
			tileFrom = tileL;
			tileTo = tileR;
			tileEdgeA = tileLm;
			tileEdgeB = tileRp;
			tileStart = 0;
		}
		int rowTop = tileT * TileMap.mapCols;
		int rowBot = tileB * TileMap.mapCols;
		// Type 14 under the middle of the bottom row ends the scan with hazard set.
		if ((TileMap.tileFlags[rowBot + tileMidX] & 0x3f) == 14)
		{
			hazard = true;
			return;
		}
		int rowBotFrom = rowBot + tileFrom;
		// Type 3 at the front of the bottom row, with a wall beyond it, marks a ladder at the
		// front tile's edge.
		if ((TileMap.tileFlags[rowBotFrom] & 0x3f) == 3 && (TileMap.tileFlags[rowBotFrom + dir] & 0x7f) >= 10)
		{
			hitLadder = true;
			ladderX = tileFrom * 16 + tileStart << 8;
		}
		int idxTop = rowTop + tileEdgeA;
		int rowScan = tileT;
		// Column ahead, from the top row to the bottom row: any wall sets wallHit, plus atEdge
		// when it is in the top row or groundHit when it is in the bottom row.
		for (rowScan--; rowScan != tileB;)
		{
			rowScan++;
			if ((TileMap.tileFlags[idxTop] & 0x7f) >= 10)
			{
				wallHit = true;
				if (rowScan == tileT)
					atEdge = true;
				if (rowScan == tileB)
					groundHit = true;
			}
			idxTop += TileMap.mapCols;
		}

		int idxSide = rowTop + tileEdgeA;
		int rowSide = tileT;
		// Same column down to the middle row: type 11 or 16 with an open tile above gives slopeHit
		// or ledgeHit, with edgeY one pixel above that tile.
		for (rowSide--; rowSide != tileMidY;)
		{
			rowSide++;
			byte sideByte = TileMap.tileFlags[idxSide];
			if ((sideByte & 0x3f) == 11)
			{
				if ((TileMap.tileFlags[idxSide - TileMap.mapCols] & 0x7f) < 10)
				{
					slopeHit = true;
					edgeX = tileFrom * 16 + tileStart << 8;
					edgeY = (rowSide * 16) - 1 << 8;
				}
			}
			else if ((sideByte & 0x3f) == 16)
			{
				if ((TileMap.tileFlags[idxSide - TileMap.mapCols] & 0x7f) < 10)
				{
					ledgeHit = true;
					edgeX = tileFrom * 16 + tileStart << 8;
					edgeY = (rowSide * 16) - 1 << 8;
				}
			}
			idxSide += TileMap.mapCols;
		}

		// Uses the row under the box when box[3] + 1 falls in the next tile, and the bottom row
		// otherwise, scanned from front to back.
		int idxFloor = rowBot + tileFrom;
		if (tileBp > tileB)
			idxFloor += TileMap.mapCols;

		int tileCursor = tileFrom;
		tileCursor += dir;
		if ((TileMap.tileFlags[idxFloor] & 0x3f) == 11)
			clearAbove = false;
		for (; tileCursor != tileTo;)
		{
			tileCursor -= dir;
			byte floorByte = TileMap.tileFlags[idxFloor];
			if ((floorByte & 0x3f) == 11)
			{
				wallDetected = true;
				// wallSide is -dir when the next tile in direction dir is below 10, and dir
				// otherwise; wallX is the tile edge on that side.
				wallSide = (TileMap.tileFlags[idxFloor + dir] & 0x3f) < 10 ? -dir : dir;
				wallY = ((tileBp * 16) - 1) << 8;
				wallX = (tileCursor * 16 + (wallSide <= 0 ? 16 : -1)) << 8;
			}
			if ((floorByte & 0x3f) == 2)
			{
				roofHit = true;
				edgeX = tileCursor * 16 + 8 << 8;
				edgeY = (tileB * 16 + 16 - 1) << 8;
			}
			// Walls and types 4-9 count as ground; solidTop, solidBottom and onSolid tell whether
			// the front, back or middle column had it.
			if ((floorByte & 0x7f) >= 10 || isSolidTile(floorByte))
			{
				touchedSolid = true;
				if (tileCursor == tileFrom)
					solidTop = true;
				if (tileCursor == tileTo)
					solidBottom = true;
				if (tileCursor == tileMidX)
					onSolid = true;
				if ((floorByte & 0x3f) == 14)
					hazard = true;
			}
			idxFloor -= dir;
		}

		// Column behind the box: any wall sets hitBorder.
		int idxBelow = rowTop + tileEdgeB;
		int rowH = tileT - 1;
		for (; rowH != tileB;)
		{
			rowH++;
			if ((TileMap.tileFlags[idxBelow] & 0x7f) >= 10)
				hitBorder = true;
			idxBelow += TileMap.mapCols;
		}

		// Column next to the front tile, over the box's rows: any wall clears clearAbove.
		int idxLeft = rowTop + tileFrom + dir;
		int rowL = tileT;
		for (rowL--; rowL != tileB;)
		{
			rowL++;
			if ((TileMap.tileFlags[idxLeft] & 0x7f) >= 10)
				clearAbove = false;
			idxLeft += TileMap.mapCols;
		}

		// idxA walks the row above when box[1] - 1 falls in it, and idxB walks the top row: walls
		// other than type 17 in the row above set hitAbove, and type 2 in the top row sets
		// ceilLow.
		int idxA = rowTop + tileFrom;
		int idxB = rowTop + tileFrom;
		if (tileTm < tileT)
			idxA -= TileMap.mapCols;
		int tileStep = tileFrom + dir;
		for (; tileStep != tileTo;)
		{
			tileStep -= dir;
			byte aByte = TileMap.tileFlags[idxA];
			if ((TileMap.tileFlags[idxB] & 0x3f) == 2)
			{
				ceilLow = true;
				edgeX = tileStep * 16 + 8 << 8;
				edgeY = (rowL + 1) * 16 - 1 << 8;
			}
			if ((aByte & 0x7f) >= 10 && (aByte & 0x7f) != 17)
				hitAbove = true;
			idxA -= dir;
			idxB -= dir;
		}

		// After the loop, idxA + dir is the back end of the row above; a wall there together with
		// hitAbove cancels slopeHit.
		if (hitAbove && slopeHit && (TileMap.tileFlags[idxA + dir] & 0x7f) >= 10)
			slopeHit = false;
	}

	/**
	 * Types 4-9 in the low 6 bits, the same types that solidRowY treats as slopes and steps.
	 */
	private static boolean isSolidTile(int tile)
	{
		if ((tile & 0x3f) >= 4 && (tile & 0x3f) <= 9)
			return true;
		return false;
	}

	/**
	 * Returns the posX at which this actor's hitBox edge fromIdx lines up with other's edge toIdx.
	 * Example: other at 100 px with edge 9 at -8, and this actor's edge 8 at 12, gives 100 - 8 -
	 * 12 = 80 px, returned shifted by 8.
	 */
	public int edgeDistance(short fromIdx, Actor other, short toIdx)
	{
		return other.posX + ((other.hitBox[toIdx] - hitBox[fromIdx]) << 8);
	}

	/**
	 * When both face the same way, this actor's front edge is matched to the other's back edge;
	 * otherwise front edge to front edge.
	 */
	public int distanceX(Actor other)
	{
		return edgeDistance((short) 8, other, facingSign() == other.facingSign() ? (short) 9 : (short) 8);
	}

	/**
	 * Each actor uses its front edge when it faces the other and its back edge when it does not.
	 */
	public int distanceSide(Actor other)
	{
		return edgeDistance(isFacing(other) ? (short) 8 : (short) 9, other,
							other.isFacing(this) ? (short) 8 : (short) 9);
	}

	/**
	 * Tests box, given relative to the fixed-point point (x, y), against this actor's body box
	 * with margin pixels of tolerance on every side; a zero-width box never overlaps.
	 */
	public boolean overlapsRect(int x, int y, short box[], int margin)
	{
		if (box[0] == box[2])
			return false;
		copyHitBoxRaw(1, scratchBox);
		short other[] = scratchBox;
		int dx = (x - posX) >> 8;
		int dy = (y - posY) >> 8;
		if (dx + box[0] > other[2] + margin || dy + box[1] > other[3] + margin)
			return false;
		if (dx + box[2] < other[0] - margin || dy + box[3] < other[1] - margin)
			return false;
		return true;
	}

	/**
	 * Returns the first actor in list order that is visible (bit 0x8), whose class mask has bit 4,
	 * and whose class is actorType (any class for -1). It must lie on the dx side of this actor
	 * and overlap the body box stretched by dx on that side. The XOR test passes when dx and the x
	 * difference share a sign, so a dx of 0 accepts only actors at or right of this one.
	 */
	public Actor findTouching(int dx, int actorType)
	{
		for (int i = GameMain.firstActor; i >= 0; i = GameMain.nextIndex[i])
		{
			Actor other = GameMain.actorList[i];
			if (other.classHasMask(4) && other != this && (dx ^ other.posX - posX) >= 0 && other.hasFlag(0x80000008) &&
				(other.classId == actorType || actorType == -1))
			{
				copyHitBox(1, scratchBox);
				other.copyHitBox(1, otherBox);
				if (dx > 0)
					scratchBox[2] += dx;
				else
					scratchBox[0] += dx;
				if (GameUtil.rectsIntersect(scratchBox, otherBox))
					return other;
			}
		}
		return null;
	}

	/**
	 * Reads a field of this actor's record in GameMain.stateBuf; without a record it reads the
	 * record at lastIndex, or gives 0 when that is -1.
	 */
	public short recordField(int field)
	{
		if (actorId < 0)
			return recordFieldOf(field, lastIndex);
		else
			return GameMain.stateBuf[(field & 0xff) + GameMain.stateOffset[actorId]];
	}

	public short recordFieldOf(int field, int id)
	{
		if (id < 0)
			return 0;
		return GameMain.stateBuf[(field & 0xff) + GameMain.stateOffset[id]];
	}

	/**
	 * dx is mirrored when left is true; dy is used as given.
	 */
	public Actor spawnNear(int classIdIn, int actionIn, boolean left, int dx, int dy)
	{
		return spawn(classIdIn, actionIn, posX + (left ? -dx : dx), posY + dy, left);
	}

	/**
	 * Creates an actor through GameMain.newActor(-1, true) at fixed-point (x, y) and runs reset,
	 * which registers it with GameMain. A negative class gives animId -1, so setAction leaves the
	 * action alone. The new actor is made visible with bit 0x8.
	 */
	public static Actor spawn(int classIdIn, int actionIn, int x, int y, boolean left)
	{
		Actor actor = GameMain.newActor(-1, true);
		actor.posX = x;
		actor.posY = y;
		actor.classId = classIdIn;
		actor.actionId = actionIn;
		actor.group = -1;
		actor.animId = classIdIn < 0 ? -1 : GameMain.animTable[actor.classId];
		actor.applyDirection(left ? -1 : 1);
		actor.reset();
		if (actionIn != -1)
			actor.setAction(actionIn);
		actor.setFlag(0x80000008);
		return actor;
	}

	/**
	 * Searches the active list for the nearest actor of classIdIn, or with a class mask bit in
	 * mask. A positive dirX or dirY keeps only candidates strictly at greater x or y, a negative
	 * one only those strictly at smaller x or y, and zero allows both sides. Distance is
	 * GameUtil.approxDistance in pixels, and a maxDist above 0 admits only closer candidates.
	 */
	public Actor findNearest(int classIdIn, int mask, int maxDist, int dirX, int dirY)
	{
		Actor found = null;
		int best = maxDist <= 0 ? 0x7fffffff : maxDist;
		int minX = 0;
		int maxX = 0;
		int minY = 0;
		int maxY = 0;
		if (dirX >= 0)
			maxX = 0x7fffffff;
		if (dirX <= 0)
			minX = 0x80000000;
		if (dirY >= 0)
			maxY = 0x7fffffff;
		if (dirY <= 0)
			minY = 0x80000000;
		for (int i = GameMain.firstActor; i >= 0; i = GameMain.nextIndex[i])
		{
			Actor cand = GameMain.actorList[i];
			if (cand.classId != classIdIn && (mask & GameMain.classMask[cand.classId]) == 0)
				continue;
			int dxC = cand.posX - posX;
			int dyC = cand.posY - posY;
			if (dxC > minX && dxC < maxX && dyC > minY && dyC < maxY)
			{
				int dist = GameUtil.approxDistance(dxC >> 8, dyC >> 8);
				if (dist < best)
				{
					found = cand;
					best = dist;
				}
			}
		}
		return found;
	}

	/**
	 * Pushes this actor out of other's body box and reports the blocking side by setting blockUp,
	 * blockDown, blockLeft or blockRight to 10, with the rest at -1. Boxes are compared in pixels
	 * relative to other's position, with one extra pixel below this actor so that resting contact
	 * counts. Returns false when the actors do not touch and true otherwise.
	 */
	public boolean collideWith(Actor other)
	{
		if (other == null)
			return false;
		blockLeft = blockRight = blockUp = blockDown = -1;
		int dx = (posX - other.posX) >> 8;
		int dy = (posY - other.posY) >> 8;
		other.copyHitBoxRaw(1, scratchBox);
		short box[] = scratchBox;
		if (dx + hitBox[0] > box[2] || dx + hitBox[2] < box[0])
			return false;
		if (dy + hitBox[1] > box[3] || dy + hitBox[3] + 1 < box[1])
			return false;
		// When falling, it lands on top only if the overlap is no more than this step's fall.
		// Example: a bottom at 34 against a top at 30 gives a pen of 1024; with velY 1536 the
		// actor moves up 5 px, rests with its bottom at 29, and stops.
		if (velY > 0)
		{
			if (dy + hitBox[3] >= box[1])
			{
				int pen = (dy + hitBox[3] - box[1]) << 8;
				if (pen <= velY)
				{
					posY -= pen;
					posY -= 256;
					blockDown = 10;
					velX = moveDx = velY = moveDy = accelY = 0;
					return true;
				}
			}
		}
		else
		if (velY < 0)
		{
			// When rising, it hits the underside only if the overlap is within this step's rise,
			// and ends one pixel below it.
			if (dy + hitBox[1] <= box[3])
			{
				int pen = (dy + hitBox[1] - box[3]) << 8;
				if (pen >= velY)
				{
					posY -= pen;
					posY += 256;
					blockUp = 10;
					return true;
				}
			}
		}
		else
		{
			// When not moving vertically, exact contact above or below counts without moving the
			// actor.
			if (dy + hitBox[3] + 1 == box[1])
			{
				blockDown = 10;
				return true;
			}
			if (dy + hitBox[1] == box[3])
			{
				blockUp = 10;
				return true;
			}
		}
		// Otherwise the side comes from which edge sticks out past the other box, or from facing
		// when neither does; the actor is then pushed out with a one-pixel gap and its horizontal
		// motion stops.
		if (dx + hitBox[0] < box[0])
		{
			if (dx > box[2])
				blockRight = 10;
			else
				blockLeft = 10;
		}
		else
		if (dx + hitBox[2] > box[2])
		{
			if (dx < box[0])
				blockLeft = 10;
			else
				blockRight = 10;
		}
		else
		if (hasFlag(0x80000001))
			blockRight = 10;
		else
			blockLeft = 10;
		if (blockRight == 10)
		{
			if (blockLeft <= 10)
			{
				posX -= (dx + hitBox[0] - box[2]) << 8;
				posX += 256;
				velX = moveDx = 0;
			}
		}
		else
		if (blockLeft == 10 && blockRight <= 10)
		{
			posX -= (dx + hitBox[2] - box[0]) << 8;
			posX -= 256;
			velX = moveDx = 0;
		}
		return true;
	}

	/**
	 * Returns true on every period-th call: with a period of 3, calls 1 and 2 give false and call
	 * 3 gives true, then counting restarts. A period of 1 or less gives true on every call.
	 */
	public boolean tickCounter(int period)
	{
		if (idleCounter < 0)
			idleCounter = 0;
		if (++idleCounter < period)
			return false;
		idleCounter = 0;
		return true;
	}

	/**
	 * Returns the actor for record childId, creating it first when it has no slot. A new actor's
	 * area is the child's box clamped to this actor's box, and its index is looked up from that
	 * box.
	 */
	public Actor ensureActor(int childId)
	{
		if (GameMain.actorSlots[childId] < 0)
		{
			Actor created = GameMain.createActor(childId);
			GameMain.readBox(childId, scratchBox);
			GameMain.readBox(actorId, otherBox);
			GameMain.clampBox(scratchBox, otherBox);
			created.setClipFromArray(scratchBox);
			GameMain.actorIndex[created.actorId] = GameMain.indexOfBox(scratchBox);
		}
		return GameMain.actorList[GameMain.actorSlots[childId]];
	}

	/**
	 * Like ensureActor, but it creates the actor through newActor, runs reset on it, and returns
	 * null when creation fails.
	 */
	public Actor ensureActorLoaded(int childId, boolean load)
	{
		if (GameMain.actorSlots[childId] < 0)
		{
			Actor created = GameMain.newActor(childId, load);
			if (created == null)
				return null;
			created.reset();
			GameMain.readBox(childId, scratchBox);
			GameMain.readBox(actorId, otherBox);
			GameMain.clampBox(scratchBox, otherBox);
			created.setClipFromArray(scratchBox);
			GameMain.actorIndex[created.actorId] = GameMain.indexOfBox(scratchBox);
		}
		return GameMain.actorList[GameMain.actorSlots[childId]];
	}

	/**
	 * Passes the four box values to setStates as fields 10-13; each call overwrites stats[30] and
	 * stats[31], so afterwards they hold box[3] and 13.
	 */
	public void setClipFromArray(short box[])
	{
		setStates((short) 10, box[0]);
		setStates((short) 11, box[1]);
		setStates((short) 12, box[2]);
		setStates((short) 13, box[3]);
	}

	/**
	 * Number of ticks an animation advances per call. It is 1 in mode 1, for actors of any class
	 * other than 0 in mode 2, for class 0 in mode 0, or in slow mode, and 3 otherwise. Example: a
	 * class 0 actor in mode 2 advances 3 unless slow mode is on.
	 */
	public int speedScale()
	{
		if (GameMain.mode == 1)
			return 1;
		if (GameMain.mode == 2)
		{
			if (classId != 0)
				return 1;
		}
		else
		if (GameMain.mode == 0 && classId == 0)
			return 1;
		if (GameMain.slowMode)
			return 1;
		return 3;
	}

	/**
	 * Resolves contact with the linked actor and feeds the result into the static flags: a block
	 * above sets hitAbove and a block below sets touchedSolid. For actors other than the player,
	 * blockRight while facing right or blockLeft while facing left sets blockedRight, and the
	 * opposite pairings set blockedLeft.
	 */
	public void bounceOff()
	{
		if (linked != null && collideWith(linked))
		{
			if (blockUp == 10)
				hitAbove = true;
			if (blockDown == 10)
				touchedSolid = true;
			if (GameMain.player != this)
			{
				if ((blockRight == 10 && facingSign() == -1) || (blockLeft == 10 && facingSign() == 1))
					blockedLeft = true;
				if ((blockRight == 10 && facingSign() == 1) || (blockLeft == 10 && facingSign() == -1))
					blockedRight = true;
			}
		}
	}

	/**
	 * In slow mode a move is cut to a third, rounded toward zero: 1280 becomes 426.
	 */
	public int scaleDelta(int delta)
	{
		if (GameMain.slowMode)
			return delta / 3;
		return delta;
	}

	/**
	 * Samples the segment from (x1, y1) to (x2, y2), in pixels, twice per 16-pixel tile along its
	 * longer axis and fails at the first tile of type 10 or more. The start point is not tested
	 * but the end point is. Example: dx 64 and dy 16 give 8 samples spaced 8 px in x and 2 px in
	 * y.
	 */
	public static boolean lineClear(int x1, int y1, int x2, int y2)
	{
		int dx = x2 - x1;
		int dy = y2 - y1;
		int steps = Math.max(Math.abs(dx / 16), Math.abs(dy / 16)) << 1;
		if (steps < 1)
			steps = 1;
		int stepX = (dx << 8) / steps;
		int stepY = (dy << 8) / steps;
		int curX = x1 << 8;
		int curY = y1 << 8;
		for (int n = 0; n < steps; n++)
		{
			curX += stepX;
			curY += stepY;
			if (TileMap.getTileFlags((curX >> 8) / 16, (curY >> 8) / 16) >= 10)
				return false;
		}
		return true;
	}

	/**
	 * Changes action while the chosen hitBox edges (hx, hy, or -1 for none) keep their place in
	 * the world: the old edge offset is added before setAction and the new one is subtracted after
	 * it. Example: a bottom of 20 before and 24 after moves posY up 4 px, so the bottom stays
	 * where it was.
	 */
	public void moveWithOffset(int act, int hx, int hy)
	{
		if (hx != -1)
			posX += hitBox[hx] << 8;
		if (hy != -1)
			posY += hitBox[hy] << 8;
		curAction = act;
		setAction(act);
		if (hx != -1)
			posX -= hitBox[hx] << 8;
		if (hy != -1)
			posY -= hitBox[hy] << 8;
	}

	/**
	 * Asks GameMain to load an actor that has a group and is not yet loaded; returns true only
	 * when that call set loaded.
	 */
	public final boolean loadIfNeeded()
	{
		if (group > -1 && !loaded)
		{
			GameMain.loadActor(this);
			if (loaded)
				return true;
		}
		return false;
	}

	public abstract byte[][] getFrames();

	/**
	 * Points the camera at this actor using cameraHint, with defaultCameraHint filling in the low
	 * and second bytes when they are zero. The low byte gives a vertical offset of (byte - 8) * 13
	 * px and the second byte a horizontal one of (byte - 8) * 11 px, mirrored when facing left if
	 * that byte came from the default. Example: bytes 10 and 5 put the camera at x + 33 and y -
	 * 26.
	 */
	public void updateCamera()
	{
		if (mainActor != null)
			return;
		if (this instanceof PlayerActor)
			return;
		if (!hasFlag(0x40000400))
			return;
		int packed = cameraHint & 0xff000000;
		packed |= cameraHint & 0xff;
		if ((cameraHint & 0xff) == 0)
			packed |= defaultCameraHint & 0xff;
		packed |= cameraHint & 0xff00;
		if ((cameraHint & 0xff00) == 0)
			packed |= defaultCameraHint & 0xff00;
		int py = (posY >> 8) - ((packed & 0xff) - 8) * 13;
		int px = (((packed & 0xff00) - 2048) >> 8) * 11;
		if (facingSign() == -1 && (cameraHint & 0xff00) == 0)
			px = -px;
		GameMain.setCamera((posX >> 8) - px, py);
		// The hint is used only once unless bit 0x1000000, 0x2000000 or 0x8000000 is set.
		if ((packed & 0x1000000) == 0 && (packed & 0x8000000) == 0 && (packed & 0x2000000) == 0)
			cameraHint = 0;
		if ((packed & 0x1000000) != 0)
		{
			int top = worldTop;
			clampToWorld();
		}
		else
		if ((packed & 0x8000000) != 0)
		{
			int bottom = worldBottom;
			clampToWorld();
		}
		else
		if ((packed & 0x2000000) != 0)
		{
			int top = worldTop;
			int bottom = worldBottom;
			clampToWorld();
		}
	}

	/**
	 * Passes this frame's hit to other: damage, hit action and hit stop come from the sprite view,
	 * and the damage is then replaced by resolveDamage. Other turns to face this actor unless its
	 * class is 26 or 37.
	 */
	public void copyTo(Actor other)
	{
		SpriteView view = GameMain.spriteViews[animId];
		hitData[0] = other.hitData[0] = (byte) view.hitDamage(actionId, sequenceIndex);
		hitData[1] = other.hitData[1] = (byte) view.hitAction(actionId, sequenceIndex);
		other.hitData[0] = resolveDamage();
		hitData[3] = other.hitData[3] = (byte) view.hitStop(actionId, sequenceIndex);
		if (other.classId != 26 && other.classId != 37)
			other.faceToward(this);
	}

	/**
	 * True only on the first tick of a frame (frameTick 0) that has a hit box, so each hit frame
	 * is checked once, when it starts.
	 */
	public boolean canAttack()
	{
		if (GameMain.spriteViews[animId].hasHitBox(actionId, sequenceIndex) && frameTick == 0)
			return true;
		return false;
	}

	/**
	 * On a hit frame, sets this actor's push from the frame's push times its facing. If the second
	 * box touches the target's body, it marks the target with bit 0x00800000, copies the hit to
	 * it, and starts this actor's hit stop. The target takes the hit in its own applyHit.
	 */
	public void attackTarget(PlayerActor target)
	{
		if (canAttack())
		{
			SpriteView view = GameMain.spriteViews[animId];
			hitData[2] = (byte) (view.hitPush(actionId, sequenceIndex) * facingSign());
			setPushX();
			if (touches(target))
			{
				target.setFlag(0x40800000);
				copyTo(target);
				applyHitStop();
			}
		}
	}

	/**
	 * For actors other than the player, a stateCounters[0] other than -1 replaces the damage, and
	 * reset leaves it at 0. Codes 13, 14 and 15 become 20, 30 and 60. The result is also stored in
	 * hitData[0].
	 */
	public byte resolveDamage()
	{
		if (stateCounters[0] != -1 && GameMain.player != this)
			return hitData[0] = (byte) stateCounters[0];
		if (hitData[0] == 13)
		{
			hitData[0] = 20;
			return 20;
		}
		if (hitData[0] == 14)
		{
			hitData[0] = 30;
			return 30;
		}
		if (hitData[0] == 15)
		{
			hitData[0] = 60;
			return 60;
		}
		return hitData[0];
	}

	/**
	 * Takes a pending hit: switches to the action in hitData[1], draws the damage through
	 * consumeEnergy, then sets the hit stop; frameOffset must be set after setAction, which zeroes
	 * it.
	 */
	public void applyHit()
	{
		if (hasFlag(0x40800000))
		{
			clearFlag(0x40800000);
			actionId = hitData[1];
			setAction(actionId);
			consumeEnergy(hitData[0]);
			frameOffset = hitData[3];
		}
	}

	public void applyHitStop()
	{
		frameOffset = hitData[3];
	}

	public void setPushX()
	{
		pushDx = hitData[2] << 8;
	}

	/**
	 * Keeps only the latest pair: value in stats[30] and index in stats[31].
	 */
	public void setStates(short index, short value)
	{
		stats[30] = value;
		stats[31] = index;
	}

	public final void setTag(int newTag)
	{
		if (tag != newTag)
			tag = newTag;
	}

	/**
	 * A null text becomes the negated id as a string.
	 */
	public final void addMessage(int id, String text, byte kind)
	{
		if (text == null)
			text = String.valueOf(-id);
		messages.addElement(new String[] {
			text, String.valueOf(0), String.valueOf(kind)
		});
	}

	/**
	 * Keeps stats[6] within 0..stats[7] and stats[4] within 0..stats[5].
	 */
	public final void clampStats()
	{

		if (stats[6] < 0)
			stats[6] = 0;
		else
		if (stats[6] > stats[7])
			stats[6] = stats[7];

		if (stats[4] < 0)
			stats[4] = 0;
		else
		if (stats[4] > stats[5])
			stats[4] = stats[5];
	}

	/**
	 * Frames in the current action, or 0 when there is no sprite view.
	 */
	public int frameCount()
	{
		SpriteView view = GameMain.spriteViews[animId];
		if (view != null)
			return view.frameCounts[actionId];
		return 0;
	}

	/**
	 * A forward-only advanceFrame that always wraps. It returns true on the call that moves past
	 * the last frame back to frame 0, and false otherwise, including when the animation is not set
	 * up.
	 */
	public boolean finishAction()
	{
		if (animId < 0 || actionId < 0)
			return false;
		SpriteView view = GameMain.spriteViews[animId];
		frameTick += speedScale();
		short offset = view.actionOffsets[actionId];
		try
		{
			if (frameTick < (((view.frameWords[offset + (sequenceIndex << 1)] >> 10) & 0x1f) + frameOffset) * 3)
				return false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("classID===" + classId + "&&&m_animationID=" + animId + "***m_actionID=" + actionId + "$$$m_actorID==" + actorId);
			System.out.println("m_actionSequenceID =" + sequenceIndex);
			System.out.println("offset =" + offset);
			System.out.println("count=" + view.frameCounts[actionId]);
		}
		frameOffset = 0;
		frameTick = 0;
		sequenceIndex++;
		if (sequenceIndex < view.frameCounts[actionId])
		{
			loadFrame();
			return false;
		}
		sequenceIndex = 0;
		loadFrame();
		if (sequenceIndex == 0 && frameTick == 0)
			return true;
		return false;
	}

	/**
	 * True when the position lies within GameMain.worldBounds widened by margin pixels on each
	 * side; the bound is adjusted before the shift.
	 */
	public boolean inBounds(int margin)
	{
		return posX >= GameMain.worldBounds[0] - margin << 8 && posX <= GameMain.worldBounds[2] + margin << 8 &&
			   posY >= GameMain.worldBounds[1] - margin << 8 && posY <= GameMain.worldBounds[3] + margin << 8;
	}

	/**
	 * Stores a new Sprite in the first empty slot and returns its index, or -1 when all 20 slots
	 * are taken.
	 */
	public int addEffect(short kind, short action, int fixedX, int fixedY, int offsetFromRight, int offsetY, boolean loop, byte countdown, int spriteFlags)
	{
		for (int idx = 0; idx < effects.length; idx++)
		{
			if (effects[idx] == null)
			{
				effects[idx] = new Sprite(kind, action, fixedX, fixedY, offsetFromRight, offsetY, loop, countdown, spriteFlags);
				return idx;
			}
		}
		return -1;
	}

	public void removeEffect(int index)
	{
		if (effects[index] != null)
			effects[index] = null;
	}

	/**
	 * Draws every effect; an effect whose updateAndDraw returns true is removed, which frees its
	 * slot for addEffect.
	 */
	public void drawEffects(Graphics graphics, int cameraX, int cameraY, boolean flip)
	{
		for (int i = 0; i < effects.length; i++)
		{
			if (effects[i] != null && effects[i].updateAndDraw(graphics, cameraX, cameraY, flip))
				removeEffect(i);
		}
	}
}
