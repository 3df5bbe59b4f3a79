/*
 * Types out a text one character per handleKey call. Each paint shows the page of linesPerPage
 * wrapped lines that holds the current line, up to the current character.
 */
package unnamed;

import game.GameScreen;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen text that is revealed one character per update.
 */
public final class TextPageScreen extends FramedWidget
{
	private String [] lines;
	private int currentLine, charIndex, linesPerPage;
	
	{
		lines = null;
		currentLine = charIndex = linesPerPage = 0;
	}
	
	public TextPageScreen (String text)
	{
		y = 0;
		x = 0;
		width = GameScreen.screenWidth;
		height = GameScreen.screenHeight;
		
		linesPerPage = height / GraphicsUtil.fontHeight;
		
		if (text != null)
		{
			lines = GraphicsUtil.wrapText (text, GraphicsUtil.defaultFont, width);
		}
	}
	
	public final void paintContent (Graphics g, int x, int y)
	{
		if (lines == null) return;
		
		GameScreen.fillRect (g, 0, x, y, width, height);
		
		g.setColor (0xffffff);
		
		for (int i = currentLine / linesPerPage * linesPerPage, 
						j = 0; j < linesPerPage && i < lines.length; i++)
		{
			if (i == currentLine)
			{
				g.drawString (lines [i].substring (0, charIndex), x, y, 
							Graphics.TOP | Graphics.LEFT);
				break;
			}
			else
				g.drawString (lines [i], x, y, 
						Graphics.TOP | Graphics.LEFT);
			
			j++;
			
			y += GraphicsUtil.fontHeight;
		}
	}
	
	public final boolean handleKey (int key, int heldKey)
	{
		if (lines == null) return true;
		// Once every line is shown, any nonzero key returns true.
		if (currentLine >= lines.length)
		
			return (key != 0);
		{
			// An empty line is passed over in a single call, because charIndex 1 is already at
			// least its length 0.
			if (++charIndex >= lines [currentLine].length ())
			{
				currentLine++;
				charIndex = 0;
			}
			return false;
		}
	}
}
