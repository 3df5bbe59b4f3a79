/*
 * Shows a short-lived battle popup as either a number drawn from an image strip or a coloured line
 * of text, depending on which constructor made it. The public position and velocity fields are
 * driven from outside, and draw only renders at the point it is given.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle popup over a unit: a number drawn from a 13-frame digit strip, or a line of coloured
 * text. BattleScreen.updateEffects moves it by stepX/stepY, pulls stepY by accel and bounces it
 * on restY until it comes to rest there.
 */
public final class FloatingText extends Entity
{
	public int restY;
	public int stepX;
	public int stepY;
	public int accel;
	private int value;
	private Image digits;
	private String text;
	private int color;

	public FloatingText(int value, Image digitStrip)
	{
		// Both constructors pass kind 6 to Entity; each sets only its own pair of fields and
		// leaves the other pair unset.
		super((byte)6);
		this.value = value;
		this.digits = digitStrip;
	}

	public FloatingText(String text, int rgb)
	{
		super((byte)6);
		this.text = text;
		this.color = rgb;
	}

	/**
	 * Drawn centred above the point, so it rises from the unit's feet.
	 */
	@Override
	public final void draw(Graphics g, int x, int y)
	{
		// Only the text constructor sets text, so a non-null text picks the outlined-text path,
		// and the number path is used otherwise.
		if (text != null)
		{
			SpriteSheet.drawOutlinedText(g, 0, color, text, x, y, Graphics.HCENTER | Graphics.BOTTOM);
		}
		else
		{
			GraphicsUtil.drawNumber(g, digits, value, x, y, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}
}
