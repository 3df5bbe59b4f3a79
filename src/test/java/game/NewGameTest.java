package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Animation;
import unnamed.ChoiceDialog;
import unnamed.MapScreen;
import unnamed.MessageBox;

/**
 * Job 3: new game from the title: the narrator, the growth-type picker (a "no" returns to it), the
 * result, then map 1 with the leader at (26,24), drawn and animated. Then the carry-over question
 * that a save of a completed game brings (yes: newGame with the save, no: reset).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    private static final int FLOOR = 0x78b060; // /map/t0.png frame 0

    @Test
    public void a_newGameReachesMap1WithChosenGrowthType() {
        GameHarness.toTitle();
        GameHarness.runTitleEntry(110);

        MapPlay.Box narrator = MapPlay.closeBox();
        assertEquals(MapPlay.text(117), narrator.speaker);
        assertEquals(MapPlay.text(134), narrator.text);
        assertTrue("narrator portrait", narrator.portrait);
        assertEquals(MapPlay.text(135), MapPlay.closeBox().text);

        // First type: its description, then "no" goes back to the picker.
        GameHarness.waitUntil("growth picker", MapPlay::inPicker, GameHarness.TIMEOUT);
        GameHarness.press('5');
        MapPlay.Box description = MapPlay.closeBox();
        assertEquals(MapPlay.text(129), description.text);
        assertTrue(description.portrait);
        MapPlay.choose(MapPlay.text(123));
        GameHarness.waitUntil("back in the picker", MapPlay::inPicker, GameHarness.TIMEOUT);

        // Second type: described, confirmed, announced.
        GameHarness.press('8');
        GameHarness.press('5');
        assertEquals(MapPlay.text(130), MapPlay.closeBox().text);
        MapPlay.choose(MapPlay.text(122));
        assertTrue(MapPlay.closeBox().text.contains(MapPlay.text(125)));

        GameHarness.waitUntil("map up", () -> GameHarness.current() instanceof MapScreen, 60000);
        MapPlay.Box entry = MapPlay.playScript().get(0);
        assertEquals("林风", entry.speaker);
        MapScreen map = MapPlay.map();
        assertEquals(1, map.board.mapId);
        unnamed.Character leader = MapPlay.leader();
        assertEquals(1, map.units.length);
        assertArrayEquals(new int[] { 26, 24, 2 }, new int[] { leader.getTileX(), leader.getTileY(), leader.getFacing() });
        assertArrayEquals(unnamed.Character.SLOT_TABLE[1], new int[] { leader.constitutionGrowth, leader.strengthGrowth,
            leader.agilityGrowth, leader.wisdomGrowth });

        // Drawn: the leader's sprite covers the floor at his tile, under the camera centred on him.
        assertNotNull(leader.getData());
        int sx = leader.x - map.board.scrollX + map.board.centerX + 8;
        int sy = leader.y - map.board.scrollY + map.board.centerY + 4;
        GameHarness.waitUntil("leader drawn", () -> GameHarness.screenPixel(sx, sy) != FLOOR, GameHarness.TIMEOUT);
        assertEquals(FLOOR, GameHarness.screenPixel(sx - 16, sy));
        // Animated: his idle sequence keeps playing.
        Animation idle = leader.getAnimation();
        int loops = (Integer) GameHarness.field(Animation.class, idle, "loopCount");
        GameHarness.waitUntil("idle sequence looping", () -> (Integer) GameHarness.field(Animation.class, idle, "loopCount") > loops,
            GameHarness.TIMEOUT);
    }

    @Test
    public void b_completedSaveOffersCarryOver() {
        // The hermit ends the journey (kind 75) and offers the save (kind 70).
        if (!(GameHarness.current() instanceof MapScreen)) {
            MapPlay.newGame();
        }
        MapPlay.walk('4', '4', '4', '4', '4', '4', '2');
        MapPlay.talk();
        MapPlay.playScript("结束旅程", MapPlay.text(69));
        assertTrue(MapPlay.map().fogEnabled);

        // Yes: newGame with the save (its start items, the completed flag carried).
        MapPlay.quitToTitle();
        GameHarness.runTitleEntry(110);
        MessageBox question = MapPlay.waitFor(MessageBox.class);
        assertTrue(MapPlay.read(question).text.contains("通关存档"));
        MapPlay.close(question);
        ChoiceDialog yesNo = MapPlay.waitFor(ChoiceDialog.class);
        assertTrue(MapPlay.hasOption(yesNo, MapPlay.text(184)) && MapPlay.hasOption(yesNo, MapPlay.text(185)));
        MapPlay.choose(MapPlay.text(184));
        MapScreen carried = MapPlay.passIntro(0);
        assertEquals(1, MapPlay.count(713));
        assertEquals(30, MapPlay.count(700));
        assertTrue(carried.fogEnabled);
        assertArrayEquals(new int[] { 26, 24 }, new int[] { MapPlay.leader().getTileX(), MapPlay.leader().getTileY() });

        // No: reset, a fresh party with an empty bag.
        MapPlay.quitToTitle();
        GameHarness.runTitleEntry(110);
        MapPlay.close(MapPlay.waitFor(MessageBox.class));
        MapPlay.choose(MapPlay.text(185));
        MapScreen fresh = MapPlay.passIntro(0);
        assertEquals(0, MapPlay.count(713) + MapPlay.count(700));
        assertFalse(fresh.fogEnabled);
        assertEquals(1, fresh.board.mapId);
    }
}
