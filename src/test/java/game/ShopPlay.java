package game;

import static game.GameHarness.press;
import static game.GameHarness.waitUntil;

import unnamed.ChoiceDialog;
import unnamed.Fighter;
import unnamed.Item;
import unnamed.MapScreen;
import unnamed.MenuList;
import unnamed.MessageBox;
import unnamed.MessageBox2;
import unnamed.Panel;
import unnamed.Screen;
import unnamed.SkillInfo;
import unnamed.Slot;
import unnamed.TextResources;
import unnamed.TitledPanel;

/**
 * Play steps the shop and forge tests share: a new game onto map 1, walking and talking to the
 * map 1 objects (MAP1.md), closing messages, picking choices and list rows.
 */
final class ShopPlay {

    private ShopPlay() {
    }

    /** Whether the map is up and idle: no script, step or dialog running. */
    static boolean onMap() {
        return Screen.current() instanceof MapScreen && !GameHarness.gameThreadIn("MapScreen", "runScript")
            && !GameHarness.gameThreadIn("MapScreen", "moveUnit") && GameHarness.gameThreadIn("MapScreen", "update");
    }

    /** Whether a message box is on top and reading keys. */
    static boolean boxUp() {
        Screen s = Screen.current();
        return (s instanceof MessageBox || s instanceof MessageBox2) && !GameHarness.gameThreadIn(null, "show");
    }

    /** New game from the title: every message closed and every choice taken with '5', up to map 1. */
    static MapScreen newGame() {
        GameHarness.toTitle();
        GameHarness.runTitleEntry(110);
        waitUntil("map 1 up", () -> {
            if (onMap()) {
                return true;
            }
            Screen s = Screen.current();
            if (!(s instanceof MapScreen)) {
                press('5');
            }
            return GameHarness.waitFor(ShopPlay::onMap, 300);
        }, 60000);
        return MapScreen.instance;
    }

    /** Presses direction keys on the map, each once the map is idle, waiting for its turn or step. */
    static void walk(char... keys) {
        for (char k : keys) {
            waitUntil("map idle", ShopPlay::onMap, GameHarness.TIMEOUT);
            unnamed.Character leader = MapScreen.instance.units[0];
            int before = leader.getTileX() * 10000 + leader.getTileY() * 10 + leader.getFacing();
            press(k);
            GameHarness.waitFor(() -> before != leader.getTileX() * 10000 + leader.getTileY() * 10 + leader.getFacing(), 2000);
            waitUntil("step done", ShopPlay::onMap, GameHarness.TIMEOUT);
        }
    }

    /** Talks ('5') to the object the leader faces. */
    static void talk() {
        waitUntil("map idle", ShopPlay::onMap, GameHarness.TIMEOUT);
        press('5');
        waitUntil("script started", () -> !onMap(), GameHarness.TIMEOUT);
    }

    /**
     * Waits for the next message box and returns its text once it has closed: a timed MessageBox
     * closes by itself (a key would reach what runs after it), the others are closed with '5'.
     */
    static String closeBox() {
        waitUntil("message box", ShopPlay::boxUp, GameHarness.TIMEOUT);
        Screen box = Screen.current();
        boolean timed = box instanceof MessageBox && (Long) GameHarness.field(MessageBox.class, box, "delayMillis") > 0;
        String text = (String) (box instanceof MessageBox ? GameHarness.field(MessageBox.class, box, "text")
            : GameHarness.field(MessageBox2.class, box, "footer"));
        waitUntil("closed: " + text, () -> {
            if (Screen.current() != box) {
                return true;
            }
            if (!timed) {
                press('5');
            }
            return GameHarness.waitFor(() -> Screen.current() != box, 300);
        }, GameHarness.TIMEOUT);
        return text;
    }

    /** Closes message boxes until a choice is up, and picks the option with this text. */
    static void choose(String text) {
        waitUntil("choice", () -> {
            if (boxUp()) {
                closeBox();
            }
            return Screen.current() instanceof ChoiceDialog && !GameHarness.gameThreadIn(null, "show");
        }, GameHarness.TIMEOUT);
        ChoiceDialog d = (ChoiceDialog) Screen.current();
        for (int i = 0; i < 20 && !text.equals(d.getSelectedText()); i++) {
            String before = d.getSelectedText();
            press('8');
            waitUntil("option moved", () -> !before.equals(d.getSelectedText()), GameHarness.TIMEOUT);
        }
        if (!text.equals(d.getSelectedText())) {
            throw new AssertionError("no option " + text);
        }
        press('5');
        waitUntil("choice closed", () -> Screen.current() != d, GameHarness.TIMEOUT);
    }

    static void choose(int textId) {
        choose(TextResources.getText(textId));
    }

    /** Waits for a panel of this type in the TitledPanel on top and returns it. */
    static <T extends Panel> T panel(Class<T> type) {
        waitUntil(type.getSimpleName() + " up", () -> Screen.current() instanceof TitledPanel
            && type.isInstance(GameHarness.field(TitledPanel.class, Screen.current(), "content"))
            && !GameHarness.gameThreadIn(null, "show"), GameHarness.TIMEOUT);
        return type.cast(GameHarness.field(TitledPanel.class, Screen.current(), "content"));
    }

    /** Moves with '8' in the panel's MenuList (field name) to the row with this title. */
    static void selectRow(Panel p, String listField, String title) {
        MenuList list = (MenuList) GameHarness.field(p.getClass(), p, listField);
        for (int i = 0; i < 20 && !title.equals(list.getSelectedItem()); i++) {
            int before = list.getSelectedIndex();
            press('8');
            waitUntil("row moved", () -> list.getSelectedIndex() != before, GameHarness.TIMEOUT);
        }
        if (!title.equals(list.getSelectedItem())) {
            throw new AssertionError("no row " + title);
        }
    }

    /** Whether the quantity popup of this panel class (a loop inside its handleKey) is reading keys. */
    static boolean popupUp(Class<? extends Panel> type) {
        return GameHarness.gameThreadIn(type.getSimpleName(), "handleKey") && Screen.current() instanceof TitledPanel;
    }

    /** Closes the TitledPanel on top with the right soft key and waits for the map. */
    static void leave() {
        Screen s = Screen.current();
        press(GameHarness.SOFT_RIGHT);
        waitUntil("panel closed", () -> Screen.current() != s, GameHarness.TIMEOUT);
        waitUntil("map idle", ShopPlay::onMap, GameHarness.TIMEOUT);
    }

    /** The i.dat id of a bag item (a weapon or armour: the id of its template). */
    static int idOf(Item item) {
        if (item instanceof Fighter) {
            return ((Fighter) item).type.getId();
        }
        if (item instanceof SkillInfo) {
            return ((SkillInfo) item).base.getId();
        }
        return item.getId();
    }

    /** How many of item id the bag holds. */
    static int count(int id) {
        int n = 0;
        for (Slot s : MapScreen.instance.slots) {
            if (s != null && idOf(s.item) == id) {
                n += s.count;
            }
        }
        return n;
    }

    /** The first bag item with this id, or null. */
    static Item bagItem(int id) {
        for (Slot s : MapScreen.instance.slots) {
            if (s != null && idOf(s.item) == id) {
                return s.item;
            }
        }
        return null;
    }

    static int coins() {
        return MapScreen.instance.coins;
    }
}
