import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import org.microemu.MIDletBridge;

/** Pause job: * in a race opens the pause menu; its four items in turn. */
public class PauseTest {

    @Test
    public void pauseMenuContinueNewGameMainMenuExit() throws Exception {
        Phone.start(false);
        RoadRaceCanvas game = Phone.race();
        Phone.key(42);
        Phone.waitFor(116, 1000);
        long started = game.startTimeMillis;
        Thread.sleep(300);
        Phone.key(53); // Continue
        Phone.waitFor(10, 1000);
        assertTrue(GMIDlet.canvas.inGame);
        assertTrue(game.startTimeMillis - started >= 300);

        Phone.key(42);
        Phone.key(56);
        Phone.key(53); // New Game
        Phone.waitFor(201, 1000);
        Phone.play();

        Phone.key(42);
        Phone.key(56);
        Phone.key(56);
        Phone.key(53); // Main Menu
        Phone.waitFor(0, 1000);

        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GMIDlet);
        Phone.race();
        Phone.key(42);
        Phone.key(50); // up wraps to Exit
        Phone.key(53);
        Thread.sleep(500);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GMIDlet);
    }
}
