/*
 * Runs the title's portal entry against a local StandInServer, driving SnsCanvas only through
 * MicroEmulator's key and command events. The test reads the canvas's private fields by reflection
 * to know when it is idle, what is selected and which pages have loaded. key() waits for idle()
 * before every press, so each key reaches a canvas with no task running. Pages and items are
 * Hashtables with single-letter keys: "G" names a page's procedure, "c" holds the text or a Vector
 * of children, and "A" and "B" read "y" once parts of a page have loaded.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import sns.StandInServer;
import unnamed.SnsCanvas;
import unnamed.SnsUtil;
import unnamed.TitleScreen;

/**
 * The title's portal entry against the stand-in server: log in, load a picture, rate, post a
 * comment and see it listed, open its thread and reply, then leave with the left soft key back to the
 * title. Keys and TextBox commands go through MicroEmulator's display, as the device's keys do.
 */
public class PortalTest {

    private static final String GAME = "YOUR_APP_ID";

    /**
     * Set once the portal is shown. Every reflection helper reads this instance, so they only work
     * after that point.
     */
    private SnsCanvas sns;

    @After
    public void stopServer() {
        // Runs after each test, pass or fail, so the server's port is freed.
        StandInServer.stop();
    }

    @Test
    public void loginRateCommentReplyAndLeave() throws Exception {
        int port = StandInServer.start(0); // a free port: a stand-in started with the game may hold 8787
        GameHarness.toTitle();
        GameHarness.runTitleEntry(113);
        GameHarness.waitUntil("portal shown", () -> current() instanceof SnsCanvas, GameHarness.TIMEOUT);
        // Later requests use only the port this test's server returned, which is patched into the
        // canvas below.
        sns = (SnsCanvas) current();
        // key1 of /snsInfo.ini names the stand-in's default port; this test's own stand-in answers instead.
        String iniUrl = (String) field("baseUrl");
        // Pins the ini value so the replace below, which only swaps the port text, cannot leave
        // the URL unchanged without notice.
        assertTrue(iniUrl.endsWith(":8787/"));
        Field baseUrl = SnsCanvas.class.getDeclaredField("baseUrl");
        baseUrl.setAccessible(true);
        // Writing the private field after the canvas has read the ini sends every later request to
        // this test's server.
        baseUrl.set(sns, iniUrl.replace(":8787/", ":" + port + "/"));

        // Log in: the ID field is selected first, then the password field below it.
        key(GameHarness.FIRE);
        type("tester", Command.OK);
        key(GameHarness.DOWN);
        key(GameHarness.FIRE);
        type("se cret!", Command.OK);

        // Load the recommended picture; the welcome dialog comes before the first request, "continue" goes on.
        // The reply carries the picture, then the rating prefetched with it: both are taken, the password as typed.
        select("精品推荐", true);
        // select only moves the highlight and FIRE opens the item. Headers match by contains
        // because their text comes from their first child.
        key(GameHarness.FIRE);
        select("加载图片", false);
        key(GameHarness.FIRE);
        GameHarness.waitUntil("welcome dialog", () -> field("dialog") != null, GameHarness.TIMEOUT);
        key(GameHarness.FIRE);
        // sessionKey stays empty until login succeeds. "A" reading "y" on the loadscore page shows
        // the rating came in the same reply.
        GameHarness.waitUntil("logged in, rating prefetched", () -> !"".equals(field("sessionKey"))
            && "y".equals(page("loadscore").get("A")), GameHarness.TIMEOUT);
        // Once the picture is loaded, the load item is gone from the cre page's rows.
        assertTrue(!rows("cre").contains("加载图片"));
        // Index 1 of the stored user info holds the password.
        assertEquals("se cret!", SnsUtil.getUserInfo(MainMIDlet.mainInstance, GAME)[1]);

        // Open the rating section.
        select("评分", true);
        key(GameHarness.FIRE);
        GameHarness.waitUntil("rating shown", () -> "y".equals(page("loadscore").get("B")), GameHarness.TIMEOUT);

        // Rate 4 stars.
        select("4星", false);
        key(GameHarness.FIRE);
        // alertMessage holds the text of the message box that the later FIRE closes.
        GameHarness.waitUntil("rated", () -> "评分成功，谢谢！".equals(field("alertMessage")), GameHarness.TIMEOUT);
        // The server keeps one rating per user name, so exactly one entry appears.
        assertEquals(Collections.singletonMap("tester", 4), StandInServer.ratings(GAME));
        assertTrue(rows("loadscore").contains("（1人评分）"));
        key(GameHarness.FIRE); // closes the message

        // Open the comments and post one: it is listed.
        select("玩家评论", true);
        key(GameHarness.FIRE);
        GameHarness.waitUntil("comments shown", () -> "y".equals(page("gc").get("B")), GameHarness.TIMEOUT);
        select("[发表评论]", false);
        key(GameHarness.FIRE);
        type("画面很好看", Command.OK);
        // The wait polls the rows, so it passes once the comments page has been fetched again with
        // the new comment in it.
        GameHarness.waitUntil("comment listed", () -> rows("gc").contains("画面很好看"), GameHarness.TIMEOUT);

        // Open its thread and reply; the reply shows in the thread.
        select("画面很好看", false);
        key(GameHarness.FIRE);
        GameHarness.waitUntil("thread", () -> field("dialog") != null, GameHarness.TIMEOUT);
        // The thread dialog's "c" is a Vector of lines, and toString gives the bracketed list.
        assertEquals("[tester：画面很好看]", dialog().get("c").toString());
        key(GameHarness.FIRE); // "reply"
        type("同意", Command.OK);
        GameHarness.waitUntil("reply stored", () -> StandInServer.comments(GAME).size() == 2, GameHarness.TIMEOUT);
        // On the server the reply is stored with leading spaces. The reopened thread below shows
        // it with a [#1] prefix instead.
        assertEquals("[tester：画面很好看,   tester：同意]", StandInServer.comments(GAME).toString());
        // The thread is reopened so its dialog is built again from the server's current data.
        select("画面很好看", false);
        key(GameHarness.FIRE);
        GameHarness.waitUntil("thread with reply", () -> field("dialog") != null, GameHarness.TIMEOUT);
        assertEquals("[tester：画面很好看, [#1]tester：同意]", dialog().get("c").toString());
        key(GameHarness.SOFT_RIGHT); // closes the thread

        // The left soft key leaves the portal: the title is back and answers its keys.
        key(GameHarness.SOFT_LEFT);
        // Both conditions must hold: the game's screen is current and the game thread has left
        // SnsCanvas.show, so the portal's own loop has returned.
        GameHarness.waitUntil("back on the title", () -> current() == GameScreen.instance
            && !GameHarness.gameThreadIn("SnsCanvas", "show"), GameHarness.TIMEOUT);
        assertTrue(GameHarness.current() instanceof TitleScreen);
        // Selecting a title entry shows the title takes keys again.
        GameHarness.selectTitleEntry(116);
    }

    private static Displayable current() {
        return Display.getDisplay(MainMIDlet.mainInstance).getCurrent();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MainMIDlet.mainInstance).getDisplayAccess();
    }

    private Object field(String name) {
        return GameHarness.field(SnsCanvas.class, sns, name);
    }

    private Hashtable dialog() {
        return (Hashtable) field("dialog");
    }

    /** Idle: no task running, no key waiting for the next paint, the portal itself shown. */
    private boolean idle() {
        // mode 0 and state -1 are the values the canvas holds when it is doing nothing.
        return (Byte) field("mode") == 0 && (Byte) field("state") == -1 && current() == sns;
    }

    /** Presses and releases a key through the display once the portal is idle. */
    private void key(int code) {
        GameHarness.waitUntil("portal idle", this::idle, GameHarness.TIMEOUT);
        display().keyPressed(code);
        display().keyReleased(code);
        // The pause lets the canvas start on the key before the next idle check, so the next press
        // does not find it looking idle too early.
        GameHarness.pause(150);
    }

    /** Waits for the portal's TextBox, types the text and fires its command of that type. */
    private void type(String text, int commandType) throws Exception {
        GameHarness.waitUntil("text box", () -> current() instanceof TextBox, GameHarness.TIMEOUT);
        TextBox box = (TextBox) current();
        box.setString(text);
        // getCommands is not public, so it is called by reflection. Every command of the given
        // type fires, in stored order.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(box)) {
            if (((Command) c).getCommandType() == commandType) {
                display().commandAction((Command) c, box);
            }
        }
        // Idle again means the canvas has taken the text and is shown once more.
        GameHarness.waitUntil("text taken", this::idle, GameHarness.TIMEOUT);
    }

    /** Moves the selection with DOWN/UP (toward the item when it is on screen) until its text is this one. */
    private void select(String text, boolean contains) {
        // Makes at most 40 moves, then fails with the text of the selected item to show where it
        // stopped.
        for (int i = 0; i < 40; i++) {
            GameHarness.waitUntil("portal idle", this::idle, GameHarness.TIMEOUT);
            Vector items = (Vector) field("items");
            int at = -1;
            int want = -1;
            for (int j = 0; j < items.size(); j++) {
                String t = text(items.elementAt(j));
                // Items are compared by identity with selectedItem, so at ends as the selection's
                // index, or -1.
                at = (items.elementAt(j) == field("selectedItem")) ? j : at;
                // want keeps only the first match; contains chooses a substring match or an exact
                // match.
                want = (want < 0 && (contains ? t.contains(text) : t.equals(text))) ? j : want;
            }
            if (want >= 0 && want == at) {
                return;
            }
            // Moves up only when the target lies above the selection; otherwise it moves down,
            // including when no item matches yet. For example, at 5 and want 2 give UP, and want
            // -1 gives DOWN.
            key(want >= 0 && want < at ? GameHarness.UP : GameHarness.DOWN);
        }
        throw new AssertionError("no item " + text + ", selected: " + text(field("selectedItem")));
    }

    /** An item's text: its own, or for a row (a section header) that of its first child. */
    private static String text(Object item) {
        // A null item, or one without "c", yields the text "null" through String.valueOf.
        Object c = item == null ? null : ((Hashtable) item).get("c");
        if (c instanceof Vector) {
            c = ((Hashtable) ((Vector) c).elementAt(0)).get("c");
        }
        return String.valueOf(c);
    }

    private Hashtable page(String proc) {
        // Returns the first page whose "G" equals proc, and fails the test if none is loaded.
        for (Object p : (Vector) field("pages")) {
            if (proc.equals(((Hashtable) p).get("G"))) {
                return (Hashtable) p;
            }
        }
        throw new AssertionError("no page " + proc);
    }

    /** The texts of every item in a page's rows. */
    private Vector rows(String proc) {
        Vector texts = new Vector();
        // Flattens every row's items into one list of texts in order, so a single contains check
        // covers all rows.
        for (Object row : (Vector) page(proc).get("c")) {
            for (Object item : (Vector) ((Hashtable) row).get("c")) {
                texts.addElement(String.valueOf(((Hashtable) item).get("c")));
            }
        }
        return texts;
    }
}
