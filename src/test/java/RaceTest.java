/*
 * Checks level selection, then drives one running race to test the timer, the speed, the steering
 * and the '#' pause. The race is started once in start and shared through the static game field.
 * Each test presses keys, holds them by sleeping before keyReleased, and reads private fields of
 * the race object.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start a game job: level select, then the race: timer, speed, steering and the # overlay. */
public class RaceTest {

    /**
     * Shared by every test. JUnit does not promise declaration order, so each test only assumes
     * that the race is in progress.
     */
    static RoadRaceCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(false);
        Phone.key(53);
        Phone.key(53);
        Phone.waitFor(21, 1000);
        // 6 steps through the three levels and wraps; 4 wraps backwards
        int[] keys = {54, 54, 54, 52};
        // Starting from level 0, '6' gives 1, 2, then wraps to 0, and '4' from 0 wraps back to 2.
        int[] levels = {1, 2, 0, 2};
        for (int i = 0; i < keys.length; i++) {
            Phone.key(keys[i]);
            assertEquals(levels[i], GMIDlet.canvas.level);
        }
        // '#' leaves level select back to state 0, where Phone.race begins.
        Phone.key(35);
        Phone.waitFor(0, 1000);
        game = Phone.race();
        long end = System.currentTimeMillis() + 10000;
        // The loop only waits. The assertion after it fails the setup if raceState never reaches 3
        // within 10 s.
        while (Phone.get(game, "raceState") != 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(3, Phone.get(game, "raceState"));
    }

    @Test
    public void timerRunsAndTwoSpeedsUp() throws Exception {
        String time = (String) Phone.field(game, "timeText").get(game);
        Phone.key(50);
        Thread.sleep(1500);
        GMIDlet.canvas.keyReleased(50);
        // Holding '2' for 1.5 s must lift speed above 10, and the clock text must have changed in
        // that time.
        assertTrue(Phone.get(game, "speed") > 10);
        assertNotEquals(time, Phone.field(game, "timeText").get(game));
    }

    @Test
    public void fourAndSixSteer() throws Exception {
        Phone.key(52);
        Thread.sleep(300);
        GMIDlet.canvas.keyReleased(52);
        assertTrue(Phone.get(game, "steerAngle") < 0);
        Phone.key(54);
        // '6' is held twice as long as '4' so steerAngle swings from negative past zero.
        Thread.sleep(600);
        GMIDlet.canvas.keyReleased(54);
        assertTrue(Phone.get(game, "steerAngle") > 0);
    }

    @Test
    public void poundPausesAndResumesWithoutCountingThePause() throws Exception {
        Phone.key(35);
        assertTrue(GMIDlet.canvas.suspended);
        long started = game.startTimeMillis;
        Thread.sleep(300);
        Phone.key(35);
        assertTrue(!GMIDlet.canvas.suspended);
        // Resuming pushes startTimeMillis forward by at least the 300 ms pause, so the paused time
        // is left out of the race clock.
        assertTrue(game.startTimeMillis - started >= 300);
        // After the pause ends, the screen is still state 10, the state Phone.play waits on for a
        // running race.
        assertEquals(10, Phone.state());
    }
}
