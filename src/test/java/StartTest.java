import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** Starts GMIDlet in MicroEmulator (headless) and walks the start screens to the main menu. */
public class StartTest {

    static int state() throws Exception {
        Field f = GameCanvas.class.getDeclaredField("screenState");
        f.setAccessible(true);
        return f.getInt(GMIDlet.canvas);
    }

    static void waitFor(int wanted, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (state() != wanted && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(wanted, state());
    }

    @Test
    public void startReachesMainMenu() throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GMIDlet"});
        long end = System.currentTimeMillis() + 10000;
        while (GMIDlet.canvas == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        waitFor(113, 20000);
        GMIDlet.canvas.keyPressed(35); // No(#) at the sound prompt
        waitFor(99, 2000);
        GMIDlet.canvas.keyPressed(53);
        waitFor(0, 2000);
    }
}
