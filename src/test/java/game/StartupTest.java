package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import unnamed.TextResources;
import unnamed.TitleScreen;

/** Job 1: the MIDlet starts in MicroEmulator, GameScreen comes up and the splash leads to the title. */
public class StartupTest {

    @Test
    public void splashReachesTitle() {
        assertNotNull(GameHarness.start());
        GameHarness.waitUntil("GameScreen shown", () -> GameScreen.instance.isShown(), GameHarness.TIMEOUT);

        TitleScreen title = GameHarness.toTitle();
        assertEquals("1.0.0", GameHarness.field(TitleScreen.class, title, "version"));
        assertEquals(TextResources.getText(111), GameHarness.titleEntry());
        GameHarness.selectTitleEntry(116);
        assertEquals(TextResources.getText(116), GameHarness.titleEntry());
    }
}
