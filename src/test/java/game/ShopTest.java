package game;

import static game.GameHarness.press;
import static game.GameHarness.waitUntil;
import static game.ShopPlay.closeBox;
import static game.ShopPlay.coins;
import static game.ShopPlay.count;
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.InventoryScreen;
import unnamed.ItemScreen;
import unnamed.PurchaseScreen;
import unnamed.TextResources;

/**
 * Job 8: the shop of map 1 (商人, tag 20, script kind 40): buy with coins in InventoryScreen, sell
 * from the bag at half price in ItemScreen. The coins come from the chest (tag 11). The methods
 * run in order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

    /** Talks to the merchant, who stands above the leader at (25,24), and picks buy (72) or sell (73). */
    private static void openShop(int textId) {
        ShopPlay.talk();
        ShopPlay.choose(textId);
    }

    /** In the open quantity popup: presses 6 (more) or 4 (less) n times. */
    private static void quantity(char key, int n) {
        for (int i = 0; i < n; i++) {
            press(key);
        }
    }

    @Test
    public void a_buyTakesCoinsAndSellGivesHalfPrice() {
        ShopPlay.newGame();
        ShopPlay.walk('4', '4', '8'); // to (25,24), facing the chest
        ShopPlay.talk();
        assertEquals(TextResources.getText(78) + 100, closeBox());
        closeBox();
        assertEquals(100, coins());
        ShopPlay.walk('2'); // facing the merchant

        // Buy one cap (布帽, armour 200, price 50).
        openShop(72);
        InventoryScreen shop = ShopPlay.panel(InventoryScreen.class);
        ShopPlay.selectRow(shop, "cursorList", "布帽");
        press('5');
        waitUntil("quantity popup", () -> ShopPlay.popupUp(InventoryScreen.class), GameHarness.TIMEOUT);
        quantity('6', 1);
        press('5');
        assertEquals(TextResources.getText(182), closeBox());
        ShopPlay.leave();
        assertEquals(50, coins());
        assertEquals(1, count(200));

        // Sell it back: half of its price.
        openShop(73);
        ItemScreen sell = ShopPlay.panel(ItemScreen.class);
        ShopPlay.selectRow(sell, "itemList", "布帽");
        press('5');
        waitUntil("quantity popup", () -> ShopPlay.popupUp(ItemScreen.class), GameHarness.TIMEOUT);
        quantity('6', 1);
        press('5');
        assertEquals(TextResources.getText(207), closeBox());
        ShopPlay.leave();
        assertEquals(75, coins());
        assertEquals(0, count(200));
    }

    /** Quantity times price above the coins: "not enough coins", nothing paid or added; one less buys. */
    @Test
    public void b_notEnoughCoinsRefusesThePurchase() {
        assertEquals(75, coins());
        assertEquals(2, count(1));
        openShop(72);
        InventoryScreen shop = ShopPlay.panel(InventoryScreen.class);
        ShopPlay.selectRow(shop, "cursorList", "回春丹"); // price 20
        press('5');
        waitUntil("quantity popup", () -> ShopPlay.popupUp(InventoryScreen.class), GameHarness.TIMEOUT);
        quantity('6', 4); // 80 coins
        press('5');
        assertEquals(TextResources.getText(181), closeBox());
        // The coin offer that follows is declined; the popup stays open.
        assertEquals(PurchaseScreen.itemNames[2], closeBox());
        ShopPlay.choose(185);
        waitUntil("quantity popup", () -> ShopPlay.popupUp(InventoryScreen.class), GameHarness.TIMEOUT);
        assertEquals(75, coins());
        assertEquals(2, count(1));

        quantity('4', 1); // 60 coins
        press('5');
        assertEquals(TextResources.getText(182), closeBox());
        ShopPlay.leave();
        assertEquals(15, coins());
        assertEquals(5, count(1));
    }

    /** Selling more than the stack holds stops at the stack; selling all of it empties the bag slot. */
    @Test
    public void c_sellingStopsAtTheStack() {
        openShop(73);
        ItemScreen sell = ShopPlay.panel(ItemScreen.class);
        ShopPlay.selectRow(sell, "itemList", "回春丹");
        press('5');
        waitUntil("quantity popup", () -> ShopPlay.popupUp(ItemScreen.class), GameHarness.TIMEOUT);
        quantity('6', 7);
        press('5');
        assertEquals(TextResources.getText(207), closeBox());
        ShopPlay.leave();
        assertEquals(15 + 5 * 10, coins());
        assertEquals(0, count(1));
    }
}
