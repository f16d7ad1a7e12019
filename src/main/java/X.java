/*
 * MIDlet entry point that lets the game start only after a launch-count trial check passes, then
 * hands itself to the GameScene canvas through launch. Pause and destroy are forwarded to the
 * canvas.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class X extends MIDlet {

    private static boolean isMasTrialStarted = false;

    public GameScene canvas = new GameScene();

    protected void startApp() throws MIDletStateChangeException {
        // The launch-count trial is checked once per run
        if (!isMasTrialStarted) {
            // An expired trial returns here, so the canvas is never launched.
            if (TrialOnLaunches.expirationOnLaunches(this)) {
                return;
            } else {
                // Static, so a later startApp after pauseApp skips the check.
                isMasTrialStarted = true;
                TrialOnLaunches.setIsCheckedExpiration();
            }
        }
        startGame();

    }

    public final void destroyApp(boolean unconditional) {
        canvas.stop();
    }

    public final void pauseApp() {
        canvas.pause();
    }

    public final void startGame() {
        canvas.launch(this);
    }
}
