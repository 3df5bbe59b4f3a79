/*
 * Shows the equipment the player can use as a menu under a line that counts stones (inventory item
 * 700), with a fixed first row that buys stones. The lower panel shows the selected item's stats
 * and five socket circles, and it is repainted as the selection moves. Confirming on an item opens
 * a dialog that can upgrade the item for one stone, set a gem in a socket, take one out, or show
 * its description. After a change, rebuildList and showStones read the inventory again from
 * MapScreen.instance. onShow loads the icons that paint draws for a selected item, and onExit
 * drops them.
 */
package unnamed;

import game.GameScreen;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lists usable equipment under a stone line, shows the selected item's stats and five slot circles,
 * and offers per-item actions on confirm.
 */
public final class InventoryScreen2 extends Panel
{
	public InventoryScreen2 ()
	{
		super (TextResources.getText (168));
	}

	/**
	 * These are the labels of the action dialog. handleKey compares the chosen text with texts 171
	 * to 174, so the fifth label (text 70) matches none of them and closes the dialog with no
	 * action.
	 */
	private static String[] menuLabels;
	
	static
{
	menuLabels = new String [5];		
		menuLabels [0] = TextResources.getText (171);
menuLabels [1] = TextResources.getText (172);
menuLabels [2] = TextResources.getText (173);
menuLabels [3] = TextResources.getText (174);
menuLabels [4] = TextResources.getText (70);
	}
	
	private MenuList menu;
	private ScrollingLabel infoText;
	/**
	 * This is the cached stone count, written only by showStones and decremented on an upgrade,
	 * and it is the value the upgrade branch checks.
	 */
	private int stones;
	/**
	 * Each element is a Slot whose item is an Equipment, and element i is shown on menu row i + 1.
	 */
	private Vector items;
	private int panelWidth, panelHeight;
	
	private Image attackIcon, comboIcon, critIcon,
	levelUpIcon, levelIcon, defenseIcon, speedIcon,
	hppIcon,mppIcon;
	
	/**
	 * These are index-aligned with ItemEffect.tierTable and are null until onShow runs.
	 */
	private Image [] bonusIcons;
	private int slotWidth;
	
	{
		items = new Vector ();
		menu = new MenuList ();
		infoText = new ScrollingLabel ();
		stones = 0;
		panelWidth = panelHeight = 0;
		
		attackIcon = comboIcon = critIcon = levelUpIcon = levelIcon
		= defenseIcon = speedIcon = hppIcon = mppIcon = null;
		
		bonusIcons = null;
		slotWidth = 0;
	}
	
	private void showStones ()
	{
		// The stone count is cached here and read by the add-slot check, so it has to be refreshed
		// before that check runs.
		stones = MapScreen.instance.countItem (700);	
		
		StringBuffer sb;
		
		// The label and the count are preceded by inline color tags in #rrggbb form, so the count
		// takes the second color.
		sb = new StringBuffer ();
		sb.append ("#00ff00");
		sb.append(TextResources.getText(169));
		sb.append(":");					 
		sb.append ("#0000ff");
		
		infoText.setText (sb.toString () + stones);
	}
	
	/**
	 * Row 0 is always the fixed entry, so the item rows are offset by one. Each item row carries
	 * text 170 followed by the item's current level as its second column.
	 */
	private void rebuildList ()
	{
		menu.clear ();
		
		menu.add (TextResources.getText(216), null);
		
		items = MapScreen.instance.getEquippableItems ();
		
		for (int i = 0; i < items.size (); i++)
		{
			Equipment eq;
			
			eq = (Equipment) ((Slot) items.elementAt (i)).item;
			
			menu.add (eq.getTitle (), TextResources.getText(170) + eq.getLevel());
		}
	}
	
	private Equipment selectedItem ()
	{
		int i;
		
		// Row 0 gives -1 here, and a stale index past the end gives null as well, so callers treat
		// null as "no item".
		i = menu.getSelectedIndex () - 1;
		
		if (i >= 0 && i < items.size ())
			return (Equipment) ((Slot) items.elementAt (i)).item;
		else
			return null;
	}
	
	public final void layout ()
	{
		// For a 176 by 208 widget, panelWidth is 160 and panelHeight is 88. The lower panel then
		// takes the space left after a 110-pixel top area and the margins.
		panelWidth = width - 6 - 10;
		panelHeight = height - 6 - 110 - 4;
		
		// Five circles are spaced slotWidth + 9 apart. With panelWidth 160 this gives slotWidth
		// 115 / 6 = 19, a step of 28 pixels.
		slotWidth = (panelWidth - 45) / 6;
		
		{
			int y;
			
			infoText.x = 3;
			infoText.y = 3;
			infoText.width = width - 3;
			infoText.height = GraphicsUtil.fontHeight;
			addChild (infoText);
			showStones ();
			
			// The menu begins below the stone line and one separator row.
			y = 3 + infoText.height;
			addSeparator (y);
			y += ColorStripe.paletteSize;
			
			menu.x = 3;
			menu.y = y;
			menu.width = width - 6;
			// The menu fills the space from below the separator down to where the lower panel
			// begins.
			menu.height = height - 3 - panelHeight - y;
			rebuildList ();
			addChild (menu);
			
			selectedItem ();
		}
	}
	
	public final void paint (Graphics g, int x, int y)
	{
		int px, py;
		Equipment selected;
		
		drawFrame (g, x, y);
		super.paintChildren (g, x, y);
		
		selected = selectedItem ();
		
		// The panel's top is fixed at 112 pixels below the widget's top rather than following the
		// menu's height.
		py = y + 110 + 2;
		px = x + (width - panelWidth) / 2;
		drawHeaderBar (g, px, py, panelWidth + 2, panelHeight + 2);
		
		// With the fixed top row selected, neither stats nor sockets are drawn.
		if (selected == null) return;
		
		px += 3;
		{
			int column2X;
			
			// The second column starts halfway across the whole widget, not halfway across the
			// panel.
			column2X = px + width / 2;
			
			// Type code 2 is read as a Fighter and shows attack, combo and crit. Any other code is
			// cast to SkillInfo and shows defence, speed, HP and MP. Both show the level and the
			// required level.
			if (selected.typeCode == 2)
			{
				Fighter weapon;
				
				weapon = (Fighter) selected;
				
				g.drawImage (attackIcon, px, py, 
						Graphics.TOP | Graphics.LEFT);
				GraphicsUtil.drawNumber (g, GameData.imageDigits, weapon.getAttack (), 
						px + attackIcon.getWidth (), py + attackIcon.getHeight () / 2, 
						Graphics.VCENTER | Graphics.LEFT);
				g.drawImage (levelUpIcon, column2X, py, 
						Graphics.TOP | Graphics.LEFT);
				GraphicsUtil.drawNumber (g, GameData.imageDigits, weapon.getLevel (), 
						column2X + levelUpIcon.getWidth (), py + levelUpIcon.getHeight () / 2, 
						Graphics.VCENTER | Graphics.LEFT);
				// Every stat row advances by levelIcon's height, whatever icon is drawn in it.
				py += levelIcon.getHeight ();
				
				g.drawImage (comboIcon, px, py, 
						Graphics.TOP | Graphics.LEFT);
				GraphicsUtil.drawNumber (g, GameData.imageDigits, weapon.getComboRate (), 
						px + comboIcon.getWidth (), py + comboIcon.getHeight () / 2, 
						Graphics.VCENTER | Graphics.LEFT);
				g.drawImage (levelIcon, column2X, py, 
						Graphics.TOP | Graphics.LEFT);
				GraphicsUtil.drawNumber (g, GameData.imageDigits, weapon.template.requiredLevel, 
						column2X + levelIcon.getWidth (), py + levelIcon.getHeight () / 2, 
						Graphics.VCENTER | Graphics.LEFT);
				py += levelIcon.getHeight ();
				
				g.drawImage (critIcon, px, py, 
						Graphics.TOP | Graphics.LEFT);
				GraphicsUtil.drawNumber (g, GameData.imageDigits, weapon.getCritRate (), 
						px + critIcon.getWidth (), py + critIcon.getHeight () / 2, 
						Graphics.VCENTER | Graphics.LEFT);
				py += levelIcon.getHeight ();
			}
			else
			{
				SkillInfo armour;
				
				armour = (SkillInfo) selected;
				
				g.drawImage (defenseIcon, px, py, 
						Graphics.TOP | Graphics.LEFT);
				GraphicsUtil.drawNumber (g, GameData.imageDigits, armour.getDefence (), 
						px + attackIcon.getWidth (), py + attackIcon.getHeight () / 2, 
						Graphics.VCENTER | Graphics.LEFT);
				g.drawImage (levelUpIcon, column2X, py, 
						Graphics.TOP | Graphics.LEFT);
				GraphicsUtil.drawNumber (g, GameData.imageDigits, armour.getLevel (), 
						column2X + levelUpIcon.getWidth (), py + levelUpIcon.getHeight () / 2, 
						Graphics.VCENTER | Graphics.LEFT);
				py += levelIcon.getHeight ();
				
				g.drawImage (speedIcon, px, py, 
						Graphics.TOP | Graphics.LEFT);
				GraphicsUtil.drawNumber (g, GameData.imageDigits, armour.template.speed, 
						px + comboIcon.getWidth (), py + comboIcon.getHeight () / 2, 
						Graphics.VCENTER | Graphics.LEFT);
				g.drawImage (levelIcon, column2X, py, 
						Graphics.TOP | Graphics.LEFT);
				GraphicsUtil.drawNumber (g, GameData.imageDigits, armour.template.requiredLevel, 
						column2X + levelIcon.getWidth (), py + levelIcon.getHeight () / 2, 
						Graphics.VCENTER | Graphics.LEFT);
				py += levelIcon.getHeight ();
				
				g.drawImage (hppIcon, px, py, 
						Graphics.TOP | Graphics.LEFT);
				GraphicsUtil.drawNumber (g, GameData.imageDigits, armour.template.hp, 
						px + critIcon.getWidth (), py + critIcon.getHeight () / 2, 
						Graphics.VCENTER | Graphics.LEFT);
				g.drawImage (mppIcon, column2X, py, 
						Graphics.TOP | Graphics.LEFT);
				GraphicsUtil.drawNumber (g, GameData.imageDigits, armour.template.mp, 
						column2X + levelIcon.getWidth (), py + levelIcon.getHeight () / 2, 
						Graphics.VCENTER | Graphics.LEFT);
				py += levelIcon.getHeight ();
			}
		}
		
		// The first circle centre sits one step in from the widget's left edge. With slotWidth 19
		// the centres fall at x + 28, 56, 84, 112 and 140.
		px = x + slotWidth + 9;
		// py has already moved down three icon rows, so this adds half of the panel height left
		// over after those rows.
		py += (panelHeight - levelIcon.getHeight () * 3) / 2;
		// An item with no socket array gets five plain grey circles with no inner dot.
		if (selected.sockets == null)
		{
			g.setColor (0x464451);
			
			for (int i = 0; i < 5; i++)
			{
				GraphicsUtil.fillCircle (g, px, py, 9);
				
				px += slotWidth + 9;
			}
		}
		else
		for (int i = 0; i < 5; i++)
		{
			int idx;
			
			g.setColor (0x464451);
			GraphicsUtil.fillCircle (g, px, py, 9);
			
			// Circles beyond the item's socket count stay plain grey, so an item with two sockets
			// shows two marked circles and three plain ones.
			if (!(i < selected.sockets.length)) 
			{
				px += slotWidth + 9;
				continue;
			}
			
			if (selected.sockets [i] != null)
			{			
				// bonusIcons is filled in tierTable order, so the index found in tierTable also
				// selects the icon.
				idx = ItemEffect.indexOfTier (selected.sockets [i].item.tier);
				
				g.drawImage (bonusIcons [idx], px, py, 
						Graphics.VCENTER | Graphics.HCENTER);
			}
			else 
			{
				// A small white dot marks a socket that exists but is empty.
				g.setColor (0xffffff);
				GraphicsUtil.fillCircle (g, px, py, 4);
			}
			
			px += slotWidth + 9;
		}
	}
	
	/**
	 * Key 2 moves up, key 8 moves down and key 5 confirms. The method always returns false.
	 */
	public final boolean handleKey (int keyCode, int heldKey)
	{
		Equipment selected;
		
		switch (keyCode)
		{
		case Canvas.KEY_NUM2:
			menu.selectPrevious ();
			break;
			
		case Canvas.KEY_NUM8:
			menu.selectNext ();
			break;
			
		case Canvas.KEY_NUM5:
			// On the fixed top row, confirm refreshes the stone line, and only when the stone purchase
			// (PurchaseScreen row 1) went through.
			if (menu.getSelectedIndex () == 0)
			{
				if (PurchaseScreen.purchaseIndex (1))
				{
					showStones ();
				}
				break;
			}
			
			// The row index is re-read here, so a null means no item sits on the selected row.
			selected = selectedItem ();
			if (selected == null) break;
			
			{
				ChoiceDialog choice;				
				
				
				choice = new ChoiceDialog (menuLabels, 4, 1, true);
				
				choice.run ();
				
				// Any nonzero outcome leaves without acting on the item.
				if (choice.getOutcome () != 0
			)
					break;
				
				String text;
				text = choice.getSelectedText ();

				if(text.equals(TextResources.getText(171)))
				{
					// This is the upgrade branch. A maxed item is refused before any stone is
					// spent.
					if (selected.isMaxed ())
						new MessageBox (TextResources.getText(175), 2000).run ();
					else
					if (stones <= 0)
					{
						// When no stones are left, the purchase is offered at once, and the count
						// is refreshed only if the purchase succeeds.
						new MessageBox (TextResources.getText(176), 2000).run ();
						if (PurchaseScreen.purchaseIndex (1))
						{
							showStones ();
						}
					}
					else
					{
						MapScreen.instance.removeItemById (700, 1);
						stones--;
						
						selected.upgrade ();
						
						// The list is rebuilt because each row shows the item's level. The stone
						// line is then recounted from the inventory.
						rebuildList ();
						showStones ();
					}
					break;
				}
				if(text.equals(TextResources.getText(172)))
				{
					// Both socket actions refuse an item whose level is zero or below.
					if (selected.getLevel () <= 0)
					{
						new MessageBox (TextResources.getText(177), 2000).run ();
						break;
					}
					
					{
						Vector gems;
						
						// Inventory items of type 9 are offered as gems, listed by their toString
						// text in inventory order.
						gems = MapScreen.instance.getItemsOfType (9);
						if (gems.size () == 0)
						{
							new MessageBox (TextResources.getText(179), 2000).run ();
							break;
						}
						
						{
							ChoiceDialog gemChoice;
							String [] gemTexts;
							
							gemTexts = new String [gems.size ()];
							for (int i = 0; i < gemTexts.length; i++)
								gemTexts [i] = ((Slot) gems.elementAt (i)).item.toString ();
							gemChoice = new ChoiceDialog (gemTexts, 4, 1, true);
							gemChoice.run ();
							if (gemChoice.getOutcome () != 0
						)
								break;
							
							Slot gemSlot;
							
							// The dialog index maps straight into gems, because the labels were
							// built in the same order.
							gemSlot = (Slot) gems.elementAt (gemChoice.getSelectedIndex ());
							
							{
								ChoiceDialog socketChoice;
								String [] socketTexts;
								
								// One label is made per socket: text 178 for an empty one, and the
								// socket's title when it is filled.
								socketTexts = new String [selected.sockets.length];
								for (int i = 0; i < socketTexts.length; i++)
									socketTexts [i] = (selected.sockets [i] == null) ?
											TextResources.getText(178):
												selected.sockets [i].getTitle ();
								socketChoice = new ChoiceDialog (socketTexts, 4, 1, true);
								socketChoice.run ();
								if (socketChoice.getOutcome () != 0
							)
									break;
								
								int errCode;
								
								// The chosen socket index goes straight to placeItem, which
								// returns 0 on success.
								errCode = selected.placeItem ((ItemEffect) gemSlot.item,
										socketChoice.getSelectedIndex ());
								// A nonzero code is shown through MapScreen.errorName.
								if (errCode != 0)
									new MessageBox (MapScreen.errorName (errCode),2000).run ();
								
							}
						}
					}
					break;
				} 
				if(text.equals(TextResources.getText(173))) 
				{
					if (selected.getLevel () <= 0)
					{
						new MessageBox (TextResources.getText(177), 2000).run ();
						break;
					}
					
					{
						ChoiceDialog socketChoice;
						String [] socketTexts;
						
						socketTexts = new String [selected.sockets.length];
						for (int i = 0; i < socketTexts.length; i++)
						{
							// Filled sockets are labelled here with toString, not getTitle as in
							// the insert branch.
							socketTexts [i] = (selected.sockets [i] == null) ?
									TextResources.getText(178): selected.sockets [i].toString ();
						}
						
						socketChoice = new ChoiceDialog (socketTexts, 4, 1, true);
						socketChoice.run ();
						
						if (socketChoice.getOutcome () != 0
					)
							break;
						
						// A negative result shows error -3, and the message box is given -1 in
						// place of the 2000 used elsewhere.
						if (selected.removeItem (socketChoice.getSelectedIndex ()) < 0)
							new MessageBox (MapScreen.errorName (-3),-1).run ();
					}
					break;
				}
				if(text.equals(TextResources.getText(174)))
				{
					TextScreen details;
					
					details = new TextScreen (selected.getTitle (), selected.getDescription ());
					{
						TitledPanel dlg;
						
						// The details box spans the full width and three quarters of the height,
						// starting one eighth down, which leaves equal bands above and below it.
						dlg = new TitledPanel (details,
								0, GameScreen.screenHeight / 8,
								GameScreen.screenWidth, GameScreen.screenHeight * 3 / 4);
						
						dlg.run ();						
					}
					break;
				}
			}
			break;
		}
		
		// Every key, handled or not, returns false.
		return false;
	}

	public final void onShow ()
	{
		// The stone line is refreshed on every showing, because the inventory may have changed
		// while the panel was hidden.
		showStones ();

		ResourcePack pack;

		pack = ResourcePack.load ("/i.pak");

		attackIcon = pack.getImage ("atk.png");
		comboIcon = pack.getImage ("combo.png");
		critIcon = pack.getImage ("crit.png");
		levelUpIcon = pack.getImage ("levelup.png");
		levelIcon = pack.getImage ("level.png");
		defenseIcon = pack.getImage ("def.png");
		speedIcon = pack.getImage ("spd.png");
		hppIcon = pack.getImage ("hpp.png");
		mppIcon = pack.getImage ("mpp.png");
		
		// One bonus icon per tierTable entry, named "b" plus the id, kept in table order.
		bonusIcons = new Image [ItemEffect.tierTable.length];
		
		for (int i = 0; i < bonusIcons.length; i++)
			bonusIcons [i] = pack.getImage ("b" + 
					ItemEffect.tierTable [i] + ".png");
	
	}

	public final void onExit ()
	{
		attackIcon = comboIcon = critIcon = levelUpIcon
		= levelIcon = defenseIcon = speedIcon
		= hppIcon = mppIcon = null;
		
		bonusIcons = null;
	}
}
