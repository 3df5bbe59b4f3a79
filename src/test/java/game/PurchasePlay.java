package game;

import static game.GameHarness.press;
import static game.GameHarness.waitUntil;

import java.util.ArrayList;
import java.util.List;

import unnamed.ChoiceDialog;
import unnamed.MapScreen;
import unnamed.MessageBox;
import unnamed.MessageBox2;
import unnamed.Screen;
import unnamed.Slot;
import unnamed.TextResources;
import unnamed.TitleScreen;

/**
 * Play steps the purchase and save-point tests share: a new game onto map 1, walking, talking to
 * the map 1 objects through their scripts (MAP1.md lists the objects and presses).
 */
final class PurchasePlay {

    /** The texts of the message boxes closed by playScript and dismiss, in order. */
    static final List<String> seen = new ArrayList<>();

    private PurchasePlay() {
    }

    /** Whether the map is up and idle: no script running, no menu or dialog over it. */
    static boolean onMap() {
        return Screen.current() instanceof MapScreen && !GameHarness.gameThreadIn("MapScreen", "runScript")
            && GameHarness.gameThreadIn("MapScreen", "update");
    }

    /** Waits for a screen of this type on top, reading keys, and returns it. */
    static <T extends Screen> T waitFor(Class<T> type) {
        waitUntil(type.getSimpleName() + " up", () -> type.isInstance(Screen.current())
            && GameHarness.gameThreadIn(null, "update"), GameHarness.TIMEOUT);
        return type.cast(Screen.current());
    }

    /** The body text of a message box (MessageBox or MessageBox2), else null. */
    static String textOf(Screen s) {
        if (s instanceof MessageBox) {
            return (String) GameHarness.field(MessageBox.class, s, "text");
        }
        if (s instanceof MessageBox2) {
            return (String) GameHarness.field(MessageBox2.class, s, "footer");
        }
        return null;
    }

    /** Presses '5' until the screen on top is no longer this one; records its text. */
    static void dismiss(Screen s) {
        String t = textOf(s);
        if (t != null) {
            seen.add(t);
        }
        waitUntil("closed: " + s, () -> {
            if (Screen.current() != s) {
                return true;
            }
            press('5');
            return Screen.current() != s;
        }, GameHarness.TIMEOUT);
    }

    /** In the ChoiceDialog on top, moves with '8' to the option with this text and picks it with '5'. */
    static void choose(String text) {
        ChoiceDialog d = waitFor(ChoiceDialog.class);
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

    /**
     * Runs a script to its end: every box is closed with '5' (its text recorded in seen), every
     * choice takes the first of these texts it offers, else its first option.
     */
    static void playScript(String... prefer) {
        waitUntil("script over", () -> {
            if (onMap()) {
                return true;
            }
            Screen s = Screen.current();
            if (s instanceof ChoiceDialog && GameHarness.gameThreadIn(null, "update")) {
                for (String p : prefer) {
                    if (hasOption((ChoiceDialog) s, p)) {
                        choose(p);
                        return onMap();
                    }
                }
                press('5');
            } else if (textOf(s) != null && GameHarness.gameThreadIn(null, "update")) {
                dismiss(s);
            }
            GameHarness.pause(30);
            return onMap();
        }, 60000);
    }

    static boolean hasOption(ChoiceDialog d, String text) {
        String[][] lines = (String[][]) GameHarness.field(ChoiceDialog.class, d, "lines");
        for (String[] l : lines) {
            if (text.equals(String.join("", l))) {
                return true;
            }
        }
        return false;
    }

    /**
     * From the title: new game (110), the carry-over question answered with the first of prefer
     * it offers (else its first option), the narrator, the first growth type confirmed, then map 1
     * with its entry message closed. Returns the map.
     */
    static MapScreen newGame(String... prefer) {
        GameHarness.toTitle();
        GameHarness.runTitleEntry(110);
        waitUntil("map 1 up", () -> {
            if (onMap()) {
                return true;
            }
            Screen s = Screen.current();
            if (s instanceof ChoiceDialog && GameHarness.gameThreadIn(null, "update")) {
                for (String p : prefer) {
                    if (hasOption((ChoiceDialog) s, p)) {
                        choose(p);
                        return onMap();
                    }
                }
            }
            if (textOf(s) != null && GameHarness.gameThreadIn(null, "update")) {
                dismiss(s);
            } else if (!(s instanceof MapScreen) || s instanceof TitleScreen) {
                press('5');
                GameHarness.pause(30);
            }
            return onMap();
        }, 60000);
        return MapScreen.instance;
    }

    /** Presses the keys one by one, waiting for the map to be idle before each and for each step. */
    static void walk(char... keys) {
        for (char k : keys) {
            waitUntil("map idle", PurchasePlay::onMap, GameHarness.TIMEOUT);
            int[] before = { MapScreen.instance.units[0].getTileX(), MapScreen.instance.units[0].getTileY(),
                MapScreen.instance.units[0].getFacing() };
            press(k);
            if (k != '5') {
                // A step ends when the leader stands on a tile again (or has only turned).
                GameHarness.waitFor(() -> before[0] != MapScreen.instance.units[0].getTileX()
                    || before[1] != MapScreen.instance.units[0].getTileY()
                    || before[2] != MapScreen.instance.units[0].getFacing(), 2000);
                GameHarness.pause(300);
            }
        }
    }

    /** How many of item id the bag holds. */
    static int count(int id) {
        int n = 0;
        for (Slot s : MapScreen.instance.slots) {
            if (s != null && s.item.getId() == id) {
                n += s.count;
            }
        }
        return n;
    }

    static String text(int id) {
        return TextResources.getText(id);
    }
}
