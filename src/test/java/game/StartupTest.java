package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Test;

import unnamed.GameData;
import unnamed.GraphicsUtil;

/**
 * The MIDlet starts in MicroEmulator, GameScreen comes up, a tip shows over the loading
 * progress, the volume selector's level is applied with 5 and the title music plays at it.
 */
public class StartupTest {

    @Test
    public void splashReachesTitle() {
        assertNotNull(GameHarness.start());
        GameHarness.waitUntil("GameScreen shown", () -> GameScreen.instance.isShown(), GameHarness.TIMEOUT);

        // After the logos, a random tip of /tips.dat shows while the resources load.
        String[] tip = new String[1];
        GameHarness.waitUntil("tip shown", () -> (tip[0] = GameScreen.tip) != null, GameHarness.TIMEOUT);
        assertTrue(tip[0], Arrays.asList(GraphicsUtil.readStringArray("/tips.dat")).contains(tip[0]));

        // 4/6 cycle the four levels with wrap-around (0 -4-> 3 -6-> 0 -> 1 -> 2); only 5 applies.
        GameHarness.waitUntil("volume selector", () -> GameHarness.gameThreadIn("SplashScreen", "runSelector"), 60000);
        assertNull(GameScreen.tip);
        GameHarness.press('4');
        GameHarness.press('6');
        GameHarness.press('6');
        GameHarness.press('6');
        assertEquals(0, GameData.musicVolumeIndex);
        GameHarness.passSplash(0);
        assertEquals(2, GameData.musicVolumeIndex);

        // The title starts its music (track 0) at the chosen level. MicroEmulator's MIDI player
        // has no working VolumeControl and, without an audio device, no sequencer; it still
        // reports itself started.
        assertEquals(0, GameData.currentMusic);
        Player music = (Player) GameHarness.field(GameData.class, null, "currentPlayer");
        assertNotNull(music);
        assertEquals(Player.STARTED, music.getState());
    }
}
