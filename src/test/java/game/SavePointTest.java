package game;

import static game.GamePlay.count;
import static game.GamePlay.playScript;
import static game.GamePlay.talk;
import static game.GamePlay.text;
import static game.GamePlay.walk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameData;
import unnamed.MapScreen;
import unnamed.PayCanvas;
import unnamed.SaveData;

/**
 * The save point (tag 40, kind 70), the achievement points and their upload (tag 41,
 * kinds 67/68/48 through the upload stand-in) and the completed game (tag 42, kind 75) that the
 * next new game carries over (NewGameTest answers the question no).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavePointTest {

    @Test
    public void a_savePointSaves() {
        GamePlay.newGame();
        assertNull(GameData.loadSavedState());
        // (23,23): turn left, three tiles west, face up.
        walk('4', '4', '4', '4', '2');
        talk();
        GamePlay.choose(69);
        GamePlay.closeBox();
        SaveData save = GameData.loadSavedState();
        assertEquals(1, save.mapId);
        assertEquals(23, save.tileX);
        assertEquals(24, save.tileY);
    }

    @Test
    public void b_achievementUpload() {
        // (22,23): one tile further west, still facing up.
        walk('4', '4', '2');
        talk();
        playScript("上传成就");
        assertEquals(10, MapScreen.instance.achievementPoints);
        assertEquals(1, PayCanvas.uploads.size());
        assertArrayEquals(new String[] { "成就", "10", "我在游戏中获得了成就" }, (String[]) PayCanvas.uploads.elementAt(0));
    }

    @Test
    public void c_completedGameCarriedOver() {
        // The forge (24,23) gives 5 stones first, so the carry-over has stones to carry.
        walk('6', '6', '6', '2');
        talk();
        playScript("离开");
        // The hermit (21,23): end the journey and save it.
        walk('4', '4', '4', '4', '2');
        talk();
        playScript("结束旅程", text(69));
        assertTrue(MapScreen.instance.gameCleared);
        assertTrue(GameData.loadSavedState().gameCleared);

        // The next new game asks; yes starts it with the save: 30 stones and item 713 added to the 5 carried.
        GamePlay.quitToTitle();
        GameHarness.runTitleEntry(110);
        GamePlay.choose(184);
        MapScreen map = GamePlay.passIntro(0);
        assertEquals(1, count(713));
        assertEquals(35, count(700));
        assertTrue(map.gameCleared);
        assertArrayEquals(new int[] { 26, 24 }, new int[] { GamePlay.leader().getTileX(), GamePlay.leader().getTileY() });
    }
}
