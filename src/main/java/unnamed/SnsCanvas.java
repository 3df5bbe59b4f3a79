/*
 * Runs a full-screen social panel: show() builds one SnsCanvas, starts its run() worker thread and
 * repaints every 33 ms until isGoing clears, after which the worker puts the previous screen back.
 * The panel is a vertical list of foldable pages defined in /snsInfo.ini. paint() draws them and,
 * through updateSelection, collects the selectable items on screen and applies the navigation
 * request that key and pointer handlers leave in state. Work that needs the network or a text box
 * is requested through mode. run() builds the query, sends it, parses the reply into page rows or
 * a dialog, and then resets mode to 0.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class SnsCanvas extends Canvas implements Runnable, CommandListener {

	// Java ME
	private static Display display;

	/**
	 * Screen that was current when show() was called; run() puts it back on the display once
	 * isGoing turns false.
	 */
	private static Displayable prevScreen;

	/**
	 * The single canvas instance. show() constructs it only on the first call and reuses it
	 * afterwards, so pages, login state and loaded content survive repeated visits.
	 */
	private static SnsCanvas ui = null;

	/**
	 * Passed to HttpClient.send for every request. It is set to true when the fifth stored
	 * user-info value is "true" (ignoring case). communicate also sets it for good after a request
	 * fails with -106.
	 */
	private static boolean secure = false;

	/**
	 * Keeps both the repaint loop in show() and the worker loop in run() alive. The "!" action and
	 * a successful openUrl clear it, which ends the panel.
	 */
	private static boolean isGoing = false;

	/**
	 * HTTP method for fetchData, copied from SnsUtil after the constructor has it read the
	 * application properties.
	 */
	private static String httpMethod = "POST";

	/**
	 * Fixed text shown instead of the password on the logged-in login page; the "o" toggle swaps
	 * it with the real password.
	 */
	private static String maskedPassword = "******";

	private static Hashtable sharedTable = null;

	// Dialog
	private static Hashtable dialog = null;

	// "y" while the welcome dialog has not been shown yet
	private static String isVirgin = "y";

	private static byte doTask = 0;

	private static boolean isInitialized = false;

	/**
	 * show() keeps repainting only while this and isGoing are both true.
	 */
	private static boolean repaintEnabled = true;

	/**
	 * Passed to setFullScreenMode at construction, so the canvas draws its own soft-key bar along
	 * the bottom edge.
	 */
	private static boolean fullscreen = true;

	/**
	 * Right soft key definition, built once from the cpname and cpurl settings. "e" is the label
	 * drawn at the bottom right, and "f" is the action run on press ("&", open a URL). "p" is the
	 * URL that action opens when no dialog is showing.
	 */
	private static Hashtable softkeys = null;

	/**
	 * Platform default encoding, used by urlEncode when the requested encoding cannot be created.
	 * It falls back to UTF-8 when the system property is absent or blank.
	 */
	private static String enc = "";

	// characters that are written unencoded by urlEncode
	private static boolean[] safeChars = new boolean[256];

	static {
		// Marks three contiguous code ranges as passing through urlEncode unchanged; any code not
		// marked here is percent-encoded from its bytes.
		for (int i = 97; i <= 122; i++) {
			safeChars[i] = true;
		}
		for (int i = 65; i <= 90; i++) {
			safeChars[i] = true;
		}
		for (int i = 48; i <= 57; i++) {
			safeChars[i] = true;
		}
		// Five further single codes also pass through unchanged.
		safeChars[32] = true;
		safeChars[45] = true;
		safeChars[95] = true;
		safeChars[46] = true;
		safeChars[42] = true;
		// Read once in the static initialiser, before any instance exists, so urlEncode can use it
		// as a fallback.
		enc = System.getProperty("microedition.encoding");
		if (enc == null || enc.trim().length() == 0)
			enc = "UTF-8";
	}

	/**
	 * Account id returned as "uid" by the userinfo reply. It is sent as uid when the worker asks
	 * for a game's details (qgi).
	 */
	private String userId;

	// Large contents
	private Vector items; // selectable items visible on the page

	/**
	 * Hit-test bounds kept parallel to items: entry i is the rectangle of element i of items.
	 * updateSelection appends both together, and both are rebuilt on every paint that starts in
	 * state 4, so pointerReleased can map a touch back to an item by index.
	 */
	private Vector itemRects; // hit test rectangles for pointer events

	/**
	 * Text box being edited. updateSelection or runAction creates it, the worker shows and reads
	 * it in mode 2 or 8, and then sets it back to null.
	 */
	private TextBox textBox;

	/**
	 * Command that closed the text box. commandAction stores it, and the worker reads it to decide
	 * whether to save the entered text, post it or discard it.
	 */
	private Command cmd;

	/**
	 * Last pointer y, used for drag deltas. It is set to -1 once an action has consumed the touch.
	 */
	private int oldY;

	/**
	 * Difference between the previous and the current pointer y; moves of 2 px or less either way
	 * are ignored as jitter.
	 */
	private int touchDiff;

	// VISUAL
	private int[] colors;

	// remote endpoints and paging
	private String baseUrl = ""; // taken from snsInfo.ini key1

	/**
	 * Appended to baseUrl to form the request URL for any page whose own url is empty.
	 */
	private String servicePath = "portal/sns";

	/**
	 * Sent unchanged as the rop parameter of every request.
	 */
	private String recordsPerPage = "10";

	/**
	 * Ordered page list: the top logo page, one page per column setting in ini order, then the
	 * bottom version page. Each page is a Hashtable from makeItem whose "c" vector holds its rows.
	 * paint draws the pages in this order, and indexes into this vector are the page ids used by
	 * selectedPage and getData.
	 */
	private Vector pages = new Vector();

	/**
	 * Marker passed to UiDraw wherever a colour or size is not used.
	 */
	private int noValue = -1;

	// Image
	private Image logo = null;

	/**
	 * Second logo, drawn right-aligned on the top page beside logo.
	 */
	private Image pbLogo = null;

	// measurements and offsets
	private int itemHeight = 0; // our standard row height

	private int canvasHeight = 0; // total height of current layout

	private int canvasOffset = 0; // vertical offset applied while painting

	/**
	 * Height of the bottom soft-key bar and of the dialog title and button bars: two pixels taller
	 * than a row.
	 */
	private int toolbarHeight = 0;

	/**
	 * Login name, sent url-encoded as u until a session key exists. An empty value counts as not
	 * logged in for loginMissing and for the prefetch rules.
	 */
	private String username = "";

	/**
	 * Password, sent as p together with username; the "o" toggle on the login page also shows it
	 * in clear text.
	 */
	private String password = "";

	/**
	 * Session key from the userinfo reply. Once it is non-empty, appendBasicInfo sends it as key
	 * instead of the name and password, and makeLoginTextField shows the read-only logged-in
	 * layout.
	 */
	private String sessionKey = "";

	// selection and touch bookkeeping
	private Hashtable selectedItem = null;

	// touchFlag - used to prevent processing touch events twice
	private String touchFlag = "n";

	/**
	 * Index in pages of the page that holds the selected item. keyPressed resets it to -1, and the
	 * next paint sets it again when the selected item is drawn. The worker uses it to pick the
	 * page a request belongs to.
	 */
	private int selectedPage = -1;

	// navigation state
	// -1 = nothing to do
	// 1 = select next item
	// 2 = select previous item
	// 3 = activate selected item
	// 4 = invalidate item cache and repaint later
	// 5 = rebuild item cache on next paint
	// 6, 7 = activate or move, depending on the item
	private byte state = 0;

	/**
	 * Time of the last navigation key; updateSelection applies a navigation state only once at
	 * least 50 ms have passed since then.
	 */
	private long lastKeyTime = 0L;

	// Vertical scroll offset
	private int scrollY = 0;

	// pending background task of run(), 0 = none
	private byte mode = 0;

	// UI references captured while building page definitions
	private Hashtable usernameTextField = null;

	/**
	 * Editable password field on the login page; its text becomes password when a text box is
	 * closed with the OK command.
	 */
	private Hashtable passwordTextField = null;

	/**
	 * Link placed after the first plog entry that has no description; activating it requests plog
	 * again through mode 4.
	 */
	private Hashtable seePlogItem = null;

	/**
	 * Toggle beside the masked password. Its "f" value is "n" while the password is hidden and "y"
	 * while it is shown.
	 */
	private Hashtable seeCleartextTextField = null;

	/**
	 * Label showing the password, masked or in clear, on the logged-in login page.
	 */
	private Hashtable passwordTextLabel = null;

	/**
	 * Rating buttons for one to five stars. Each carries its star count in "f", which mode 3 sends
	 * as score; they are laid out left to right from five down to one.
	 */
	private Hashtable star1TextField = null;

	private Hashtable star2TextField = null;

	private Hashtable star3TextField = null;

	private Hashtable star4TextField = null;

	private Hashtable star5TextField = null;

	/**
	 * Pager link to the next five records. Its "f" holds the record offset to request, and
	 * processResponse moves it after each gc page.
	 */
	private Hashtable nextPageTextField = null;

	/**
	 * Pager link to the previous five records. Its "f" is the offset of the page before the one
	 * shown, never below zero, and its x is recomputed so it sits left of the page number.
	 */
	private Hashtable prevPageTextField = null;

	/**
	 * Pager link back to offset 0, placed just left of prevPageTextField whenever the pager row is
	 * rebuilt.
	 */
	private Hashtable goFirstTextField = null;

	/**
	 * Pager link to the last page; its "f" is set to (totalPages - 1) * 5 from the total in the
	 * reply.
	 */
	private Hashtable goLastTextField = null;

	/**
	 * Link that opens a text box for a new comment. When the box is confirmed, the worker posts
	 * the text with t=s.
	 */
	private Hashtable moreTextField = null;

	// Screen messages
	private String alertMessage = null;

	// Is zoomed in
	private String isZoomMode = null;

	/**
	 * Dialog size set by updateUiPositions: three quarters of the screen in each direction, or the
	 * whole screen minus 4 px when zoomed.
	 */
	private int dialogWidth = 0;

	private int dialogHeight = 0;

	/**
	 * Handshake between the worker, blocked in showAndWait, and commandAction on the UI thread. It
	 * is cleared when one of the text box commands fires.
	 */
	private boolean isWaitingCommand = false;

	/**
	 * Channel id that SnsUtil reads from the application properties; sent as cp.
	 */
	private String CPID = "0";

	/**
	 * Device identifier from the application properties. It is sent as ua and used in the dnew
	 * download label.
	 */
	private String userAgent = "";

	/**
	 * X position where field values start: the wider of the id label and the password label, each
	 * with a colon, plus 5 px. Labels drawn right-aligned to this x line up. For example, labels
	 * of 40 and 52 px give 57.
	 */
	private int labelWidth = 0;

	/**
	 * URL waiting for mode 6 to open it. The "&" action sets it from a link, a dialog or the right
	 * soft key.
	 */
	private String openURL = "";

	/**
	 * Key/value pairs from the [Settings] section, read through getSetting.
	 */
	private Hashtable defaultSettings = null;

	/**
	 * Lines of the [Language] section in file order. Every UI text is fetched by its position in
	 * this vector, so reordering the ini file changes which text appears where.
	 */
	private Vector languages = null;

	/**
	 * Raw column= values from [Settings], one per configurable page; buildPages turns them into
	 * pages and then drops this vector.
	 */
	private Vector columnSettings = null;

	/**
	 * Owning MIDlet, used for the display, stored user info, platformRequest and exiting.
	 */
	private MIDlet midlet;

	/**
	 * Sent as gameCode with every request except the game-info query, which sends the chosen
	 * game's code instead.
	 */
	private String appId;

	/**
	 * Substituted for ${G} in page captions.
	 */
	private String appKey;

	/**
	 * Logical screen size; a 0 passed to show falls back to the canvas size.
	 */
	private int deviceWidth;

	private int deviceHeight;

	/**
	 * Key codes treated as the left and right soft keys; show passes -6 and -7.
	 */
	private int leftSoftKey;

	private int rightSoftKey;

	// command
	private Command cmd_ok;

	/**
	 * Same label as cmd_ok but a distinct object. If the box is closed with this command, the
	 * worker posts the entered text as a comment; cmd_ok only stores the text in a field.
	 */
	private Command cmd_confirm;

	/**
	 * Closes a text box without using its text.
	 */
	private Command cmd_cancel;

	/**
	 * Builds the single panel. It reads the stored credentials and app properties, then loads the
	 * ini file, which must come before anything that reads languages or colors. It then sizes rows
	 * from the fonts, creates the shared link items and builds the pages. The soft-key table is
	 * filled only if no earlier instance created it.
	 */
	private SnsCanvas(MIDlet midlet, String appId, String appKey,
			String recordsPerPage, int deviceWidth, int deviceHeight,
			int leftKey, int rightKey) {
		setFullScreenMode(fullscreen);

		this.midlet = midlet;
		this.appId = appId;
		this.appKey = appKey;
		this.recordsPerPage = recordsPerPage;
		this.deviceWidth = deviceWidth;
		this.deviceHeight = deviceHeight;
		if (this.deviceWidth == 0)
			this.deviceWidth = getWidth();
		if (this.deviceHeight == 0)
			this.deviceHeight = getHeight();

		this.leftSoftKey = leftKey;
		this.rightSoftKey = rightKey;

		// The stored user info holds the name at 0, the password at 1 and a secure flag string at
		// 4. Any value other than "true" leaves secure unchanged.
		String userInfo[] = SnsUtil.getUserInfo(this.midlet, this.appId);
		this.username = userInfo[0];
		this.password = userInfo[1];
		if (userInfo[4] != null && userInfo[4].toLowerCase().equals("true")) {
			secure = true;
		}

		// httpMethod, userAgent and CPID are valid only after readAppProperties has run.
		SnsUtil.readAppProperties(this.midlet);
		httpMethod = SnsUtil.httpMethod;
		this.userAgent = SnsUtil.userAgent;
		this.CPID = SnsUtil.channelId;
		// loadIni fills languages, defaultSettings, columnSettings and colors, all of which the
		// rest of the constructor indexes.
		loadIni();
		this.logo = loadImage("/sns_logo.png");
		this.pbLogo = loadImage("/sns_pb.png");

		// Row height is the tallest of the three fonts plus 2 px. For example, font heights 16, 16
		// and 14 give 18, and the soft-key bar becomes 20 px.
		if (this.itemHeight < UiDraw.boldFont.getHeight()) {
			this.itemHeight = UiDraw.boldFont.getHeight();
		}
		if (this.itemHeight < UiDraw.underlinedFont.getHeight()) {
			this.itemHeight = UiDraw.underlinedFont.getHeight();
		}
		if (this.itemHeight < UiDraw.plainFont.getHeight()) {
			this.itemHeight = UiDraw.plainFont.getHeight();
		}
		this.itemHeight += 2;

		this.toolbarHeight = this.itemHeight + 2;

		UiDraw.makeTextField("y", this.languages.elementAt(28).toString(),
				(UiDraw.plainFont.getHeight() / 2), "x", "", UiDraw.ALIGN_CENTER, "",
				UiDraw.underlinedFont, this.colors[6], this.noValue,
				this.noValue, UiDraw.ALIGN_START, 0);

		// plog
		this.seePlogItem = UiDraw.makeTextField("y",
				"[" + this.languages.elementAt(0) + "]", 0, "q", "plog",
				UiDraw.ALIGN_CENTER, "", UiDraw.underlinedFont, this.colors[6],
				this.noValue, this.noValue, UiDraw.ALIGN_START, 0);

		this.seeCleartextTextField = UiDraw.makeTextField("y", "（"
				+ this.languages.elementAt(1) + "）", 0, "o", "n", UiDraw.ALIGN_CENTER,
				"", UiDraw.underlinedFont, this.colors[6], this.noValue,
				this.noValue, UiDraw.ALIGN_START, 0);

		// rating item
		this.star5TextField = UiDraw.makeTextField("y", "5"
				+ this.languages.elementAt(4), 5, "p", "5", UiDraw.ALIGN_CENTER, "",
				UiDraw.underlinedFont, this.colors[6], this.noValue,
				this.noValue, UiDraw.ALIGN_START, 0);

		// The star buttons share one step of w + 5 px, where w is the width of "5" plus the star
		// word. With w = 20, the buttons sit at x = 5, 30, 55, 80 and 105, from five stars down to
		// one.
		this.star4TextField = UiDraw.makeTextField("y", "4"
				+ this.languages.elementAt(4), 5
				+ (UiDraw.underlinedFont.stringWidth("5"
						+ this.languages.elementAt(4)) + 5), "p", "4",
				UiDraw.ALIGN_CENTER, "", UiDraw.underlinedFont, this.colors[6],
				this.noValue, this.noValue, UiDraw.ALIGN_START, 0);

		this.star3TextField = UiDraw.makeTextField("y", "3"
				+ this.languages.elementAt(4), 5 + (UiDraw.underlinedFont
				.stringWidth("5" + this.languages.elementAt(4)) + 5) * 2, "p",
				"3", UiDraw.ALIGN_CENTER, "", UiDraw.underlinedFont, this.colors[6],
				this.noValue, this.noValue, UiDraw.ALIGN_START, 0);

		this.star2TextField = UiDraw.makeTextField("y", "2"
				+ this.languages.elementAt(4), 5 + (UiDraw.underlinedFont
				.stringWidth("5" + this.languages.elementAt(4)) + 5) * 3, "p",
				"2", UiDraw.ALIGN_CENTER, "", UiDraw.underlinedFont, this.colors[6],
				this.noValue, this.noValue, UiDraw.ALIGN_START, 0);

		this.star1TextField = UiDraw.makeTextField("y", "1"
				+ this.languages.elementAt(4), 5 + (UiDraw.underlinedFont
				.stringWidth("5" + this.languages.elementAt(4)) + 5) * 4, "p",
				"1", UiDraw.ALIGN_CENTER, "", UiDraw.underlinedFont, this.colors[6],
				this.noValue, this.noValue, UiDraw.ALIGN_START, 0);

		// Uses action "n" like an editable field. updateSelection recognises it by identity and
		// opens an empty 100-character box instead of editing text in place.
		this.moreTextField = UiDraw.makeTextField("y", "["
				+ this.languages.elementAt(3) + "]", (UiDraw.plainFont
				.getHeight() / 2), "n", "", UiDraw.ALIGN_CENTER, "",
				UiDraw.underlinedFont, this.colors[6], this.noValue,
				this.noValue, UiDraw.ALIGN_START, 0);

		this.goFirstTextField = UiDraw.makeTextField("y", "["
				+ this.languages.elementAt(5) + "]", 0, "s", "0",
				UiDraw.ALIGN_CENTER, "", UiDraw.underlinedFont, this.colors[6],
				this.noValue, this.noValue, UiDraw.ALIGN_START, 0);

		// Right-aligned with a 3 px margin. nextPageTextField is placed relative to this x, so
		// this field must be created first.
		this.goLastTextField = UiDraw.makeTextField("y", "["
				+ this.languages.elementAt(6) + "]", this.deviceWidth - 3
				- UiDraw.underlinedFont.stringWidth("["
						+ this.languages.elementAt(6) + "]"), "s", "0",
				UiDraw.ALIGN_CENTER, "", UiDraw.underlinedFont, this.colors[6],
				this.noValue, this.noValue, UiDraw.ALIGN_START, 0);

		// Sits 2 px left of goLastTextField, using the x that field stores under "d".
		this.nextPageTextField = UiDraw.makeTextField("y", "[>]", Integer.parseInt(this.goLastTextField
				.get("d").toString())
				- UiDraw.underlinedFont.stringWidth("[>]") - 2, "s", "5",
				UiDraw.ALIGN_CENTER, "", UiDraw.underlinedFont, this.colors[6],
				this.noValue, this.noValue, UiDraw.ALIGN_START, 0);

		this.prevPageTextField = UiDraw.makeTextField("y", "[<]", 0, "s", "0",
				UiDraw.ALIGN_CENTER, "", UiDraw.underlinedFont, this.colors[6],
				this.noValue, this.noValue, UiDraw.ALIGN_START, 0);

		this.labelWidth = UiDraw.plainFont.stringWidth(getSetting("idName") + ":");
		if (UiDraw.plainFont.stringWidth(getSetting("idName") + ":") < UiDraw.plainFont
				.stringWidth(this.languages.elementAt(9).toString() + ":")) {
			this.labelWidth = UiDraw.plainFont
					.stringWidth(this.languages.elementAt(9).toString() + ":");
		}
		this.labelWidth += 5;

		this.cmd_ok = new Command(this.languages.elementAt(7).toString(), Command.OK, 0);

		this.cmd_confirm = new Command(this.languages.elementAt(7).toString(),
				Command.OK, 0);

		this.cmd_cancel = new Command(this.languages.elementAt(8).toString(),
				Command.BACK, 1);

		this.isZoomMode = "n";

		// Sets the dialog size for the initial zoom state, which must already be "n".
		updateUiPositions(); // Update the related coordinates

		// Pages are built after the shared link fields and the row sizes exist, because the login
		// page layout uses them.
		buildPages();

		// assign menu
		if (softkeys == null) {
			String cpname = getSetting("cpname");
			String cpurl = getSetting("cpurl");
			softkeys = new Hashtable();
			softkeys.put("e", cpname);
			softkeys.put("f", "&");
			softkeys.put("p", cpurl);
		}

	}

	/**
	 * Turns one reply body into UI for the named procedure. Most procedures rebuild the content
	 * rows of the page at pageIndex and mark it loaded with "A" = "y"; gc during mode 7, and qgi,
	 * open a dialog instead. Returns resultSoFar, or -1 when parsing or building fails for the
	 * currently selected page. For cre and qgi, image bytes follow the body in dataStream and must
	 * be read here, before getData reads the next body.
	 */
	private int processResponse(String responseJson, int resultSoFar, int pageIndex,
			String procName, DataInputStream dataStream) {
		int rtn = resultSoFar;
		try {
			JsonArray jsonArr = new JsonArray(responseJson);
			// ==============================login=============================

			if (procName.equals("userinfo")) {
				// A login reply: keep the session key and uid, save the credentials that worked,
				// and redraw the login page in its logged-in layout.
				JsonElement json_elem = (JsonElement) jsonArr.get(0);
				this.sessionKey = json_elem.getString("key");
				this.userId = json_elem.getString("uid");

				SnsUtil.saveCredentials(this.username, this.password);
				if (indexOfPage("login") >= 0) {
					makeLoginTextField((Hashtable) this.pages.elementAt(indexOfPage("login")));
				}
			}

			// ==============================rating=============================
			if (procName.equals("loadscore") || procName.equals("doscore")) {
				JsonElement json_elem = (JsonElement) jsonArr.get(0);
				// Both rating procedures update the loadscore page, whichever page sent the
				// request.
				Hashtable page = ((Hashtable) this.pages.elementAt(indexOfPage("loadscore")));

				// show score
				String scoreStr = json_elem.getString("score");
				String countStr = json_elem.getString("count");
				// Score "3.5" gives wholeStars = 3 and decimals "50", so fraction = 50 * 15 / 100
				// = 7 px of a 15 px star step. "3.75" gives "750", cut to "75", which is 11 px.
				// The appended "0" makes a single decimal digit count as tenths.
				int fraction = 0;
				int wholeStars = 0;
				if (scoreStr.indexOf(".") > 0) {
					wholeStars = Integer.parseInt(scoreStr.substring(0, scoreStr
							.indexOf(".")));
					String decimals = scoreStr.substring(
							scoreStr.indexOf(".") + 1, scoreStr.length())
							+ "0";
					// width of the partial star in pixels
					fraction = Integer.parseInt((decimals.length() > 2) ? decimals
							.substring(0, 2) : decimals) * 15 / 100;
				} else {
					wholeStars = Integer.parseInt(scoreStr);
				}
				// draw the stars
				Image starsImage = Image.createImage(Math.max(1, wholeStars * 13 + fraction
						+ 2 * wholeStars), 14);
				Graphics starsGraphics = starsImage.getGraphics();
				starsGraphics.setColor(this.colors[3]);
				starsGraphics.fillRect(0, 0, starsImage.getWidth(), starsImage.getHeight());

				// Draws one star more than wholeStars; the image width clips it, so only fraction
				// pixels of it show. For 3.5, the fourth star starts at x = 45 and is cut at 52.
				// For a whole score it starts at the image edge and does not show.
				for (int i = 0; i < wholeStars + 1; i++) {
					starsGraphics.setColor(0xFFFF66);
					starsGraphics.fillTriangle(i * 13 + 7 + 2 * i, 0, i * 13
							+ 2 * i, 13, i * 13 + 13 + 2
							* i, 13);
					starsGraphics.setColor(0x999900);
					starsGraphics.drawLine(i * 13 + 7 + 2 * i, 0, i * 13 + 2
							* i, 13);
					starsGraphics.drawLine(i * 13 + 7 + 2 * i, 0, i * 13 + 13 + 2
							* i, 13);
					starsGraphics.drawLine(i * 13 + 2 * i, 13, i * 13 + 13
							+ 2 * i, 13);
				}

				Vector itemsVector = (Vector) page.get("c");
				// Rows 0 to 2 are the divider, header and divider built by buildPages. Everything
				// from index 3 on is content and is replaced on each reply.
				while (itemsVector.size() > 3) {
					itemsVector.removeElementAt(3);
				}
				Vector row = null;
				row = new Vector();
				row.addElement(UiDraw.makeTextField("n", this.languages.elementAt(11)
						.toString()
						+ "：", 5, "", "", UiDraw.ALIGN_CENTER, "", UiDraw.plainFont,
						this.colors[1], this.noValue, this.noValue,
						UiDraw.ALIGN_START, 0));

				row.addElement(UiDraw.makeImageItem("n", starsImage, 5
						+ UiDraw.plainFont.stringWidth(this.languages.elementAt(
								11).toString()
								+ "："), "", "", UiDraw.ALIGN_CENTER, "", this.noValue));

				String stat = "（" + countStr
						+ this.languages.elementAt(34)
						+ this.languages.elementAt(11).toString() + "）";

				// If the label, stars and count do not fit on one line, the count moves to a row
				// of its own below.
				if (5
						+ UiDraw.plainFont.stringWidth(this.languages
								.elementAt(11).toString()
								+ "：") + starsImage.getWidth()
						+ UiDraw.plainFont.stringWidth(stat) > this.deviceWidth) {

					itemsVector.addElement(UiDraw.makeListBox(row, this.deviceWidth,
							this.itemHeight, this.colors[3], this.noValue, "n",
							"", ""));

					UiDraw.addDefaultRow(itemsVector, 1, this.colors[2],
							this.deviceWidth);
					row = null;
					row = new Vector();
					row.addElement(UiDraw.makeTextField("n", stat, 5, "", "",
							UiDraw.ALIGN_CENTER, "", UiDraw.plainFont, this.colors[1],
							this.noValue, this.noValue, UiDraw.ALIGN_START, 0));

				} else {
					// Placed 3 px right of the star image.
					row.addElement(UiDraw.makeTextField("n", stat, 8
							+ UiDraw.plainFont.stringWidth(this.languages
									.elementAt(11).toString()
									+ "：") + starsImage.getWidth(), "", "",
							UiDraw.ALIGN_CENTER, "", UiDraw.plainFont, this.colors[1],
							this.noValue, this.noValue, UiDraw.ALIGN_START, 0));
				}

				itemsVector.addElement(UiDraw.makeListBox(row, this.deviceWidth,
						this.itemHeight, this.colors[3], this.noValue, "n", "",
						""));

				UiDraw.addDefaultRow(itemsVector, 1, this.colors[2], this.deviceWidth);
				row = null;
				row = new Vector();
				row.addElement(this.star5TextField);
				row.addElement(this.star4TextField);
				row.addElement(this.star3TextField);
				row.addElement(this.star2TextField);
				row.addElement(this.star1TextField);
				itemsVector.addElement(UiDraw.makeListBox(row, this.deviceWidth,
						this.itemHeight, this.colors[3], this.noValue, "n", "",
						""));

				page.put("c", itemsVector);

				if (procName.equals("doscore")) {
					this.alertMessage = this.languages.elementAt(26).toString();
				}
				((Hashtable) this.pages.elementAt(indexOfPage("loadscore")))
						.put("A", "y");

			}
			// ==============================game user=============================
			if (procName.equals("gameuser")) {
				// Game users become plain, unselectable rows, one per reply element.
				Vector itemsVector = (Vector) ((Hashtable) this.pages
						.elementAt(pageIndex)).get("c");
				while (itemsVector.size() > 3) {
					itemsVector.removeElementAt(3);
				}

				for (int i = 0; i < jsonArr.size(); i++) {
					JsonElement json_elem = (JsonElement) jsonArr.get(i);
					Vector row = new Vector();
					row.addElement(UiDraw.makeTextField("n", json_elem.getString("name"),
							(UiDraw.plainFont.getHeight() / 2), "", "", "h", "",
							UiDraw.plainFont, this.colors[1], this.noValue,
							this.noValue, UiDraw.ALIGN_START, 0));
					itemsVector.addElement(UiDraw.makeListBox(row, this.deviceWidth,
							this.itemHeight, this.colors[3], this.noValue, "n",
							"", ""));
					UiDraw.addDefaultRow(itemsVector, 1, this.colors[2],
							this.deviceWidth);
				}

				((Hashtable) this.pages.elementAt(pageIndex)).put("A", "y");
			}

			// ==============================willplay,playedgame,hotgame=============================
			if (procName.equals("willplay") || procName.equals("playedgame")
					|| (procName.equals("hotgame"))) {
				Vector itemsVector = (Vector) ((Hashtable) this.pages
						.elementAt(pageIndex)).get("c");
				while (itemsVector.size() > 3) {
					itemsVector.removeElementAt(3);
				}

				for (int i = 0; i < jsonArr.size(); i++) {
					JsonElement json_elem = (JsonElement) jsonArr.get(i);
					Vector row = new Vector();
					// Each title is a selectable link with action "t" and the game code in "f".
					// Activating it runs mode 7, which asks for that game's details with qgi.
					row.addElement(UiDraw.makeTextField("y", json_elem.getString("title"),
							(UiDraw.plainFont.getHeight() / 2), "t", json_elem
									.getString("code"), "h", "", UiDraw.underlinedFont,
							this.colors[6], this.noValue, this.noValue,
							UiDraw.ALIGN_START, 0));
					itemsVector.addElement(UiDraw.makeListBox(row, this.deviceWidth,
							this.itemHeight, this.colors[3], this.noValue, "n",
							"", ""));
					UiDraw.addDefaultRow(itemsVector, 1, this.colors[2],
							this.deviceWidth);
				}

				((Hashtable) this.pages.elementAt(pageIndex)).put("A", "y");
			}

			// ==============================plog=============================
			if (procName.equals("plog")) {
				Vector itemsVector = (Vector) ((Hashtable) this.pages
						.elementAt(pageIndex)).get("c");
				while (itemsVector.size() > 3) {
					itemsVector.removeElementAt(3);
				}

				for (int i = 0; i < jsonArr.size(); i++) {
					JsonElement json_elem = (JsonElement) jsonArr.get(i);

					Vector row = new Vector();
					// Entries with a non-empty description become links that show it as an alert
					// (action "r"); the others are plain text.
					if (json_elem.get("desc") != null
							&& !json_elem.get("desc").equals("")) {
						row.addElement(UiDraw.makeTextField("y", json_elem.get("title")
								.toString(),
								(UiDraw.plainFont.getHeight() / 2), "r", "",
								UiDraw.ALIGN_CENTER, json_elem.get("desc").toString(),
								UiDraw.underlinedFont, this.colors[6],
								this.noValue, this.noValue, UiDraw.ALIGN_START, 0));
					} else {
						row.addElement(UiDraw.makeTextField("n", json_elem.get("title")
								.toString(),
								(UiDraw.plainFont.getHeight() / 2), "", "",
								UiDraw.ALIGN_CENTER, "", UiDraw.plainFont, this.colors[1],
								this.noValue, this.noValue, UiDraw.ALIGN_START, 0));

						// Only the first plain entry gets the plog link, placed 3 px after the end
						// of its title text.
						if (i == 0) {
							this.seePlogItem.put("d", new Integer(UiDraw.plainFont
									.stringWidth(json_elem.get("title").toString())
									+ (UiDraw.plainFont.getHeight() / 2) + 3));
							row.addElement(this.seePlogItem);
						}
					}
					itemsVector.addElement(UiDraw.makeListBox(row, this.deviceWidth,
							this.itemHeight, this.colors[3], this.noValue, "n",
							"", ""));

					UiDraw.addDefaultRow(itemsVector, 1, this.colors[2],
							this.deviceWidth);
				}

				((Hashtable) this.pages.elementAt(pageIndex)).put("A", "y");
			}

			// ==============================gc=============================
			if (procName.equals("gc")) {
				// mode is still 7 while the worker processes the reply, because run() resets it
				// only after the task. So a gc reply to an item's activation opens the comment
				// thread as a dialog instead of refreshing the list.
				if (this.mode == 7) {

					Vector lines = new Vector();
					for (int i = 0; i < jsonArr.size(); i++) {
						JsonElement json_elem = (JsonElement) jsonArr.get(i);
						String floor = "";
						String uname = this.languages.elementAt(35).toString();

						if (json_elem.getString("uname") != null
								&& !json_elem.getString("uname").equals("")) {
							uname = json_elem.getString("uname");
						}

						// The first element is the comment itself and gets no floor prefix;
						// replies are prefixed with their floor number.
						if (i != 0) {
							floor = "[#" + json_elem.getString("floorNum") + "]";
						}

						lines.addElement(floor + uname + "："
								+ json_elem.getString("content"));
					}

					// Left button "u" opens the reply text box; right button "^" only closes the
					// dialog.
					dialog = makeDialog("3", this.languages.elementAt(21)
							.toString()
							+ this.languages.elementAt(15).toString(),
							this.languages.elementAt(20).toString(), "u",
							this.languages.elementAt(8).toString(), "^", lines,
							null, 0, "");

				} else {
					Vector itemsVector = (Vector) ((Hashtable) this.pages
							.elementAt(pageIndex)).get("c");

					while (itemsVector.size() > 3) {
						itemsVector.removeElementAt(3);
					}
					int totalCnt = 0;
					for (int i = 0; i < jsonArr.size(); i++) {
						JsonElement json_elem = (JsonElement) jsonArr.get(i);

						if (i == 0) {
							// Only the first element carries the total record count used for
							// paging.
							totalCnt = Integer.parseInt(json_elem.get("total")
									.toString());
						}

						Vector row = new Vector();
						row.addElement(UiDraw.makeTextField("y", json_elem
								.getString("content"),
								(UiDraw.plainFont.getHeight() / 2), "t", json_elem
										.getString("id"), "h", "", UiDraw.underlinedFont,
								this.colors[6], this.noValue, this.noValue,
								UiDraw.ALIGN_START, 0));
						itemsVector.addElement(UiDraw.makeListBox(row,
								this.deviceWidth, this.itemHeight,
								this.colors[3], this.noValue, "n", "", ""));
						UiDraw.addDefaultRow(itemsVector, 1, this.colors[2],
								this.deviceWidth);
					}
					// pager
					Vector row = new Vector();
					row.addElement(this.moreTextField);

					// Five records per page, rounded up: a total of 12 gives 3 pages and a
					// last-page offset of 10.
					int totalPages = totalCnt / 5;
					if (totalCnt % 5 > 0) {
						totalPages++;
					}

					this.goLastTextField.put("f", new Integer(
							(totalPages - 1) * 5));

					int pageStart = Integer
							.parseInt(this.prevPageTextField.get("f")
									.toString());
					int pageEnd = Integer.parseInt(this.nextPageTextField.get(
							"f").toString());

					// The activated pager link is still selectedItem, so the visible window
					// depends on which link it was and on the offsets those links held before this
					// reply. Example with 12 records after [>] from the first page: pageStart = 5
					// and pageEnd = 10, so page 2 is shown and [<] then points back to 0.
					if (this.selectedItem == this.goFirstTextField) {
						pageStart = 0;
						pageEnd = 5;
					} else if (this.selectedItem == this.goLastTextField) {
						pageStart = (totalPages - 1) * 5;
						pageEnd = pageStart + 5;
					} else if (this.selectedItem == this.nextPageTextField) {
						pageStart = pageEnd;
						pageEnd = pageEnd + 5;

					} else if (this.selectedItem == this.prevPageTextField) {
						pageEnd = pageStart + 5;

					} else {
						pageStart = 0;
						pageEnd = 5;
					}

					// pageEnd is what [>] requests next. Capping it at the last page's offset
					// keeps [>] on the last page once that page is reached.
					if (pageEnd > (totalPages - 1) * 5) {
						pageEnd = (totalPages - 1) * 5;
					}

					if (pageStart < 0) {
						pageStart = 0;
						pageEnd = 5;
					}

					// Page number shown between the arrows: offset 10 gives page 3.
					String stat = pageStart / 5 + 1 + "";
					int nextPageX = Integer.parseInt(this.nextPageTextField.get("d")
							.toString());
					this.goLastTextField.put("f", new Integer(
							(totalPages - 1) * 5));
					this.nextPageTextField.put("f", new Integer(pageEnd));
					// The pager row is laid out right to left from [>]: the page number 3 px to
					// its left, [<] 3 px further left, and the first-page link 3 px left of [<].
					this.prevPageTextField
							.put("d", new Integer(
									nextPageX
											- 6
											- UiDraw.plainFont
													.stringWidth(stat)
											- UiDraw.underlinedFont
													.stringWidth(this.prevPageTextField
															.get("c").toString())));

					this.prevPageTextField.put("f", new Integer(Math.max(0, pageStart - 5)));

					this.goFirstTextField
							.put("d", new Integer(
									Integer.parseInt(this.prevPageTextField.get(
											"d").toString())
											- 3
											- UiDraw.underlinedFont
													.stringWidth(this.goFirstTextField
															.get("c").toString())));

					row.addElement(this.goFirstTextField);
					row.addElement(this.prevPageTextField);
					row.addElement(UiDraw.makeTextField("n", stat, nextPageX - 3
							- UiDraw.plainFont.stringWidth(stat), "", "",
							UiDraw.ALIGN_CENTER, "", UiDraw.plainFont, this.colors[1],
							this.noValue, this.noValue, UiDraw.ALIGN_START, 0));

					row.addElement(this.nextPageTextField);
					row.addElement(this.goLastTextField);
					itemsVector.addElement(UiDraw.makeListBox(row, this.deviceWidth,
							this.itemHeight, this.colors[2], this.noValue, "n",
							"", ""));

					UiDraw.addDefaultRow(itemsVector, 1, this.colors[2],
							this.deviceWidth);
					((Hashtable) this.pages.elementAt(pageIndex)).put("A", "y");

				}
			}

			// ==============================cre=============================
			if (procName.equals("cre")) {
				JsonElement json_elem = (JsonElement) jsonArr.get(0);
				// The image bytes follow this body in the stream. A size of 0 means no image, and
				// fillPage then shows a reload link instead.
				Image image = readImage(dataStream, Integer.parseInt(json_elem.get("size").toString()));
				fillPage((Hashtable) this.pages.elementAt(pageIndex), json_elem.get(
						"title").toString(), json_elem.get("context").toString(),
						json_elem.get("url").toString(), image);
				((Hashtable) this.pages.elementAt(pageIndex)).put("A", "y"); // retrieved
			}

			// ==============================qgi=============================
			if (procName.equals("qgi")) {
				JsonElement json_elem = (JsonElement) jsonArr.get(0);
				Vector lines = new Vector();
				lines.addElement(json_elem.getString("context"));

				// The game picture follows the body; the dialog's left button "&" opens the url
				// given in the reply.
				Image gameImage = readImage(dataStream, Integer
						.parseInt(json_elem.get("size").toString()));

				dialog = makeDialog("3", json_elem.getString("title"),
						this.languages.elementAt(22).toString(), "&",
						this.languages.elementAt(8).toString(), "^", lines, gameImage,
						0, json_elem.getString("url"));

			}
		} catch (Exception e) {
			// Only a failure on the selected page is reported to the caller; a failed prefetch
			// leaves the result untouched.
			rtn = (pageIndex == this.selectedPage) ? -1 : rtn;
			e.printStackTrace();
		}

		return rtn;
	}

	/**
	 * Sends one request with retries and returns fetchData's code, 0 or above meaning success. The
	 * first request of the process is replaced by the welcome dialog and returns -1 without any
	 * network access. Accepting that dialog activates the selected item again, which normally
	 * repeats the request. A -902 result is retried once. A -106 result while secure is off turns
	 * secure on for good and retries.
	 */
	private int communicate(String url, String outData) {
		int rtn;
		if (showWelcome()) {
			rtn = -1;
		} else {
			rtn = fetchData(url, outData);

			if (rtn == -902) {
				rtn = fetchData(url, outData);
			}

			if (rtn == -106 && !secure) {
				secure = true;
				rtn = fetchData(url, outData);
			}
		}

		return rtn;
	}

	/**
	 * Parses a reply body. It holds a UTF header with a JSON array of one entry per requested
	 * procedure (q name, r result code, d message), followed by one UTF body per entry in the same
	 * order. Returns -1 for missing data, a parse error, or a failed or empty entry for the
	 * selected page, whose message is then shown. Otherwise it returns the result of
	 * processResponse. Errors for other pages are ignored, so prefetches fail quietly.
	 */
	private int getData(byte data[]) {
		int rtn = 0;

		if (data == null) {
			rtn = -1;
		} else {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);

				String header = dis.readUTF();

				JsonArray jsonArr = new JsonArray(header);
				for (int i = 0; i < jsonArr.size(); i++) {
					JsonElement json_elem = (JsonElement) jsonArr.get(i);
					String procName = json_elem.getString("q");
					String outMessage = json_elem.getString("d");
					int index = this.indexOfPage(procName);

					int response_code = Integer.parseInt(json_elem.getString("r"));
					// The body is read even for failed entries so that the next entry's body lines
					// up.
					String responseJson = dis.readUTF();
					if (response_code < 0) {
						if (index == -1) {
							// A failed rating has no page of its own, but its message is still
							// shown.
							if (procName.equals("doscore")) {
								this.alertMessage = outMessage;
							}

						} else {
							if (index == this.selectedPage) {
								this.alertMessage = outMessage;
								rtn = -1;
							}
						}

					} else {
						if ((responseJson == null)
								|| (responseJson.equals("null"))) {
							if (index == this.selectedPage) {
								this.alertMessage = this.languages
										.elementAt(19).toString();
								rtn = -1;
							}

						} else {
							rtn = processResponse(responseJson, rtn, index,
									procName, dis);
						}
					}

				}

			} catch (Exception ex) {
				rtn = -1;
			}
		}

		return rtn;
	}

	/**
	 * Returns the page's own url, or baseUrl plus servicePath when that url is empty. buildPages
	 * gives every page an empty url, so all requests go to that base address.
	 */
	private String getPageUrl(int page_id) {
		String url = ((Hashtable) this.pages.elementAt(page_id)).get("p")
				.toString();

		if (url == null || url.equals("")) {
			return this.baseUrl + this.servicePath;
		} else {
			return url;
		}
	}

	/**
	 * Appends the common query fields to param and returns it. keytext lists the procedures the
	 * server should answer, joined by ':'. It starts with userinfo when logging in with name and
	 * password, then procName, then every unloaded prefetch page whose login need is met. Example:
	 * with name and password set but no session, procName loadscore and an unloaded prefetch gc
	 * page, keytext is userinfo:loadscore:gc. getData matches each reply entry back to its page.
	 */
	private StringBuffer appendBasicInfo(StringBuffer param, String procName,
			String gameCode) {
		String keyText = "";
		param.append("locale=" + (getSetting("locale")));
		param.append("&gameCode=" + gameCode);
		param.append("&cp=" + this.CPID);
		param.append("&ua=" + this.userAgent);
		param.append("&rop=" + this.recordsPerPage);

		// Credentials are sent only while both name and password are non-empty; once logged in,
		// the session key replaces them.
		if (!"".equals(this.username) && !"".equals(this.password)) {
			if (this.sessionKey != null && (!this.sessionKey.equals(""))) {
				param.append("&key=" + this.sessionKey);

			} else {
				param.append("&u=" + urlEncode(this.username, "UTF-8"));
				param.append("&p=" + urlEncode(this.password, "UTF-8"));
				keyText = "userinfo";
			}
		}

		if (procName != null && !"".equals(procName)) {
			if ("".equals(keyText)) {
				keyText = procName;
			} else {
				keyText = keyText + ":" + procName;
			}
		}

		// also request every unloaded page that wants to be prefetched
		for (int i = 0; i < this.pages.size(); i++) {
			if (((Hashtable) this.pages.elementAt(i)).get("A") == "n") {
				// The page being requested is skipped so its name is not listed twice.
				if (procName != ((Hashtable) this.pages.elementAt(i)).get("G")) {
					if (((Hashtable) this.pages.elementAt(i)).get("E") == "y") {
						// A page that needs login is prefetched only when both credentials are
						// present.
						if (!("".equals(this.username) || ("".equals(this.password)))
								|| ((Hashtable) this.pages.elementAt(i))
										.get("D") != "y") {
							String pageProc = ((Hashtable) this.pages.elementAt(i))
									.get("G").toString();
							if ("".equals(keyText)) {
								keyText = keyText + pageProc;
							} else {
								keyText = keyText + ":" + pageProc;
							}

						}
					}
				}
			}
		}
		param.append("&keytext=" + keyText);

		return param;
	}

	/**
	 * Creates an empty page record whose one-letter keys are read throughout the class. F is the
	 * caption and G the procedure name. A is "y" when the content needs no fetch or has been
	 * loaded, and B is "y" while the page is unfolded. C is "y" if the page can never be folded, D
	 * is "y" if it needs login, E is "y" to prefetch it with other requests, and p is its url.
	 * Rows are added later under "c".
	 */
	private static Hashtable makeItem(String title, String procName,
			String isLocal, String isOpen, String isFixed,
			String needLogin, String prefetch, String url) {
		Hashtable item = new Hashtable();

		item.put("F", title);
		item.put("G", procName);
		item.put("A", isLocal);
		item.put("B", isOpen);
		item.put("C", isFixed);
		item.put("D", needLogin);
		item.put("E", prefetch);
		item.put("p", url);

		return item;
	}

	/**
	 * Creates the dialog record drawn by drawDialog and read by the key and pointer handlers. a is
	 * "3" for a dialog with buttons, s is the title, g and h the left label and action, e and f
	 * the right label and action. c holds the paragraphs, o an optional image and p a url for the
	 * "&" action. q (content height, written by drawDialog) and m (scroll offset, 0 or negative)
	 * start at 0.
	 */
	private static Hashtable makeDialog(String hasMenu, String title,
			String left, String leftAct, String right, String rightAct,
			Vector lines, Image image, int yyy, String url) {
		Hashtable d = new Hashtable();

		d.put("a", hasMenu);
		d.put("s", title);
		d.put("e", right);
		d.put("f", rightAct);
		d.put("g", left);
		d.put("h", leftAct);
		d.put("c", lines);
		if (image != null) {
			d.put("o", image);
		}
		d.put("q", new Integer(0));
		d.put("m", new Integer(0));
		d.put("p", url);

		return d;
	}

	/**
	 * Reads exactly imgSize bytes from the stream and decodes them as an image. Returns null for a
	 * size of 0 or less, a short read, or a decoding error. Each read is capped by the bytes still
	 * missing, so once all have arrived the next read asks for 0 bytes, returns 0 and ends the
	 * loop.
	 */
	private static Image readImage(DataInputStream dataStream, int imgSize) {
		Image rtnImg = null;

		if (imgSize <= 0) {
			return rtnImg;
		}

		try {
			byte[] tempBuffer = new byte[256];

			int offset = 0;
			int length = 0;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			while ((length = dataStream.read(tempBuffer, offset,
					Math.min(tempBuffer.length - offset, imgSize - baos.size()))) > 0) {
				baos.write(tempBuffer, offset, length);
				offset += length;
				// The 256-byte buffer is filled from offset and restarts at 0 when full: after
				// reads of 200 and 56 bytes, offset wraps back to 0.
				if (offset >= tempBuffer.length) {
					offset = 0;
				}
			}

			byte[] img_byte = baos.toByteArray();
			if (img_byte.length != (imgSize)) {
				return null;
			}

			rtnImg = Image.createImage(img_byte, 0, img_byte.length);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return rtnImg;
	}

	/**
	 * Builds an unrestricted text box with the two given commands, reporting to commandAction;
	 * callers show it with showAndWait.
	 */
	private TextBox inputText(String initialValue, String title,
			int maxSize, Command sendCmd, Command cancelCmd) {
		TextBox textBox = new TextBox(title, initialValue, maxSize,
				TextField.ANY);
		textBox.addCommand(sendCmd);
		textBox.addCommand(cancelCmd);
		textBox.setCommandListener(this);
		return textBox;
	}

	/**
	 * Parses /snsInfo.ini line by line, splitting on CRLF. After a line containing [Settings],
	 * lines are key=value pairs split at the first '='. column entries are kept in order as page
	 * definitions; other keys go into defaultSettings, where a repeated key keeps its last value.
	 * Lines after [Language] are stored in order as UI texts. Lines before any section, empty
	 * lines and Settings lines without '=' are ignored, and a read failure leaves everything
	 * empty.
	 */
	private void loadIni() {
		// to load description
		this.defaultSettings = new Hashtable();
		this.languages = new Vector();
		this.columnSettings = new Vector();

		try {
			// load txt file
			String lines[] = SnsUtil.split(SnsUtil.readTxt("/snsInfo.ini"), "\r\n");

			String section = "";
			String line = "";
			for (int i = 0; i < lines.length; i++) {
				line = lines[i];

				if (line == null || line.equals("")) {
					continue;
				}

				if (line.indexOf("[Settings]") >= 0) {
					section = "Setting";
					continue;
				} else if (line.indexOf("[Language]") >= 0) {
					section = "Language";
					continue;
				}

				if (section.equals("Setting")) {
					String key = "";
					String value = "";

					int idx = line.indexOf("=");
					if (idx >= 0) {
						key = line.substring(0, idx);
						value = line.substring(idx + 1, line.length());

						if (key.equals("column")) {
							this.columnSettings.addElement(value);
						} else {
							this.defaultSettings.put(key, value);
						}

					}

				} else if (section.equals("Language")) {

					this.languages.addElement(line);
				}
			}

		} catch (Exception e) {
		}
		// The request base address comes from the key1 setting, passed through SnsUtil.decode.
		if (!(getSetting("key1").equals(""))) {
			this.baseUrl = SnsUtil.decode("YOUR_KEY", getSetting("key1"));
		}
		// showMsg=n turns off the welcome dialog before the first request.
		if (getSetting("showMsg").equals("n")) {
			isVirgin = "n";
		}
		// Style
		this.colors = new int[10];

		// The colors setting must list exactly ten comma-separated integers; otherwise every
		// colour stays 0. In this class, 0 fills the background, 1 is text, 2 dividers, 3 content
		// rows, 4 folded headers, 5 selection, 6 links and open headers, 7 the soft-key bar and
		// dialog frame, and 8 the scroll arrows.
		if (!getSetting("colors").equals("")) {
			String color[] = SnsUtil.split(getSetting("colors"), ",");
			if (color.length == 10) {
				for (int i = 0; i < color.length; i++) {
					this.colors[i] = Integer.parseInt(color[i]);
				}
			}
		}

	}

	/**
	 * Sleeps without passing interruption on; both loops call it between frames.
	 */
	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs a dialog-button or soft-key action code. u opens the reply text box for a comment
	 * thread (mode 8). & opens the dialog's url, or the soft-key url when no dialog is open (mode
	 * 6). v closes the dialog and activates the selected item again, ^ and @ only close it, and !
	 * also ends the panel. Marking the touch as consumed keeps pointerPressed and pointerReleased
	 * from treating the same tap as a page tap.
	 */
	private void runAction(String action) {
		this.oldY = -1;
		// touch event has been processed, don't touch it anymore.
		this.touchFlag = "y";

		if (action == "u") {
			this.textBox = inputText("",
					this.languages.elementAt(20).toString()
							+ this.languages.elementAt(15).toString(), 100,
					this.cmd_confirm, this.cmd_cancel);
			this.mode = 8;
			dialog = null;
		} else if (action == "&") {
			if (dialog != null) {
				// Read before dialog is cleared below.
				this.openURL = dialog.get("p").toString();
			} else {
				this.openURL = softkeys.get("p").toString();
			}
			this.mode = 6;
			dialog = null;
		} else if (action == "v") {
			this.state = 3;
			dialog = null;
		} else if (action == "^") {
			dialog = null;
		} else if (action == "!") {
			dialog = null;
			isGoing = false;
		} else if (action == "@") {
			dialog = null;
		}

	}

	/**
	 * Rebuilds all rows of the login page. With a session key, it shows the user name and a masked
	 * password with a show/hide toggle. Without one, it shows editable name and password fields,
	 * plus a login link (action w) when no name is known. Labels are right-aligned to labelWidth.
	 */
	private void makeLoginTextField(Hashtable loginPage) {
		Vector itemsVector = new Vector();

		if (this.sessionKey != null && !this.sessionKey.equals("")) {
			Vector row = null;

			row = new Vector();
			row.addElement(UiDraw.makeTextField("n", getSetting("idName") + "："
					+ this.username, this.labelWidth
					- UiDraw.plainFont.stringWidth(getSetting("idName") + ":"), "", "",
					UiDraw.ALIGN_CENTER, "", UiDraw.plainFont, this.colors[1],
					this.noValue, this.noValue, UiDraw.ALIGN_START, 0));
			itemsVector.addElement(UiDraw.makeListBox(row, this.deviceWidth,
					this.itemHeight + 3, this.colors[2], this.noValue, "n", "",
					""));

			row = new Vector();
			this.passwordTextLabel = UiDraw.makeTextField("n",
					this.languages.elementAt(9).toString() + "："
							+ maskedPassword, this.labelWidth
							- UiDraw.plainFont.stringWidth(this.languages
									.elementAt(9).toString()
									+ ":"), "", "",
					UiDraw.ALIGN_CENTER, "", UiDraw.plainFont, this.colors[1],
					this.noValue, this.noValue, UiDraw.ALIGN_START, 0);
			row.addElement(this.passwordTextLabel);
			// The toggle sits 12 px past the end of the clear-text password, so it stays in place
			// when the text is revealed.
			this.seeCleartextTextField.put("d", new Integer(
					this.labelWidth
							+ UiDraw.plainFont.stringWidth(this.password) + 12));
			row.addElement(this.seeCleartextTextField);

			itemsVector.addElement(UiDraw.makeListBox(row, this.deviceWidth,
					this.itemHeight + 3, this.colors[2], this.noValue, "n", "",
					""));
		} else {

			Vector row = new Vector();

			// Fields are as wide as a 12-character sample, shrunk to fit. With labelWidth 100, a
			// 90 px sample and a 176 px screen, the width becomes 73.
			int fieldWidth = UiDraw.plainFont.stringWidth("ABCDEABCDEAB");
			if (fieldWidth + this.labelWidth > this.deviceWidth) {
				fieldWidth = this.deviceWidth - this.labelWidth - 3;
			}

			this.usernameTextField = UiDraw.makeStyledText("y", this.username,
					this.labelWidth + 6, "n", "", UiDraw.ALIGN_CENTER,
					"userName", UiDraw.plainFont, this.colors[1],
					this.colors[0], this.colors[1], fieldWidth,
					this.itemHeight, 12, "y");

			row.addElement(UiDraw.makeTextField("n", getSetting("idName") + "：",
					this.labelWidth
					- UiDraw.plainFont.stringWidth(getSetting("idName") + ":"), "", "",
					UiDraw.ALIGN_CENTER, "", UiDraw.plainFont, this.colors[1],
					this.noValue, this.noValue, UiDraw.ALIGN_START, 0));
			row.addElement(this.usernameTextField);
			itemsVector.addElement(UiDraw.makeListBox(row, this.deviceWidth,
					this.itemHeight + 3, this.colors[2], this.noValue, "n", "",
					""));

			row = new Vector();
			row.addElement(UiDraw.makeTextField("n",
					this.languages.elementAt(9).toString() + "：", this.labelWidth
							- UiDraw.plainFont.stringWidth(this.languages
									.elementAt(9).toString()
									+ ":"), "", "",
					UiDraw.ALIGN_CENTER, "", UiDraw.plainFont, this.colors[1],
					this.noValue, this.noValue, UiDraw.ALIGN_START, 0));

			this.passwordTextField = UiDraw.makeStyledText("y", this.password,
					this.labelWidth + 6, "n", "", "h", "password",
					UiDraw.plainFont, this.colors[1], this.colors[0], this.colors[1], fieldWidth,
					this.itemHeight, 20, "n");
			row.addElement(this.passwordTextField);
			itemsVector.addElement(UiDraw.makeListBox(row, this.deviceWidth,
					this.itemHeight + 3, this.colors[2], this.noValue, "n", "",
					""));
			// Shown only when no user name is stored; activating it starts the login flow in mode
			// 9.
			if (this.username == null || this.username.equals("")) {
				row = new Vector();
				row.addElement(UiDraw.makeTextField("y",
						this.languages.elementAt(10).toString()
								+ getSetting("idName"), 5, "w", "",
						UiDraw.ALIGN_CENTER, "", UiDraw.plainFont, this.colors[6],
						this.noValue, this.noValue, UiDraw.ALIGN_START, 0));
				itemsVector.addElement(UiDraw.makeListBox(row, this.deviceWidth,
						this.itemHeight, this.colors[2],
						this.noValue, "n", "", ""));
			}

		}
		UiDraw.addDefaultRow(itemsVector, 1, this.colors[2], this.deviceWidth);
		loginPage.put("c", itemsVector);
	}

	/**
	 * Sets a row's fill colour and the text colour of its first element. It is used on a page's
	 * header row (row 1) to show the page as open or folded.
	 */
	private static void setRowColors(Hashtable row, int fillColor,
			int textColor) {
		row.put("k", new Integer(fillColor));
		((Hashtable) ((Vector) row.get("c")).elementAt(0)).put("j",
				new Integer(textColor));

	}

	/**
	 * drawPage calls this for each visible row and each selectable element it draws, passing the
	 * element (or null) and its screen rectangle. In state 5 it records selectable elements and
	 * their bounds. Otherwise it applies the pending navigation: DOWN and UP move to the next or
	 * previous recorded item, or scroll one row at the ends. FIRE, RIGHT or LEFT on the selected
	 * element runs its action code from "e", mostly by setting mode. It then sets state to 4
	 * (rebuild) or -1 (idle).
	 */
	private void updateSelection(Hashtable item, int pageId, int itemY,
			int itemH, int itemX, int itemW) {
		if (this.items == null)
			return;
		if (this.state == 5 && (item != null)) {
			this.items.addElement(item);
			this.itemRects.addElement(UiDraw.makeBounds(itemX, itemY, itemW, itemH));
			// there are no selectable items on screen
		} else if (this.items.size() == 0) {
			if (item == null) {
				// refresh scroll offset when hit top or bottom of pane
				if (this.state == 1) {
					// Scrolls down only while content extends below the view. With canvasHeight
					// 500, scrollY -300, a 240 px screen and a 20 px bar, 200 > 220 is false, so
					// the list stays put.
					if (this.canvasHeight + this.scrollY > this.deviceHeight
							- this.toolbarHeight) {
						this.scrollY = this.scrollY - this.itemHeight;
					}
					this.state = 4;
				}
				if (this.state == 2) {
					if (this.scrollY < 0) {
						this.scrollY = this.scrollY + this.itemHeight;
					}
					this.state = 4;
				}
			}
		} else {
			if (this.selectedItem == null && this.items != null
					&& this.items.size() > 0) {
				this.selectedItem = (Hashtable) this.items.elementAt(0);
			}
			// Records which page holds the selected item, since keyPressed cleared selectedPage
			// before this paint.
			if (this.selectedItem == item) {
				this.selectedPage = pageId;
			}

			int index = -1;
			// Navigation is ignored for 50 ms after a key press.
			if (System.currentTimeMillis() - this.lastKeyTime >= 50) {

				if (this.state == 1) {
					index = this.itemIndex();
					if (index < this.items.size() - 1) {
						this.selectedItem = (Hashtable) this.items
								.elementAt(index + 1);
						this.state = 4;
					}
					if (index == (this.items.size() - 1)) {
						if (this.canvasHeight + this.scrollY > this.deviceHeight
								- this.toolbarHeight) {
							this.scrollY = this.scrollY - this.itemHeight;
						}
						this.state = 4;
					}
				} else if (this.state == 2) {
					index = itemIndex();
					if (index == 0) {
						if (this.scrollY < 0) {
							this.scrollY = this.scrollY + this.itemHeight;
						}
						this.state = 4;
					}

					if (index > 0) {
						this.selectedItem = (Hashtable) this.items
								.elementAt(index - 1);
						this.state = 4;
					}
				} else if (this.selectedItem == item
						&& (this.state == 3 || this.state == 6 || this.state == 7)) {

					String action = this.selectedItem.get("e").toString();

					// RIGHT and LEFT only open and fold page headers. On any other item they
					// become DOWN and UP, which the next call applies.
					if (action != "m") {
						if (this.state == 6) {
							this.state = 1;
							return;
						} else if (this.state == 7) {
							this.state = 2;
							return;
						}
					}

					// Page header: FIRE or LEFT folds an open page at once, while FIRE or RIGHT on
					// a folded page asks the worker (mode 1) to load and open it.
					if (action == "m") {
						Hashtable currentItem = (Hashtable) this.pages
								.elementAt(pageId);
						if (currentItem.get("B") == "y"
								&& (this.state == 3 || this.state == 7)) {

							currentItem.put("B", "n");
							setRowColors((Hashtable) ((Vector) currentItem
									.get("c")).elementAt(1), this.colors[4],
									this.colors[1]);
							this.state = 4;

						} else if (currentItem.get("B") == "n"
								&& (this.state == 3 || this.state == 6)) {
							this.mode = 1;
							this.state = -1;
						}
					} else if (action == "n") {
						// Type "3" elements are edited in a box preset with their text, using
						// their own "s" as the title and "n" as the size limit. The worker copies
						// the result back on OK.
						if (this.selectedItem.get("a") == "3") {
							this.textBox = inputText(this.selectedItem
									.get("c").toString(), this.selectedItem
									.get("s").toString(), Integer
									.parseInt(this.selectedItem.get("n")
											.toString()), this.cmd_ok,
									this.cmd_cancel);
						} else if (this.selectedItem == this.moreTextField) {
							this.textBox = inputText("", this.selectedItem.get(
									"s").toString(), 100, this.cmd_confirm,
									this.cmd_cancel);
						}
						this.state = -1;
						this.mode = 2;

					} else if (action == "o") {
						// Swaps the password label between clear text and the mask, and flips the
						// toggle's text and its "f" flag.
						if (this.selectedItem.get("f") == "n") {
							this.passwordTextLabel.put("c",
									this.languages.elementAt(9).toString() + "："
											+ this.password);
							this.seeCleartextTextField.put("c", "（"
									+ this.languages.elementAt(2) + "）");
							this.seeCleartextTextField.put("f", "y");
						} else {
							this.passwordTextLabel.put("c",
									this.languages.elementAt(9).toString() + "："
											+ maskedPassword);
							this.seeCleartextTextField.put("c", "（"
									+ this.languages.elementAt(1) + "）");
							this.seeCleartextTextField.put("f", "n");
						}

						this.state = -1;

					} else if (action == "p") {
						this.mode = 3;
						this.state = -1;
					} else if (action == "q") {
						this.mode = 4;
						this.state = -1;
					} else if (action == "r") {
						// Shows the element's "s" text, the plog description, as an alert.
						this.alertMessage = this.selectedItem.get("s")
								.toString();
						this.state = -1;
					} else if (action == "s") {
						this.mode = 5;
						this.state = -1;
					} else if (action == "&") {
						this.openURL = this.selectedItem.get("f").toString();
						this.mode = 6;
						this.state = -1;
					} else if (action == "t") {
						this.mode = 7;
						this.state = -1;
					} else if (action == "w") {
						// login
						this.mode = 9;
						this.state = -1;
					}
				}
			}
		}
	}

	/**
	 * Replaces the content rows of a cre-style page. It adds an image, or a link that reloads cre
	 * when there is none, then a title link, the text wrapped to the screen width minus 8 px, and
	 * a closing link. Both links open url through mode 6. The header row is painted in the open
	 * style.
	 */
	private void fillPage(Hashtable pageItem, String title,
			String text, String url, Image image) {

		Vector itemsVector = (Vector) pageItem.get("c");

		setRowColors((Hashtable) itemsVector.elementAt(1), this.colors[6], this.colors[0]);

		while (itemsVector.size() > 3) {
			itemsVector.removeElementAt(3);
		}

		Vector row = new Vector();

		if (image != null) {
			row.addElement(UiDraw.makeImageItem("n", image, 5, "", "", UiDraw.ALIGN_CENTER, "",
					this.noValue));
			itemsVector.addElement(UiDraw.makeListBox(row, this.deviceWidth, image
					.getHeight(), this.colors[3], this.noValue, "n", "", ""));
		} else {
			row.addElement(UiDraw.makeTextField("y", this.languages.elementAt(12)
					.toString(), 5, "q", "cre", UiDraw.ALIGN_CENTER, "",
					UiDraw.underlinedFont, this.colors[6], this.noValue,
					this.noValue, UiDraw.ALIGN_START, 0));
			itemsVector.addElement(UiDraw.makeListBox(row, this.deviceWidth,
					this.itemHeight, this.colors[3], this.noValue, "n", "", ""));
		}

		Hashtable titleLink = UiDraw.makeTextField("y", title, 5, "&", url, UiDraw.ALIGN_CENTER,
				"", UiDraw.underlinedFont, this.colors[6], this.noValue,
				this.noValue, UiDraw.ALIGN_START, 0);

		// If this page is the one being viewed, select the title link and scroll up past the image
		// so the link stays in view. An image 50 px high with 18 px rows moves 2*18 + 18 = 54 px.
		if (this.selectedPage == indexOfPage("cre")) {
			this.selectedItem = titleLink;
			if (image != null) {
				this.scrollY = this.scrollY - (image.getHeight() / itemHeight)
						* itemHeight;
			}
			this.scrollY = this.scrollY - this.itemHeight;
		}

		row = new Vector();
		row.addElement(titleLink);
		itemsVector.addElement(UiDraw.makeListBox(row, this.deviceWidth,
				this.itemHeight, this.colors[3], this.noValue, "n", "", ""));

		String lines[] = split(text, UiDraw.plainFont, this.deviceWidth - 8);

		for (int i = 0; i < lines.length; i++) {
			row = new Vector();
			row.addElement(UiDraw.makeTextField("n", lines[i], 5, "", "",
					UiDraw.ALIGN_CENTER, "", UiDraw.plainFont, this.colors[1],
					this.noValue, this.noValue, UiDraw.ALIGN_START, 0));
			itemsVector.addElement(UiDraw.makeListBox(row, this.deviceWidth,
					this.itemHeight, this.colors[3], this.noValue, "n", "", ""));
		}

		row = new Vector();
		row.addElement(UiDraw.makeTextField("y", this.languages.elementAt(13).toString(),
				5, "&", url, UiDraw.ALIGN_CENTER, "", UiDraw.underlinedFont,
				this.colors[6], this.noValue, this.noValue,
				UiDraw.ALIGN_START, 0));
		itemsVector.addElement(UiDraw.makeListBox(row, this.deviceWidth,
				this.itemHeight, this.colors[3], this.noValue, "n", "", ""));

		pageItem.put("c", itemsVector);
	}

	/**
	 * Shows the screen and blocks the calling worker thread, polling every 60 ms, until
	 * commandAction clears isWaitingCommand; then restores the screen that was shown before. It
	 * must not run on the UI thread, which has to deliver the command.
	 */
	private void showAndWait(Displayable screen) {
		Display display = Display.getDisplay(this.midlet);
		Displayable previous = display.getCurrent();
		this.isWaitingCommand = true;
		display.setCurrent(screen);

		// wait until commandAction releases us
		while (this.isWaitingCommand) {
			sleep(60);
		}
		display.setCurrent(previous);
	}

	/**
	 * Draws the current dialog centred: a frame, a title bar, a button bar with the left and right
	 * labels centred in their halves, and the content. The content is the optional image, then
	 * each paragraph wrapped to dialogWidth - 5 with one row per line, a 1 px separator and a 3 px
	 * gap, all shifted by the scroll offset m. The total content height is stored under q for the
	 * scroll limits.
	 */
	private void drawDialog(Graphics g) {
		g.setClip((this.deviceWidth - dialogWidth) / 2 - 2, (this.deviceHeight - dialogHeight) / 2 - 2, dialogWidth + 4, dialogHeight + 4);
		g.setColor(this.colors[7]);
		g.fillRect((this.deviceWidth - dialogWidth) / 2 - 2, (this.deviceHeight - dialogHeight) / 2 - 2, dialogWidth + 4, dialogHeight + 4);
		g.setColor(this.colors[0]);
		g.drawRect((this.deviceWidth - dialogWidth) / 2, (this.deviceHeight - dialogHeight) / 2, dialogWidth - 1, this.toolbarHeight);
		g.drawRect((this.deviceWidth - dialogWidth) / 2, (this.deviceHeight - dialogHeight) / 2 + dialogHeight - this.toolbarHeight - 1, dialogWidth - 1, this.toolbarHeight);
		g.drawRect((this.deviceWidth - dialogWidth) / 2, (this.deviceHeight - dialogHeight) / 2 + dialogHeight - this.toolbarHeight - 1, dialogWidth / 2, this.toolbarHeight);
		g.setColor(this.colors[2]);
		g.fillRect((this.deviceWidth - dialogWidth) / 2, (this.deviceHeight - dialogHeight) / 2 + this.toolbarHeight + 2, dialogWidth, dialogHeight - this.toolbarHeight * 2 - 4);

		// soft key labels
		g.setFont(UiDraw.boldFont);
		g.drawString(dialog.get("g").toString(), (this.deviceWidth - dialogWidth) / 2 + (dialogWidth / 2 - UiDraw.boldFont.stringWidth(dialog.get("g").toString())) / 2, (this.deviceHeight - dialogHeight) / 2 + dialogHeight - this.toolbarHeight - 1 + (this.toolbarHeight - UiDraw.boldFont.getHeight()) / 2, 0);

		g.drawString(dialog.get("e").toString(), (this.deviceWidth - dialogWidth) / 2 + (dialogWidth / 2 - UiDraw.boldFont.stringWidth(dialog.get("e").toString())) / 2 + dialogWidth / 2, (this.deviceHeight - dialogHeight) / 2 + dialogHeight - this.toolbarHeight - 1 + (this.toolbarHeight - UiDraw.boldFont.getHeight()) / 2, 0);

		// A title too wide for the bar is left-aligned 3 px in and clipped instead of centred.
		int titleX = (UiDraw.boldFont.stringWidth(dialog.get("s").toString()) < (dialogWidth - 4)) ? ((this.deviceWidth - dialogWidth) / 2 + (dialogWidth - UiDraw.boldFont.stringWidth(dialog.get("s").toString())) / 2) : ((this.deviceWidth - dialogWidth) / 2 + 3);
		// Title
		g.setClip((this.deviceWidth - dialogWidth) / 2 + 2, (this.deviceHeight - dialogHeight) / 2, dialogWidth - 4, this.toolbarHeight);
		g.drawString(dialog.get("s").toString(), titleX, (this.deviceHeight - dialogHeight) / 2 + (this.toolbarHeight - UiDraw.boldFont.getHeight()) / 2, 0);

		// Content
		g.setClip((this.deviceWidth - dialogWidth) / 2, (this.deviceHeight - dialogHeight) / 2 + this.toolbarHeight + 2, dialogWidth, dialogHeight - this.toolbarHeight * 2 - 4);
		int scroll = Integer.parseInt(dialog.get("m").toString());
		g.setFont(UiDraw.plainFont);

		int contentHeight = 0;
		if (dialog.get("o") != null) {
			g.drawImage((Image) dialog.get("o"), 2 + (this.deviceWidth - dialogWidth) / 2, scroll + (this.deviceHeight - dialogHeight) / 2 + this.toolbarHeight + 2, 0);
			contentHeight = ((Image) dialog.get("o")).getHeight() + 2;
		}

		Vector paragraphs = (Vector) dialog.get("c");
		for (int i = 0; i < paragraphs.size(); i++) {
			String lines[] = split(paragraphs.elementAt(i).toString(),
					UiDraw.plainFont, dialogWidth - 5);

			g.setColor(this.colors[1]);
			for (int j = 0; j < lines.length; j++) {
				// A line is drawn only if its top lies inside the dialog. Every line still adds
				// its height, so later lines keep their place.
				if (scroll + (this.deviceHeight - dialogHeight) / 2
						+ this.toolbarHeight + 2 + contentHeight > (this.deviceHeight - dialogHeight)
						/ 2) {
					if (scroll + (this.deviceHeight - dialogHeight) / 2
							+ this.toolbarHeight + 2 + contentHeight < (this.deviceHeight - dialogHeight)
							/ 2
							+ dialogHeight) {
						g.drawString(lines[j], 2
								+ (this.deviceWidth - dialogWidth) / 2, scroll
								+ (this.deviceHeight - dialogHeight) / 2
								+ this.toolbarHeight + 2
								+ (this.itemHeight - UiDraw.plainFont.getHeight())
								/ 2 + contentHeight, 0);
					}
				}
				contentHeight += this.itemHeight;
			}
			if (scroll + (this.deviceHeight - dialogHeight) / 2 + this.toolbarHeight + 2 + contentHeight > (this.deviceHeight - dialogHeight) / 2) {
				if (scroll + (this.deviceHeight - dialogHeight) / 2 + this.toolbarHeight + 2 + contentHeight < (this.deviceHeight - dialogHeight) / 2 + dialogHeight) {
					g.setColor(this.colors[4]);
					g.fillRect(2 + (this.deviceWidth - dialogWidth) / 2, scroll + (this.deviceHeight - dialogHeight) / 2 + this.toolbarHeight + 2 + contentHeight, dialogWidth - 1, 1);
				}
			}
			contentHeight += 3;
		}
		dialog.put("q", new Integer(contentHeight));
	}

	/**
	 * Draws a message box centred above the soft-key bar. Text is wrapped to three quarters of the
	 * screen width, which is 180 px on a 240 px screen. The box is as wide as the longest line
	 * plus 12 px, with one row per line plus 4 px.
	 */
	private void showAlert(Graphics g, String text) {
		String[] lines = split(text, UiDraw.plainFont, this.deviceWidth / 4 * 3);

		int boxWidth = 0;
		int h = lines.length * this.itemHeight + 4;

		for (int i = 0; i < lines.length; i++) {
			if (boxWidth < UiDraw.plainFont.stringWidth(lines[i])) {
				boxWidth = UiDraw.plainFont.stringWidth(lines[i]);
			}
		}
		boxWidth += 12;

		UiDraw.fillRectIfColor(g, this.colors[1], (this.deviceWidth - boxWidth) / 2, (this.deviceHeight - h - this.toolbarHeight) / 2, boxWidth, h);
		g.setColor(this.colors[0]);
		g.setFont(UiDraw.plainFont);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], 3 + (this.deviceWidth - boxWidth) / 2, 2 + (this.deviceHeight - h - this.toolbarHeight) / 2 + (this.itemHeight - UiDraw.plainFont.getHeight()) / 2 + i * this.itemHeight, 0);
		}
	}

	/**
	 * Draws one page's rows downward from the current canvasOffset, advancing canvasOffset by each
	 * row's height. Rows outside the screen are skipped but still counted, so later pages keep
	 * their positions, and only visible rows reach updateSelection. Rows 0 and 1 (divider and
	 * header) always show; the rest show only while the page is open.
	 */
	private void drawPage(Graphics g, Hashtable page, int pageIndex) {
		Vector itemsVector;
		Vector children;
		int rowHeight, rowWidth, itemColor, borderColor;

		if (page == null) {
			return;
		}
		itemsVector = (Vector) page.get("c");

		if (itemsVector == null) {
			return;
		}
		// folded pages only show their header rows
		int rowCount = 2;

		if (page.get("B") == "y") {
			rowCount = itemsVector.size();
		}

		for (int i = 0; i < rowCount; i++) {
			Hashtable row;

			row = (Hashtable) itemsVector.elementAt(i);
			rowHeight = (Integer.parseInt(row.get("q").toString()));

			// A row is visible if any part of it lies between the top of the screen and the screen
			// height.
			if (this.canvasOffset + this.scrollY < this.deviceHeight && this.canvasOffset + this.scrollY + rowHeight > 0) {
				// current item content
				rowWidth = Integer.parseInt(row.get(
						"r").toString());
				itemColor = Integer.parseInt(row.get("k").toString());
				borderColor = Integer.parseInt(row.get("l").toString());

				// set selected color
				if (this.selectedItem == row) {
					// The selected row uses colour 5, or colour 7 when its page is open.
					itemColor = this.colors[5];
					if (((Hashtable) this.pages.elementAt(pageIndex))
								.get("B") == "y") {
							itemColor = this.colors[7];
					}
				}

				UiDraw.fillRectIfColor(g, itemColor, 0, this.scrollY + this.canvasOffset, rowWidth, rowHeight);
				// draw border
				UiDraw.drawFrame(g, borderColor, 0, this.scrollY + this.canvasOffset, rowWidth, rowHeight);

				updateSelection(
						row.get("b") == "y" ? row : null,
						pageIndex, this.scrollY + this.canvasOffset, rowHeight, 0, this.deviceWidth);

				children = (Vector) (row.get("c"));

				if (children != null) {
					for (int j = 0; j < children.size(); j++) {
						Hashtable element;
						String itemType;

						element = (Hashtable) children.elementAt(j);
						itemType = element.get("a").toString();

						// Image type
						if (itemType == "2") {
							UiDraw.drawImageItem(g, element, rowHeight, this.canvasOffset, this.scrollY);
						}

						if (itemType == "5") {
							UiDraw.drawButton(g, element, rowHeight, this.canvasOffset, this.scrollY);
						}

						if (itemType == "1") {
							Object[] arr = UiDraw.drawLabel(g, element, rowHeight, this.selectedItem, this.canvasOffset, this.scrollY, this.colors);
							if (arr != null) {
								this.updateSelection((Hashtable) arr[0], pageIndex, Integer.parseInt(arr[1].toString()), Integer.parseInt(arr[2].toString()), Integer.parseInt(arr[3].toString()), Integer.parseInt(arr[4].toString()));
							}
						}

						if (itemType == "3") {
							Object[] arr = UiDraw.drawTextField(g, element, rowHeight,
									this.itemHeight, this.selectedItem,
									this.canvasOffset, this.scrollY,
									this.deviceWidth, this.deviceHeight,
									this.colors);
							if (arr != null) {
								this.updateSelection((Hashtable) arr[0], pageIndex, Integer.parseInt(arr[1].toString()), Integer.parseInt(arr[2].toString()), Integer.parseInt(arr[3].toString()), Integer.parseInt(arr[4].toString()));
							}
						}

					}
				}
			}
			this.canvasOffset += rowHeight;
		}
	}

	/**
	 * Asks the platform to open url. platformRequest returns true when the MIDlet has to exit
	 * before the request can be handled, so in that case it exits and stops the loops.
	 */
	private static void openUrl(MIDlet midlet, String url) {
		try {
			if (midlet.platformRequest(url)) {
				midlet.notifyDestroyed();
				isGoing = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Entry point that shows the panel over lastScreen. If isjumpcp is y, it opens cpurl and shows
	 * nothing. Otherwise it starts the worker thread, makes the canvas current, and then loops on
	 * the caller's thread, repainting every 33 ms. It returns only after isGoing turns false.
	 */
	public static void show(MIDlet midlet, Displayable lastScreen, String appId,
			String appKey, String recordsPerPage, int width, int height,
			int reserved1, int reserved2) {
		display = Display.getDisplay(midlet);
		prevScreen = lastScreen;
		// Constructed once; later calls reuse it with its original settings and start a new worker
		// thread.
		if (ui == null) {
			ui = new SnsCanvas(midlet, appId, appKey, recordsPerPage, width,
					height, -6, -7);
		}
		if (ui.getSetting("isjumpcp").toLowerCase().equals("y")) {
			openUrl(midlet, ui.getSetting("cpurl"));
		} else {
			isGoing = true;
			new Thread(ui).start();
			display.setCurrent(ui);
			while (isGoing && repaintEnabled) {
				try {
					ui.repaint();
					ui.serviceRepaints();
				} catch (Exception e) {
				}
				sleep(33L);
			}
		}
	}

	/**
	 * Used by urlEncode to upper-case the hex letters that int2Hex returns.
	 */
	private static boolean isAsciiLetter(char c) {
		return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
	}

	/**
	 * Splits original at '\n' into lineCount strings. With a lineCount of 0 or less, it uses one
	 * more line than there are newlines. Once no newline is left, every remaining slot gets the
	 * rest of the string: "a\nb" with lineCount 3 gives a, b, b.
	 */
	private static String[] split(String original, char separator,
			int lineCount) {
		String[] lines = null;
		String str = original;

		if (lineCount <= 0) {
			int i = 1;
			for (int k = -1; ; ) {
				if ((k = original.indexOf('\n', k + 1)) < 0)
					break;
				i++;
			}

			if (i < 0) {
				lines = new String[1];
				lines[0] = original;
				return lines;
			}

			lineCount = i;
		}

		lines = new String[lineCount];
		int i = 0;
		while (i < lineCount) {
			int location = str.indexOf('\n');
			if (location == -1) {
				lines[i] = str;
			} else {
				lines[i] = str.substring(0, location);
				str = str.substring(location + 1);
			}
			i++;
		}
		return lines;
	}

	/**
	 * Wraps text to maxWidth pixels by breaking before the character that would overflow, counting
	 * the newlines already present. With 6 px characters and maxWidth 20, "abcd" becomes "abc" and
	 * "d". A final newline is added so the last segment ends like the others, and the char split
	 * then returns exactly lineCount lines. Null text or font gives a single diagnostic line.
	 */
	private static String[] split(String original, Font f, int maxWidth) {
		String[] lines = null;
		int lineCount = 0;

		if (original == null || f == null) {
			lines = new String[1];
			lines[0] = "BUG split: " + original;
			return lines;
		}

		StringBuffer buf = new StringBuffer(original);

		char ch[] = original.toCharArray();

		int lineWidth = 0;
		int strLen = ch.length;
		int inserted = 0;

		for (int k = 0; k < strLen; k++) {
			if (ch[k] == '\n') {
				lineCount++;
				lineWidth = 0;
			} else {
				lineWidth += f.charWidth(ch[k]); // current line going to write width
				if (lineWidth > maxWidth) {
					// inserted shifts the index, because each break added to buf moves later
					// characters one place right.
					buf.insert(k + inserted, '\n');
					lineCount++;
					inserted++;
					lineWidth = f.charWidth(ch[k]);
				}
			}
		}

		// take the final segment of the letter
		lineCount++;
		buf.append('\n');

		lines = split(buf.toString(), '\n', lineCount);

		return lines;
	}

	/**
	 * Maps 0 to 15 to a lowercase hex digit; any other value gives the char 0.
	 */
	private static char int2Hex(int value) {
		final char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		if (value >= 16 || value < 0)
			return 0;
		return hex[value];
	}

	/**
	 * Returns the index of the first page whose procedure name equals procName, or -1.
	 */
	private int indexOfPage(String procName) {

		for (int i = 0; i < this.pages.size(); i++) {
			if (((Hashtable) this.pages.elementAt(i)).get("G").equals(procName)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Sends one form-encoded request and returns getData's result on success. Failure codes: -901
	 * when a SecurityException is thrown, -106 for any other exception, and -902 when the content
	 * type does not contain audio/midi. A status outside 200 to 299, or a missing body, gives -5.
	 * communicate retries on -902 and -106.
	 */
	private int fetchData(String url, String data) {
		int rtn = -901;

		Hashtable headers = new Hashtable();
		headers.put("Content-Type", "application/x-www-form-urlencoded");

		HttpClient request = new HttpClient(url, httpMethod, data, headers);

		Hashtable response = null;
		try {
			response = HttpClient.send(request, secure, "");
			String contentType = response.get("contType").toString();

			if (contentType != null) {
				if (contentType.indexOf("audio/midi") < 0) {
					rtn = -902;
					return rtn;
				}
			}

			if (response == null) {
				rtn = -4;
				return rtn;
			}

		} catch (SecurityException ioex) {
			return rtn;
		} catch (Exception ex) {
			rtn = -106;
			return rtn;
		}

		int response_code = Integer.parseInt(response.get("respCode").toString());

		if (response_code >= 200 && response_code <= 299
				&& response.get("data") != null) {
			rtn = getData((byte[]) response.get("data"));
		} else {
			rtn = -5;
		}

		return rtn;
	}

	/**
	 * Recomputes the dialog size for the zoom state: a 240x320 screen gives 180x240 normally and
	 * 236x316 zoomed. The touch that caused the toggle is marked consumed.
	 */
	private void updateUiPositions() {
		this.touchFlag = "y";

		if (this.isZoomMode == "y") {
			this.dialogWidth = this.deviceWidth - 4;
			this.dialogHeight = this.deviceHeight - 4;
		} else {
			this.dialogWidth = this.deviceWidth / 4 * 3;
			this.dialogHeight = this.deviceHeight / 4 * 3;
		}
	}

	/**
	 * Form-encodes s. Marked codes are copied, with a space written as '+'. Every other character
	 * is converted to bytes in enc, falling back to the platform encoding, and written as %XX with
	 * uppercase hex. A surrogate pair is encoded as one unit. s itself is returned when nothing
	 * changed, and a character whose encoding throws is dropped.
	 */
	private static String urlEncode(String s, String enc) {
		boolean needToChange = false;
		boolean wroteUnencodedChar = false;
		int maxBytesPerChar = 10;
		StringBuffer out = new StringBuffer(s.length());
		ByteArrayOutputStream buf = new ByteArrayOutputStream(maxBytesPerChar);
		OutputStreamWriter writer = null;
		try {
			writer = new OutputStreamWriter(buf, enc);
		} catch (UnsupportedEncodingException ex) {
			try {
				writer = new OutputStreamWriter(buf, SnsCanvas.enc);
			} catch (UnsupportedEncodingException ex1) {
			}
		}
		for (int i = 0; i < s.length(); i++) {
			int c = s.charAt(i);
			if (c < 256 && SnsCanvas.safeChars[c]) {
				if (c == ' ') {
					c = '+';
					needToChange = true;
				}
				out.append((char) c);
				wroteUnencodedChar = true;
			} else {
				try {
					// reset the encoder after unencoded characters
					if (wroteUnencodedChar) {
						// A new writer for each run of encoded characters, so no encoder state
						// carries over from before the copied characters.
						writer = new OutputStreamWriter(buf, enc);
						wroteUnencodedChar = false;
					}
					if (writer != null) {
						writer.write(c);
					}
					// keep surrogate pairs together
					if (c >= 0xD800 && c <= 0xDBFF) {
						if ((i + 1) < s.length()) {
							int d = s.charAt(i + 1);
							if (d >= 0xDC00 && d <= 0xDFFF) {
								writer.write(d);
								i++;
							}
						}
					}
					// need to flush writer before using buf
					writer.flush();
				} catch (IOException e) {
					buf.reset();
					continue;
				}
				// Example: byte 0xC3 is -61 as a Java byte. -61 >> 4 & 0xf is 12, giving 'c',
				// which is upper-cased to 'C'; -61 & 0xf is 3, so the output is %C3.
				byte[] ba = buf.toByteArray();
				for (int j = 0; j < ba.length; j++) {
					// output % + two uppercase hex
					out.append('%');
					char ch = int2Hex(ba[j] >> 4 & 0xf);
					if (isAsciiLetter(ch)) {
						ch -= 32;
					}
					out.append(ch);
					ch = int2Hex(ba[j] & 0xf);
					if (isAsciiLetter(ch)) {
						ch -= 32;
					}
					out.append(ch);
				}
				buf.reset();
				needToChange = true;
			}
		}
		return (needToChange ? out.toString() : s);
	}

	/**
	 * Loads a resource image; returns null and prints the error if it cannot be read.
	 */
	private static Image loadImage(String path) {
		Image im = null;
		try {
			im = Image.createImage(path);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return im;
	}

	/**
	 * Creates the page list from columnSettings: the top logo page, the configured pages, then the
	 * bottom version page. Each column value is
	 * caption,proc,isLocal,isOpen,isFixed,needLogin,prefetch, with y/n flags; a proc name outside
	 * the known list leaves the page with an empty one. Every page with a caption gets divider,
	 * header and divider rows. Then the login, cre and dnew pages receive their first content.
	 * columnSettings is cleared at the end, so this can run only once.
	 */
	private void buildPages() {
		// create base pages regarding its description
		Hashtable topItem = makeItem("", "top", "y", "y", "y", "n", "n", "");
		this.pages.addElement(topItem);
		String procName;
		String caption;
		String isLocal;
		String isOpen;
		String isFixed;
		String needLogin;
		String prefetch;
		String url;

		for (int i = 0; i < this.columnSettings.size(); i++) {
			String configStr[] = SnsUtil.split(this.columnSettings.elementAt(i).toString(),
					",");

			// ${G} in a caption becomes appKey.
			caption = SnsUtil.replaceText(configStr[0], "${G}", this.appKey);
			url = "";

			isLocal = "n";
			isOpen = "n";
			isFixed = "n";
			needLogin = "n";
			prefetch = "n";
			procName = "";

			if (configStr[2].equals("y")) {
				isLocal = "y";
			}
			if (configStr[3].equals("y")) {
				isOpen = "y";
			}
			if (configStr[4].equals("y")) {
				isFixed = "y";
			}
			if (configStr[5].equals("y")) {
				needLogin = "y";
			}
			if (configStr[6].equals("y")) {
				prefetch = "y";
			}
			if (configStr[1].equals("login")) {
				procName = "login";
			} else if (configStr[1].equals("loadscore")) {
				procName = "loadscore";
			} else if (configStr[1].equals("gc")) {
				procName = "gc";
			} else if (configStr[1].equals("gameuser")) {
				procName = "gameuser";
			} else if (configStr[1].equals("willplay")) {
				procName = "willplay";
			} else if (configStr[1].equals("playedgame")) {
				procName = "playedgame";
			} else if (configStr[1].equals("hotgame")) {
				procName = "hotgame";
			} else if (configStr[1].equals("plog")) {
				procName = "plog";
			} else if (configStr[1].equals("cre")) {
				procName = "cre";
			} else if (configStr[1].equals("login")) {
				procName = "login";
			} else if (configStr[1].equals("dnew")) {
				procName = "dnew";
			}
			Hashtable page = makeItem(caption, procName, isLocal, isOpen,
					isFixed, needLogin, prefetch, url);
			this.pages.addElement(page);
		}

		for (int i = 0; i < this.pages.size(); i++) {
			Hashtable page = (Hashtable) this.pages.elementAt(i);

			if (!page.get("F").equals("")) {
				Vector itemsVector = new Vector();
				UiDraw.addDefaultRow(itemsVector, 1, this.colors[2], this.deviceWidth);

				Vector row = new Vector();
				row.addElement(UiDraw.makeTextField("n", page.get("F").toString(),
						5, "", "", UiDraw.ALIGN_CENTER, "", UiDraw.boldFont,
						this.colors[1], this.noValue, this.noValue,
						UiDraw.ALIGN_START, 0));

				// Header row, 4 px taller than a normal row. Fixed pages cannot be folded, so
				// their header is not selectable; other headers carry action m.
				itemsVector.addElement(UiDraw.makeListBox(
						row,
						this.deviceWidth,
						this.itemHeight + 4,
						this.colors[4],
						this.noValue,
						(((Hashtable) this.pages.elementAt(i)).get("C") == "y") ? "n"
								: "y", "m", ""));
				UiDraw.addDefaultRow(itemsVector, 1, this.colors[2], this.deviceWidth);

				page.put("c", itemsVector);

			}
		}

		if (indexOfPage("login") != -1) {
			makeLoginTextField((Hashtable) this.pages.elementAt(indexOfPage("login")));
		}

		// top
		Hashtable currentItem = (Hashtable) this.pages.elementAt(indexOfPage("top"));
		Vector row = null;
		Vector itemsVector = new Vector();

		row = new Vector();
		// Top page: a 1 px spacer row, then both logos in one row as high as the taller logo.
		row.addElement(UiDraw.makeLabelItem(UiDraw.ALIGN_CENTER, 0, this.deviceWidth, 1, this.noValue, this.noValue));
		itemsVector.addElement(UiDraw.makeListBox(row, this.deviceWidth, 1,
				this.noValue, this.noValue, "n", "", ""));

		row = new Vector();
		row.addElement(UiDraw.makeImageItem("n", this.logo, 15, "", "", UiDraw.ALIGN_CENTER, "", this.noValue));
		row.addElement(UiDraw.makeImageItem("n", this.pbLogo, this.deviceWidth - 5 - this.pbLogo.getWidth(), "", "", UiDraw.ALIGN_CENTER, "", this.noValue));
		itemsVector.addElement(UiDraw.makeListBox(row, this.deviceWidth, this.logo.getHeight() > this.pbLogo.getHeight() ? this.logo.getHeight() : this.pbLogo.getHeight(), this.noValue, this.noValue, "n", "", ""));
		currentItem.put("c", itemsVector);

		// bottom
		currentItem = makeItem("", "b", "y", "y", "y", "n", "n", "");

		// The bottom page is appended after the configured pages and is always open and fixed.
		itemsVector = new Vector();
		UiDraw.addDefaultRow(itemsVector, 1, this.colors[2], this.deviceWidth);

		row = new Vector();
		row.addElement(UiDraw.makeTextField("n", "v1.3.6", 5, "", "",
				UiDraw.ALIGN_CENTER, "", UiDraw.plainFont, this.colors[1], this.noValue, this.noValue, UiDraw.ALIGN_START, 0));

		itemsVector.addElement(UiDraw.makeListBox(row, this.deviceWidth,
				this.itemHeight, this.colors[2], this.noValue, "n", "", ""));

		currentItem.put("c", itemsVector);
		this.pages.addElement(currentItem);

		// cre
		if (indexOfPage("cre") != -1) {
			// The cre page starts with the title, body and url from the settings and no image.
			fillPage((Hashtable) this.pages.elementAt(indexOfPage("cre")), getSetting("creName"), getSetting("creBody"), getSetting("creUrl"), null);
		}
		if (indexOfPage("dnew") != -1) {
			currentItem = (Hashtable) this.pages.elementAt(indexOfPage("dnew"));
			itemsVector = (Vector) currentItem.get("c");

			// The download row is added after the page's three header rows; its link opens a fixed
			// address through mode 6.
			row = new Vector();
			row.addElement(UiDraw.makeTextField("y", "下载" + this.userAgent + "机型最新客户端", (UiDraw.plainFont.getHeight() / 2), "&", "http://wap.baidu.com", UiDraw.ALIGN_CENTER, "", UiDraw.underlinedFont, this.colors[6], this.noValue, this.noValue, UiDraw.ALIGN_START, 0));

			itemsVector.addElement(UiDraw.makeListBox(row, this.deviceWidth, this.itemHeight + 3, this.colors[3], this.noValue, "n", "", ""));
			currentItem.put("c", itemsVector);
		}

		// Needed only while building.
		this.columnSettings = null;
	}

	/**
	 * Returns the setting's text, or "" when the key is missing, so callers can compare without
	 * null checks.
	 */
	private String getSetting(String key) {
		Object rtn = this.defaultSettings.get(key);
		return rtn == null ? "" : rtn.toString();
	}

	/**
	 * Returns true and shows a message when the name or password is empty. If there is a login
	 * page, it also selects the name field and scrolls to the top so the user lands on it.
	 */
	private boolean loginMissing() {
		if (("".equals(this.username)) || ("".equals(this.password))) {
			if (indexOfPage("login") == -1) {

				this.alertMessage = this.languages.elementAt(27).toString();
			} else {
				this.selectedItem = this.usernameTextField;
				this.state = 4;
				this.scrollY = 0;
				this.alertMessage = this.languages.elementAt(14).toString();
			}
			return true;
		}

		return false;
	}

	/**
	 * Position of selectedItem among the items collected on screen, compared by identity, or -1.
	 */
	private int itemIndex() {
		int rtn = -1;

		if ((this.items == null) || (this.items.size() == 0)) {
			rtn = -1;
		} else {
			int i = 0;

			while (i < this.items.size()) {
				if (this.items.elementAt(i) == this.selectedItem) {
					rtn = i;
					break;
				}
				i++;
			}
		}

		return rtn;
	}

	private boolean showWelcome() {
		boolean rtn = false;

		if (isVirgin == "y") {
			isVirgin = "n";
			Vector s = new Vector();
			String ss[] = SnsUtil.split(this.languages.elementAt(25).toString(), "\\");
			for (int i = 0; i < ss.length; i++) {
				s.addElement(ss[i]);
			}
			dialog = makeDialog("3", this.languages.elementAt(24).toString(),
					this.languages.elementAt(23).toString(), "v", this.languages
							.elementAt(8).toString(), "^", s, null, 0, "");
			rtn = true;
		}
		return rtn;
	}

	/**
	 * Reacts only to the three text box commands on the box being shown: it stores the command and
	 * releases showAndWait.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (d == this.textBox && this.textBox != null
				&& (c == this.cmd_cancel || c == this.cmd_ok
						|| c == this.cmd_confirm)) {
			this.cmd = c;
			this.isWaitingCommand = false;
		}
	}

	/**
	 * Turns key presses into requests while no worker task runs (mode 0). A press first dismisses
	 * any alert. With a dialog up, UP and DOWN scroll it a row, FIRE or the left soft key runs the
	 * left button, the right soft key runs the right one, and # toggles zoom. Otherwise the
	 * direction and FIRE keys set state for the next paint; the left soft key closes the panel and
	 * the right one runs the soft-key action.
	 */
	protected final void keyPressed(int keyCode) {
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception ex) {
		}
		if (action == GAME_A || action == GAME_B) action = 0; // 9 and 10 stand for the soft keys below

		// soft keys are mapped to 9 (left) and 10 (right)
		if (keyCode == this.leftSoftKey) {
			// Soft-key codes override the game action. # and 0 are passed through as their key
			// codes, which no game action uses.
			action = 9;
		} else if (keyCode == this.rightSoftKey) {
			action = 10;
		} else if (keyCode == Canvas.KEY_POUND) {
			action = Canvas.KEY_POUND;
		} else if (keyCode == Canvas.KEY_NUM0) {
			action = Canvas.KEY_NUM0;
		}

		if (this.mode == 0) {
			if (this.alertMessage != null) {

				this.alertMessage = null;
			} else if (dialog != null && dialog.get("a").toString() == "3") {
				int contentHeight = Integer.parseInt(dialog.get("q").toString());
				int scroll = Integer.parseInt(dialog.get("m").toString());

				String rightAction = dialog.get("f").toString();
				String leftAction = dialog.get("h").toString();

				switch (action) {
				// Scrolling up stops at offset 0.
				case UP:
					scroll = scroll < 0 ? scroll + this.itemHeight : scroll;
					scroll = scroll > 0 ? 0 : scroll;
					break;

				case DOWN:
					// DOWN scrolls while content reaches below the visible area. With 18 px rows,
					// a 240 px dialog and a 20 px bar, 200 px of content at scroll 0 scrolls,
					// since 200 > 180.
					if ((scroll + contentHeight) > (this.dialogHeight - this.toolbarHeight * 3)) {
						scroll = scroll - this.itemHeight;
					}
					break;

				case FIRE:
				case 9:
					runAction(leftAction);
					break;

				case 10:
					runAction(rightAction);
					break;

				case Canvas.KEY_POUND:
					this.isZoomMode = (this.isZoomMode == "y") ? "n" : "y";
					updateUiPositions();
					break;

				}
				if (dialog != null) {
					dialog.put("m", new Integer(scroll));
				}

			} else {
				// Cleared so that the next paint records the page of whatever item is selected
				// then.
				this.selectedPage = -1;

				switch (action) {

				case UP:
					state = 2;
					break;
				case LEFT:
					state = 7;
					break;
				case RIGHT:
					state = 6;
					break;
				case DOWN:
					state = 1;
					break;
				case FIRE:
					state = 3;
					break;
				case 9:
					runAction("!");
					break;
				case 10:
					runAction((String) softkeys.get("f"));
					break;
				}
				// Starts the 50 ms gate checked in updateSelection.
				this.lastKeyTime = System.currentTimeMillis();
			}
		}

	}

	/**
	 * Draws one frame and drives selection. In state 4 it drops the collected items and enters
	 * state 5, so drawPage records the visible selectable items; it then goes idle at -1. Pages
	 * are skipped while a zoomed dialog covers the screen. Next come the working spinner while a
	 * task runs, the dialog, any alert, the soft-key bar, and the scroll arrows. Errors are
	 * swallowed so that one bad frame does not stop the repaint loop.
	 */
	protected final void paint(Graphics g) {
		try {
			// reset canvasOffset variable
			this.canvasOffset = 0;
			if (dialog == null || this.isZoomMode == "n") {
				g.setClip(0, 0, this.deviceWidth, this.deviceHeight);
				g.setColor(this.colors[0]);
				g.fillRect(0, 0, this.deviceWidth, this.deviceHeight);

				if (this.items == null || this.state == 4) {
					this.items = new Vector();
					this.itemRects = new Vector();
					this.state = 5;
				}

				// update page related components and coordinates
				if (this.pages != null) {
					for (int i = 0; i < this.pages.size(); i++) {
						drawPage(g, (Hashtable) this.pages.elementAt(i), i);
					}
				}

				if (this.state == 5) {
					this.state = -1;
				}
				// save page content bounds
				this.canvasHeight = this.canvasOffset;

				if (this.mode != 0) {
					// The spinner alternates every 150 ms.
					String spinner = System.currentTimeMillis() % 300 > 150 ? "\\"
							: "/";
					this.showAlert(g, this.languages.elementAt(16).toString() + " " + spinner);
				}
			}

			// draw dialog
			if (dialog != null && dialog.get("a") == "3") {
				this.drawDialog(g);
			}
			// show message
			if (this.alertMessage != null && !this.alertMessage.equals("")) {
				this.showAlert(g, this.alertMessage);
			}
			// draw bottom softkey bar
			g.setColor(this.colors[7]);
			g.fillRect(0, this.deviceHeight - this.toolbarHeight, this.deviceWidth, this.toolbarHeight);

			g.setFont(UiDraw.boldFont);
			g.setColor(this.colors[0]);

			// cancel
			g.drawString(this.languages.elementAt(8).toString(),
					5, this.deviceHeight - this.toolbarHeight + (this.toolbarHeight - UiDraw.plainFont.getHeight()) / 2, 0);

			// right soft key
			g.drawString(softkeys.get("e").toString(),
					this.deviceWidth - 5 - UiDraw.boldFont.stringWidth(softkeys
							.get("e").toString()), this.deviceHeight
							- this.toolbarHeight
							+ (this.toolbarHeight - UiDraw.plainFont.getHeight()) / 2, 0);

			// draw the scroll signs
			int scroll = 0;
			int contentHeight = 0;
			int topSignY = 0;
			int bottomSignY = 0;
			int viewHeight = 0;
			// The list view ends one row above the bottom; a dialog's view is its height minus its
			// two bars.
			if (dialog == null) {
				scroll = this.scrollY;
				contentHeight = this.canvasHeight;
				viewHeight = this.deviceHeight - this.itemHeight;
				topSignY = 0;
				bottomSignY = this.deviceHeight - this.itemHeight - 7;
			} else {
				if (dialog.get("a") != "1") {
					scroll = Integer.parseInt(dialog.get("m")
							.toString());
					contentHeight = Integer.parseInt(dialog.get("q").toString());
					viewHeight = this.dialogHeight - this.toolbarHeight * 2;
					topSignY = (this.deviceHeight - this.dialogHeight)
							/ 2 + this.toolbarHeight;
					bottomSignY = (this.deviceHeight - this.dialogHeight)
							/ 2 + this.dialogHeight - this.toolbarHeight - 7;
				}
			}

			// let the signs bounce
			if (((System.currentTimeMillis()) % 400) > 200) {
				topSignY = topSignY + 6;
				bottomSignY = bottomSignY - 6;
			}

			// Up arrow while scrolled down; down arrow while content reaches past the view.
			// canvasHeight 500 at scroll -200 in a 222 px view shows both.
			if (scroll < 0) {
				g.setColor(this.colors[8]);
				g.fillTriangle(this.deviceWidth / 2, topSignY,
						this.deviceWidth / 2 - 7, topSignY + 7, this.deviceWidth / 2 + 7, topSignY + 7);
				g.setColor(this.colors[6]);
				g.drawLine(this.deviceWidth / 2, topSignY, this.deviceWidth / 2 - 7, topSignY + 7);
				g.drawLine(this.deviceWidth / 2, topSignY, this.deviceWidth / 2 + 7, topSignY + 7);
				g.drawLine(this.deviceWidth / 2 + 7, topSignY + 7, this.deviceWidth / 2 - 7, topSignY + 7);
			}
			if (scroll + contentHeight > viewHeight) {
				g.setColor(this.colors[8]);
				g.fillTriangle(this.deviceWidth / 2 - 7, bottomSignY,
				this.deviceWidth / 2 + 7, bottomSignY, this.deviceWidth / 2, bottomSignY + 7);

				g.setColor(this.colors[6]);
				g.drawLine(this.deviceWidth / 2 - 7, bottomSignY, this.deviceWidth / 2 + 7, bottomSignY);

				g.drawLine(this.deviceWidth / 2 + 7, bottomSignY, this.deviceWidth / 2, bottomSignY + 7);

				g.drawLine(this.deviceWidth / 2 - 7, bottomSignY, this.deviceWidth / 2, bottomSignY + 7);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Scrolls by dragging while idle. In a dialog, dragging down scrolls back toward offset 0, and
	 * dragging up scrolls only while content extends below the visible area. Elsewhere the list
	 * moves twice the finger distance and is clamped, first to at most 0 and then so the content's
	 * bottom is not above the soft-key bar; the item cache is then rebuilt. A larger move marks
	 * the touch consumed, so releasing it selects nothing.
	 */
	public final void pointerDragged(int x, int y) {
		if (this.mode != 0) {
			return;
		}

		this.touchDiff = this.oldY - y;
		if (dialog != null && (dialog.get("a") != null)) {
			if ((this.touchDiff < -2) || (this.touchDiff > 2)) {
				this.touchFlag = "y";

				int contentHeight = Integer.parseInt(dialog.get("q").toString());
				int scroll = Integer.parseInt(dialog.get("m").toString());

				if (this.touchDiff <= 0) {
					scroll = scroll - this.touchDiff;
				} else {
					if (scroll + contentHeight > (this.dialogHeight - this.toolbarHeight * 3)) {
						scroll = scroll - this.touchDiff;
					}
				}

				scroll = scroll > 0 ? 0 : scroll;
				dialog.put("m", new Integer(scroll));
				this.oldY = y;
			}
		} else {
			if ((this.touchDiff < -2) || (this.touchDiff > 2)) {
				this.touchFlag = "y";

				this.scrollY -= this.touchDiff << 1;
				this.oldY = x;
				this.oldY = y;

				if (this.scrollY > 0) {
					this.scrollY = 0;
				}
				if (this.canvasHeight + this.scrollY < this.deviceHeight - this.toolbarHeight) {
					this.scrollY = this.deviceHeight - this.toolbarHeight - this.canvasHeight;
				}

				this.state = 4;
			}
		}
	}

	/**
	 * Starts a touch while idle. A tap dismisses an alert. Inside a dialog, a tap in the button
	 * bar runs the left or right button depending on the screen half, and a tap in the title bar
	 * toggles zoom. If no dialog action took the tap, a tap in the bottom bar closes the panel in
	 * the left third and runs the soft-key action in the right third. Otherwise the touch stays
	 * unconsumed so pointerReleased can select an item.
	 */
	protected final void pointerPressed(int x, int y) {
		this.oldY = y;
		this.touchDiff = 0;

		if (this.mode != 0) {
			return;
		}

		this.touchFlag = "n";

		// Clear the message box
		if (this.alertMessage != null) {
			this.alertMessage = null;
			this.oldY = -1;
			this.touchFlag = "y";
		} else {

			if ((dialog != null)
					&& (dialog.get("a").toString() == "3")
					&& !((x < (this.deviceWidth - this.dialogWidth) / 2)
							|| (x > this.deviceWidth - (this.deviceWidth - this.dialogWidth)
									/ 2)
							|| (y < (this.deviceHeight - this.dialogHeight) / 2) || (y > this.deviceHeight
							- (this.deviceHeight - this.dialogHeight) / 2))) {

				if ((y >= (this.deviceHeight - (this.deviceHeight - this.dialogHeight) / 2
						- this.toolbarHeight))
						&& (x <= this.deviceWidth / 2)) {
					this.runAction(dialog.get("h").toString());
				} else if ((y >= (this.deviceHeight - (this.deviceHeight - this.dialogHeight) / 2
						- this.toolbarHeight))
						&& (x > this.deviceWidth / 2)) {
					this.runAction(dialog.get("f").toString());
				}

				if (y <= ((this.deviceHeight - this.dialogHeight) / 2 + this.toolbarHeight)) {
					this.isZoomMode = (this.isZoomMode == "y") ? "n" : "y";
					this.updateUiPositions();
				}

			}

			if (this.touchFlag != "y") {

				if ((y >= (this.deviceHeight - this.toolbarHeight)) && (x <= this.deviceWidth / 3)) {
					runAction("!");
				} else if ((y >= (this.deviceHeight - this.toolbarHeight))
						&& (x >= (this.deviceWidth - this.deviceWidth / 3))) {
					runAction((String) softkeys.get("f"));
				}

			}
		}
	}

	/**
	 * Completes a tap that was not consumed, while no dialog is open. It finds the first recorded
	 * item rectangle containing the point, selects that item and requests its activation (state 3)
	 * for the next paint.
	 */
	protected final void pointerReleased(int x, int y) {
		if (this.touchFlag == "n" && dialog == null) {
			int found = -1;
			// touch event for items on the page
			if (this.itemRects != null) {
				for (int i = 0; i < this.itemRects.size(); i++) {
					Hashtable bounds = (Hashtable) this.itemRects.elementAt(i);

					int div_x = (Integer.parseInt(bounds.get("d").toString()));
					int div_y = (Integer.parseInt(bounds.get("m").toString()));
					int div_width = (Integer.parseInt(bounds.get("r").toString()));
					int div_height = (Integer.parseInt(bounds.get("q").toString()));

					if ((x >= div_x && x <= (div_x + div_width)
							&& y >= div_y && y <= div_y + div_height)) {
						found = i;
						break;
					}
				}
			}

			if (found >= 0) {
				this.selectedItem = (Hashtable) this.items.elementAt(found);
				this.touchFlag = "y";
				this.state = 3;
			}
		}
	}

	/**
	 * Worker loop: while isGoing, it performs the task in mode, resets mode to 0, repaints and
	 * sleeps 33 ms. Modes: 1 loads and opens the selected page, 2 and 8 edit text (8 replies to a
	 * comment), 3 submits a rating, 4 requests the procedure named in the item's f, 5 changes the
	 * gc page, 6 opens a URL, 7 requests item details, and 9 logs in. An exception also resets
	 * mode. When the loop ends, the previous screen is shown again.
	 */
	public final void run() {
		while (isGoing) {
			try {
				switch (this.mode) {
				case 1: {
					this.state = -1;
					// No page has been recorded yet because no paint has run since the key; this
					// task ends after one frame and mode is then reset.
					if (this.selectedPage < 0) {
						sleep(33L);
						break;
					}

					Hashtable page = (Hashtable) this.pages
							.elementAt(this.selectedPage);
					String loaded = page.get("A").toString();

					int result = 0;

					// Only unloaded pages are fetched; an already loaded page just opens.
					if (loaded == "n") {
						if (page.get("D") == "y" && this.loginMissing()) {
							break;
						}

						StringBuffer httpstr = appendBasicInfo(new StringBuffer(), page.get("G").toString(), this.appId);

						result = communicate(getPageUrl(this.selectedPage), httpstr.toString());
					}

					// A failed fetch leaves the page folded.
					if (loaded != "y" && result < 0) {
						break;
					}

					// fold every other foldable page
					for (int i = 0; i < this.pages.size(); i++) {
						Hashtable tempItem = (Hashtable) this.pages.elementAt(i);
						if (tempItem.get("B") == "y" && tempItem.get("C") == "n") {
							tempItem.put("B", "n");
							setRowColors((Hashtable) ((Vector) tempItem.get("c")).elementAt(1), this.colors[4], this.colors[1]);
						}
					}

					// The chosen page is marked open and its header coloured; the next paint
					// rebuilds the items.
					page.put("B", "y");
					setRowColors((Hashtable) ((Vector) page.get("c")).elementAt(1), this.colors[6], this.colors[0]);

					this.state = 4;
					break;
				}

				case 2:
				case 8: {
					// retrieve textbox value
					if (this.textBox != null)
						this.showAndWait(this.textBox);

					// typed keeps the raw text for fields; cnt is the url-encoded copy used in
					// requests.
					String cnt = this.textBox.getString();
					String typed = cnt;
					if (cnt != null && cnt.length() > 0) {
						cnt = urlEncode(cnt, "UTF-8");
					}

					this.textBox = null;

					// OK stores the text in the edited field and refreshes the credentials from
					// the login fields. Confirm posts a comment: in mode 8 as a reply (t=r) to the
					// selected thread's id, or from the more link as a new comment (t=s).
					if (this.cmd != this.cmd_cancel) {
						if (this.cmd == this.cmd_ok) {
							if (this.selectedItem.get("a") == "3") {
								this.selectedItem.put("c", typed);
							}
							this.username = this.usernameTextField.get("c").toString();
							this.password = this.passwordTextField.get("c").toString();

						} else if (this.cmd == this.cmd_confirm) {
							if (this.mode == 8) {
								StringBuffer httpstr = appendBasicInfo(new StringBuffer(), "gc", this.appId);
								httpstr.append("&cnt=" + cnt);
								httpstr.append("&t=r");
								httpstr.append("&oid=" + this.selectedItem.get("f"));

								communicate(getPageUrl(this.selectedPage), httpstr.toString());

								// After a reply, the more link becomes the selected item.
								this.selectedItem = this.moreTextField;

							} else if (this.selectedItem == this.moreTextField) {
								StringBuffer httpstr = appendBasicInfo(new StringBuffer(), "gc", this.appId);
								httpstr.append("&cnt=" + cnt);
								httpstr.append("&t=s");
								communicate(getPageUrl(this.selectedPage), httpstr.toString());
							}

						}
						this.state = 4;
					}
					break;
				}

				case 3:
					if (!loginMissing()) {
						StringBuffer httpstr = appendBasicInfo(new StringBuffer(), "doscore", this.appId);
						// The star count comes from the rating button's f.
						httpstr.append("&score=" + this.selectedItem.get("f").toString());
						communicate(getPageUrl(this.selectedPage), httpstr.toString());

						this.state = 4;
					}
					break;

				case 4: {
					// Items with action q carry the procedure name to reload in f, such as plog or
					// cre.
					StringBuffer httpstr = appendBasicInfo(new StringBuffer(), this.selectedItem.get("f").toString(), this.appId);

					communicate(getPageUrl(this.selectedPage), httpstr.toString());

					this.state = 4;
					break;
				}

				case 5: {
					// pn is the record offset held by the activated pager link.
					StringBuffer httpstr = appendBasicInfo(new StringBuffer(), ((Hashtable) this.pages.elementAt(this.selectedPage)).get("G").toString(), this.appId);
					httpstr.append("&t=v");
					httpstr.append("&pn=" + this.selectedItem.get("f").toString());
					communicate(getPageUrl(this.selectedPage), httpstr.toString());
					this.state = 4;
					break;
				}

				case 6:
					// open url
					openUrl(this.midlet, this.openURL);
					break;

				case 7: {
					String procName = ((Hashtable) this.pages.elementAt(this.selectedPage)).get("G").toString();
					StringBuffer outStr = new StringBuffer();
					// gc items ask for the thread of comment id f (t=d). Game items send qgi with
					// the game code in place of appId, plus the user id.
					if (procName == "gc") {
						outStr = appendBasicInfo(outStr, ((Hashtable) this.pages.elementAt(this.selectedPage)).get("G").toString(), this.appId);
						outStr.append("&t=d");
						outStr.append("&oid=" + this.selectedItem.get("f"));
					} else if (procName == "willplay" || procName == "playedgame"
							|| procName == "hotgame") {
						outStr = appendBasicInfo(new StringBuffer(), "qgi", this.selectedItem.get("f").toString());
						outStr.append("&uid=" + this.userId);
					}

					communicate(getPageUrl(this.selectedPage), outStr.toString());
					break;
				}

				case 9:
					// show login info
					if (!showWelcome()) {
						// After SnsUtil.startPay returns, the stored user info is read again. If
						// its third value is set, the fields and credentials are filled and
						// hotgame is requested; appendBasicInfo adds userinfo to that request,
						// which logs in.
						SnsUtil.startPay(this.midlet, this, this.appId);

						String creds[] = SnsUtil.getUserInfo(this.midlet, this.appId);

						if (creds[2] != null && !creds[2].equals("")) {
							this.usernameTextField.put("c", creds[0]);
							this.passwordTextField.put("c", creds[1]);
							this.username = this.usernameTextField.get("c").toString();
							this.password = this.passwordTextField.get("c").toString();

							StringBuffer httpstr = appendBasicInfo(new StringBuffer(), "hotgame", this.appId);
							communicate(getPageUrl(this.selectedPage), httpstr.toString());

							this.state = 4;
						}
					}
					break;

				default:
					break;
				}
				// Reset only after the task, so processResponse can still see the mode that issued
				// the request.
				this.mode = 0;

				this.repaint();
				this.serviceRepaints();
				sleep(33); // frame speed 33ms
			} catch (Exception e) {
				this.mode = 0;
			}

		}
		// clean up
		display.setCurrent(prevScreen);

	}
}
