/*
 * Drives the game's menu screens from static state: a stack of menu ids decides which screens are
 * updated and drawn, and three switch tables route each id to its open, per-frame update and draw
 * handlers. At class load the static block reads the layout tables and images from bundled binary
 * resources, then indexes layout rectangles by packed frame key, so that work is done before any
 * drawing. Update handlers read InputHandler presses, change cursor and overlay fields, and call
 * the player object and GameMain to equip, buy, sell or use items and to change scenes. Draw
 * handlers then render from those same fields, and cursor movement lives in small byte arrays
 * handled by a few generic helpers.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static and the constructor holds no state, so callers use the class directly.
 */
public class MenuController {
	public MenuController() {
	}

	/**
	 * One short array per sprite, filled by loadDataInfo. Entries with a non-negative first value
	 * are drawable regions {image index, source x, source y, width, height, optional rotation};
	 * entries with a negative first value are layout markers whose width and height sit at indices
	 * 4 and 5.
	 */
	public static short[][] spriteData;
	/**
	 * Indexed [id][state][frame]; each frame is a flat list of (sprite index, x offset, y offset)
	 * triples measured from the frame's centre.
	 */
	public static short[][][][] frameTable;
	private static String[][] columnHeaders;
	private static final int lineSpacing = 3 * Constants.charWidth;
	private static int[] slotIds = new int[5];
	private static int[] slotState = new int[5];
	private static final int[] slotKinds = new int[5];
	private static String[] tabTitles = new String[4];
	private static int[] slotCounts = new int[5];
	/**
	 * Maps the decimal string of id<<16 | state<<8 | frame to that frame's marker rectangles, each
	 * {type, x, y, width, height} in screen coordinates. Frames without markers get no entry, so
	 * lookups for them return null.
	 */
	private static Hashtable frameRects;
	/**
	 * The full 176 by 208 screen in the same {type, x, y, width, height} layout the rect helpers
	 * read, so drawFrame with it centres frames at (88, 104).
	 */
	private static final int[] screenRect = {0, 0, 0, 176, 208};
	/**
	 * Filled by loadImages at the ids stored in the resource; an id whose bytes failed to decode
	 * stays null.
	 */
	public static Image[] uiImages = new Image[15];
	private static int previousMenu;
	public static int menuId;
	private static int lastKey;
	/**
	 * Holds at most 15 menu ids; stackTop is the index of the top entry, -1 means empty, and every
	 * slot starts at -1 in the static block.
	 */
	private static int[] menuStack = new int[15];
	private static int stackTop = -1;
	private static PlayerActor player;
	private static final String[] sampleLabels;
	private static byte[] keyLabelFlags;
	private static final String[] menuNames;
	private static byte[] mainMenuState;
	/**
	 * While true the main menu only answers confirm or back for the exit question.
	 */
	private static boolean confirmingExit;
	/**
	 * Text box {unused, x, y, width, height} for the help and credits scrolling text.
	 */
	public static int[] scrollTextBox;
	/**
	 * Vertical offset of whichever scrolling text is on screen; draw methods decrement it each
	 * frame and reset it to the box height once the text has scrolled out.
	 */
	private static int scrollY;
	public static byte[] characterTabState;
	public static final String[] characterTabs;
	public static int characterTabIndex;
	private static int[] equippedIds;
	private static String[] equippedNames;
	/**
	 * Counts applied upgrades of each kind; once a count reaches five, a random roll can skip the
	 * result overlay in updateShop.
	 */
	public static int weaponUpgradeCount;
	public static int armorUpgradeCount;
	/**
	 * Running totals, per stat index matching statNames, of the stat rows applied by weapon-side
	 * upgrade items.
	 */
	public static int[] weaponBonus;
	public static int[] armorBonus;
	private static final String[] statNames;
	private static int[] tabOffsets;
	private static int tabCursor;
	public static int gameMenuIndex;
	/**
	 * Shop overlay flags; updateShop serves only the first one set in its fixed order.
	 */
	public static boolean detailOpen;
	public static boolean quantityOpen;
	public static boolean alertOpen;
	public static boolean equipOpen;
	public static boolean infoOpen;
	public static boolean resultOpen;
	public static int optionIndex;
	public static int quantity;
	/**
	 * Columns per row as refreshShopRows builds them: 0 name with count, 1 sale price, 2
	 * description, 3 type, 4 item key, 5 source (0 for bagItems, 1 for storeItems), 6 count
	 * available.
	 */
	public static String[][] shopRows;
	public static int[][] selectionGrid;
	public static short[] itemStats;
	public static String deltaText;
	public static String resultText;
	/**
	 * Index into shopRows, shared by the shop list and the status screen's right-hand list.
	 */
	public static int shopCursor;
	public static int shopScroll;
	/**
	 * One seven-byte paged cursor per loot tab, three rows per page.
	 */
	public static byte[][] gridState;
	public static byte[] lootTabState;
	public static boolean useConfirmOpen;
	public static boolean otherConfirmOpen;
	/**
	 * Current loot tab, copied from lootTabState's cursor on each update.
	 */
	public static byte lootTab;
	public static byte[] confirmState;
	private static final String[] lootTabs;
	private static final String[] useLabels;
	private static final String[] confirmLabels;
	/**
	 * Loot rows per tab, split by item category in refreshLootRows.
	 */
	public static String[][][] categoryRows;
	public static byte[] statusState;
	public static String[][] skillRows;
	public static byte[] skillState;
	private static final String[] okCancelLabels;
	private static final String[] skillHints;
	private static int skillScroll;
	private static int skillCursor;
	public static int scrollOffset;
	public static int cursorPos;
	public static int purchaseCount;
	public static byte[] lootState;
	public static int priceFactor;
	public static boolean purchased;
	/**
	 * Status-screen dialog; it acts on whichever list focusArea names.
	 */
	public static boolean dialogOpen;
	/**
	 * Catalog built by Item.createAll; buyRows lists it in reverse order.
	 */
	private static Item[] buyItems;
	public static String[][] buyRows;
	public static byte[] subMenuState;
	/**
	 * Value scrollY returns to when the shop or skill selection changes, so the description
	 * restarts from the bottom of its box.
	 */
	private static int scrollHome;
	public static int shopPage;
	public static int sellCount;
	public static int sellTotal;
	public static int skillCount;
	public static int staticCntDt;
	public static int fMode;
	/**
	 * Which list the status screen drives: INFO_LEFT is the buy catalog, INFO_RIGHT the player's
	 * bag rows.
	 */
	private static int focusArea;
	public static int nameScroll;
	public static int descScroll;
	public static int bootsNameScroll;
	public static int helmetNameScroll;
	public static int armorNameScroll;

	// indices into a scroll state array
	public static final int CUR_TURN = 0;
	/**
	 * In seven-byte paged arrays handled by initScrollState, slot 0 is the row on the page, 1 the
	 * page index, 2 the page count, 3 rows per page and 4 rows on the last page. In three-byte
	 * arrays handled by resetScroll and readCursorInput, slot 0 is the cursor, 1 the item count
	 * and 2 the layout.
	 */
	public static final int MAX_CNT = 1;
	public static final int PAGE_CUR = 2;
	public static final int PAGE_MAX = 3;
	public static final int CUR_LAST_NUM = 4;
	public static final int KEY_LEFT = 5;
	public static final int KEY_RIGHT = 6;

	/**
	 * Ids pushed on menuStack and switched on by the three dispatch methods.
	 */
	public static final int MENU_MAIN = 0;
	public static final int MENU_HELP = 1;
	public static final int MENU_CREDITS = 3;
	public static final int MENU_CHARACTER = 101;
	public static final int MENU_DROP_ITEMS = 102;
	public static final int MENU_LOOT = 103;
	public static final int MENU_SHOP = 104;
	public static final int MENU_SKILLS = 105;
	public static final int MENU_STATUS = 106;
	public static final int MENU_GAME = 110;

	private static final int INFO_LEFT = 0;
	private static final int INFO_RIGHT = 1;

	static {
		// Order matters here: loadDataInfo fills spriteData and frameTable, which buildSpriteIndex
		// reads, and each label array must exist before resetScroll records its length.
		lastKey = -1;
		menuId = -1;
		previousMenu = -1;
		for (int i = menuStack.length - 1; i >= 0; i--) {
			menuStack[i] = -1;
		}
		loadDataInfo();
		loadImages();
		buildSpriteIndex();
		columnHeaders = new String[][] {
			{"\u0418\u043c\u044f", "\u0426\u0435\u043d\u0430", "\u0421\u0443\u043c\u043c\u0430"},
			{"\u0418\u043c\u044f", "Proficiency", "MP"}};
		sampleLabels = new String[] {"xx", "yy"};
		keyLabelFlags = new byte[3];
		// Three-byte arrays get resetScroll (cursor, count, layout); seven-byte arrays get
		// initScrollState for paged lists.
		resetScroll(keyLabelFlags, sampleLabels.length, 0);
		menuNames = new String[] {"\u041d\u043e\u0432\u0430\u044f \u0438\u0433\u0440\u0430",
				"\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c", "\u041f\u043e\u043c\u043e\u0449\u044c",
				"\u041e\u043f\u0446\u0438\u0438", "\u0412\u044b\u0445\u043e\u0434"};
		mainMenuState = new byte[3];
		// Five labels with layout 0, so the main menu cycles with keys 4 and 8.
		resetScroll(mainMenuState, menuNames.length, 0);
		scrollTextBox = new int[] {-1, 20, 20, 136, 168};
		characterTabs = new String[] {"\u0420\u0435\u043a\u0432\u0438\u0437\u0438\u0442 \u0438 \u043e\u0431\u043e\u0440\u0443\u0434\u043e\u0432\u0430\u043d\u0438\u0435",
				"\u0421\u0442\u0430\u0442\u044b", "\u041d\u0430\u0432\u044b\u043a\u0438"};
		characterTabIndex = 0;
		characterTabState = new byte[3];
		resetScroll(characterTabState, characterTabs.length, 1);
		equippedIds = new int[3];
		equippedNames = new String[4];
		weaponUpgradeCount = 0;
		armorUpgradeCount = 0;
		weaponBonus = new int[9];
		armorBonus = new int[9];
		statNames = new String[] {"\u0412\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f \u043a \u0436\u0438\u0437\u043d\u0438",
				"\u0410\u0442\u0430\u043a\u0430", "\u0417\u0430\u0449\u0438\u0442\u0430", "\u041a\u0440\u0438\u0442",
				"\u0416\u0438\u0437\u043d\u044c",
				"\u0421\u0430\u043c\u0430\u044f \u0431\u043e\u043b\u044c\u0448\u0430\u044f \u0446\u0435\u043d\u043d\u043e\u0441\u0442\u044c \u0436\u0438\u0437\u043d\u0438",
				"\u0413\u043d\u0435\u0432",
				"\u0413\u043d\u0435\u0432 \u043a\u0440\u0443\u043f\u043d\u0435\u0439\u0448\u0438\u0445 \u0441\u0442\u043e\u0438\u043c\u043e\u0441\u0442\u0438",
				"Escape"};
		tabOffsets = new int[4];
		tabCursor = 0;
		gameMenuIndex = 0;
		quantity = 1;
		selectionGrid = new int[3][3];
		deltaText = " ";
		resultText = "&";
		shopScroll = 0;
		lootTabs = new String[] {"\u041e\u0431\u044b\u0447\u043d\u044b\u0435 \u043f\u0443\u043d\u043a\u0442\u044b",
				"\u0426\u0435\u043b\u0435\u0432\u043e\u0439 \u0440\u0435\u043a\u0432\u0438\u0437\u0438\u0442"};
		useLabels = new String[] {"\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c", "\u53d6\u6d88"};
		confirmLabels = new String[] {"\u786e\u5b9a", "\u53d6\u6d88"};
		gridState = new byte[2][7];
		categoryRows = new String[lootTabs.length][][];
		for (int i = 0; i < lootTabs.length; i++) {
			// Both loot tabs start empty with three rows per page; refreshLootRows later sets
			// their real counts.
			initScrollState(gridState[i], 0, 3, (byte) -1, (byte) 2);
		}
		lootTabState = new byte[3];
		resetScroll(lootTabState, lootTabs.length, 0);
		confirmState = new byte[3];
		resetScroll(confirmState, 2, 0);
		okCancelLabels = new String[] {"\u786e\u5b9a", "\u53d6\u6d88"};
		skillHints = new String[] {"\u6280\u80fd\u8fbe\u5230\u6700\u9ad8\u7b49\u7ea7",
				"\u6280\u80fd\u7b49\u7ea7\u589e\u52a0\u4e00\u70b9", "\u6280\u80fd\u672a\u4e60\u5f97",
				"\u6280\u80fd\u7b49\u7ea7\u51cf\u5c11\u4e00\u70b9", "\u6280\u80fd\u8fbe\u5230\u6700\u4f4e\u7b49\u7ea7"};
		skillScroll = 0;
		skillCursor = 0;
		statusState = new byte[7];
		initScrollState(statusState, 0, 6, (byte) -1, (byte) 2);
		skillState = new byte[3];
		resetScroll(skillState, 2, 0);
		scrollOffset = 0;
		cursorPos = 0;
		purchaseCount = 0;
		// At 100, buy prices equal item cost; refreshBuyRows scales by this percentage.
		priceFactor = 100;
		lootState = new byte[7];
		initScrollState(lootState, 0, 4, (byte) -1, (byte) 2);
		subMenuState = new byte[3];
		resetScroll(subMenuState, 2, 0);
		scrollHome = 0;
		shopPage = 0;
		sellCount = 0;
		sellTotal = 0;
		skillCount = 0;
		staticCntDt = 0;
		fMode = 0;
		focusArea = INFO_LEFT;
	}

	/**
	 * Puts a paged cursor on the first row of the first page and derives the page count and
	 * last-page rows from count. For example, 7 items at 3 per page give 3 pages with 1 row on the
	 * last, 6 items give 2 full pages, and 0 items give 0 pages.
	 */
	private static void initScrollState(byte[] state, int count, int perPage, byte keyLeft, byte keyRight) {
		state[CUR_TURN] = 0;
		state[MAX_CNT] = 0;
		byte pages = (byte) (count / perPage);
		if (count % perPage != 0) {
			pages++;
		}
		state[PAGE_CUR] = pages;
		state[PAGE_MAX] = (byte) perPage;
		byte last = (byte) (count % perPage);
		// An exact multiple leaves a full last page rather than zero rows.
		if (count != 0 && count % perPage == 0) {
			last = state[PAGE_MAX];
		}
		state[CUR_LAST_NUM] = last;
		state[KEY_LEFT] = keyLeft;
		state[KEY_RIGHT] = keyRight;
	}

	/**
	 * Re-fits a paged cursor after the list size changes, keeping the page size. With 3 per page,
	 * if the count drops from 7 to 6 while the cursor sits on the lone row of page 2, the row
	 * steps back and wraps to 2, the page count drops to 2 so the page index falls to 1, and the
	 * cursor ends on index 5, the new last item.
	 */
	private static void updateScrollState(byte[] state, int count) {
		// An empty list zeroes everything except the page size and the two stored key bytes.
		if (count == 0) {
			state[CUR_TURN] = 0;
			state[MAX_CNT] = 0;
			state[PAGE_CUR] = 0;
			state[CUR_LAST_NUM] = 0;
			return;
		}
		byte oldPages = state[PAGE_CUR];
		// When the cursor is on the last row of the last page and that row has gone, it moves back
		// one row, wrapping to the final row of a full page.
		if (state[MAX_CNT] == state[PAGE_CUR] - 1 && count < (state[PAGE_CUR] - 1) * state[PAGE_MAX] + state[CUR_LAST_NUM]
				&& state[CUR_TURN] == state[CUR_LAST_NUM] - 1) {
			state[CUR_TURN]--;
			if (state[CUR_TURN] < 0) {
				state[CUR_TURN] = (byte) (state[PAGE_MAX] - 1);
			}
		}
		byte pages = (byte) (count / state[PAGE_MAX]);
		if (count % state[PAGE_MAX] != 0) {
			pages++;
		}
		state[PAGE_CUR] = pages;
		// If the shrink removed a whole page, the page index follows it back, never below 0.
		if (pages < oldPages && count < (oldPages - 1) * state[PAGE_MAX] + state[CUR_LAST_NUM]) {
			state[MAX_CNT]--;
			if (state[MAX_CNT] < 0) {
				state[MAX_CNT] = 0;
			}
		}
		byte last = (byte) (count % state[PAGE_MAX]);
		if (count % state[PAGE_MAX] == 0) {
			last = state[PAGE_MAX];
		}
		state[CUR_LAST_NUM] = last;
		// Any cursor still past the end falls back to a full reset at the first row.
		if (cursorIndex(state) > (state[PAGE_CUR] - 1) * state[PAGE_MAX] + state[CUR_LAST_NUM]) {
			initScrollState(state, count, state[PAGE_MAX], state[KEY_LEFT], state[KEY_RIGHT]);
		}
	}

	/**
	 * Steps a paged cursor. Input 2 advances a row, wrapping to the next page and from the last
	 * page back to the first; input 1 goes back likewise and, wrapping from the start, lands on
	 * the last page's final row. It returns -1 for 20480 and -2 for 8192, but only when neither
	 * move key was pressed, and 0 otherwise or when the list has no pages.
	 */
	private static int moveCursor(byte[] state) {
		if (InputHandler.isPressed(2)) {
			if (state[PAGE_CUR] <= 0) {
				return 0;
			}
			state[CUR_TURN]++;
			if (state[CUR_TURN] > pageRowCount(state) - 1) {
				state[CUR_TURN] = 0;
				state[MAX_CNT]++;
				if (state[MAX_CNT] > state[PAGE_CUR] - 1) {
					state[MAX_CNT] = 0;
				}
			}
		} else if (InputHandler.isPressed(1)) {
			if (state[PAGE_CUR] <= 0) {
				return 0;
			}
			state[CUR_TURN]--;
			if (state[CUR_TURN] < 0) {
				state[MAX_CNT]--;
				if (state[MAX_CNT] < 0) {
					state[MAX_CNT] = (byte) (state[PAGE_CUR] - 1);
					state[CUR_TURN] = (byte) (state[CUR_LAST_NUM] - 1);
				} else {
					state[CUR_TURN] = (byte) (state[PAGE_MAX] - 1);
				}
			}
		} else {
			if (InputHandler.isPressed(20480)) {
				return -1;
			}
			if (InputHandler.isPressed(8192)) {
				return -2;
			}
		}
		return 0;
	}

	/**
	 * Rows on the current page, since the last page may be short: 7 items at 3 per page give 1 row
	 * on page 2.
	 */
	private static byte pageRowCount(byte[] state) {
		return state[MAX_CNT] == state[PAGE_CUR] - 1 ? state[CUR_LAST_NUM] : state[PAGE_MAX];
	}

	/**
	 * Absolute item index, e.g. page 1 row 2 at 3 per page gives 5; the byte cast wraps results
	 * above 127 to negative.
	 */
	private static byte cursorIndex(byte[] state) {
		return (byte) (state[MAX_CNT] * state[PAGE_MAX] + state[CUR_TURN]);
	}

	/**
	 * Sets up a three-byte wrap-around cursor: position 0, item count in slot 1, and layout in
	 * slot 2, where 0 selects keys 4 and 8 and 1 selects keys 1 and 2 in readCursorInput.
	 */
	private static void resetScroll(byte[] state, int count, int layout) {
		state[CUR_TURN] = 0;
		state[MAX_CNT] = (byte) count;
		state[PAGE_CUR] = (byte) layout;
	}

	private static void resetCursor(byte[] state) {
		state[CUR_TURN] = 0;
	}

	/**
	 * Moves the cursor of a three-byte state with the key pair its layout selects, wrapping at
	 * both ends: with count 5, going back from 0 lands on 4. Returns -1 for 20480, -2 for 8192,
	 * else 0, and unlike moveCursor it checks these even when a move key was pressed.
	 */
	private static int readCursorInput(byte[] state) {
		int inputKey = 0;
		if (state[PAGE_CUR] == 0 && InputHandler.isPressed(4) || state[PAGE_CUR] == 1 && InputHandler.isPressed(1)) {
			state[CUR_TURN]--;
			if (state[CUR_TURN] < 0) {
				state[CUR_TURN] = (byte) (state[MAX_CNT] - 1);
			}
		}
		if (state[PAGE_CUR] == 0 && InputHandler.isPressed(8) || state[PAGE_CUR] == 1 && InputHandler.isPressed(2)) {
			state[CUR_TURN]++;
			if (state[CUR_TURN] > state[MAX_CNT] - 1) {
				state[CUR_TURN] = 0;
			}
		}
		if (InputHandler.isPressed(20480)) {
			inputKey = -1;
		} else if (InputHandler.isPressed(8192)) {
			inputKey = -2;
		}
		return inputKey;
	}

	/**
	 * Marker rectangles for a packed frame key, or null when buildSpriteIndex stored none.
	 */
	private static int[][] getSpriteFrames(int frameKey) {
		return (int[][]) frameRects.get(String.valueOf(frameKey));
	}

	/**
	 * Precomputes screen rectangles for each frame's marker sprites, so menus can place fills and
	 * text without reparsing frameTable. Markers are gathered first; if there are none, frameRects
	 * stays empty.
	 */
	private static void buildSpriteIndex() {
		frameRects = new Hashtable();
		Hashtable ht = new Hashtable();
		for (int id = 0; id < spriteData.length; id++) {
			if (spriteData[id][0] < 0) {
				ht.put(String.valueOf(id), spriteData[id]);
			}
		}
		if (ht.size() == 0) {
			return;
		}
		for (int rectId = 0; rectId < frameTable.length; rectId++) {
			for (int state = 0; state < frameTable[rectId].length; state++) {
				for (int frame = 0; frame < frameTable[rectId][state].length; frame++) {
					Vector fr = new Vector();
					int count = frameTable[rectId][state][frame].length / 3;
					int rects = count == 0 ? 1 : count;
					for (int r = 0; r < rects; r++) {
						String key = String.valueOf(frameTable[rectId][state][frame][r * 3]);
						if (ht.containsKey(key)) {
							short[] rect = (short[]) ht.get(key);
							short type = rect[0];
							short w = rect[4];
							short h = rect[5];
							short ox = frameTable[rectId][state][frame][r * 3 + 1];
							short oy = frameTable[rectId][state][frame][r * 3 + 2];
							// The triple's offset is from the frame centre, so subtracting half
							// the size gives the top-left corner, and adding 88 and 104 puts the
							// centre mid-screen. An offset of (0, -20) with a 40 by 16 marker
							// gives x 68, y 76.
							fr.addElement(new int[] {type, ox - (w >> 1) + 88, oy - (h >> 1) + 104, w, h});
						}
					}
					if (fr.size() != 0) {
						int[][] newRect = new int[fr.size()][5];
						for (int i = 0; i < newRect.length; i++) {
							newRect[i] = (int[]) fr.elementAt(i);
						}
						// The key packs id, state and frame in 8 bits each, which drawFrame
						// unpacks with & 0xff, so each index must stay below 256 to round-trip.
						frameRects.put(String.valueOf(rectId << 16 | state << 8 | frame), newRect);
					}
				}
			}
		}
	}

	/**
	 * Unpacks the frame key, centres the frame on rect, and blits each non-marker sprite at its
	 * offset from that centre; a marker entry is skipped together with its two offsets. For
	 * example, 132097 splits into id 2, state 4, frame 1.
	 */
	private static void drawFrame(Graphics g, int num, int[] rect) {
		int id = num >> 16 & 0xff;
		int state = num >> 8 & 0xff;
		int frame = num >> 0 & 0xff;
		int originX = rect[1] + (rect[3] >> 1);
		int originY = rect[2] + (rect[4] >> 1);
		short[] frameCol = frameTable[id][state][frame];
		int size = frameCol.length;
		int index = 0;
		while (index < size) {
			short subImgID = frameCol[index++];
			short[] curRect = spriteData[subImgID];
			if (curRect[0] < 0) {
				index++;
				index++;
				continue;
			}
			short rot;
			if (curRect.length > 5) {
				rot = curRect[5];
			} else {
				rot = 0;
			}
			short xOffset = frameCol[index++];
			short yOffset = frameCol[index++];
			// A missing image is only logged; the draw call below still receives the null entry.
			if (uiImages[curRect[0]] == null) {
				System.out.println("UI image=null! subImgID=" + subImgID);
				System.out.println("\tid=" + id + "  state=" + state + "  frameID=" + frame);
			}
			GameMain.drawImageRegion(g, uiImages[curRect[0]], curRect[1], curRect[2], curRect[3], curRect[4],
					originX + xOffset - (curRect[3] >> 1), originY + yOffset - (curRect[4] >> 1), Graphics.TOP | Graphics.LEFT, rot);
		}
	}

	private static void drawFrame(Graphics g, int num) {
		drawFrame(g, num, screenRect);
	}

	/**
	 * Returns the point in rect that matches a MIDP anchor, so text drawn with the same anchor
	 * lands inside rect. For example, 3 is HCENTER|VCENTER (centre), 20 is TOP|LEFT (top-left
	 * corner), 40 is BOTTOM|RIGHT, and 65 is BASELINE|HCENTER, which adds Constants.rowOffset
	 * below the centre. Unlisted anchors give (0, 0).
	 */
	private static int[] getPos(int[] rect, int align) {
		int[] pos = new int[2];
		switch (align) {
			case 3: {
				pos[0] = rect[1] + (rect[3] >> 1);
				pos[1] = rect[2] + (rect[4] >> 1);
				break;
			}
			case 6: {
				pos[0] = rect[1];
				pos[1] = rect[2] + (rect[4] >> 1);
				break;
			}
			case 10: {
				pos[0] = rect[1] + rect[3];
				pos[1] = rect[2] + (rect[4] >> 1);
				break;
			}
			case 17: {
				pos[0] = rect[1] + (rect[3] >> 1);
				pos[1] = rect[2];
				break;
			}
			case 20: {
				pos[0] = rect[1];
				pos[1] = rect[2];
				break;
			}
			case 24: {
				pos[0] = rect[1] + rect[3];
				pos[1] = rect[2];
				break;
			}
			case 33: {
				pos[0] = rect[1] + (rect[3] >> 1);
				pos[1] = rect[2] + rect[4];
				break;
			}
			case 36: {
				pos[0] = rect[1];
				pos[1] = rect[2] + rect[4];
				break;
			}
			case 40: {
				pos[0] = rect[1] + rect[3];
				pos[1] = rect[2] + rect[4];
				break;
			}
			case 65: {
				pos[0] = rect[1] + (rect[3] >> 1);
				pos[1] = rect[2] + (rect[4] >> 1) + Constants.rowOffset;
				break;
			}
		}
		return pos;
	}

	// '&' starts a new highlighted line; returns the total height drawn
	public static final int drawWrappedText(Graphics g, String str, int yOfs, int[] box, int align) {
		// Splits str into lines, draws each inside box and returns the summed line height. Text up
		// to each '&' is flushed in yellow, without the '&'. A line whose measured width passes
		// the box width is cut one character early and drawn white, as is the tail after the last
		// '&'. For example, "ab&cd" draws "ab" in yellow, then "cd" in white.
		char ret = '&';
		String txt = null;
		int width = 0;
		int x = box[1];
		int y = box[2];
		int w = box[3];
		int total = 0;
		int height = box[4];
		int lineGap = 2;
		int cur = 0;
		int ud = height / Constants.lineHeight + 1;
		// Rough fit test: if the character count times the line pitch exceeds the box area, lines
		// are shifted by yOfs and spaced lineHeight + 2 so callers can scroll them; otherwise yOfs
		// is ignored.
		boolean overflows = Constants.charWidth * str.length() * (Constants.lineHeight + 2) > height * w;

		for (int i = 0; i < str.length(); i++) {
			width += g.getFont().charWidth(str.charAt(i));
			if (str.charAt(i) == ret) {
				g.setColor(0xffff00);
				txt = str.substring(cur, i);
				cur = i + 1;
				width = 0;
			} else if (width > w) {
				g.setColor(0xffffff);
				// Stepping back lets the character that overflowed start the next line on the
				// following pass.
				i--;
				txt = str.substring(cur, i + 1);
				width = 0;
				cur = i + 1;
			} else if (i == str.length() - 1) {
				g.setColor(0xffffff);
				txt = str.substring(cur, i + 1);
				width = 0;
			}
			if (txt != null) {
				if (!overflows) {
					g.setClip(box[1], box[2], box[3], box[4]);
					int[] pos = getPos(new int[] {-1, x, y, box[3], Constants.lineHeight + lineGap}, align);
					g.drawString(txt, pos[0], pos[1], align);
					y += Constants.lineHeight;
					total += Constants.lineHeight;
					txt = null;
					// The clip returns to the full 176 by 208 screen after every line.
					g.setClip(0, 0, 176, 208);
				} else {
					g.setClip(box[1], box[2], box[3], box[4]);
					int[] pos = getPos(new int[] {-1, x, y, box[3], Constants.lineHeight + lineGap}, align);
					g.drawString(txt, pos[0], pos[1] + yOfs, align);
					y += Constants.lineHeight + lineGap;
					total += Constants.lineHeight + lineGap;
					txt = null;
					g.setClip(0, 0, 176, 208);
				}
			}
		}
		return total;
	}

	public static void setPlayer(PlayerActor player) {
		MenuController.player = player;
	}

	/**
	 * Per-frame update for the top menu only; menus lower in the stack still draw but do not read
	 * input.
	 */
	public static void refreshMenu() {
		dispatchUpdate(menuId);
	}

	/**
	 * Draws from the bottom of the stack up, so later menus paint over earlier ones.
	 */
	public static void drawStack(Graphics g) {
		g.setFont(Constants.menuFont);
		for (int i = 0; i <= stackTop; i++) {
			dispatchDraw(g, menuStack[i]);
		}
	}

	/**
	 * If menuId is already stacked, everything above it is discarded and it becomes the top;
	 * otherwise it is pushed, and previousMenu records the old top. Either way its open handler in
	 * dispatchCommand runs, so re-pushing a menu also resets its cursor state. A sixteenth
	 * distinct push would index past menuStack's 15 slots.
	 */
	public static void pushMenu(int menuId) {
		boolean inStack = false;
		for (int i = 0; i <= stackTop; i++) {
			if (menuStack[i] == menuId) {
				inStack = true;
				stackTop = i;
				MenuController.menuId = menuStack[stackTop];
				if (stackTop > 0) {
					previousMenu = menuStack[stackTop - 1];
				} else {
					previousMenu = -1;
				}
				break;
			}
		}
		if (!inStack) {
			previousMenu = MenuController.menuId;
			MenuController.menuId = menuId;
			menuStack[++stackTop] = MenuController.menuId;
		}
		dispatchCommand(MenuController.menuId);
	}

	/**
	 * Drops the top entry without running any handler; screens that switch menus pop and then
	 * push, replacing the top. Popping the last entry leaves menuId at -1, and further pops stay
	 * clamped at -1.
	 */
	private static void popMenu() {
		--stackTop;
		if (stackTop >= 0) {
			menuId = menuStack[stackTop];
			if (stackTop > 0) {
				previousMenu = menuStack[stackTop - 1];
			} else {
				previousMenu = -1;
			}
		} else {
			menuId = -1;
			if (stackTop < -1) {
				stackTop = -1;
			}
		}
	}

	private static final void idleUpdate() {
	}

	/**
	 * Cursor over the five labels. On select, entries 0 and 1 both start the game, passing true
	 * only for 1; entries 2 and 3 replace this menu with help or credits; and 4 raises the exit
	 * question, whose confirm pops and exits and whose back cancels.
	 */
	private static final void updateMainMenu() {
		if (confirmingExit) {
			if (InputHandler.isPressed(20480)) {
				popMenu();
				GameMain.exitGame();
			} else if (InputHandler.isPressed(8192)) {
				confirmingExit = false;
			}
			return;
		}
		switch (readCursorInput(mainMenuState)) {
			case -1:
				switch (mainMenuState[CUR_TURN]) {
					case 0:
					case 1:
						popMenu();
						GameMain.startGame(mainMenuState[CUR_TURN] == 1);
						break;
					case 2:
						popMenu();
						pushMenu(MENU_HELP);
						break;
					case 3:
						popMenu();
						pushMenu(MENU_CREDITS);
						break;
					case 4:
						confirmingExit = true;
						break;
				}
				break;
		}
	}

	/**
	 * Only the selected label is drawn, centred above the bottom edge over image 9.
	 */
	private static final void drawMainMenu(Graphics g) {
		g.drawImage(uiImages[9], 88, 104, Graphics.VCENTER | Graphics.HCENTER);
		g.setColor(0xffffff);
		g.drawString(menuNames[mainMenuState[CUR_TURN]], 88, 195, Graphics.BOTTOM | Graphics.HCENTER);
		if (confirmingExit) {
			g.setColor(0xffffff);
			g.drawString("\u9000\u51fa\u6e38\u620f\u5417\uff1f", 88, 104, Graphics.BASELINE | Graphics.HCENTER);
		}
	}

	/**
	 * Starting at the box height places the first line at the bottom of the box, so the text
	 * scrolls in from below.
	 */
	private static final void resetHelpScroll() {
		scrollY = scrollTextBox[4];
	}

	/**
	 * Only back is handled; it closes help and, when no map is loaded, reopens the main menu.
	 */
	private static final void updateHelpMenu() {
		if (InputHandler.isPressed(8192)) {
			popMenu();
			// in play the help goes back to the game
			if (!GameMain.mapLoaded) {
				pushMenu(MENU_MAIN);
			}
		}
	}

	/**
	 * Scrolls the help text up 3 pixels per draw; once its whole height has passed the top,
	 * scrollY returns to the box height and the text restarts. Because of the pre-decrement, the
	 * first frame already draws 3 pixels up.
	 */
	private static final void drawHelpText(Graphics g) {
		g.setColor(0xffffff);
		int scrollHeight = drawWrappedText(g,
				"\u3000\u3000\u3000\u4e3b\u83dc\u5355\u64cd\u4f5c&\u65b9\u5411\u952e\uff1a\u79fb\u52a8\u9009\u9879&\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a&\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de&\u3000\u3000\u3000\u6218\u6597\u83dc\u5355\u64cd\u4f5c&\u65b9\u5411\u952e\uff1a\u79fb\u52a8\u9009\u9879&\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a&\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de&0\u952e\u67e5\u770b\u602a\u7269\u8840\u548c\u540d\u79f0&#\u952e\u5173\u95ed\u6253\u5f00\u5feb\u6377\u9762\u677f\u4e0e\u5c0f\u5730\u56fe&\u3000\u3000\u3000\u6e38\u620f\u64cd\u4f5c&2,4,6,8\u952e\u53ca\u65b9\u5411\u952e\uff1a&\u56db\u65b9\u5411\u79fb\u52a8&5\u952e\u53ca\u4e2d\u95f4\u952e\uff1a\u653b\u51fb\u548c\u5bf9\u8bdd&1\u30013\u30017\u30019\u3001*\u952e\u5feb\u6377\u8865\u836f\u53ca\u65bd\u653e\u6280\u80fd&\u5de6\u8f6f\u952e\uff1a\u6e38\u620f\u83dc\u5355&\u53f3\u8f6f\u952e\uff1a\u6e38\u620f\u5e2e\u52a9&",
				scrollY -= 3, scrollTextBox, Graphics.TOP | Graphics.LEFT);
		if (-scrollY > scrollHeight) {
			scrollY = scrollTextBox[4];
		}
	}

	private static final void resetCreditsScroll() {
		scrollY = scrollTextBox[4];
	}

	private static final void updateCredits() {
		if (InputHandler.isPressed(8192)) {
			popMenu();
			pushMenu(MENU_MAIN);
		}
	}

	/**
	 * The same marquee as help, using the baseline-centre anchor for each line.
	 */
	private static final void drawCredits(Graphics g) {
		g.setColor(0xffffff);
		int scrollHeight = drawWrappedText(g,
				"示例软件公司&www.studio.example&000-00000000&help@studio.example&制作人员&策划：作者一&程序：作者二　作者三　作者四&美术：作者五&测试：作者六",
				scrollY -= 3, scrollTextBox, Graphics.BASELINE | Graphics.HCENTER);
		if (-scrollY > scrollHeight) {
			scrollY = scrollTextBox[4];
		}
	}

	/**
	 * The key needs an entry in frameRects, because its first rectangle is read before drawing.
	 */
	public static final void drawFrameAt(Graphics g, int frameKey) {
		int[] rect = getFrames(frameKey)[0];
		drawFrame(g, frameKey);
	}

	public static final int[][] getFrames(int frameKey) {
		return getSpriteFrames(frameKey);
	}

	/**
	 * Open handlers, run by pushMenu. The status menu resets focus, reloads equipped names and the
	 * buy catalog, and also calls openShop to reset shopCursor and shopScroll, which its
	 * right-hand list shares with the shop screen. Ids without a case do nothing here or in the
	 * other two tables.
	 */
	private static void dispatchCommand(int menuId) {
		switch (menuId) {
			case MENU_MAIN: {
				idleUpdate();
				break;
			}
			case MENU_HELP: {
				resetHelpScroll();
				break;
			}
			case MENU_CREDITS: {
				resetCreditsScroll();
				break;
			}
			case MENU_CHARACTER: {
				resetCharacterTab();
				break;
			}
			case MENU_LOOT: {
				openLoot();
				break;
			}
			case MENU_SHOP: {
				openShop();
				break;
			}
			case MENU_SKILLS: {
				openSkillMenu();
				break;
			}
			case MENU_STATUS: {
				focusArea = INFO_LEFT;
				loadEquippedNames();
				openStatus();
				openShop();
				break;
			}
			case MENU_GAME: {
				resetGameMenuIndex();
				break;
			}
		}
	}

	/**
	 * Called once per frame through refreshMenu with the top id.
	 */
	private static void dispatchUpdate(int menuId) {
		switch (menuId) {
			case MENU_MAIN: {
				updateMainMenu();
				break;
			}
			case MENU_HELP: {
				updateHelpMenu();
				break;
			}
			case MENU_CREDITS: {
				updateCredits();
				break;
			}
			case MENU_CHARACTER: {
				updateCharacterMenu();
				break;
			}
			case MENU_LOOT: {
				updateLoot();
				break;
			}
			case MENU_SHOP: {
				updateShop();
				break;
			}
			case MENU_SKILLS: {
				updateSkillList();
				break;
			}
			case MENU_STATUS: {
				updateStatus();
				break;
			}
			case MENU_GAME: {
				updateGameMenu();
				break;
			}
		}
	}

	private static void dispatchDraw(Graphics g, int menuId) {
		switch (menuId) {
			case MENU_MAIN: {
				drawMainMenu(g);
				break;
			}
			case MENU_HELP: {
				drawHelpText(g);
				break;
			}
			case MENU_CREDITS: {
				drawCredits(g);
				break;
			}
			case MENU_CHARACTER: {
				drawCharacterMenu(g);
				break;
			}
			case MENU_LOOT: {
				drawLoot(g);
				break;
			}
			case MENU_SHOP: {
				drawShop(g);
				break;
			}
			case MENU_SKILLS: {
				drawSkills(g);
				break;
			}
			case MENU_STATUS: {
				drawStatus(g);
				break;
			}
			case MENU_GAME: {
				drawGameMenu(g);
				break;
			}
		}
	}

	/**
	 * Reads the layout resource as big-endian shorts: a sprite count, then each sprite's length
	 * and values, then frameTable as four nested levels with each array preceded by its length.
	 * Any failure is only logged, leaving whatever was read so far for buildSpriteIndex.
	 */
	public static void loadDataInfo() {
		try {
			DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/bin/uidata_n73.bin"));
			spriteData = new short[dis.readShort()][];
			for (int i = 0; i < spriteData.length; i++) {
				spriteData[i] = new short[dis.readShort()];
				for (int j = 0; j < spriteData[i].length; j++) {
					spriteData[i][j] = dis.readShort();
				}
			}
			frameTable = new short[dis.readShort()][][][];
			for (int i = 0; i < frameTable.length; i++) {
				frameTable[i] = new short[dis.readShort()][][];
				for (int j = 0; j < frameTable[i].length; j++) {
					frameTable[i][j] = new short[dis.readShort()][];
					for (int k = 0; k < frameTable[i][j].length; k++) {
						frameTable[i][j][k] = new short[dis.readShort()];
						for (int l = 0; l < frameTable[i][j][k].length; l++) {
							frameTable[i][j][k][l] = dis.readShort();
						}
					}
				}
			}
			dis.close();
		}
		catch (Exception e) {
			System.out.println("readDataInfo()");
		}
	}

	/**
	 * Reads the image resource: a short sizing the id-indexed buffer table, a short image count,
	 * then per image a short id, an int byte length and the encoded bytes, decoded with
	 * Image.createImage into uiImages[id]. Ids must fit both the table size and the 15 slots of
	 * uiImages; a decode failure skips only that image.
	 */
	public static void loadImages() {
		try { /** 讀入圖片的資訊 */
			DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/bin/ui.bin"));
			byte[][] data = new byte[dis.readShort()][];
			short len = dis.readShort();

			/** 讀入圖片的資料 */
			for (int i = 0; i < len; i++) {
				short id = dis.readShort();
				byte[] buf = new byte[dis.readInt()];
				dis.readFully(buf);
				data[id] = buf;
				try {
					uiImages[id] = Image.createImage(data[id], 0, data[id].length);
				}
				catch (Exception ee) {
					ee.printStackTrace();
				}
			}
			dis.close();
		}
		catch (Exception e) {
			System.out.println("readPicInfo()");
		}
	}

	private static final void resetCharacterTab() {
		characterTabIndex = 0;
	}

	/**
	 * Fills the first marker rectangle of the first tab's frame as the background, then draws the
	 * current tab's frame; the three tabs use frames 0 to 2 of one id and state.
	 */
	private static final void drawCharacterMenu(Graphics g) {
		int[] frame = getSpriteFrames(133120)[0];
		g.setColor(0x3E4785);
		g.fillRect(frame[1], frame[2], frame[3], frame[4]);
		switch (characterTabIndex) {
			case 0: {
				drawFrame(g, 133120);
				break;
			}
			case 1: {
				drawFrame(g, 133121);
				break;
			}
			case 2: {
				drawFrame(g, 133122);
				break;
			}
		}
	}

	/**
	 * Draws each label, red when it is the state's cursor. Layout 1 stacks labels centred one line
	 * apart; any other layout puts them in a row, label j starting tw*j from the left, where tw is
	 * estimated from that label's own length. top picks the rectangle's top edge, otherwise the
	 * bottom.
	 */
	static private void drawOptionRow(Graphics g, byte[] state, String[] items, int layoutId, boolean top) {
		for (int j = 0; j < items.length; j++) {
			if (j == state[CUR_TURN]) g.setColor(0xff0000);
			else g.setColor(0x84F68C);
			int x = GameMain.layoutRects[layoutId][1];
			int y = GameMain.layoutRects[layoutId][2];
			int w = GameMain.layoutRects[layoutId][3];
			int h = GameMain.layoutRects[layoutId][4];
			int tw = Constants.charWidth * items[j].length();
			if (state[PAGE_CUR] == 1) g.drawString(items[j], x + w / 2, y + (top ? 0 : h) + j * Constants.lineHeight, Graphics.TOP | Graphics.HCENTER);
			else g.drawString(items[j], x + tw * j + 2, y + (top ? 0 : h - Constants.lineHeight), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Inputs 2 and 1 cycle the three tabs with wrap. Confirm replaces this menu: tab 0 switches to
	 * scene 16 and opens the status menu, tab 1 opens the shop and tab 2 the skills. Back pops and
	 * returns to scene 13 when that was the previous scene, otherwise to scene 4.
	 */
	private static final void updateCharacterMenu() {
		if (InputHandler.isPressed(2)) {
			characterTabIndex++;
			if (characterTabIndex >= characterTabs.length) {
				characterTabIndex = 0;
			}
		}
		if (InputHandler.isPressed(1)) {
			characterTabIndex--;
			if (characterTabIndex < 0) {
				characterTabIndex = characterTabs.length - 1;
			}
		}
		if (InputHandler.isPressed(20480)) {
			switch (characterTabIndex) {
				case 0: {
					popMenu();
					GameMain.setScene(16);
					pushMenu(MENU_STATUS);
					break;
				}
				case 1: {
					popMenu();
					pushMenu(MENU_SHOP);
					break;
				}
				case 2: {
					popMenu();
					pushMenu(MENU_SKILLS);
					break;
				}
			}
		}
		if (InputHandler.isPressed(8192)) {
			popMenu();
			if (GameMain.previousScene == 13) {
				GameMain.setScene(GameMain.previousScene);
			} else {
				GameMain.setScene(4);
			}
		}
	}

	private static final void resetGameMenuIndex() {
		gameMenuIndex = 0;
	}

	/**
	 * Rectangle 0 is the background and rectangles 1 onward are label slots, so the frame needs
	 * one marker per GameMain.menuLabels entry plus one; the selected label is drawn yellow.
	 */
	private static final void drawGameMenu(Graphics g) {
		int[][] rects = getSpriteFrames(132864);
		int[] outer = rects[0];
		g.setColor(0x3E4785);
		g.fillRect(outer[1], outer[2], outer[3], outer[4]);
		drawFrame(g, 132864);
		for (int i = 0; i < GameMain.menuLabels.length; i++) {
			int[] area = rects[i + 1];
			g.setColor(0xffffff);
			if (gameMenuIndex == i) {
				g.setColor(0xffff00);
			}
			g.drawString(GameMain.menuLabels[i], area[1] + area[3] / 2, area[2] + area[4], Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	/**
	 * The same wrap-around cursor over GameMain.menuLabels. Confirm opens character or loot for
	 * entries 0 and 1; entry 2 pops to scene 4, and entry 3 pops to scene 2 with flag mode set.
	 * Back behaves as in updateCharacterMenu.
	 */
	private static final void updateGameMenu() {
		if (InputHandler.isPressed(2)) {
			gameMenuIndex++;
			if (gameMenuIndex >= GameMain.menuLabels.length) {
				gameMenuIndex = 0;
			}
		}
		if (InputHandler.isPressed(1)) {
			gameMenuIndex--;
			if (gameMenuIndex < 0) {
				gameMenuIndex = GameMain.menuLabels.length - 1;
			}
		}
		if (InputHandler.isPressed(20480)) {
			switch (gameMenuIndex) {
				case 0: {
					popMenu();
					pushMenu(MENU_CHARACTER);
					break;
				}
				case 1: {
					popMenu();
					pushMenu(MENU_LOOT);
					break;
				}
				case 2: {
					popMenu();
					GameMain.setScene(4);
					break;
				}
				case 3: {
					popMenu();
					GameMain.setScene(2);
					GameMain.setFlagMode(true);
					break;
				}
			}
		}
		if (InputHandler.isPressed(8192)) {
			popMenu();
			if (GameMain.previousScene == 13) {
				GameMain.setScene(GameMain.previousScene);
			} else {
				GameMain.setScene(4);
			}
		}
	}

	public static final void openShop() {
		shopCursor = 0;
		shopScroll = 0;
		refreshShopRows();
	}

	/**
	 * Handles one overlay at a time in a fixed priority (quantity, alert, equip, result, info,
	 * detail), returning after the first open one so a key press reaches only that layer; the list
	 * cursor moves only when none is open.
	 */
	public static final void updateShop() {
		if (quantityOpen) {
			// Quantity ranges from 1 to the row's available count in column 6.
			if (InputHandler.isPressed(4) && quantity > 1) {
				quantity--;
			}
			if (InputHandler.isPressed(8) && quantity < Integer.parseInt(shopRows[shopCursor][6])) {
				quantity++;
			}
			if (InputHandler.isPressed(20480)) {
				quantityOpen = false;
				// Adds the column 1 price times quantity to stats[12], then removes that many
				// units from the row's source table. For example, a cost of 30 lists at 15, and
				// selling 3 adds 45.
				player.stats[12] += Integer.parseInt(shopRows[shopCursor][1]) * quantity;
				if (Integer.parseInt(shopRows[shopCursor][5]) == 0) {
					player.removeBagItem(Integer.parseInt(shopRows[shopCursor][4]), quantity);
					refreshShopRows();
				} else if (Integer.parseInt(shopRows[shopCursor][5]) == 1) {
					player.removeStoreItem(Integer.parseInt(shopRows[shopCursor][4]), quantity);
					refreshShopRows();
				}
				// Reset so the next quantity dialog starts at 1.
				quantity = 1;
			}
			if (InputHandler.isPressed(8192)) {
				quantityOpen = false;
				quantity = 1;
			}
			return;
		}
		if (alertOpen) {
			if (InputHandler.isPressed(20480) || InputHandler.isPressed(8192)) {
				alertOpen = false;
			}
			return;
		}
		if (equipOpen) {
			if (InputHandler.isPressed(20480) || InputHandler.isPressed(8192)) {
				equipOpen = false;
			}
			return;
		}
		if (resultOpen) {
			if (InputHandler.isPressed(20480) || InputHandler.isPressed(8192)) {
				resultOpen = false;
			}
			return;
		}
		if (infoOpen) {
			if (InputHandler.isPressed(20480) || InputHandler.isPressed(8192)) {
				infoOpen = false;
			}
			return;
		}
		if (detailOpen) {
			// Three options, cycled with wrap by inputs 2 and 1.
			if (InputHandler.isPressed(2)) {
				optionIndex++;
				if (optionIndex > 2) {
					optionIndex = 0;
				}
			}
			if (InputHandler.isPressed(1)) {
				optionIndex--;
				if (optionIndex < 0) {
					optionIndex = 2;
				}
			}
			if (InputHandler.isPressed(20480)) {
				detailOpen = false;
				switch (optionIndex) {
					case 0:
						if (Integer.parseInt(shopRows[shopCursor][5]) == 0) {
							// For bag rows, equipItem's result chooses between the equipped
							// overlay and the alert overlay.
							if (player.equipItem(Integer.parseInt(shopRows[shopCursor][4]))) {
								refreshShopRows();
								detailOpen = false;
								equipOpen = true;
								break;
							}
							alertOpen = true;
							break;
						}
						if (Integer.parseInt(shopRows[shopCursor][5]) == 1) {
							Item item = (Item) GameMain.player.storeItems.get(shopRows[shopCursor][4]);
							// Store rows apply the item's stat row to a running bonus: values[1]
							// of 0 or 2 adds to weaponBonus, 1 or 3 adds to armorBonus, and any
							// other value applies nothing.
							switch (item.values[1]) {
								case 0:
								case 2: {
									// Both branches add the full row, count the upgrade and
									// consume one unit. A roll of 50 or more, once five upgrades
									// are counted, pops the menu without feedback; every other
									// case opens the result overlay.
									if (GameUtil.randomRange(0, 100) >= 50 && weaponUpgradeCount >= 5) {
										weaponUpgradeCount++;
										short[] delta = item.getRow();
										for (int i = 0; i < weaponBonus.length; i++) {
											weaponBonus[i] += delta[i];
										}
										player.useStoreItem(Integer.parseInt(shopRows[shopCursor][4]));
										popMenu();
										break;
									}
									resultOpen = true;
									weaponUpgradeCount++;
									short[] delta = item.getRow();
									// The summary lists each nonzero delta with its stat name:
									// deltas of +3 at index 1 and -1 at index 3 append
									// statNames[1] + "+3;" and then statNames[3] + "-1;", since
									// negatives already carry their sign.
									resultText = "\uff1a&\u6b8b\u7ea2\u5251\u5c5e\u6027\u589e\u52a0:";
									for (int i = 0; i < weaponBonus.length; i++) {
										weaponBonus[i] += delta[i];
										if (delta[i] > 0) {
											resultText = resultText + statNames[i] + "+" + delta[i] + ";";
										}
										if (delta[i] < 0) {
											resultText = resultText + statNames[i] + delta[i] + ";";
										}
									}
									player.useStoreItem(Integer.parseInt(shopRows[shopCursor][4]));
									break;
								}
								case 1:
								case 3: {
									if (GameUtil.randomRange(0, 100) >= 50 && armorUpgradeCount >= 5) {
										armorUpgradeCount++;
										short[] delta = item.getRow();
										for (int i = 0; i < armorBonus.length; i++) {
											armorBonus[i] += delta[i];
										}
										player.useStoreItem(Integer.parseInt(shopRows[shopCursor][4]));
										popMenu();
										break;
									}
									resultOpen = true;
									armorUpgradeCount++;
									resultText = "\uff1a&\u98de\u4ed9\u888d\u5c5e\u6027\u589e\u52a0:";
									short[] delta = item.getRow();
									for (int i = 0; i < armorBonus.length; i++) {
										armorBonus[i] += delta[i];
										if (delta[i] > 0) {
											resultText = resultText + statNames[i] + "+" + delta[i] + ";";
										}
										if (delta[i] < 0) {
											resultText = resultText + statNames[i] + delta[i] + ";";
										}
									}
									player.useStoreItem(Integer.parseInt(shopRows[shopCursor][4]));
									break;
								}
							}
							refreshShopRows();
							useConfirmOpen = false;
						}
						break;
					case 1:
						// Option 1 shows the description overlay; option 2 opens the sale
						// quantity.
						infoOpen = true;
						break;
					case 2:
						quantityOpen = true;
						break;
				}
			}
			if (InputHandler.isPressed(8192)) {
				detailOpen = false;
			}
			return;
		}
		// The list is five items wide: inputs 2 and 1 jump five, 4 and 8 step one, and jumps clamp
		// at the ends rather than wrap. shopScroll moves in steps of five so the cursor stays
		// inside a ten-item window; for example, stepping right from cursor 9 at scroll 0 gives
		// cursor 10 and scroll 5.
		if (shopRows.length != 0) {
			if (InputHandler.isPressed(2)) {
				if (shopCursor + 5 < shopRows.length) {
					shopCursor += 5;
				} else {
					shopCursor = shopRows.length - 1;
				}
				if (shopCursor - shopScroll >= 10) {
					shopScroll += 5;
				}
				// Restarts the description marquee for the new selection.
				scrollY = scrollHome;
			}
			if (InputHandler.isPressed(1)) {
				if (shopCursor - 5 >= 0) {
					shopCursor -= 5;
					if (shopCursor - shopScroll < 0) {
						shopScroll -= 5;
					}
				} else {
					shopCursor = 0;
				}
				scrollY = scrollHome;
			}
			if (InputHandler.isPressed(4)) {
				if (shopCursor > 0) {
					shopCursor--;
				}
				if (shopCursor - shopScroll < 0) {
					shopScroll -= 5;
				}
				scrollY = scrollHome;
			}
			if (InputHandler.isPressed(8)) {
				if (shopCursor < shopRows.length - 1) {
					shopCursor++;
				}
				if (shopCursor - shopScroll >= 10) {
					shopScroll += 5;
				}
				scrollY = scrollHome;
			}
			if (InputHandler.isPressed(20480)) {
				detailOpen = true;
				optionIndex = 0;
			}
		}
		// Back works even on an empty list and returns to the character menu.
		if (InputHandler.isPressed(8192)) {
			popMenu();
			pushMenu(MENU_CHARACTER);
		}
	}

	/**
	 * Draws the shop frame. When rows exist, it loads itemStats for the selected row
	 * (player.statDiff for bag rows, the raw stat row for store rows) and draws the item name,
	 * then draws any open overlays on top in a fixed order. The frame's marker list must reach
	 * index 21 when rows exist.
	 */
	public static final void drawShop(Graphics g) {
		int[][] area = getSpriteFrames(131072);
		int[] rect = area[0];
		g.setColor(0x3E4785);
		g.fillRect(rect[1], rect[2], rect[3], rect[4]);
		drawFrame(g, 131072);
		g.setColor(0xffffff);
		int[] totalPrice = area[1];
		if (shopRows.length != 0) {
			if (Integer.parseInt(shopRows[shopCursor][5]) == 0) {
				Item item = (Item) GameMain.player.bagItems.get(shopRows[shopCursor][4]);
				itemStats = GameMain.player.statDiff(item);
			}
			if (Integer.parseInt(shopRows[shopCursor][5]) == 1) {
				itemStats = ((Item) GameMain.player.storeItems.get(shopRows[shopCursor][4])).getRow();
			}
			int[] area1 = area[2];
			if (itemStats[5] > 0) {
				deltaText = "&";
			} else if (itemStats[5] < 0) {
				deltaText = "&";
			} else {
				deltaText = "";
			}
			// Each block formats one stat into deltaText as "&+n", "&n" or empty, so the field
			// ends up holding the text for itemStats[3].
			area1 = area[3];
			if (itemStats[11] > 0) {
				deltaText = "&+" + itemStats[11];
			} else if (itemStats[11] < 0) {
				deltaText = "&" + itemStats[11];
			} else {
				deltaText = "";
			}
			area1 = area[4];
			if (itemStats[1] > 0) {
				deltaText = "&+" + itemStats[1];
			} else if (itemStats[1] < 0) {
				deltaText = "&" + itemStats[1];
			} else {
				deltaText = "";
			}
			area1 = area[5];
			if (itemStats[2] > 0) {
				deltaText = "&+" + itemStats[2];
			} else if (itemStats[2] < 0) {
				deltaText = "&" + itemStats[2];
			} else {
				deltaText = "";
			}
			area1 = area[6];
			if (itemStats[8] > 0) {
				deltaText = "&+" + itemStats[8];
			} else if (itemStats[8] < 0) {
				deltaText = "&" + itemStats[8];
			} else {
				deltaText = "";
			}
			area1 = area[7];
			if (itemStats[3] > 0) {
				deltaText = "&+" + itemStats[3];
			} else if (itemStats[3] < 0) {
				deltaText = "&" + itemStats[3];
			} else {
				deltaText = "";
			}
			g.setClip(0, 0, 176, 208);
			g.setColor(0xffff00);
			area1 = area[8];
			g.drawString(shopRows[shopCursor][0], area1[1] + area1[3] / 2, area1[2] + area1[4], Graphics.BOTTOM | Graphics.HCENTER);
			area1 = area[9];
			area1 = area[10];
			for (int i = 0; i < 10; i++) {
				if (i + shopScroll < shopRows.length) {
					area1 = area[i + 11];
				}
			}
			g.setClip(0, 0, 176, 208);
			area1 = area[21];
		}
		if (detailOpen) {
			g.setClip(0, 0, 176, 208);
			rect = getSpriteFrames(132096)[0];
			g.setColor(0x3E4785);
			g.fillRect(rect[1], rect[2], rect[3], rect[4]);
			// optionIndex selects one of three consecutive frames, e.g. 132097 is id 2, state 4,
			// frame 1.
			drawFrame(g, 132096 + optionIndex);
		}
		if (infoOpen) {
			g.setClip(0, 0, 176, 208);
			rect = getSpriteFrames(132352)[0];
			g.setColor(0x3E4785);
			g.fillRect(rect[1], rect[2], rect[3], rect[4]);
			drawFrame(g, 132352);
			g.setColor(0xffffff);
			// Marquee of the selected row's description inside the info box, moving one pixel per
			// draw.
			int total = drawWrappedText(g, shopRows[shopCursor][2], --scrollY, rect, Graphics.TOP | Graphics.LEFT);
			if (-scrollY > total) {
				scrollY = rect[4];
			}
		}
		if (quantityOpen) {
			g.setClip(0, 0, 176, 208);
			area = getSpriteFrames(65792);
			rect = area[0];
			g.setColor(0x3E4785);
			g.fillRect(rect[1], rect[2], rect[3], rect[4]);
			drawFrame(g, 65792);
			g.setColor(0xffffff);
			int[] area1 = area[1];
			g.drawString("\u041f\u0440\u043e\u0434\u0430\u0436\u0430 \u0447\u0438\u0441\u043b\u043e",
					area1[1] + area1[3] / 2, area1[2] + area1[4], Graphics.BOTTOM | Graphics.HCENTER);
			area1 = area[2];
			area1 = area[3];
			area1 = area[4];
		}
		if (alertOpen) {
			g.setClip(0, 0, 176, 208);
			rect = getSpriteFrames(132352)[0];
			g.setColor(0x3E4785);
			g.fillRect(rect[1], rect[2], rect[3], rect[4]);
			drawFrame(g, 132352);
			g.setColor(0xffffff);
			g.drawString("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u044b\u0439 \u0443\u0440\u043e\u0432\u0435\u043d\u044c!",
					rect[1] + rect[3] / 2, rect[2] + rect[4] / 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (equipOpen) {
			g.setClip(0, 0, 176, 208);
			rect = getSpriteFrames(132352)[0];
			g.setColor(0x3E4785);
			g.fillRect(rect[1], rect[2], rect[3], rect[4]);
			g.setColor(0xffffff);
			drawFrame(g, 132352);
			g.drawString("\u041e\u0431\u043e\u0440\u0443\u0434\u043e\u0432\u0430\u043do", rect[1] + rect[3] / 2,
					rect[2] + rect[4] / 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (resultOpen) {
			g.setClip(0, 0, 176, 208);
			rect = getSpriteFrames(132352)[0];
			g.setColor(0x3E4785);
			g.fillRect(rect[1], rect[2], rect[3], rect[4]);
			drawFrame(g, 132352);
			g.setColor(0xffff00);
			int total = drawWrappedText(g,
					"\u041f\u043e\u0437\u0434\u0440\u0430\u0432\u043b\u044f\u0435\u043c \u043d\u0430\u043b\u0430\u0436\u0438\u0432\u0430\u043d\u0438\u0435 \u0443\u0441\u043f\u0435\u0448\u043do"
					+ resultText, --scrollY, rect, Graphics.TOP | Graphics.LEFT);
			if (-scrollY > total) {
				scrollY = rect[4];
			}
		}
	}

	/**
	 * Rebuilds shopRows from player.bagItems, and from player.storeItems as kind 1 only while the
	 * shop is the top menu, then clamps shopCursor to the new length. Hashtable enumeration order
	 * is unspecified, so rows may reorder between rebuilds. Keys must parse as integers.
	 */
	private static final void refreshShopRows() {
		Vector rows = new Vector();
		// the bag screen lists the store items too
		for (int kind = 0; kind < (menuId == MENU_SHOP ? 2 : 1); kind++)
		for (Enumeration e = (kind == 0 ? player.bagItems : player.storeItems).keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			Item item = (Item) (kind == 0 ? player.bagItems : player.storeItems).get(key);
			int cnt = item.values[2];
			// equipped items keep one back
			if (Integer.parseInt(key) == player.stats[20]
					|| Integer.parseInt(key) == player.stats[21]
					|| Integer.parseInt(key) == player.stats[22]
					|| Integer.parseInt(key) == player.stats[23]
					|| Integer.parseInt(key) == player.stats[24]) {
				// One unit stays with the equipped item, so a single equipped unit is left out and
				// three equipped units list as two.
				if (--cnt == 0) {
					continue;
				}
			}
			Vector row = new Vector();
			row.addElement(item.getName() + "X" + String.valueOf(cnt));
			// Sale price is half the item cost, using integer division.
			row.addElement(String.valueOf(item.getCost() / 2));
			row.addElement(item.getDesc());
			row.addElement(String.valueOf(item.getType()));
			row.addElement(key);
			row.addElement(String.valueOf(kind));
			row.addElement(String.valueOf(cnt));
			rows.addElement(row);
		}
		shopRows = toTable(rows);
		if (shopRows.length > 0 && shopCursor >= shopRows.length) {
			shopCursor = shopRows.length - 1;
		}
	}

	/**
	 * Creates a layout through GameMain.createLayout and stores it in GameMain.lootLayout, which
	 * drawLoot passes to drawOptionRow and which back in updateLoot clears with
	 * GameMain.clearLayouts.
	 */
	private static final void openLoot() {
		GameMain.lootLayout = GameMain.createLayout(29, 34, 117, 138, 1, GameMain.layoutStyle, 3);
		refreshLootRows();
	}

	/**
	 * Two confirmation overlays take priority over the list and share confirmState, whose cursor
	 * resets whenever one closes so the next opens on option 0. With no overlay, keys 4 and 8 pick
	 * the tab and 2 and 1 page through that tab's grid; confirm on a non-empty tab opens the use
	 * prompt for tab 0 or the other prompt for tab 1.
	 */
	private static final void updateLoot() {
		if (useConfirmOpen) {
			switch (readCursorInput(confirmState)) {
				case -2:
					useConfirmOpen = false;
					resetCursor(confirmState);
					break;
				case -1:
					switch (confirmState[CUR_TURN]) {
						case 0: {
							// Row text starts with the store key and a space, as refreshLootRows
							// builds it, so the leading number is the item id.
							int id = parseLeadingInt(categoryRows[0][cursorIndex(gridState[lootTab])][0]);
							player.useStoreItem(id);
							refreshLootRows();
							useConfirmOpen = false;
							resetCursor(confirmState);
							return;
						}
						case 1:
							useConfirmOpen = false;
							resetCursor(confirmState);
							return;
						default:
							return;
					}
			}
			return;
		}
		// Both answers of this prompt only close it.
		if (otherConfirmOpen) {
			switch (readCursorInput(confirmState)) {
				case -2:
					resetCursor(confirmState);
					otherConfirmOpen = false;
					break;
				case -1:
					switch (confirmState[CUR_TURN]) {
						case 0:
							otherConfirmOpen = false;
							resetCursor(confirmState);
							return;
						case 1:
							otherConfirmOpen = false;
							resetCursor(confirmState);
							return;
						default:
							return;
					}
			}
			return;
		}
		// The return value is ignored here; confirm and back come from moveCursor below.
		readCursorInput(lootTabState);
		lootTab = lootTabState[CUR_TURN];
		switch (moveCursor(gridState[lootTab])) {
			case -2:
				popMenu();
				GameMain.clearLayouts();
				pushMenu(MENU_CHARACTER);
				break;
			case -1:
				if (categoryRows[lootTab].length > 0) {
					if (lootTab == 0) {
						useConfirmOpen = true;
						break;
					}
					otherConfirmOpen = true;
				}
				break;
		}
	}

	private static final void drawLoot(Graphics g) {
		drawOptionRow(g, lootTabState, lootTabs, GameMain.lootLayout, true);
	}

	/**
	 * Splits player.storeItems into category 0 and category 1 rows, dropping other categories,
	 * then re-fits each tab's paged cursor to its new count.
	 */
	private static final void refreshLootRows() {
		Vector normalRows = new Vector();
		Vector otherRows = new Vector();
		for (Enumeration e = player.storeItems.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			Item item = (Item) player.storeItems.get(key);
			Vector row = new Vector();
			row.addElement(key + " " + item.getName());
			row.addElement(" X " + String.valueOf(item.values[2]));
			row.addElement(item.getDesc());
			short category = item.getCategory();
			if (category == 0) {
				normalRows.addElement(row);
				continue;
			}
			if (category == 1) {
				otherRows.addElement(row);
			}
		}
		categoryRows[0] = toTable(normalRows);
		categoryRows[1] = toTable(otherRows);
		updateScrollState(gridState[0], categoryRows[0].length);
		updateScrollState(gridState[1], categoryRows[1].length);
	}

	/**
	 * Rebuilds the shared buyItems catalog and sets the marquee home to the height of rectangle 5,
	 * the description box that drawSkills uses.
	 */
	private static final void openSkillMenu() {
		buyItems = Item.createAll(getPlayerType());
		scrollHome = scrollY = getSpriteFrames(131584)[5][4];
		refreshSkillRows();
	}

	/**
	 * One row per player.bankItems entry: name, one of two status labels chosen by whether
	 * values[2] is 0, and description.
	 */
	private static void refreshSkillRows() {
		Vector rows = new Vector();
		Item[] skills = player.bankItems;
		for (int i = 0; i < skills.length; i++) {
			Vector row = new Vector();
			row.addElement(" " + skills[i].getName());
			if (skills[i].values[2] == 0) {
				row.addElement("\u041e\u0431\u0449\u0435\u0441\u0442\u0432\u043e \u043d\u0435");
			} else {
				row.addElement("\u0423\u0436\u0435 \u0432\u043e \u0432\u043b\u0430\u0434\u0435\u043d\u0438\u0438");
			}
			row.addElement(skills[i].getDesc());
			rows.addElement(row);
		}
		skillRows = toTable(rows);
	}

	/**
	 * Inputs 2 and 1 wrap the cursor over all rows and restart the description marquee; back
	 * returns to the character menu.
	 */
	private static final void updateSkillList() {
		if (InputHandler.isPressed(2)) {
			skillCursor++;
			if (skillCursor == skillRows.length) {
				skillCursor = 0;
			}
			scrollY = scrollHome;
		}
		if (InputHandler.isPressed(1)) {
			skillCursor--;
			if (skillCursor < 0) {
				skillCursor = skillRows.length - 1;
			}
			scrollY = scrollHome;
		}
		if (InputHandler.isPressed(8192)) {
			popMenu();
			pushMenu(MENU_CHARACTER);
		}
	}

	/**
	 * Rectangles 0 and 1 are backgrounds, 2 to 4 are three row slots with the cursor's slot
	 * lighter, and 5 is the description box.
	 */
	private static final void drawSkills(Graphics g) {
		int[][] rects = getSpriteFrames(131584);
		int[] outer = rects[0];
		g.setColor(0x3E4785);
		g.fillRect(outer[1], outer[2], outer[3], outer[4]);
		int[] inner = rects[1];
		g.setColor(0x000000);
		g.fillRect(inner[1], inner[2], inner[3], inner[4]);
		drawFrame(g, 131584);
		for (int i = 0; i < 3; i++) {
			int[] area = rects[i + 2];
			g.setColor(0x68, 0x2C, 0x2C);
			if (skillCursor == i) {
				g.setColor(0x94, 0x78, 0x78);
			}
			g.fillRect(area[1], area[2], area[3], area[4]);
		}
		for (int i = skillScroll; i < skillRows.length; i++) {
			int[] area = rects[i + 2];
			g.setColor(0xffffff);
			g.drawString(skillRows[i][0], area[1] + area[3] / 2, area[2] + area[4], Graphics.BOTTOM | Graphics.HCENTER);
		}
		int[] desc = rects[5];
		g.setColor(0x68, 0x2C, 0x2C);
		g.fillRect(desc[1], desc[2], desc[3], desc[4]);
		g.setColor(0xffffff);
		// Description marquee for the selected skill, reset to the box height once it has scrolled
		// past.
		int total = drawWrappedText(g, skillRows[skillCursor][2], --scrollY, desc, Graphics.TOP | Graphics.LEFT);
		if (-scrollY > total) {
			scrollY = desc[4];
		}
	}

	private static byte getPlayerType() {
		return GameMain.itemClass;
	}

	private static final void openStatus() {
		cursorPos = 0;
		scrollOffset = 0;
		buyItems = Item.createAll(getPlayerType());
		refreshBuyRows();
	}

	/**
	 * Lists buyItems from last to first, so buyRows[i] is buyItems[length - 1 - i], which is how
	 * updateStatus maps the cursor back. Price is cost scaled by priceFactor percent: cost 250 at
	 * 80 gives 200. Column 3 holds values[3] as the item type.
	 */
	private static void refreshBuyRows() {
		Vector rows = new Vector();
		for (int i = buyItems.length - 1; i >= 0; i--) {
			String key = String.valueOf(buyItems[i].values[3]);
			buyItems[i].getValue(2);
			Vector row = new Vector();
			row.addElement(buyItems[i].getName());
			row.addElement(String.valueOf(buyItems[i].getCost() * priceFactor / 100));
			row.addElement(buyItems[i].getDesc());
			row.addElement(key);
			rows.addElement(row);
		}
		buyRows = toTable(rows);
	}

	public static final String[] toStringArray(Vector v) {
		String[] row = new String[v.size()];
		for (int i = 0; i < row.length; i++) {
			row[i] = (String) v.elementAt(i);
		}
		return row;
	}

	/**
	 * Copies each inner Vector into a row, then empties the outer Vector.
	 */
	public static final String[][] toTable(Vector v) {
		String[][] table = new String[v.size()][];
		for (int i = 0; i < table.length; i++) {
			table[i] = toStringArray((Vector) v.elementAt(i));
		}
		v.removeAllElements();
		return table;
	}

	/**
	 * Parses the digits before the first space, so "12 Name" gives 12; a non-numeric prefix is
	 * logged and yields 0. A string with no space makes substring throw, and that exception is not
	 * caught here.
	 */
	private static int parseLeadingInt(String s) {
		try {
			return Integer.parseInt(s.substring(0, s.indexOf(" ")), 10);
		}
		catch (NumberFormatException nfe) {
			nfe.printStackTrace();
			return 0;
		}
	}

	/**
	 * Reads three equipped ids from stats[21] to stats[23]. A negative id is an empty slot and
	 * gets an empty name; otherwise the name comes from player.findBagItem, which must find the
	 * item.
	 */
	private static final void loadEquippedNames() {
		equippedIds[0] = GameMain.player.stats[21];
		equippedIds[1] = GameMain.player.stats[22];
		equippedIds[2] = GameMain.player.stats[23];
		for (int i = 0; i < equippedIds.length; i++) {
			if (equippedIds[i] >= 0) {
				Item item = GameMain.player.findBagItem(equippedIds[i]);
				equippedNames[i] = item.getName();
			} else {
				equippedNames[i] = "";
			}
		}
	}

	/**
	 * With the dialog open, confirm on the left buys the selected catalog item and on the right
	 * equips the selected bag row, while back closes the dialog. Otherwise 1 and 2 move the
	 * focused list in a five-row window, 4 or 8 toggle focus, confirm opens the dialog, and back
	 * leaves to the previous scene.
	 */
	private static void updateStatus() {
		if (dialogOpen) {
			switch (focusArea) {
				case INFO_LEFT: {
					if (InputHandler.isPressed(20480)) {
						dialogOpen = false;
						// Price comes from column 1 of buyRows: with 100 in stats[12] and a price
						// of 120 the result is -20, so the dialog closes without a purchase.
						int gold = player.stats[12] - Integer.parseInt(buyRows[cursorPos][1]);
						if (gold < 0) {
							break;
						}
						player.stats[12] = (short) gold;
						int type = Integer.parseInt(buyRows[cursorPos][3]);
						// Bits 12 to 15 of the type choose the kind: 4101 (0x1005) is kind 1 and
						// is used at once, while 4096 is also kind 1 but is only added.
						int kind = type >> 12 & 0xf;
						if (kind == 0) {
							// The cursor maps back to buyItems in reverse, matching
							// refreshBuyRows.
							player.addItem(buyItems[buyItems.length - 1 - cursorPos]);
							player.equipItem(type);
							loadEquippedNames();
							refreshShopRows();
						} else if (kind == 1) {
							player.addSpecialItem(buyItems[buyItems.length - 1 - cursorPos]);
							if (type != 4096) {
								player.useStoreItem(type);
							}
						}
						purchased = true;
					}
					break;
				}
				case INFO_RIGHT: {
					if (shopRows.length > 0 && InputHandler.isPressed(20480)) {
						dialogOpen = false;
						player.equipItem(Integer.parseInt(shopRows[shopCursor][4]));
						loadEquippedNames();
						refreshShopRows();
					}
					break;
				}
			}
			if (InputHandler.isPressed(8192)) {
				dialogOpen = false;
			}
			return;
		}
		switch (focusArea) {
			case INFO_LEFT: {
				if (InputHandler.isPressed(1) && cursorPos > 0) {
					cursorPos--;
					if (cursorPos - scrollOffset < 0) {
						scrollOffset--;
					}
				}
				if (InputHandler.isPressed(2) && cursorPos < buyRows.length - 1) {
					cursorPos++;
					// Keeps the cursor inside a five-row window: the scroll advances once the
					// cursor is five rows past it.
					if (cursorPos - scrollOffset >= 5) {
						scrollOffset++;
					}
				}
				break;
			}
			case INFO_RIGHT: {
				if (InputHandler.isPressed(1) && shopCursor > 0) {
					shopCursor--;
					if (shopCursor - shopScroll < 0) {
						shopScroll--;
					}
				}
				if (InputHandler.isPressed(2) && shopCursor < shopRows.length - 1) {
					shopCursor++;
					if (shopCursor - shopScroll >= 5) {
						shopScroll++;
					}
				}
				break;
			}
		}
		if (InputHandler.isPressed(4) || InputHandler.isPressed(8)) {
			focusArea = focusArea == INFO_RIGHT ? INFO_LEFT : INFO_RIGHT;
		}
		if (InputHandler.isPressed(20480)) {
			dialogOpen = true;
		}
		if (InputHandler.isPressed(8192)) {
			popMenu();
			GameMain.setScene(GameMain.previousScene);
		}
	}

	/**
	 * Draws panel 0, four stat numbers, three equipped names as scrolling fields, and the focused
	 * list of up to five rows with a scroll bar. The selected row and its description use
	 * drawField, so their scroll offsets persist in nameScroll and descScroll between frames. The
	 * dialog for the current focus is drawn last, on top.
	 */
	private static void drawStatus(Graphics g) {
		drawPanel(g, 0);
		g.setColor(0x000000);
		short[] field = UiRenderer.getRect(0, 20);
		GameMain.drawText(g, GameMain.player.stats[12] + "", GameMain.textColor, field[0] + field[2], field[1], 5, 8);
		field = UiRenderer.getRect(0, 21);
		GameMain.drawText(g, GameMain.player.stats[1] + "", GameMain.textColor, field[0] + field[2], field[1], 5, 8);
		field = UiRenderer.getRect(0, 22);
		GameMain.drawText(g, GameMain.player.stats[4] + "/" + GameMain.player.stats[5], GameMain.textColor, field[0] + field[2], field[1], 5, 8);
		field = UiRenderer.getRect(0, 23);
		GameMain.drawText(g, GameMain.player.stats[2] + "", GameMain.textColor, field[0] + field[2], field[1], 5, 8);
		short boxWidth = UiRenderer.getTextWidth(0, 8);
		helmetNameScroll = UiRenderer.drawField(g, equippedNames[1], 0, 8, boxWidth, 0, -1, helmetNameScroll);
		boxWidth = UiRenderer.getTextWidth(0, 9);
		armorNameScroll = UiRenderer.drawField(g, equippedNames[0], 0, 9, boxWidth, 0, -1, armorNameScroll);
		boxWidth = UiRenderer.getTextWidth(0, 10);
		bootsNameScroll = UiRenderer.drawField(g, equippedNames[2], 0, 10, boxWidth, 0, -1, bootsNameScroll);
		switch (focusArea) {
			case INFO_LEFT: {
				UiRenderer.drawBox(g, 0, 26, new short[] {0, 0});
				if (buyRows.length > 0) {
					for (int r = 0; r < 5; r++) {
						if (r < buyRows.length) {
							UiRenderer.getRect(0, 18);
							boxWidth = UiRenderer.getTextWidth(0, 13 + r);
							if (scrollOffset + r == cursorPos) {
								nameScroll = UiRenderer.drawField(g, buyRows[scrollOffset + r][0], 0, 13 + r, boxWidth, 0xff0000, -1, nameScroll);
								descScroll = UiRenderer.drawField(g, buyRows[scrollOffset + r][2], 0, 18, boxWidth, 0xff0000, -1, descScroll);
							} else {
								UiRenderer.drawLabel(g, buyRows[scrollOffset + r][0], 0, 13 + r, boxWidth, 0, -1);
							}
						}
					}
					field = UiRenderer.getRect(0, 11);
					// Scroll bar thumb: its top sits at height × scrollOffset / rows and its
					// length is height × 5 / rows. With 20 rows, a height of 100 and an offset of
					// 5, the top is 27 below the field and the length is 22.
					g.setColor(0x00FFFF);
					g.fillRect(field[0] + 2, field[1] + field[3] * scrollOffset / buyRows.length + 2, field[2] - 3,
							field[3] * 5 / buyRows.length - 3);
				}
				break;
			}
			case INFO_RIGHT: {
				UiRenderer.drawBox(g, 0, 27, new short[] {0, 0});
				if (shopRows.length > 0) {
					for (int r = 0; r < 5; r++) {
						if (shopScroll + r < shopRows.length) {
							UiRenderer.getRect(0, 18);
							boxWidth = UiRenderer.getTextWidth(0, 13 + r);
							if (shopScroll + r == shopCursor) {
								nameScroll = UiRenderer.drawField(g, shopRows[shopScroll + r][0], 0, 13 + r, boxWidth, 0xff0000, -1, nameScroll);
								descScroll = UiRenderer.drawField(g, shopRows[shopScroll + r][2], 0, 18, boxWidth, 0xff0000, -1, descScroll);
							} else {
								UiRenderer.drawLabel(g, shopRows[shopScroll + r][0], 0, 13 + r, boxWidth, 0, -1);
							}
						}
					}
					field = UiRenderer.getRect(0, 11);
					g.setColor(0x00FFFF);
					g.fillRect(field[0] + 2, field[1] + field[3] * shopScroll / shopRows.length + 2, field[2] - 3,
							field[3] * 5 / shopRows.length - 3);
				}
				break;
			}
		}
		if (dialogOpen) {
			switch (focusArea) {
				case INFO_LEFT: {
					drawBuyDialog(g);
					break;
				}
				case INFO_RIGHT: {
					drawEquipDialog(g);
					break;
				}
			}
		}
	}

	/**
	 * Shows the selected catalog price from column 1 after a fixed label.
	 */
	private static void drawBuyDialog(Graphics g) {
		drawPanel(g, 1);
		short boxWidth = UiRenderer.getTextWidth(1, 2);
		UiRenderer.drawLabel(g, "\u0426\u0435\u043d\u0430" + buyRows[cursorPos][1], 1, 2, boxWidth, 0xffffff, 0);
	}

	/**
	 * Draws every row of the given UiRenderer panel in order.
	 */
	private static void drawPanel(Graphics g, int panel) {
		for (int i = 0; i < UiRenderer.rowRects[panel].length; i++) {
			UiRenderer.drawRow(g, panel, i);
		}
	}

	private static void drawEquipDialog(Graphics g) {
		drawPanel(g, 2);
	}
}
