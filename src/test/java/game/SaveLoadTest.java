/*
 * Plays a new game into a state that touches most saved fields, then saves it through the System
 * tab. It keeps GamePlay.describe()'s text of that state and the raw bytes of the "nswd" record,
 * then ends the MIDlet. A second copy of the same classes, loaded by its own URLClassLoader so
 * none of the first run's statics carry over, receives those bytes. That copy starts its own game
 * and moves to map 2 so its state differs, then loads; its describe() text must equal the saved
 * text. The second copy is driven only by reflection through call(), because its classes are
 * distinct from the ones this test links against.
 */
package game;

import static game.GameHarness.press;
import static game.GameHarness.waitUntil;
import static game.GamePlay.text;
import static game.GamePlay.walk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.stream.Stream;

import org.junit.Test;

import unnamed.EquipmentPanel;
import unnamed.Fighter;
import unnamed.GraphicsUtil;
import unnamed.ItemEffect;
import unnamed.MainMenuScreen;
import unnamed.MapScreen;
import unnamed.SaveData;
import unnamed.TitleScreen;

/**
 * The map menu's save and load (System tab): saving writes the whole game state to the RMS store "nswd",
 * and a MIDlet started afresh loads it back from its System tab: the same map, position, party
 * with equipment and gems, bag, coins, flags, story log and objects.
 */
public class SaveLoadTest {

    /**
     * New game, the chief's gifts (the second member, a skill, potions, coins), the smith's (stones
     * and a gem) with the sword upgraded and the gem socketed, the chest's; saved from the menu; the
     * MIDlet ended. A new MIDlet (a new emulator in a class loader of its own, so every static starts
     * afresh) gets the record store's bytes, starts a new game, walks to map 2 and loads: the state
     * is the one saved.
     */
    @Test
    public void saveThenLoadAfterARestart() throws Exception {
        MapScreen map = GamePlay.newGame();
        // One step down faces the chief, whose script hands over the gifts.
        walk('2');
        GamePlay.talk();
        GamePlay.playScript();
        // The smith at (24,23): his gifts, then the forge on the worn sword: upgrade, socket the gem.
        walk('4', '4', '4', '2');
        GamePlay.talk();
        GamePlay.choose("强化装备");
        GamePlay.choose(82);
        GamePlay.panel(EquipmentPanel.class);
        // Slot 0 of the first unit holds the sword; its level and sockets are read below.
        Fighter sword = (Fighter) map.units[0].getEquipped((byte) 0);
        // The gem is bag item 400, kept to check the socket by identity.
        ItemEffect gem = (ItemEffect) GamePlay.bagItem(400);
        press('5');
        GamePlay.choose(171);
        // Waits for level 1 and for the game thread to leave handleKey, so the next '5' does not
        // land in a panel still handling the upgrade.
        waitUntil("upgraded", () -> sword.getLevel() == 1 && !GameHarness.gameThreadIn("EquipmentPanel", "handleKey"),
            GameHarness.TIMEOUT);
        press('5');
        GamePlay.choose(172);
        // The gem is picked by its display text, and 178 confirms the choice.
        GamePlay.choose(gem.toString());
        GamePlay.choose(178);
        waitUntil("socketed", () -> sword.sockets[0] == gem, GameHarness.TIMEOUT);
        press(GameHarness.SOFT_RIGHT);
        GamePlay.playScript(text(74));
        // The chest at (25,25), from (25,24).
        walk('6', '6', '8');
        GamePlay.talk();
        GamePlay.playScript();

        MainMenuScreen system = GamePlay.openSystem();
        GamePlay.systemEntry(system, 69);
        GamePlay.choose(184);
        assertEquals(text(205), GamePlay.closeBox().text);
        String saved = GamePlay.describe();
        // describe() is the comparison key for the whole test; this check confirms the gem appears
        // in it.
        assertTrue(saved, saved.contains("gems 赤炎石 type 9"));
        // These raw record bytes are carried over to the second MIDlet.
        byte[] record = GraphicsUtil.loadRecord("nswd");
        assertNotNull(record);
        // A gem id the data does not know reads as null; a save without units still writes.
        assertNull(ItemEffect.read(new DataInputStream(new ByteArrayInputStream(new byte[] { 0x27, 0x0F, 0, 5 }))));
        SaveData bare = map.createSave();
        bare.units = null;
        // A separate save object is built here; nulling its units only checks that toBytes still
        // writes.
        assertNotNull(bare.toBytes());

        // Quit to the title, then exit: the MIDlet ends and its game thread with it.
        GamePlay.systemEntry(system, 204);
        GamePlay.choose(184);
        GameHarness.waitForScreen(TitleScreen.class, GameHarness.TIMEOUT);
        GameHarness.runTitleEntry(116);
        // The MIDlet counts as ended once the harness reports no game thread.
        waitUntil("MIDlet ended", () -> GameHarness.gameThread() == null, GameHarness.TIMEOUT);

        // The restarted MIDlet: its record store holds the bytes the first one wrote.
        ClassLoader fresh = new URLClassLoader(Stream.of(GameScreen.class, GamePlay.class,
            org.microemu.app.Headless.class, org.microemu.app.Common.class, javax.microedition.midlet.MIDlet.class,
            javax.microedition.io.Connector.class, org.objectweb.asm.ClassVisitor.class)
            .map(c -> c.getProtectionDomain().getCodeSource().getLocation()).distinct().toArray(URL[]::new),
            ClassLoader.getPlatformClassLoader());
        // The loader above gathers the code sources of the test, game, MicroEmulator, MIDP and ASM
        // classes without duplicates. Its parent is the platform loader, so none of these classes
        // are shared with the running test.
        Class<?> harness = fresh.loadClass("game.GameHarness");
        Class<?> play = fresh.loadClass("game.GamePlay");
        // Proves the loader did not hand back the test's own classes.
        assertTrue(play != GamePlay.class);
        call(harness, "start");
        // The bytes go into the fresh emulator's store before any game starts, as if the first run
        // had left them.
        call(fresh.loadClass("unnamed.GraphicsUtil"), "saveRecord", "nswd", record);
        call(play, "newGame");
        call(play, "walk", (Object) new char[] { '8', '8', '8' });
        // Casting to Object passes the String[] as one argument instead of as call()'s own varargs
        // array.
        call(play, "playScript", (Object) new String[0]);
        // Before loading, the game is on map 2, unlike the saved state.
        assertTrue(((String) call(play, "describe")).startsWith("map 2 "));
        call(play, "loadGame");
        assertEquals(saved, call(play, "describe"));
    }

    /** Calls the static method of this name (the only one with as many parameters) in the fresh MIDlet. */
    static Object call(Class<?> type, String name, Object... args) throws Exception {
        // Calls the first declared method with a matching name and argument count, without
        // checking parameter types. The receiver is null, so only static methods work.
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
}
