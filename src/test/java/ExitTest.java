import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import org.microemu.MIDletBridge;

/** Exit job: the main menu's Exit ends the MIDlet (MicroEmulator then shows its launcher). */
public class ExitTest {

    @Test
    public void menuExitEndsTheMidlet() throws Exception {
        Phone.start(false);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GMIDlet);
        Phone.key(50);
        Phone.waitFor(4, 1000);
        Phone.key(53);
        Thread.sleep(500);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GMIDlet);
    }
}
