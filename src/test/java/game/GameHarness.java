/*
 * Runs the game inside this JVM and gives tests three tools: key presses sent to the single
 * GameScreen, polling waits that watch either Screen.current() or the game thread's stack, and
 * reflective reads of private fields. start() launches the MIDlet the first time it is called and
 * is shared by every test class after that; press and screenPixel call it themselves. Every wait
 * checks gameError, and the stack checks depend on finding the thread that runs GameScreen.run,
 * which is cached in gameThread.
 */
package game;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import unnamed.Screen;
import unnamed.TextResources;
import unnamed.TitleScreen;

/**
 * Test harness: starts the real MIDlet in MicroEmulator's Headless, in this JVM (record stores in
 * memory), and plays it with keys sent to GameScreen. The game runs its screens on its own thread,
 * so a test sends a key and then waits for the state it expects.
 */
public final class GameHarness {

    /** Key codes as GameScreen receives them. Digits are their characters ('0'..'9'). */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Default wait for a state change. */
    public static final long TIMEOUT = 20000;

    /**
     * Set by gameThread(), which clears it and searches again whenever the cached thread has died.
     */
    private static Thread gameThread;

    /** What ended a thread of the game, if one died: the waits fail at once with it. */
    public static volatile Throwable gameError;

    private GameHarness() {
    }

    /** Starts the MIDlet once per JVM and waits for GameScreen to come up. */
    public static synchronized GameScreen start() {
        // GameScreen.instance serves as the started flag. Because the method is synchronized,
        // concurrent callers cannot launch Headless twice.
        if (GameScreen.instance == null) {
            // The default handler receives uncaught exceptions from every thread in the JVM, not
            // only the game's, and keeps the latest one.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                gameError = e;
                e.printStackTrace();
            });
            // When no basedir property is set, game.jad is looked for in the working directory.
            String jad = new File(System.getProperty("basedir", "."), "game.jad").getAbsolutePath();
            // With the system class loader, the MIDlet's classes come from this JVM's classpath.
            // That is why the statics read here are the ones the game uses.
            org.microemu.app.Headless.main(new String[] {
                "--appclassloader", "system", "game.MainMIDlet", "--propertiesjad", jad });
            waitUntil("GameScreen up", () -> GameScreen.instance != null, TIMEOUT);
        }
        return GameScreen.instance;
    }

    /** Starts the MIDlet, passes the splash with the default volume and waits for the title. */
    public static TitleScreen toTitle() {
        start();
        // Skips the splash when a title is already current, as it is after an earlier test in this
        // JVM.
        if (!(Screen.current() instanceof TitleScreen)) {
            passSplash();
        }
        return waitForScreen(TitleScreen.class, TIMEOUT);
    }

    /**
     * Waits out the logos and the loading, presses 'volumeSteps' times '6' in the volume selector
     * (negative: '4'), applies with '5' and waits for the title screen.
     */
    public static void passSplash(int volumeSteps) {
        // The selector is a loop, not a Screen, so it is detected on the game thread's stack. The
        // 60 s wait also covers the logos and the loading.
        waitUntil("volume selector", () -> gameThreadIn("SplashScreen", "runSelector"), 60000);
        for (int i = 0; i < Math.abs(volumeSteps); i++) {
            // For example, volumeSteps -2 presses '4' twice, and 0 presses nothing.
            press(volumeSteps > 0 ? '6' : '4');
        }
        press('5');
        waitForScreen(TitleScreen.class, TIMEOUT);
    }

    public static void passSplash() {
        passSplash(0);
    }

    /**
     * In a volume selector opened from a menu (waits for it), presses 'steps' times '6' (negative:
     * '4'), applies with '5' and waits until the selector has returned.
     */
    public static void chooseVolume(int steps) {
        waitUntil("volume selector", () -> gameThreadIn("SplashScreen", "runSelector"), TIMEOUT);
        for (int i = 0; i < Math.abs(steps); i++) {
            press(steps > 0 ? '6' : '4');
        }
        press('5');
        waitUntil("volume selector closed", () -> !gameThreadIn("SplashScreen", "runSelector"), TIMEOUT);
    }

    /**
     * Waits until a screen of this type is on top of the stack and done showing (a screen is on the
     * stack before its show() has finished loading what it shows), and returns it.
     */
    public static <T extends Screen> T waitForScreen(Class<T> type, long timeoutMs) {
        waitUntil(type.getSimpleName() + " shown", () -> type.isInstance(Screen.current()) && !showing(), timeoutMs);
        return type.cast(Screen.current());
    }

    /**
     * Whether the screen on top is still in its show(), loading what it shows: the game thread is
     * in a show() of its class or of a class it extends (a script that MapScreen.show runs shows its
     * boxes while MapScreen.show is on the stack: they are done showing).
     */
    public static boolean showing() {
        Screen top = Screen.current();
        Thread t = gameThread();
        if (top == null || t == null) {
            return false;
        }
        for (StackTraceElement e : t.getStackTrace()) {
            // The method name is tested in the loop condition, so frames not named show never
            // start the walk up the class chain.
            for (Class<?> c = top.getClass(); c != null && e.getMethodName().equals("show"); c = c.getSuperclass()) {
                if (c.getName().equals(e.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The title screen, when it is the current screen. */
    public static TitleScreen title() {
        Screen s = Screen.current();
        if (!(s instanceof TitleScreen)) {
            throw new AssertionError("not on the title screen: " + s);
        }
        return (TitleScreen) s;
    }

    /** The text of the title entry shown now. */
    public static String titleEntry() {
        // menuItems is static, hence the null owner. The index into it comes from the 'selected'
        // field of the current title.
        String[] items = (String[]) field(TitleScreen.class, null, "menuItems");
        return items[(Integer) field(TitleScreen.class, title(), "selected")];
    }

    /** Cycles the title menu with '6' to the entry with this TextResources id (110..116). */
    public static void selectTitleEntry(int textId) {
        String want = TextResources.getText(textId);
        // Gives up after eight presses of '6'. If the entry is still not shown, the check below
        // fails with its id and text.
        for (int i = 0; i < 8 && !want.equals(titleEntry()); i++) {
            titleKey('6');
        }
        if (!want.equals(titleEntry())) {
            throw new AssertionError("no title entry " + textId + " (" + want + ")");
        }
    }

    /** Presses a key on the title and waits until the entry shown has moved. */
    public static void titleKey(int key) {
        TitleScreen t = title();
        int before = (Integer) field(TitleScreen.class, t, "selected");
        press(key);
        // Waiting for 'selected' to change keeps a second press from being sent before the title
        // has handled the first. A press that moves nothing fails at the timeout.
        waitUntil("title entry moved", () -> (Integer) field(TitleScreen.class, t, "selected") != before, TIMEOUT);
    }

    /** Selects the title entry with this TextResources id and runs it with '5'. */
    public static void runTitleEntry(int textId) {
        selectTitleEntry(textId);
        // Returns right after the press, so callers must wait for whatever screen the entry leads
        // to.
        press('5');
    }

    /** The screen on top of the game's screen stack (null before the first). */
    public static Screen current() {
        return Screen.current();
    }

    /**
     * Presses a key and releases it once the game has read it (or after 1 s if nothing reads it:
     * the press then stays stored until a screen reads it).
     */
    public static void press(int key) {
        GameScreen screen = start();
        screen.keyPressed(key);
        long end = System.currentTimeMillis() + 1000;
        // lastKey going back to 0 is taken to mean the game has read the press. It is polled every
        // 5 ms for at most 1 s.
        while (((Integer) field(GameScreen.class, null, "lastKey")) != 0 && System.currentTimeMillis() < end) {
            pause(5);
        }
        // The release is sent in every case, timeout included.
        screen.keyReleased(key);
    }

    /** Holds a key down for ms milliseconds (for what reads the held key, such as walking). */
    public static void hold(int key, long ms) {
        GameScreen screen = start();
        screen.keyPressed(key);
        // Unlike press, hold does not watch lastKey, so what happens depends only on how long the
        // key is held.
        pause(ms);
        screen.keyReleased(key);
    }

    /** Polls the condition until it holds; fails the test after timeoutMs. */
    public static void waitUntil(String what, BooleanSupplier condition, long timeoutMs) {
        if (!waitFor(condition, timeoutMs)) {
            throw new AssertionError("timed out after " + timeoutMs + " ms waiting for: " + what
                + " (screen: " + Screen.current() + ")");
        }
    }

    /** Polls the condition until it holds or timeoutMs pass; tells whether it held. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // The condition is checked before gameError and the deadline. A condition that already
            // holds succeeds even with a timeout of 0 or after a game thread has died.
            if (condition.getAsBoolean()) {
                return true;
            }
            if (gameError != null) {
                throw new AssertionError("a game thread died", gameError);
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            pause(10);
        }
    }

    /**
     * Whether the game thread is now inside the method of the class with this simple name (for the
     * modal loops that are no Screen, such as SplashScreen.runSelector); className null: of any
     * class of the game (packages game and unnamed).
     */
    public static boolean gameThreadIn(String className, String method) {
        Thread t = gameThread();
        if (t == null) {
            return false;
        }
        for (StackTraceElement e : t.getStackTrace()) {
            String c = e.getClassName();
            // With className null, GameHarness's own frames are not counted as game code.
            // Otherwise only the simple name after the last dot is compared, so a class of that
            // name in either package matches.
            boolean ofClass = className == null
                ? c.startsWith("unnamed.") || (c.startsWith("game.") && !c.startsWith("game.GameHarness"))
                : c.substring(c.lastIndexOf('.') + 1).equals(className);
            if (e.getMethodName().equals(method) && ofClass) {
                return true;
            }
        }
        return false;
    }

    /** The thread that runs GameScreen.run (the screens), once it has started. */
    public static synchronized Thread gameThread() {
        // A dead cached thread is dropped so that a new thread running GameScreen.run can be
        // found.
        if (gameThread == null || !gameThread.isAlive()) {
            gameThread = null;
            // Scans the stacks of all live threads. If none is in GameScreen.run yet, the result
            // is null, which the callers treat as not running; if several are, the last one found
            // wins.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement e : t.getStackTrace()) {
                    if (e.getClassName().equals(GameScreen.class.getName()) && e.getMethodName().equals("run")) {
                        gameThread = t;
                    }
                }
            }
        }
        return gameThread;
    }

    /** The colour (0xRRGGBB) of a pixel of the screen as last drawn (GameCanvas's off-screen buffer). */
    public static int screenPixel(int x, int y) {
        // offscreenBuffer is a private field of GameCanvas, read by reflection from the running
        // GameScreen.
        javax.microedition.lcdui.Image buffer = (javax.microedition.lcdui.Image)
            field(javax.microedition.lcdui.game.GameCanvas.class, start(), "offscreenBuffer");
        int[] rgb = new int[1];
        buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB values, and the mask drops the alpha byte. For example, 0xFF336699
        // becomes 0x336699.
        return rgb[0] & 0xffffff;
    }

    /** Reads a field of the game that tests cannot see otherwise (owner null for a static one). */
    public static Object field(Class<?> type, Object owner, String name) {
        try {
            Field f = type.getDeclaredField(name);
            // Any failure to look up or read the field becomes an AssertionError, which fails the
            // test.
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than dropping it, and returns early.
            Thread.currentThread().interrupt();
        }
    }
}
