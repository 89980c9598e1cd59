import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Sound job: Yes at the prompt starts /bg.mid; the menu's sound item stops and restarts it. */
public class SoundTest {

    @Test
    public void soundItemStopsAndRestartsMusic() throws Exception {
        Phone.start(true);
        assertNotNull(GMIDlet.music);
        Phone.key(56);
        Phone.key(56);
        Phone.waitFor(2, 1000);
        Phone.key(53);
        assertNull(GMIDlet.music);
        Thread.sleep(200);
        assertEquals("Sound Off", GameText.mainMenuItems[2]);
        Phone.key(53);
        assertNotNull(GMIDlet.music);
        Thread.sleep(200);
        assertEquals("Sound On", GameText.mainMenuItems[2]);
    }
}
