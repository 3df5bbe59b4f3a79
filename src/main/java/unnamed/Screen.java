/*
 * keeps one static stack of screens shared by every instance. show pushes a screen and clears
 * keys, hide removes it and repaints what is left, and run does show, then an update loop until
 * update returns true, then hide. paintAll draws from the highest full-screen entry to the top, so
 * overlays appear over the screen under them.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Graphics;

import game.GameScreen;

public abstract class Screen
{

	public int x;
	public int y;
	public int leftSoftKeyIcon;
	public int rightSoftKeyIcon;
	private int type;
	
	private static Stack stack;

	public Screen(int type)
	{
		this.type = -1;
		leftSoftKeyIcon = 0;
		rightSoftKeyIcon = 0;
		x = 0;
		y = 0;
		this.type = type;
	}

	static 
	{
		stack = new Stack();
	}
	
	public static void drawSoftKeyIcon(Graphics g, int icon, int x, int y, int anchor)
	{
		switch(icon)
		{
		// icons 1 and 2 both draw the back image; any other value, 0 included, draws nothing.
		case 1: 
		case 2: 
			g.drawImage(GameData.imageBack, x, y, anchor);
			break;

		case 3: 
			g.drawImage(GameData.imageMenu, x, y, anchor);
			break;

		case 4: 
			g.drawImage(GameData.imageOk, x, y, anchor);
			break;

		case 5: 
			g.drawImage(GameData.imageFrame, x, y, anchor);
			break;
		}
		
		return;
	}

	// paints the stack from the topmost full-screen entry upwards; nothing if there is none
	public static void paintAll(Graphics g)
	{
		boolean isFullscreen;
		if (!stack.isEmpty())
		{
			int i = stack.size() - 1;
			do
			{
				if (i < 0)
				{
					break;
				}
				Screen curScreen = (Screen)stack.elementAt(i);
				// types 1 to 4 count as full-screen, so nothing below such an entry needs
				// painting.
				isFullscreen = 
					curScreen.type == 3 || 
					curScreen.type == 1 || 
					curScreen.type == 4 || 
					curScreen.type == 2;
				if (isFullscreen)
				{
					break;
				}
				i--;
			} 
			while (true);
			if (i < 0)
			{
				return;
			}
			// paints bottom to top so later screens cover earlier ones; for a stack of A (type 1)
			// then B (type 0), A is painted, then B.
			while (i < stack.size()) { ((Screen)stack.elementAt(i++)).paint(g); }
		}
		
		return;
	}

	public static Screen current()
	{
		return !stack.isEmpty() ? (Screen)stack.peek() : null;
	}

	public void show()
	{
		stack.push(this);
		GameScreen.clearKeys();
		
		return;
	}

	public final void paint(Graphics g)
	{
		paintContent(g, x, y);
		
		
		return;
	}

	public abstract void paintContent(Graphics g, int x, int y);

	public void hide()
	{
		stack.removeElement(this);
		paintAll(GameScreen.graphics);
		GameScreen.instance.flushGraphics();
		
		return;
	}

	public abstract boolean update();

	public final void run()
	{
		long frameStart;
		do
		{
			show();
			do
			{
				frameStart = System.currentTimeMillis();
				if (update())
				{
					break;
				}
				// sleeps out the rest of a 33 ms frame but at least 5 ms; an update taking 10 ms
				// sleeps 23 ms, one taking 40 ms sleeps 5 ms.
				GraphicsUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
			} 
			while (true);
			hide();
			// the outer loop always runs exactly once.
			break;
		} 
		while (true);
		
		return;
	}

	public final void repaint()
	{
		paint(GameScreen.graphics);
		GameScreen.instance.flushGraphics();
		
		return;
	}

	public final void clearSoftKeyIcons()
	{
		leftSoftKeyIcon = 0;
		rightSoftKeyIcon = 0;
		
		return;
	}
}
