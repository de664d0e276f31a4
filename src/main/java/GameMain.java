/*
 * Runs the game as a MIDlet. startApp builds the canvas once and opens the title scene, and tick
 * and paint then drive each frame. startGame loads the map, the animations and the actor records,
 * builds an actor for each record, finds the player and switches to scene 4. Actors sit in fixed
 * slots of actorList and are chained for updating and drawing through nextIndex from firstActor,
 * while actorSlots maps record ids back to slots. tick reads input, runs the menu or the actors,
 * unlinks released actors and moves the camera. The player's stats and items are kept in a record
 * store as shorts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The MIDlet, and the game's state: scenes, the level's actors and their records, the camera.
public class GameMain extends MIDlet {
    public static final int MAX_ACTORS = 64;
    /**
     * Shorts per actor record in stateBuf, so record id n starts at n * 16; record 3 starts at 48.
     */
    public static final int RECORD_SIZE = 16;
    public static final String SAVE_STORE = "save";

    public static GameMain mainEngine;
    public static MainCanvas canvas;
    public static PlayerActor player;
    public static int tickCount;
    // which actors animate at a third of the speed: 0 the player, 1 all, 2 all but the player
    public static int mode = -1;
    public static boolean slowMode;
    // ticks that the world stands still, -1 when it runs
    public static int pauseTimer = -1;
    public static int comboLevel;
    public static int[] killStats = new int[4];
    public static byte itemClass;
    public static boolean mapLoaded;
    public static boolean showHud = true;
    public static boolean loading;
    public static boolean flagMode;

    // scenes: 2 the title, 4 play, 8 the game is over, 16 the equipment screen
    public static int screenId;
    public static int state;
    public static int previousScene;

    /**
     * firstActor -1 means no actor is linked; a slot can hold an actor that is not yet in the
     * chain.
     */
    public static Actor[] actorList = new Actor[MAX_ACTORS];
    public static int[] nextIndex = new int[MAX_ACTORS];
    public static int firstActor = -1;
    // by actor id: its index in actorList, or -1
    public static int[] actorSlots = new int[0];
    public static int[] actorIndex = new int[0];
    // the level's actor records, RECORD_SIZE shorts each: 0 class, 2 flags, 3 state, 4 life,
    // 5 group, 7 action, 8 x, 9 y, 10-13 box, 14 status, 15 what a pause stops
    public static short[] stateBuf = new short[0];
    public static int[] stateOffset = new int[0];

    // by class id: its animation (-1 none), frame base and mask (1 can be hit, 4 blocks the player, 16 pushable)
    public static final short[] animTable = {
        0, -1, -1, -1, -1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };
    /**
     * One entry per class id, the same length as animTable.
     */
    public static final int[] frameBases = new int[animTable.length];
    public static final int[] classMask = {
        0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Filled in id order by loadViews from one resource; an actor's animId indexes it, so ids must
     * stay below its length.
     */
    public static SpriteView[] spriteViews = new SpriteView[3];
    public static final int tileSetCount = 1;

    public static int cameraX;
    public static int cameraY;
    public static int[] worldBounds = new int[4];

    // scripted scenes
    public static Actor selected;
    public static int grabIndex = -1;
    public static int pendingOwner = -1;
    public static int pendingActor = -1;
    public static byte[][][] frameTable = new byte[0][][];
    public static boolean gateOpen;
    public static int resetCounter;
    public static Sprite pendingSprite;
    public static boolean toggleFlag;
    public static Actor effectActor;

    // the game menu's lines (MenuController.MENU_GAME)
    public static final String[] menuLabels = {
        "\u041f\u0435\u0440\u0441\u043e\u043d\u0430\u0436", "\u041f\u0440\u0435\u0434\u043c\u0435\u0442\u044b",
        "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c", "\u0412 \u0433\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e"
    };
    /**
     * Each layout is {kind, x, y, w, h, style, columns}; createLayout returns the index into this
     * array.
     */
    public static int[][] layoutRects = new int[8][];
    private static int layoutCount;
    public static int lootLayout = -1;
    public static int layoutStyle;
    public static int textColor = 0xffffff;

    /**
     * The null check makes setup happen once; a later start after pauseApp only restarts the
     * canvas's loop.
     */
    protected void startApp() {
        if (canvas == null) {
            mainEngine = this;
            canvas = new MainCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            setScene(2);
        }
        canvas.setRunning(true);
    }

    protected void pauseApp() {
        canvas.setRunning(false);
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.setRunning(false);
        }
    }

    public static void exitGame() {
        mainEngine.destroyApp(true);
        mainEngine.notifyDestroyed();
    }

    // a game variable: keys with 0x4000 read that field of the player's record
    public int getValue(int key) {
        // The low byte picks the field of the player's record, so key 0x4004 reads field 4, its
        // life. Without a player, or one with no record, any key gives 0.
        if ((key & 0x4000) != 0 && player != null && player.actorId >= 0) {
            return stateBuf[stateOffset[player.actorId] + (key & 0xff)];
        }
        return 0;
    }

    public static boolean sound(byte kind) {
        // False only for kind 1 while a pause runs; every other kind always plays.
        return kind != 1 || pauseTimer < 0;
    }

    public static void setMode(int newMode) {
        mode = newMode;
    }

    public static void setHud(boolean visible) {
        showHud = visible;
    }

    public static void setLoading(boolean on) {
        loading = on;
    }

    // quitting to the title keeps the game to continue
    public static void setFlagMode(boolean keep) {
        flagMode = keep;
        if (keep) {
            saveGame();
        }
    }

    public static void setScene(int id) {
        // previousScene changes only on a real switch, so setting the same scene twice keeps the
        // scene before it.
        if (id != screenId) {
            previousScene = screenId;
        }
        screenId = id;
        state = id;
        // Clearing mapLoaded stops tick from updating actors and paint from drawing them while the
        // title menu is shown.
        if (id == 2) {
            mapLoaded = false;
            MenuController.pushMenu(MenuController.MENU_MAIN);
        }
    }

    // 8: the game is over, back to the title
    public static void changeScene(int id) {
        setScene(id == 8 ? 2 : id);
        setLoading(false);
        canvas.setRunning(true);
    }

    // starts the level from the title menu, restoring the saved game on "continue"
    public static void startGame(boolean resume) {
        setLoading(true);
        // The tile sets and their buffer are made on the first start only; later starts reuse
        // them.
        if (TileMap.tileSets == null) {
            TileMap.tileSets = new TileSet[tileSetCount];
            TileMap.createBuffer();
        }
        TileMap.loadMap(0);
        worldBounds[2] = Actor.worldRight = TileMap.mapPixelWidth;
        worldBounds[3] = Actor.worldBottom = TileMap.mapPixelHeight;
        if (spriteViews[0] == null) {
            loadViews();
        }
        loadRecords();
        // Emptying the chain and slots first keeps no actor from an earlier game; loadRecords has
        // already reset actorSlots to -1.
        firstActor = -1;
        for (int i = 0; i < MAX_ACTORS; i++) {
            actorList[i] = null;
        }
        player = null;
        // The record whose class field is 0 becomes the player through newActor; a record whose
        // activate fails gives null and is skipped.
        for (int id = 0; id < stateOffset.length; id++) {
            Actor actor = newActor(id, false);
            if (actor != null) {
                actor.reset();
                if (actor instanceof PlayerActor) {
                    player = (PlayerActor) actor;
                }
            }
        }
        itemClass = (byte) player.status;
        // the player starts at level 1
        player.stats[26] = 1;
        player.initCharacter();
        if (resume) {
            loadGame();
        }
        MenuController.setPlayer(player);
        // Set before the scene switch so that tick starts updating actors on the next tick.
        mapLoaded = true;
        player.updateCamera();
        // Passes true here, where tick passes false each tick.
        TileMap.updateViewport(cameraX, cameraY, true);
        setScene(4);
        setLoading(false);
    }

    // the animations, in the order of their ids
    public static void loadViews() {
        try {
            // A failure is only printed, which leaves this and the later views null.
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/bin/anim.bin"));
            for (int i = 0; i < spriteViews.length; i++) {
                spriteViews[i] = SpriteView.load(in);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // the level's actor records: short count, then RECORD_SIZE shorts a record
    public static void loadRecords() {
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/bin/actors.bin"));
            // The file's first short is the record count; three records give 48 shorts in
            // stateBuf.
            int count = in.readShort();
            stateBuf = new short[count * RECORD_SIZE];
            stateOffset = new int[count];
            actorSlots = new int[count];
            actorIndex = new int[count];
            for (int i = 0; i < stateBuf.length; i++) {
                stateBuf[i] = in.readShort();
            }
            for (int i = 0; i < count; i++) {
                stateOffset[i] = i * RECORD_SIZE;
                // No record has an actor yet; register fills this in.
                actorSlots[i] = -1;
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void tick() {
        // Input is fixed first so every check below sees this tick's keys.
        InputHandler.update();
        tickCount++;
        if (pauseTimer >= 0) {
            pauseTimer--;
        }
        // While any menu is open only the menu runs, so the world and the pause countdown's
        // effects on actors stand still.
        if (MenuController.menuId >= 0) {
            MenuController.refreshMenu();
            return;
        }
        if (!mapLoaded) {
            return;
        }
        // The soft keys open the game menu and the help menu instead of running the actors this
        // tick.
        if (InputHandler.isPressed(4096)) {
            MenuController.pushMenu(MenuController.MENU_GAME);
            return;
        }
        if (InputHandler.isPressed(8192)) {
            MenuController.pushMenu(MenuController.MENU_HELP);
            return;
        }
        for (int i = firstActor; i >= 0; i = nextIndex[i]) {
            actorList[i].update();
        }
        // Runs after every actor has updated this tick.
        player.applyHit();
        // Released actors are unlinked only after the update loop, so the chain stays unchanged
        // while that loop walks it.
        removeReleased();
        // Checked again because a switch to the title during the updates clears mapLoaded.
        if (mapLoaded) {
            player.updateCamera();
            TileMap.updateViewport(cameraX, cameraY, false);
        }
    }

    public static void paint(Graphics g) {
        // The screen is 176 by 208; the clip is set again after the map so actors and the HUD draw
        // over the whole screen whatever clip the map left.
        g.setClip(0, 0, 176, 208);
        TileMap.paint(g, cameraX, cameraY);
        g.setClip(0, 0, 176, 208);
        if (mapLoaded) {
            for (int i = firstActor; i >= 0; i = nextIndex[i]) {
                actorList[i].draw(g);
            }
            if (showHud) {
                drawHud(g);
            }
        }
        MenuController.drawStack(g);
        if (loading) {
            g.setColor(0xffffff);
            // 88, 104 is the centre of the 176 by 208 screen.
            g.drawString("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...", 88, 104, Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    private static void drawHud(Graphics g) {
        g.setFont(Constants.font);
        g.setColor(0x000000);
        g.fillRect(2, 2, 62, 8);
        // The guard avoids a division by zero; the bar is 60 pixels at full life, so 30 of 120
        // life draws 15 pixels.
        if (player.stats[5] > 0) {
            GameUtil.fillParallelogram(g, 3, 3, 60 * player.stats[4] / player.stats[5], 6, 0xffd02020);
        }
        drawText(g, player.stats[4] + "/" + player.stats[5], textColor, 66, 1, 6, Graphics.LEFT);
        // Money, stats[12], ends at x 174, two pixels from the right edge.
        drawText(g, "$" + player.stats[12], 0xffff00, 174, 1, 6, Graphics.RIGHT);
    }

    // text drawn a character at a time, charWidth apart, from x (Graphics.LEFT) or to x (Graphics.RIGHT)
    public static void drawText(Graphics g, String text, int color, int x, int y, int charWidth, int anchor) {
        g.setColor(color);
        if ((anchor & Graphics.RIGHT) != 0) {
            // Right anchoring moves the start back by the whole text's width: "$250" at 6 apart
            // ending at 174 starts at 150.
            x -= text.length() * charWidth;
        }
        for (int i = 0; i < text.length(); i++) {
            g.drawChar(text.charAt(i), x + i * charWidth, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawImageRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor, int rot) {
        if (img != null) {
            g.drawRegion(img, sx, sy, w, h, rot, x, y, anchor);
        }
    }

    public static int createLayout(int x, int y, int w, int h, int kind, int style, int columns) {
        // Once all 8 are used every layout is dropped, so indexes handed out earlier stop being
        // valid and numbering restarts at 0.
        if (layoutCount == layoutRects.length) {
            clearLayouts();
        }
        layoutRects[layoutCount] = new int[] {kind, x, y, w, h, style, columns};
        return layoutCount++;
    }

    public static void clearLayouts() {
        for (int i = 0; i < layoutRects.length; i++) {
            layoutRects[i] = null;
        }
        layoutCount = 0;
    }

    // centres the view on the point, inside the map
    public static void setCamera(int x, int y) {
        // The view is 176 by 208, so the point is moved by half of each; on a 320-wide map x 300
        // gives min(212, 144) = 144, and x 50 gives 0.
        cameraX = Math.max(0, Math.min(x - 88, TileMap.mapPixelWidth - 176));
        cameraY = Math.max(0, Math.min(y - 104, TileMap.mapPixelHeight - 208));
    }

    // actors: a list through actorList and nextIndex from firstActor

    public static Actor newActor(int actorId, boolean load) {
        int slot = 0;
        while (actorList[slot] != null) {
            slot++;
        }
        Actor actor = actorId >= 0 && stateBuf[stateOffset[actorId]] == 0 ? new PlayerActor() : new Enemy();
        if (!actor.activate(slot, actorId, load)) {
            return null;
        }
        actorList[slot] = actor;
        nextIndex[slot] = -1;
        return actor;
    }

    public static Actor createActor(int actorId) {
        Actor actor = newActor(actorId, true);
        actor.reset();
        return actor;
    }

    // links the actor into the list of those that update and draw
    public static void register(Actor actor) {
        int last = -1;
        for (int i = firstActor; i >= 0; i = nextIndex[i]) {
            if (i == actor.slot) {
                return;
            }
            last = i;
        }
        nextIndex[actor.slot] = -1;
        if (last < 0) {
            firstActor = actor.slot;
        } else {
            nextIndex[last] = actor.slot;
        }
        if (actor.actorId >= 0) {
            actorSlots[actor.actorId] = actor.slot;
        }
    }

    // drops the actors that released themselves
    private static void removeReleased() {
        for (int slot = 0; slot < MAX_ACTORS; slot++) {
            Actor actor = actorList[slot];
            if (actor != null && actor.hasFlag(0x80000080)) {
                int previous = -1;
                for (int i = firstActor; i >= 0 && i != slot; i = nextIndex[i]) {
                    previous = i;
                }
                if (previous >= 0 && nextIndex[previous] == slot) {
                    nextIndex[previous] = nextIndex[slot];
                } else if (firstActor == slot) {
                    firstActor = nextIndex[slot];
                }
                if (actor.actorId >= 0) {
                    actorSlots[actor.actorId] = -1;
                }
                actor.slot = -1;
                actorList[slot] = null;
            }
        }
    }

    public static int slotFor(int actorId) {
        // -1 while the record has no linked actor.
        return actorSlots[actorId];
    }

    public static Actor slotActor(int slot) {
        return slot >= 0 ? actorList[slot] : null;
    }

    public static void loadActor(Actor actor) {
        // A missing animation reloads every view from the file, not just this one.
        if (actor.animId >= 0 && spriteViews[actor.animId] == null) {
            loadViews();
        }
        actor.loaded = true;
    }

    public static void readBox(int actorId, short[] box) {
        Actor.readState(actorId, box);
    }

    // narrows box a to what lies inside box b
    public static void clampBox(short[] a, short[] b) {
        a[0] = (short) Math.max(a[0], b[0]);
        a[1] = (short) Math.max(a[1], b[1]);
        a[2] = (short) Math.min(a[2], b[2]);
        a[3] = (short) Math.min(a[3], b[3]);
    }

    // the map cell of the box's top left corner
    public static int indexOfBox(short[] box) {
        // Cells are 16 pixels: a corner at 40, 35 on a map 20 cells wide is row 2, col 2, index
        // 42.
        return (box[1] >> 4) * TileMap.mapCols + (box[0] >> 4);
    }

    public static short readWord(byte hi, byte lo) {
        // Big-endian; masking stops a negative lo from setting the high bits, so hi 1 and lo -1
        // give 511.
        return (short) ((hi & 0xff) << 8 | (lo & 0xff));
    }

    public static void setGate(boolean open) {
        gateOpen = open;
    }

    public static void applyCode(int code) {
        setMode(code);
    }

    // starts the selected scene's keyframes from their beginning
    public static void triggerEvent() {
        grabIndex = 0;
    }

    // an effect actor of the class at x, y (pixels), moving by dx, dy a tick
    public static void spawnEffect(boolean left, int x, int y, int dx, int dy, int classId, int action, int layer, int frames, int color, int count, int spread, int speed) {
        // Positions and speeds are kept in 256ths of a pixel, so x 10 becomes 2560.
        effectActor = Actor.spawn(classId, action, x << 8, y << 8, left);
        effectActor.velX = dx << 8;
        effectActor.velY = dy << 8;
    }

    public static boolean effectFinished() {
        // True once no effect is held or the held one's slot was cleared by removeReleased.
        return effectActor == null || effectActor.slot < 0;
    }

    // lets go of the effect
    public static void releaseEffect() {
        if (effectActor != null) {
            effectActor.release(false);
            effectActor = null;
        }
    }

    // every map cell whose flag is the one given gets the new flag
    public static void setTile(int value, int flag) {
        // Scans the whole map and compares the cell's whole flag value with flag before writing
        // the flags layer.
        for (int row = 0; row < TileMap.mapRows; row++) {
            for (int col = 0; col < TileMap.mapCols; col++) {
                if (TileMap.getTileFlags(col, row) == flag) {
                    TileMap.setTile(TileMap.LAYER_FLAGS, col, row, value);
                }
            }
        }
    }

    // the player's stats and items, kept in the record store
    public static void saveGame() {
        // Writes every stat as a short, then the bag and the store, each as a count and then key
        // and count pairs. The first save adds record 1 and later saves overwrite that record.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < player.stats.length; i++) {
                out.writeShort(player.stats[i]);
            }
            writeItems(out, player.bagItems);
            writeItems(out, player.storeItems);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * values[2] is the item's count.
     */
    private static void writeItems(DataOutputStream out, Hashtable items) throws java.io.IOException {
        out.writeShort(items.size());
        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            Item item = (Item) e.nextElement();
            out.writeShort(item.getKey());
            out.writeShort(item.values[2]);
        }
    }

    // restores the saved game, if there is one, with full life
    public static void loadGame() {
        try {
            // Opening with create true avoids a failure when no store exists; with no record the
            // player is left as built.
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < player.stats.length; i++) {
                    player.stats[i] = in.readShort();
                }
                // Life is set to most life after the stats are read, so a continued game starts
                // with full life.
                player.stats[4] = player.stats[5];
                readItems(in, player.bagItems);
                readItems(in, player.storeItems);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readItems(DataInputStream in, Hashtable items) throws java.io.IOException {
        // The list is emptied first; a key splits into kind and id, so 4097 is kind 1, id 1, and
        // is stored under its decimal text.
        items.clear();
        for (int n = in.readShort(); n > 0; n--) {
            short key = in.readShort();
            Item item = Item.create((short) (key >> 12), key & 0xfff);
            item.values[2] = in.readShort();
            items.put(String.valueOf(key), item);
        }
    }
}
