package game;

import static game.GameHarness.press;
import static game.GameHarness.waitUntil;
import static game.GamePlay.count;
import static game.GamePlay.text;
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.InventoryScreen;
import unnamed.ItemScreen;
import unnamed.MapScreen;
import unnamed.MenuList;
import unnamed.Panel;
import unnamed.PurchaseScreen;
import unnamed.Screen;
import unnamed.TitledPanel;

/**
 * The shop of map 1 (商人, tag 20, script kind 40): buy with coins in InventoryScreen, sell
 * from the bag at half price in ItemScreen. The coins come from the chest (tag 11). The methods
 * run in order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

    /**
     * Talks to the merchant, who stands above the leader at (25,24), picks buy (72) or sell (73),
     * selects the row of this item and opens its quantity popup.
     */
    private static void openShop(int textId, String item) {
        GamePlay.talk();
        GamePlay.choose(textId);
        Class<? extends Panel> type = textId == 72 ? InventoryScreen.class : ItemScreen.class;
        Panel p = GamePlay.panel(type);
        GamePlay.selectRow((MenuList) GameHarness.field(type, p, textId == 72 ? "cursorList" : "itemList"), item);
        press('5');
        waitUntil("quantity popup", () -> popupUp(type), GameHarness.TIMEOUT);
    }

    /** Whether the quantity popup (a loop inside the panel's handleKey) is reading keys. */
    private static boolean popupUp(Class<? extends Panel> type) {
        return GameHarness.gameThreadIn(type.getSimpleName(), "handleKey") && Screen.current() instanceof TitledPanel;
    }

    /** In the open quantity popup: presses 6 (more) or 4 (less) n times, then 5; returns the answer. */
    private static String quantity(char key, int n) {
        for (int i = 0; i < n; i++) {
            press(key);
        }
        press('5');
        return GamePlay.closeBox().text;
    }

    private static int coins() {
        return MapScreen.instance.coins;
    }

    @Test
    public void a_buyTakesCoinsAndSellGivesHalfPrice() {
        GamePlay.newGame();
        GamePlay.walk('4', '4', '8'); // to (25,24), facing the chest: 100 coins
        GamePlay.talk();
        GamePlay.playScript();
        GamePlay.walk('2'); // facing the merchant

        // Buy one cap (布帽, armour 200, price 50).
        openShop(72, "布帽");
        assertEquals(text(182), quantity('6', 1));
        GamePlay.leave();
        assertEquals(50, coins());
        assertEquals(1, count(200));

        // Sell it back: half of its price.
        openShop(73, "布帽");
        assertEquals(text(207), quantity('6', 1));
        GamePlay.leave();
        assertEquals(75, coins());
        assertEquals(0, count(200));
    }

    /** Quantity times price above the coins: "not enough coins", nothing paid or added. */
    @Test
    public void b_notEnoughCoinsRefusesThePurchase() {
        openShop(72, "回春丹"); // price 20; 75 coins, 2 in the bag (the chest's)
        assertEquals(text(181), quantity('6', 4)); // 80 coins
        // The coin offer that follows is declined; the popup stays open.
        assertEquals(PurchaseScreen.itemNames[2], GamePlay.closeBox().text);
        GamePlay.choose(185);
        waitUntil("quantity popup", () -> popupUp(InventoryScreen.class), GameHarness.TIMEOUT);
        assertEquals(75, coins());
        assertEquals(2, count(1));
        // The right soft key closes the popup, a second one the shop.
        press(GameHarness.SOFT_RIGHT);
        GameHarness.waitUntil("popup closed", () -> !popupUp(InventoryScreen.class), GameHarness.TIMEOUT);
        GamePlay.leave();
    }

    /** Selling more than the stack holds stops at the stack; selling all of it empties the bag slot. */
    @Test
    public void c_sellingStopsAtTheStack() {
        openShop(73, "回春丹");
        assertEquals(text(207), quantity('6', 7));
        GamePlay.leave();
        assertEquals(75 + 2 * 10, coins());
        assertEquals(0, count(1));
    }
}
