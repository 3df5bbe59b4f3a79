package game;

import static game.GameHarness.press;
import static game.PurchasePlay.choose;
import static game.PurchasePlay.dismiss;
import static game.PurchasePlay.playScript;
import static game.PurchasePlay.seen;
import static game.PurchasePlay.text;
import static game.PurchasePlay.waitFor;
import static game.PurchasePlay.walk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Billing;
import unnamed.GameData;
import unnamed.MapObject;
import unnamed.MapScreen;
import unnamed.MessageBox;
import unnamed.PurchaseScreen;
import unnamed.TitledPanel;

/**
 * Job 12: the purchase screen (right soft key on the map), the paid chest (tag 50), the purchase
 * checkpoint (tag 51) and '0' held on the map, all through the billing stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

    /** Opens the purchase screen, buys row 'row' (description, yes) and returns to the map. */
    static void buyRow(int row) {
        press(GameHarness.SOFT_RIGHT);
        TitledPanel panel = waitFor(TitledPanel.class);
        assertTrue(GameHarness.field(TitledPanel.class, panel, "content") instanceof PurchaseScreen);
        for (int i = 0; i < row; i++) {
            press('8');
        }
        press('5');
        MessageBox description = waitFor(MessageBox.class);
        assertEquals(PurchaseScreen.itemNames[row], PurchasePlay.textOf(description));
        dismiss(description);
        choose(text(184));
        dismiss(waitFor(MessageBox.class));
        waitFor(TitledPanel.class);
        press(GameHarness.SOFT_RIGHT);
        GameHarness.waitUntil("map", PurchasePlay::onMap, GameHarness.TIMEOUT);
    }

    static void setStatic(String name, Object value) throws ReflectiveOperationException {
        Field f = PurchaseScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void a_unpaidGrantsNothing() {
        MapScreen map = PurchasePlay.newGame();
        int coins = map.coins;

        // The coin row: asked, refused, nothing granted.
        int asked = Billing.requests;
        buyRow(2);
        assertEquals(asked + 1, Billing.requests);
        assertEquals("购买失败", seen.get(seen.size() - 1));
        assertEquals(coins, map.coins);

        // The paid chest (24,25): its hint, then nothing.
        walk('4', '4', '4', '8', '5');
        playScript();
        assertEquals(0, PurchasePlay.count(700));
        assertTrue(map.board.getSprite(50).active);

        // The checkpoint (21,25): asked once, the unpaid branch, the guard stays.
        asked = Billing.requests;
        seen.clear();
        walk('4', '4', '4', '4', '8', '5');
        playScript(text(184));
        assertEquals(asked + 1, Billing.requests);
        assertEquals("没有通行证，不能过去。", seen.get(seen.size() - 1));
        assertFalse(PurchaseScreen.isPurchased(1));
        MapObject guard = map.board.getSprite(51);
        assertTrue(guard.active && guard.visible);

        // '0' held: the switch is not bought, nothing changes.
        GameHarness.hold('0', 500);
        assertFalse(GameData.soundEnabled);
    }

    @Test
    public void b_paidGrantsAndIsRemembered() throws Exception {
        MapScreen map = MapScreen.instance;
        Billing.setPaid(true);
        try {
            int coins = map.coins;
            buyRow(2);
            assertEquals(coins + 10000, map.coins);

            // The checkpoint (the leader still faces the guard): the paid branch, the guard steps aside.
            seen.clear();
            walk('5');
            playScript(text(184));
            assertEquals("通行证有效，请过。", seen.get(seen.size() - 1));
            MapObject guard = map.board.getSprite(51);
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
