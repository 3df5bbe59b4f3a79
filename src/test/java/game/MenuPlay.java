package game;

import static game.GameHarness.press;
import static game.GameHarness.waitUntil;

import unnamed.Character;
import unnamed.ChoiceDialog;
import unnamed.Equipment;
import unnamed.Fighter;
import unnamed.Item;
import unnamed.ItemEffect;
import unnamed.MapObject;
import unnamed.MapScreen;
import unnamed.ScriptCommand;
import unnamed.Skill;
import unnamed.Screen;
import unnamed.TabPanel;
import unnamed.TextResources;

/**
 * Play steps the map-menu and save tests share: a new game onto map 1, talking to the map 1
 * objects through their scripts, and opening the map menu (MAP1.md lists the objects and presses).
 */
final class MenuPlay {

    private MenuPlay() {
    }

    /** Whether the map is up and idle: no script running, no menu or dialog over it. */
    static boolean onMap() {
        return Screen.current() instanceof MapScreen && !GameHarness.gameThreadIn("MapScreen", "runScript")
            && !GameHarness.gameThreadIn("MapScreen", "moveUnit") && GameHarness.gameThreadIn("MapScreen", "update");
    }

    /** Presses '5' until the screen on top is no longer this one. */
    static void dismiss(Screen s) {
        waitUntil("closed: " + s, () -> {
            if (Screen.current() != s) {
                return true;
            }
            press('5');
            return Screen.current() != s;
        }, GameHarness.TIMEOUT);
    }

    /** Presses the key until the condition holds (each press waits up to 300 ms for it). */
    static void dismissWith(int key, java.util.function.BooleanSupplier done) {
        waitUntil("closed with " + key, () -> {
            if (done.getAsBoolean()) {
                return true;
            }
            press(key);
            return GameHarness.waitFor(done, 300);
        }, GameHarness.TIMEOUT);
    }

    /** Waits for a screen of this type on top, done showing, and returns it. */
    static <T extends Screen> T waitFor(Class<T> type) {
        return GameHarness.waitForScreen(type, GameHarness.TIMEOUT);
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
     * Runs a script to its end: '5' closes every box and takes the first option of every choice,
     * except where an option with one of these texts is offered, which is taken instead.
     */
    static void playScript(String... prefer) {
        waitUntil("script over", () -> {
            if (onMap()) {
                return true;
            }
            Screen s = Screen.current();
            if (s instanceof ChoiceDialog) {
                for (String p : prefer) {
                    if (hasOption((ChoiceDialog) s, p)) {
                        choose(p);
                        return onMap();
                    }
                }
            }
            if (!(s instanceof MapScreen)) {
                press('5');
            }
            return GameHarness.waitFor(MenuPlay::onMap, 300);
        }, 60000);
    }

    /** The option of the ChoiceDialog on top that starts with this text (such as a member's name). */
    static String optionStartingWith(String prefix) {
        ChoiceDialog d = waitFor(ChoiceDialog.class);
        for (String[] l : (String[][]) GameHarness.field(ChoiceDialog.class, d, "lines")) {
            if (String.join("", l).startsWith(prefix)) {
                return String.join("", l);
            }
        }
        throw new AssertionError("no option " + prefix);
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
     * From the title: new game (110), the narrator, the first growth type confirmed, then map 1 with
     * its entry message closed. Returns the map.
     */
    static MapScreen newGame() {
        GameHarness.toTitle();
        GameHarness.runTitleEntry(110);
        // The narrator's two messages, the growth picker (first type), its description, the yes/no
        // confirmation (yes first), the result message and the map's entry message.
        waitUntil("map 1 up", () -> {
            if (onMap()) {
                return true;
            }
            if (!(Screen.current() instanceof MapScreen)) {
                press('5');
            }
            return GameHarness.waitFor(MenuPlay::onMap, 300);
        }, 60000);
        return MapScreen.instance;
    }

    /** Presses the keys one by one, waiting for the map to be idle after each. */
    static void walk(char... keys) {
        for (char k : keys) {
            waitUntil("map idle", MenuPlay::onMap, GameHarness.TIMEOUT);
            int[] before = { MapScreen.instance.units[0].getTileX(), MapScreen.instance.units[0].getTileY(),
                MapScreen.instance.units[0].getFacing() };
            press(k);
            if (k != '5') {
                // A step ends when the leader stands on a tile again (or has only turned).
                GameHarness.waitFor(() -> before[0] != MapScreen.instance.units[0].getTileX()
                    || before[1] != MapScreen.instance.units[0].getTileY()
                    || before[2] != MapScreen.instance.units[0].getFacing(), 2000);
            } else {
                waitUntil("script started", () -> !onMap(), GameHarness.TIMEOUT);
            }
        }
    }

    /** Opens the map menu with the left soft key and returns it. */
    static TabPanel openMenu() {
        waitUntil("map idle", MenuPlay::onMap, GameHarness.TIMEOUT);
        press(GameHarness.SOFT_LEFT);
        return waitFor(TabPanel.class);
    }

    static String text(int id) {
        return TextResources.getText(id);
    }

    /**
     * The game state a save holds, as text: map, leader's tile and facing, coins, flags, the party
     * (every member with stats, equipment with upgrade level and gems, skills), the bag, the story
     * log, the map objects' state and the rest of what MapScreen.createSave writes. (Public and free
     * of JUnit: the save test calls it in a restarted MIDlet through another class loader.)
     */
    public static String describe() {
        MapScreen m = MapScreen.instance;
        StringBuilder b = new StringBuilder();
        Character leader = m.units[0];
        b.append("map ").append(m.board.mapId).append(" at ").append(leader.getTileX()).append(',')
            .append(leader.getTileY()).append(" facing ").append(leader.getFacing()).append("\ncoins ").append(m.coins)
            .append("\nflags");
        for (int i = 0; i < 256; i++) {
            if (m.getFlag(i) != 0) {
                b.append(' ').append(i).append('=').append(m.getFlag(i));
            }
        }
        b.append("\nactive ").append(m.units.length);
        for (Character c : m.allUnits) {
            b.append("\nunit ").append(c.tag).append(' ').append(c.name2).append(" level ").append(c.getLevel())
                .append(" enabled ").append(c.isEnabled()).append(" hp ").append(c.getHp()).append('/')
                .append(c.getMaxHp()).append(" mp ").append(c.getEnergy()).append('/').append(c.getMaxEnergy())
                .append(" exp ").append(c.exp_2).append('/').append(c.xpThreshold).append(" points ")
                .append(c.getExperience()).append(" str/con/wis/agi ").append(c.strength_1).append('/')
                .append(c.constitution_1).append('/').append(c.wisdom).append('/').append(c.agility)
                .append(" growth ").append(c.strengthGrowth).append('/').append(c.constitutionGrowth).append('/')
                .append(c.wisdomGrowth).append('/').append(c.agilityGrowth).append(" atk ").append(c.getAttack())
                .append(" def ").append(c.getDefence());
            for (int i = 0; i < 5; i++) {
                b.append("\n  slot ").append(i).append(' ').append(item(c.getEquipped((byte) i)));
            }
            for (Object s : c.getSkills()) {
                b.append("\n  skill ").append(((Skill) s).getTitle()).append(" level ").append(((Skill) s).level);
            }
        }
        for (int i = 0; i < m.slots.length; i++) {
            if (m.slots[i] != null) {
                b.append("\nbag ").append(i).append(' ').append(item(m.slots[i].item)).append(" x").append(m.slots[i].count);
            }
        }
        if (m.events != null) {
            for (ScriptCommand e : m.events) {
                b.append("\nlog ").append(e.text);
            }
        }
        for (MapObject o : m.board.sprites) {
            if (o != null) {
                b.append("\nobject ").append(o.tag).append(" at ").append(o.getTileX()).append(',').append(o.getTileY())
                    .append(" visible ").append(o.visible).append(" passable ").append(o.passable).append(" active ")
                    .append(o.active);
            }
        }
        b.append("\nfollow ").append(m.autoMove).append(" rolls ").append(m.rerollA).append('/').append(m.rerollB)
            .append('/').append(m.rerollC).append(" cleared ").append(m.fogEnabled).append(" points ").append(m.turn);
        return b.toString();
    }

    private static String item(Item it) {
        if (it == null) {
            return "-";
        }
        StringBuilder b = new StringBuilder(it.getTitle()).append(" type ").append(it.typeCode);
        if (it instanceof Equipment) {
            Equipment e = (Equipment) it;
            b.append(" level ").append(e.getLevel()).append(" price ").append(e.count);
            if (e instanceof Fighter) {
                b.append(" atk ").append(((Fighter) e).getStatOne()).append(" a/b ").append(((Fighter) e).valueA)
                    .append('/').append(((Fighter) e).valueB);
            }
            if (e.slots != null) {
                b.append(" gems");
                for (ItemEffect g : e.slots) {
                    b.append(' ').append(g == null ? "-" : item(g));
                }
            }
        }
        if (it instanceof ItemEffect) {
            b.append(" tier ").append(((ItemEffect) it).item.tier).append(" +").append(((ItemEffect) it).amount);
        }
        return b.toString();
    }
}
