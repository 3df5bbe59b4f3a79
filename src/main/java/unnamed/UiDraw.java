/*
 * Static helpers describe UI elements as Hashtables keyed by one-letter strings and paint them
 * with an MIDP Graphics. Most make methods store a type tag under "a" and position, size, colours
 * and content under keys such as "d", "m", "r", "q", "k" and "l". The draw methods read these with
 * toString and Integer.parseInt, so a value may be an Integer or a numeric String. Alignment and
 * flag values are compared with ==, so equal text built at runtime does not match. drawMenu and
 * drawTextBox write computed position and scroll state back into the table they are given.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiDraw {

	public static final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font underlinedFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
	public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
			Font.SIZE_SMALL);

	/**
	 * Left gives 0, right gives the leftover space and any other value gives half of it; item 10
	 * in 30 gives 0, 20 or 10.
	 */
	private static int getAlignOffset(String alignType, int itemSize, int availableSize) {
		return alignType == ALIGN_LEFT ? 0 : alignType == ALIGN_RIGHT ? availableSize - itemSize : (availableSize - itemSize) / 2;
	}

	private static String ALIGN_LEFT = "0", ALIGN_RIGHT = "2", ALIGN_END = "5";
	public static String ALIGN_CENTER = "1", ALIGN_START = "3", ALIGN_TOP = "4";

	public static String getString(String key, Hashtable item) {
		Object str = item.get(key);
		return str == null ? "" : (String) str;
	}

	// builds a table holding a position and a size
	public static Hashtable makeBounds(int x, int y, int width, int height) {
		Hashtable bounds = new Hashtable();
		bounds.put("d", new Integer(x)); // x
		bounds.put("m", new Integer(y)); // y
		bounds.put("r", new Integer(width)); // width
		bounds.put("q", new Integer(height)); // height
		return bounds;
	}

	public static Hashtable makeListMenu(int curSelection, String[] menuText, String[] actions,
			String[] descriptions) {
		// The selection index is kept as a String under "t" and parsed by drawMenu on every draw,
		// so a caller moving the selection must store a numeric value there.
		Hashtable list = new Hashtable();

		list.put("a", "a");
		list.put("c", menuText);
		list.put("e", actions);
		list.put("f", descriptions);
		list.put("t", String.valueOf(curSelection));
		// sizes and positions specified by drawMenu on first run for proper centering
		list.put("r", "0"); // width
		list.put("q", "0"); // height
		list.put("d", "0"); // x
		list.put("m", "0"); // y

		return list;
	}

	public static Hashtable makeTextList(String name, int screenWidth, int screenHeight, int rowHeight) {
		// Width is (screenWidth / 3) << 1 because / binds tighter than <<; screenWidth 240 gives
		// 160.
		Hashtable list = new Hashtable();

		// list takes two thirds of the screen width
		int listWidth = screenWidth / 3 << 1;
		int listHeight = rowHeight * 5; // five rows of visible items
		// Keeps three rows of screen free; with rowHeight 20 and screenHeight 120, the five rows
		// (100) exceed 60 and become 60.
		if (listHeight > screenHeight - rowHeight * 3) {
			listHeight = screenHeight - rowHeight * 3;
		}

		list.put("a", "b");
		list.put("c", new Vector());
		list.put("v", "n"); // displays rolling dashes when waiting
		// drawTextBox reads "x" as its auto-scroll flag and scrolls only when it is the "y"
		// literal by reference, so this name doubles as that flag.
		list.put("x", name);
		list.put("w", "0"); // list offset

		// depend on height of container being passed to us and are centered on screen
		list.put("r", String.valueOf(listWidth));
		list.put("q", String.valueOf(listHeight + 0));
		list.put("d", String.valueOf((screenWidth - listWidth) / 2));
		// Centred, then raised half a row; screenHeight 160, listHeight 100 and rowHeight 20 give
		// 30 - 10 = 20.
		list.put("m", String.valueOf((screenHeight - listHeight) / 2 - rowHeight / 2));
		return list;
	}

	public static Hashtable makeLabelItem(String alignment, int x, int width,
			int height, int fontColor, int backgroundColor) {
		// Its "r", "q", "k" and "l" cover what drawFilledBox reads, and -1 for either colour skips
		// that fill or frame.
		Hashtable item = new Hashtable();

		item.put("a", "5");
		item.put("h", alignment);
		item.put("d", new Integer(x));
		item.put("r", new Integer(width));
		item.put("q", new Integer(height));
		item.put("k", new Integer(fontColor));
		item.put("l", new Integer(backgroundColor));
		return item;
	}

	// text field that carries its own size; "u" set to "n" masks the text
	public static Hashtable makeStyledText(String id, String text, int x,
			String orientation, String heading, String alignment,
			String subType, Font font,
			int fontColor, int backgroundColor, int outlineColor, int width, int height,
			int maxLength, String showText) {
		// The base field gets ALIGN_TOP and a zero box width; keys set only there, such as font
		// "i" and colours "j", "k" and "l", survive the overrides below.
		Hashtable textField = makeTextField(id, text, x, orientation, heading,
				alignment, subType, font, fontColor, backgroundColor, outlineColor,
				UiDraw.ALIGN_TOP, 0);
		// This overrides the values from makeTextField. "r", which held the box width, now
		// holds the width argument. The drawing code reads "r" and "q" as the field width and
		// height.
		textField.put("a", "3");
		textField.put("r", new Integer(width));
		textField.put("q", new Integer(height));
		textField.put("n", new Integer(maxLength));
		textField.put("u", showText);
		return textField;
	}

	/**
	 * Sets every key drawLabel reads, with "r" as a minimum width that drawLabel widens to fit the
	 * text; drawTextField also needs "q" and "u", which makeStyledText adds.
	 */
	public static Hashtable makeTextField(String id, String text, int x,
			String orientation, String heading, String alignment, String target,
			Font font, int fontColor, int backgroundColor, int outlineColor,
			String textAlignment, int boxWidth) {
		Hashtable textField = new Hashtable();
		textField.put("a", "1");
		textField.put("b", id);
		textField.put("c", text);
		textField.put("d", new Integer(x));
		textField.put("e", orientation);
		textField.put("f", heading);
		textField.put("h", alignment);
		textField.put("s", target);
		textField.put("i", font);
		textField.put("j", new Integer(fontColor));
		textField.put("k", new Integer(backgroundColor));
		textField.put("l", new Integer(outlineColor));
		textField.put("g", textAlignment);
		textField.put("r", String.valueOf(boxWidth));
		return textField;
	}

	/**
	 * Sets exactly what drawImageItem reads: image "c", x "d", alignment "h" and frame colour "l",
	 * where -1 draws no frame.
	 */
	public static Hashtable makeImageItem(String id, Image image, int x,
			String orientation, String heading, String alignment, String target,
			int backgroundColor) {
		Hashtable imageItem = new Hashtable();
		imageItem.put("a", "2"); // type
		imageItem.put("b", id);
		imageItem.put("c", image);
		imageItem.put("d", new Integer(x)); // x
		imageItem.put("e", orientation);
		imageItem.put("f", heading);
		imageItem.put("h", alignment);
		imageItem.put("s", target);
		imageItem.put("l", new Integer(backgroundColor));
		return imageItem;
	}

	public static Hashtable makeListBox(Vector row, int width, int height, int fontColor,
			int backgroundColor, String id, String orientation, String heading) {
		Hashtable listBox = new Hashtable();
		listBox.put("c", row);
		listBox.put("r", new Integer(width));
		listBox.put("q", new Integer(height));
		listBox.put("k", new Integer(fontColor));
		listBox.put("l", new Integer(backgroundColor));
		listBox.put("b", id);
		listBox.put("e", orientation);
		listBox.put("f", heading);
		return listBox;
	}

	/**
	 * Returns null, after printing the stack trace, when createImage throws IOException, so
	 * callers must check before drawing.
	 */
	public static Image loadImage(String imagePath) {
		Image image = null;

		try {
			image = Image.createImage(imagePath);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return image;
	}

	/**
	 * Any exception, including InterruptedException, is printed and swallowed; the call returns
	 * early and the interrupt status cleared by sleep is not restored.
	 */
	public static void sleep(long ms) {

		try {
			Thread.sleep(ms);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// appends a "# "-prefixed line to the list's text rows
	public static void addChatTextLine(Hashtable chatList, String message) {

		// A null list is ignored; otherwise "c" must hold a Vector, as makeTextList sets, and the
		// same Vector is put back.
		if ( chatList != null ) {
			Vector chatText = (Vector) chatList.get("c");
			chatText.addElement("# " + message);
			chatList.put("c", chatText);
		}
	}

	public static void setListBoxLabels(Hashtable list, String name, String returnAction,
			String trigger) {
		list.put("c", name);
		list.put("e", returnAction);
		list.put("f", trigger);
	}

	public static void addDefaultRow(Vector children, int height, int fillColor, int width) {
		// One full-width label in fillColor with border -1 (no frame), wrapped in a list box of
		// the same size with id "n".
		Vector grid = new Vector();
		grid.addElement(makeLabelItem(ALIGN_CENTER, 0, width, height, fillColor, -1));
		children.addElement(makeListBox(grid, width, height, fillColor, -1, "n", "", ""));
	}

	public static void fillRectIfColor(Graphics g, int color, int x, int y, int width, int height) {
		// -1 means no colour: nothing is drawn and the current colour stays unchanged.
		if ( color != -1 ) {
			g.setColor(color);
			g.fillRect(x, y, width, height);
		}
	}

	/**
	 * Fills the bottom barHeight pixels with colorList[7] and writes bold titles in colorList[0],
	 * centred with plainFont's height; screenHeight 320, barHeight 20 and a 14 pixel font put the
	 * text top at 300 + 3 = 303.
	 */
	public static void drawTitleBar(Graphics g, int screenWidth, int screenHeight, int barHeight,
			int[] colorList, String titleL, String titleR) {
		// DRAW TITLE BAR
		g.setColor(colorList[7]);
		g.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
		g.setFont(UiDraw.boldFont);
		g.setColor(colorList[0]);
		if ( titleL != null ) {
			g
					.drawString(titleL, 5, screenHeight - barHeight
							+ (barHeight - plainFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}
		if ( titleR != null ) {
			g
					.drawString(titleR,
							screenWidth - 5 - UiDraw.boldFont.stringWidth(titleR), screenHeight - barHeight
									+ (barHeight - plainFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws at x 0 and y d + m, so d 10 and m 5 put the top at 15.
	 */
	public static void drawFilledBox(Graphics g, Hashtable item, int d, int m) {
		int width = Integer.parseInt(item.get("r").toString());
		int fillColor = Integer.parseInt(item.get("k").toString());
		int borderColor = Integer.parseInt(item.get("l").toString());

		int height = Integer.parseInt(item.get("q").toString());

		fillRectIfColor(g, fillColor, 0, d + m, width, height);
		drawFrame(g, borderColor, 0, d + m, width, height);
	}

	/**
	 * A zero width under "r" triggers sizing; as the result is stored back, the size stays fixed
	 * even if the options change later.
	 */
	public static void drawMenu(Graphics g, Hashtable list, int screenWidth, int screenHeight,
			int rowHeight, int[] colorList) {
		String[] menuText = (String[]) list.get("c");
		int selectedIndex = Integer.parseInt(list.get("t").toString());

		// get the menu position, width and height
		int width = Integer.parseInt(list.get("r").toString());
		int height = Integer.parseInt(list.get("q").toString());
		int x = Integer.parseInt(list.get("d").toString());
		int y = Integer.parseInt(list.get("m").toString());

		Font menuFont = UiDraw.boldFont;

		// position the menu if it hasn't been earlier
		if ( width == 0 ) {
			// where the width is simple maximum width of all elements
			for (int i = 0; i < menuText.length; i++) {
				int optionWidth = menuFont.stringWidth(menuText[i]);
				if ( optionWidth > width ) {
					width = optionWidth;
				}
			}
			// A 60 pixel longest option gives 80; four rows of 18 give height 78, so a 240x320
			// screen gets x 80 and y 121.
			width = width + 20;

			// where the height is all elements plus padding, centered vertically and horizontally
			// on screen
			height = (rowHeight * menuText.length) + 6;
			x = (screenWidth - width) / 2;
			y = (screenHeight - height) / 2;

			// store back in the list
			list.put("r", String.valueOf(width));
			list.put("q", String.valueOf(height));
			list.put("d", String.valueOf(x));
			list.put("m", String.valueOf(y));
		}

		// DRAW MENU BORDER
		g.setColor(colorList[6]);
		g.fillRect(x, y, width, height);
		g.setColor(colorList[0]);
		g.fillRect(x + 2, y + 2, width - 4, height - 4);

		g.setFont(menuFont);

		// draw the menu, applying the highlight to the active item (selectedIndex)
		for (int i = 0; i < menuText.length; i++) {
			// DRAW HIGHLIGHT: do it first so it doesn't obscure text
			if ( selectedIndex == i ) {
				g.setColor(colorList[9]);
				// The highlight of row i starts at y + 2 + rowHeight * i and is one pixel taller
				// than a row.
				g.fillRect(x + 2, y + 2 + rowHeight * i, width - 5, rowHeight + 1);
				g.setColor(colorList[5]);
				g.drawRect(x + 2, y + 2 + rowHeight * i, width - 5, rowHeight + 1);
			}

			// draw this row of text
			g.setColor(colorList[1]);
			// Text is centred on the screen width rather than the menu's x, which lines up because
			// the computed menu is centred too.
			g.drawString(menuText[i], (screenWidth - menuFont.stringWidth(menuText[i])) / 2, y
					+ 3 + (rowHeight - menuFont.getHeight()) / 2 + rowHeight * i, Graphics.TOP
					| Graphics.LEFT);
		}
	}

	// this draws a scrolling text box with a waiting indicator
	public static void drawTextBox(Graphics g, Hashtable list, int rowHeight, int[] colorList,
			Vector contents) {
		int width = Integer.parseInt(list.get("r").toString());
		int height = Integer.parseInt(list.get("q").toString());
		int x = Integer.parseInt(list.get("d").toString());
		int y = Integer.parseInt(list.get("m").toString());

		int scrollPos = Integer.parseInt(list.get("w").toString());

		// get list parameters
		String whosWaiting = list.get("v").toString();
		// Flags come from "v" and "x" of a makeTextList table and are compared by reference to "n"
		// and "y" below.
		String autoScroll = list.get("x").toString();

		// draw background box
		g.setColor(colorList[7]);
		g.fillRect(x, y, width, height);
		g.setColor(colorList[6]);
		// Three lines above the top and three right of the right edge, each shifted one more
		// pixel, form a shadow in colorList[6].
		g.drawLine(x + 1, y - 1, x + 1 + width, y - 1);
		g.drawLine(x + 2, y - 2, x + 2 + width, y - 2);
		g.drawLine(x + 3, y - 3, x + 2 + width, y - 3);
		g.drawLine(x + width, y - 1, x + width, y + height - 1);
		g.drawLine(x + width + 1, y - 2, x + width + 1, y + height - 2);
		g.drawLine(x + width + 2, y - 3, x + width + 2, y + height - 3);

		g.setColor(colorList[0]);
		g.fillRect(x + 1, y + 1, width - 2, height - 2);

		// draw the message rows
		g.setColor(colorList[1]);
		int scrollOffset = 0;
		int[] clip = GraphicsUtil.saveClip(g);
		// Rows come from contents, not the table's "c", each rowHeight below the last and shifted
		// by "w"; after the loop scrollOffset is the total text height.
		g.setClip(x + 2, y + 2, width - 4, height - 4);
		for (int i = 0; i < contents.size(); i++) {
			String itemValue = contents.elementAt(i).toString();
			// draw text row
			g.drawString(itemValue, x + 3, scrollPos + scrollOffset + y + 3, Graphics.TOP
					| Graphics.LEFT);
			scrollOffset += rowHeight;
		}
		g.setClip(x, y, width, height + 15);

		// waiting indicator, otherwise auto-scroll behaviour
		if ( whosWaiting == "n" ) {

			g.setColor(colorList[6]);
			// The waiting bar takes the bottom 15 pixels: a colorList[6] rim, a clipped
			// colorList[8] interior and three 5 pixel dashes.
			g.fillRect(x, y + height - 15, width, 15);

			g.clipRect(x + 1, y + height - 15 + 1, width - 2, 15 - 2);

			g.setColor(colorList[8]);
			g.fillRect(x + 1, y + height - 15 + 1, width - 2, 15 - 2);
			g.setColor(colorList[6]);
			// Dashes move one pixel per 10 ms and wrap after width - 4 pixels; width 104 runs the
			// offset 0 to 99 each second.
			int offset = (int) (System.currentTimeMillis() % ((width - 4) * 10)) / 10;
			g.fillRect(offset + x + 1, y + height - 15 + 2, 5, 15 - 4);
			g.fillRect(offset + x + 8, y + height - 15 + 2, 5, 15 - 4);
			g.fillRect(offset + x + 16, y + height - 15 + 2, 5, 15 - 4);

		} else {
			// if auto-scroll enabled and the list exceeds normal height
			if ( autoScroll == "y" ) {
				// Each draw moves the text up a pixel while its bottom, scrollOffset + scrollPos,
				// lies below height - 5.
				if ( scrollOffset + scrollPos > height - 5 ) {
					scrollPos--;
				}

				// start back at top
				if ( scrollOffset + scrollPos < height ) {
					scrollPos = height - 5;
					sleep(500);
				}

				// and make it happen
				list.put("w", String.valueOf(scrollPos));
			}
		}
		GraphicsUtil.restoreClip(g, clip);
	}

	/**
	 * Aligns the image in the row via "h" (a 16 pixel image centred in 30 gives offset 7), frames
	 * it one pixel outside and always returns null.
	 */
	public static Object[] drawImageItem(Graphics g, Hashtable item, int height, int canvasOffset, int scrollY) {
		Image image = (Image) item.get("c");
		int x = Integer.parseInt(item.get("d").toString());
		int color = Integer.parseInt(item.get("l").toString());
		int offset = getAlignOffset(item.get("h").toString(),
				image.getHeight(), height);
		g.drawImage(image, x, offset + canvasOffset + scrollY, Graphics.TOP | Graphics.LEFT);
		drawFrame(g, color, x - 1, offset + canvasOffset + scrollY - 1, image.getWidth() + 2,
				image.getHeight() + 2);
		return null;
	}

	/**
	 * The field is aligned in the row by its font height rather than its own height.
	 */
	public static Object[] drawTextField(Graphics g, Hashtable item, int index, int height,
			Hashtable activeItem, int canvasOffset, int scrollY, int screenWidth, int screenHeight, int[] colorList) {

		// decode settings
		Font textFont = (Font) item.get("i");
		int x = Integer.parseInt(item.get("d").toString());
		int offset = getAlignOffset(item.get("h").toString(), textFont.getHeight(),
				height);
		int fontColor = Integer.parseInt(item.get("j").toString());
		int backgroundColor = Integer.parseInt(item.get("k").toString());
		int borderColor = Integer.parseInt(item.get("l").toString());

		int textFieldWidth = Integer.parseInt(item.get("r").toString());
		int textFieldHeight = Integer.parseInt(item.get("q").toString());

		String shownText = item.get("c").toString();

		// draw stars for input text
		if ( item.get("u").toString() == "n" && shownText.length() > 0 ) {
			String replacement = "";
			while (replacement.length() < shownText.length()) {
				replacement = replacement + "*";
			}
			shownText = replacement;
		}

		// darken box when active
		fillRectIfColor(g, activeItem == item ? colorList[9] : backgroundColor,
				x, offset + canvasOffset + scrollY, textFieldWidth, textFieldHeight);

		g.setFont(textFont);
		g.setColor(fontColor);
		// After the text, the clip is reset to the whole screen, not to the caller's earlier clip.
		g.setClip(x, offset + canvasOffset + scrollY, textFieldWidth, textFieldHeight);
		g.drawString(shownText, 5 + x,
				offset + canvasOffset + (textFieldHeight - textFont.getHeight()) / 2 + scrollY, Graphics.TOP
						| Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);

		drawFrame(g, borderColor, x, offset + canvasOffset + scrollY, textFieldWidth, textFieldHeight);

		// The item only when "b" is the "y" literal by reference, else null, then row top, index,
		// x and width as Strings.
		return new Object[] { item.get("b") == "y" ? item : null,
				String.valueOf(canvasOffset + scrollY),
				String.valueOf(index), String.valueOf(x),
				String.valueOf(textFieldWidth) };
	}

	public static Object[] drawLabel(Graphics g, Hashtable item, int height, Hashtable activeItem,
			int canvasOffset, int scrollY, int[] colorList) {
		// decode settings
		Font textFont = (Font) item.get("i");
		int x = Integer.parseInt(item.get("d").toString());
		int offset = getAlignOffset(item.get("h").toString(), textFont.getHeight(),
				height);
		int fontColor = Integer.parseInt(item.get("j").toString());
		int backgroundColor = Integer.parseInt(item.get("k").toString());
		int boxWidth = Integer.parseInt(item.get("r").toString());
		int borderColor = Integer.parseInt(item.get("l").toString());
		String alignment = item.get("g").toString();
		String labelText = item.get("c").toString();

		// make sure the box is at least as wide as the label text
		if ( boxWidth < textFont.stringWidth(labelText) ) {
			// With the default "r" of 0 and 50 pixel text the box becomes 52.
			boxWidth = textFont.stringWidth(labelText) + 2;
		}

		// draw label surround
		fillRectIfColor(g, activeItem == item ? colorList[9] : backgroundColor,
				x - 1, offset - 1 + canvasOffset + scrollY, boxWidth, textFont.getHeight() + 2);
		g.setColor(fontColor);
		g.setFont(textFont);

		// account for alignment
		int textWidth = textFont.stringWidth(labelText) + 2;
		// Compared by reference like getAlignOffset. ALIGN_START draws flush left, ALIGN_END flush
		// right, and anything else centers inside boxWidth.
		int shiftVal = alignment == ALIGN_START ? 0
				: alignment == ALIGN_END ? boxWidth - textWidth : (boxWidth - textWidth) / 2;
		// With boxWidth 100 and textWidth 52, start gives 0, end 48 and centre 24.
		g.drawString(labelText, x + shiftVal, offset + canvasOffset + scrollY, Graphics.TOP
				| Graphics.LEFT);
		drawFrame(g, borderColor, x - 1, offset - 1 + canvasOffset + scrollY, boxWidth,
				textFont.getHeight() + 2);

		// Unlike drawTextField, the third entry is the row height, not an index.
		return new Object[] { item.get("b") == "y" ? item : null,
				String.valueOf(canvasOffset + scrollY),
				String.valueOf(height), String.valueOf(x),
				String.valueOf(boxWidth) };
	}

	public static void drawFrame(Graphics g, int borderColor, int x, int y, int width,
			int height) {
		if ( borderColor != -1 ) {
			g.setColor(borderColor);
			g.drawRect(x, y, width, height);
		}
	}

	public static void drawButton(Graphics g, Hashtable item, int height, int canvasOffset, int scrollY) {
		// Reads size, colours, x and alignment keys that makeStyledText sets; -1 colours skip fill
		// or frame.
		int buttonWidth = Integer.parseInt(item.get("r").toString());
		int buttonHeight = Integer.parseInt(item.get("q").toString());
		int backgroundColor = Integer.parseInt(item.get("k").toString());
		int borderColor = Integer.parseInt(item.get("l").toString());
		int x = Integer.parseInt(item.get("d").toString());
		int offset = getAlignOffset(item.get("h").toString(), buttonHeight,
				height);
		fillRectIfColor(g, backgroundColor, x, offset + canvasOffset + scrollY, buttonWidth, buttonHeight);
		drawFrame(g, borderColor, x, offset + canvasOffset + scrollY, buttonWidth, buttonHeight);

	}

}
