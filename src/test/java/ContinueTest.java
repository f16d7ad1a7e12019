/*
 * Checks that a game left for the menu can be resumed by a brand-new X on the same record store.
 * In that new X, continue is shown and preselected, and FIRE restores score, mode, level and
 * board.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ContinueTest {

    @Test
    public void j10SaveThenContinueAfterARestart() throws Exception {
        X x = Phone.startAtMenu();
        GameScene c = x.canvas;
        Phone.open(c, 2);
        Phone.waitScreen(c, 71);
        Phone.hold(c);
        c.score = 4321;
        c.showNotify();
        Phone.tap(c, Phone.LEFT_SOFT);
        Phone.waitScreen(c, 11);
        assertTrue("Продолжить shows", c.itemVisible[0]);
        byte[][] tiles = Phone.copy(c.tiles);
        x.destroyApp(true);

        X again = new X();
        again.startApp();
        GameScene d = again.canvas;
        // The new instance's canvas starts with its own delay, so the fast test delay is set
        // again.
        d.frameDelay = 20;
        Phone.toMenu(d);
        assertTrue(d.itemVisible[0]);
        assertEquals(0, d.selectedIndex);
        Phone.tap(d, Phone.action(d, Canvas.FIRE));
        Phone.waitScreen(d, 71);
        Phone.hold(d);
        assertEquals(4321, d.score);
        assertEquals(2, d.selectedMode);
        assertEquals(1, d.level);
        assertArrayEquals(tiles, d.tiles);
    }
}
