/*
 * Drives the main menu and its sub-screens on one canvas started once for the class. Taps go
 * through the running loop. The text and key-mapping tests instead hold the loop, call canvas
 * methods directly and restart it with showNotify. Every test has to end back on screen 11, or the
 * wait before the next test fails after 20 s.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    private static final int SOUND = 4;

    /**
     * Shared by all tests, so sound settings saved by one test are still in the record store for
     * the next.
     */
    private static GameScene c;

    @BeforeClass
    public static void startToMenu() throws Exception {
        c = Phone.startAtMenu().canvas;
    }

    @Before
    public void atMenu() throws Exception {
        Phone.waitScreen(c, 11);
    }

    @Test
    public void j03MainMenuSkipsHiddenItemsAndOpensTheChoice() throws Exception {
        // Without a saved game, item 0 is hidden and the selection starts on index 1.
        assertFalse(c.itemVisible[0]);
        assertEquals(1, c.selectedIndex);
        Phone.tap(c, Phone.action(c, Canvas.UP));
        assertEquals("hidden Продолжить is skipped", 1, c.selectedIndex);
        Phone.tap(c, Phone.action(c, Canvas.DOWN));
        Phone.tap(c, Phone.action(c, Canvas.DOWN));
        assertEquals("Рейтинг", c.itemLabels[c.selectedIndex]);
        // The left soft key opens the selected item as FIRE does, and the right soft key leaves
        // the rating screen for the menu.
        Phone.tap(c, Phone.LEFT_SOFT);
        Phone.waitScreen(c, 20);
        Phone.tap(c, Phone.RIGHT_SOFT);
    }

    @Test
    public void j11RatingShowsBothModesTables() throws Exception {
        Phone.open(c, 3);
        Phone.waitScreen(c, 20);
        // One page per mode; a fresh store gives a heading, a blank line and five zero scores on
        // each.
        assertEquals(2, c.textPages.length);
        assertArrayEquals(new String[] {"Норм режим", "", "1: 0", "2: 0", "3: 0", "4: 0", "5: 0"},
                (String[]) Phone.get(c, "wrappedLines"));
        Phone.tap(c, Phone.action(c, Canvas.FIRE));
        assertEquals("На время", ((String[]) Phone.get(c, "wrappedLines"))[0]);
        // FIRE on the last page leaves for the menu rather than turning a page.
        Phone.tap(c, Phone.action(c, Canvas.FIRE));
        Phone.waitScreen(c, 11);
    }

    @Test
    public void j12AboutOpensTextScreensAndGoesBack() throws Exception {
        Phone.open(c, 5);
        Phone.waitScreen(c, 12);
        // Index 5 opens a four-item submenu whose labels replace itemLabels while it is shown.
        assertArrayEquals(new String[] {"Цель", "Режимы", "Режимы", "Инфо"}, c.itemLabels);
        Phone.open(c, 0);
        Phone.waitScreen(c, 20);
        assertTrue(c.textPages[0].startsWith("Двигайте"));
        Phone.tap(c, Phone.action(c, Canvas.DOWN));
        assertEquals(1, Phone.get(c, "scrollOffset"));
        Phone.tap(c, Phone.action(c, Canvas.FIRE));
        // Text opened from the submenu returns to screen 12, not to the menu.
        Phone.waitScreen(c, 12);
        Phone.open(c, 3);
        Phone.waitScreen(c, 20);
        Phone.tap(c, Phone.RIGHT_SOFT);
        Phone.waitScreen(c, 12);
        Phone.tap(c, Phone.RIGHT_SOFT);
    }

    @Test
    public void j13SoundTogglesSavesAndSwitchesMusic() throws Exception {
        // The option changes only on screen until the left soft key confirms it; confirming writes
        // the sound record and starts or stops the music.
        Phone.open(c, SOUND);
        Phone.waitScreen(c, 19);
        assertEquals("Звук: Вкл.", c.itemLabels[0]);
        Phone.tap(c, Phone.action(c, Canvas.FIRE));
        assertEquals("Звук: Выкл.", c.itemLabels[0]);
        Phone.tap(c, Phone.LEFT_SOFT);
        Phone.waitScreen(c, 11);
        assertEquals(1, soundRecord());
        assertFalse((Boolean) Phone.get(c, "musicPlaying"));

        Phone.open(c, SOUND);
        Phone.waitScreen(c, 19);
        assertEquals("Звук: Выкл.", c.itemLabels[0]);
        Phone.tap(c, Phone.action(c, Canvas.RIGHT));
        Phone.tap(c, Phone.LEFT_SOFT);
        Phone.waitScreen(c, 11);
        assertEquals(0, soundRecord());
        assertTrue((Boolean) Phone.get(c, "musicPlaying"));
    }

    @Test
    public void soundOptionWrapsBothWaysAndRightSoftDiscards() throws Exception {
        Phone.open(c, SOUND);
        Phone.waitScreen(c, 19);
        assertEquals(0, c.optionSelection[0]);
        Phone.tap(c, Phone.action(c, Canvas.LEFT));
        assertEquals("back from the first wraps to the last", 1, c.optionSelection[0]);
        Phone.tap(c, Phone.action(c, Canvas.RIGHT));
        assertEquals("on from the last wraps to the first", 0, c.optionSelection[0]);
        Phone.tap(c, Phone.action(c, Canvas.RIGHT));
        // This change is discarded by the right soft key, so both the option and the record stay
        // on.
        Phone.tap(c, Phone.RIGHT_SOFT);
        Phone.waitScreen(c, 11);
        assertEquals(0, c.optionSelection[0]);
        assertEquals(0, soundRecord());
    }

    @Test
    public void textBreaksOnSlashWrapsOnWidthAndScrolls() throws Exception {
        Phone.hold(c);
        StringBuilder longLine = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            longLine.append("кристалл");
        }
        // Where leaving the text goes; set before setScreen(20), which wraps the pages at once.
        c.textEndScreen = 11;
        // The spaces after the last slash vanish but still leave one empty line.
        c.textPages = new String[] {"ab/  "};
        c.setScreen(20);
        assertArrayEquals("only spaces after the last break", new String[] {"ab", ""},
                (String[]) Phone.get(c, "wrappedLines"));

        // The second page is one 320-letter word with no space, so only width can break it.
        c.textPages = new String[] {"ab/cd//ef", longLine.toString()};
        c.setScreen(20);
        assertArrayEquals(new String[] {"ab", "cd", "", "ef"}, (String[]) Phone.get(c, "wrappedLines"));

        // 7 is the game id of FIRE, which turns to the next page.
        key(7);
        String[] lines = (String[]) Phone.get(c, "wrappedLines");
        assertTrue(lines.length > 1);
        StringBuilder joined = new StringBuilder();
        for (String line : lines) {
            assertTrue(c.font.stringWidth(line) < c.boxWidth);
            joined.append(line);
        }
        assertEquals(longLine.toString(), joined.toString());

        // The greatest offset is the line count less the lines that fit; for example, 12 lines
        // with 5 visible stop at 7.
        int last = lines.length - c.boxHeight / c.fontHeight;
        assertTrue(last > 0);
        // Ids 4 and 3 are DOWN and UP; two extra presses each way show the clamp at both ends.
        for (int i = 0; i < last + 2; i++) {
            key(4);
        }
        assertEquals("scrolling stops at the last page of lines", last, Phone.get(c, "scrollOffset"));
        for (int i = 0; i < last + 2; i++) {
            key(3);
        }
        assertEquals(0, Phone.get(c, "scrollOffset"));
        key(7);
        assertEquals(11, c.screen);
        c.showNotify();
    }

    @Test
    public void keysMapToTheGameIds() throws Exception {
        Phone.hold(c);
        // Device key code to game id: soft keys 1 and 2, game actions 3 to 7, star 8, hash 9, each
        // digit 10 plus its value, anything else 0.
        int[][] map = {
            {Phone.LEFT_SOFT, 1}, {Phone.RIGHT_SOFT, 2}, {Phone.action(c, Canvas.UP), 3},
            {Phone.action(c, Canvas.DOWN), 4}, {Phone.action(c, Canvas.LEFT), 5},
            {Phone.action(c, Canvas.RIGHT), 6}, {Phone.action(c, Canvas.FIRE), 7},
            {'*', 8}, {'#', 9}, {'0', 10}, {'5', 15}, {'9', 19}, {1000, 0}};
        for (int[] pair : map) {
            c.pressedKey = -1;
            c.keyPressed(pair[0]);
            assertEquals("key " + pair[0], pair[1], c.pressedKey);
        }
        c.keyPressed(Phone.action(c, Canvas.FIRE));
        c.keyPressed(1000);
        assertEquals("an unmapped key does not replace a mapped one", 7, c.pressedKey);
        c.keyReleased(Phone.action(c, Canvas.DOWN));
        assertEquals("releasing another key keeps the held one", 7, c.heldKey);
        c.keyReleased(Phone.action(c, Canvas.FIRE));
        assertEquals(-1, c.heldKey);
        c.showNotify();
    }

    // One key through the screen's handler, as the loop passes it
    private static void key(int id) {
        c.pressedKey = id;
        c.handleKey();
        c.pressedKey = -1;
    }

    private static int soundRecord() {
        // Its first byte is 0 with sound on and 1 with it off, as j13 shows.
        byte[][] data = new byte[1][];
        c.readRecords(data, 3);
        return data[0][0];
    }
}
