package game;

import static game.GameHarness.press;
import static game.PurchasePlay.choose;
import static game.PurchasePlay.dismiss;
import static game.PurchasePlay.playScript;
import static game.PurchasePlay.text;
import static game.PurchasePlay.waitFor;
import static game.PurchasePlay.walk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameData;
import unnamed.MapScreen;
import unnamed.MessageBox;
import unnamed.PayCanvas;
import unnamed.SaveData;
import unnamed.TabPanel;
import unnamed.TitleScreen;

/**
 * Job 11: the save point (tag 40, kind 70), the achievement points and their upload (tag 41,
 * kinds 67/68/48 through the upload stand-in) and the completed game (tag 42, kind 75) that the
 * next new game carries over.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavePointTest {

    @Test
    public void a_savePointSaves() {
        PurchasePlay.newGame();
        assertNull(GameData.loadSavedState());
        // (23,23): turn left, three tiles west, face up.
        walk('4', '4', '4', '4', '2', '5');
        choose(text(69));
        dismiss(waitFor(MessageBox.class));
        SaveData save = GameData.loadSavedState();
        assertEquals(1, save.version);
        assertEquals(23, save.gold);
        assertEquals(24, save.playTime);
    }

    @Test
    public void b_achievementUpload() {
        // (22,23): one tile further west, still facing up.
        walk('4', '4', '2', '5');
        playScript("上传成就");
        assertEquals(10, MapScreen.instance.turn);
        assertEquals(1, PayCanvas.uploads.size());
        assertArrayEquals(new String[] { "成就", "10", "我在游戏中获得了成就" }, (String[]) PayCanvas.uploads.elementAt(0));
    }

    @Test
    public void c_completedGameCarriedOver() {
        // The forge (24,23) gives 5 stones first, so the carry-over has stones to carry.
        walk('6', '6', '6', '2', '5');
        playScript("离开");
        assertEquals(5, PurchasePlay.count(700));
        // The hermit (21,23): end the journey and save it.
        walk('4', '4', '4', '4', '2', '5');
        playScript("结束旅程", text(69));
        assertTrue(MapScreen.instance.fogEnabled);
        assertTrue(GameData.loadSavedState().fullscreen);

        // Quit to the title: map menu, the System tab (the last), quit (204), yes.
        press(GameHarness.SOFT_LEFT);
        TabPanel menu = waitFor(TabPanel.class);
        press('4');
        press('5');
        GameHarness.waitUntil("system tab open", () -> (Boolean) GameHarness.field(TabPanel.class, menu, "contentActive"),
            GameHarness.TIMEOUT);
        for (int i = 0; i < 5; i++) {
            press('8');
        }
        press('5');
        choose(text(184));
        GameHarness.waitForScreen(TitleScreen.class, GameHarness.TIMEOUT);

        // The next new game asks; yes starts it with the save: 30 stones and item 713 added to the 5 carried.
        MapScreen map = PurchasePlay.newGame(text(184));
        assertTrue(PurchasePlay.seen.contains("检查到有通关存档,是否已继承此通关存档的数据?"));
        assertEquals(1, PurchasePlay.count(713));
        assertEquals(35, PurchasePlay.count(700));
        assertTrue(map.fogEnabled);
    }
}
