/*
 * Drives the map menu with keys on one game that reach sets up and every test shares, in name
 * order. reach plays the chief's and the forge's scripts only on its first call, and on every call
 * closes a menu that a failed test left open. Tests change the party and bag directly (setHp,
 * addItemById, addExperience) to get cases a battle or shop would give. Each test enters a tab
 * with GamePlay.enterTab and leaves through closeMenu, so the next test finds the map idle; g_
 * leaves for map 2 and the title, and h_ uses a MenuList alone.
 */
package game;

import static game.GameHarness.field;
import static game.GameHarness.press;
import static game.GameHarness.waitUntil;
import static game.GamePlay.BAG;
import static game.GamePlay.EQUIP;
import static game.GamePlay.SKILLS;
import static game.GamePlay.STATUS;
import static game.GamePlay.SYSTEM;
import static game.GamePlay.text;
import static game.GamePlay.walk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Character;
import unnamed.ChoiceDialog;
import unnamed.EquipScreen;
import unnamed.Equipment;
import unnamed.GameData;
import unnamed.GraphicsUtil;
import unnamed.MainMenuScreen;
import unnamed.MapScreen;
import unnamed.MenuList;
import unnamed.MessageBox;
import unnamed.PartyStatusPanel;
import unnamed.Screen;
import unnamed.ShopScreen;
import unnamed.Skill;
import unnamed.SkillPage;
import unnamed.StatusPanel;
import unnamed.TabPanel;
import unnamed.TextScreen;
import unnamed.TitleScreen;

/**
 * The map menu (left soft key on the map) and its tabs, played on map 1 after the chief
 * (potions, coins, the second member, a skill) and the forge (stones and a gem) have given their gifts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Static, so it holds across this class's tests in one run and the setup is played once.
     */
    private static boolean ready;

    /** New game, the chief's help accepted, the forge's gifts taken: the leader at (24,24), facing up. */
    static MapScreen reach() {
        if (!ready) {
            GamePlay.newGame();
            // The same start as MapEventTest: the chief's script with its first options, then the
            // forge, where text(74) is the preferred option.
            walk('2');
            GamePlay.talk();
            GamePlay.playScript();
            walk('4', '4', '4', '2');
            GamePlay.talk();
            GamePlay.playScript(text(74));
            ready = true;
        }
        // A failed test may have left the menu open.
        GameHarness.waitUntil("map idle", () -> {
            // The right soft key is pressed only while the menu is on top; each round then gives
            // the map 300 ms to become idle.
            if (Screen.current() instanceof TabPanel) {
                press(GameHarness.SOFT_RIGHT);
            }
            return GameHarness.waitFor(GamePlay::onMap, 300);
        }, GameHarness.TIMEOUT);
        return MapScreen.instance;
    }

    /** Presses a key for the panel in the tab and waits until the condition holds. */
    static void key(int k, java.util.function.BooleanSupplier after) {
        // The condition proves the panel took the key; pressing again before it holds could lose
        // or double a step.
        press(k);
        waitUntil("after key " + k, after, GameHarness.TIMEOUT);
    }

    /** The text of the next message box, once closed. */
    static String message() {
        return GamePlay.closeBox().text;
    }

    @Test
    public void a_menuOpensOnOverviewAndCloses() {
        MapScreen map = reach();
        TabPanel t = GamePlay.openMenu();
        // The overview: both members' portraits and the icons it draws are loaded.
        PartyStatusPanel overview = (PartyStatusPanel) field(TabPanel.class, t, "content");
        // One portrait per party member.
        assertEquals(2, ((Object[]) field(PartyStatusPanel.class, overview, "icons")).length);
        assertNotNull(field(PartyStatusPanel.class, overview, "moneyIcon"));
        assertFalse(GamePlay.inTab(t));
        assertEquals(5, ((Vector<?>) field(TabPanel.class, t, "items")).size());
        // 4/6 pick a tab (wrapping), the right soft key closes the menu.
        press('4');
        waitUntil("last tab", () -> GamePlay.selectedTab(t) == SYSTEM, GameHarness.TIMEOUT);
        press('6');
        waitUntil("first tab", () -> GamePlay.selectedTab(t) == STATUS, GameHarness.TIMEOUT);
        GamePlay.closeMenu(t);
        assertSame(map, Screen.current());
    }

    @Test
    public void b_statusSwitchesMember() {
        MapScreen map = reach();
        TabPanel t = GamePlay.openMenu();
        StatusPanel p = (StatusPanel) GamePlay.enterTab(t, STATUS);
        assertEquals(0, field(StatusPanel.class, p, "selectedIndex"));
        assertNotNull(field(StatusPanel.class, p, "headImage"));
        // '6' shows the second member: his head and element levels are loaded.
        key('6', () -> (Integer) field(StatusPanel.class, p, "selectedIndex") == 1
            && field(StatusPanel.class, p, "elementLevels") == map.units[1].getElementLevels());
        key('6', () -> (Integer) field(StatusPanel.class, p, "selectedIndex") == 0);
        GamePlay.closeMenu(t);
    }

    /**
     * On the selected skill row: '5', upgrade (171), then the message with the points and the cost
     * (checked), "yes"; returns the refusal that follows, or null when the upgrade went through.
     * cost < 0: the level cap's refusal is expected in place of the cost message, and returned.
     */
    static String upgrade(int cost) {
        press('5');
        GamePlay.choose(171);
        String first = message();
        if (cost < 0) {
            return first;
        }
        // The cost appears as text(190) followed by the number between "#0000ff" and "#"; for cost
        // 75, that is text(190) + "#0000ff75#".
        assertTrue(first, first.contains(text(190) + "#0000ff" + cost + "#"));
        GamePlay.choose(184);
        // Either a refusal comes up, or SkillPage.handleKey returns with the skill upgraded.
        waitUntil("upgrade answered", () -> Screen.current() instanceof MessageBox
            || !GameHarness.gameThreadIn("SkillPage", "handleKey"), GameHarness.TIMEOUT);
        return Screen.current() instanceof MessageBox ? message() : null;
    }

    @Test
    public void c_skillUpgradeCostsPointsUpToTheCap() {
        MapScreen map = reach();
        Character leader = map.units[0];
        // On a fresh setup the first skill is at level 0 and the leader has no points.
        Skill skill = (Skill) leader.getSkills().elementAt(0);
        assertEquals(0, skill.level);
        assertEquals(0, leader.getExperience());
        TabPanel t = GamePlay.openMenu();
        SkillPage p = (SkillPage) GamePlay.enterTab(t, SKILLS);
        MenuList list = (MenuList) field(SkillPage.class, p, "skillMenu");
        // Row 0 is text(215), so the skill sits at row 1, its title followed by "(1".
        assertEquals(text(215), list.getSelectedItem());
        key('8', () -> list.getSelectedIndex() == 1);
        assertTrue(list.getSelectedItem().startsWith(skill.getTitle() + "(1"));

        // No skill points: the cost is shown, "yes", then "not enough points"; nothing changes.
        assertEquals(text(192), upgrade(50));
        assertEquals(0, skill.level);

        // Points as a victory would give them (Character.addExperience is what battles call).
        leader.addExperience(50 + 75 + 112 + 168 + 252 + 7);
        assertNull(upgrade(50));
        assertEquals(1, skill.level);
        assertEquals(664 - 50, leader.getExperience());
        assertTrue(list.getSelectedItem().startsWith(skill.getTitle() + "(2"));
        // Each level costs half as much again as the one before (cost 50, rate 150%).
        int[] costs = { 0, 0, 75, 112, 168, 252 };
        for (int level = 2; level <= 5; level++) {
            assertNull(upgrade(costs[level]));
            assertEquals(level, skill.level);
        }
        // 664 - 657 leaves 7 after the five upgrades.
        assertEquals(7, leader.getExperience());
        // At the cap the upgrade is refused before any question.
        assertEquals(text(175), upgrade(-1));
        assertEquals(5, skill.level);
        GamePlay.closeMenu(t);
    }

    @Test
    public void d_bagUsesOnOneOrAllAndDiscards() {
        MapScreen map = reach();
        Character a = map.units[0], b = map.units[1];
        // Wounds as a battle leaves them, and a whole-party potion (id 2) as the shop sells it.
        a.setHp(10);
        b.setHp(10);
        assertEquals(0, map.addItemById(2, 1));
        TabPanel t = GamePlay.openMenu();
        ShopScreen p = (ShopScreen) GamePlay.enterTab(t, BAG);
        MenuList list = (MenuList) field(ShopScreen.class, p, "itemList");
        assertEquals(text(193), ((String[]) field(ShopScreen.class, null, "tabNames"))[0]);
        // Two rows: item 1 from the chief and the added item 2. The forge's gem and stones sit in
        // other categories.
        assertEquals(2, list.size());

        // 回春丹 (one target, +100 HP) on the second member.
        GamePlay.selectRow(list, "回春丹");
        press('5');
        GamePlay.choose(196);
        GamePlay.waitFor(ChoiceDialog.class);
        // The option is built from live stats: the name, then HP 10/max and energy current/max
        // joined with texts 199 and 99.
        assertTrue(GamePlay.hasOption((ChoiceDialog) Screen.current(), b.displayName + text(199) + ":10/" + b.getMaxHp()
            + text(99) + ":" + b.getEnergy() + "/" + b.getMaxEnergy()));
        ChoiceDialog targets = (ChoiceDialog) Screen.current();
        key('8', () -> targets.getSelectedIndex() == 1);
        press('5');
        waitUntil("potion used", () -> GamePlay.count(1) == 2, GameHarness.TIMEOUT);
        // 10 + 100, capped at max HP; the leader still has 10.
        assertEquals(Math.min(110, b.getMaxHp()), b.getHp());
        assertEquals(10, a.getHp());

        // 合欢散 (whole party, +50 HP): one "all" target; the last one leaves the list.
        GamePlay.selectRow(list, "合欢散");
        press('5');
        GamePlay.choose(196);
        GamePlay.choose(198);
        // The last of item 2 is used, so its row goes and the list drops to one.
        waitUntil("party potion used", () -> GamePlay.count(2) == 0 && list.size() == 1, GameHarness.TIMEOUT);
        // The leader goes from 10 to 60, and the second member from 110 up by 50, capped at max
        // HP.
        assertEquals(60, a.getHp());
        assertEquals(Math.min(160, b.getMaxHp()), b.getHp());

        // Gems (third category): discard drops the whole stack.
        key('6', () -> (Integer) field(ShopScreen.class, p, "tabIndex") == 1);
        assertEquals(0, list.size());
        key('6', () -> (Integer) field(ShopScreen.class, p, "tabIndex") == 2 && list.size() == 1);
        assertEquals("赤炎石", list.getSelectedItem());
        press('5');
        GamePlay.choose(197);
        waitUntil("gem dropped", () -> GamePlay.count(400) == 0 && list.size() == 0, GameHarness.TIMEOUT);

        // Key items (fourth): listed, but no action is offered.
        key('6', () -> (Integer) field(ShopScreen.class, p, "tabIndex") == 3 && list.size() == 1);
        assertEquals("强化石", list.getSelectedItem());
        press('5');
        // Nothing opens within 500 ms, and all five of item 700 remain.
        assertFalse(GameHarness.waitFor(() -> Screen.current() instanceof ChoiceDialog, 500));
        assertEquals(5, GamePlay.count(700));
        GamePlay.closeMenu(t);
    }

    /** On the EquipScreen: '5' and the action with this text. */
    static void action(int textId) {
        press('5');
        GamePlay.choose(textId);
    }

    /**
     * The comparison list has no screen of its own: it runs inside EquipScreen.handleKey with the
     * TabPanel still on top, so it is recognised by that stack frame with no MessageBox.run above
     * it.
     */
    static boolean inCompareLoop() {
        return Screen.current() instanceof TabPanel && GameHarness.gameThreadIn("EquipScreen", "handleKey")
            && !GameHarness.gameThreadIn("MessageBox", "run");
    }

    @Test
    public void e_equipUnequipCompareDescribe() {
        MapScreen map = reach();
        Character a = map.units[0], b = map.units[1];
        // The cap in slot 1 is kept to check that the same object comes back.
        Equipment cap = a.getEquipped((byte) 1);
        assertEquals("布帽", cap.getTitle());
        int defence = a.getDefence();
        TabPanel t = GamePlay.openMenu();
        EquipScreen p = (EquipScreen) GamePlay.enterTab(t, EQUIP);
        key('8', () -> (Integer) field(EquipScreen.class, p, "selectedSlot") == 1);

        // Unequip: the cap goes into the bag, the defence drops.
        action(200);
        waitUntil("cap in the bag", () -> GamePlay.count(200) == 1 && a.getEquipped((byte) 1) == null, GameHarness.TIMEOUT);
        assertTrue(a.getDefence() < defence);

        // Equip from the bag: the list with the comparison, '5' puts it on.
        action(140);
        waitUntil("compare list", MenuTest::inCompareLoop, GameHarness.TIMEOUT);
        press('5');
        waitUntil("cap worn", () -> a.getEquipped((byte) 1) == cap && GamePlay.count(200) == 0, GameHarness.TIMEOUT);
        assertEquals(defence, a.getDefence());
        // handleKey must return first, so the next action's '5' goes to the tab and not to the
        // list as it closes.
        waitUntil("list closed", () -> !GameHarness.gameThreadIn("EquipScreen", "handleKey"), GameHarness.TIMEOUT);

        // Describe: the item's text page, closed with the right soft key.
        action(174);
        assertEquals("布帽", GamePlay.panel(TextScreen.class).title);
        press(GameHarness.SOFT_RIGHT);
        waitUntil("page closed", () -> Screen.current() == t, GameHarness.TIMEOUT);

        // The second member's staff is of his class only: once in the bag, the leader's weapon
        // list has nothing to offer.
        key('6', () -> (Integer) field(EquipScreen.class, p, "selectedChar") == 1);
        key('2', () -> (Integer) field(EquipScreen.class, p, "selectedSlot") == 0);
        action(200);
        waitUntil("staff in the bag", () -> GamePlay.count(101) == 1 && b.getEquipped((byte) 0) == null, GameHarness.TIMEOUT);
        key('4', () -> (Integer) field(EquipScreen.class, p, "selectedChar") == 0);
        action(140);
        // text(201) appears in a box instead of the list, since no bag item fits the leader's
        // weapon slot.
        assertEquals(text(201), message());
        key('6', () -> (Integer) field(EquipScreen.class, p, "selectedChar") == 1);
        action(140);
        waitUntil("compare list", MenuTest::inCompareLoop, GameHarness.TIMEOUT);
        press('5');
        waitUntil("staff worn", () -> b.getEquipped((byte) 0) != null && GamePlay.count(101) == 0, GameHarness.TIMEOUT);
        GamePlay.closeMenu(t);
    }

    @Test
    public void f_systemRecapVolumeHelpAndNothingToLoad() {
        MapScreen map = reach();
        TabPanel t = GamePlay.openMenu();
        MainMenuScreen p = (MainMenuScreen) GamePlay.enterTab(t, SYSTEM);

        // Story recap: the chief's log entry again, in a message box with its speaker.
        assertEquals(1, map.storyRecap.length);
        GamePlay.systemEntry(p, 202);
        GamePlay.Box recap = GamePlay.closeBox();
        assertEquals("村长", recap.speaker);
        assertEquals(map.storyRecap[0].text, recap.text);
        // Waits for handleKey to return, so the next entry's '5' reaches the menu.
        waitUntil("recap over", () -> Screen.current() == t && !GameHarness.gameThreadIn("MainMenuScreen", "handleKey"),
            GameHarness.TIMEOUT);

        // Volume: the selector; one step up is applied.
        int volume = GameData.musicVolumeIndex;
        GamePlay.systemEntry(p, 143);
        GameHarness.chooseVolume(1);
        // One step up, wrapping past the last level back to 0 through the modulo.
        assertEquals((volume + 1) % GameData.volumeLevels.length, GameData.musicVolumeIndex);

        // Help: the text page, closed with the right soft key.
        GamePlay.systemEntry(p, 112);
        assertEquals(text(109), GamePlay.panel(TextScreen.class).title);
        press(GameHarness.SOFT_RIGHT);
        waitUntil("help closed", () -> Screen.current() == t, GameHarness.TIMEOUT);

        // Load with no save yet: "nothing to load", the menu stays.
        assertNull(GraphicsUtil.loadRecord("nswd"));
        GamePlay.systemEntry(p, 203);
        GamePlay.choose(184);
        assertEquals(text(206), message());
        assertSame(t, Screen.current());
        GamePlay.closeMenu(t);
    }

    /** Map 2 refuses saving (SaveLoadTest saves and loads); quit leads back to the title. */
    @Test
    public void g_saveRefusedOnMap2ThenQuit() {
        reach();
        // From (24,24) facing up to the warp (26,27) and through it to map 2 (its entry message closed).
        walk('6', '6', '6', '8', '8', '8', '8');
        GamePlay.playScript();

        MainMenuScreen p = GamePlay.openSystem();
        GamePlay.systemEntry(p, 69);
        GamePlay.choose(184);
        // text(212) refuses the save, and still no record exists.
        assertEquals(text(212), message());
        assertNull(GraphicsUtil.loadRecord("nswd"));

        GamePlay.systemEntry(p, 204);
        GamePlay.choose(184);
        GameHarness.waitForScreen(TitleScreen.class, GameHarness.TIMEOUT);
    }

    /** The bag's list (ShopScreen) drops a used-up last row: once all rows fit, it scrolls back to the top. */
    @Test
    public void h_listScrollsBackWhenTheLastRowGoesAndAllFit() {
        GameHarness.start();
        MenuList list = new MenuList();
        // Five font rows high with six rows added, so one row does not fit.
        list.height = 5 * GraphicsUtil.fontHeight;
        for (int i = 0; i < 6; i++) {
            list.add("row" + i, "1");
        }
        list.selectPrevious();                                     // wraps to row 5, scrolled by one
        assertEquals(1, field(MenuList.class, list, "scrollTop"));
        // Removing the selected last row moves the selection to row 4; five rows now fit in five,
        // so scrollTop returns to 0.
        list.removeAt(5);
        assertEquals(4, list.getSelectedIndex());
        assertEquals(0, field(MenuList.class, list, "scrollTop"));
    }
}
