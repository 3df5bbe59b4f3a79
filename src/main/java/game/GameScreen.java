/*
 * Full-screen canvas whose static fields hold the drawing surface, screen geometry and last key,
 * so any screen can draw and read input without holding a reference. The constructor measures the
 * screen and works out a centre point and the offset of a 176-pixel-wide design area. keyPressed
 * turns directional and fire actions into number-key codes and stores each press twice: once to be
 * read a single time through takeKey, and once as the held key until a release. flushGraphics
 * draws the current screen's soft-key icons before each flush. run plays the splash screen and
 * then the title screen on the thread MainMIDlet starts, and ends the MIDlet when the title screen
 * returns.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.GraphicsUtil;
import unnamed.Screen;
import unnamed.SplashScreen;
import unnamed.SpriteSheet;
import unnamed.TitleScreen;

public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Set once by MainMIDlet.startApp; showProgress flushes through it, so it must be set before
     * any progress is shown.
     */
    public static GameScreen instance = null;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int centerX = 0;
    public static int centerY = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int designWidth = 0;
    public static int designHeight = 0;
    public static Graphics graphics = null;
    private static int lastKey = 0;
    private static int heldKey = 0;
    public static String tip = null;

    public GameScreen() {
        super(false);

        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;

        /* the design space */
        designWidth = 176;
        // The design area is 176 pixels wide and at most 208 tall; a shorter screen uses its full
        // height.
        designHeight = Math.min(screenHeight, 208);

        /* offset between design and real space */
        offsetX = (screenWidth - designWidth) / 2;
        // Example: a 240x320 screen gives offsetX (240-176)/2 = 32 and offsetY (320-208)/2 = 56; a
        // screen narrower than 176 gives a negative offsetX.
        offsetY = (screenHeight - designHeight) / 2;

        // This is the GameCanvas off-screen buffer; nothing drawn to it shows until flushGraphics
        // is called.
        graphics = super.getGraphics();
        graphics.setFont(GraphicsUtil.defaultFont);
    }

    /**
     * This reads a key press once: the stored press is cleared, so the next call returns 0 until
     * another key arrives. keyPressed stores under the same lock, so no press is lost in between.
     */
    public static synchronized int takeKey() {
        int key = lastKey;
        lastKey = 0;
        return key;
    }

    /**
     * Clears, draws and flushes in one call, so loading code can report progress without waiting
     * for a paint.
     */
    public static void showProgress(int percent) {
        fillScreen(graphics, 0);
        // The percentage sits at the bottom centre of the screen.
        SpriteSheet.drawOutlinedText(graphics, 0, 0xffffff, percent + "%", centerX, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
        if (tip != null) {
            // The tip chosen by loadTip wraps across the whole screen, starting at the top-left
            // corner.
            GraphicsUtil.drawWrappedText(graphics, tip, 0xffffff, 0, 0, 0, screenWidth, screenHeight);
        }

        instance.flushGraphics();
    }

    public static void clearScreen(Graphics g) {
        fillScreen(g, 0);
    }

    public static void fillScreen(Graphics g, int color) {
        fillRect(g, color, 0, 0, screenWidth, screenHeight);
    }

    public static void fillRect(Graphics g, int color, int x, int y, int width, int height) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * Drops both a pending press and the held key, so a key pressed before a screen change is not
     * acted on after it.
     */
    public static void clearKeys() {
        lastKey = 0;
        heldKey = 0;
    }

    public static int getHeldKey() {
        return heldKey;
    }

    public static void loadTip() {
        String[] tips = GraphicsUtil.readStringArray("/tips.dat");
        if (tips != null) {
            tip = tips[GraphicsUtil.randomBelow(tips.length)];
        }
    }

    /**
     * Every flush first draws the current screen's two soft-key icons at the bottom-left and
     * bottom-right corners. Anything flushed through this canvas gets them.
     */
    @Override
    public final void flushGraphics() {
        Screen screen;
        if ((screen = Screen.current()) != null) {
            Screen.drawSoftKeyIcon(graphics, screen.leftSoftKeyIcon, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            Screen.drawSoftKeyIcon(graphics, screen.rightSoftKeyIcon, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }

        super.flushGraphics();
    }

    protected final void keyPressed(int keyCode) {
        // -6 and -7 skip the game-action mapping and reach takeKey unchanged; TitleScreen.update
        // treats -6 like KEY_NUM5.
        if (keyCode != -6 && keyCode != -7) {
            // A device's arrow key reported as UP is stored as KEY_NUM2, so screens only need to
            // check number keys; keys with no matching action keep their own code.
            switch (getGameAction(keyCode)) {
                case UP:
                    keyCode = KEY_NUM2;
                    break;
                case LEFT:
                    keyCode = KEY_NUM4;
                    break;
                case RIGHT:
                    keyCode = KEY_NUM6;
                    break;
                case DOWN:
                    keyCode = KEY_NUM8;
                    break;
                case FIRE:
                    keyCode = KEY_NUM5;
            }

            heldKey = keyCode;
            synchronized (GameScreen.class) { lastKey = keyCode; }
        } else {
            synchronized (GameScreen.class) { lastKey = keyCode; }
        }

        heldKey = keyCode;
    }

    /**
     * Any release clears the held key, whichever key was released.
     */
    protected final void keyReleased(int keyCode) {
        heldKey = 0;
    }

    @Override
    public final void run() {
        /* run splash screen */
        (new SplashScreen()).run();

        /* run title screen */
        (new TitleScreen()).run();

        MainMIDlet.mainInstance.notifyDestroyed();
    }
}
