/*
 * Plays the map-1 forge on one running game. The methods share the leader, the bag and the gear,
 * so each one starts where the previous one stopped, with the smith above the leader. Each action
 * is a key press followed by menu choices. settle() then waits until the panel's handleKey has
 * returned, and only after that do the assertions read item counts, levels, sockets and the
 * leader's attack or defence. The later methods change the bag and the sockets directly through
 * MapScreen to set up the bag-gear and full-bag cases.
 */
package game;

import static game.GameHarness.press;
import static game.GamePlay.count;
import static game.GamePlay.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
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
import unnamed.InventoryScreen2;
import unnamed.ItemEffect;
import unnamed.MapScreen;
import unnamed.PurchaseScreen;
import unnamed.RangeEffect;
import unnamed.MenuList;

/**
 * The forge of map 1 (铁匠, tag 21, script kind 74): worn gear (EquipmentPanel) and gear in
 * the bag (InventoryScreen2): upgrade with one stone (item 700), socket and remove a gem. The smith
 * gives 5 stones and a gem (赤炎石, 400) on the first talk. The methods run in order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ForgeTest {

    /**
     * Reads unit 0 of MapScreen.instance on every call, so it always follows the map that is live
     * now.
     */
    private static Character leader() {
        return MapScreen.instance.units[0];
    }

    /** Talks to the smith above the leader at (24,24), picks 强化装备 and then worn (82) or bag (83). */
    private static void openForge(int textId) {
        GamePlay.talk();
        GamePlay.choose("强化装备");
        GamePlay.choose(textId);
    }

    /** Runs one action (171-174) on the selected gear with '5'. */
    private static void action(int textId) {
        press('5');
        GamePlay.choose(textId);
    }

    private static String closeBox() {
        return GamePlay.closeBox().text;
    }

    /** Waits until the forge panel has finished the action (it runs inside its handleKey). */
    private static void settle(Class<?> panel) {
        // Counts, levels and sockets change on the game thread, so reading them before that thread
        // leaves handleKey could still give the old values.
        GameHarness.waitUntil("action done", () -> !GameHarness.gameThreadIn(panel.getSimpleName(), "handleKey"),
            GameHarness.TIMEOUT);
    }

    private static void toSlot(EquipmentPanel forge, int slot) {
        // Presses '8' once and waits for slotIndex to change before pressing again, so key presses
        // never pile up. If a press leaves the index unchanged, the wait fails at the timeout.
        while ((Integer) GameHarness.field(EquipmentPanel.class, forge, "slotIndex") != slot) {
            int before = (Integer) GameHarness.field(EquipmentPanel.class, forge, "slotIndex");
            press('8');
            GameHarness.waitUntil("slot moved", () -> (Integer) GameHarness.field(EquipmentPanel.class, forge, "slotIndex") != before,
                GameHarness.TIMEOUT);
        }
    }

    @Test
    public void a_upgradeAndGemOnWornWeapon() {
        GamePlay.newGame();
        GamePlay.walk('4', '4', '4', '2'); // to (24,24), facing the smith
        openForge(82);
        EquipmentPanel forge = GamePlay.panel(EquipmentPanel.class);
        assertEquals(5, count(700));
        assertEquals(1, count(400));
        Fighter weapon = (Fighter) leader().getEquipped((byte) 0);
        int attack = leader().getAttack();
        int weaponAttack = weapon.getAttack();

        // One stone takes the weapon from level 0 to 1 and the stones from 5 to 4, and the panel
        // title then shows text 217 followed by the stone count.
        action(171);
        settle(EquipmentPanel.class);
        assertEquals(1, weapon.getLevel());
        assertEquals(4, count(700));
        assertEquals(text(217) + ":4", forge.title);
        int upgraded = leader().getAttack();
        assertTrue("the weapon's attack rises", weapon.getAttack() > weaponAttack);
        // The leader's attack must grow by exactly the weapon's gain. For example, a weapon going
        // from 10 to 12 takes a leader at 30 to 32.
        assertEquals("the wearer's attack follows", attack + weapon.getAttack() - weaponAttack, upgraded);

        ItemEffect gem = (ItemEffect) GamePlay.bagItem(400);
        action(172);
        GamePlay.choose(gem.toString());
        GamePlay.choose(178);
        settle(EquipmentPanel.class);
        assertSame(gem, weapon.sockets[0]);
        assertEquals(0, count(400));
        // The gem adds its amount on top of the upgraded attack. Removing it below must bring the
        // attack back to exactly 'upgraded'.
        assertEquals(upgraded + gem.amount, leader().getAttack());

        action(173);
        GamePlay.choose(gem.toString());
        settle(EquipmentPanel.class);
        assertNull(weapon.sockets[0]);
        // assertSame checks that the very gem object goes back to the bag, not a new item 400.
        assertSame(gem, GamePlay.bagItem(400));
        assertEquals(upgraded, leader().getAttack());
        GamePlay.leave();
    }

    /** Refusals: a gem needs an upgraded piece, the cap is level 5, an upgrade needs a stone. */
    @Test
    public void b_refusalsAtLevelZeroAtTheCapAndWithoutStones() {
        openForge(82);
        EquipmentPanel forge = GamePlay.panel(EquipmentPanel.class);
        Equipment weapon = leader().getEquipped((byte) 0);
        // The piece in slot 1 is still at level 0, so socketing is refused with text 177 and the
        // gem stays in the bag.
        toSlot(forge, 1);
        Equipment cap = leader().getEquipped((byte) 1);
        action(172);
        assertEquals(text(177), closeBox());
        assertEquals(1, count(400));

        toSlot(forge, 0);
        // Four more upgrades take the weapon from level 1 to 5 and use the last four stones. That
        // leaves none for the slot-1 upgrade tried later.
        for (int level = 2; level <= 5; level++) {
            action(171);
            settle(EquipmentPanel.class);
            assertEquals(level, weapon.getLevel());
        }
        assertEquals(0, count(700));
        int attack = leader().getAttack();
        // At level 5 the refusal shown is text 175, and both the level and the leader's attack
        // stay as they were.
        action(171);
        assertEquals(text(175), closeBox());
        assertEquals(5, weapon.getLevel());
        assertEquals(attack, leader().getAttack());

        toSlot(forge, 1);
        action(171);
        assertEquals(text(176), closeBox());
        assertEquals(PurchaseScreen.itemNames[1], closeBox()); // the stone offer, declined
        // After the stone offer is declined, choice 185 must lead back to the EquipmentPanel,
        // which the next line waits for.
        GamePlay.choose(185);
        GamePlay.panel(EquipmentPanel.class);
        assertEquals(0, cap.getLevel());
        GamePlay.leave();
    }

    /** Gear in the bag: a second cap as the shop sells it, a stone from the smith's exchange of a potion. */
    @Test
    public void c_upgradeGearInTheBag() {
        // Both adds must return 0. Item 1 is the one the smith's exchange takes, as count(1)
        // falling to 0 confirms below.
        assertEquals(0, MapScreen.instance.addItemById(200, 1));
        assertEquals(0, MapScreen.instance.addItemById(1, 1));
        Equipment bagCap = (Equipment) GamePlay.bagItem(200);
        // The bag cap and the worn cap must be separate objects. Only then can the result be told
        // apart: bagCap reaches level 1 while the worn cap stays at 0.
        assertNotSame(leader().getEquipped((byte) 1), bagCap);

        GamePlay.talk();
        GamePlay.choose("回春丹换强化石");
        assertEquals("换好了。", GamePlay.playScript().get(0).text);
        assertEquals(1, count(700));
        assertEquals(0, count(1));

        openForge(83);
        InventoryScreen2 forge = GamePlay.panel(InventoryScreen2.class);
        GamePlay.selectRow((MenuList) GameHarness.field(InventoryScreen2.class, forge, "menu"), "布帽");
        action(171);
        settle(InventoryScreen2.class);
        assertEquals(1, bagCap.getLevel());
        assertEquals(0, count(700));
        assertEquals(0, leader().getEquipped((byte) 1).getLevel());
        GamePlay.leave();
    }

    /** With the bag full, a gem is not put over a socketed one: text 144, both gems kept. */
    @Test
    public void d_fullBagKeepsTheSocketedGem() {
        Fighter weapon = (Fighter) leader().getEquipped((byte) 0);
        ItemEffect old = (ItemEffect) GamePlay.bagItem(400);
        MapScreen.instance.removeItemCount(old, 1);
        // Puts the bag's gem straight into the weapon's first socket without the forge, so the
        // forge finds that socket already taken.
        weapon.sockets[0] = old;
        assertEquals(0, MapScreen.instance.addItemById(401, 2));
        ItemEffect gem = (ItemEffect) GamePlay.bagItem(401);
        // Adds caps until isFull() holds, so the socketed gem would have no free place in the bag
        // if it were taken out.
        while (!MapScreen.instance.isFull()) {
            MapScreen.instance.addItemById(200, 1);
        }
        openForge(82);
        GamePlay.panel(EquipmentPanel.class);
        action(172);
        GamePlay.choose(gem.toString());
        GamePlay.choose(old.getTitle());
        assertEquals(text(144), closeBox());
        settle(EquipmentPanel.class);
        assertSame(old, weapon.sockets[0]);
        assertEquals(2, count(401));
        GamePlay.leave();
    }

    /** A defence gem (tier 11) in worn armour adds its amount to the wearer's defence once. */
    @Test
    public void e_defenceGemCountsOnce() {
        // Builds the gem by hand with interpolate(0), then fixes its amount at 4 so the expected
        // defence is exact. For example, a defence of 7 becomes 11.
        RangeEffect kind = new RangeEffect();
        kind.tier = 11;
        ItemEffect gem = kind.interpolate(0);
        gem.amount = 4;
        int defence = leader().getDefence();
        leader().getEquipped((byte) 1).sockets = new ItemEffect[] { gem };
        // recalcStats() runs once after the sockets are replaced. A rise of 4 rather than 8 shows
        // the gem is counted a single time.
        leader().recalcStats();
        assertEquals(defence + 4, leader().getDefence());
    }
}
