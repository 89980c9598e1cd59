/*
 * Drives a race to its end and checks that the score reaches the summary screens and the five-slot
 * high-score table. The table is kept in RMS through ScoreStore, and a new ScoreStore(null)
 * reloads it into canvas.highScores. The tests share one emulator and the same record store, so
 * each one resets highScores itself.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Race end job: the last lap gives game over and the summary; the score is kept in RMS, best first. */
public class RaceEndTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start(false);
    }

    @Test
    public void finishingTheLapsSavesTheScoreAcrossARestart() throws Exception {
        // Zeroing the in-memory table guarantees that any positive score lands in slot 0.
        GMIDlet.canvas.highScores = new int[5];
        RoadRaceCanvas game = Phone.race();
        long end = System.currentTimeMillis() + 15000;
        // Waits for raceState 3, the same state RaceTest waits for before driving.
        while (Phone.get(game, "raceState") != 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Holding '2' for 1.5 s builds speed, so the car keeps moving once the position is forced
        // below.
        Phone.key(50);
        Thread.sleep(1500);
        GMIDlet.canvas.keyReleased(50);
        int[] track = (int[]) Phone.field(game, "trackCurve").get(game);
        // Puts the car on lap index 2, four trackCurve entries from the end, with
        // distanceRemainder 1 << 24 (16777216), so the finish comes without driving the whole
        // course.
        Phone.set(game, "currentLap", 2);
        Phone.set(game, "trackIndex", track.length - 4);
        Phone.set(game, "distanceRemainder", 1 << 24);
        Phone.waitFor(14, 30000);
        Phone.key(53);
        Phone.waitFor(15, 2000);
        Phone.key(53);
        Phone.waitFor(200, 2000);
        int score = Integer.parseInt(GMIDlet.canvas.score.trim());
        String time = (String) Phone.field(game, "timeText").get(game);
        // The summary's raceTime must equal the last five characters of the in-race timeText.
        assertEquals(time.substring(time.length() - 5), Phone.field(GMIDlet.canvas, "raceTime").get(GMIDlet.canvas));
        assertEquals("" + Phone.get(game, "rankPosition"), Phone.field(GMIDlet.canvas, "rank").get(GMIDlet.canvas));
        assertEquals(Phone.field(game, "scoreText").get(game), GMIDlet.canvas.score);
        assertTrue(score > 0);
        assertEquals(score, GMIDlet.canvas.highScores[0]);
        // Clearing slot 0 and then building a ScoreStore proves the value comes back from the
        // record store, not from memory.
        GMIDlet.canvas.highScores[0] = 0;
        new ScoreStore(null);
        assertEquals(score, GMIDlet.canvas.highScores[0]);
        Phone.key(53);
        Phone.waitFor(0, 2000);
    }

    @Test
    public void aNewScoreTakesItsPlaceAmongTheFive() throws Exception {
        GMIDlet.canvas.highScores = new int[5];
        // Starting from zeros, the saves of 500, 700, 600, 300, 400 and 200 leave 700, 600, 500,
        // 400, 300. The sixth score, 200, is the lowest, so it finds no place.
        String[] scores = {"500", "700", "600", "300", "400", "200"};
        for (int i = 0; i < scores.length; i++) {
            GMIDlet.canvas.score = scores[i];
            GMIDlet.scores.saveScores();
        }
        assertArrayEquals(new int[] {700, 600, 500, 400, 300}, GMIDlet.canvas.highScores);
    }

    @Test
    public void anUnreadableScoreRecordStartsFromZero() throws Exception {
        // A one-byte record 1 cannot be read as the table, so the constructor falls back to all
        // zeros.
        GMIDlet.scores.recordStore.setRecord(1, new byte[] {0}, 0, 1);
        GMIDlet.canvas.highScores = new int[] {9, 9, 9, 9, 9};
        new ScoreStore(null);
        assertArrayEquals(new int[5], GMIDlet.canvas.highScores);
        // Saving score "0" rewrites record 1, so the record store no longer holds the one-byte
        // record.
        GMIDlet.canvas.score = "0";
        GMIDlet.scores.saveScores();
    }
}
