/*
 * Runs in name order so that j15 can reuse the MIDlet that j01 starts. j01 checks that keys cut
 * the splash and title waits short and that the menu opens with music playing. j15 checks that
 * pausing, hiding or destroying stops the tick counter and that resuming restarts it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    private static X x;

    @Test
    public void j01StartShowsSplashesTitleThenMenu() throws Exception {
        x = Phone.start();
        GameScene c = x.canvas;
        // Uncut, each of the three waits lasts 20 ticks: 12 s at this delay
        c.frameDelay = 200;
        long started = System.currentTimeMillis();
        Phone.waitScreen(c, 1);
        assertNotNull(Phone.get(c, "splashImage1"));
        assertNotNull(Phone.get(c, "splashImage2"));
        Phone.toMenu(c);
        // Under half the uncut 12 s, so each tap did cut its wait short.
        assertTrue(System.currentTimeMillis() - started < 6000);
        assertNotNull("title music loaded", Phone.get(c, "player"));
        assertTrue((Boolean) Phone.get(c, "musicPlaying"));
        assertFalse("no saved game to continue", c.itemVisible[0]);
        assertEquals(1, c.selectedIndex);
    }

    @Test
    public void j15PauseAndResume() throws Exception {
        GameScene c = x.canvas;
        c.frameDelay = 20;
        x.pauseApp();
        assertTicksStand(c);
        x.startApp();
        assertTicksRun(c);
        c.hideNotify();
        assertTicksStand(c);
        c.showNotify();
        assertTicksRun(c);
        x.destroyApp(true);
        assertTicksStand(c);
        assertTrue((Boolean) Phone.get(x, "destroyed"));
    }

    private static void assertTicksStand(GameScene c) throws Exception {
        // The first pause lets any tick already under way finish before the count is sampled.
        Thread.sleep(100);
        int tick = c.tick;
        Thread.sleep(200);
        assertEquals(tick, c.tick);
    }

    private static void assertTicksRun(GameScene c) throws Exception {
        int tick = c.tick;
        // More than three new ticks shows that the loop runs again.
        Phone.waitFor("ticks", () -> c.tick > tick + 3);
    }
}
