package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.GameScreen;

/**
 * FramedWidget is an abstract base class that provides common functionality for handling key events, layout, and optional borders.
 */
public abstract class FramedWidget extends Screen {

	/**
	 * When set, it is drawn unrotated at the top-left and rotated 90, 180 and 270 degrees
	 * clockwise at the other corners.
	 */
	public static Image cornerImage = null;
	/** Default fill color. */
	private static int defaultFill = 0xFFFDB0;
	/** Default background color for the widget. */
	public static int backgroundColor = 0xD4B690;
	/** Default border color for the widget. */
	public static final int[] borderColors = new int[] {0x747383, 0x747383, 0x93919C};
	/** Highlight color for active border elements (e.g., focused tabs). */
	public static final int[] highlightColors = new int[] {0xFFFF00, 0xFFFF00, 0xFFFF00};
	/** Width of this widget in pixels. */
	public int width = 0;
	/** Height of this widget in pixels. */
	public int height = 0;
	/** 0 once the widget was accepted, 1 when it was closed or never accepted. */
	protected int outcome = 1;
	/** Fill color for this widget. */
	public int fillColor = defaultFill;
	/** Background color for this widget. */
	public int bgColor = backgroundColor;
	/** Color array for the active border. */
	public int[] activeBorder = borderColors;

	public FramedWidget() {
		super(5);
	}

	public FramedWidget(int type) {
		super(type);
	}

	/**
	 * Paints a border of nested rectangles with optional corner images.
	 */
	public static void drawFrame(Graphics g, int[] colors, int x, int y, int width, int h) {
		if (colors != null) {
			for (int i = 0; i < colors.length; i++) {
				g.setColor(colors[i]);
				// Each color draws one outline, inset one pixel more than the last. With width
				// 100, h 50 and three colors: 99x49 at offset 0, 97x47 at 1, 95x45 at 2. drawRect
				// covers width + 1 pixels, so the outer one spans exactly 100x50.
				g.drawRect(x + i, y + i, width - (i * 2) - 1, h - 2 * (i + 1) + 1);
			}
		}
		if (cornerImage != null) {
			// draw corners
			GraphicsUtil.drawImageRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(), Sprite.TRANS_NONE,
												x,
												y,
												Graphics.TOP | Graphics.LEFT);
			GraphicsUtil.drawImageRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(),
												Sprite.TRANS_ROT90, x + width, y,
					Graphics.TOP | Graphics.RIGHT);
			GraphicsUtil.drawImageRegion(g, cornerImage, 0, 0, cornerImage.getWidth(),
												cornerImage.getHeight(), Sprite.TRANS_ROT180,
												x + width, y + h, Graphics.BOTTOM | Graphics.RIGHT);
			GraphicsUtil.drawImageRegion(g, cornerImage, 0, 0, cornerImage.getWidth(), cornerImage.getHeight(),
												Sprite.TRANS_ROT270, x,
												y + h, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * Called once per update with the key taken from GameScreen and the held-key state. Child
	 * widgets that take no keys keep this default, which never closes.
	 */
	public boolean handleKey(int key, int heldKey) {
		return false;
	}

	/**
	 * Draws a border around the widget using multiple layers for styling.
	 */
	protected final void drawBorder(Graphics g, int x, int y, int width, int height) {
		drawFrame(g, activeBorder, x, y, width, height);
	}

	/**
	 * Draws the widget's border around its own bounds.
	 */
	protected final void drawOwnBorder(Graphics g) {
		drawBorder(g, this.x, this.y, this.width, this.height);
	}

	/**
	 * Updates the widget state on each frame.
	 */
	@Override
	public final boolean update() {
		// handleKey runs on every update, whatever takeKey returns. Its result is returned
		// unchanged after the repaint.
		boolean fullRepaint = this.handleKey(GameScreen.takeKey(),
													GameScreen.getHeldKey());
		
		repaint();
		return fullRepaint;
	}

	/**
	 * Fills the widget's background with the specified color.
	 */
	protected final void fillBackground(Graphics g) {
		g.setColor(bgColor);
		// Filling width - 1 by height - 1 covers x through x + width - 2.
		g.fillRect(this.x, this.y, this.width - 1, this.height - 1);
	}

	/**
	 * Gets the widget's outcome.
	 * @return 0 when accepted, 1 when closed.
	 */
	public final int getOutcome() {
		return this.outcome;
	}
}
