import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * a text box of a set size. The text is split into lines at "%n%", each line is wrapped per
 * character to the width, and the lines are cut into pages that fit the height.
 */
public class TextPanel {
    private static final String NEWLINE = "%n%";
    private Font font;
    private int width;
    private int height;
    private int color;
    private String text;
    private String[] lines = new String[0];
    private int lineHeight = 1;
    private int linesPerPage = 1;
    private int length;

    public void setFont(Font font) {
        this.font = font;
        layout();
    }

    /**
     * sets the size of the box; callers give the place when drawing.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        layout();
    }

    public void setText(String text) {
        this.text = text;
        layout();
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getPageCount() {
        return Math.max(1, (lines.length + linesPerPage - 1) / linesPerPage);
    }

    /**
     * height of all wrapped lines in px.
     */
    public int getContentHeight() {
        return lines.length * lineHeight;
    }

    /**
     * number of characters shown (line breaks not counted), the end of the typewriter effect.
     */
    public int getLength() {
        return length;
    }

    /**
     * all lines from the top-left corner (x, y); callers clip and scroll.
     */
    public void draw(Graphics g, int x, int y) {
        g.setFont(font);
        g.setColor(color);
        for (int idx = 0; idx < lines.length; ++idx) {
            g.drawString(lines[idx], x, y + idx * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * one page with the box's left edge at x; align HCENTER or RIGHT places each line within the
     * box width. The last argument is not used.
     */
    public void drawPage(Graphics g, int x, int y, int align, int page, boolean unused) {
        int horizontal = align & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        if (horizontal == Graphics.HCENTER) {
            x += width / 2;
        } else if (horizontal == Graphics.RIGHT) {
            x += width;
        } else {
            horizontal = Graphics.LEFT;
        }

        g.setFont(font);
        g.setColor(color);
        int first = page * linesPerPage;
        int last = Math.min(lines.length, first + linesPerPage);
        for (int idx = first; idx < last; ++idx) {
            g.drawString(lines[idx], x, y + (idx - first) * lineHeight, Graphics.TOP | horizontal);
        }
    }

    /**
     * the first chars characters from the top-left corner (x, y), for a typewriter effect. Only
     * the page holding the last shown character is drawn.
     */
    public void paint(Graphics g, int x, int y, int chars) {
        int shown = 0;
        int rest = chars;
        while (shown < lines.length && rest > 0) {
            rest -= lines[shown].length();
            ++shown;
        }

        int first = shown == 0 ? 0 : (shown - 1) / linesPerPage * linesPerPage;
        rest = chars;
        for (int idx = 0; idx < first; ++idx) {
            rest -= lines[idx].length();
        }

        g.setFont(font);
        g.setColor(color);
        for (int idx = first; idx < shown; ++idx) {
            String line = lines[idx];
            if (rest < line.length()) {
                line = line.substring(0, rest);
            }

            g.drawString(line, x, y + (idx - first) * lineHeight, Graphics.TOP | Graphics.LEFT);
            rest -= lines[idx].length();
        }
    }

    private void layout() {
        if (font == null || text == null) {
            return;
        }

        lineHeight = font.getHeight() + 2;
        linesPerPage = Math.max(1, height / lineHeight);
        Vector wrapped = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(NEWLINE, start);
            if (end < 0) {
                end = text.length();
            }

            wrap(text.substring(start, end), wrapped);
            start = end + NEWLINE.length();
        }

        lines = new String[wrapped.size()];
        wrapped.copyInto(lines);
        length = 0;
        for (int idx = 0; idx < lines.length; ++idx) {
            length += lines[idx].length();
        }
    }

    /**
     * breaks before the character that would pass the width; every line keeps at least one
     * character. An empty paragraph gives one blank line.
     */
    private void wrap(String paragraph, Vector wrapped) {
        int lineStart = 0;
        int lineWidth = 0;
        for (int idx = 0; idx < paragraph.length(); ++idx) {
            int charWidth = font.charWidth(paragraph.charAt(idx));
            if (idx > lineStart && lineWidth + charWidth > width) {
                wrapped.addElement(paragraph.substring(lineStart, idx));
                lineStart = idx;
                lineWidth = 0;
            }

            lineWidth += charWidth;
        }

        wrapped.addElement(paragraph.substring(lineStart));
    }
}
