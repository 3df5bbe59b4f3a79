package game;

import static game.GameHarness.press;
import static game.ShopPlay.closeBox;
import static game.ShopPlay.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Character;
import unnamed.EquipmentPanel;
import unnamed.Fighter;
import unnamed.Equipment;
import unnamed.InventoryScreen;
import unnamed.InventoryScreen2;
import unnamed.ItemEffect;
import unnamed.MapScreen;
import unnamed.PurchaseScreen;
import unnamed.TextResources;

/**
 * Job 9: the forge of map 1 (铁匠, tag 21, script kind 74): worn gear (EquipmentPanel) and gear in
 * the bag (InventoryScreen2): upgrade with one stone (item 700), socket and remove a gem. The smith
 * gives 5 stones and a gem (赤炎石, 400) on the first talk. The methods run in order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ForgeTest {

    private static Character leader() {
        return MapScreen.instance.units[0];
    }

    /** Talks to the smith above the leader at (24,24), picks 强化装备 and then worn (82) or bag (83). */
    private static void openForge(int textId) {
        ShopPlay.talk();
        ShopPlay.choose("强化装备");
        ShopPlay.choose(textId);
    }

    /** Runs one action (171-174) on the selected gear with '5'. */
    private static void action(int textId) {
        press('5');
        ShopPlay.choose(textId);
    }

    /** Waits until the forge panel has finished the action (it runs inside its handleKey). */
    private static void settle(Class<?> panel) {
        GameHarness.waitUntil("action done", () -> !GameHarness.gameThreadIn(panel.getSimpleName(), "handleKey"),
            GameHarness.TIMEOUT);
    }

    private static void toSlot(EquipmentPanel forge, int slot) {
        while ((Integer) GameHarness.field(EquipmentPanel.class, forge, "slotIndex") != slot) {
            int before = (Integer) GameHarness.field(EquipmentPanel.class, forge, "slotIndex");
            press('8');
            GameHarness.waitUntil("slot moved", () -> (Integer) GameHarness.field(EquipmentPanel.class, forge, "slotIndex") != before,
                GameHarness.TIMEOUT);
        }
    }

    @Test
    public void a_upgradeAndGemOnWornWeapon() {
        ShopPlay.newGame();
        ShopPlay.walk('4', '4', '4', '2'); // to (24,24), facing the smith
        openForge(82);
        EquipmentPanel forge = ShopPlay.panel(EquipmentPanel.class);
        assertEquals(5, count(700));
        assertEquals(1, count(400));
        Fighter weapon = (Fighter) leader().getEquipped((byte) 0);
        int attack = leader().getAttack();
        int weaponAttack = weapon.getStatOne();

        action(171);
        settle(EquipmentPanel.class);
        assertEquals(1, weapon.getLevel());
        assertEquals(4, count(700));
        assertEquals(TextResources.getText(217) + ":4", forge.title);
        int upgraded = leader().getAttack();
        assertTrue("the weapon's attack rises", weapon.getStatOne() > weaponAttack);
        assertEquals("the wearer's attack follows", attack + weapon.getStatOne() - weaponAttack, upgraded);

        ItemEffect gem = (ItemEffect) ShopPlay.bagItem(400);
        action(172);
        ShopPlay.choose(gem.toString());
        ShopPlay.choose(178);
        settle(EquipmentPanel.class);
        assertSame(gem, weapon.slots[0]);
        assertEquals(0, count(400));
        assertEquals(upgraded + gem.amount, leader().getAttack());

        action(173);
        ShopPlay.choose(gem.toString());
        settle(EquipmentPanel.class);
        assertNull(weapon.slots[0]);
        assertSame(gem, ShopPlay.bagItem(400));
        assertEquals(upgraded, leader().getAttack());
        ShopPlay.leave();
    }

    /** Refusals: a gem needs an upgraded piece, the cap is level 5, an upgrade needs a stone. */
    @Test
    public void b_refusalsAtLevelZeroAtTheCapAndWithoutStones() {
        openForge(82);
        EquipmentPanel forge = ShopPlay.panel(EquipmentPanel.class);
        Equipment weapon = leader().getEquipped((byte) 0);
        toSlot(forge, 1);
        Equipment cap = leader().getEquipped((byte) 1);
        action(172);
        assertEquals(TextResources.getText(177), closeBox());
        assertEquals(1, count(400));

        toSlot(forge, 0);
        for (int level = 2; level <= 5; level++) {
            action(171);
            settle(EquipmentPanel.class);
            assertEquals(level, weapon.getLevel());
        }
        assertEquals(0, count(700));
        int attack = leader().getAttack();
        action(171);
        assertEquals(TextResources.getText(175), closeBox());
        assertEquals(5, weapon.getLevel());
        assertEquals(attack, leader().getAttack());

        toSlot(forge, 1);
        action(171);
        assertEquals(TextResources.getText(176), closeBox());
        assertEquals(PurchaseScreen.itemNames[1], closeBox()); // the stone offer, declined
        ShopPlay.choose(185);
        ShopPlay.panel(EquipmentPanel.class);
        assertEquals(0, cap.getLevel());
        ShopPlay.leave();
    }

    /** Gear in the bag: a cap bought with the chest's coins, a stone from the smith's exchange. */
    @Test
    public void c_upgradeGearInTheBag() {
        ShopPlay.walk('6', '6', '8'); // to (25,24), facing the chest
        ShopPlay.talk();
        closeBox();
        closeBox();
        ShopPlay.walk('2'); // the merchant
        ShopPlay.talk();
        ShopPlay.choose(72);
        InventoryScreen shop = ShopPlay.panel(InventoryScreen.class);
        ShopPlay.selectRow(shop, "cursorList", "布帽");
        press('5');
        GameHarness.waitUntil("quantity popup", () -> ShopPlay.popupUp(InventoryScreen.class), GameHarness.TIMEOUT);
        press('6');
        press('5');
        closeBox();
        ShopPlay.leave();
        Equipment bagCap = (Equipment) ShopPlay.bagItem(200);

        ShopPlay.walk('4', '4', '2'); // the smith
        ShopPlay.talk();
        ShopPlay.choose("回春丹换强化石");
        assertEquals("换好了。", closeBox());
        GameHarness.waitUntil("map idle", ShopPlay::onMap, GameHarness.TIMEOUT);
        assertEquals(1, count(700));

        openForge(83);
        InventoryScreen2 forge = ShopPlay.panel(InventoryScreen2.class);
        ShopPlay.selectRow(forge, "menu", "布帽");
        action(171);
        settle(InventoryScreen2.class);
        assertEquals(1, bagCap.getLevel());
        assertEquals(0, count(700));
        assertEquals(0, leader().getEquipped((byte) 1).getLevel());
        ShopPlay.leave();
    }
}
