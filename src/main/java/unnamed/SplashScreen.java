/*
 * Runs the start-up sequence once from update: the logo screens, resource loading with progress
 * steps, a minimum wait, a cleared screen, then a blocking volume selector. The selector redraws
 * its own frame each tick and leaves only on key 5, storing and applying the chosen level in
 * GameData. So update returns true only after a choice is made.
 */
package unnamed;

import game.GameScreen;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Shows the logos, loads the core resources with a progress display, then runs the selector.
public final class SplashScreen extends Screen {
    /**
     * Logo files are tried in this order, /logo2.png then /logo0.png; a logo that fails to load is
     * skipped with no delay.
     */
    private static int[] logoIndices = { 2, 0 };

    public SplashScreen() {
        super(4);
    }

    // Modal selector loop: keys 4 and 6 cycle through the levels, key 5 applies the choice.
    public static void runSelector() {
        int arrowPhase = 0;
        int menuWidth = 100;
        // Two rows of fontHeight + 2 (the shift doubles it) plus 6 of padding; for example,
        // fontHeight 14 gives 16 * 2 + 6 = 38.
        int menuHeight = (GraphicsUtil.fontHeight + 2 << 1) + 6;
        int menuTop = (GameScreen.screenHeight - menuHeight) / 2;
        int menuLeft = (GameScreen.screenWidth - menuWidth) / 2;
        int selectedIdx = GameData.musicVolumeIndex;
        String selectedLabel = GameData.getVolumeName(selectedIdx);
        Graphics g = GameScreen.graphics;

        while (true) {
            // Cycles 0 to 19; divided by 4 it moves each arrow 0 to 4 pixels outward, then snaps
            // back.
            arrowPhase = (arrowPhase + 1) % 20;
            long frameStart = System.currentTimeMillis();
            int key = GameScreen.takeKey();
            switch (key) {
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM6:
                    // Adding the length before the modulo keeps the index non-negative; with four
                    // levels, key 4 at index 0 gives (-1 + 4) % 4 = 3.
                    selectedIdx = ((key == Canvas.KEY_NUM4 ? -1 + selectedIdx : selectedIdx + 1) + GameData.volumeLevels.length)
                            % GameData.volumeLevels.length;
                    selectedLabel = GameData.getVolumeName(selectedIdx);
                    break;
                case Canvas.KEY_NUM5:
                    // This is the loop's only exit, and the choice is both stored and applied
                    // before leaving.
                    GameData.musicVolumeIndex = selectedIdx;
                    GameData.setVolume(selectedIdx);
                    return;
            }

            int y = menuTop + 3;
            g.setColor(9666913);
            g.fillRect(menuLeft, y, menuWidth, (GraphicsUtil.fontHeight << 1) + 4);
            SpriteSheet.drawOutlinedText(g, 0, 16777215, TextResources.getText(143), menuLeft + 50, y, Graphics.HCENTER | Graphics.TOP);
            y += GraphicsUtil.fontHeight + 2;

            g.setColor(12955798);
            g.fillRect(menuLeft, y, menuWidth, GraphicsUtil.fontHeight + 2);
            SpriteSheet.drawOutlinedText(g, 0, 16777215, selectedLabel, menuLeft + 50, y, Graphics.HCENTER | Graphics.TOP);
            // y now points at the middle of the value row and serves as the VCENTER anchor for
            // both arrows.
            y += GraphicsUtil.fontHeight / 2 + 1;

            // Text is centred at menuLeft + 50, half of menuWidth; the left arrow uses frame 0 and
            // the right one frame 2.
            GraphicsUtil.drawImage(g, GameData.imageArrow, 0, menuLeft + 3 + 5 - arrowPhase / 4, y, Graphics.LEFT | Graphics.VCENTER);
            GraphicsUtil.drawImage(g, GameData.imageArrow, 2, menuLeft + menuWidth - 3 - 5 + arrowPhase / 4, y, Graphics.RIGHT | Graphics.VCENTER);

            // The frame is drawn after the filled rows, so its border sits on top of them.
            FramedWidget.drawFrame(g, FramedWidget.borderColors, menuLeft, menuTop, menuWidth, menuHeight);
            GameScreen.instance.flushGraphics();

            // Targets about 33 ms per frame, but still sleeps at least 5 ms when a frame ran long.
            long sleepMs = 33L - (System.currentTimeMillis() - frameStart);
            GraphicsUtil.sleep(Math.max(5L, sleepMs));
        }
    }

    @Override
    public final void paintContent(Graphics g, int x, int y) {
    }

    // Shows the logos, loads the resources from /c.pak, waits out the minimum splash time, clears the screen and runs the selector.
    @Override
    public final boolean update() {
        int i = 0;
        while (i < logoIndices.length) {
            Image logo = GraphicsUtil.loadImage("/logo" + logoIndices[i] + ".png");
            if (logo != null) {
                GameScreen.graphics.setColor(16777215);
                GameScreen.graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                GameScreen.graphics.drawImage(logo, GameScreen.centerX, GameScreen.centerY, Graphics.VCENTER | Graphics.HCENTER);
                GameScreen.instance.flushGraphics();
                GraphicsUtil.sleep(2000L);
            }
            i++;
        }

        // Taken after the logos, so the two-second minimum covers only the loading phase.
        long splashStartedAt = System.currentTimeMillis();
        GameScreen.loadTip();
        GameScreen.showProgress(10);
        GameScreen.showProgress(20);
        ResourcePack resourcePack = ResourcePack.load("/c.pak");
        FramedWidget.cornerImage = resourcePack.getImage("border.png");
        GameData.imageDigits = resourcePack.getImage("num.png");
        GameData.imageDigits.getWidth();
        GameData.imageBigDigits = resourcePack.getImage("num_big.png");
        GameData.imageBigDigits.getWidth();
        GameData.imageArrow = resourcePack.getImage("arrow.png");
        GameData.imageMenu = resourcePack.getImage("me.png");
        GameData.imageFrame = resourcePack.getImage("in.png");
        GameData.imageBack = resourcePack.getImage("r.png");
        GameData.imageOk = resourcePack.getImage("o.png");
        GameScreen.showProgress(30);
        GameData.loadIndex();
        GameScreen.showProgress(40);
        TextResources.load();
        GameScreen.showProgress(100);
        GraphicsUtil.sleep(1000L);
        // Sleeps for whatever remains of two seconds after splashStartedAt; the value is zero or
        // negative when loading plus the one-second pause took longer.
        GraphicsUtil.sleep(splashStartedAt + 2000L - System.currentTimeMillis());
        GameScreen.tip = null;
        GameScreen.clearScreen(GameScreen.graphics);
        GameScreen.instance.flushGraphics();
        // Blocks here until key 5 is pressed.
        runSelector();
        return true;
    }
}
