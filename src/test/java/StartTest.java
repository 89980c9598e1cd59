import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Start job: loading, sound prompt (answered No), splash, main menu. */
public class StartTest {

    @Test
    public void startReachesMainMenuWithSoundOff() throws Exception {
        Phone.start(false);
        assertEquals(0, Phone.state());
        assertFalse(Phone.field(GMIDlet.canvas, "soundOn").getBoolean(GMIDlet.canvas));
        assertEquals("Sound Off", GameText.mainMenuItems[2]);
    }
}
