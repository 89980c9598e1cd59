/*
 * Checks main-menu highlight movement and that two sub-screens open from the menu and close with
 * '*'. It drives the running MIDlet through Phone and waits on the canvas screenState after each
 * key. One emulator is shared by the class, so each test has to end on state 0, the state the next
 * test starts from.
 */
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Main menu, instructions and top score jobs; each test starts and ends on the main menu. */
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(false);
    }

    @Test
    public void highlightWrapsAtBothEnds() throws Exception {
        // Pressing '2' from the top item lands on state 4 and '8' returns to 0; '4' and '6' then
        // make the same pair of moves.
        Phone.key(50);
        Phone.waitFor(4, 1000);
        Phone.key(56);
        Phone.waitFor(0, 1000);
        Phone.key(52);
        Phone.waitFor(4, 1000);
        Phone.key(54);
        Phone.waitFor(0, 1000);
    }

    @Test
    public void instructionsScrollAndStarGoesBack() throws Exception {
        Phone.key(56);
        Phone.key(53);
        Phone.waitFor(23, 1000);
        // Reading scrollFrame before and after a half-second sleep, with no key pressed, shows
        // that the text advances by itself.
        int frame = Phone.get(GMIDlet.canvas, "scrollFrame");
        Thread.sleep(500);
        assertTrue(Phone.get(GMIDlet.canvas, "scrollFrame") > frame);
        Phone.key(42);
        Phone.waitFor(0, 1000);
    }

    @Test
    public void topScoreOpensAndStarGoesBack() throws Exception {
        // Three '8' presses from state 0 reach the item whose '5' opens state 22.
        Phone.key(56);
        Phone.key(56);
        Phone.key(56);
        Phone.key(53);
        Phone.waitFor(22, 1000);
        Phone.key(42);
        Phone.waitFor(0, 1000);
    }
}
