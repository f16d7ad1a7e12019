/*
 * Opens Выход, the seventh main menu item, and checks that the MIDlet is marked destroyed, music
 * has stopped, and the loop neither ticks nor leaves screen 11.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

    @Test
    public void j14ExitStopsMusicAndLoopAndDestroysTheMidlet() throws Exception {
        X x = Phone.startAtMenu();
        GameScene c = x.canvas;
        assertEquals("Выход", c.itemLabels[6]);
        Phone.open(c, 6);
        Phone.waitFor("destroyed", () -> (Boolean) Phone.get(x, "destroyed"));
        assertFalse((Boolean) Phone.get(c, "musicPlaying"));
        int tick = c.tick;
        Thread.sleep(200);
        assertEquals(tick, c.tick);
        assertTrue(c.screen == 11);
    }
}
