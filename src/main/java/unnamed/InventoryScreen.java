package unnamed;

import java.util.Vector;

import game.GameScreen;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/** A screen listing items that can be bought with coins.
*/
public final class InventoryScreen extends Panel
{
	// members
	private MenuList		cursorList = new MenuList();
	private Vector			entries = new Vector();
	private ScrollingLabel	statusBar = new ScrollingLabel();
	private ScrollingLabel	detailBar = new ScrollingLabel();
	private int				animTick = 0;

	/**
	 * Ids that resolve to no object are skipped, so entry positions need not match positions in
	 * contents.
	 */
	public InventoryScreen(int[] contents)
	{
		// Initialize.
		super(TextResources.getText(72));

		// Retrieve each listed item.
		if (contents != null)
		{
			for (int i = 0; i < contents.length; i++)
			{
				// Load the object from the store.
				final Item entry = GameData.getItem(contents[i]);
				if (entry != null)
				{
					// Have a quantity-0 entry.
					final Slot slot = new Slot();
					slot.item = entry;
					slot.count = 0;

					// Save the entry.
					entries.addElement(slot);
				}
			}
		}
	}

	/** @return The currently-selected inventory item, or null if there is none. */
	private Slot selectedEntry()
	{
		// Is there an entry selected?
		int index = cursorList.getSelectedIndex();
		// Row 0 is the coin-purchase row that layout adds first, so row n shows entries[n - 1].
		index -= 1;
		// Null for row 0, an empty list or an out-of-range row.
		return (entries.size() == 0 || index < 0 || index >= entries.size()) ? null : (Slot)entries.elementAt(index);
	}

	/** Update the description for the selected item. */
	private void refreshDetail()
	{
		// Is the first row selected?
		if (cursorList.getSelectedIndex() == 0)
			detailBar.setText(PurchaseScreen.itemNames[2]);
		else
		{
			// Get the selected entry.
			final Slot selectedSlot = selectedEntry();
			if (selectedSlot == null)
				detailBar.setText(null);
			else if (selectedSlot.item.typeCode == 2)
			{
				// Show the fighter details.
				detailBar.setText(((Fighter)selectedSlot.item).template.toString());
			}
			else if (selectedSlot.item.typeCode == 9)
			{
				// Show the gem details.
				detailBar.setText(((ItemEffect)selectedSlot.item).item.toString());
			}
			else
				detailBar.setText(selectedSlot.item.getDescription());
		}
	}

	/** Update the status bar text. */
	private void refreshStatus()
	{
		// Set the status bar text.
		statusBar.setText(TextResources.getText(183) + MapScreen.instance.coins);
	}

	/** @see Panel#layout() */
	@Override
	public final void layout()
	{
		// Compute the position & size of the status bar.
		statusBar.x = 3;
		statusBar.y = 3;
		statusBar.width = width - 6;
		statusBar.height = GraphicsUtil.fontHeight;
		refreshStatus();
		addChild(statusBar);

		// Add the content list separator.
		int nextY = statusBar.y + statusBar.height;
		addSeparator(nextY);

		// Compute the position & size of the content list.
		nextY += ColorStripe.paletteSize;
		cursorList.x = 3;
		cursorList.y = nextY;
		cursorList.width = width - 6;
		// Leaves room below the list for the second separator and one line of description.
		cursorList.height = height - nextY - ScrollingLabel.descriptionHeight - ColorStripe.paletteSize;

		// Fill in the list.
		cursorList.add(TextResources.getText(218), null);
		// Each row shows the item title with its unit price.
		for (int i = 0; i < entries.size(); i++)
		{
			// Add the item.
			final Slot slot = (Slot)entries.elementAt(i);
			cursorList.add(slot.item.getTitle(), "" + slot.item.price);
		}
		addChild(cursorList);

		// Add the description separator.
		nextY = cursorList.y + cursorList.height;
		addSeparator(nextY);

		// Compute the position & size of the description.
		nextY += ColorStripe.paletteSize;
		detailBar.x = 3;
		detailBar.y = nextY;
		detailBar.width = width - 6;
		detailBar.height = ScrollingLabel.descriptionHeight;
		refreshDetail();
		addChild(detailBar);
	}

	/** @see Panel#onShow() */
	@Override
	public final void onShow()
	{
	}

	/** @see Panel#onExit() */
	@Override
	public final void onExit()
	{
	}

	/** @see Panel#paint(Graphics, int, int) */
	@Override
	public final void paint(Graphics graphics, int x, int y)
	{
		// Draw the frame & background.
		drawFrame(graphics, x, y);

		// Advance the animation.
		animTick = (animTick + 1) % 20;

		// Draw the children.
		paintChildren(graphics, x, y);

		// Draw the frame & background.
		drawFrame(graphics, x, y);
	}

	/** @see Panel#handleKey(int, int) */
	@Override
	public final boolean handleKey(int key, int heldKey)
	{
		// Update the scrolling text.
		detailBar.scrollStep();

		// Check the standard controls.
		switch (key)
		{
		case Canvas.KEY_NUM2:
			// Move the selection up.
			cursorList.selectPrevious();
			refreshDetail();
			break;

		case Canvas.KEY_NUM8:
			// Move the selection down.
			cursorList.selectNext();
			refreshDetail();
			break;

		case Canvas.KEY_NUM5:
			// Get the selected entry.
			if (cursorList.getSelectedIndex() == 0)
			{
				// Purchase coins.
				if (PurchaseScreen.purchaseIndex(2))
					refreshStatus();
			}
			else
			{
				// Select the quantity.
				final Slot selectedSlot = selectedEntry();
				if (selectedSlot != null)
				{
					// Show a selection dialog.
					final int selectWidth = 100;
					// Three rows of text plus 6 pixels. With a 12-pixel font that is 14 * 3 + 6 =
					// 48.
					final int selectHeight = (GraphicsUtil.fontHeight + 2) * 3 + 6;
					// Centered within the host view's bounds.
					final int selectX = host.x + (host.width - selectWidth) / 2;
					final int selectY = host.y + (host.height - selectHeight) / 2;
					int selectMax = 99;
					// Equipment and gems are bought one at a time. Other items allow up to 99.
					if (selectedSlot.item.isEquippable() || selectedSlot.item.typeCode == 9)
						selectMax = 1;
					final Graphics g = GameScreen.graphics;
					int quantity = 0;
					int totalCost = 0;
					// A local counter, separate from the field that paint advances.
					int sliderTick = 0;
					// A modal loop that reads keys and redraws itself about every 33 ms. It ends
					// when -7 is pressed or a purchase succeeds.
					while (true)
					{
						// Update the animation.
						sliderTick++;
						sliderTick %= 20;

						// Wait for another frame.
						final long sleepUntil = System.currentTimeMillis() + 33;

						// Read user input.
						int keyCode = GameScreen.takeKey();
						if (keyCode == -7)
							break;
						switch (keyCode)
						{
						case Canvas.KEY_NUM4:
							// Remove one unit.
							quantity--;
							if (quantity < 0)
								quantity = 0;
							// At most 99 times a short price, so the product stays well inside int
							// range.
							totalCost = quantity * selectedSlot.item.price;
							break;

						case Canvas.KEY_NUM5:
							// Has the user selected anything?
							if (quantity == 0)
								break;

							// Has the user got enough coins?
							if (totalCost > MapScreen.instance.coins)
							{
								// Show the not-enough-coins message.
								new MessageBox(TextResources.getText(181), 2000).run();
								// After the message the player may buy coins. The dialog stays
								// open either way.
								if (PurchaseScreen.purchaseIndex(2))
								{
									refreshStatus();
									host.repaint();
								}
							}
							else
							{
								// Create the item.
								final Item boughtItem;
								// Fighters and gems are built from the current re-roll values,
								// and other equipment is a fresh copy of its base. Plain items
								// are added as the listed instance itself.
								if (selectedSlot.item.typeCode == 2)
									boughtItem = ((Fighter)selectedSlot.item).template.generateScaled(0, MapScreen.instance.rerollA, MapScreen.instance.rerollB);
								else if (selectedSlot.item.typeCode == 9)
									boughtItem = ((ItemEffect)selectedSlot.item).item.interpolate(MapScreen.instance.rerollC);
								else if (selectedSlot.item.isEquippable())
									boughtItem = ((SkillInfo)selectedSlot.item).template.copyWithSteps(0);
								else
									boughtItem = selectedSlot.item;

								// Attempt to add the item to the player data store.
								final int errorCode = MapScreen.instance.addItem(boughtItem, quantity);
								// On a negative code the coins are kept and the dialog stays open.
								if (errorCode < 0)
									new MessageBox(MapScreen.errorName(errorCode), 2000).run();
								else
								{
									// Loop the re-roll bytes.
									if (selectedSlot.item.typeCode == 2)
									{
										// Re-roll values advance only after a successful add, so a
										// failed attempt offers the same roll again.
										MapScreen.instance.rerollB();
										MapScreen.instance.rerollA();
									}
									else if (selectedSlot.item.typeCode == 9)
										MapScreen.instance.rerollC();

									// Remove the player's coins.
									MapScreen.instance.addCoins(-totalCost);

									// Show the success message.
									new MessageBox(TextResources.getText(182), 2000).run();
									refreshStatus();
									// A successful purchase ends the dialog loop.
									return false;
								}
							}
							break;

						case Canvas.KEY_NUM6:
							// Add one unit.
							quantity++;
							if (quantity > selectMax)
								quantity = selectMax;
							totalCost = quantity * selectedSlot.item.price;
							break;
						}

						// Draw the dialog border & background.
						int rowY = selectY + 3;
						g.setColor(0x938161);
						// Two text rows tall, one for the title and one for the cost.
						g.fillRect(selectX, rowY, selectWidth, (GraphicsUtil.fontHeight << 1) + 4);
						SpriteSheet.drawOutlinedText(g, 0x000000, 0xFFFFFF, selectedSlot.item.getTitle(), selectX + 50, rowY, Graphics.HCENTER | Graphics.TOP);
						rowY += GraphicsUtil.fontHeight + 2;

						// Draw the total cost label.
						SpriteSheet.drawOutlinedText(g, 0x311B06, 0xFFE06B, totalCost + " " + TextResources.getText(180), selectX + 50, rowY, Graphics.HCENTER | Graphics.TOP);
						rowY += GraphicsUtil.fontHeight + 2;

						// Draw the slider background.
						g.setColor(0xC5B096);
						g.fillRect(selectX, rowY, selectWidth, GraphicsUtil.fontHeight + 2);
						// Moves to the middle of the slider row, which the VCENTER anchors below
						// rely on.
						rowY += (GraphicsUtil.fontHeight / 2) + 1;

						// Draw the quantity number.
						GraphicsUtil.drawNumber(g, GameData.imageDigits, quantity, selectX + 50, rowY, Graphics.HCENTER | Graphics.VCENTER);

						// Draw the slider endpoints.
						GraphicsUtil.drawImage(g, GameData.imageArrow, Sprite.TRANS_NONE, selectX + 3 + 5 - (sliderTick / 4), rowY, Graphics.LEFT | Graphics.VCENTER);
						// Like the left endpoint, this one swings outward by sliderTick / 4, 0 to 4
						// pixels, over each 20-frame cycle.
						GraphicsUtil.drawImage(g, GameData.imageArrow, Sprite.TRANS_MIRROR, selectX + selectWidth - 3 - 5 + (sliderTick / 4), rowY, Graphics.RIGHT | Graphics.VCENTER);

						// Draw the dialog frame.
						FramedWidget.drawFrame(g, FramedWidget.borderColors, selectX, selectY, selectWidth, selectHeight);

						// Commit the animation frame.
						GameScreen.instance.flushGraphics();

						// Wait until the time has passed.
						GraphicsUtil.sleep(Math.max(5, sleepUntil - System.currentTimeMillis()));
					}
				}
			}
			break;
		}
		return false;
	}
}
