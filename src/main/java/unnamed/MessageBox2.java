package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameScreen;

/** A dialog that displays a word-wrapped text and optional icon.
*/
public final class MessageBox2 extends FramedWidget
{
	// constants
	private static int		lineCount = 4;

	// members
	private String			text = null;// one-line tagline text
	private Image			icon = null;// displayed in one corner
	private int				flags = 0;// how to draw the text and icon
	private int				scrollPos = 0;// vertical screen position of the text start
	private int				targetScroll = 0;// scrollPos to ease toward
	private int				textWidth = 0;// tagline text width
	private String			footer = null;// flow-text
	private boolean			overflow = false;// has the end of the text been reached?

	/**
	 * A null text leaves textWidth at 0, and no tagline is drawn.
	 */
	public MessageBox2(String text, String footer, Image icon, int flags)
	{
		// Set the tagline.
		if (text != null)
		{
			this.text = text;
			textWidth = GraphicsUtil.defaultFont.stringWidth(text);
		}

		// Set the flow-text.
		this.footer = footer;

		// Set the icon.
		this.icon = icon;

		// Set the flags.
		this.flags = flags;

		// Set the position and size of the text scrolling.
		if (this.icon != null)
			y = GameScreen.screenHeight - 6 - (GraphicsUtil.fontHeight * lineCount);
		else
			y = 0;
		// With an icon the box sits on the screen bottom. For a 320-pixel screen and 16-pixel
		// font, y = 320 - 6 - 64 = 250 and the height is 70. Text starts 3 pixels inside, with no
		// scroll pending.
		scrollPos = targetScroll = y + 3;

		// Compute the size of the panel.
		width = GameScreen.screenWidth;
		height = (GraphicsUtil.fontHeight * lineCount) + 6;
	}

	private void drawTag(Graphics graphics, int x, int y)
	{
		// Draw the border and background.
		final int width = textWidth + 4;
		final int height = GraphicsUtil.fontHeight + 2;
		graphics.setColor(0x614D39);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(activeBorder[0]);
		graphics.drawRect(x, y, width, height);

		// Draw the text.
		graphics.setColor(fillColor);
		graphics.drawString(text, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
	}

	/** Begin showing this widget. */
	@Override
	public final void show()
	{
		// Show the dialog.
		super.show();

		// Clear all input.
		GameScreen.clearKeys();
	}

	@Override
	public final void paintContent(Graphics graphics, int x, int y)
	{
		// Clip the text room.
		final int[] clipStore = GraphicsUtil.saveClip(graphics);
		// The clip keeps wrapped text inside the box. It is restored afterwards so the icon and
		// tagline can draw outside.
		graphics.clipRect(this.x, this.y, width, height);

		// Draw the background.
		fillBackground(graphics);
		int textX;
		int textY;
		textX = this.x + 3;
		// Flag 8 keeps the text at the left margin even when there is an icon.
		if ((flags & 8) == 0)
			textX += (icon == null) ? 0 : icon.getWidth();
		textY = this.y + 3;
		// The wrap width always excludes the icon, whatever flag 8 says.
		final int textWidth = width - 6 - ((icon == null) ? 0 : icon.getWidth());

		// Draw the text.
		overflow = GraphicsUtil.drawWrappedText(graphics, footer, 0, scrollPos, textX, textY, textWidth, height - 6);
		drawOwnBorder(graphics);

		// Restore the clip.
		GraphicsUtil.restoreClip(graphics, clipStore);

		// Draw the icon.
		if (icon != null)
		{
			// Flag 4 puts the icon on the left and the tagline on the right.
			if ((flags & 4) != 0)
				GraphicsUtil.drawImage(graphics, icon, 2, this.x, this.y + height - 3, Graphics.LEFT | Graphics.BOTTOM);
			else
				graphics.drawImage(icon, this.x + width, this.y + height - 3, Graphics.RIGHT | Graphics.BOTTOM);
		}

		// Draw the tagline text.
		if (text != null)
		{
			// Compute the text y position.
			if (icon == null)
			{
				// Draw the tagline below the dialog.
				if ((flags & 4) != 0)
					drawTag(graphics, this.x + width - this.textWidth - 4, this.y + height);
				else
					drawTag(graphics, this.x, this.y + height);
			}
			else
			{
				// Draw the tagline above the dialog.
				if ((flags & 4) != 0)
					drawTag(graphics, this.x + width - this.textWidth - 4, this.y - GraphicsUtil.fontHeight - 2);
				else
					drawTag(graphics, this.x, this.y - GraphicsUtil.fontHeight - 2);
			}
		}
	}

	/**
	 * While scrollPos is still moving toward targetScroll, each call steps it and ignores input.
	 * Otherwise a key press or a held key 0 scrolls up one line, or returns true once the text has
	 * overflowed.
	 */
	@Override
	public final boolean handleKey(int key, int heldKey)
	{
		// Are we still scrolling up?
		if (targetScroll != scrollPos)
		{
			// Scroll the text.
			scrollPos = GraphicsUtil.halfwayTo(scrollPos, targetScroll);
		}
		else if (key == 0 && heldKey != Canvas.KEY_NUM0)
			return false;// A key wasn't pressed.
		else
		{
			// Are we at the end of the text?
			if (overflow)
				return true;
			else
				targetScroll = scrollPos - GraphicsUtil.fontHeight;
		}
		return false;
	}

	/** Stop showing this widget. */
	@Override
	public final void hide()
	{
		// Hide the dialog.
		super.hide();

		// Unload the icon.
		icon = null;
	}
}
