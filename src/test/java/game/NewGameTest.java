/*
 * Drives a new game from the title through key presses, checking each dialogue box against the
 * game's text table, then inspects the map, the leader, raw screen pixels and the leader's
 * animation state. The tests run in name order and share one emulator. The second test continues
 * on the map the first one left, or starts its own new game when it runs alone.
 */
package game;

import static game.GamePlay.closeBox;
import static game.GamePlay.count;
import static game.GamePlay.text;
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

/**
 * New game from the title: the narrator, the growth-type picker (a "no" returns to it), the
 * result, then map 1 with the leader at (26,24), drawn and animated. Then the carry-over question
 * that a save of a completed game brings, answered no: a reset (SavePointTest plays the yes).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    /**
     * Compared with raw screen pixels, so the leader counts as drawn once the pixel at his tile
     * stops matching this floor colour.
     */
    private static final int FLOOR = 0x78b060; // /map/t0.png frame 0

    @Test
    public void a_newGameReachesMap1WithChosenGrowthType() {
        GameHarness.toTitle();
        GameHarness.runTitleEntry(110);

        GamePlay.Box narrator = closeBox();
        assertEquals(text(117), narrator.speaker);
        assertEquals(text(134), narrator.text);
        assertTrue("narrator portrait", narrator.portrait);
        assertEquals(text(135), closeBox().text);

        // First type: its description, then "no" goes back to the picker.
        GameHarness.waitUntil("growth picker", GamePlay::inPicker, GameHarness.TIMEOUT);
        // '5' picks the highlighted type, the first in the picker, and opens its description.
        GameHarness.press('5');
        GamePlay.Box description = closeBox();
        assertEquals(text(129), description.text);
        assertTrue(description.portrait);
        // Answer 123 refuses, so the wait below times out unless the picker comes back.
        GamePlay.choose(123);
        GameHarness.waitUntil("back in the picker", GamePlay::inPicker, GameHarness.TIMEOUT);

        // Second type: described, confirmed, announced.
        GameHarness.press('8');
        // The '8' above moved the highlight down one row, so this opens the second type, whose
        // description is text 130.
        GameHarness.press('5');
        assertEquals(text(130), closeBox().text);
        GamePlay.choose(122);
        // The check uses contains, so the announcement may carry other text around text 125.
        assertTrue(closeBox().text.contains(text(125)));

        // Loading the map gets its own 60-second limit, longer than the other waits.
        GameHarness.waitUntil("map up", () -> GameHarness.current() instanceof MapScreen, 60000);
        assertEquals("林风", GamePlay.playScript().get(0).speaker);
        MapScreen map = GamePlay.map();
        assertEquals(1, map.board.mapId);
        unnamed.Character leader = GamePlay.leader();
        assertEquals(1, map.units.length);
        // The leader stands on tile (26,24), and at() also reports a third value, expected here as
        // 2.
        assertArrayEquals(new int[] { 26, 24, 2 }, GamePlay.at());
        // The second type chosen must match preset index 1, compared field by field in this order.
        assertArrayEquals(unnamed.Character.GROWTH_PRESETS[1], new int[] { leader.constitutionGrowth, leader.strengthGrowth,
            leader.agilityGrowth, leader.wisdomGrowth });

        // Drawn: the leader's sprite covers the floor at his tile, under the camera centred on him.
        assertNotNull(leader.getData());
        // The leader's screen position is his world position, minus the board's scroll, plus its
        // centre offset, nudged 8 and 4 pixels into the sprite. For example, leader.x 416, scrollX
        // 416 and centerX 120 give sx 128.
        int sx = leader.x - map.board.scrollX + map.board.centerX + 8;
        int sy = leader.y - map.board.scrollY + map.board.centerY + 4;
        GameHarness.waitUntil("leader drawn", () -> GameHarness.screenPixel(sx, sy) != FLOOR, GameHarness.TIMEOUT);
        // The pixel 16 to the left is still floor, so the changed pixel comes from the sprite and
        // not from a repaint of the whole screen.
        assertEquals(FLOOR, GameHarness.screenPixel(sx - 16, sy));
        // Animated: his idle sequence keeps playing.
        Animation idle = leader.getAnimation();
        // loopCount is private and read by reflection. The wait needs it to rise above this
        // snapshot, which shows the idle sequence wraps around instead of stopping.
        int loops = (Integer) GameHarness.field(Animation.class, idle, "loopCount");
        GameHarness.waitUntil("idle sequence looping", () -> (Integer) GameHarness.field(Animation.class, idle, "loopCount") > loops,
            GameHarness.TIMEOUT);
    }

    @Test
    public void b_completedSaveAsksAndNoResets() {
        // Lets this test run alone; otherwise it goes on from the map the first test reached.
        if (!GamePlay.onMap()) {
            GamePlay.newGame();
        }
        // The hermit ends the journey (kind 75) and offers the save (kind 70).
        GamePlay.walk('4', '4', '4', '4', '4', '4', '2');
        GamePlay.talk();
        GamePlay.playScript("结束旅程", text(69));
        // After these choices the record holds a completed game, which is what makes the title ask
        // the question below.
        GamePlay.quitToTitle();

        GameHarness.runTitleEntry(110);
        assertTrue(closeBox().text.contains("通关存档"));
        ChoiceDialog yesNo = GamePlay.waitFor(ChoiceDialog.class);
        assertTrue(GamePlay.hasOption(yesNo, text(184)) && GamePlay.hasOption(yesNo, text(185)));
        // 185 is the "no" option, checked among the two offered above. passIntro(0) then plays the
        // intro again and returns the new map.
        GamePlay.choose(185);
        MapScreen fresh = GamePlay.passIntro(0);
        // Neither count 713 nor count 700 survives the reset, so nothing is carried over.
        assertEquals(0, count(713) + count(700));
        assertFalse(fresh.gameCleared);
        assertEquals(1, fresh.board.mapId);
    }
}
