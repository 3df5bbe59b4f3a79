package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A screen panel holding child widgets.
*/
public abstract class Panel
{
	// members
	public String			title = null;// A short string describing the panel.
	public Image			icon = null;// An alternative to the title.
	/**
	 * Its x, y, width and height are used to center dialogs over the host view.
	 */
	public FramedWidget		host = null;// Host view, used for its bounds.
	private Vector			children = new Vector();// A list of other widgets inside the panel.

	// layout
	public int				top = 0;
	public int				width = 0;
	public int				height = 0;

	public Panel(String title)
	{
		// Set the title.
		this.title = title;
	}

	public Panel(Image icon)
	{
		// Set the icon.
		this.icon = icon;
	}

	public static void drawHeaderBar(Graphics graphics, int left, int top, int width, int height)
	{
		// Draw the header background.
		graphics.setColor(0x7B7889);
		graphics.fillRect(left, top, width, height);

		// Draw the exit indicator.
		graphics.setColor(0xFFFFFF);
		// Two short white strokes mark the top-right corner, one along the top edge and one down
		// the right edge.
		graphics.drawLine(left + width - 7, top, left + width - 3, top);
		graphics.drawLine(left + width - 1, top + 3, left + width - 1, top + 7);
	}

	// panel lifecycle

	public abstract void layout();

	/** Add a horizontal separator across the panel.
	@param	y		The relative y position of the line. */
	protected final void addSeparator(int y)
	{
		// Add the line.
		ColorStripe line = new ColorStripe();
		// Spans the panel's current width, so call this only after width is set.
		line.x = 0;
		line.y = y;
		line.width = width;
		addChild(line);
	}

	public abstract void paint(Graphics graphics, int x, int y);

	/** Add another widget in this panel.
	@param	child		The widget to add. */
	public final void addChild(FramedWidget child)
	{
		// Add the widget.
		if (child != null)
			children.addElement(child);
	}

	public abstract boolean handleKey(int key, int heldKey);

	public abstract void onShow();

	/** Fill the panel background, and draw some lines around it.
	@param	graphics			The graphics context to draw to.
	@param	x				The screen x position of the parent panel.
	@param	y				The screen y position of the parent panel. */
	protected final void drawFrame(Graphics graphics, int x, int y)
	{
		// Fill the panel background, and draw some lines around it.
		FramedWidget.drawFrame(graphics, FramedWidget.borderColors, x, y, width, height);
	}

	public abstract void onExit();

	/** Draw all of the child widgets.
	@param	graphics		The graphics context to draw to.
	@param	x				The offset to apply to all child positions (usually the panel position).
	@param	y				The offset to apply to all child positions (usually the panel position). */
	protected final void paintChildren(Graphics graphics, int x, int y)
	{
		// Draw all of the child widgets.
		for (int i = 0; i < children.size(); i++)
		{
			// Draw the child.
			final FramedWidget child = (FramedWidget)children.elementAt(i);
			// Children draw in the order they were added, so later ones cover earlier ones.
			// Positions are relative to x and y.
			child.paintContent(graphics, x + child.x, y + child.y);
		}
	}
}
