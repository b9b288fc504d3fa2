/*
 * Checks two support rules without a device: how TextPanel splits, wraps and pages text on a small
 * panel, and how KeyMapper turns device key codes into game codes.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class SupportRulesTest {
    @Test
    public void textPanelSplitsAtMarkersWrapsPerCharacterAndPages() throws Exception {
        Emulator.boot();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        int lineHeight = font.getHeight() + 2;
        TextPanel panel = new TextPanel();
        panel.setFont(font);
        // The panel is exactly four test characters wide and two lines high, so five characters
        // must wrap, and four lines fill two pages.
        panel.setSize(font.charWidth('\u6d4b') * 4, lineHeight * 2);
        panel.setText("\u6d4b\u6d4b\u6d4b\u6d4b\u6d4b%n%%n%\u6d4b");
        // five characters wrap to 4 + 1, the empty line stays, then one more line: 4 lines, 2 pages
        assertEquals(4 * lineHeight, panel.getContentHeight());
        assertEquals(2, panel.getPageCount());
        assertEquals(6, panel.getLength());
    }

    @Test
    public void keyMapperTurnsDigitsArrowsAndSoftKeysIntoGameCodes() {
        int[] device = {'2', -1, '8', -2, '4', -3, '6', -4, '5', -5, -6, -7, '1', '3', '7', '9', '0', '*', 0};
        int[] game = {2, 2, 8, 8, 4, 4, 6, 6, 5, 5, 10, 11, 1, 3, 7, 9, -1, -1, -1};
        for (int i = 0; i < device.length; i++) {
            assertEquals("key " + device[i], game[i], KeyMapper.map(device[i]));
        }
    }
}
