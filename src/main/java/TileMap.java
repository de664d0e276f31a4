/*
 * Loads one map and its tile banks from a packed classpath resource, keeps its three per-cell
 * layers in static arrays, and renders them into an off-screen buffer that wraps in both
 * directions. loadMap fills the layer arrays, the lookup tables of the two banks and the tileSets
 * array. It loads only tile sets not already present and releases the ones the new map no longer
 * lists. updateViewport turns a pixel scroll position into a tile window and calls redrawRegion
 * only for cells that entered it, and paint copies the matching part of the buffer to the screen
 * in up to four clipped pieces. createBuffer must run before any drawing, and setTile records each
 * change in editLog before writing it.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap{
    
    /**
     * Size in pixels of the wrapping buffer; createBuffer sets 192 by 240, which is room for 12
     * columns by 15 rows of 16-pixel tiles.
     */
    public static int bufferWidth;
    public static int bufferHeight;
    /**
     * Off-screen image that redrawRegion draws into and paint copies out of; it stays null until
     * createBuffer runs.
     */
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    
    /**
     * Map size in pixels, computed in loadMap as mapCols times tileWidth and mapRows times
     * tileHeight.
     */
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    /**
     * Map size in cells; both are read as unsigned bytes, so they range from 0 to 255, and
     * unloadMap resets them to 0.
     */
    public static int mapCols;
    public static int mapRows;
    /**
     * Number of layers redrawRegion visits per cell, matching the three indices LAYER_BASE,
     * LAYER_OVERLAY and LAYER_FLAGS.
     */
    public static int layerCount = 3;
    /**
     * Row-major per-cell layer data with one byte per cell at index row * mapCols + col; in the
     * two tile layers, -1 means no tile.
     */
    public static byte[] baseLayerTiles;
    public static byte[] overlayLayerTiles;
    public static byte[] tileFlags;
    /**
     * Inclusive tile-column and tile-row range currently drawn into the buffer; updateViewport
     * compares against it to find which cells are new.
     */
    public static int viewLeft;
    public static int viewRight;
    public static int viewTop;
    public static int viewBottom;
    /**
     * Loaded tile sets indexed by set number. It must already be allocated with
     * GameMain.tileSetCount entries before loadMap runs, and null entries are skipped when
     * drawing.
     */
    public static TileSet[] tileSets;
    /**
     * Bit mask of loaded tile sets: set number n is bit n % 64 of word n / 64.
     */
    public static long[] loadedSets;
    /**
     * Base bank data from loadMap: the tile-set ids it needs, a link list per id, and byte pairs
     * for image refs (set index, frame) and image params (ref index, transform).
     */
    private static byte tileIdCount;
    private static short[] tileIds;
    private static short[][] tileIdLinks;
    private static byte[] baseTileImageRefs;
    private static byte[] baseTileImageParams;
    /**
     * Same layout as the base bank fields, read from the overlay bank.
     */
    private static byte overlayIdCount;
    private static short[] overlayIds;
    private static short[][] overlayIdLinks;
    private static byte[] overlayTileImageRefs;
    private static byte[] overlayTileImageParams;
    public static byte tileWidth;
    public static byte tileHeight;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static byte LAYER_BASE = 0;
    public static byte LAYER_OVERLAY = 1;
    public static byte LAYER_FLAGS = 2;
    public static boolean wrapEnabled = true;
    public static boolean zoomed = false;
    public static int zoomWidth = 288;
    public static int zoomHeight = 368;
    /**
     * High-bit part (value & 240) of the flags byte last read in range by getTileFlags; calls
     * outside the map leave it unchanged.
     */
    public static int currentFlagBits;
    /**
     * Undo records of four ints per edit: layer, column, row and the previous byte; editLogSize
     * counts used ints, not edits.
     */
    public static int editLog[] = new int[1000];
    public static int editLogSize;

    /**
     * Reads map number mapIndex and its banks from /bin/map.bin in one forward pass, so each
     * section must be read or skipped in file order. Any exception, including an out-of-range
     * index or a short file, is caught and printed, and the static fields keep whatever was set
     * before the failure.
     */
    public static void loadMap(int mapIndex)
    {
        Object temp = null;

        try
        {
            if (loadedSets == null)
            {
                // Allocates one bit per tile set on the first call only, so the mask carries over
                // between maps and already loaded sets can be reused.
                loadedSets = new long[GameMain.tileSetCount / 64 + 1];
            }

            // one bit per tile set: needed by this map, to release, to load
            long[] requiredSets = new long[loadedSets.length];
            long[] releasedSets = new long[loadedSets.length];
            long[] addedSets = new long[loadedSets.length];
            InputStream input = "".getClass().getResourceAsStream("/bin/map.bin");
            DataInputStream stream = new DataInputStream(input);
            // A leading table of N+1 ints whose values are read only to move past them.
            int[] headerOffsets = new int[stream.readByte() + 1];

            for (int i = 0; i < headerOffsets.length; ++i)
            {
                headerOffsets[i] = stream.readInt();
            }

            // Offsets of each map record from the end of this table; an extra final entry marks
            // the end of the last record, so mapCount + 1 values are read.
            byte mapCount = stream.readByte();
            int[] mapOffsets = new int[mapCount + 1];

            for (int i = 0; i < mapOffsets.length; ++i)
            {
                mapOffsets[i] = stream.readInt();
            }

            // After the skip the stream sits at the start of record mapIndex; mapIndex must be
            // below mapCount or the later offset lookups fail.
            stream.skip(mapOffsets[mapIndex]);
            // Masking reads the dimensions as unsigned, so 200 stored as byte -56 gives 200
            // columns.
            mapCols = (short)(stream.readByte() & 255);
            mapRows = (short)(stream.readByte() & 255);
            tileWidth = stream.readByte();
            tileHeight = stream.readByte();
            mapPixelWidth = (short)(mapCols * tileWidth);
            mapPixelHeight = (short)(mapRows * tileHeight);
            byte baseBankIndex = stream.readByte();
            byte overlayBankIndex = stream.readByte();
            baseLayerTiles = new byte[mapCols * mapRows];
            stream.readFully(baseLayerTiles);
            overlayLayerTiles = new byte[mapCols * mapRows];
            stream.readFully(overlayLayerTiles);
            tileFlags = new byte[mapCols * mapRows];
            stream.readFully(tileFlags);

            // Rewrites some flag codes from the file into the values the rest of the class reads,
            // and the second chain tests the already rewritten value. For example, 20 becomes
            // -122, which is byte 0x86, so getTileFlags returns 6 and sets currentFlagBits to 128;
            // 12 becomes 10 and 15 becomes 1. Codes not listed stay as read.
            for (int i = 0; i < tileFlags.length; ++i)
            {
                if (tileFlags[i] == 6)
                {
                    tileFlags[i] = 6;
                }
                else if (tileFlags[i] == 5)
                {
                    tileFlags[i] = 5;
                }
                else if (tileFlags[i] == 4)
                {
                    tileFlags[i] = 4;
                }
                else if (tileFlags[i] == 20)
                {
                    tileFlags[i] = -122;
                }
                else if (tileFlags[i] == 21)
                {
                    tileFlags[i] = -123;
                }
                else if (tileFlags[i] == 22)
                {
                    tileFlags[i] = -124;
                }

                if (tileFlags[i] == 9)
                {
                    tileFlags[i] = 9;
                }
                else if (tileFlags[i] == 8)
                {
                    tileFlags[i] = 8;
                }
                else if (tileFlags[i] == 17)
                {
                    tileFlags[i] = -119;
                }
                else if (tileFlags[i] == 18)
                {
                    tileFlags[i] = -120;
                }
                else if (tileFlags[i] == 0)
                {
                    tileFlags[i] = 0;
                }
                else if (tileFlags[i] == 12)
                {
                    tileFlags[i] = 10;
                }
                else if (tileFlags[i] == 15)
                {
                    tileFlags[i] = 1;
                }
                else if (tileFlags[i] == 7)
                {
                    tileFlags[i] = 7;
                }
            }

            // Skips the records after this map. It assumes the record just read is exactly
            // mapOffsets[mapIndex + 1] - mapOffsets[mapIndex] bytes long; otherwise every later
            // read is misaligned.
            stream.skip(mapOffsets[mapCount] - mapOffsets[mapIndex + 1]);
            int baseBankCount = stream.readByte() & 255;
            int[] baseBankOffsets = new int[baseBankCount + 1];

            for (int i = 0; i < baseBankOffsets.length; ++i)
            {
                baseBankOffsets[i] = stream.readInt();
            }

            stream.skip(baseBankOffsets[baseBankIndex]);
            // The count is read as a signed byte, so a bank can list at most 127 ids; a larger
            // stored count turns negative and the array creation throws.
            tileIdCount = stream.readByte();
            tileIds = new short[tileIdCount];
            tileIdLinks = new short[tileIdCount][];

            for (int i = 0; i < tileIdCount; ++i)
            {
                tileIds[i] = stream.readShort();
                // Marks each id's tile set as needed; for id 70 that is bit 6 of word 1. Ids must
                // be below 64 * loadedSets.length.
                requiredSets[tileIds[i] / 64] |= 1L << (tileIds[i] % 64);
            }

            for (int i = 0; i < tileIdCount; ++i)
            {
                short linkCount = stream.readShort();
                tileIdLinks[i] = new short[linkCount];

                for (int j = 0; j < linkCount; ++j)
                {
                    tileIdLinks[i][j] = stream.readShort();
                }
            }

            // Stored counts are of byte pairs, so a count of 5 reads 10 bytes.
            baseTileImageRefs = new byte[(stream.readByte() & 255) << 1];
            stream.readFully(baseTileImageRefs);
            baseTileImageParams = new byte[(stream.readByte() & 255) << 1];
            stream.readFully(baseTileImageParams);
            // Moves from the end of the chosen bank to the end of the base bank section, with the
            // same exact-length assumption as for map records.
            stream.skip(baseBankOffsets[baseBankCount] - baseBankOffsets[baseBankIndex + 1]);
            int overlayBankCount = stream.readByte() & 255;
            int[] overlayBankOffsets = new int[overlayBankCount + 1];

            for (int i = 0; i < overlayBankOffsets.length; ++i)
            {
                overlayBankOffsets[i] = stream.readInt();
            }

            // Same layout as the base bank section; its ids are merged into the same requiredSets
            // mask.
            stream.skip(overlayBankOffsets[overlayBankIndex]);
            overlayIdCount = stream.readByte();
            overlayIds = new short[overlayIdCount];
            overlayIdLinks = new short[overlayIdCount][];

            for (int i = 0; i < overlayIdCount; ++i)
            {
                overlayIds[i] = stream.readShort();
                requiredSets[overlayIds[i] / 64] |= 1L << (overlayIds[i] % 64);
            }

            for (int i = 0; i < overlayIdCount; ++i)
            {
                short linkCount = stream.readShort();
                overlayIdLinks[i] = new short[linkCount];

                for (int j = 0; j < linkCount; ++j)
                {
                    overlayIdLinks[i][j] = stream.readShort();
                }
            }

            overlayTileImageRefs = new byte[(stream.readByte() & 255) << 1];
            stream.readFully(overlayTileImageRefs);
            overlayTileImageParams = new byte[(stream.readByte() & 255) << 1];
            stream.readFully(overlayTileImageParams);
            stream.skip(overlayBankOffsets[overlayBankCount] - overlayBankOffsets[overlayBankIndex + 1]);
            // Start offsets of each tile-set record, used only to compute skip lengths for sets
            // that are not loaded.
            int[] setOffsets = new int[GameMain.tileSetCount + 1];

            for (int i = 0; i < setOffsets.length; ++i)
            {
                setOffsets[i] = stream.readInt();
            }

            // Per word, released keeps bits that are loaded but not required, and added keeps bits
            // that are required but not loaded; afterwards loadedSets equals requiredSets.
            // Example: loaded 0110 and required 0011 give released 0100, added 0001 and loaded
            // 0011.
            for (int i = 0; i < loadedSets.length; ++i)
            {
                releasedSets[i] = (loadedSets[i] ^ requiredSets[i]) & loadedSets[i];
                addedSets[i] = (loadedSets[i] ^ requiredSets[i]) & requiredSets[i];
                loadedSets[i] |= addedSets[i];
                loadedSets[i] &= ~releasedSets[i];
            }

            // Sets dropped by the new map are released before any new set is read from the stream.
            for (int i = 0; i < GameMain.tileSetCount; ++i)
            {
                if ((releasedSets[i / 64] & 1L << (i % 64)) != 0L)
                {
                    tileSets[i].release();
                }
            }

            // Walks every set in index order because set records follow one another in the stream.
            // TileSet.load must consume exactly one record, and sets that are already loaded or
            // not needed are skipped by their offset difference.
            for (int i = 0; i < GameMain.tileSetCount; ++i)
            {
                if ((addedSets[i / 64] & 1L << (i % 64)) != 0L)
                {
                    tileSets[i] = TileSet.load(stream);
                }
                else
                {
                    stream.skip(setOffsets[i + 1] - setOffsets[i]);
                }
            }

            stream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Clears the map's layers and bank tables, so afterwards getTileFlags returns 0 everywhere and
     * redrawRegion draws nothing. With releaseTileSets true it also releases and nulls each tile
     * set still held.
     */
    public static void unloadMap(boolean releaseTileSets)
    {
        mapCols = 0;
        mapRows = 0;
        baseLayerTiles = null;
        overlayLayerTiles = null;
        tileFlags = null;
        tileIds = null;
        baseTileImageRefs = null;
        baseTileImageParams = null;
        tileIdCount = 0;
        overlayIds = null;
        overlayTileImageRefs = null;
        overlayTileImageParams = null;
        overlayIdCount = 0;

        if (releaseTileSets)
        {
            for (int i = 0; i < tileSets.length; ++i)
            {
                if (tileSets[i] != null)
                {
                    tileSets[i].release();
                    tileSets[i] = null;
                }
            }
        }

        // Only a request to the VM to collect the dropped arrays.
        System.gc();
    }

    /**
     * 192 by 240 holds exactly the 12 by 15 cells of one updateViewport window, so each window
     * cell has its own slot. The 176 by 208 area that paint shows needs 12 columns whenever the
     * scroll is not a multiple of 16.
     */
    public static void createBuffer()
    {
        bufferWidth = 192;
        bufferHeight = 240;
        bufferImage = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = bufferImage.getGraphics();
    }

    /**
     * Turns a pixel scroll position into a 12-column by 15-row tile window and brings the buffer
     * up to date for it. With force, the whole window is redrawn and stored first, so the
     * difference checks below find nothing to do; otherwise only the columns and rows that
     * scrolled in are drawn. Does nothing while AppState.debugMapView is set.
     */
    public static void updateViewport(int x, int y, boolean force)
    {
        if (AppState.debugMapView)
        {
            return;
        }
        else
        {
            // In zoomed mode the position is rescaled by the screen, map and zoom sizes before it
            // is converted to tiles.
            if (zoomed)
            {
                x = x * 176 / mapPixelWidth / zoomWidth;
                y = y * 208 / mapPixelHeight / zoomHeight;
            }

            int left = x / 16;
            int right = left + 11;
            int top = y / 16;
            int bottom = top + 13 + 1;

            if (force)
            {
                redrawRegion(left, top, right, bottom);
                viewLeft = left;
                viewTop = top;
                viewRight = right;
                viewBottom = bottom;
            }

            int from;
            int to;

            // redraw only the columns and rows that scrolled into view
            if (viewLeft != left || viewRight != right)
            {
                // Example: moving from columns 3..14 to 4..15 redraws only column 15, which lands
                // at buffer x 15 * 16 % 192 = 48, the slot column 3 held. A larger jump redraws
                // every column from the old right edge + 1 up to the new right edge, which covers
                // the whole new window.
                if (viewLeft < left)
                {
                    from = viewRight + 1;
                    to = right;
                }
                else
                {
                    from = left;
                    to = viewLeft - 1;
                }

                // Drawn over the new row range, so on a diagonal move the new corner cells are
                // covered here; the row pass below then uses the updated column range.
                redrawRegion(from, top, to, bottom);
                viewLeft = left;
                viewRight = right;
            }

            // Same rule for rows; the window is 15 rows tall, from top through top + 14.
            if (viewTop != top || viewBottom != bottom)
            {
                if (viewTop < top)
                {
                    from = viewBottom + 1;
                    to = bottom;
                }
                else
                {
                    from = top;
                    to = viewTop - 1;
                }

                redrawRegion(left, from, right, to);
                viewTop = top;
                viewBottom = bottom;
            }

        }
    }

    /**
     * Draws each cell of the inclusive tile rectangle into the buffer, layer by layer, at its
     * wrapped buffer position, after clamping the rectangle to the map. An empty map with 0
     * columns leaves right at -1, so nothing is drawn.
     */
    public static void redrawRegion(int left, int top, int right, int bottom)
    {
        int tile = 0;

        if (left < 0)
        {
            left = 0;
        }

        if (top < 0)
        {
            top = 0;
        }

        if (right >= mapCols)
        {
            right = mapCols - 1;
        }

        if (bottom >= mapRows)
        {
            bottom = mapRows - 1;
        }

        byte anchor = Graphics.TOP | Graphics.LEFT;
        // the buffer wraps around in both directions
        int drawY = top * 16 % bufferHeight;

        for (int row = top; row <= bottom; ++row)
        {
            // A cell in column c is drawn at x = c * 16 % 192, so column 13 goes to x 16.
            int drawX = left * 16 % bufferWidth;

            for (int col = left; col <= right; ++col)
            {
                for (int layer = 0; layer < layerCount; ++layer)
                {
                    int cell = mapCols * row + col;

                    if (layer == LAYER_BASE)
                    {
                        tile = baseLayerTiles[cell];

                        // Only -1 means empty; other negative bytes are indexes 128 to 254, so
                        // byte -2 becomes 254.
                        if (tile < -1)
                        {
                            tile &= 255;
                        }
                    }
                    else if (layer == LAYER_OVERLAY)
                    {
                        tile = overlayLayerTiles[cell];

                        if (tile < -1)
                        {
                            tile &= 255;
                        }
                    }
                    else if (layer == LAYER_FLAGS)
                    {
                        // Also updates currentFlagBits as a side effect; the returned value is
                        // never negative, so the flags layer always reaches the drawing step.
                        tile = getTileFlags(col, row);
                    }

                    if (tile >= 0)
                    {
                        if (layer == LAYER_BASE)
                        {
                            try
                            {
                                // Two lookups: params at tile * 2 give a ref index and a
                                // transform, and refs at refIndex * 2 give the tile set and frame.
                                // For tile 3 with params[6] = 5, the set and frame come from
                                // refs[10] and refs[11].
                                int refIndex = baseTileImageParams[tile << 1] & 255;
                                byte transform = baseTileImageParams[(tile << 1) + 1];
                                tile = refIndex << 1;
                                byte setIndex = baseTileImageRefs[tile++];
                                int frame = baseTileImageRefs[tile] & 255;

                                if (tileSets[setIndex] != null)
                                {
                                    tileSets[setIndex].drawFrame(bufferGraphics, frame, drawX, drawY, anchor, transform);
                                }
                            }
                            catch (Exception e)
                            {
                                // An index outside the bank tables is printed, and only this
                                // cell's base tile is skipped.
                                e.printStackTrace();
                            }
                        }
                        else if (layer == LAYER_OVERLAY)
                        {
                            // In zoomed mode the overlay is left out of the buffer; paint draws it
                            // directly through paintOverlayLayer.
                            if (!zoomed)
                            {
                                int refIndex = overlayTileImageParams[tile << 1] & 255;
                                byte transform = overlayTileImageParams[(tile << 1) + 1];
                                tile = refIndex << 1;
                                byte setIndex = overlayTileImageRefs[tile++];
                                int frame = overlayTileImageRefs[tile] & 255;

                                if (tileSets[setIndex] != null)
                                {
                                    tileSets[setIndex].drawFrame(bufferGraphics, frame, drawX, drawY, anchor, transform);
                                }
                            }
                        }
                        else if (layer == LAYER_FLAGS && AppState.showTileFlags)
                        {
                            // Drawn only while AppState.showTileFlags is set, on top of the tile
                            // layers already drawn for this cell.
                            drawLayerMarker(tile, drawX, drawY, row);
                        }
                    }
                }

                // Advances one tile and wraps to the buffer's left edge, matching the modulo used
                // for the starting position.
                drawX += 16;

                if (drawX >= bufferWidth)
                {
                    drawX -= bufferWidth;
                }
            }

            drawY += 16;

            if (drawY >= bufferHeight)
            {
                drawY -= bufferHeight;
            }
        }

    }

    /**
     * Marks a cell with flag value 1, 3, 10, 13 or 16 with a 15-pixel square, leaving a one-pixel
     * gap to the next cell; values 3 and 10 also print the row number. Any other value draws
     * nothing.
     */
    public static void drawLayerMarker(int flag, int x, int y, int row)
    {
        bufferGraphics.setFont(font);

        switch (flag)
        {
            case 1:
                bufferGraphics.setColor(1193046);
                bufferGraphics.fillRect(x, y, 15, 15);
                break;

            case 3:
                bufferGraphics.setColor(255);
                bufferGraphics.fillRect(x, y, 15, 15);
                bufferGraphics.setColor(0);
                bufferGraphics.drawString(String.valueOf(row), x, y, Graphics.LEFT|Graphics.TOP);
                break;

            case 10:
                bufferGraphics.setColor(65280);
                bufferGraphics.fillRect(x, y, 15, 15);
                bufferGraphics.setColor(0);
                bufferGraphics.drawString(String.valueOf(row), x, y, Graphics.LEFT|Graphics.TOP);
                break;

            case 13:
                bufferGraphics.setColor(255);
                bufferGraphics.fillRect(x, y, 15, 15);
                break;

            case 16:
                bufferGraphics.setColor(291);
                bufferGraphics.fillRect(x, y, 15, 15);
        }

    }

    /**
     * Copies the visible 176 by 208 part of the wrapping buffer to g for pixel scroll position x,
     * y. While AppState.debugMapView is set it draws flag markers on a plain background instead.
     * When no map is loaded it fills the area with colour 0 and returns.
     */
    public static void paint(Graphics g, int x, int y)
    {
        if (AppState.debugMapView)
        {
            g.setClip(0, 0, 176, 208);
            g.setColor(10461087);
            g.fillRect(0, 0, 176, 208);
            paintFlagMarkers(x, y, g);
        }
        else
        {
            if (!GameMain.mapLoaded)
            {
                g.setColor(0);
                g.setClip(0, 0, 176, 208);
                g.fillRect(0, 0, 176, 208);
                return;
            }

            int originalY = y;
            int originalX = x;

            // Zoomed: x is scaled from map width to screen width, and y is spread over the range 0
            // to zoomHeight - 208; srcY is then capped at that top value.
            if (zoomed)
            {
                x = x * 176 / mapPixelWidth;
                y = y * (zoomHeight - 208) / (mapPixelHeight - 208);
            }

            // The visible strip starts at srcX and ends at endX; when endX is not beyond srcX, the
            // strip crosses the buffer's right edge.
            int srcX = x % bufferWidth;
            int srcY;

            if (zoomed)
            {
                if (y >= zoomHeight - 208)
                {
                    srcY = zoomHeight - 208;
                    y = zoomHeight - 208;
                }
                else
                {
                    srcY = y;
                }
            }
            else
            {
                srcY = y % bufferHeight;
            }

            int endX = (x + 176) % bufferWidth;
            int endY = (y + 208) % bufferHeight;

            // copy the wrapped buffer in up to four pieces
            if (wrapEnabled)
            {
                // Horizontal example: x = 100 gives srcX 100 and endX 276 % 192 = 84. So 92
                // columns come from buffer x 100 to 191, and the remaining 84 come from x 0 and
                // are drawn at screen x 92. If wrapEnabled is false, nothing is copied.
                if (endX > srcX)
                {
                    if (endY > srcY)
                    {
                        drawImageClipped(g, srcX, srcY, 176, 208, 0, 0);
                    }
                    else
                    {
                        // The vertical split works the same way: y = 100 gives srcY 100 and endY
                        // 68, so 140 rows come from buffer y 100 and 68 rows from y 0, drawn at
                        // screen y 140.
                        drawImageClipped(g, srcX, srcY, 176, 208 - endY, 0, 0);
                        drawImageClipped(g, srcX, 0, 176, endY, 0, 208 - endY);
                    }
                }
                else if (endY > srcY)
                {
                    drawImageClipped(g, srcX, srcY, 176 - endX, 208, 0, 0);
                    drawImageClipped(g, 0, srcY, endX, 208, 176 - endX, 0);
                }
                else
                {
                    // Both edges are crossed, so four quadrants are drawn, placed so the pieces
                    // meet at screen point (176 - endX, 208 - endY).
                    drawImageClipped(g, srcX, srcY, 176 - endX, 208 - endY, 0, 0);
                    drawImageClipped(g, srcX, 0, 176 - endX, endY, 0, 208 - endY);
                    drawImageClipped(g, 0, srcY, endX, 208 - endY, 176 - endX, 0);
                    drawImageClipped(g, 0, 0, endX, endY, 176 - endX, 208 - endY);
                }
            }

            // In zoomed mode the overlay is painted straight onto g from the unscaled position,
            // split into a tile index and a pixel offset from 0 to 15.
            if (zoomed)
            {
                short tileRow = (short)(originalY / 16);
                short tileCol = (short)(originalX / 16);
                byte offsetY = (byte)(originalY % 16);
                byte offsetX = (byte)(originalX % 16);
                paintOverlayLayer(g, tileCol, tileRow, offsetX, offsetY);
            }

        }
    }

    /**
     * Draws the overlay tiles of a 12 by 14 cell window starting at startCol, startRow straight
     * onto g, shifted up and left by the pixel offsets. Cells with negative indices are skipped,
     * and rows or columns past the map's end stop the loop. Cells are spaced by tileWidth and
     * tileHeight, and images are found through the same params-then-refs lookup as in
     * redrawRegion.
     */
    private static void paintOverlayLayer(Graphics g, int startCol, int startRow, int offsetX, int offsetY)
    {
        int row = startRow;
        int lastRow = startRow + 13;
        int firstCol = startCol;

        for (int lastCol = startCol + 11; row <= lastRow; ++row)
        {
            if (row >= 0)
            {
                if (row >= mapRows)
                {
                    break;
                }

                for (int col = firstCol; col <= lastCol; ++col)
                {
                    if (col >= 0)
                    {
                        if (col >= mapCols)
                        {
                            break;
                        }

                        int drawX = (col - startCol) * tileWidth - offsetX;
                        int drawY = (row - startRow) * tileHeight - offsetY;
                        byte baseTile = baseLayerTiles[row * mapCols + col];

                        if (baseTile != -1)
                        {
                            int baseIndex = baseTile & 255;
                        }

                        int overlayTile = overlayLayerTiles[row * mapCols + col];

                        // As in redrawRegion, -1 stays empty and every other byte is read
                        // unsigned.
                        if (overlayTile != -1)
                        {
                            overlayTile &= 255;
                        }

                        if (overlayTile > -1)
                        {
                            byte entry = overlayTileImageParams[overlayTile << 1];
                            byte transform = overlayTileImageParams[(overlayTile << 1) + 1];
                            int refPos = (entry & 255) << 1;
                            byte setIndex = overlayTileImageRefs[refPos++];
                            entry = overlayTileImageRefs[refPos];

                            if (tileSets[setIndex] != null)
                            {
                                tileSets[setIndex].drawFrame(g, entry & 255, drawX, drawY, Graphics.TOP | Graphics.LEFT, transform);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Debug view: for each cell touching the 176 by 208 screen at the given scroll, fills a
     * coloured square for flag values 4, 5, 6, 8, 9, 10 and 17 and labels it with a number. Rows
     * and columns up to (scroll + size) / 16 are included, so scrollX 0 covers columns 0 to 11.
     * Cells outside the map report 15 or 0 from getTileFlags and get no marker.
     */
    public static void paintFlagMarkers(int scrollX, int scrollY, Graphics g)
    {
        int firstCol = scrollX / 16;
        int lastCol = (scrollX + 176) / 16;
        int firstRow = scrollY / 16;
        int lastRow = (scrollY + 208) / 16;

        for (int row = firstRow; row <= lastRow; ++row)
        {
            for (int col = firstCol; col <= lastCol; ++col)
            {
                int tileX = col * 16;
                int tileY = row * 16;
                g.setClip(0, 0, 176, 208);

                switch (getTileFlags(col, row))
                {
                    case 4:
                        g.setColor(16777184);
                        g.fillRect(tileX - scrollX, tileY - scrollY, 15, 15);
                        g.setColor(0);
                        g.drawString(String.valueOf(4), tileX - scrollX, tileY - scrollY, Graphics.LEFT|Graphics.TOP);
                        break;

                    case 5:
                        g.setColor(16773120);
                        g.fillRect(tileX - scrollX, tileY - scrollY, 15, 15);
                        g.setColor(0);
                        g.drawString(String.valueOf(5), tileX - scrollX, tileY - scrollY, Graphics.LEFT|Graphics.TOP);
                        break;

                    case 6:
                        g.setColor(1044704);
                        g.fillRect(tileX - scrollX, tileY - scrollY, 15, 15);
                        g.setColor(0);
                        g.drawString(String.valueOf(6), tileX - scrollX, tileY - scrollY, Graphics.LEFT|Graphics.TOP);
                        break;

                    case 8:
                        g.setColor(65504);
                        g.fillRect(tileX - scrollX, tileY - scrollY, 15, 15);
                        g.setColor(0);
                        g.drawString(String.valueOf(8), tileX - scrollX, tileY - scrollY, Graphics.LEFT|Graphics.TOP);
                        break;

                    case 9:
                        g.setColor(65472);
                        g.fillRect(tileX - scrollX, tileY - scrollY, 15, 15);
                        g.setColor(0);
                        g.drawString(String.valueOf(9), tileX - scrollX, tileY - scrollY, Graphics.LEFT|Graphics.TOP);
                        break;

                    case 10:
                        if ((getTileFlags(col, row) & 64) == 64)
                        {
                            g.setColor(11141290);
                            g.fillRect(tileX - scrollX, tileY - scrollY, 15, 15);
                        }
                        else
                        {
                            g.setColor(11141120);
                            g.fillRect(tileX - scrollX, tileY - scrollY, 15, 15);
                        }

                        g.setColor(0);
                        g.drawString(String.valueOf(col), tileX - scrollX, tileY - scrollY, Graphics.LEFT|Graphics.TOP);
                        break;

                    case 17:
                        g.setColor(16773312);
                        g.fillRect(tileX - scrollX, tileY - scrollY, 15, 15);
                        g.setColor(0);
                        g.drawString(String.valueOf(7), tileX - scrollX, tileY - scrollY, Graphics.LEFT|Graphics.TOP);
                }
            }
        }

    }

    /**
     * Clips to the destination rectangle and draws the whole buffer shifted by destination minus
     * source, so only the width by height area starting at srcX, srcY shows. The clip stays set on
     * g afterwards.
     */
    public static void drawImageClipped(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY)
    {
        g.setClip(destX, destY, width, height);
        g.drawImage(bufferImage, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * In range, returns the low 7 bits of the cell's flags byte and stores its high bits (value &
     * 240) in currentFlagBits; byte -122 (0x86) gives 6 and 128. Outside the map it returns 15, or
     * 0 when no flags are loaded.
     */
    public static int getTileFlags(int col, int row)
    {
        if (col >= 0 && col < mapCols && row >= 0 && row < mapRows)
        {
            byte value = tileFlags[mapCols * row + col];
            currentFlagBits = value & 240;
            return value & 127;
        }
        else
        {
            return tileFlags == null ? 0 : 15;
        }
    }

    /**
     * Writes value into one cell of the given layer, logging the layer, column, row and old byte
     * to editLog first, and returns whether anything changed. col and row must lie inside the map,
     * since nothing here checks bounds.
     */
    public static boolean setTile(int layer, int col, int row, int value)
    {
        int cell = row * mapCols + col;
        byte previous = 0;

        if (layer == LAYER_FLAGS)
        {
            previous = tileFlags[cell];
        }
        else if (layer == LAYER_BASE)
        {
            previous = baseLayerTiles[cell];
        }
        else if (layer == LAYER_OVERLAY)
        {
            previous = overlayLayerTiles[cell];
        }

        // Compared as ints, so a value counts as unchanged only when given in signed byte form: -1
        // matches a stored -1, but 255 does not and is logged and written as -1 again.
        if (previous == value)
        {
            return false;
          
        }
        else
        {
            // remember the old value so the edit can be undone
            if (editLogSize + 4 > editLog.length)
            {
                // The log doubles when fewer than four slots are free: with the initial 1000 ints,
                // the 251st edit sees 1004 > 1000 and the log grows to 2000.
                int[] grown = new int[editLog.length * 2];
                System.arraycopy(editLog, 0, grown, 0, editLogSize);
                editLog = grown;
            }

            editLog[editLogSize + 0] = layer;
            editLog[editLogSize + 1] = col;
            editLog[editLogSize + 2] = row;
            editLog[editLogSize + 3] = previous;
            editLogSize += 4;

            if (layer == LAYER_FLAGS)
            {
                tileFlags[cell] = (byte)value;
            }
            else if (layer == LAYER_BASE)
            {
                baseLayerTiles[cell] = (byte)value;
            }
            else if (layer == LAYER_OVERLAY)
            {
                overlayLayerTiles[cell] = (byte)value;
            }

            // The buffer is redrawn only while flags are shown and the cell lies in the current
            // window; otherwise the change appears the next time that cell is redrawn.
            if (!AppState.showTileFlags)
            {
                return true;
            }
            else
            {
                if (viewLeft <= col && col <= viewRight && viewTop <= row && row <= viewBottom)
                {
                    redrawRegion(col, row, col, row);
                }

                return true;
            }
            
        }
    }
}
