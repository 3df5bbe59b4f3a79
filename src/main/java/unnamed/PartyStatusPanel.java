/*
 * Draws one detail row per party unit, 51 pixels apart, in a 170-pixel column that layout centres
 * horizontally, with the party's coin count below the rows. onShow loads a large head image for
 * each unit and the shared icons from "/i.pak", and onExit releases them all.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PartyStatusPanel extends Panel
{
	public PartyStatusPanel ()
	{
		super ("");
	}
	
	public final void layout ()
	{
		marginLeft = (width - 170) / 2;
	}
	
	private Image [] icons;
	private int marginTop, marginLeft;
	private Image levelIcon, moneyIcon, expIcon, hpIcon, mpIcon;
	
	{
		icons = null;
		marginTop = 5;
		marginLeft = 5;
		levelIcon = moneyIcon = expIcon
		= hpIcon = mpIcon = null;
	}
		
	public final boolean handleKey (int key, int heldKey)
	{		
		return false;
	}
	
	public final void onShow ()
	{
		// The icons are index-aligned with MapScreen.instance.units, and paint reads them by the same
		// index, so the unit count must not change while the panel is shown.
		icons = new Image [MapScreen.instance.units.length];
		
		for (int i = 0; i < icons.length; i++)
		{
			Character unit;
			
			unit = MapScreen.instance.units [i];
			icons [i] = unit.loadHeadLarge ();
		}
		
		{
			ResourcePack pack;
			
			pack = ResourcePack.load ("/i.pak");
			
			levelIcon = pack.getImage ("level.png");
			moneyIcon = pack.getImage ("money.png");
			expIcon = pack.getImage ("exp2.png");
			hpIcon = pack.getImage ("hp.png");
			mpIcon = pack.getImage ("mp.png");
		}
	}
	
	public final void onExit ()
	{
		icons = null;		
		levelIcon = moneyIcon = expIcon
		= hpIcon = mpIcon = null;
	}

	public final void paint (Graphics g, int x, int y)
	{
		int px, py;
		
		g.setColor (FramedWidget.backgroundColor);
		g.fillRect (x, y, width, height);
		FramedWidget.drawFrame (g, FramedWidget.borderColors, x, y, width, height);
		
		px = x + marginLeft;
		py = y + marginTop;
		
		for (int j = 0; j < MapScreen.instance.units.length; j++)
		{
			MapScreen.instance.units [j].drawDetail (g, px, py, icons [j],
					expIcon, hpIcon, mpIcon, levelIcon);
			py += 51;
		}
			
		// The money line is centred in the space left below three 55-pixel rows. With height 220
		// that space is (220 - 165) / 2 = 27, so the line sits at y + 193.
		py = y + height - ((height - 3 * (marginTop + 50)) / 2);
		
		g.drawImage (moneyIcon, x + width / 2, py, 
				Graphics.VCENTER | Graphics.LEFT);		
		// The number starts 2 pixels to the right of the money icon, and the icon itself starts at
		// mid-width.
		GraphicsUtil.drawNumber (g, GameData.imageDigits, MapScreen.instance.coins, 
				x + width / 2 + moneyIcon.getWidth () + 2, py, 
				Graphics.VCENTER | Graphics.LEFT);
	}
}
