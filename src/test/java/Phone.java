/*
 * Runs GMIDlet inside a headless MicroEmulator in the test's own JVM and drives it by calling the
 * static canvas's keyPressed directly, not through emulated hardware. Progress is checked by
 * polling the private screenState int through reflection. Every helper reads GMIDlet.canvas, so
 * start must run first. Each test class calls start once and then relies on the screen it leaves
 * behind.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

/** Test helper: starts GMIDlet in MicroEmulator (headless), presses keys and reads private fields. */
class Phone {

    static void start(boolean sound) throws Exception {
        System.setProperty("java.awt.headless", "true");
        // The system class loader option loads the MIDlet from the test classpath, so GMIDlet's
        // statics are the same ones the tests read.
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GMIDlet"});
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for up to 10 s. If the canvas never appears, the later state() call
        // fails on the null canvas.
        while (GMIDlet.canvas == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        waitFor(113, 20000);
        // '*' (42) answers the sound prompt Yes and '#' (35) answers No, matching SoundTest and
        // StartTest.
        key(sound ? 42 : 35);
        waitFor(99, 2000);
        key(53);
        waitFor(0, 2000);
    }

    /** From the main menu, through versus and level select, into a running race. */
    static RoadRaceCanvas race() throws Exception {
        key(53);
        return play();
    }

    /** From the versus screen into a running race. */
    static RoadRaceCanvas play() throws Exception {
        // Two '5' presses pass versus and level select. The race then counts as running only once
        // canvas.inGame turns true.
        key(53);
        key(53);
        waitFor(10, 5000);
        long end = System.currentTimeMillis() + 10000;
        while (!GMIDlet.canvas.inGame && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return loop().game;
    }

    static GameLoop loop() throws Exception {
        return (GameLoop) field(GMIDlet.canvas, "gameScene").get(GMIDlet.canvas);
    }

    static void key(int code) {
        GMIDlet.canvas.keyPressed(code);
    }

    static int state() throws Exception {
        return get(GMIDlet.canvas, "screenState");
    }

    static void waitFor(int wanted, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Each failed check sleeps 20 ms. The closing assertEquals reports the state actually
        // reached when time runs out.
        while (state() != wanted && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(wanted, state());
    }

    static Field field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int get(Object o, String name) throws Exception {
        return field(o, name).getInt(o);
    }

    static void set(Object o, String name, int value) throws Exception {
        field(o, name).setInt(o, value);
    }
}
