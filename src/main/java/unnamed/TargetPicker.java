/*
 * Lets the acting unit pick a battle skill. layout fills a MenuList with one row per skill, name
 * and level on the left and energy cost on the right, with a wrapped description panel below it.
 * handleKey returns true to close the picker, and the caller then reads choose to get the skill or
 * null.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.GameScreen;

/**
 * Battle skill picker, shown in a TitledPanel: lists the unit's skills with level and energy
 * cost. A skill that costs more than the unit's energy cannot be picked.
 */
final class TargetPicker extends Panel {
	private Character unit = null;
	private Vector skills = null;
	private ScrollingLabel listPanel = new ScrollingLabel();
	private MenuList scroller = new MenuList();
	private Skill chosen = null;

	public TargetPicker(BattleScreen battle, Character unit) {
		// The battle argument is not kept; only the unit and its skill list are.
		super(TextResources.getText(38));
		this.unit = unit;
		// The Vector from getSkills is read directly, so row indices follow its order when layout
		// runs.
		skills = unit.getSkills();
	}
	private void refreshSelection() {
		// An empty skill list leaves the description panel unset and makes '5' do nothing.
		if(skills.size() > 0) {
			listPanel.setText(((Skill)skills.elementAt(scroller.getSelectedIndex())).getDescription());
		}
	}
	public void layout() {
		scroller.x = 3;
		scroller.y = 3;
		scroller.width = width - 6;
		// The list height leaves room for the separator stripe and the 40-pixel description panel
		// below it.
		scroller.height = height - 6 - ColorStripe.paletteSize - 40;
		// Row i of scroller is element i of skills.
		for(int i = 0; i < skills.size(); i++) {
			Skill skill = (Skill)skills.elementAt(i);
			// The level is shown 1-based, so level 0 displays as 1, and the cost goes into the
			// row's second column.
			scroller.add(skill.getTitle() + "(" + (skill.level + 1) + TextResources.getText(162) + ")", "" + skill.getEnergyCost());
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
		// Every key press advances the description's scroll by one step, whatever the key.
		listPanel.scrollStep();

		switch(keyCode) {
		// Closes without setting chosen.
		case -7: return true; // right soft key
		case Canvas.KEY_NUM2: scroller.selectPrevious(); refreshSelection(); break;
		case Canvas.KEY_NUM8: scroller.selectNext(); refreshSelection(); break;
		case Canvas.KEY_NUM5:
			if(skills.size() > 0) {
				Skill skill = (Skill)skills.elementAt(scroller.getSelectedIndex());
				// The cost is paid after targets are chosen, so it must be affordable here.
				if(skill.getEnergyCost() <= unit.getEnergy()) {
					chosen = skill;
					return true;
				}
			}
			// An unaffordable skill falls through to return false, so the picker stays open on the
			// same row.
			break;
		}
		return false;
	}
	public void onShow() {}

	public void onExit() { }

	/**
	 * Null when the picker closed by soft key or with no skill picked.
	 */
	public Skill choose() {
		return chosen;
	}
}
