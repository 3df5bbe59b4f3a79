package game;

import static game.GameHarness.press;
import static game.GameHarness.waitUntil;
import static game.MenuPlay.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.EquipmentPanel;
import unnamed.Fighter;
import unnamed.GraphicsUtil;
import unnamed.ItemEffect;
import unnamed.MainMenuScreen;
import unnamed.MapScreen;
import unnamed.Screen;
import unnamed.Slot;
import unnamed.TabPanel;
import unnamed.TitleScreen;
import unnamed.TitledPanel;

/**
 * Job 7 (System tab) and the save behind job 4: saving writes the whole game state to the RMS
 * store "nswd", and loading it (from the menu, and after the MIDlet has been restarted) gives back
 * the same map, position, party with equipment and gems, bag, coins, flags and story log.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {

    /** System tab: save (yes, "saved"). */
    static void save() {
        TabPanel t = MenuPlay.openMenu();
        MainMenuScreen p = (MainMenuScreen) MenuTest.enterTab(t, 4);
        MenuTest.system(p, 69);
        MenuPlay.choose(text(184));
        assertEquals(text(205), MenuTest.message());
        MenuTest.closeMenu(t);
    }

    /** System tab: load (yes); the menu closes and the map reloads. */
    static void load() {
        TabPanel t = MenuPlay.openMenu();
        MainMenuScreen p = (MainMenuScreen) MenuTest.enterTab(t, 4);
        MenuTest.system(p, 203);
        MenuPlay.choose(text(184));
        waitUntil("map reloaded", () -> MenuPlay.onMap() && !MapScreen.instance.pendingReload,
            GameHarness.TIMEOUT);
    }

    /** The bag stack of the item with this id, or null. */
    static Slot stack(int id) {
        for (Slot s : MapScreen.instance.slots) {
            if (s != null && MenuTest.idOf(s.item) == id) {
                return s;
            }
        }
        return null;
    }

    /**
     * New game, the chief's gifts (the second member, a skill, potions, coins), the smith's (stones
     * and a gem in the bag), the chest's (coins, potions); saved, then changed (a potion used, a step
     * taken, the cap taken off) and loaded from the menu: everything is as saved.
     */
    @Test
    public void a_loadFromTheMenuRestoresTheSave() {
        MenuPlay.newGame();
        MenuPlay.walk('2', '5');
        MenuPlay.playScript();
        MenuPlay.walk('4', '4', '4', '2', '5');
        MenuPlay.playScript(text(74));
        MenuPlay.walk('6', '6', '8', '5'); // the chest at (25,25), from (25,24)
        MenuPlay.playScript();
        MapScreen map = MapScreen.instance;
        assertEquals(600, map.coins);
        assertEquals(5, MenuTest.count(1));
        assertTrue(stack(400).item instanceof ItemEffect);
        assertNull(GraphicsUtil.loadRecord("nswd"));
        save();
        String saved = MenuPlay.describe();

        // Changes after the save: a potion used (bag), a step (position), the cap off (equipment).
        map.units[0].setHp(20);
        TabPanel t = MenuPlay.openMenu();
        MenuTest.enterTab(t, 2);
        press('5');
        MenuPlay.choose(text(196));
        MenuPlay.choose(MenuPlay.optionStartingWith(map.units[0].name2));
        waitUntil("potion used", () -> MenuTest.count(1) == 4, GameHarness.TIMEOUT);
        MenuTest.closeMenu(t);
        map.units[0].unequip(1);
        MenuPlay.walk('4', '4');
        assertTrue(!saved.equals(MenuPlay.describe()));

        load();
        assertEquals(saved, MenuPlay.describe());
        // The loaded bag holds a new gem object read back from the save.
        assertTrue(stack(400).item instanceof ItemEffect);
    }

    /**
     * The smith upgrades the sword and sockets the gem; saved; the game is quit and the MIDlet ends.
     * A new MIDlet (a new emulator in a class loader of its own, so every static starts afresh) gets
     * the record store's bytes and continues from the title: the state is the one saved.
     */
    @Test
    public void b_socketedGemSurvivesARestart() throws Exception {
        MapScreen map = MapScreen.instance;
        // From (25,24) facing down: to (24,24), facing the smith.
        MenuPlay.walk('4', '4', '2', '5');
        MenuPlay.choose("强化装备");
        MenuPlay.choose(text(82));
        waitUntil("forge", () -> Screen.current() instanceof TitledPanel
            && GameHarness.field(TitledPanel.class, Screen.current(), "content") instanceof EquipmentPanel, GameHarness.TIMEOUT);
        Fighter sword = (Fighter) map.units[0].getEquipped((byte) 0);
        ItemEffect gem = (ItemEffect) stack(400).item;
        press('5');
        MenuPlay.choose(text(171));
        waitUntil("upgraded", () -> sword.getLevel() == 1 && !GameHarness.gameThreadIn("EquipmentPanel", "handleKey"),
            GameHarness.TIMEOUT);
        press('5');
        MenuPlay.choose(text(172));
        MenuPlay.choose(gem.toString());
        MenuPlay.choose(text(178));
        waitUntil("socketed", () -> sword.slots[0] == gem, GameHarness.TIMEOUT);
        press(GameHarness.SOFT_RIGHT);
        MenuPlay.playScript(text(74));
        assertNull(stack(400));

        save();
        String saved = MenuPlay.describe();
        assertTrue(saved, saved.contains("gems 赤炎石 type 9"));
        byte[] record = GraphicsUtil.loadRecord("nswd");
        assertNotNull(record);

        // Quit to the title, then exit: the MIDlet ends and its game thread with it.
        TabPanel t = MenuPlay.openMenu();
        MenuTest.system((MainMenuScreen) MenuTest.enterTab(t, 4), 204);
        MenuPlay.choose(text(184));
        GameHarness.waitForScreen(TitleScreen.class, GameHarness.TIMEOUT);
        GameHarness.runTitleEntry(116);
        waitUntil("MIDlet ended", () -> GameHarness.gameThread() == null, GameHarness.TIMEOUT);

        // The restarted MIDlet: its record store holds the bytes the first one wrote.
        ClassLoader fresh = new URLClassLoader(Stream.of(GameScreen.class, MenuPlay.class,
            org.microemu.app.Headless.class, org.microemu.app.Common.class, javax.microedition.midlet.MIDlet.class,
            javax.microedition.io.Connector.class, org.objectweb.asm.ClassVisitor.class)
            .map(c -> c.getProtectionDomain().getCodeSource().getLocation()).distinct().toArray(URL[]::new),
            ClassLoader.getPlatformClassLoader());
        Class<?> harness = fresh.loadClass("game.GameHarness");
        Class<?> play = fresh.loadClass("game.MenuPlay");
        assertTrue(harness != GameHarness.class);
        call(harness, "start");
        fresh.loadClass("unnamed.GraphicsUtil").getMethod("saveRecord", String.class, byte[].class)
            .invoke(null, "nswd", record);
        call(harness, "toTitle");
        harness.getMethod("runTitleEntry", int.class).invoke(null, 111);
        Method onMap = play.getDeclaredMethod("onMap");
        onMap.setAccessible(true);
        BooleanSupplier resumed = () -> {
            try {
                return (Boolean) onMap.invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        };
        waitUntil("map resumed after the restart", resumed, 60000);
        assertEquals(saved, call(play, "describe"));
    }

    static Object call(Class<?> type, String method) throws Exception {
        Method m = type.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(null);
    }
}
