/*
 * Holds a fixed layout of three panels as parallel tables, where rects, colors and captions share
 * one index by panel and rect, and draws from them with MIDP Graphics. drawRow fills a rect in its
 * colour and writes its caption in white. drawLabel and drawField write text 2 pixels in from a
 * rect's left edge, and drawBox outlines a rect moved by an offset. Every method takes a panel and
 * a rect index and only reads the tables.
 */
import javax.microedition.lcdui.Graphics;

// The layout of the equipment screen (MenuController.drawStatus): panel 0 the screen,
// 1 the price dialog, 2 the confirm dialog. Each rect is x, y, w, h with its fill colour
// and, for a caption, its text.
public class UiRenderer {
    /**
     * A rect's index also picks its entry in colors and captions, so the three tables must keep
     * equal lengths: panel 0 has 28 entries, panel 1 three and panel 2 two.
     */
    private static final short[][][] rects = {
        {
            {0, 0, 176, 208}, {0, 0, 176, 16}, {2, 18, 40, 12}, {2, 31, 40, 12}, {2, 44, 40, 12},
            {90, 18, 40, 12}, {90, 31, 40, 12}, {90, 44, 40, 12}, {42, 31, 46, 12}, {42, 18, 46, 12},
            {42, 44, 46, 12}, {164, 88, 10, 75}, {2, 88, 160, 75}, {4, 90, 156, 14}, {4, 104, 156, 14},
            {4, 118, 156, 14}, {4, 132, 156, 14}, {4, 146, 156, 14}, {2, 166, 172, 14}, {90, 57, 40, 12},
            {130, 18, 44, 12}, {130, 31, 44, 12}, {130, 44, 44, 12}, {130, 57, 44, 12}, {2, 72, 84, 14},
            {90, 72, 84, 14}, {2, 72, 84, 14}, {90, 72, 84, 14}
        },
        {
            {30, 80, 116, 40}, {30, 80, 116, 14}, {34, 98, 108, 14}
        },
        {
            {30, 80, 116, 40}, {30, 80, 116, 14}
        }
    };
    private static final int[][] colors = {
        {
            0x202040, 0x3E4785, 0x202040, 0x202040, 0x202040, 0x202040, 0x202040, 0x202040, 0xC0C0E0, 0xC0C0E0,
            0xC0C0E0, 0x404060, 0x101030, 0xC0C0E0, 0xC0C0E0, 0xC0C0E0, 0xC0C0E0, 0xC0C0E0, 0x682C2C, 0x202040,
            0x202040, 0x202040, 0x202040, 0x202040, 0x3E4785, 0x3E4785, 0xFFFF00, 0xFFFF00
        },
        {0x3E4785, 0x682C2C, 0x3E4785},
        {0x3E4785, 0x682C2C}
    };
    private static final String[][] captions = {
        {
            null, "\u0421\u043d\u0430\u0440\u044f\u0436\u0435\u043d\u0438\u0435", "\u0411\u0440\u043e\u043d\u044f",
            "\u0428\u043b\u0435\u043c", "\u0421\u0430\u043f\u043e\u0433\u0438", "\u0417\u043e\u043b\u043e\u0442\u043e",
            "\u0410\u0442\u0430\u043a\u0430", "\u0416\u0438\u0437\u043d\u044c", null, null, null, null, null, null,
            null, null, null, null, null, "\u0417\u0430\u0449\u0438\u0442\u0430", null, null, null, null,
            "\u041c\u0430\u0433\u0430\u0437\u0438\u043d", "\u0421\u0443\u043c\u043a\u0430", null, null
        },
        {null, "\u041a\u0443\u043f\u0438\u0442\u044c?", null},
        {null, "\u041d\u0430\u0434\u0435\u0442\u044c?"}
    };
    // by panel, the rects that are drawn as its rows
    public static final short[][] rowRects = {
        {0, 1, 2, 3, 4, 5, 6, 7, 19, 8, 9, 10, 20, 21, 22, 23, 24, 25, 12, 13, 14, 15, 16, 17, 11, 18},
        {0, 1},
        {0, 1}
    };

    /**
     * Returns the table's own array, not a copy, so a change made to it alters the layout for
     * every later draw.
     */
    public static short[] getRect(int panel, int i) {
        return rects[panel][i];
    }

    // the width that text has in the rect
    public static short getTextWidth(int panel, int i) {
        // Leaves 2 pixels on each side. For the rect {2, 18, 40, 12} it gives 36, the span from
        // the text's inset x of 4 to 2 pixels short of the right edge.
        return (short) (rects[panel][i][2] - 4);
    }

    // draws text that scrolls through the rect; returns the new scroll offset
    public static int drawField(Graphics g, String text, int panel, int i, int width, int color, int shadow, int scroll) {
        // Only the colour is set here. The text starts 2 pixels in at the rect's top with the
        // rect's height r[3], and the caller keeps the scroll state: it passes the offset in and
        // stores the value returned.
        short[] r = rects[panel][i];
        g.setColor(color);
        return GameUtil.drawScrollingText(g, text, r[0] + 2, r[1], width, r[3], scroll);
    }

    // draws text in the rect, with a shadow of the colour given (-1 none)
    public static void drawLabel(Graphics g, String text, int panel, int i, int width, int color, int shadow) {
        short[] r = rects[panel][i];
        // The clip starts at the rect's left edge and spans width + 2, so text drawn from the
        // 2-pixel inset is cut after width pixels; the clip takes the rect's height.
        g.setClip(r[0], r[1], width + 2, r[3]);
        // The shadow is drawn first, one pixel right and down, so the text drawn after it lies on
        // top.
        if (shadow != -1) {
            g.setColor(shadow);
            g.drawString(text, r[0] + 3, r[1] + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
        g.drawString(text, r[0] + 2, r[1], Graphics.TOP | Graphics.LEFT);
        // Resets the clip to the full 176 by 208 screen, the size of panel 0's first rect, not to
        // any clip the caller had set.
        g.setClip(0, 0, 176, 208);
    }

    public static void drawBox(Graphics g, int panel, int i, short[] offset) {
        short[] r = rects[panel][i];
        g.setColor(colors[panel][i]);
        // drawRect covers width + 1 by height + 1 pixels, so subtracting 1 makes the outline
        // exactly w by h; the offset only moves it.
        g.drawRect(r[0] + offset[0], r[1] + offset[1], r[2] - 1, r[3] - 1);
    }

    public static void drawRow(Graphics g, int panel, int row) {
        // row is a position in rowRects, not a rect index: row 8 of panel 0 draws rect 19. Rects
        // 26 and 27 are in no row list, so drawRow never fills them.
        int i = rowRects[panel][row];
        short[] r = rects[panel][i];
        g.setColor(colors[panel][i]);
        g.fillRect(r[0], r[1], r[2], r[3]);
        if (captions[panel][i] != null) {
            g.setColor(0xffffff);
            // Captions get no clip and are drawn over the fill; a rect whose caption is null is
            // only filled.
            g.drawString(captions[panel][i], r[0] + 2, r[1], Graphics.TOP | Graphics.LEFT);
        }
    }
}
