/*
 * Drives the title menu through GameHarness and GamePlay to check the continue path twice on one
 * JVM. It first checks the case where nothing is saved, then the case after a game has been saved.
 * Name order runs the no-save check before any save exists, because the record store lasts as long
 * as the JVM. The resume check compares GamePlay.describe() snapshots taken when saving and after
 * continuing.
 */
package game;

import static game.GamePlay.walk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.MapScreen;
import unnamed.MessageBox;
import unnamed.TitleScreen;

/**
 * Continue from the title. Without a save, message 107 for 2 s. With one (made at map 1's
 * save point, kind 70, in this JVM's record store), the map resumes as saved: map, position,
 * party, bag, coins, flags, story log and the objects' state. (SaveLoadTest loads a save after a
 * restart of the MIDlet.)
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest {

    @Test
    public void a_withoutSaveShowsMessage107For2s() {
        GameHarness.toTitle();
        GameHarness.runTitleEntry(111);
        MessageBox box = GamePlay.waitFor(MessageBox.class);
        long shown = System.currentTimeMillis();
        assertEquals(GamePlay.text(107), GamePlay.read(box).text);
        GameHarness.waitForScreen(TitleScreen.class, 5000);
        // The bound is 1800, not 2000, because 'shown' is taken only after the polling wait sees
        // the box, so the measured time runs a little short of the time the box was on screen.
        assertTrue(System.currentTimeMillis() - shown >= 1800);
    }

    @Test
    public void b_continueResumesSavedGame() {
        MapScreen played = GamePlay.newGame();
        // The chief's help (flag 10, potions, coins, 苏雨, the story log), then his chest (object state).
        walk('2');
        GamePlay.talk();
        GamePlay.playScript("愿意");
        walk('4', '4', '8');
        GamePlay.talk();
        GamePlay.playScript();
        // The save point at (23,23), from (23,24) facing up.
        walk('4', '4', '4', '2');
        GamePlay.talk();
        GamePlay.playScript(GamePlay.text(69));
        // The snapshot is taken right after saving, so the two steps walked next must not show up
        // after resuming.
        String saved = GamePlay.describe();
        // Walk on after saving: the save keeps where it was made.
        walk('6', '6');
        GamePlay.quitToTitle();

        GameHarness.runTitleEntry(111);
        GameHarness.waitUntil("map resumed", GamePlay::onMap, 60000);
        MapScreen map = GamePlay.map();
        // A different MapScreen instance shows that the map was built again from the save, not
        // left over from the game that was quit.
        assertNotSame(played, map);
        assertEquals(saved, GamePlay.describe());
        assertNotNull("follower drawn", map.units[1].getAnimation());
    }
}
