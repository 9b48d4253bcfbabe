import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts the built JAD in MicroEmulator in this JVM (record stores in memory),
 * presses keys on the game's canvas and reads the game's static state.
 */
public final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    final ClassLoader loader;
    final Object canvas;

    Phone(String... extraArgs) throws Exception {
        String[] args = new String[extraArgs.length + 1];
        System.arraycopy(extraArgs, 0, args, 0, extraArgs.length);
        args[extraArgs.length] = System.getProperty("jad", "target/program.jad");
        Headless.main(args);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        Object found = null;
        for (int i = 0; i < 100 && found == null; i++) {
            Thread.sleep(50);
            found = field("MainMidlet", "canvas").get(null);
        }
        canvas = found;
    }

    /** A new game with record stores in memory. */
    static Phone start() throws Exception {
        return new Phone("--rms", "memory");
    }

    Field field(String cls, String name) throws Exception {
        Class<?> c = Class.forName(cls, true, loader);
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if ((c = c.getSuperclass()) == null) {
                    throw e;
                }
            }
        }
    }

    /** A static of the game's classes, e.g. get("GameCanvas", "screen"). */
    Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    int getInt(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    int screen() throws Exception {
        return getInt("GameCanvas", "screen");
    }

    /** A field of an object of the game, e.g. of the hero. */
    Object member(Object object, String name) throws Exception {
        Class<?> c = object.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    int memberInt(Object object, String name) throws Exception {
        return ((Number) member(object, name)).intValue();
    }

    void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    void key(String method, int code) throws Exception {
        Method m = Class.forName("GameCanvas", true, loader).getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(canvas, code);
    }

    void down(int code) throws Exception {
        key("keyPressed", code);
    }

    void up(int code) throws Exception {
        key("keyReleased", code);
    }

    /** Presses and releases a key, one frame each. */
    void press(int... codes) throws Exception {
        for (int code : codes) {
            down(code);
            Thread.sleep(100);
            up(code);
            Thread.sleep(100);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /** Waits up to ms for the check; fails with the message if it never holds. */
    void await(String message, long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(message + " (screen " + screen() + ")");
            }
            Thread.sleep(20);
        }
    }

    void awaitScreen(int screen, long ms) throws Exception {
        await("screen " + screen, ms, () -> screen() == screen);
    }

    /** From the start to the main menu, answering the sound question with the given key. */
    void toMenu(int soundAnswer) throws Exception {
        awaitScreen(0, 5000);
        await("sound question", 30000, () -> getInt("GameCanvas", "frameCounter") >= 96);
        press(soundAnswer);
        awaitScreen(26, 3000);
        press(FIRE);
        awaitScreen(7, 3000);
    }

    /** New game from the main menu in the given mode (0 or 1), until play starts on level 0. */
    void newGame(int mode) throws Exception {
        press(FIRE);
        awaitScreen(21, 3000);
        if (mode == 1) {
            press(DOWN);
        }
        press(FIRE);
        awaitScreen(10, 20000);
    }

    /** The hero's position in whole pixels. */
    int[] hero() throws Exception {
        Object hero = get("GameCanvas", "hero");
        return new int[] {memberInt(hero, "x") >> 8, memberInt(hero, "y") >> 8};
    }

    /**
     * Walks the hero through the points (x, y, x, y...), one axis at a time, holding the arrow
     * towards each until the hero is there or stops moving there.
     */
    void walkTo(int... points) throws Exception {
        for (int i = 0; i < points.length; i++) {
            int axis = i % 2;
            int target = points[i];
            int key = hero()[axis] < target ? (axis == 0 ? RIGHT : DOWN) : (axis == 0 ? LEFT : UP);
            down(key);
            long end = System.currentTimeMillis() + 15000;
            while (screen() == 10 && Math.abs(hero()[axis] - target) > 1 && System.currentTimeMillis() < end
                    && (key == RIGHT || key == DOWN) == hero()[axis] < target) {
                Thread.sleep(10);
            }
            up(key);
            Thread.sleep(100);
        }
    }

    /** Ends the game loop. */
    void stop() throws Exception {
        set("GameCanvas", "exiting", true);
        Thread.sleep(200);
    }
}
