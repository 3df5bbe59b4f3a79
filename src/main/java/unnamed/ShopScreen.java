/*
 * Shows the bag's items on four tabs, each filled from a different MapScreen query, with a
 * description of the selected item. Key 4 and key 6 switch tabs and rebuild the list. Key 5 opens
 * a ChoiceDialog whose options depend on the tab. Using an item (text 196) asks for one unit or
 * for all units, takes one unit off the slot and applies the Modifier. Discarding (text 197)
 * removes the whole slot.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends Panel {
    private static final String[] tabNames;
    /**
     * Two and a half font heights. For example, font height 16 gives 40.
     */
    private static int rowHeight = GraphicsUtil.fontHeight * 5 / 2;
    private static String[] useOptions;
    private static String[] discardOptions;

    private MenuList itemList = new MenuList();
    private Vector items = new Vector();
    private ScrollingLabel detailPanel = new ScrollingLabel();
    private int tabIndex = 0;
    private int tabWidth = 0;

    static {
        // refreshItems and handleKey find a tab by comparing its text, so this array order sets
        // the order in which keys 4 and 6 cycle through the tabs.
        String[] tabs = new String[4];
        tabs[0] = TextResources.getText(193);
        tabs[1] = TextResources.getText(140);
        tabs[2] = TextResources.getText(194);
        tabs[3] = TextResources.getText(195);
        tabNames = tabs;

        String[] opts = new String[3];
        opts[0] = TextResources.getText(196);
        opts[1] = TextResources.getText(197);
        opts[2] = TextResources.getText(70);
        useOptions = opts;

        String[] sopts = new String[2];
        sopts[0] = TextResources.getText(70);
        sopts[1] = TextResources.getText(197);
        discardOptions = sopts;
    }

    public ShopScreen() {
        super(GraphicsUtil.loadImage("/m_bag.png"));
    }

    /**
     * Replaces the items Vector with the one the query returns, then lists each slot with its
     * count.
     */
    private void refreshItems() {
        items.removeAllElements();
        itemList.clear();
        itemList.reset();
        // Tab 193 lists type 1, tab 140 lists the equippable items, tab 194 lists type 9 and tab
        // 195 lists type 8.
        if (tabNames[tabIndex].equals(TextResources.getText(193))) {
            items = MapScreen.instance.getItemsOfType(1);
        } else if (tabNames[tabIndex].equals(TextResources.getText(140))) {
            items = MapScreen.instance.getEquippableItems();
        } else if (tabNames[tabIndex].equals(TextResources.getText(194))) {
            items = MapScreen.instance.getItemsOfType(9);
        } else if (tabNames[tabIndex].equals(TextResources.getText(195))) {
            items = MapScreen.instance.getItemsOfType(8);
        }
        for (int i = 0; i < items.size(); i++) {
            Slot slot = (Slot) items.elementAt(i);
            itemList.add(slot.item.getTitle(), String.valueOf(slot.count));
        }
        updateDetail();
    }

    private void updateDetail() {
        int idx = itemList.getSelectedIndex();
        Slot slot;
        if (idx >= 0 && idx < items.size()) {
            slot = (Slot) items.elementAt(idx);
        } else {
            slot = null;
        }
        if (slot != null) {
            detailPanel.setText(slot.item.getDescription());
        } else {
            // Shows an empty string when nothing is selected.
            detailPanel.setText("");
        }
    }

    @Override
    public final void layout() {
        // One tab row, font height plus 3 px, sits above the first stripe.
        int top = GraphicsUtil.fontHeight + 3;
        addSeparator(top);
        top += ColorStripe.paletteSize;

        refreshItems();
        itemList.x = 3;
        itemList.y = top;
        itemList.width = width - 6;
        itemList.height = height - top - 3 - rowHeight - ColorStripe.paletteSize;
        addChild(itemList);
        top += itemList.height;

        addSeparator(top);
        top += ColorStripe.paletteSize;

        detailPanel.x = 3;
        detailPanel.y = top;
        detailPanel.width = width - 6;
        detailPanel.height = rowHeight;
        addChild(detailPanel);

        updateDetail();
        // Splits the inner width evenly between the tabs. For example, 234 / 4 = 58, and the
        // leftover pixels are not used.
        tabWidth = (width - 6) / tabNames.length;
    }

    @Override
    public final void paint(Graphics g, int x, int y) {
        // Background
        g.setColor(13940368);
        g.fillRect(x, y, width, height);

        // Tab buttons
        for (int i = 0, tabX = x + 3; i < tabNames.length; i++, tabX += tabWidth) {
            if (i != tabIndex) {
                g.setColor(13940368);
                g.fillRect(tabX, y + 3, tabWidth, GraphicsUtil.fontHeight);
                g.setColor(4601904);
                g.drawString(tabNames[i], tabX + tabWidth / 2, y + 3,
                    Graphics.HCENTER | Graphics.TOP);
            }
        }
        g.setColor(7625795);
        g.fillRect(x + 3 + tabWidth * tabIndex, y + 3,
            tabWidth, GraphicsUtil.fontHeight);
        g.setColor(16375686);
        g.drawString(tabNames[tabIndex], x + 3 + tabWidth * tabIndex + tabWidth / 2,
            y + 3, Graphics.HCENTER | Graphics.TOP);

        super.paintChildren(g, x, y);
        drawFrame(g, x, y);
    }

    @Override
    public final boolean handleKey(int key, int heldKey) {
        detailPanel.scrollStep();
        switch (key) {
            case Canvas.KEY_NUM2:
                itemList.selectPrevious();
                updateDetail();
                break;
            case Canvas.KEY_NUM4:
                tabIndex = (tabIndex - 1 + tabNames.length) % tabNames.length;
                refreshItems();
                break;
            case Canvas.KEY_NUM5: {
                // Nothing to act on when the tab is empty.
                if (items.size() == 0) {
                    break;
                }
                // Tab 193 gets the full option list and tab 195 gets none, so the key does nothing
                // there. Other tabs get discardOptions, which lack 196.
                String[] opts = (tabNames[tabIndex].equals(TextResources.getText(193))) ? useOptions
                    : (tabNames[tabIndex].equals(TextResources.getText(195))) ? null
                    : discardOptions;
                if (opts == null) {
                    break;
                }
                ChoiceDialog dialog = new ChoiceDialog(opts, 4, 1, true);
                dialog.run();
                // Any outcome other than 0 means the dialog was closed without a choice.
                if (dialog.getOutcome() != 0) {
                    break;
                }
                String choice = dialog.getSelectedText();
                if (choice.equals(TextResources.getText(196))) {
                    int sel = itemList.getSelectedIndex();
                    Slot selSlot = null;
                    if (sel >= 0 && sel < items.size()) {
                        selSlot = (Slot) items.elementAt(sel);
                    }
                    ChoiceDialog targetDialog;
                    // Use is offered only on tab 193, whose list comes from getItemsOfType(1), and
                    // Modifier uses type code 1. kind 2 offers the single option text 198, which
                    // applies to every unit.
                    if (((Modifier) selSlot.item).kind == 2) {
                        String[] allOpts = new String[1];
                        allOpts[0] = TextResources.getText(198);
                        targetDialog = new ChoiceDialog(allOpts, 4, 1, true);
                    } else {
                        // Build character stats list for target selection
                        String[] charOpts = new String[MapScreen.instance.units.length];
                        for (int j = 0; j < charOpts.length; j++) {
                            Character ch = MapScreen.instance.units[j];
                            charOpts[j] = new StringBuffer()
                                .append(ch.displayName).append("\n").toString();
                            charOpts[j] = charOpts[j]
                                + TextResources.getText(199) + ":" + ch.getHp() + "/" + ch.getMaxHp() + "\n";
                            charOpts[j] = charOpts[j]
                                + TextResources.getText(99) + ":" + ch.getEnergy() + "/" + ch.getMaxEnergy();
                        }
                        targetDialog = new ChoiceDialog(charOpts, 4, 1, true);
                    }
                    targetDialog.run();
                    if (targetDialog.getOutcome() == 0) {
                        // One unit is used up before the effect is applied. When the count reaches
                        // 0, the slot is dropped from the list, the Vector and MapScreen, but
                        // selSlot.item is still used below.
                        int amountLeft = selSlot.count - 1;
                        selSlot.count = amountLeft;
                        if (selSlot.count <= 0) {
                            itemList.removeAt(sel);
                            items.removeElement(selSlot);
                            MapScreen.instance.removeItem(selSlot);
                        } else {
                            itemList.setItem(sel, selSlot.item.getTitle(),
                                String.valueOf(selSlot.count));
                        }
                        // Text 198 means the effect goes to every unit. Otherwise the dialog index
                        // maps straight to units.
                        if (targetDialog.getSelectedText().equals(TextResources.getText(198))) {
                            for (int j = 0; j < MapScreen.instance.units.length; j++) {
                                Character ch = MapScreen.instance.units[j];
                                ((Modifier) selSlot.item).applyTo(ch);
                            }
                        } else {
                            Character targetChar = MapScreen.instance.units[targetDialog.getSelectedIndex()];
                            ((Modifier) selSlot.item).applyTo(targetChar);
                        }
                    }
                } else if (choice.equals(TextResources.getText(197))) {
                    // Discarding removes the whole slot whatever its count.
                    int sel = itemList.getSelectedIndex();
                    if (sel >= 0 && sel < items.size()) {
                        Slot selSlot = (Slot) items.elementAt(sel);
                        items.removeElement(selSlot);
                        MapScreen.instance.removeItem(selSlot);
                        itemList.removeAt(sel);
                    }
                }
                break;
            }
            case Canvas.KEY_NUM6:
                // Adding tabNames.length is not needed for forward steps, but it does no harm.
                tabIndex = (tabIndex + 1 + tabNames.length) % tabNames.length;
                refreshItems();
                break;
            case Canvas.KEY_NUM8:
                itemList.selectNext();
                updateDetail();
                break;
        }
        return false;
    }

    @Override
    public final void onShow() {
        refreshItems();
    }

    @Override
    public final void onExit() {
    }
}
