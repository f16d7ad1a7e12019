/*
 * Plays through one shared canvas started once for the class. Some tests play through taps on the
 * running loop. Others keep the loop held and step it by hand after setting a screen id: 72 to
 * score and drop a match, 73 for a ring turn, 74 to build a board. Boards start from
 * Phone.stuckBoard and are altered cell by cell for the case under test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
    private static final int NORMAL = 1;
    private static final int TIMED = 2;

    private static GameScene c;

    @BeforeClass
    public static void startToMenu() throws Exception {
        c = Phone.startAtMenu().canvas;
    }

    // Each test starts from the main menu with a real random source
    @Before
    public void atMenu() throws Exception {
        // Holding first keeps the loop from running while the random source and screen change;
        // showNotify then starts it again at screen 11.
        Phone.hold(c);
        Phone.set(c, "random", new Random());
        c.setScreen(11);
        c.showNotify();
    }

    // Opens a game from the menu and holds the loop once it is in play
    private static void play(int mode) throws Exception {
        Phone.open(c, mode);
        Phone.waitScreen(c, 71);
        Phone.hold(c);
    }

    @Test
    public void j04NormalGameBuildsLevelOne() throws Exception {
        play(NORMAL);
        assertEquals(NORMAL, c.selectedMode);
        assertEquals(1, c.level);
        assertEquals(12, c.cols);
        // For example, a canvas 160 pixels high gives (160 - 55) / 15 = 7 rows, capped at 6.
        assertEquals(Math.min(6, (c.height - 55) / 15), c.rows);
        assertEquals(5, c.colorCount);
        assertEquals(15, c.progressTarget);
        assertEquals(c.rows / 2, c.selectedRow);
        for (int x = 0; x < c.cols; x++) {
            // By the time play starts, the revealed tiles equal savedTiles, and only the selected
            // row is marked.
            assertArrayEquals("fully revealed", c.savedTiles[x], c.tiles[x]);
            for (int y = 0; y < c.rows; y++) {
                assertEquals(y == c.selectedRow, c.cellMarked[x][y]);
            }
        }
    }

    @Test
    public void j05RowShiftMatchesScoresOrIsUndone() throws Exception {
        play(NORMAL);
        byte[][] board = Phone.oneMoveBoard(c.cols, c.rows);
        Phone.setBoard(c, board);
        c.showNotify();
        // UP raises the row index by one; a held DOWN repeats without further presses until row 0.
        Phone.tap(c, Phone.action(c, Canvas.UP));
        assertEquals(4, c.selectedRow);
        c.keyPressed(Phone.action(c, Canvas.DOWN));
        Phone.waitFor("held down key repeats to the bottom row", () -> c.selectedRow == 0);
        c.keyReleased(Phone.action(c, Canvas.DOWN));
        Phone.hold(c);
        Phone.setBoard(c, board);
        // Shifting row 3 left lines up colour 4 in column 0, rows 3 to 5; a right shift brings
        // colour 1 into column 0 instead, matches nothing and is undone.
        c.selectedRow = 3;
        byte[][] before = Phone.copy(board);
        c.showNotify();

        Phone.tap(c, Phone.action(c, Canvas.RIGHT));
        // pendingRotation back at 0 marks the undo as done; the board must equal the copy and
        // score nothing.
        Phone.waitFor("the shift undone", () -> (Integer) Phone.get(c, "pendingRotation") == 0);
        assertArrayEquals(before, c.tiles);
        assertEquals(0, c.score);

        Phone.tap(c, Phone.action(c, Canvas.LEFT));
        Phone.waitFor("match scored", () -> c.score > 0);
        Phone.waitFor("play goes on", () -> c.screen == 71 || c.screen == 76);
        // One window scores (1 + 1) * 1 * 5 = 10, and after the refill no cell is left empty at
        // -1.
        assertTrue(c.score >= 10);
        for (int x = 0; x < c.cols; x++) {
            for (int y = 0; y < c.rows; y++) {
                assertTrue("refilled", c.tiles[x][y] >= 0);
            }
        }
    }

    @Test
    public void j06FireTurnsTheRing() throws Exception {
        play(NORMAL);
        Phone.setBoard(c, Phone.oneMoveBoard(c.cols, c.rows));
        // A shallow clone: the column arrays themselves move, so assertSame can follow one column
        // to its new place.
        byte[][] before = c.tiles.clone();
        c.showNotify();
        Phone.tap(c, Phone.action(c, Canvas.FIRE));
        Phone.waitScreen(c, 71);
        // A FIRE turn moves column 3 to column 0 and column 0 to column 9, three places round the
        // ring.
        assertSame("one side, ringSize - 1 columns", before[3], c.tiles[0]);
        assertSame(before[0], c.tiles[9]);
    }

    @Test
    public void j07LevelDoneAddsTimeAndBuildsTheNextLevel() throws Exception {
        play(NORMAL);
        Phone.setBoard(c, Phone.oneMoveBoard(c.cols, c.rows));
        c.progress = c.progressTarget - 1;
        c.showNotify();
        Phone.tap(c, Phone.action(c, Canvas.LEFT));
        Phone.waitFor("level 2", () -> c.level == 2 && c.screen == 71);
        assertTrue("points and the 300 left on the clock", c.score >= 10 + 300);
        // The next level's target is 9 + 6 * 2 = 21, and colours stay at 5 below level 3.
        assertEquals(21, c.progressTarget);
        assertEquals(0, c.progress);
        assertEquals(5, c.colorCount);
    }

    @Test
    public void j08GameOverEntersTheScoreAndLeavesToTheMenu() throws Exception {
        play(NORMAL);
        Phone.setBoard(c, Phone.stuckBoard(c.cols, c.rows));
        c.score = 98765;
        c.showNotify();
        // The turn brings play back, where the stuck board is found
        Phone.tap(c, Phone.action(c, Canvas.FIRE));
        Phone.waitScreen(c, 76);
        assertTrue(c.newRecord);
        assertEquals(98765, Phone.record(c, 3, 0));
        Phone.waitScreen(c, 11);
        // The first int of the save record is the mode; 0 there means no game, so continue is
        // hidden again.
        assertEquals("saved as ended", 0, Phone.record(c, 1, 0));
        assertFalse(c.itemVisible[0]);
    }

    @Test
    public void j09TimedGameRunsTheClockToGameOver() throws Exception {
        play(TIMED);
        assertEquals(TIMED, c.selectedMode);
        int left = c.timeLeft;
        c.showNotify();
        Phone.waitFor("the clock runs", () -> c.timeLeft < left);
        Phone.hold(c);
        c.timeLeft = 3;
        c.showNotify();
        Phone.waitScreen(c, 76);
        Phone.waitScreen(c, 11);
    }

    @Test
    public void clockRunsOnPlayTicksOnly() throws Exception {
        play(TIMED);
        Phone.setBoard(c, Phone.oneMoveBoard(c.cols, c.rows));
        c.timeLeft = 100;
        // On screen 71 each step takes one unit off timeLeft; during a ring turn on screen 73 it
        // does not.
        Phone.step(c);
        assertEquals(99, c.timeLeft);
        c.rotation = 1;
        c.setScreen(73);
        Phone.step(c);
        assertEquals(99, c.timeLeft);
    }

    @Test
    public void matchesFindVerticalSeamAndLongRuns() throws Exception {
        play(NORMAL);
        byte[][] vertical = Phone.stuckBoard(c.cols, c.rows);
        vertical[4][0] = 2;
        vertical[4][1] = 2;
        vertical[4][2] = 2;
        assertMatches(vertical, 1, new int[][] {{4, 0}, {4, 1}, {4, 2}});

        byte[][] seam = Phone.stuckBoard(c.cols, c.rows);
        // Row 0 alternates 0 and 1, so setting column 0 to 1 joins columns 11, 0 and 1, because
        // rows wrap around.
        seam[0][0] = 1;
        assertMatches(seam, 1, new int[][] {{11, 0}, {0, 0}, {1, 0}});

        byte[][] four = Phone.stuckBoard(c.cols, c.rows);
        for (int x = 2; x <= 5; x++) {
            // A run of four counts as two overlapping windows of three but marks only four cells.
            four[x][3] = 5;
        }
        assertMatches(four, 2, new int[][] {{2, 3}, {3, 3}, {4, 3}, {5, 3}});

        assertMatches(Phone.stuckBoard(c.cols, c.rows), 0, new int[0][]);
    }

    // Lays the board and scans it for matches, as a row shift is checked
    private static void scan(byte[][] tiles) {
        Phone.setBoard(c, tiles);
        c.matchCount = 0;
        c.checkMatches();
    }

    /**
     * The sum of cellStates equals the number of listed cells, each of which is 1, so no other
     * cell is marked.
     */
    private static void assertMatches(byte[][] tiles, int windows, int[][] cells) {
        scan(tiles);
        assertEquals(windows > 0, c.matchFound);
        assertEquals(windows, c.matchCount);
        int marked = 0;
        for (int x = 0; x < c.cols; x++) {
            for (int y = 0; y < c.rows; y++) {
                marked += c.cellStates[x][y];
            }
        }
        assertEquals(cells.length, marked);
        for (int[] cell : cells) {
            assertEquals(1, c.cellStates[cell[0]][cell[1]]);
        }
    }

    @Test
    public void firstMoveScoresWindowsAndCapsProgressAndTime() throws Exception {
        play(NORMAL);
        byte[][] tiles = Phone.stuckBoard(c.cols, c.rows);
        // Column 5 is odd, so its rows read 1, 3, 5, 1; setting rows 1 and 2 to 1 gives a run of
        // four in rows 0 to 3.
        tiles[5][1] = 1;
        tiles[5][2] = 1;
        c.score = 100;
        // Two windows would pass the target, and 299 plus any gain would pass 300; both are
        // capped.
        c.progress = c.progressTarget - 1;
        c.timeLeft = 299;
        scan(tiles);
        c.setScreen(72);
        assertEquals("run of four: two windows, (2 + 1) * 2 * 5", 130, c.score);
        assertEquals(c.progressTarget, c.progress);
        assertEquals(300, c.timeLeft);
        assertEquals("points popup", 8, c.animTimer);
    }

    @Test
    public void dropMovesColumnsDownAndRefillsTheTop() throws Exception {
        play(NORMAL);
        byte[][] tiles = Phone.stuckBoard(c.cols, c.rows);
        tiles[4][0] = 2;
        tiles[4][1] = 2;
        tiles[4][2] = 2;
        byte[][] before = Phone.copy(tiles);
        // Refills then draw 0, 1, 2 in turn, which makes the new top cells predictable.
        Phone.countingRandom(c);
        scan(tiles);
        c.setScreen(72);
        for (int i = 0; i < 6; i++) {
            Phone.step(c);
        }
        // Rows 3 to 5 (0, 2, 4) fall into the emptied rows 0 to 2, and the refill puts 0, 1, 2 on
        // top.
        assertArrayEquals(new byte[] {0, 2, 4, 0, 1, 2}, c.tiles[4]);
        assertEquals("a dropped tile", 2, c.cellStates[4][0]);
        for (int x = 0; x < c.cols; x++) {
            if (x != 4) {
                assertArrayEquals(before[x], c.tiles[x]);
            }
        }
    }

    @Test
    public void chainScoresOnlyNewWindowsWithRisingCombo() throws Exception {
        play(NORMAL);
        // Row 0 columns 0..2 match; once they drop, row 0 columns 1..3 match
        byte[][] tiles = Phone.stuckBoard(c.cols, c.rows);
        tiles[0][0] = 4;
        tiles[1][0] = 4;
        tiles[2][0] = 4;
        tiles[1][1] = 1;
        tiles[2][1] = 1;
        Phone.countingRandom(c);
        c.score = 0;
        c.progress = 0;
        scan(tiles);
        c.setScreen(72);
        // The first window alone scores (1 + 1) * 1 * 5 = 10.
        assertEquals(10, c.score);
        for (int i = 0; i < 4; i++) {
            Phone.step(c);
        }
        assertEquals(2, c.combo);
        assertEquals("(2 + 1) * 2 - (1 + 1) * 1 = 4, times 5 and combo 2", 50, c.score);
        assertEquals(1 + 2, c.progress);
        // Column 3's row 0 belongs to the new window, which is found only after the drop.
        assertEquals(1, c.cellStates[3][0]);
    }

    @Test
    public void ringTurnsEitherWayAndBack() throws Exception {
        play(NORMAL);
        Phone.setBoard(c, Phone.oneMoveBoard(c.cols, c.rows));
        byte[][] before = c.tiles.clone();
        turn(1);
        for (int x = 0; x < c.cols; x++) {
            // A turn of +1 moves every column three places left round the ring of 12.
            assertSame(before[(x + 3) % 12], c.tiles[x]);
        }
        turn(-1);
        turn(-1);
        for (int x = 0; x < c.cols; x++) {
            assertSame(before[(x + 9) % 12], c.tiles[x]);
        }
        turn(1);
        assertArrayEquals(before, c.tiles);
    }

    private static void turn(int rotation) {
        c.rotation = rotation;
        c.setScreen(73);
        for (int i = 0; i < 4; i++) {
            Phone.step(c);
        }
        assertEquals(71, c.screen);
    }

    @Test
    public void newBoardsRevealRowByRowAndHaveAMove() throws Exception {
        play(NORMAL);
        for (int level : new int[] {1, 3}) {
            for (int board = 0; board < 10; board++) {
                c.level = level;
                // Entering screen 74 draws a new board into savedTiles, with the shown cells
                // starting at -1 for the reveal.
                c.setScreen(74);
                assertEquals(level < 3 ? 5 : 6, c.colorCount);
                assertEquals(9 + 6 * level, c.progressTarget);
                for (int x = 0; x < c.cols; x++) {
                    for (int y = 0; y < c.rows; y++) {
                        byte tile = c.savedTiles[x][y];
                        assertTrue(tile >= 0 && tile < c.colorCount);
                        // No tile equals its left or lower neighbour, so the new board holds no
                        // ready-made run.
                        assertTrue(x == 0 || tile != c.savedTiles[x - 1][y]);
                        assertTrue(y == 0 || tile != c.savedTiles[x][y - 1]);
                    }
                }
                // Each step reveals one more row of column 0; one step after the last row, play
                // begins.
                for (int row = 0; row < c.rows; row++) {
                    assertEquals(-1, c.tiles[0][row]);
                    Phone.step(c);
                    assertEquals(c.savedTiles[0][row], c.tiles[0][row]);
                }
                Phone.step(c);
                assertEquals("some row shift makes a match", 71, c.screen);
            }
        }
    }

    @Test
    public void highScoresInsertBelowEqualScores() throws Exception {
        byte[] table = new byte[100];
        int[] scores = {500, 400, 300, 200, 100, 9, 8, 7, 6, 5};
        for (int i = 0; i < scores.length; i++) {
            // Five scores per mode table, so index 5 onward belongs to the next table and must not
            // change.
            MainCanvas.writeInt(scores[i], table, 4 * i);
        }
        c.writeRecords(new byte[][] {table}, 2);
        // Screen 10 loads the tables written above before the scores are entered on screen 76.
        c.setScreen(10);
        c.selectedMode = NORMAL;
        c.score = 350;
        // 350 goes in below 400, pushing 300 and 200 down and 100 out; index 5 (9) is untouched.
        c.setScreen(76);
        assertTrue(c.newRecord);
        assertScores(500, 400, 350, 300, 200, 9);
        // 200 ties the fifth entry; a tie goes after the equal score, which puts it off the end.
        c.score = 200;
        c.setScreen(76);
        assertFalse("equal to the last stays out", c.newRecord);
        assertScores(500, 400, 350, 300, 200, 9);
    }

    private static void assertScores(int... expected) {
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], Phone.record(c, 3, 4 * i));
        }
    }

    @Test
    public void saveWritesTheRecordLayoutThatTheTitleReadsBack() throws Exception {
        play(TIMED);
        c.score = 777;
        c.progress = 5;
        c.timeLeft = 123;
        c.level = 3;
        c.progressTarget = 27;
        c.selectedRow = 2;
        c.colorCount = 6;
        byte[][] tiles = Phone.copy(c.tiles);
        c.saveGame();
        // Twelve ints of 4 bytes each in record 1: mode, level, score, target, progress, time,
        // halfCols, row and colours, then 4, rows and 12.
        int[] header = {TIMED, 3, 777, 27, 5, 123, c.halfCols, 2, 6, 4, c.rows, 12};
        for (int i = 0; i < header.length; i++) {
            assertEquals(header[i], Phone.record(c, 1, 4 * i));
        }
        byte[][] data = new byte[1][];
        c.readRecords(data, 1);
        // The board sits in store index 1, column by column: tile (x, y) at rows * x + y.
        assertEquals(tiles[7][2], data[0][c.rows * 7 + 2]);

        c.score = 0;
        c.level = 0;
        c.tiles = null;
        // Entering the title screen reads the saved game back into the cleared fields.
        c.setScreen(10);
        assertEquals(777, c.score);
        assertEquals(3, c.level);
        assertEquals(123, c.timeLeft);
        assertArrayEquals(tiles, c.tiles);
        assertNotEquals(0, c.selectedMode);
    }
}
