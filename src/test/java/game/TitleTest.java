package game;

import static game.GamePlay.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.GameData;
import unnamed.GraphicsUtil;
import unnamed.MenuScreen;
import unnamed.Screen;
import unnamed.ScrollingLabel;
import unnamed.TextScreen;
import unnamed.TitleScreen;

/**
 * The title screen. 4/6 cycle the seven entries; Help and About open the full-screen text
 * panel (2/8 scroll, the right soft key closes); Settings sets the volume of the title music; Exit
 * ends the MIDlet (last, by name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

    /** The draw helpers keep to the area and limits they are given. */
    @Test
    public void a0_drawHelpersKeepToTheirArea() {
        GameHarness.toTitle();
        assertEquals(7, GraphicsUtil.clamp(3, 10, 7));

        // A minus is a whole frame wide: -5 from x 10, left-aligned, takes two 4-pixel frames.
        Image strip = Image.createImage(13 * 4, 5);
        strip.getGraphics().fillRect(0, 0, 13 * 4, 5);
        Image img = Image.createImage(60, 60);
        assertEquals(8, GraphicsUtil.drawNumber(img.getGraphics(), strip, -5, 10, 0, Graphics.TOP | Graphics.LEFT));
        assertEquals(0xffffff, pixel(img, 9, 0));
        assertEquals(0, pixel(img, 12, 0));

        // Wipes cover the 30x30 area at (20, 20), not the screen's corner.
        Screen blank = new Screen(0) {
            public void paintContent(Graphics g, int x, int y) {
            }

            public boolean update() {
                return false;
            }
        };
        for (int wipe = 0; wipe < 2; wipe++) {
            img = Image.createImage(60, 60);
            if (wipe == 0) {
                GraphicsUtil.wipeOut(img.getGraphics(), GameScreen.instance, 20, 20, 30, 30);
            } else {
                GraphicsUtil.wipeIn(img.getGraphics(), blank, GameScreen.instance, 20, 20, 30, 30);
            }
            assertEquals(0xffffff, pixel(img, 5, 5));
            assertEquals(0, pixel(img, 49, 49));
        }
    }

    @Test
    public void a_entriesCycle() {
        TitleScreen title = GameHarness.toTitle();
        assertNotNull(GameHarness.field(TitleScreen.class, title, "titleImage"));
        assertEquals("1.0.0", GameHarness.field(TitleScreen.class, title, "version"));

        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            seen.add(GameHarness.titleEntry());
            GameHarness.titleKey('6');
        }
        assertEquals(seen.get(0), GameHarness.titleEntry());
        assertEquals(new HashSet<>(Arrays.asList(text(110), text(111), text(112), text(113), text(114), text(115),
            text(116))), new HashSet<>(seen));
        GameHarness.titleKey('4');
        assertEquals(seen.get(6), GameHarness.titleEntry());
    }

    @Test
    public void b_helpScrollsAndCloses() {
        GameHarness.toTitle();
        GameHarness.runTitleEntry(112);
        TextScreen page = GamePlay.panel(TextScreen.class);
        assertEquals(text(109), page.title);
        ScrollingLabel label = (ScrollingLabel) GameHarness.field(TextScreen.class, page, "label");
        assertEquals(GraphicsUtil.readText("/help.dat") + "\n\n" + GraphicsUtil.readText("/help2.dat"),
            GameHarness.field(ScrollingLabel.class, label, "text"));

        // 8 scrolls down a line and stops with the last line in view; 2 scrolls back up.
        int lines = (Integer) GameHarness.field(ScrollingLabel.class, label, "textLength");
        int last = lines - label.height / GraphicsUtil.fontHeight;
        assertTrue("help longer than its panel: " + lines + " lines", last > 0);
        for (int i = 0; i <= last; i++) {
            GameHarness.press('8');
        }
        GameHarness.waitUntil("scrolled to the end", () -> scrollPos(label) == last, GameHarness.TIMEOUT);
        GameHarness.press('2');
        GameHarness.waitUntil("scrolled up", () -> scrollPos(label) == last - 1, GameHarness.TIMEOUT);

        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(TitleScreen.class, GameHarness.TIMEOUT);
    }

    @Test
    public void c_aboutByLeftSoftKey() {
        GameHarness.toTitle();
        GameHarness.selectTitleEntry(114);
        GameHarness.press(GameHarness.SOFT_LEFT);
        assertEquals(text(108), GamePlay.panel(TextScreen.class).title);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(TitleScreen.class, GameHarness.TIMEOUT);
    }

    @Test
    public void d_settingsVolumeReachesMusic() {
        GameHarness.toTitle();
        // At level 0 the title keeps its track but plays nothing.
        assertEquals(0, GameData.musicVolumeIndex);
        assertEquals(0, GameData.currentMusic);
        assertNull(music());

        GameHarness.runTitleEntry(115);
        GamePlay.panel(MenuScreen.class);

        // Volume entry: raising the level starts the kept track; level 0 stops it again.
        GameHarness.press('5');
        GameHarness.chooseVolume(2);
        assertEquals(2, GameData.musicVolumeIndex);
        assertEquals(Player.STARTED, music().getState());
        GameHarness.press('5');
        GameHarness.chooseVolume(-2);
        assertEquals(0, GameData.musicVolumeIndex);
        assertNull(music());
        assertEquals(0, GameData.currentMusic);

        // Close entry.
        GameHarness.press('8');
        GameHarness.press('5');
        GameHarness.waitForScreen(TitleScreen.class, GameHarness.TIMEOUT);
    }

    @Test
    public void e_exitEndsMidlet() {
        GameHarness.toTitle();
        Thread game = GameHarness.gameThread();
        GameHarness.runTitleEntry(116);
        GameHarness.waitUntil("game thread ended", () -> !game.isAlive(), GameHarness.TIMEOUT);
        GameHarness.waitUntil("MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != MainMIDlet.mainInstance,
            GameHarness.TIMEOUT);
    }

    private static int scrollPos(ScrollingLabel label) {
        return (Integer) GameHarness.field(ScrollingLabel.class, label, "scrollPos");
    }

    private static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    private static Player music() {
        return (Player) GameHarness.field(GameData.class, null, "currentPlayer");
    }
}
