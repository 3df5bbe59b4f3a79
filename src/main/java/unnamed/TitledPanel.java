/*
 * wraps a Panel in a frame with a 30-pixel title bar showing the panel's title. The panel is sized
 * to fill the area below the bar, gets every key except -7, and is laid out and notified each time
 * this screen is shown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitledPanel extends FramedWidget
{
	private int titleBarColor;
	private int titleTextColor;
	private Image icon;
	private Panel content;

	public TitledPanel(Panel content_, int left_, int top_, int width_, int height_)
	{
		titleBarColor = 7625795;
		titleTextColor = 16375686;
		icon = null;
		content = null;
		x = left_;
		y = top_;
		width = width_;
		height = height_;
		content = content_;
		if (content_ != null)
		{
			// the panel sits below the 30-pixel bar, so a height of 200 leaves 170 for it.
			content_.top = 30;
			content_.width = width_;
			content_.height = height_ - content_.top;
			content_.host = this;
		}
		bgColor = 13940368;
		leftSoftKeyIcon = 4;
		rightSoftKeyIcon = 1;
	}
	
	@Override
	public final void paintContent(Graphics g, int dx, int dy)
	{
		g.setColor(bgColor);
		g.fillRect(dx, dy + 30, width, height - 30);
		if (content != null)
		{
			String title = content.title;
			g.setColor(titleBarColor);
			g.fillRect(dx, dy, width, 30);
			drawBorder(g, dx, dy, width, 30);
			g.setColor(titleTextColor);
			// the text top is placed at 15 minus half the font height, which centres the text in
			// the 30-pixel bar.
			g.drawString(title, dx + width / 2, dy + 15 - GraphicsUtil.fontHeight / 2, Graphics.HCENTER | Graphics.TOP);
			drawBorder(g, dx, dy + 30, width, height - 30);
			content.paint(g, dx, dy + 30);
		}
		
		
		return;
	}

	
	@Override
	public final boolean handleKey(int keyCode, int heldKey)
	{
		boolean retval;
		if (content == null)
		{
			// with no panel, every key returns true.
			retval = true;
		}
		else
		{
			// key code -7 returns true here without reaching the panel.
			if (keyCode == -7)
			{
				retval = true;
			}
			else
			{
				retval = content.handleKey(keyCode, heldKey);
			}
		}
		
		return retval;
	}
	
	@Override
	public final void show()
	{
		super.show();
		// the screen is pushed first; then the panel is laid out before onShow runs.
		if (content != null)
		{
			content.layout();
			content.onShow();
		}
	}
}
