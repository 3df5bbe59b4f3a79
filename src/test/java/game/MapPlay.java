package game;

import static game.GameHarness.press;
import static game.GameHarness.waitUntil;

import java.util.ArrayList;
import java.util.List;

import unnamed.ChoiceDialog;
import unnamed.MainMenuScreen;
import unnamed.MapScreen;
import unnamed.MenuList;
import unnamed.MessageBox;
import unnamed.MessageBox2;
import unnamed.Screen;
import unnamed.Slot;
import unnamed.TabPanel;
import unnamed.TextPageScreen;
import unnamed.TextResources;
import unnamed.TitleScreen;

/**
 * Play steps the new game, continue, walking and map event tests share: the new game's intro, the
 * boxes and choices of a script, steps on the map and the way back to the title (MAP1.md lists the
 * map 1 objects and the presses that reach them).
 */
final class MapPlay {

    private MapPlay() {
    }

    /** A message as it was on screen: the speaker's tag line, the text, whether a portrait was drawn. */
    static final class Box {
        final String speaker;
        final String text;
        final boolean portrait;

        Box(String speaker, String text, boolean portrait) {
            this.speaker = speaker;
            this.text = text;
            this.portrait = portrait;
        }

        @Override
        public String toString() {
            return speaker + ": " + text + (portrait ? " [portrait]" : "");
        }
    }

    static MapScreen map() {
        return MapScreen.instance;
    }

    static unnamed.Character leader() {
        return MapScreen.instance.units[0];
    }

    static String text(int id) {
        return TextResources.getText(id);
    }

    /** Whether the map is up and idle: not loading, no script or step running, no dialog over it. */
    static boolean onMap() {
        return Screen.current() instanceof MapScreen && !GameHarness.gameThreadIn("MapScreen", "loadMap")
            && !GameHarness.gameThreadIn("MapScreen", "runScript") && !GameHarness.gameThreadIn("MapScreen", "moveUnit");
    }

    /** Whether a box, choice or page is on top (over the map or the title). */
    static boolean dialogUp() {
        Screen s = Screen.current();
        return s instanceof MessageBox2 || s instanceof MessageBox || s instanceof ChoiceDialog || s instanceof TextPageScreen;
    }

    /** Waits for a screen of this type on top and returns it. */
    static <T extends Screen> T waitFor(Class<T> type) {
        waitUntil(type.getSimpleName() + " up", () -> type.isInstance(Screen.current()), GameHarness.TIMEOUT);
        return type.cast(Screen.current());
    }

    /** The message of a box or page (read while it is shown: a closed MessageBox2 drops its portrait). */
    static Box read(Screen s) {
        if (s instanceof MessageBox2) {
            return new Box((String) GameHarness.field(MessageBox2.class, s, "text"),
                (String) GameHarness.field(MessageBox2.class, s, "footer"),
                GameHarness.field(MessageBox2.class, s, "icon") != null);
        }
        if (s instanceof MessageBox) {
            return new Box(null, (String) GameHarness.field(MessageBox.class, s, "text"), false);
        }
        if (s instanceof TextPageScreen) {
            return new Box(null, String.join("", (String[]) GameHarness.field(TextPageScreen.class, s, "lines")), false);
        }
        throw new AssertionError("no message on screen: " + s);
    }

    /** Presses '5' (again every second, for pages still typing) until this screen is off the top. */
    static void close(Screen s) {
        waitUntil("closed: " + s, () -> {
            if (Screen.current() == s) {
                press('5');
            }
            return GameHarness.waitFor(() -> Screen.current() != s, 1000);
        }, GameHarness.TIMEOUT);
    }

    /** Waits for a message box (or page) on top, reads it and closes it with '5'. */
    static Box closeBox() {
        waitUntil("message up", () -> Screen.current() instanceof MessageBox2 || Screen.current() instanceof MessageBox
            || Screen.current() instanceof TextPageScreen, GameHarness.TIMEOUT);
        Screen s = Screen.current();
        Box b = read(s);
        close(s);
        return b;
    }

    static boolean hasOption(ChoiceDialog d, String text) {
        for (String[] l : (String[][]) GameHarness.field(ChoiceDialog.class, d, "lines")) {
            if (text.equals(String.join("", l))) {
                return true;
            }
        }
        return false;
    }

    /** In the ChoiceDialog on top, moves with '8' to the option with this text and takes it with '5'. */
    static void choose(String text) {
        ChoiceDialog d = waitFor(ChoiceDialog.class);
        if (!hasOption(d, text)) {
            throw new AssertionError("no option " + text);
        }
        waitUntil("option " + text, () -> {
            if (text.equals(d.getSelectedText())) {
                return true;
            }
            String before = d.getSelectedText();
            press('8');
            return GameHarness.waitFor(() -> !before.equals(d.getSelectedText()), 1000) && text.equals(d.getSelectedText());
        }, GameHarness.TIMEOUT);
        close(d);
    }

    /**
     * Runs the script on screen to its end: closes every box and page (returned in order) and takes
     * the first option of every choice, or the option with one of these texts where one is offered.
     */
    static List<Box> playScript(String... prefer) {
        List<Box> seen = new ArrayList<>();
        waitUntil("script over", () -> {
            if (onMap()) {
                return true;
            }
            Screen s = Screen.current();
            if (s instanceof ChoiceDialog) {
                String pick = ((ChoiceDialog) s).getSelectedText();
                for (String p : prefer) {
                    if (hasOption((ChoiceDialog) s, p)) {
                        pick = p;
                        break;
                    }
                }
                choose(pick);
            } else if (dialogUp()) {
                seen.add(read(s));
                close(s);
            }
            return GameHarness.waitFor(MapPlay::onMap, 200);
        }, 60000);
        return seen;
    }

    /** Whether the title runs the growth-type picker (its own loop, no screen of its own). */
    static boolean inPicker() {
        return Screen.current() instanceof TitleScreen && (Boolean) GameHarness.field(TitleScreen.class, Screen.current(), "paused");
    }

    /**
     * After new game (and the carry-over question, if any): the narrator's two messages, the
     * growth type at this index picked and confirmed, the result message, then map 1 with its entry
     * message closed. Returns the map.
     */
    static MapScreen passIntro(int growthType) {
        closeBox();
        closeBox();
        waitUntil("growth picker", MapPlay::inPicker, GameHarness.TIMEOUT);
        for (int i = 0; i < growthType; i++) {
            press('8');
        }
        press('5');
        closeBox();
        choose(text(122));
        closeBox();
        waitUntil("map 1 up", () -> Screen.current() != null && !(Screen.current() instanceof TitleScreen), 60000);
        playScript();
        return MapScreen.instance;
    }

    /** From the title: new game (no completed save), growth type 0, onto map 1. */
    static MapScreen newGame() {
        GameHarness.toTitle();
        GameHarness.runTitleEntry(110);
        return passIntro(0);
    }

    /**
     * Presses a direction key once and waits until the step (or turn) is over: the map idle again or
     * a box of a triggered script up. A press that is blocked changes nothing.
     */
    static void step(char key) {
        waitUntil("map idle", MapPlay::onMap, GameHarness.TIMEOUT);
        unnamed.Character l = leader();
        int x = l.x, y = l.y, facing = l.getFacing();
        press(key);
        GameHarness.waitFor(() -> l.x != x || l.y != y || l.getFacing() != facing || !(Screen.current() instanceof MapScreen), 600);
        waitUntil("step over", () -> onMap() || dialogUp(), GameHarness.TIMEOUT);
    }

    static void walk(char... keys) {
        for (char k : keys) {
            step(k);
        }
    }

    /** Talks with '5' to the object the leader faces and waits for its script's first box. */
    static void talk() {
        waitUntil("map idle", MapPlay::onMap, GameHarness.TIMEOUT);
        press('5');
        waitUntil("script started", MapPlay::dialogUp, GameHarness.TIMEOUT);
    }

    /** How many of this item the bag holds. */
    static int count(int itemId) {
        int n = 0;
        for (Slot s : MapScreen.instance.slots) {
            if (s != null && s.item.getId() == itemId) {
                n += s.count;
            }
        }
        return n;
    }

    /** From the map to the title: the map menu's System tab, quit (204), yes. */
    static TitleScreen quitToTitle() {
        waitUntil("map idle", MapPlay::onMap, GameHarness.TIMEOUT);
        press(GameHarness.SOFT_LEFT);
        TabPanel tabs = waitFor(TabPanel.class);
        java.util.Vector<?> items = (java.util.Vector<?>) GameHarness.field(TabPanel.class, tabs, "items");
        waitUntil("System tab", () -> {
            int tab = (Integer) GameHarness.field(TabPanel.class, tabs, "selectedIndex");
            if (items.elementAt(tab) instanceof MainMenuScreen) {
                return true;
            }
            press('4');
            GameHarness.waitFor(() -> (Integer) GameHarness.field(TabPanel.class, tabs, "selectedIndex") != tab, 1000);
            return false;
        }, GameHarness.TIMEOUT);
        MainMenuScreen system = (MainMenuScreen) items.elementAt((Integer) GameHarness.field(TabPanel.class, tabs, "selectedIndex"));
        press('5');
        waitUntil("System tab entered", () -> (Boolean) GameHarness.field(TabPanel.class, tabs, "contentActive"), GameHarness.TIMEOUT);
        MenuList menu = (MenuList) GameHarness.field(MainMenuScreen.class, system, "menu");
        waitUntil("quit entry", () -> {
            String entry = menu.getSelectedItem();
            if (text(204).equals(entry)) {
                return true;
            }
            press('8');
            GameHarness.waitFor(() -> menu.getSelectedItem() != entry, 1000);
            return false;
        }, GameHarness.TIMEOUT);
        press('5');
        choose(text(184));
        return GameHarness.waitForScreen(TitleScreen.class, GameHarness.TIMEOUT);
    }
}
