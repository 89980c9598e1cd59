import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

        // main menu wraps: up from item 0 lands on Exit (4), down goes back to 0

        GMIDlet.canvas.keyPressed(50);
        waitFor(4, 1000);
        GMIDlet.canvas.keyPressed(56);
        waitFor(0, 1000);

        // Instructions opens the help screen, and * goes back to the menu
        GMIDlet.canvas.keyPressed(56);
        GMIDlet.canvas.keyPressed(53);
        waitFor(23, 1000);
        GMIDlet.canvas.keyPressed(42);
        waitFor(0, 1000);

        // start a game: versus, level select, loader, race
        GMIDlet.canvas.keyPressed(53);
        waitFor(201, 1000);
        GMIDlet.canvas.keyPressed(53);
        waitFor(21, 1000);
        GMIDlet.canvas.keyPressed(53);
        waitFor(10, 5000);
        end = System.currentTimeMillis() + 10000;
        while (!GMIDlet.canvas.inGame && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(GMIDlet.canvas.inGame);

        // * opens the pause menu; Main Menu (third item) goes back to the menu
        GMIDlet.canvas.keyPressed(42);
        waitFor(116, 1000);
        GMIDlet.canvas.keyPressed(56);
        GMIDlet.canvas.keyPressed(56);
        GMIDlet.canvas.keyPressed(53);
        waitFor(0, 1000);

        // a saved score takes its place among the five, best first
        GMIDlet.canvas.amount = "500";
        GMIDlet.scores.saveScores();
        GMIDlet.canvas.amount = "700";
        GMIDlet.scores.saveScores();
        assertEquals(700, GMIDlet.canvas.highScores[0]);
        assertEquals(500, GMIDlet.canvas.highScores[1]);
    }
}
