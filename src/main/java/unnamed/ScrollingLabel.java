package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollingLabel extends Widget
{
	public ScrollingLabel ()
	{
		super (1);
	}
	
	
	private int scrollPos;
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
	 * Each tick moves the view back one line, until it reaches the top.
	 */
	public final void tick ()
	{
		if (scrollPos > 0)	scrollPos--;	
	}
	
	public final void setText (String text)
	{
		this.text = text;
		// textLength is a line count taken at the current width, so width must be set before
		// setText.
		textLength = GfxUtil.countWrappedLines (text, width - 6);
	}
	
	public final void paint (Graphics g, int x, int y)
	{
		int visibleLines;
		
		if (text == null) return;
		
		visibleLines = height / GfxUtil.fontHeight;
		
		// A height below one font line draws nothing.
		if (visibleLines == 0) return;
		
		{
			boolean scrollBar;
			
			scrollBar = visibleLines < textLength;
			GfxUtil.drawWrappedText (g, text, color, 
					y - scrollPos * GfxUtil.fontHeight, x, y, width - 6, height);
			
			
			if (scrollBar)
			{
				GfxUtil.drawScrollBar (g, textLength, scrollPos, 
						visibleLines, x + width - 6, y, height);
			}
		}
	}
	public final void scroll ()
	{
		int visibleLines;
		
		if (text == null) return;			
		
		visibleLines = height / GfxUtil.fontHeight;
		
		// Stops once the last line is visible; 10 lines with 4 visible allow scrollPos up to 6.
		if (scrollPos + visibleLines < textLength)
			scrollPos++;		
	}
}
