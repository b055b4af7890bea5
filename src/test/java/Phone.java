/*
 * Launches the game in MicroEmulator's headless host and reaches into its canvas by reflection.
 * start waits for the menu, then swaps the canvas's sound player for a TrackLog so every prepared
 * track is recorded. press, touch and hold feed input and wait on the game thread's prevAction
 * until it has read it, and get, set, ints, bytes and call read and change private canvas members.
 * Every helper uses the canvas and MIDlet that start stores, so start must run first.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Iapp in MicroEmulator's Headless host, in this JVM, and drives its GameCanvas as the
 * phone does. Each test class runs in a JVM of its own, so each has its own launch.
 */
final class Phone {

    /**
     * Raw key codes, passed unchanged to keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static Iapp midlet;
    static GameCanvas canvas;
    /** Every track that the game prepared, in order. */
    static final List<Integer> prepared = new Vector<>();

    /** Records each track that the game prepares, and hands the call on to the real player. */
    static class TrackLog extends SoundPlayer {
        TrackLog(String[] tracks) {
            super(tracks);
        }

        public void prepare(int track) throws Exception {
            prepared.add(track);
            super.prepare(track);
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Launches the game and waits for its main menu and the menu music. */
    static GameCanvas start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // An in-memory record store gives each launch fresh settings, and the system class loader
        // loads Iapp with the test's own classes, so the casts and reflection below match.
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Iapp"});
        await("the main menu", () -> {
            MIDlet current = MIDletBridge.getCurrentMIDlet();
            if (current instanceof Iapp && Display.getDisplay(current).getCurrent() instanceof GameCanvas) {
                midlet = (Iapp) current;
                canvas = (GameCanvas) Display.getDisplay(current).getCurrent();
                // The menu counts as ready only once its music plays.
                return canvas.screenState == 10 && playing();
            }
            return false;
        });
        SoundPlayer sound = canvas.sound;
        // From here the old player is stopped and the new one has none, so no track plays until
        // the game prepares one, and prepared lists only tracks after launch.
        canvas.sound = new TrackLog(midlet.soundSource);
        sound.stop();
        return canvas;
    }

    static void await(String what, Check check) throws Exception {
        // Polls every 5 ms and fails after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** Presses a key until the game thread has read it, then releases it for a tick. */
    static void press(int key) throws Exception {
        act(() -> canvas.keyPressed(key), () -> canvas.keyReleased(key));
    }

    static void touch(int x, int y) throws Exception {
        act(() -> canvas.pointerPressed(x, y), () -> canvas.pointerReleased(x, y));
    }

    private static void act(Runnable down, Runnable up) throws Exception {
        down.run();
        // Read after the press, so the wait ends once the game has cleared the action or copied it
        // into prevAction.
        int action = canvas.action;
        await("the game to read the input", () -> canvas.action == 0 || (int) get("prevAction") == action);
        up.run();
        // Waiting for prevAction to return to 0 makes two presses of the same key count as two.
        await("a tick with no input", () -> (int) get("prevAction") == 0);
    }

    /** Waits for count ticks; frameTick steps once a tick while no overlay is open. */
    static boolean ticks(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // The count of a tick is taken before each wait, so each pass waits for one change of
            // frameTick.
            int tick = (int) get("frameTick");
            await("a tick", () -> (int) get("frameTick") != tick);
        }
        return true;
    }

    /** Holds a key until the check holds. */
    static void hold(int key, String what, Check check) throws Exception {
        canvas.keyPressed(key);
        try {
            await(what, check);
        } finally {
            canvas.keyReleased(key);
        }
        await("a tick with no input", () -> (int) get("prevAction") == 0);
    }

    /** True when the current track is started. */
    static boolean playing() throws Exception {
        Player player = player(canvas.sound);
        return player != null && player.getState() == Player.STARTED;
    }

    static Player player(SoundPlayer sound) throws Exception {
        return (Player) field(SoundPlayer.class, "player").get(sound);
    }

    static int lastTrack() {
        return prepared.get(prepared.size() - 1);
    }

    static Object get(String name) throws Exception {
        Object value = field(GameCanvas.class, name).get(canvas);
        // Byte and int fields both come back as int, so assertEquals with int literals matches
        // them.
        return value instanceof Number ? ((Number) value).intValue() : value;
    }

    static void set(String name, int value) throws Exception {
        Field field = field(GameCanvas.class, name);
        // Byte fields need setByte; any other type is set as an int.
        if (field.getType() == byte.class) {
            field.setByte(canvas, (byte) value);
        } else {
            field.setInt(canvas, value);
        }
    }

    static int[] ints(String name) throws Exception {
        return (int[]) get(name);
    }

    static byte[] bytes(String name) throws Exception {
        return (byte[]) get(name);
    }

    /** Calls a private method of the canvas whose parameters are all ints. */
    static Object call(String name, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        // Only a method whose parameters are all int is found.
        Method method = GameCanvas.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(canvas, values);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
