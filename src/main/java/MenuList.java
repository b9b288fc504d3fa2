import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * a scrolling list of entries, each with one text per column. The caller draws the rows from
 * first to first + visible and the scrollbar; this class keeps the selection and scroll state.
 */
public class MenuList {
    public int total;
    public int first;
    public int visible;
    public int selected;
    public int rowHeight;
    public int selectWidth;
    /** pixel height of the visible rows, the height of the scrollbar. */
    public int scrollValue;
    public Entry[] entries = new Entry[0];

    public static class Entry {
        public String[] lines;
    }

    /**
     * empties the list. height / rowHeight rows are visible. width, font, the sixth argument
     * and the column widths are not kept: the callers pass them again when drawing.
     */
    public void setLayout(int width, int height, Font font, int selectWidth, int rowHeight, int unused, int[] colWidths) {
        this.selectWidth = selectWidth;
        this.rowHeight = rowHeight;
        visible = Math.max(1, height / rowHeight);
        scrollValue = visible * rowHeight;
        total = 0;
        first = 0;
        selected = 0;
    }

    /**
     * sets entry index to a copy of cells; the list grows to hold it.
     */
    public void setItem(int index, String[] cells) {
        if (index >= entries.length) {
            Entry[] grown = new Entry[index + 1];
            System.arraycopy(entries, 0, grown, 0, entries.length);
            entries = grown;
        }

        Entry entry = new Entry();
        entry.lines = new String[cells.length];
        System.arraycopy(cells, 0, entry.lines, 0, cells.length);
        entries[index] = entry;
        if (index >= total) {
            total = index + 1;
        }
    }

    /**
     * 2 moves up and 8 down, stopping at the ends; first follows so the selection stays visible.
     */
    public void moveSelection(int key) {
        if (key == 2 && selected > 0) {
            --selected;
        } else if (key == 8 && selected < total - 1) {
            ++selected;
        }

        if (selected < first) {
            first = selected;
        } else if (selected >= first + visible) {
            first = selected - visible + 1;
        }
    }

    /**
     * text inside the cell (x, y, w, h) in the current color and font, clipped to the cell.
     * anchor LEFT, HCENTER or RIGHT places it within the cell width (with TOP at y). Selected
     * text wider than the cell scrolls to show its end, pauses and starts again.
     */
    public static void drawItem(Graphics g, String text, int x, int y, int w, int h, int anchor, boolean selected) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, w, h);
        int overflow = g.getFont().stringWidth(text) - w;
        if (selected && overflow > 0) {
            // 20 steps still at the start, then 1 px per step, then 20 steps still at the end.
            int step = (int)(System.currentTimeMillis() / 50 % (overflow + 40));
            int shift = Math.min(Math.max(step - 20, 0), overflow);
            g.drawString(text, x - shift, y, Graphics.TOP | Graphics.LEFT);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            g.drawString(text, x + w / 2, y, Graphics.TOP | Graphics.HCENTER);
        } else if ((anchor & Graphics.RIGHT) != 0) {
            g.drawString(text, x + w, y, Graphics.TOP | Graphics.RIGHT);
        } else {
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
