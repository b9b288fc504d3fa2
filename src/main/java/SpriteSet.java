import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Animation data of sprite kinds, read from /sprites.dat (the file describes its columns). An
 * "animation" is the index of a loaded kind, a "sequence" one of its animations. Frames are blank
 * placeholders: a filled box with a 1 px outline.
 */
public class SpriteSet {
    /**
     * rows[i] is line i of the file once an id it covers has been loaded, else null:
     * {from, to, rate, boxW, boxH, height, reach, color, frames of sequence 0, 1, ...}. Indices do
     * not change between loads, so units keep their kind when the next area loads more ids.
     */
    public int[][] rows = new int[0][];

    /** Loads the kinds that cover any of the first count ids; the catch-all line always matches. */
    public void loadSprites(int count, short[] ids) {
        Vector lines = new Vector();
        try {
            InputStream in = getClass().getResourceAsStream("/sprites.dat");
            int[] line = new int[64];
            int n = 0;
            int value = 0;
            boolean digits = false;
            boolean negative = false;
            boolean comment = false;
            while (true) {
                int c = in.read();
                if (c == '#') {
                    comment = true;
                }
                if (!comment && c >= '0' && c <= '9') {
                    value = value * 10 + c - '0';
                    digits = true;
                } else if (!comment && c == '-') {
                    negative = true;
                } else {
                    if (digits) {
                        line[n++] = negative ? -value : value;
                    }
                    value = 0;
                    digits = false;
                    negative = false;
                    if (c == '\n' || c == -1) {
                        if (n > 0) {
                            int[] row = new int[n];
                            System.arraycopy(line, 0, row, 0, n);
                            lines.addElement(row);
                        }
                        n = 0;
                        comment = false;
                        if (c == -1) {
                            break;
                        }
                    }
                }
            }
            in.close();
        } catch (IOException e) {
        }
        if (rows.length != lines.size()) {
            rows = new int[lines.size()][];
        }
        for (int i = 0; i < rows.length; i++) {
            int[] row = (int[]) lines.elementAt(i);
            for (int j = 0; j < count && rows[i] == null; j++) {
                if (ids[j] >= row[0] && ids[j] <= row[1]) {
                    rows[i] = row;
                }
            }
        }
    }

    /** Index of the loaded kind that covers sprite id type, or -1. */
    public int findAnimation(short type) {
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null && type >= rows[i][0] && type <= rows[i][1]) {
                return i;
            }
        }
        return -1;
    }

    /** Sequence number target of the kind, clamped to the sequences it has. */
    public int getSequence(int anim, int target) {
        if (anim < 0 || target < 0) {
            return 0;
        }
        return Math.min(target, rows[anim].length - 9);
    }

    public int getFrameCount(int anim, int seq) {
        return anim < 0 ? 1 : rows[anim][8 + seq];
    }

    /** Frame shown tick ticks after the sequence started. */
    public short getFrame(int anim, int seq, short tick) {
        return anim < 0 ? 0 : (short) (tick / rows[anim][2]);
    }

    /**
     * Draws a frame standing on (x, y): boxW wide, from height above y down to the bottom of the
     * body box. Kinds with color -1 fill with the colour already set on g.
     */
    public void drawFrame(Graphics g, int x, int y, int anim, int seq, short frame) {
        if (anim < 0) {
            return;
        }
        int[] row = rows[anim];
        int left = x - row[3] / 2;
        int top = y - row[5];
        int h = row[5] + row[4] / 2;
        if (row[7] >= 0) {
            g.setColor(row[7]);
        }
        g.fillRect(left, top, row[3], h);
        g.setColor(0);
        g.drawRect(left, top, row[3] - 1, h - 1);
    }
}
