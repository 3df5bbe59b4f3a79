/*
 * Checks what the game grants under Billing's unpaid answer in the first test and its paid answer
 * in the second: a purchase-screen row, the paid chest, the checkpoint guard and the held-'0'
 * switch. The tests run in name order and share state. The second test starts on the map the first
 * one left, with the leader still facing the guard. It sets Billing to paid only inside a try
 * block and ends by clearing PurchaseScreen's statics by reflection, then reloading them from the
 * record store.
 */
package game;

import static game.GameHarness.press;
import static game.GamePlay.playScript;
import static game.GamePlay.talk;
import static game.GamePlay.text;
import static game.GamePlay.walk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Billing;
import unnamed.GameData;
import unnamed.MapObject;
import unnamed.MapScreen;
import unnamed.PurchaseScreen;

/**
 * The purchase screen (right soft key on the map), the paid chest (tag 50), the purchase
 * checkpoint (tag 51) and '0' held on the map, all through the billing stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

    /** Opens the purchase screen, buys row 'row' (description, yes), returns to the map; returns the answer. */
    static String buyRow(int row) {
        // Assumes the map is shown. Each '8' moves the cursor one row down from the first, so row
        // 2 takes two presses.
        press(GameHarness.SOFT_RIGHT);
        GamePlay.panel(PurchaseScreen.class);
        for (int i = 0; i < row; i++) {
            press('8');
        }
        press('5');
        // The box opened by '5' shows the itemNames entry with the same index as the row.
        assertEquals(PurchaseScreen.itemNames[row], GamePlay.closeBox().text);
        // 184 answers yes. The box that follows is the purchase's result, which is returned.
        GamePlay.choose(184);
        String answer = GamePlay.closeBox().text;
        // Waits for the purchase screen to be back before leaving it for the map.
        GamePlay.panel(PurchaseScreen.class);
        GamePlay.leave();
        return answer;
    }

    private static String last(List<GamePlay.Box> boxes) {
        // Only the final box of a script is checked, as it holds the outcome.
        return boxes.get(boxes.size() - 1).text;
    }

    static void setStatic(String name, Object value) throws ReflectiveOperationException {
        Field f = PurchaseScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        // The target is null because the field is static. This is used to wipe the purchase state
        // held in memory.
        f.set(null, value);
    }

    @Test
    public void a_unpaidGrantsNothing() {
        MapScreen map = GamePlay.newGame();
        int coins = map.coins;

        // The coin row: asked, refused, nothing granted.
        int asked = Billing.requests;
        // Unpaid: row 2 is asked for exactly once, refused, and the coins do not change.
        assertEquals("购买失败", buyRow(2));
        assertEquals(asked + 1, Billing.requests);
        assertEquals(coins, map.coins);

        // The paid chest (24,25): its hint, then nothing.
        walk('4', '4', '4', '8');
        talk();
        playScript();
        // count(700) stays 0 and tag 50 stays active, so the chest remains unopened.
        assertEquals(0, GamePlay.count(700));
        assertTrue(map.board.getSprite(50).active);

        // The checkpoint (21,25): asked once, the unpaid branch, the guard stays.
        asked = Billing.requests;
        // Walking on from the chest leaves the leader facing the guard, which the second test
        // relies on.
        walk('4', '4', '4', '4', '8');
        talk();
        // playScript answers the checkpoint's question with 184 and returns every box shown; the
        // refusal is the last one.
        assertEquals("没有通行证，不能过去。", last(playScript(text(184))));
        assertEquals(asked + 1, Billing.requests);
        assertFalse(PurchaseScreen.isPurchased(1));
        MapObject guard = map.board.getSprite(51);
        assertTrue(guard.active && guard.visible);

        // '0' held: the switch is not bought, nothing changes.
        GameHarness.hold('0', 500);
        // soundEnabled is the flag a held '0' switches once the switch is bought, as the second
        // test shows.
        assertFalse(GameData.soundEnabled);
    }

    @Test
    public void b_paidGrantsAndIsRemembered() throws Exception {
        // Reuses the first test's map; talk() below depends on the leader still facing the guard.
        MapScreen map = MapScreen.instance;
        Billing.setPaid(true);
        try {
            int coins = map.coins;
            buyRow(2);
            // Row 2 adds 10000 coins, so 3000 before gives 13000 after.
            assertEquals(coins + 10000, map.coins);

            // The checkpoint (the leader still faces the guard): the paid branch, the guard steps aside.
            talk();
            assertEquals("通行证有效，请过。", last(playScript(text(184))));
            MapObject guard = map.board.getSprite(51);
            // The guard is both inactive and hidden, which opens the way.
            assertFalse(guard.active || guard.visible);

            // The encounter switch bought: one hold of '0' switches it once, the next switches it back.
            buyRow(9);
            GameHarness.hold('0', 600);
            assertTrue(GameData.soundEnabled);
            GameHarness.pause(300);   // a new press comes 200 ms or more after the last frame held
            GameHarness.hold('0', 600);
            assertFalse(GameData.soundEnabled);
        } finally {
            Billing.setPaid(false);
        }

        // A restart: the purchase state in memory is gone; loadState (run by the title at its start)
        // reads it back from the store.
        setStatic("perks", 0);
        setStatic("owned", new byte[32]);
        PurchaseScreen.unlocked = false;
        assertFalse(PurchaseScreen.isPurchased(1));
        PurchaseScreen.loadState();
        assertTrue(PurchaseScreen.isPurchased(1));
        assertTrue(PurchaseScreen.unlocked);
        assertTrue(PurchaseScreen.hasFlag(9));
    }
}
