/*
 * Shows one party member from MapScreen.instance.units: a portrait with cycling arrows, five
 * combat-rate rows, an experience bar, four base attributes and five element levels. onShow loads
 * the portrait and the icons from the image pack and must run before paint. onExit releases them.
 * Keys 4 and 6 cycle through the units with wrap-around and reload the portrait and element
 * levels. drawStatBar is a separate static helper for a bar with value and maximum.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class StatusPanel extends Panel {
	public static final int[] MP_COLORS = { 0x40d3ff, 0x035a9d, 0x035a9d };
	public static final int[] HP_COLORS = { 0xfeb2b4, 0xff3a3b, 0xa80808 };
	private static final int[] expColors = new int[] {0xffff00, 0xffff00, 0xffff00, 0xffff00};
	/**
	 * Four gradient rows plus a one-pixel border above and below: 6 pixels.
	 */
	private static final int BAR_HEIGHT = expColors.length + 2;
	public static final int[] EXP_COLORS = new int[] {0xf6b53f, 0xf6b53f, 0xf6b53f};

	
	public StatusPanel() {
		super(GraphicsUtil.loadImage("/m_status.png"));
	}
	
	public void layout() {	}

	public void paint(Graphics g, int x, int y) {
		this.drawFrame(g, x, y);
		// handleKey keeps selectedIndex within the units array through its modulo steps.
		Character unit = MapScreen.instance.units[selectedIndex];
		if(unit != null) {
			if(headImage != null) {
				g.drawImage(headImage, x + 3, y + 3, Graphics.LEFT|Graphics.TOP);
				if(MapScreen.instance.units.length > 1) {
					// animationTick runs 0 to 19. For the first 10 ticks both arrows are drawn 5
					// pixels inward, which makes them bob.
					animationTick = (animationTick + 1) % 20;
					int ofs = ((animationTick < 10) ? 5 : 0);
					int arrowY = y + 3 + 110;
					g.drawImage(GameData.imageArrow, x + 3 + ofs,arrowY, Graphics.LEFT | Graphics.BOTTOM);
					GraphicsUtil.drawImage(g, GameData.imageArrow, Sprite.TRANS_MIRROR, x + 90 + 3 - ofs, arrowY, Graphics.RIGHT | Graphics.BOTTOM );
				}
			}
			// Centres the 65-wide column in the space right of the 90-pixel portrait. For example,
			// width 240 gives (240-161)/2 = 39, so ox = x+132.
			int ofs = (width - 90 - 6 - 65)/2;
			int ox = x + 90 + 3 + ofs;
			int oy = y + 10;
			drawHeaderBar(g, ox, oy, 65, 19);
			g.drawImage(atkImage, ox, oy + 9, Graphics.LEFT | Graphics.VCENTER);
			GraphicsUtil.drawNumber(g, GameData.imageDigits, unit.getAttack(), ox + 64 - 16, oy + 9, Graphics.HCENTER | Graphics.VCENTER);
			
			// Rows are 21 pixels apart: a 19-pixel bar plus a 2-pixel gap.
			oy += 21;
			drawHeaderBar(g, ox, oy, 65, 19);
			g.drawImage(defImage, ox, oy + 9, Graphics.LEFT | Graphics.VCENTER);
			GraphicsUtil.drawNumber(g, GameData.imageDigits, unit.getDefence(), ox + 64 - 16, oy + 9, Graphics.HCENTER | Graphics.VCENTER);
			
			oy += 21;
			drawHeaderBar(g, ox, oy, 65, 19);
			g.drawImage(comboImage, ox, oy + 9, Graphics.LEFT | Graphics.VCENTER);
			GraphicsUtil.drawNumber(g, GameData.imageDigits, unit.getComboRate(), ox + 64 - 16, oy + 9, Graphics.HCENTER | Graphics.VCENTER);

			oy += 21;
			drawHeaderBar(g, ox, oy, 65, 19);			
			g.drawImage(critImage, ox, oy + 9, Graphics.LEFT | Graphics.VCENTER);
			GraphicsUtil.drawNumber(g, GameData.imageDigits, unit.getCritRate(), ox + 64 - 16, oy + 9, Graphics.HCENTER|Graphics.VCENTER);
			
			oy += 21;
			drawHeaderBar(g, ox, oy, 65, 19);			
			g.drawImage(returnImage, ox, oy + 9, Graphics.LEFT | Graphics.VCENTER);
			GraphicsUtil.drawNumber(g, GameData.imageDigits, unit.getCounterRate(), ox + 64 - 16, oy + 9, Graphics.HCENTER|Graphics.VCENTER);
			
			// Starts at y+114, just below the arrows, whose bottom edge is y+113.
			int sy = y + 90 + 24;
			int sx = x + 8;
			int sw = width - 16;
			drawHeaderBar(g, sx, sy, sw, 70);
			int ix = sx + 6; sy += 1;
			g.drawImage(expImage, ix, sy, Graphics.TOP | Graphics.LEFT);
			g.setColor(0x453736);
			int tx = ix + expImage.getWidth() + 2;
			// A dark 96-pixel track frames the 94-pixel gradient, inset by one pixel.
			g.fillRect(tx, sy, 96, BAR_HEIGHT);
			GraphicsUtil.drawGradientBar(g, 94,tx + 1,  sy + 1, unit.getExpPercent(), expColors);
			// nx advances by the return values of drawNumber and drawFrameStrip, so the current
			// exp, the strip and the needed exp sit side by side.
			int nx = tx + GraphicsUtil.drawNumber(g, GameData.imageDigits, unit.getExp(),tx, sy + BAR_HEIGHT,Graphics.TOP | Graphics.LEFT);
			nx += GraphicsUtil.drawFrameStrip(g, GameData.imageDigits, nx, sy + BAR_HEIGHT,Graphics.TOP | Graphics.LEFT);
			GraphicsUtil.drawNumber(g, GameData.imageDigits, unit.getExpNeeded(), nx, sy + BAR_HEIGHT, Graphics.TOP | Graphics.LEFT);
			
			// second line
			sy += expImage.getHeight() + 1;
			g.drawImage(strImage, ix, sy, Graphics.TOP | Graphics.LEFT);
			GraphicsUtil.drawNumber(g, GameData.imageDigits, unit.strength, tx, sy + strImage.getHeight()/2, Graphics.LEFT | Graphics.VCENTER);
			
			// The second attribute of each line starts at half the block's width.
			int hx = sx + sw/2;
			g.drawImage(staminaImage, hx, sy, Graphics.TOP | Graphics.LEFT);
			hx += staminaImage.getWidth() + 2;
			GraphicsUtil.drawNumber(g, GameData.imageDigits, unit.constitution, hx, sy + staminaImage.getHeight()/2, Graphics.LEFT | Graphics.VCENTER);

			
			// third line
			sy += expImage.getHeight() + 1;
			g.drawImage(intImage, ix, sy, Graphics.TOP | Graphics.LEFT);
			GraphicsUtil.drawNumber(g, GameData.imageDigits, unit.wisdom, tx, sy + intImage.getHeight()/2, Graphics.LEFT | Graphics.VCENTER);
			hx = sx + sw/2;
			g.drawImage(agiImage, hx, sy, Graphics.TOP | Graphics.LEFT);
			hx += agiImage.getWidth() + 2;
			GraphicsUtil.drawNumber(g, GameData.imageDigits, unit.agility, hx, sy + agiImage.getHeight()/2, Graphics.LEFT | Graphics.VCENTER);
			
			// fourth line

			sy += agiImage.getHeight() + 1;
			// Icons are spaced sw/6 apart starting at sw/6, so the five centres fall at one to
			// five sixths of the width.
			tx = sx + sw/6;
			for(int i = 0; i < elementImages.length; i++, tx += sw/6) {
				Image image = elementImages[i];
				// elementLevels is indexed with elementImages, so getElementLevels must return at
				// least five entries.
				int value = elementLevels[i];
				// A missing icon skips both the icon and its number.
				if(image != null) {
					g.drawImage(image, tx, sy, Graphics.TOP | Graphics.HCENTER);
					GraphicsUtil.drawNumber(g, GameData.imageDigits, value, tx + 8, sy + 15, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}
	}
	
	/**
	 * An index out of range or a null unit leaves the previous portrait and element levels in
	 * place.
	 */
	private void loadHead(int index) {
		if(index >= 0 && index < MapScreen.instance.units.length) {
			Character unit = MapScreen.instance.units[index];
			if(unit != null) {
				headImage = GraphicsUtil.loadImage("/head_r" + unit.tag + ".png");
				elementLevels = unit.getElementLevels();
			}
		}
	}

	
	public void onShow() {
		loadHead(selectedIndex);
		// Each onShow reloads the pack and rebuilds every icon array.
		ResourcePack pack = ResourcePack.load("/i.pak");
		atkImage = pack.getImage("atk.png");
		defImage = pack.getImage("def.png");
		strImage = pack.getImage("str.png");
		staminaImage = pack.getImage("stamina.png");
		intImage = pack.getImage("int.png");
		agiImage = pack.getImage("agi.png");
		pack.getImage("level.png");
		expImage = pack.getImage("exp.png");
		elementImages = new Image[5];
		for(int i = 0; i < elementImages.length; i++)
			elementImages[i] = pack.getImage("elm_" + i + ".png");
		comboImage = pack.getImage("combo.png");
		critImage = pack.getImage("crit.png");
		returnImage = pack.getImage("return.png");
	}

	public boolean handleKey(int keyCode, int heldKey) {
		switch(keyCode) {
		case Canvas.KEY_NUM4: // previous unit
			if(MapScreen.instance.units.length > 1) {
				// Adding length-1 before the modulo avoids a negative index. For example, from 0
				// with 3 units the index becomes (0+2)%3 = 2.
				selectedIndex = (selectedIndex + MapScreen.instance.units.length - 1) % MapScreen.instance.units.length;
				loadHead(selectedIndex);
			}
			break;
		case Canvas.KEY_NUM6: // next unit
			if(MapScreen.instance.units.length > 1) {
				selectedIndex = (selectedIndex + 1) % MapScreen.instance.units.length;
				loadHead(selectedIndex);
			}
			break;
		}
		
		// Always returns false, whatever the key.
		return false;
	}


	public void onExit() {
		headImage = null;
		atkImage = null; defImage = null;
		strImage = null; agiImage = null; intImage = null; staminaImage = null;
		expImage = null;
		elementImages = null; comboImage = null; critImage =null; returnImage = null;
	}

	private int selectedIndex = 0;
	private int[] elementLevels = null;
	private Image headImage = null;
	private Image atkImage = null, defImage = null;
	private Image strImage = null, staminaImage = null;
	private Image agiImage = null,intImage = null, expImage = null;
	private Image [] elementImages = null;
	private Image comboImage = null, critImage = null, returnImage = null;
	private int animationTick = 0;
	/**
	 * Draws a fixed 65-pixel bar filled to value*100/maxValue percent. For example, 30 of 120
	 * fills 25. maxValue must be non-zero. Value, strip and maximum are centred at x+16, x+32 and
	 * x+48 under the bar.
	 */
	public static void drawStatBar(Graphics g, Image num, int x, int y, int width, int[] colors, int value, int maxValue) {
		g.setColor(0x0);
		g.fillRect(x, y, 65, colors.length + 2);
		y ++;
		GraphicsUtil.drawGradientBar(g, 65 - 2, x + 1, y, value * 100/maxValue, colors);
		y += (2 + colors.length);
		GraphicsUtil.drawNumber(g, num, value, x + 16, y, Graphics.TOP |Graphics.HCENTER);
		GraphicsUtil.drawFrameStrip(g, num, x + 32, y, Graphics.TOP | Graphics.HCENTER);
		GraphicsUtil.drawNumber(g, num, maxValue, x + 48, y, Graphics.TOP | Graphics.HCENTER);
	}

}
