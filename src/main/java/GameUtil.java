/*
 * Static helpers shared by the game: image loading, a random range, and integer trigonometry on a
 * 256-step circle where 64 is a quarter turn and the Constants tables are scaled by 4096. angleOf
 * turns a vector into such an angle through nearestIndex, while cosScaled and sinScaled turn an
 * angle and radius back into offsets. The rest moves and tests short-array rectangles, reads
 * big-endian numbers from byte data, and draws through DirectGraphics and clipped text.
 */
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtil {
    public static Random random = new Random();
    private static String emptyString = "";

    public static final Image loadImage(String imageFileName, boolean b) {
        Image image = null;
        // Images are read from the /bin folder with a .png suffix added; any failure is swallowed,
        // so callers get null and must check it.
        String path = "/bin/" + imageFileName + ".png";

        try {
            image = Image.createImage(path);
        } catch (Exception unused) {
        }
        return image;
    }

    public static int randomRange(int lowerLimit, int upperLimit) {
        // Both limits are inclusive: randomRange(3, 5) takes the remainder mod 3, giving 0 to 2,
        // then adds 3.
        return Math.abs(random.nextInt()) % (upperLimit - lowerLimit + 1) + lowerLimit;
    }

    public static int angleOf(int x, int y) {
        if (x == 0 && y == 0) {
            return 0;
        }
        int aX = (x >= 0) ? x : -x;
        int aY = (y >= 0) ? y : -y;
        int angle;
        if (aX >= aY) {
            // Dividing the smaller magnitude by the larger keeps the ratio at most 4096, so the
            // index is an angle of at most 32; the steeper case is mirrored around the quarter
            // turn at 64.
            angle = nearestIndex((aY << 12) / aX);
        } else {
            angle = 64 - nearestIndex((aX << 12) / aY);
        }
        // Mirrors the first-quadrant angle into the vector's quadrant, for example x negative and
        // y positive gives 128 minus it.
        return (x >= 0) ? ((y >= 0) ? angle : 256 - angle) : (y >= 0) ? (128 - angle) : (128 + angle);
    }

    // binary search in the tangent table for the entry closest to the given value
    public static int nearestIndex(int tangent) {
        int lower = 0;
        int upper = 32;
        int mid = 16;
        // The loop runs five times, moving mid by 8, 4, 2, 1 and finally 0, leaving lower and
        // upper bracketing the value.
        int step = 16;
        while (step > 0) {
            step >>= 1;
            if (Constants.tanTable[mid] > tangent) {
                upper = mid;
                mid -= step;
                continue;
            }
            lower = mid;
            mid += step;
        }
        // Picks whichever bracketing entry is closer; a tie goes to lower.
        return Constants.tanTable[upper] - tangent < tangent - Constants.tanTable[lower] ? upper : lower;
    }

    public static int cosScaled(int radius, int angle) {
        int idx = angle;
        // Folds the angle into 0 to 64 by symmetry; angle 200 becomes 56, and since cosine is
        // negated only strictly between 64 and 192, it stays positive there.
        if (idx >= 128) {
            idx = 256 - idx;
        }
        if (idx > 64) {
            idx = 128 - idx;
        }
        int result = radius * Constants.cosTable[idx] >> 12;
        if (angle > 64 && angle < 192) {
            result = -result;
        }
        return result;
    }

    public static int sinScaled(int radius, int angle) {
        int idx = angle;
        if (idx >= 128) {
            idx = 256 - idx;
        }
        // Same folding as cosScaled, but the sign flips above 128: angle 200 reads entry 56 and is
        // negated.
        if (idx > 64) {
            idx = 128 - idx;
        }
        int result = radius * Constants.sinTable[idx] >> 12;
        if (angle > 128) {
            result = -result;
        }
        return result;
    }

    public static int approxDistance(int dx, int dy) {
        int val1 = (dx >= 0 ? dx : -dx);
        int val2 = (dy >= 0 ? dy : -dy);
        int smaller = ((val1 > val2) ? val2 : val1);
        // Gives the larger plus about three eighths of the smaller: for 30 and 40, 70 minus 15
        // minus 7 plus 3 gives 51 against a true 50.
        return (val1 + val2) - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
    }

    public static boolean rectsIntersect(short[] rect1, short[] rect2) {
        // Rectangles are left, top, right, bottom; a zero-width one never hits, and shared edges
        // don't count because every test is strict.
        return rect1[0] != rect1[2] && rect2[0] != rect2[2] && rect1[0] < rect2[2] && rect1[2] > rect2[0] && rect1[1] < rect2[3] && rect1[3] > rect2[1];
    }

    public static final void moveRect(short[] rect, int dx, int dy) {
        // Changes the array in place; compound assignment narrows back to short, so large sums
        // wrap.
        rect[0] += dx;
        rect[2] += dx;
        rect[1] += dy;
        rect[3] += dy;
    }


    public static final void fillParallelogram(Graphics g, int x, int y, int sizeX, int sizeY, int argbColor) {

        // Corners of an axis-aligned box, handed to fillPolygon so the colour can be given as
        // ARGB.
        int[] polygon_rect_x = {x, x + sizeX, x + sizeX, x};
        int[] polygon_rect_y = {y, y, y + sizeY, y + sizeY};

        DirectUtils.getDirectGraphics(g).fillPolygon(polygon_rect_x, 0, polygon_rect_y, 0, 4, argbColor);

    }

    public static final int readSignedInt(byte[] data, int offset, int length) {
        int val = 0, shl = 0;
        for (int i = length - 1; i >= 0; i--) {
            shl = ((length - i - 1) << 3);
            int b = data[offset + i];
            // Bytes are big-endian, offset holding the most significant; the mask drops the sign
            // extension Java applies to each byte.
            val |= ((b << shl) & ((0xFF) << shl));
        }
        // Only lengths 1 and 2 are sign-extended: for 0xFF 0xFE with length 2 the loop builds
        // 0xFFFE and the short cast gives -2, while length 3 stays unsigned.
        switch (length) {
            case 1:
                val = (byte) val;
                break;
            case 2:
                val = (short) val;
                break;
            case 4:
                break;
            default:
                break;
        }
        return val;
    }

    public static final int drawScrollingText(Graphics g, String text, int x, int y, int width, int height, int txtScrollOffset) {
        // Null text returns 0, which resets the caller's scroll offset.
        if (text != null && text != emptyString) {
            // The clip is 3 pixels narrower than the box on the right.
            g.setClip(x, y, width - 3, height);
            g.drawString(text, x - txtScrollOffset, y, Graphics.TOP | Graphics.LEFT);
                txtScrollOffset += 4;
            // Once the whole text has scrolled past the left edge the offset jumps to minus width,
            // so it re-enters from the box's right side; callers must pass the returned offset
            // back on the next call.
            if (txtScrollOffset > Constants.font.stringWidth(text)) {
                txtScrollOffset = -width;
            }
            // Restores a 176 by 208 clip for later drawing.
            g.setClip(0, 0, 176, 208);
            return txtScrollOffset;
        }
        return 0;
    }
}
