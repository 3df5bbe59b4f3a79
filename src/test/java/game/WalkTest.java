package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.MapObject;
import unnamed.MapScreen;

/**
 * Walking on map 1: a direction key turns the leader first, then moves him tile by tile (on
 * while held, with the walking sequence), solid tiles and objects block, the camera follows him;
 * and a step-on event (kind 9) takes him to map 2 and back, with map 1's objects as he left them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalkTest {

    /** Where the camera must stand to centre the leader (clamped to the map). */
    private static int cameraX() {
        MapScreen map = GamePlay.map();
        return Math.max(0, Math.min(GamePlay.leader().x + 8 - GameScreen.centerX, (map.board.columns << 4) - GameScreen.screenWidth));
    }

    @Test
    public void a_walkTurnsMovesAndIsBlocked() {
        MapScreen map = GamePlay.newGame();
        GamePlay.step('4');
        assertArrayEquals("first press turns", new int[] { 26, 24, 1 }, GamePlay.at());
        GamePlay.walk('4', '4', '4');
        assertArrayEquals(new int[] { 23, 24, 1 }, GamePlay.at());
        assertEquals(288, map.board.scrollX);
        assertEquals(cameraX(), map.board.scrollX);

        // Held: tile after tile with the walking sequence, the camera moving with him.
        Set<String> seen = new ConcurrentSkipListSet<>();
        boolean[] watching = { true };
        Thread watch = new Thread(() -> {
            while (watching[0]) {
                unnamed.Character l = GamePlay.leader();
                seen.add("anim " + l.animId + " frame " + l.getFrame());
                seen.add("scroll " + map.board.scrollX);
                GameHarness.pause(2);
            }
        });
        watch.setDaemon(true);
        watch.start();
        GameScreen screen = GameHarness.start();
        screen.keyPressed('4');
        GameHarness.waitUntil("walking on while held", () -> GamePlay.leader().x <= 21 * 16, GameHarness.TIMEOUT);
        screen.keyReleased('4');
        GameHarness.waitUntil("walk over", GamePlay::onMap, GameHarness.TIMEOUT);
        watching[0] = false;
        assertTrue(GamePlay.leader().getTileX() <= 21);
        assertEquals("stops on a tile", 0, GamePlay.leader().x % 16);
        assertTrue(seen.toString(), seen.contains("anim 4 frame 0") && seen.contains("anim 4 frame 1"));
        assertTrue("camera moves with each step: " + seen, seen.stream().anyMatch(s -> s.startsWith("scroll ")
            && Integer.parseInt(s.substring(7)) % 16 != 0));
        assertEquals("idle again", 1, GamePlay.leader().animId);
        assertEquals(cameraX(), map.board.scrollX);

        // Back east to the start: the wall at (27,24) and the chief at (26,23) stop him.
        GamePlay.step('6');
        while (GamePlay.leader().getTileX() < 26) {
            GamePlay.step('6');
        }
        GamePlay.step('6');
        assertArrayEquals("wall", new int[] { 26, 24, 0 }, GamePlay.at());
        GamePlay.walk('2', '2');
        assertArrayEquals("chief", new int[] { 26, 24, 3 }, GamePlay.at());
    }

    @Test
    public void b_stepOnEventChangesMapAndBack() {
        if (!GamePlay.onMap()) {
            GamePlay.newGame();
        }
        // Leave a mark on map 1: the one-shot step-on at (27,25) switches itself off.
        GamePlay.walk('8', '8', '6', '6');
        GamePlay.playScript();

        // The warp at (26,27) leads to map 2's tile (5,3), where saving is refused.
        GamePlay.walk('4', '4', '8', '8', '8');
        GamePlay.Box entry = GamePlay.playScript().get(0);
        assertEquals("这里是后山，不能存档。", entry.text);
        MapScreen map = GamePlay.map();
        assertEquals(2, map.board.mapId);
        assertFalse(map.board.saveAllowed);
        assertArrayEquals(new int[] { 5, 3, 2 }, GamePlay.at());
        assertEquals(cameraX(), map.board.scrollX);
        assertEquals(1, map.getFlag(2));

        // The warp at (5,5) leads back to map 1's (26,25), without map 1's entry message again.
        GamePlay.walk('8', '8');
        assertTrue("no entry message again", GamePlay.playScript().isEmpty());
        assertEquals(1, map.board.mapId);
        assertArrayEquals(new int[] { 26, 25, 2 }, GamePlay.at());
        assertEquals(cameraX(), map.board.scrollX);
        MapObject trigger = map.board.getSprite(12);
        assertFalse("map 1 restored as left", trigger.active);
        assertTrue(trigger.passable);
        MapObject chief = map.board.getSprite(10);
        assertArrayEquals(new int[] { 26, 23 }, new int[] { chief.getTileX(), chief.getTileY() });
        assertNotNull("objects drawn again", chief.getAnimation());
    }
}
