import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A tile set of map.bin: one image cut into frames of the same size, row by row.
public class TileSet {
    public Image image;
    public int frameWidth;
    public int frameHeight;

    // reads a set: short frame width, short frame height, int length, the PNG's bytes
    public static TileSet load(DataInputStream stream) throws IOException {
        TileSet set = new TileSet();
        set.frameWidth = stream.readShort();
        set.frameHeight = stream.readShort();
        // A negative length throws NegativeArraySizeException before any image is made.
        byte[] png = new byte[stream.readInt()];
        stream.readFully(png);
        set.image = Image.createImage(png, 0, png.length);
        return set;
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int anchor, int transform) {
        if (image == null) {
            return;
        }
        // Frames are counted row by row. With 4 columns, frame 5 is column 1 of row 1.
        int columns = image.getWidth() / frameWidth;
        g.drawRegion(image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight, transform, x, y, anchor);
    }

    public void release() {
        // After this, drawFrame draws nothing.
        image = null;
    }
}
