/*
 * A selection panel that lists the map's type-1 item slots, with a scrolling description of the
 * highlighted item underneath. Keys 2 and 8 move the highlight and refresh the description. Key 5
 * stores the highlighted item as a Modifier for getChosen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.GameScreen;

final class ItemScreen2 extends Panel {
	private Vector items = null;
	private ScrollingLabel listPanel = new ScrollingLabel();
	private MenuList scroller = new MenuList();
	private Modifier chosen = null;

	public ItemScreen2(BattleScreen battle) {
		super(TextResources.getText(141));
		items = MapScreen.instance.getItemsOfType(1);
	}
	private void refreshSelection() {
		if(items.size() > 0) {
			Slot slot = (Slot)items.elementAt(scroller.getSelectedIndex());
			listPanel.setText(slot.item.getDescription());
		}
	}
	public void layout() {
		scroller.x = 3;
		scroller.y = 3;
		scroller.width = width - 6;
		// The list keeps a 3-pixel margin on each side and leaves room below for the separator
		// stripe and the 40-pixel description label.
		scroller.height = height - 6 - ColorStripe.paletteSize - 40;
		for(int i = 0; i < items.size(); i++) {
			Slot slot = (Slot)items.elementAt(i);
			scroller.add(slot.item.getTitle(), "" + slot.count);
		}
		this.addChild(scroller);
		int by = 3 + scroller.height;
		addSeparator(by);
		by += ColorStripe.paletteSize;
		listPanel.x = 3;
		listPanel.y = by;
		listPanel.width = width - 6;
		listPanel.height = 40;
		this.addChild(listPanel);
		refreshSelection();
		
	}
	public void paint(Graphics g, int x, int y) {
		GameScreen.fillRect(g, FramedWidget.backgroundColor, x, y, width, height);
		super.paintChildren(g, x, y);
		drawFrame(g, x, y);
	}

	public boolean handleKey(int keyCode, int action) {
		// Every key press advances the description's scrolling before the key itself is handled.
		listPanel.scrollStep();

		switch(keyCode) {
		// Returns true without touching chosen.
		case -7: return true; // right soft key
		case Canvas.KEY_NUM2: scroller.selectPrevious(); refreshSelection(); break;
		case Canvas.KEY_NUM8: scroller.selectNext(); refreshSelection(); break;
		case Canvas.KEY_NUM5:
			// With an empty list, key 5 falls through and returns false, so chosen stays as it
			// was.
			if(items.size() > 0) {
				chosen = (Modifier)((Slot)items.elementAt(scroller.getSelectedIndex())).item;
				return true;
			}
			break;
		}
		return false;
	}
	public void onShow() {}

	public void onExit() { }

	public Modifier getChosen() {
		return chosen;
	}



}
