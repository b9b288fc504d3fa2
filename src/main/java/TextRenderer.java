import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * static drawing and number helpers shared by the canvas and the game session.
 */
public class TextRenderer {
    private static Random random = new Random();
    private static Image fadeImage;
    private static int fadeColor;

    /**
     * text in color with a 1 px outline in outlineColor, anchored like Graphics.drawString.
     */
    public static void draw(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * value in digits cut from a strip image whose cell n (digitWidth wide) is the digit n.
     * The number has at least minDigits digits (padded with 0) and gap px between digits, and
     * is placed at (x, y) by anchor (LEFT/HCENTER/RIGHT with TOP/VCENTER/BOTTOM). A negative
     * value is shown as 0. The clip is restored afterwards.
     */
    public static void drawNumber(Graphics g, int imageId, int value, int x, int y, int digitWidth, int minDigits, int gap, int anchor) {
        Image strip = ImageCache.images[imageId];
        String digits = String.valueOf(Math.max(value, 0));
        while (digits.length() < minDigits) {
            digits = "0" + digits;
        }

        int width = digits.length() * (digitWidth + gap) - gap;
        int height = strip.getHeight();
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }

        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (int idx = 0; idx < digits.length(); ++idx) {
            int digit = digits.charAt(idx) - '0';
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(x, y, digitWidth, height);
            g.drawImage(strip, x - digit * digitWidth, y, Graphics.TOP | Graphics.LEFT);
            x += digitWidth + gap;
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * a bar of w by h filled in bg, outlined in border, with value / max of it filled in fill.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int w, int h, int bg, int border, int fill, int value, int max) {
        g.setColor(bg);
        g.fillRect(x, y, w, h);
        g.setColor(fill);
        g.fillRect(x, y, w * value / max, h);
        g.setColor(border);
        g.drawRect(x, y, w, h);
    }

    /**
     * covers the area with color at an opacity of |level| / 8 (level 8 and beyond is solid),
     * so counting level towards 0 fades the screen in.
     */
    public static void fade(Graphics g, int x, int y, int w, int h, int color, int level) {
        int argb = Math.min(255, Math.abs(level) * 32) << 24 | color & 0xFFFFFF;
        // one translucent band of up to 16 rows, made again only when its size or color
        // changes, is drawn down the area.
        int band = Math.min(h, 16);
        if (fadeImage == null || fadeColor != argb || fadeImage.getWidth() != w || fadeImage.getHeight() != band) {
            int[] pixels = new int[w * band];
            for (int idx = 0; idx < pixels.length; ++idx) {
                pixels[idx] = argb;
            }

            fadeImage = Image.createRGBImage(pixels, w, band, true);
            fadeColor = argb;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, w, h);
        for (int row = 0; row < h; row += band) {
            g.drawImage(fadeImage, x, y + row, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * a random int from 0 to n - 1.
     */
    public static int nextRandom(int n) {
        return (random.nextInt() >>> 1) % n;
    }

    /**
     * 1 if the boxes {x, y, w, h} share any pixel, else 0. An empty box overlaps nothing.
     */
    public static int overlap(int[] a, int[] b) {
        if (a[2] <= 0 || a[3] <= 0 || b[2] <= 0 || b[3] <= 0) {
            return 0;
        }

        if (a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3]) {
            return 1;
        }

        return 0;
    }

    /**
     * big-endian, 4 bytes.
     */
    public static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte)(value >> 24);
        bytes[1] = (byte)(value >> 16);
        bytes[2] = (byte)(value >> 8);
        bytes[3] = (byte)value;
        return bytes;
    }

    public static int bytesToInt(byte[] bytes) {
        return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;
    }
}
