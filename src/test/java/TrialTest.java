import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrialTest {

    @Test
    public void j02TrialOverLeavesTheGameUnstarted() throws Exception {
        X first = Phone.start();
        assertTrue("a new phone passes the check", first.canvas.width > 0);
        first.destroyApp(true);
        int launches = 1;
        X x;
        while (true) {
            // Each run of the MIDlet starts with fresh statics, as on a phone
            Phone.set(first, "isMasTrialStarted", false);
            x = new X();
            x.startApp();
            if (x.canvas.width == 0) {
                break;
            }
            x.destroyApp(true);
            launches++;
            assertTrue("the trial ends", launches < 100);
        }
        assertTrue(launches > 1);
        // The check runs again on the next start and still holds
        x.startApp();
        assertEquals(0, x.canvas.width);
        assertFalse((Boolean) Phone.get(x, "isMasTrialStarted"));
    }
}
