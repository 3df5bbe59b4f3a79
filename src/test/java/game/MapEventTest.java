/*
 * Plays map 1 from one new game: the tests run in name order and depend on one another, each
 * starting where the previous one left the leader, the party, the coins and the bag. a_ starts the
 * game and declines the chief, b_ accepts and watches his script from a second thread, and c_ to
 * e_ walk on to the chest, the step-on trigger and the stone tablet. Run alone, a later test would
 * start from the wrong place.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentSkipListSet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.GameData;
import unnamed.MapObject;
import unnamed.MapScreen;
import unnamed.Skill;

/**
 * Map 1's events: the chief's script (speakers and portraits, a choice, flags and
 * their branch, gifts of items and coins, a member joining, a skill taught, the story log, scripted
 * moves, the camera and a text page), the chest, the step-on and the proximity triggers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapEventTest {

    /**
     * Takes the first box whose text starts with the given words, so a long message or page
     * matches on its opening; a miss fails and lists every box read.
     */
    private static GamePlay.Box box(List<GamePlay.Box> boxes, String text) {
        for (GamePlay.Box b : boxes) {
            if (b.text.startsWith(text)) {
                return b;
            }
        }
        throw new AssertionError("no message " + text + " in " + boxes);
    }

    @Test
    public void a_chiefAskedAgainWhenDeclined() {
        MapScreen map = GamePlay.newGame();
        assertEquals("entry section ran", 1, map.getFlag(1));
        assertEquals("load section played the map's music", 1, GameData.currentMusic);
        GamePlay.step('2');
        GamePlay.talk();
        List<GamePlay.Box> seen = GamePlay.playScript("再想想");
        assertEquals("想好了再来找我。", seen.get(seen.size() - 1).text);
        // Declining leaves flag 10, coins, party size and the log as a new game has them, and b_
        // relies on this to be asked again.
        assertEquals(0, map.getFlag(10));
        assertEquals(0, map.coins);
        assertEquals(1, map.units.length);
        assertNull(map.storyRecap);
    }

    @Test
    public void b_talkingToChiefRunsHisScript() {
        MapScreen map = GamePlay.map();
        MapObject chief = map.board.getSprite(10);
        // The chief's moves, the emote and the camera pan are over by the time playScript returns,
        // so they are sampled every 2 ms on a thread of their own. A concurrent set is used
        // because the watcher adds to it while the test thread later reads it.
        Set<String> seen = new ConcurrentSkipListSet<>();
        boolean[] watching = { true };
        Thread watch = new Thread(() -> {
            while (watching[0]) {
                seen.add("camera " + map.board.scrollX + "," + map.board.scrollY);
                seen.add("chief " + chief.getTileX() + "," + chief.getTileY() + " anim " + chief.animId);
                seen.add("emotes " + map.sprites.size());
                GameHarness.pause(2);
            }
        });
        // A daemon thread, so it cannot keep the JVM alive if the test fails before watching is
        // cleared.
        watch.setDaemon(true);
        watch.start();
        GamePlay.talk();
        List<GamePlay.Box> boxes = GamePlay.playScript("愿意");
        watching[0] = false;

        // Speakers and portraits: from the object, from the script, none for a tip.
        GamePlay.Box first = box(boxes, "林风，你终于来了。");
        assertEquals("村长", first.speaker);
        assertTrue(first.portrait);
        GamePlay.Box reply = box(boxes, "村长，找我有什么事？");
        assertEquals("林风", reply.speaker);
        assertTrue(reply.portrait);
        assertFalse(box(boxes, "得到回春丹x3、金币500。苏雨加入队伍！林风学会了金刚诀！").portrait);
        assertEquals("苏雨", box(boxes, "林风哥，我们一起去吧！").speaker);
        assertNull("text page", box(boxes, "村规：").speaker);

        assertEquals(1, map.getFlag(10));
        // The gift message's three of item 1, and its 500 coins.
        assertEquals(3, GamePlay.count(1));
        assertEquals(500, map.coins);
        assertEquals(2, map.units.length);
        assertEquals("苏雨", map.units[1].displayName);
        assertNotNull("joined member drawn", map.units[1].getAnimation());
        boolean taught = false;
        // Matched by template id 303 in the leader's skills vector, read by field name.
        for (Object s : (Vector<?>) GameHarness.field(unnamed.Character.class, GamePlay.leader(), "skills")) {
            taught |= ((Skill) s).template.getId() == 303;
        }
        assertTrue("skill 303 taught", taught);
        assertEquals(1, map.storyRecap.length);
        assertEquals("村长托付林风和苏雨去后山查看妖气。", map.storyRecap[0].text);

        // The chief's emote came and went; he stepped up and walked back; the camera panned to
        // (16,18) and came back locked on the leader.
        assertTrue(seen.toString(), seen.contains("emotes 1"));
        assertEquals(0, map.sprites.size());
        // Both must appear in some sample: the chief one tile from where he ends at (26,23), and
        // the scroll the pan reached.
        assertTrue(seen.toString(), seen.contains("chief 26,22 anim 0") && seen.contains("camera 176,186"));
        assertArrayEquals(new int[] { 26, 23, 2 }, new int[] { chief.getTileX(), chief.getTileY(), chief.getFacing() });
        assertEquals(1, GameData.cameraMode);
        assertSame(GamePlay.leader(), GameData.cameraTarget);
        // scrollX is back at 304, with the camera following the leader again.
        assertEquals(304, map.board.scrollX);

        // Flag 10 set: the other branch from now on.
        GamePlay.talk();
        // Flag 10 now picks the other branch: one box, and no further coins.
        List<GamePlay.Box> again = GamePlay.playScript();
        assertEquals(1, again.size());
        assertEquals("路上小心，常回来看看。", again.get(0).text);
        assertEquals(500, map.coins);
    }

    @Test
    public void c_chestGivesCoinsAndItemOnce() {
        MapScreen map = GamePlay.map();
        GamePlay.walk('4', '4', '8');
        GamePlay.talk();
        List<GamePlay.Box> boxes = GamePlay.playScript();
        assertEquals(2, boxes.size());
        // 500 from the chief plus 100 from the chest, and 3 + 2 of item 1.
        assertEquals(600, map.coins);
        assertEquals(5, GamePlay.count(1));
        MapObject chest = map.board.getSprite(11);
        assertFalse(chest.active);
        assertEquals(1, chest.animId);
        // Opened for good: the open pose stays.
        for (int i = 0; i < 20; i++) {
            assertEquals(0, chest.getFrame());
            GameHarness.pause(20);
        }
        // A raw press rather than talk, because talk would wait in vain for a script; 300 ms later
        // the map is still idle and the coins are unchanged.
        GameHarness.press('5');
        GameHarness.pause(300);
        assertTrue("empty chest silent", GamePlay.onMap());
        assertEquals(600, map.coins);
    }

    @Test
    public void d_stepOnTriggerRunsOnceAndFollowerTrails() {
        MapScreen map = GamePlay.map();
        GamePlay.walk('6', '6', '8', '8');
        assertArrayEquals(new int[] { 26, 25 }, new int[] { GamePlay.leader().getTileX(), GamePlay.leader().getTileY() });
        // The second member stands on the tile the leader left last.
        assertArrayEquals("follower one tile behind", new int[] { 26, 24 },
            new int[] { map.units[1].getTileX(), map.units[1].getTileY() });
        // A press toward a new direction only turns the leader, so the first '6' turns and the
        // second steps onto (27,25), the follower moving to (26,25).
        GamePlay.walk('6', '6');
        List<GamePlay.Box> boxes = GamePlay.playScript();
        assertEquals("林风", boxes.get(0).speaker);
        assertEquals(1, GamePlay.count(800));
        assertArrayEquals(new int[] { 26, 25 }, new int[] { map.units[1].getTileX(), map.units[1].getTileY() });
        MapObject trigger = map.board.getSprite(12);
        assertFalse(trigger.active);

        // Back one tile and onto (27,25) again: the trigger, inactive since its first run, stays
        // silent, and item 800 stays at 1.
        GamePlay.walk('4', '4', '6', '6');
        assertArrayEquals(new int[] { 27, 25 }, new int[] { GamePlay.leader().getTileX(), GamePlay.leader().getTileY() });
        assertTrue("no second run", GamePlay.onMap());
        assertEquals(1, GamePlay.count(800));
    }

    @Test
    public void e_proximityTriggerSpeaksNearby() {
        // A turn and one step to (27,26), still out of the tablet's range; the next step, to
        // (27,27), sets it off.
        GamePlay.walk('8', '8');
        assertTrue("not yet within one tile", GamePlay.onMap());
        GamePlay.step('8');
        List<GamePlay.Box> boxes = GamePlay.playScript();
        assertEquals("石碑", boxes.get(0).speaker);
        assertEquals("石碑上刻着：青石村，始建于百年前。", boxes.get(0).text);
        assertArrayEquals(new int[] { 27, 27 }, new int[] { GamePlay.leader().getTileX(), GamePlay.leader().getTileY() });
    }
}
