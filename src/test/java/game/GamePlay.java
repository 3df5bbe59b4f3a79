/*
 * Drives the game by its own key presses and reads its state by field name through
 * GameHarness.field, so tests play the way a user does and then check the outcome. Every helper
 * follows one pattern: wait until the screen on top is settled (GameHarness.showing false, and
 * onMap for the map), press a key, then wait for a visible change before the next press, so no key
 * lands on a screen still opening or closing. choose and playScript build on read, close and
 * closeBox; step, talk and the menu helpers build on onMap. describe and item turn MapScreen's
 * state into text that two runs can compare.
 */
package game;

import static game.GameHarness.field;
import static game.GameHarness.press;
import static game.GameHarness.waitUntil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import unnamed.Character;
import unnamed.ChoiceDialog;
import unnamed.Equipment;
import unnamed.Fighter;
import unnamed.Item;
import unnamed.ItemEffect;
import unnamed.MainMenuScreen;
import unnamed.MapObject;
import unnamed.MapScreen;
import unnamed.MenuList;
import unnamed.MessageBox;
import unnamed.MessageBox2;
import unnamed.Panel;
import unnamed.ScriptCommand;
import unnamed.Screen;
import unnamed.Skill;
import unnamed.SkillInfo;
import unnamed.Slot;
import unnamed.TabPanel;
import unnamed.TextPageScreen;
import unnamed.TextResources;
import unnamed.TitleScreen;
import unnamed.TitledPanel;

/**
 * Play steps the tests share, on top of GameHarness: the new game's intro, steps and talks on the
 * map, the boxes and choices of a script, list rows, the map menu and the way back to the title.
 * Free of JUnit: the save test calls it in a restarted MIDlet through another class loader.
 */
final class GamePlay {

    /** The map menu's tabs. */
    static final int STATUS = 0, SKILLS = 1, BAG = 2, EQUIP = 3, SYSTEM = 4;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private GamePlay() {
    }

    /** A message as it was on screen: the speaker's tag line, the text, whether a portrait was drawn. */
    static final class Box {
        /**
         * Null for a MessageBox or TextPageScreen, which have no tag line; for a MessageBox2 it
         * comes from the field named text, while the message itself comes from footer.
         */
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
            // Appears in failure messages such as MapEventTest's "no message ... in" list, where a
            // missing speaker prints as "null: ".
            return speaker + ": " + text + (portrait ? " [portrait]" : "");
        }
    }

    static MapScreen map() {
        return MapScreen.instance;
    }

    static Character leader() {
        // units holds only the party on the map, with the leader first; its length grows from 1 to
        // 2 when a member joins, while describe walks allUnits for every member.
        return MapScreen.instance.units[0];
    }

    /** The leader's tile and facing. */
    static int[] at() {
        return new int[] { leader().getTileX(), leader().getTileY(), leader().getFacing() };
    }

    static String text(int id) {
        return TextResources.getText(id);
    }

    /**
     * Whether the map is up and idle: on top, not loading or about to reload, no script or step
     * running (a stack test that holds whenever the map is idle, unlike one of MapScreen.update,
     * which the game thread leaves for each frame's sleep).
     */
    static boolean onMap() {
        // pendingReload covers the gap between a load request and loadMap starting. Each
        // gameThreadIn check looks at the game thread's stack, so a running script, map load or
        // step counts as busy even while MapScreen itself stays on top.
        return Screen.current() instanceof MapScreen && !MapScreen.instance.pendingReload
            && !GameHarness.gameThreadIn("MapScreen", "loadMap") && !GameHarness.gameThreadIn("MapScreen", "runScript")
            && !GameHarness.gameThreadIn("MapScreen", "moveUnit");
    }

    static boolean boxUp() {
        Screen s = Screen.current();
        // These are the three kinds read accepts; a ChoiceDialog is not one of them, so choose and
        // playScript handle it separately.
        return s instanceof MessageBox2 || s instanceof MessageBox || s instanceof TextPageScreen;
    }

    /** Waits for a screen of this type on top, done showing, and returns it. */
    static <T extends Screen> T waitFor(Class<T> type) {
        return GameHarness.waitForScreen(type, GameHarness.TIMEOUT);
    }

    /** Waits for a panel of this type in the TitledPanel on top, done showing, and returns it. */
    static <T extends Panel> T panel(Class<T> type) {
        // The content type is checked too, so a TitledPanel holding another kind of panel is not
        // taken. The content is read again after the wait because the lambda's result is not kept.
        waitUntil(type.getSimpleName() + " up", () -> Screen.current() instanceof TitledPanel
            && type.isInstance(field(TitledPanel.class, Screen.current(), "content"))
            && !GameHarness.showing(), GameHarness.TIMEOUT);
        return type.cast(field(TitledPanel.class, Screen.current(), "content"));
    }

    /**
     * The message of a box or page (read while it is shown: a closed MessageBox2 drops its portrait).
     * Fails for a MessageBox2 whose text would lie under its portrait: one on the right (flag 4
     * clear) without flag 8, which keeps the text left of it.
     */
    static Box read(Screen s) {
        if (s instanceof MessageBox2) {
            // (flags & 12) == 0 means neither 4 nor 8 is set; for example flags 4 gives 4 & 12 = 4
            // and passes, while flags 0 or 1 with an icon loaded fails.
            int flags = (Integer) field(MessageBox2.class, s, "flags");
            if (field(MessageBox2.class, s, "icon") != null && (flags & 12) == 0) {
                throw new AssertionError("text under the portrait: " + field(MessageBox2.class, s, "footer"));
            }
            // The portrait flag is only whether an icon was loaded, which is why this must run
            // before the box closes.
            return new Box((String) field(MessageBox2.class, s, "text"), (String) field(MessageBox2.class, s, "footer"),
                field(MessageBox2.class, s, "icon") != null);
        }
        if (s instanceof MessageBox) {
            return new Box(null, (String) field(MessageBox.class, s, "text"), false);
        }
        if (s instanceof TextPageScreen) {
            // The page's lines are joined with nothing between them, so a test matches against the
            // page text as one string, for example with startsWith on its opening words.
            return new Box(null, String.join("", (String[]) field(TextPageScreen.class, s, "lines")), false);
        }
        throw new AssertionError("no message on screen: " + s);
    }

    /**
     * Whether this is a timed MessageBox that may close by itself any moment: a key pressed now
     * could reach what runs after it, so it is left to close.
     */
    private static boolean closingByItself(Screen s) {
        if (!(s instanceof MessageBox)) {
            return false;
        }
        // delayMillis 0 is an untimed box that waits for a key and is always pressed.
        long delay = (Long) field(MessageBox.class, s, "delayMillis");
        long shown = (Long) field(MessageBox.class, s, "shownAt");
        // A timed box counts as closing when shownAt is still 0 or less than 700 ms of its delay
        // remain; with a delay of 2000 it is left alone from 1300 ms after shownAt.
        return delay > 0 && (shown == 0 || System.currentTimeMillis() - shown > delay - 700);
    }

    /** Presses '5' (again every second, for pages still typing) until this box is off the top. */
    static void close(Screen s) {
        // Each round presses only while this very box is on top, then waits up to a second for it
        // to leave. The identity check keeps a later press from hitting the next box that replaces
        // it, and a page still typing simply gets another round.
        waitUntil("closed: " + s, () -> {
            if (Screen.current() == s && !closingByItself(s)) {
                press('5');
            }
            return GameHarness.waitFor(() -> Screen.current() != s, 1000);
        }, GameHarness.TIMEOUT);
    }

    /** Waits for a message box (or page) on top, reads it and closes it. */
    static Box closeBox() {
        // Waiting for showing to clear lets read see the box whole, portrait included.
        waitUntil("message up", () -> boxUp() && !GameHarness.showing(), GameHarness.TIMEOUT);
        Screen s = Screen.current();
        Box b = read(s);
        close(s);
        return b;
    }

    /**
     * Each option is stored as an array of pieces, which are joined before comparing, so text must
     * equal the whole option exactly.
     */
    static boolean hasOption(ChoiceDialog d, String text) {
        for (String[] l : (String[][]) field(ChoiceDialog.class, d, "lines")) {
            if (text.equals(String.join("", l))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the message boxes before the next choice, then in that ChoiceDialog moves with '8' to
     * the option with this text and takes it with '5'.
     */
    static void choose(String text) {
        // Boxes before the choice are closed and dropped inside the wait; the loop ends only once
        // a ChoiceDialog is on top and done showing.
        waitUntil("choice", () -> {
            if (boxUp()) {
                closeBox();
            }
            return Screen.current() instanceof ChoiceDialog && !GameHarness.showing();
        }, GameHarness.TIMEOUT);
        ChoiceDialog d = (ChoiceDialog) Screen.current();
        // Checked first, because the '8' loop below would otherwise go round until the timeout
        // looking for an option that is not there.
        if (!hasOption(d, text)) {
            throw new AssertionError("no option " + text);
        }
        // One '8' per round, each waiting for the selection to change, so presses are neither lost
        // nor doubled.
        while (!text.equals(d.getSelectedText())) {
            String before = d.getSelectedText();
            press('8');
            waitUntil("option moved", () -> !before.equals(d.getSelectedText()), GameHarness.TIMEOUT);
        }
        press('5');
        // Returns only once the dialog has left the top, so the caller sees whatever the choice
        // led to.
        waitUntil("choice closed", () -> Screen.current() != d, GameHarness.TIMEOUT);
    }

    static void choose(int textId) {
        choose(text(textId));
    }

    /**
     * Runs the script on screen to its end: closes every box and page (returned in order) and takes
     * the first option of every choice, or the option with one of these texts where one is offered.
     */
    static List<Box> playScript(String... prefer) {
        // Each round handles at most one screen, then waits up to 200 ms for the map; the whole
        // script may take up to 60 s. A choice keeps its current selection unless an entry of
        // prefer is among its options, and prefer is tried in order, so the first match wins.
        // choose is called only with the dialog already on top, so its own box closing never
        // swallows a box that seen should record.
        List<Box> seen = new ArrayList<>();
        waitUntil("script over", () -> {
            if (onMap()) {
                return true;
            }
            Screen s = Screen.current();
            if (s instanceof ChoiceDialog && !GameHarness.showing()) {
                String pick = ((ChoiceDialog) s).getSelectedText();
                for (String p : prefer) {
                    if (hasOption((ChoiceDialog) s, p)) {
                        pick = p;
                        break;
                    }
                }
                choose(pick);
            } else if (boxUp() && !GameHarness.showing()) {
                seen.add(read(s));
                close(s);
            }
            return GameHarness.waitFor(GamePlay::onMap, 200);
        }, 60000);
        return seen;
    }

    /** Whether the title runs the growth-type picker (its own loop, no screen of its own). */
    static boolean inPicker() {
        // The picker runs in the title's own loop, so Screen.current stays the TitleScreen and the
        // paused field is the only sign it is up.
        return Screen.current() instanceof TitleScreen && (Boolean) field(TitleScreen.class, Screen.current(), "paused");
    }

    /**
     * After new game (and the carry-over question, if any): the narrator's two messages, the
     * growth type at this index picked and confirmed, the result message, then map 1 with its entry
     * message closed. Returns the map.
     */
    static MapScreen passIntro(int growthType) {
        // These two calls take the narrator's two messages.
        closeBox();
        closeBox();
        waitUntil("growth picker", GamePlay::inPicker, GameHarness.TIMEOUT);
        // The picker starts on the first type, so growthType presses of '8' reach it; for example,
        // 2 gives two presses. The presses are not waited on one by one.
        for (int i = 0; i < growthType; i++) {
            press('8');
        }
        press('5');
        // Confirms the pick; the closeBox after it takes the result message.
        choose(122);
        closeBox();
        // Loading map 1 can take long, hence the 60 s wait; playScript then closes the entry
        // message and returns once onMap holds.
        waitUntil("map 1 up", () -> Screen.current() != null && !(Screen.current() instanceof TitleScreen), 60000);
        playScript();
        return MapScreen.instance;
    }

    /** From the title: new game (no completed save), growth type 0, onto map 1. */
    static MapScreen newGame() {
        // Always growth type 0, so every test class starts from the same party.
        GameHarness.toTitle();
        GameHarness.runTitleEntry(110);
        return passIntro(0);
    }

    /**
     * Presses a direction key once and waits until the step (or turn) is over: the map idle again,
     * or what the step set off (a box, a battle) on top. A press that is blocked changes nothing.
     */
    static void step(char key) {
        // The leader's pixel position and facing are recorded before the press.
        waitUntil("map idle", GamePlay::onMap, GameHarness.TIMEOUT);
        Character l = leader();
        int x = l.x, y = l.y, facing = l.getFacing();
        press(key);
        // This wait may time out, since a blocked press changes nothing. Without it, onMap could
        // still hold from before the press, and step would return before the move began.
        GameHarness.waitFor(() -> l.x != x || l.y != y || l.getFacing() != facing || !(Screen.current() instanceof MapScreen), 600);
        waitUntil("step over", () -> onMap() || !(Screen.current() instanceof MapScreen), GameHarness.TIMEOUT);
    }

    static void walk(char... keys) {
        for (char k : keys) {
            step(k);
        }
    }

    /** Talks with '5' to the object the leader faces and waits for what its script shows first. */
    static void talk() {
        waitUntil("map idle", GamePlay::onMap, GameHarness.TIMEOUT);
        // Unlike step, this waits for the map to leave the top, so it fails with a timeout when
        // the faced object shows nothing.
        press('5');
        waitUntil("script started", () -> !(Screen.current() instanceof MapScreen), GameHarness.TIMEOUT);
    }

    /** Closes the TitledPanel on top (shop, forge) with the right soft key and waits for the map. */
    static void leave() {
        Screen s = Screen.current();
        // The first wait ties the return to this panel closing, and the second to the map being
        // idle again.
        press(GameHarness.SOFT_RIGHT);
        waitUntil("panel closed", () -> Screen.current() != s, GameHarness.TIMEOUT);
        waitUntil("map idle", GamePlay::onMap, GameHarness.TIMEOUT);
    }

    /** Moves with '8' in the list to the row with this title. */
    static void selectRow(MenuList list, String title) {
        // At most 20 moves, so a list that never shows the title ends in the AssertionError below
        // instead of looping. Each press waits for the index to change.
        for (int i = 0; i < 20 && !title.equals(list.getSelectedItem()); i++) {
            int before = list.getSelectedIndex();
            press('8');
            waitUntil("row moved", () -> list.getSelectedIndex() != before, GameHarness.TIMEOUT);
        }
        if (!title.equals(list.getSelectedItem())) {
            throw new AssertionError("no row " + title + ", selected: " + list.getSelectedItem());
        }
    }

    /** The i.dat id of a bag item (for weapons and armour: that of their template). */
    static int idOf(Item item) {
        // Bag entries that are Fighter or SkillInfo instances are matched through their template's
        // id, so count and bagItem find them by the same id as plain items.
        return item instanceof Fighter ? ((Fighter) item).template.getId()
            : item instanceof SkillInfo ? ((SkillInfo) item).template.getId() : item.getId();
    }

    /** How many of the item with this id the bag holds. */
    static int count(int id) {
        // Sums every slot with a matching id, so a stack split over several slots counts whole;
        // null slots are skipped, and no match gives 0.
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

    /** Opens the map menu with the left soft key and returns it. */
    static TabPanel openMenu() {
        // Waiting for onMap first ensures the map is the screen that gets the soft key.
        waitUntil("map idle", GamePlay::onMap, GameHarness.TIMEOUT);
        press(GameHarness.SOFT_LEFT);
        return waitFor(TabPanel.class);
    }

    static int selectedTab(TabPanel t) {
        return (Integer) field(TabPanel.class, t, "selectedIndex");
    }

    static boolean inTab(TabPanel t) {
        return (Boolean) field(TabPanel.class, t, "contentActive");
    }

    /** Moves with '6' to the tab and enters it with '5'; returns its panel. */
    static Panel enterTab(TabPanel t, int index) {
        // '6' moves one tab at a time and wraps from the last tab to the first, as MenuTest shows;
        // each press waits for the index to move.
        while (selectedTab(t) != index) {
            int before = selectedTab(t);
            press('6');
            waitUntil("tab moved", () -> selectedTab(t) != before, GameHarness.TIMEOUT);
        }
        press('5');
        // The tab's onShow runs right after contentActive is set, inside TabPanel.handleKey.
        waitUntil("tab entered", () -> inTab(t) && !GameHarness.gameThreadIn("TabPanel", "handleKey"), GameHarness.TIMEOUT);
        // items holds one panel per tab in tab order, so STATUS to SYSTEM are its indexes.
        return (Panel) ((Vector<?>) field(TabPanel.class, t, "items")).elementAt(index);
    }

    /** Leaves the tab and closes the menu with the right soft key, back on the map. */
    static void closeMenu(TabPanel t) {
        // Inside a tab the first right soft key only leaves the tab, and a second one closes the
        // menu; from the tab row one press is enough.
        if (inTab(t)) {
            press(GameHarness.SOFT_RIGHT);
            waitUntil("tab left", () -> !inTab(t), GameHarness.TIMEOUT);
        }
        press(GameHarness.SOFT_RIGHT);
        waitUntil("menu closed", GamePlay::onMap, GameHarness.TIMEOUT);
    }

    /** In the System tab: moves to the entry with this text id and runs it with '5'. */
    static void systemEntry(MainMenuScreen p, int textId) {
        // The row is found by its displayed text, wherever it sits in the list. The '5' is not
        // waited on, so the caller waits for whatever the entry opens.
        selectRow((MenuList) field(MainMenuScreen.class, p, "menu"), text(textId));
        press('5');
    }

    /** The map menu's System tab, opened from the map. */
    static MainMenuScreen openSystem() {
        return (MainMenuScreen) enterTab(openMenu(), SYSTEM);
    }

    /** From the map: System tab, load (203), yes; the menu closes and the map reloads from the save. */
    static void loadGame() {
        systemEntry(openSystem(), 203);
        choose(184);
        // The long wait allows for the whole map to load again from the save.
        waitUntil("map reloaded", GamePlay::onMap, 60000);
    }

    /** From the map to the title: System tab, quit (204), yes. */
    static TitleScreen quitToTitle() {
        systemEntry(openSystem(), 204);
        choose(184);
        return GameHarness.waitForScreen(TitleScreen.class, GameHarness.TIMEOUT);
    }

    /**
     * The game state a save holds, as text: map, leader's tile and facing, coins, flags, the party
     * (every member with stats, equipment with upgrade level and gems, skills), the bag, the story
     * log, the map objects' state and the rest of what MapScreen.createSave writes.
     */
    static String describe() {
        // Fields are read straight from MapScreen, its units and its board, so the text also
        // covers state that has no getter.
        MapScreen m = MapScreen.instance;
        StringBuilder b = new StringBuilder();
        Character leader = m.units[0];
        b.append("map ").append(m.board.mapId).append(" at ").append(leader.getTileX()).append(',')
            .append(leader.getTileY()).append(" facing ").append(leader.getFacing()).append("\ncoins ").append(m.coins)
            .append("\nflags");
        // Only nonzero flags among 0 to 255 are written, as "flags 1=1 10=1", so a flag cleared to
        // 0 reads the same as one never set.
        for (int i = 0; i < 256; i++) {
            if (m.getFlag(i) != 0) {
                b.append(' ').append(i).append('=').append(m.getFlag(i));
            }
        }
        // active is the size of the party on the map; allUnits below lists every member along with
        // its enabled state.
        b.append("\nactive ").append(m.units.length);
        for (Character c : m.allUnits) {
            // exp is level progress (experience against xpThreshold), while points is
            // getExperience, the pool MenuTest spends on skill upgrades.
            b.append("\nunit ").append(c.tag).append(' ').append(c.displayName).append(" level ").append(c.getLevel())
                .append(" enabled ").append(c.isEnabled()).append(" hp ").append(c.getHp()).append('/')
                .append(c.getMaxHp()).append(" mp ").append(c.getEnergy()).append('/').append(c.getMaxEnergy())
                .append(" exp ").append(c.experience).append('/').append(c.xpThreshold).append(" points ")
                .append(c.getExperience()).append(" str/con/wis/agi ").append(c.strength).append('/')
                .append(c.constitution).append('/').append(c.wisdom).append('/').append(c.agility)
                .append(" growth ").append(c.strengthGrowth).append('/').append(c.constitutionGrowth).append('/')
                .append(c.wisdomGrowth).append('/').append(c.agilityGrowth).append(" atk ").append(c.getAttack())
                .append(" def ").append(c.getDefence());
            // Equipment slots 0 to 4, each written through item, with '-' for an empty one.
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
        // A new game has no log yet, and storyRecap stays null until the first entry, so it is
        // skipped rather than walked.
        if (m.storyRecap != null) {
            for (ScriptCommand e : m.storyRecap) {
                b.append("\nlog ").append(e.text);
            }
        }
        // Null entries in sprites are skipped; each object present writes its tile, flags and
        // animation id.
        for (MapObject o : m.board.sprites) {
            if (o != null) {
                b.append("\nobject ").append(o.tag).append(" at ").append(o.getTileX()).append(',').append(o.getTileY())
                    .append(" visible ").append(o.visible).append(" passable ").append(o.passable).append(" active ")
                    .append(o.active).append(" anim ").append(o.animId);
            }
        }
        b.append("\nfollow ").append(m.partyFollows).append(" rolls ").append(m.rerollA).append('/').append(m.rerollB)
            .append('/').append(m.rerollC).append(" cleared ").append(m.gameCleared).append(" points ").append(m.achievementPoints);
        return b.toString();
    }

    /**
     * Gives one line per item: title and type code; for Equipment, its level and price, and for a
     * Fighter its attack and two rates. Socket contents are written through item recursively, with
     * '-' for an empty socket, and an ItemEffect adds its tier and amount.
     */
    private static String item(Item it) {
        if (it == null) {
            return "-";
        }
        StringBuilder b = new StringBuilder(it.getTitle()).append(" type ").append(it.typeCode);
        if (it instanceof Equipment) {
            Equipment e = (Equipment) it;
            b.append(" level ").append(e.getLevel()).append(" price ").append(e.price);
            if (e instanceof Fighter) {
                b.append(" atk ").append(((Fighter) e).getAttack()).append(" a/b ").append(((Fighter) e).comboRate)
                    .append('/').append(((Fighter) e).critRate);
            }
            if (e.sockets != null) {
                b.append(" gems");
                for (ItemEffect g : e.sockets) {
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
