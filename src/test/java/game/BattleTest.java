/*
 * Drives a real game through GameHarness key presses and checks battle outcomes by reading private
 * fields and the game thread's stack. The test methods share a single game and must run in name
 * order: each starts where the previous one left the hero on map 1. A daemon watcher fills the
 * shared messages list, and waitBattle clears it when each battle appears, so assertions about
 * messages see only that battle's messages. The helpers synchronise with the game by waiting until
 * its thread sleeps inside a particular method.
 */
package game;

import static game.GamePlay.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.BattleScreen;
import unnamed.Character;
import unnamed.EnemyUnit;
import unnamed.GameData;
import unnamed.MapObject;
import unnamed.MapScreen;
import unnamed.MenuList;
import unnamed.MessageBox;
import unnamed.Screen;
import unnamed.Skill;
import unnamed.TextResources;
import unnamed.TitleScreen;
import unnamed.TitledPanel;
import unnamed.WheelMenu;

/**
 * Battles on map 1, played with keys from a new game. The methods run in name
 * order on one game: the proximity wolf (tag 30) is fled from, re-armed by a map reload and beaten
 * (the win levels the hero up); the bandit's scripted battle (tag 31) is won with a skill, then
 * fought again with an item and lost where losing is allowed; the demon king's (tag 32) refuses
 * escape and its defeat returns to the title. Hit, miss and escape rolls are random, so attacks and escapes are
 * repeated until they land; the monster data makes every other outcome certain.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    /**
     * Text ids of the command wheel labels; command turns the wheel until its label equals
     * TextResources.getText of the id. Id 38 is also the skill picker's title.
     */
    private static final int ATTACK = 148, ITEM = 141, LIST = 149, ESCAPE = 150, PASS = 151, SKILL = 38;

    /** Texts of the MessageBoxes shown since the current battle began (noted by a watcher thread). */
    private static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void watchMessages() {
        // Polls the current screen and records each distinct MessageBox text once. A text shown
        // twice is noted only once, and a box that disappears between polls can be missed.
        Thread watcher = new Thread(() -> {
            while (true) {
                Screen s = Screen.current();
                if (s instanceof MessageBox) {
                    String text = (String) GameHarness.field(MessageBox.class, s, "text");
                    if (!messages.contains(text)) {
                        messages.add(text);
                    }
                }
                GameHarness.pause(2);
            }
        });
        // Being a daemon, the endless loop does not keep the JVM alive after the tests finish.
        watcher.setDaemon(true);
        watcher.start();
    }

    @Test
    public void a_proximityBattleStartsAndEscapes() {
        MapObject wolf = GamePlay.newGame().board.getSprite(30);
        // The wolf is armed on a new game, which is what lets the walk below start its battle.
        assertTrue(wolf.armed);

        // The last of these steps brings the hero into range of the wolf.
        BattleScreen battle = walkIntoBattle('8', '8', '4', '4', '8', '8');
        // The battle switches music from the map's id 1 to id 2; the assertion after the escape
        // checks it switched back.
        assertEquals(2, GameData.currentMusic);
        assertEquals("野狼", enemies(battle)[0].displayName);
        // The list (shop) opens over the battle and closes back to the command wheel.
        command(LIST);
        GameHarness.waitUntil("list open", () -> Screen.current() instanceof TitledPanel && waitingIn("Screen", "run"), GameHarness.TIMEOUT);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitUntil("command wheel", () -> waitingIn("BattleScreen", "runUnitCommand"), GameHarness.TIMEOUT);
        // A run of failed escape rolls is bounded at 30 tries, so a long unlucky streak fails the
        // phase assertion instead of hanging.
        for (int i = 0; i < 30 && !battleOver(battle); i++) {
            command(ESCAPE);
            waitTurnOrEnd(battle);
        }
        // Phase 3 is the escaped outcome; the later tests see 1 after a win and 2 after a loss.
        assertEquals(3, battle.phase);
        assertTrue(messages.contains(TextResources.getText(153)));
        waitMapIdle();
        assertEquals(1, GameData.currentMusic);
        // After the escape the hero is on (25,27), the tile test c starts from.
        assertEquals(25, MapScreen.instance.units[0].getTileX());
        assertEquals(27, MapScreen.instance.units[0].getTileY());
        // Escaping disarms the wolf, so the walk in test b cannot trigger it again until the map
        // reloads.
        assertFalse(wolf.armed);
    }

    @Test
    public void b_proximityBattleReArmedAndWonPaysAndLevelsUp() {
        // The warp to map 2 and back reloads map 1, which re-arms the wolf (flags bit 26).
        GamePlay.walk('6', '6');
        GamePlay.playScript();
        GamePlay.walk('8', '8', '8');                              // arrived facing right: turn, then to (5,5)
        assertTrue(MapScreen.instance.board.getSprite(30).armed);

        Character hero = MapScreen.instance.units[0];
        int coins = MapScreen.instance.coins;
        int points = hero.getExperience();
        // Both item ids are counted because the asserted drop is a single item from /d.dat row 1.
        int loot = count(1) + count(400);
        BattleScreen battle = walkIntoBattle('8', '4', '4', '8', '8');
        EnemyUnit wolf = enemies(battle)[0];
        // There is no try limit here; each turn is bounded only by waitTurnOrEnd's 60-second wait.
        while (!battleOver(battle)) {
            command(ATTACK);
            GameHarness.waitUntil("target choice", () -> waitingIn("BattleScreen", "chooseTargets"), GameHarness.TIMEOUT);
            GameHarness.press('5');
            waitTurnOrEnd(battle);
        }
        assertEquals(1, battle.phase);
        assertTrue(wolf.isDead());
        // exp 220, halved: 110 = a level-1 hero's threshold, so level 2, where skills.dat row 0 teaches 302.
        assertTrue(messages.contains(TextResources.getText(159) + 110));
        assertEquals(2, hero.getLevel());
        // The 110 points exactly reach the threshold, so no experience carries over into level 2.
        assertEquals(0, hero.experience);
        assertEquals(121, hero.xpThreshold);
        assertTrue(messages.contains(hero.displayName + TextResources.getText(161) + "迷魂咒"));
        assertEquals(302, ((Skill) hero.getSkills().lastElement()).template.getId());
        assertEquals(points + 1, hero.getExperience());          // skill points: the wolf's tier
        assertEquals(coins + reward(164), MapScreen.instance.coins);
        assertTrue(reward(164) > 0);
        assertEquals(loot + 1, count(1) + count(400));            // drop 100%: one of /d.dat row 1
        waitMapIdle();
        // Checked once the map is idle again: after the won battle the hero has full HP.
        assertEquals(hero.getMaxHp(), hero.getHp());
    }

    @Test
    public void c_skillPickerRefusesWhatEnergyCannotPayAndPaysTheCost() {
        Character hero = MapScreen.instance.units[0];
        int coins = MapScreen.instance.coins;
        // From (25,27) to (23,26), facing the bandit on (23,25).
        GamePlay.walk('2', '2', '4', '4', '4');
        BattleScreen battle = talkIntoBattle('2');
        assertEquals("山贼", enemies(battle)[0].displayName);
        int energy = hero.getEnergy();
        command(SKILL);
        GameHarness.waitUntil("skill picker", () -> Screen.current() instanceof TitledPanel && waitingIn("Screen", "run"), GameHarness.TIMEOUT);
        // Reaches into the TitledPanel's content, the picker, then its MenuList. subItems holds
        // the cost strings that layout passed as each row's second column.
        Object picker = GameHarness.field(TitledPanel.class, Screen.current(), "content");
        MenuList rows = (MenuList) GameHarness.field(picker.getClass(), picker, "scroller");
        Vector<?> costs = (Vector<?>) GameHarness.field(MenuList.class, rows, "subItems");
        assertEquals("[10, 90]", costs.toString());
        assertTrue(energy < 90);
        // '8' selects the second row, which costs 90 and is more than the hero's energy.
        GameHarness.press('8');
        GameHarness.press('5');                                    // 迷魂咒: refused, the picker stays
        // Waiting for either state lets the assertion below fail clearly if the skill was wrongly
        // accepted.
        GameHarness.waitUntil("key handled", () -> waitingIn("Screen", "run") || waitingIn("BattleScreen", "chooseTargets"), GameHarness.TIMEOUT);
        assertTrue(Screen.current() instanceof TitledPanel);
        GameHarness.press('2');
        GameHarness.press('5');                                    // 破风斩
        GameHarness.waitUntil("skill target", () -> waitingIn("BattleScreen", "chooseTargets"), GameHarness.TIMEOUT);
        GameHarness.press('5');
        // Paid once the target is chosen (the end of the battle refills it).
        GameHarness.waitUntil("energy paid", () -> hero.getEnergy() == energy - 10, GameHarness.TIMEOUT);
        waitTurnOrEnd(battle);
        assertEquals(1, battle.phase);                            // 44 damage fells its 30 HP
        GamePlay.playScript();                                     // the won branch: message + 100 coins
        // The coins equal the battle reward plus the 100 from the won script branch.
        assertEquals(coins + reward(164) + 100, MapScreen.instance.coins);
    }

    @Test
    public void d_itemUsedThenLostWhereLosingIsAllowed() {
        // The chest on (25,25) gives two 回春丹, then back to face the bandit.
        GamePlay.walk('6', '6', '6', '2');
        GamePlay.talk();
        GamePlay.playScript();
        int potions = count(1);
        GamePlay.walk('4', '4', '4');
        Character hero = MapScreen.instance.units[0];
        BattleScreen battle = talkIntoBattle('2');
        // The hero passes, at most 10 times, until an enemy hit lowers HP, so the potion has
        // something to heal.
        for (int i = 0; i < 10 && hero.getHp() == hero.getMaxHp(); i++) {
            command(PASS);                                         // until the bandit's attack lands
            waitTurnOrEnd(battle);
        }
        int hp = hero.getHp();
        assertTrue(hp < hero.getMaxHp());
        command(ITEM);
        GameHarness.waitUntil("item picker", () -> Screen.current() instanceof TitledPanel && waitingIn("Screen", "run"), GameHarness.TIMEOUT);
        GameHarness.press('5');
        GameHarness.waitUntil("item target", () -> waitingIn("BattleScreen", "chooseTargets"), GameHarness.TIMEOUT);
        GameHarness.press('5');
        // Both conditions are required, so the wait covers the potion being consumed and the heal
        // being applied.
        GameHarness.waitUntil("item used", () -> count(1) == potions - 1 && hero.getHp() != hp, GameHarness.TIMEOUT);
        // The heal is capped at maximum HP: with 70 of 150 HP it gives 150, not 170.
        assertEquals(Math.min(hero.getMaxHp(), hp + 100), hero.getHp());
        waitTurnOrEnd(battle);

        // Passing on until the hero falls: lost, where losing is allowed, the loss branch runs.
        while (!battleOver(battle)) {
            if (waitingIn("BattleScreen", "runUnitCommand")) {
                command(PASS);
            } else if (Screen.current() instanceof MessageBox && waitingIn("Screen", "run")) {
                GameHarness.press('5');                            // text 213 waits for a key
            }
            waitTurnOrEnd(battle);
        }
        assertEquals(2, battle.phase);
        assertTrue(messages.contains(TextResources.getText(213)));
        assertEquals("哈哈，下次再来吧！", GamePlay.playScript().get(0).text);
        assertEquals(1, hero.getHp());                            // a fallen hero comes back with 1 HP
        // The loss branch leaves the party on map 1 instead of ending the game.
        assertEquals(1, MapScreen.instance.board.mapId);
    }

    @Test
    public void e_defeatWithoutLossBranchReturnsToTitle() {
        // From (23,26) to (22,26), facing the demon king on (22,25): no escape, loss not allowed.
        GamePlay.walk('4', '4');
        BattleScreen battle = talkIntoBattle('2');
        assertEquals(3, GameData.currentMusic);
        command(ESCAPE);
        // The refusal shows as text 152, so the test waits for that message rather than for the
        // hero's next turn.
        GameHarness.waitUntil("escape refused", () -> messages.contains(TextResources.getText(152)), GameHarness.TIMEOUT);
        waitTurnOrEnd(battle);
        while (!battleOver(battle)) {
            command(PASS);
            waitTurnOrEnd(battle);
        }
        assertEquals(2, battle.phase);
        // Without a loss branch, text 213 is never shown, and the defeat leads to the title screen
        // instead.
        assertFalse(messages.contains(TextResources.getText(213)));
        GameHarness.waitForScreen(TitleScreen.class, GameHarness.TIMEOUT);
    }

    // ------------------------------------------------------------------ helpers

    /** Whether the game thread waits out a frame in this method (the game's frame just below its sleep). */
    private static boolean waitingIn(String cls, String method) {
        // With no game thread the stack is empty and the answer is false.
        Thread t = GameHarness.gameThread();
        StackTraceElement[] st = t == null ? new StackTraceElement[0] : t.getStackTrace();
        for (int i = 0; i + 1 < st.length; i++) {
            // Only the first GraphicsUtil.sleep frame counts. For example, a sleep called from
            // BattleScreen.runUnitCommand matches ("BattleScreen", "runUnitCommand").
            if (st[i].getClassName().equals("unnamed.GraphicsUtil") && st[i].getMethodName().equals("sleep")) {
                return st[i + 1].getClassName().equals("unnamed." + cls) && st[i + 1].getMethodName().equals(method);
            }
        }
        return false;
    }

    private static void waitMapIdle() {
        GameHarness.waitUntil("map idle", GamePlay::onMap, GameHarness.TIMEOUT);
    }

    /** Walks, the last step into the proximity battle; waits for the first command. */
    private static BattleScreen walkIntoBattle(char... keys) {
        GamePlay.walk(keys);
        return waitBattle();
    }

    /** Turns with 'keys', talks with '5' and closes the message before the scripted battle. */
    private static BattleScreen talkIntoBattle(char... keys) {
        GamePlay.walk(keys);
        GamePlay.talk();
        GamePlay.closeBox();
        return waitBattle();
    }

    private static BattleScreen waitBattle() {
        BattleScreen battle = GameHarness.waitForScreen(BattleScreen.class, GameHarness.TIMEOUT);
        // Clearing here drops the texts from the dialogue before the battle.
        messages.clear();
        waitTurnOrEnd(battle);
        // A non-null party confirms the battle has been set up; battleOver relies on hide setting
        // it to null again.
        assertNotNull(GameHarness.field(BattleScreen.class, battle, "party"));
        return battle;
    }

    private static EnemyUnit[] enemies(BattleScreen battle) {
        return (EnemyUnit[]) GameHarness.field(BattleScreen.class, battle, "enemies");
    }

    /** Whether the battle has ended and hidden itself (hide drops the party). */
    private static boolean battleOver(BattleScreen battle) {
        // Requiring the game thread to be out of hide means the battle's cleanup has finished
        // before the test goes on.
        return GameHarness.field(BattleScreen.class, battle, "party") == null && !GameHarness.gameThreadIn("BattleScreen", "hide");
    }

    /** Waits for the hero's next command, the battle's end or a message that waits for a key. */
    private static void waitTurnOrEnd(BattleScreen battle) {
        // The 60-second limit covers enemy turns and animations. A key-waiting box also ends the
        // wait so the caller can dismiss it.
        GameHarness.waitUntil("hero's turn or the end", () -> waitingIn("BattleScreen", "runUnitCommand") || battleOver(battle)
            || Screen.current() instanceof MessageBox && (Long) GameHarness.field(MessageBox.class, Screen.current(), "delayMillis") == -1L,
            60000);
    }

    /** Turns the command wheel to the entry with this text id and picks it with '5'. */
    private static void command(int textId) {
        GameHarness.waitUntil("command wheel", () -> waitingIn("BattleScreen", "runUnitCommand"), GameHarness.TIMEOUT);
        BattleScreen battle = (BattleScreen) Screen.current();
        WheelMenu wheel = (WheelMenu) GameHarness.field(BattleScreen.class, battle, "commandMenu");
        String want = TextResources.getText(textId);
        // '6' is pressed at most six times, each time waiting for the label to change, so a press
        // is never sent before the wheel has turned.
        for (int i = 0; i < 6 && !want.equals(wheel.getSelectedLabel()); i++) {
            String before = wheel.getSelectedLabel();
            GameHarness.press('6');
            GameHarness.waitUntil("wheel turned", () -> !before.equals(wheel.getSelectedLabel()), GameHarness.TIMEOUT);
        }
        // If the label never appeared in six turns, this fails before '5' picks the wrong command.
        assertEquals(want, wheel.getSelectedLabel());
        GameHarness.press('5');
    }

    /** The number at the end of the battle message with this text id. */
    private static int reward(int textId) {
        String head = TextResources.getText(textId);
        // The list must be locked while it is iterated, because the watcher thread adds to it
        // concurrently.
        synchronized (messages) {
            for (String m : messages) {
                if (m.startsWith(head)) {
                    // The number follows the text directly: a message made of head + "57" gives
                    // 57.
                    return Integer.parseInt(m.substring(head.length()));
                }
            }
        }
        throw new AssertionError("no message " + head + " in " + messages);
    }

}
