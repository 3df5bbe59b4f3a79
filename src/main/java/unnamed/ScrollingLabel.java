package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollingLabel extends FramedWidget
{
	public ScrollingLabel ()
	{
		super (1);
	}
	
	/** Height of the description box under a list. */
	public static int descriptionHeight = GraphicsUtil.fontHeight * 5 / 2;
	
	private int scrollPos;
	private int stepFrames;
	public int color;
	
	
	private String text;
	private int textLength;
	
	{ 
		scrollPos = 0;
		color = 0xffffff;
		text = null;
		textLength = 0;
	}
	
	/**
	 * Moves the view back one line, until it reaches the top.
	 */
	public final void scrollUp ()
	{
		if (scrollPos > 0)	scrollPos--;	
	}
	
	public final void setText (String text)
	{
		this.text = text;
		// textLength is a line count taken at the current width, so width must be set before
		// setText.
		textLength = GraphicsUtil.countWrappedLines (text, width - 6);
		// A new text starts at its top.
		scrollPos = stepFrames = 0;
	}
	
	public final void paintContent (Graphics g, int x, int y)
	{
		int visibleLines;
		
		if (text == null) return;
		
		visibleLines = height / GraphicsUtil.fontHeight;
		
		// A height below one font line draws nothing.
		if (visibleLines == 0) return;
		
		{
			boolean hasScrollbar;
			
			hasScrollbar = visibleLines < textLength;
			GraphicsUtil.drawWrappedText (g, text, color, 
					y - scrollPos * GraphicsUtil.fontHeight, x, y, width - 6, height);
			
			
			if (hasScrollbar)
			{
				GraphicsUtil.drawBar (g, textLength, scrollPos, 
						visibleLines, x + width - 6, y, height);
			}
		}
	}
	public final void scrollDown ()
	{
		int visibleLines;
		
		if (text == null) return;			
		
		visibleLines = height / GraphicsUtil.fontHeight;
		
		// Stops once the last line is visible; 10 lines with 4 visible allow scrollPos up to 6.
		if (scrollPos + visibleLines < textLength)
			scrollPos++;		
	}
	
	/**
	 * Called once per frame. A text taller than the box moves down one line every 15 frames
	 * (about half a second), rests 45 frames at the end and at the top, and wraps from the end
	 * back to the top.
	 */
	public final void scrollStep ()
	{
		int visibleLines;
		
		if (text == null) return;
		
		visibleLines = height / GraphicsUtil.fontHeight;
		
		if (visibleLines >= textLength) return;
		
		if (++stepFrames < ((scrollPos == 0 || scrollPos + visibleLines >= textLength) ? 45 : 15))
			return;
		
		stepFrames = 0;
		if (scrollPos + visibleLines < textLength)
			scrollPos++;
		else
			scrollPos = 0;
	}
}
