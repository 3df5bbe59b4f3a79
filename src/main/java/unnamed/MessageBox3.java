/*
 * Shows a message over the whole screen, with an optional image or animation in a top band
 * imageHeight pixels tall. The text starts just below the screen, moves up one pixel on each
 * handleKey call, and is clipped to the area below the band.
 */
package unnamed;

import game.GameScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen message whose text rises from below the screen by one pixel per update. Mode -1
 * has no picture, mode 0 has an image and mode 1 has an animation.
 */
public final class MessageBox3 extends FramedWidget
{
	private String text;
	private int lineCount, scrollY;
	private byte mode;
	private Animation animation;
	
	private Image image;
	private int imageHeight;
	
	{
		text = null;
		lineCount = 0;
		scrollY = 0;
		mode = -1;
		
		animation = null;
		
		image = null;
		imageHeight = 0;
	}
	
	private MessageBox3 (String text)
	{
		x = 0;
		y = 0;
		width = GameScreen.screenWidth;
		height = GameScreen.screenHeight;
		
		this.scrollY = height;
		
		this.text = text;
		lineCount = GraphicsUtil.countWrappedLines (text, width);
	}

	public MessageBox3 (String text, Animation anim)
	{
		this (text);
		
		if (anim != null)
		{
			this.mode = 1;
			this.animation = anim;
			this.imageHeight = 128;
		}
	}
	
	public MessageBox3 (String text, Image image)
	{
		this (text);
		
		if (image != null)
		{
			this.mode = 0;
			this.image = image;
			this.imageHeight = image.getHeight ();
		}
	}
	
	public final void paintContent (Graphics g, int x, int y)
	{
		if (text == null) return;
		
		GameScreen.fillRect (g, 0, x, y, width, height);
		
		switch (mode)
		{
		case 0:
			// An image under half the screen height is centred a quarter of the way down, and a
			// taller one hangs from the top edge.
			if (image.getHeight () < height / 2)
				g.drawImage (image, width / 2, height / 4, 
						Graphics.VCENTER | Graphics.HCENTER);
			else
				g.drawImage (image, width / 2, 0, 
						Graphics.TOP | Graphics.HCENTER);
			break;
		
		case 1:
			animation.draw (g, width / 2, 128);
			break;
		}
		
		GraphicsUtil.drawWrappedText (g, text, 0xffffff, y + scrollY,
				0, y + imageHeight, width, height - (y + imageHeight));
	}
	
	public final boolean handleKey (int key, int heldKey)
	{
		if (text == null)
			return true;
		else
		{
			// Key -7 returns true at once, whatever the scroll position.
			if (key == -7)
				return true;
			
			if (mode == 1)
				animation.advance ();
			
			// This is true once the text's bottom, scrollY plus fontHeight times lineCount, has
			// risen above the band. With a band of 128, three 16-pixel lines and a 320-pixel
			// screen, that takes 241 calls. In mode 1 the end also waits until the animation has
			// finished.
			if (y + scrollY < y + imageHeight - GraphicsUtil.fontHeight * lineCount)
				return (mode == 1) ? 
						animation.isFinished (): true;
			else
				scrollY--;
		}
		
		return false;
	}
}
