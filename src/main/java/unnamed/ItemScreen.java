/*
 * Shows the bag's slots, except those whose item type code is 8, each with half its price and its
 * count, under a coin line and above a description panel. layout stacks the children and fills the
 * list, and the items Vector is kept in step with the list rows so a list index picks a Slot. Key
 * 5 opens a blocking quantity popup. Confirming it removes that many units from MapScreen, adds
 * half the price for each unit to the coins, and rebuilds the coin line and the list.
 */
package unnamed;

import game.GameScreen;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class ItemScreen extends Panel {
    private MenuList itemList = new MenuList();
    /**
     * Holds Slot objects in the same order as the itemList rows. getSelectedSlot depends on this.
     */
    private Vector items = new Vector();
    private ScrollingLabel infoPanel = new ScrollingLabel();
    private ScrollingLabel descPanel = new ScrollingLabel();
    /**
     * Cycles from 0 to 19, once per paint.
     */
    private int animTick = 0;

    public ItemScreen() {
        super(TextResources.getText(73));
    }

    /**
     * Clears and refills the list and the items Vector together so their indexes stay aligned.
     */
    private void refreshList() {
        itemList.clear();
        items.removeAllElements();
        for (int i = 0; i < MapScreen.instance.slots.length; i++) {
            Slot slot = MapScreen.instance.slots[i];
            if (slot != null && slot.item.typeCode != 8) {
                items.addElement(slot);
                // The first figure is the unit price, half of the item's price, followed by the count
                // owned. Example: item price 30 and slot count 4 show "15(4)".
                String label = new StringBuffer().append(slot.item.price / 2)
                    .append("(").append(slot.count).append(")").toString();
                itemList.add(slot.item.getTitle(), label);
            }
        }
        itemList.ensureVisible();
    }

    private Slot getSelectedSlot() {
        int idx = itemList.getSelectedIndex();
        Slot result;
        // Gives null for an empty list or an index outside the items Vector.
        if (items.size() == 0 || idx < 0 || idx >= items.size()) {
            result = null;
        } else {
            result = (Slot) items.elementAt(idx);
        }
        return result;
    }

    private void updateDescription() {
        Slot slot = getSelectedSlot();
        if (slot == null) {
            // A null selection clears the description.
            descPanel.setText(null);
        } else {
            descPanel.setText(slot.item.getDescription());
        }
    }

    /**
     * The coin line is text 183 followed by the current coin count.
     */
    private void updateCoinLine() {
        StringBuffer sb = new StringBuffer();
        sb.append(TextResources.getText(183));
        sb.append(MapScreen.instance.coins);
        infoPanel.setText(sb.toString());
    }

    @Override
    public final void layout() {
        // The children stack from top to bottom as info row, stripe, list, stripe, description,
        // with top adding up each height. The list takes whatever height is left. For example,
        // height 200, font height 16 and a stripe of 4 give the list 200 - 23 - descriptionHeight
        // - 4.
        infoPanel.x = 3;
        infoPanel.y = 3;
        infoPanel.width = width - 6;
        infoPanel.height = GraphicsUtil.fontHeight;
        updateCoinLine();
        addChild(infoPanel);

        int top = 3 + infoPanel.height;
        addSeparator(top);
        top += ColorStripe.paletteSize;

        itemList.x = 3;
        itemList.y = top;
        itemList.width = width - 6;
        itemList.height = height - top - ScrollingLabel.descriptionHeight - ColorStripe.paletteSize;
        refreshList();
        addChild(itemList);
        top += itemList.height;

        addSeparator(top);
        top += ColorStripe.paletteSize;

        descPanel.x = 3;
        descPanel.y = top;
        descPanel.width = width - 6;
        descPanel.height = ScrollingLabel.descriptionHeight;
        updateDescription();
        addChild(descPanel);
    }

    @Override
    public final void paint(Graphics g, int x, int y) {
        // The frame is drawn again after the children so it stays on top of them.
        drawFrame(g, x, y);
        animTick = (animTick + 1) % 20;
        super.paintChildren(g, x, y);
        drawFrame(g, x, y);
    }

    @Override
    public final boolean handleKey(int key, int heldKey) {
        // The description advances one scroll step on every key, including keys that are not
        // handled.
        descPanel.scrollStep();
        switch (key) {
            case Canvas.KEY_NUM2:
                itemList.selectPrevious();
                updateDescription();
                break;
            case Canvas.KEY_NUM5: {
                Slot slot = getSelectedSlot();
                if (slot == null) {
                    break;
                }

                // A blocking modal loop that draws straight to the screen and polls keys. It only
                // leaves through return, so this case never falls through to key 8.
                int qty = 0;
                int totalPrice = 0;
                int popupW = 100;
                // Three rows, each one font height plus 2 px, and a 6 px border.
                int popupH = (GraphicsUtil.fontHeight + 2) * 3 + 6;
                // Centred on the host view.
                int popupX = host.x + (host.width - popupW) / 2;
                int popupY = host.y + (host.height - popupH) / 2;
                Graphics pg = GameScreen.graphics;
                int popupAnimTick = 0;

                // Each pass reads one key, updates qty and totalPrice, redraws the popup and
                // sleeps until about 33 ms have passed.
                do {
                    popupAnimTick = (popupAnimTick + 1) % 20;
                    long startTick = System.currentTimeMillis();
                    int popupKey = GameScreen.takeKey();
                    switch (popupKey) {
                        // The right soft key leaves the popup without selling anything.
                        case -7:
                            return false;
                        // qty is clamped to the range from 0 to the slot's count.
                        case Canvas.KEY_NUM4:
                            qty--;
                            if (qty < 0) qty = 0;
                            // Multiplying before halving keeps the odd half. For example, qty 3
                            // and item count 5 give 7, not 3 × 2 = 6.
                            totalPrice = qty * slot.item.price / 2;
                            break;
                        case Canvas.KEY_NUM6:
                            qty++;
                            if (qty > slot.count) qty = slot.count;
                            totalPrice = qty * slot.item.price / 2;
                            break;
                        case Canvas.KEY_NUM5:
                            boolean done;
                            // Confirming with qty 0 does nothing and the popup stays open.
                            if (qty == 0) {
                                done = false;
                            } else {
                                int result = MapScreen.instance.removeItemCount(slot.item, qty);
                                // A negative result from the removal is shown as an error for 2
                                // seconds and the popup stays open. Coins are added only when the
                                // removal succeeds.
                                if (result < 0) {
                                    new MessageBox(MapScreen.errorName(result), 2000L).run();
                                    done = false;
                                } else {
                                    MapScreen.instance.addCoins(totalPrice);
                                    new MessageBox(TextResources.getText(207), 2000L).run();
                                    updateCoinLine();
                                    refreshList();
                                    done = true;
                                }
                            }
                            if (done) return false;
                            break;
                    }

                    // Draw price popup
                    int drawY = popupY + 3;
                    pg.setColor(9666913);
                    pg.fillRect(popupX, drawY, popupW, (GraphicsUtil.fontHeight << 1) + 4);
                    SpriteSheet.drawOutlinedText(pg, 0, 16777215, slot.item.getTitle(),
                        popupX + popupW / 2, drawY, Graphics.HCENTER | Graphics.TOP);

                    drawY += GraphicsUtil.fontHeight + 2;
                    StringBuffer priceSb = new StringBuffer();
                    priceSb.append(totalPrice).append(" ").append(TextResources.getText(180));
                    SpriteSheet.drawOutlinedText(pg, 3218182, 16769131, priceSb.toString(),
                        popupX + popupW / 2, drawY, Graphics.HCENTER | Graphics.TOP);

                    drawY += GraphicsUtil.fontHeight + 2;
                    pg.setColor(12955798);
                    pg.fillRect(popupX, drawY, popupW, GraphicsUtil.fontHeight + 2);
                    // Moves drawY to the middle of the quantity bar for the VCENTER anchors.
                    drawY += GraphicsUtil.fontHeight / 2 + 1;
                    GraphicsUtil.drawNumber(pg, GameData.imageDigits, qty, popupX + popupW / 2, drawY, Graphics.HCENTER | Graphics.VCENTER);

                    // Arrow indicators
                    int arrowX = popupX + 3 + 5 - popupAnimTick / 4;
                    GraphicsUtil.drawImage(pg, GameData.imageArrow, Sprite.TRANS_NONE, arrowX, drawY, Graphics.VCENTER | Graphics.LEFT);
                    arrowX = popupX + popupW - 3 - 5 + popupAnimTick / 4;
                    GraphicsUtil.drawImage(pg, GameData.imageArrow, Sprite.TRANS_MIRROR, arrowX, drawY, Graphics.VCENTER | Graphics.RIGHT);

                    FramedWidget.drawFrame(pg, FramedWidget.borderColors, popupX, popupY, popupW, popupH);
                    // The popup bypasses paint, so it has to flush to the screen itself.
                    GameScreen.instance.flushGraphics();

                    long elapsed = System.currentTimeMillis() - startTick;
                    // Sleeps for the rest of a 33 ms frame, and never less than 5 ms. For example,
                    // 20 ms of work gives a 13 ms sleep.
                    GraphicsUtil.sleep(Math.max(5L, 33L - elapsed));
                } while (true);
            }
            case Canvas.KEY_NUM8:
                itemList.selectNext();
                updateDescription();
                break;
        }
        return false;
    }

    @Override
    public final void onShow() {
    }

    @Override
    public final void onExit() {
    }
}
