package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.MapObject;
import unnamed.MapScreen;
import unnamed.MessageBox;
import unnamed.TitleScreen;

/**
 * Job 4: continue from the title. Without a save, message 107 for 2 s. With one (made at map 1's
 * save point, kind 70, in this JVM's record store), the map resumes as saved: map, position,
 * party, bag, coins, flags, story log and the objects' state.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest {

    @Test
    public void a_withoutSaveShowsMessage107For2s() {
        GameHarness.toTitle();
        GameHarness.runTitleEntry(111);
        MessageBox box = MapPlay.waitFor(MessageBox.class);
        long shown = System.currentTimeMillis();
        assertEquals(MapPlay.text(107), MapPlay.read(box).text);
        GameHarness.waitForScreen(TitleScreen.class, 5000);
        assertTrue(System.currentTimeMillis() - shown >= 1800);
    }

    @Test
    public void b_continueResumesSavedGame() {
        MapScreen played = MapPlay.newGame();
        // The chief's help (flag 10, potions, coins, 苏雨, the story log), then his chest (object state).
        MapPlay.walk('2');
        MapPlay.talk();
        MapPlay.playScript("愿意");
        MapPlay.walk('4', '4', '8');
        MapPlay.talk();
        MapPlay.playScript();
        // The save point at (23,23), from (23,24) facing up.
        MapPlay.walk('4', '4', '4', '2');
        MapPlay.talk();
        MapPlay.playScript(MapPlay.text(69));
        // Walk on after saving: the save keeps where it was made.
        MapPlay.walk('6', '6');
        assertEquals(24, MapPlay.leader().getTileX());
        MapPlay.quitToTitle();

        GameHarness.runTitleEntry(111);
        GameHarness.waitUntil("map resumed", MapPlay::onMap, 60000);
        MapScreen map = MapPlay.map();
        assertNotSame(played, map);
        assertEquals(1, map.board.mapId);
        unnamed.Character leader = MapPlay.leader();
        assertArrayEquals(new int[] { 23, 24, 3 }, new int[] { leader.getTileX(), leader.getTileY(), leader.getFacing() });
        assertEquals(2, map.units.length);
        assertEquals("苏雨", map.units[1].name2);
        assertTrue("follower drawn", map.units[1].getAnimation() != null);
        assertEquals(600, map.coins);
        assertEquals(5, MapPlay.count(1));
        assertEquals(1, map.getFlag(1));
        assertEquals(1, map.getFlag(10));
        assertEquals(1, map.events.length);
        assertEquals("村长托付林风和苏雨去后山查看妖气。", map.events[0].text);
        MapObject chest = map.board.getSprite(11);
        assertFalse("chest emptied", chest.active);
        assertEquals(1, chest.animId);
        // The chief greets as after his help: the flags drive his script again.
        MapPlay.walk('6', '6', '6', '6', '2');
        MapPlay.talk();
        assertEquals("路上小心，常回来看看。", MapPlay.playScript().get(0).text);
    }
}
