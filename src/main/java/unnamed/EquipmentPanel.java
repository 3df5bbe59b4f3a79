/*
 * Lets the player browse each party unit's equipped items and act on the selected one. onShow
 * loads the head portrait and all icons from the resource pack. layout derives the inner box size
 * and the socket spacing from the panel size. paint draws the slot list and stats from charIndex
 * and slotIndex, and handleKey moves those indices or runs the action dialogs. onExit drops every
 * image, so paint relies on onShow having run first.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.GameScreen;

/**
 * Shows one party unit's equipped items, one slot at a time, with the selected item's stats and
 * gem slots, plus the actions on key 5. The title carries the stone count.
 */
public final class EquipmentPanel extends Panel {
    /**
     * Portrait of the unit at charIndex; while it is null, paint skips both the portrait and the
     * switch arrows.
     */
    private Image headImage = null;
    /**
     * Height of each slot row; onShow raises it to the first slot icon's height when that is
     * taller than the font.
     */
    private int rowHeight = GraphicsUtil.fontHeight;

    public EquipmentPanel() {
        // The empty title is replaced at once by refreshStones.
        super("");
        refreshStones();
    }

    /**
     * Built once when the class is initialized, so TextResources must be ready by then. handleKey matches
     * these labels by text, not by position.
     */
    static private String[] choiceLabels = new String[] {
        TextResources.getText(171), TextResources.getText(172), TextResources.getText(173), TextResources.getText(174), TextResources.getText(70)
    };
    
    /**
     * Placeholder icon per slot, indexed like Character.SLOT_KINDS, drawn when that slot holds
     * nothing.
     */
    private Image[] equipIcons = null;
    /**
     * Width of the stats box below the slot list, set by layout.
     */
    private int innerWidth = 0;
    private int innerHeight = 0;
    /**
     * Index into MapScreen.instance.units of the unit shown; keys 4 and 6 wrap it around the
     * array.
     */
    private int charIndex = 0;
    /**
     * Index into Character.SLOT_KINDS of the highlighted row, which is also the slot
     * currentEquipment reads.
     */
    private int slotIndex = 0;
    private Image atkIcon = null;
    private Image comboIcon = null;
    private Image critIcon = null;
    private Image levelUpIcon = null;
    private Image levelIcon = null;
    private Image defIcon = null;
    private Image spdIcon = null;
    private Image hpIcon = null;
    private Image mpIcon = null;
    private Image[] gemIcons = null;
    /**
     * Runs 0 to 19, advancing once per paint; in frames 0 to 9 both arrows sit 5 pixels further
     * inward.
     */
    private int animFrame = 0;
    /**
     * Horizontal space between socket circles, set by layout.
     */
    private int slotGap = 0;
    /**
     * Cached stone count, re-read by refreshStones after a purchase or an upgrade.
     */
    private int stones = 0;


    /**
     * The file name comes from the unit's tag; an index outside the unit array leaves the previous
     * portrait in place.
     */
    private void loadHeadImage(int index) {
        if (index >= 0 && index < MapScreen.instance.units.length) {
            Character unit = MapScreen.instance.units[index];
            headImage = GraphicsUtil.loadImage("/head_r" + unit.tag + ".png");
        }
    }


    /**
     * Rebuilds the title as text 217, a colon and the count, so three stones read as "<text>:3".
     */
    private void refreshStones() {
        // Stones are the count of item 700 in the inventory.
        stones = MapScreen.instance.countItem(700);
        title = TextResources.getText(217) + ":" + stones;
    }


    /**
     * paint and handleKey both test this result for null before using it.
     */
    private Equipment currentEquipment() {
        return MapScreen.instance.units[charIndex].getEquipped(Character.SLOT_KINDS[slotIndex]);
    }


    @Override
    public final void layout() {
        // Removes a 6-pixel border and two 5-pixel margins; a width of 176 gives 160.
        innerWidth = width - 6 - 5 - 5;
        // Leaves out the 110-pixel top area holding the portrait and slot list, the border and a
        // 4-pixel margin; a height of 208 gives 88.
        innerHeight = height - 6 - 110 - 4;
        // Spreads the space left after 45 pixels of circles over six gaps; an inner width of 160
        // gives (160 - 45) / 6 = 19 with integer division.
        slotGap = (innerWidth - 3 * 15) / (6);
    }


    @Override
    public final void paint(Graphics g, int panelX, int panelY) {
        drawFrame(g, panelX, panelY);

        // The unit is looked up on every frame, so a null entry draws only the frame.
        Character unit = MapScreen.instance.units[charIndex];
        if (unit == null) {
            return;
        }

        // heads
        if (headImage != null) {
            g.drawImage(headImage, panelX, panelY, Graphics.TOP | Graphics.LEFT);
            // Arrows appear only when keys 4 and 6 can actually switch units.
            if (MapScreen.instance.units.length > 1) {
                animFrame = (animFrame + 1) % 20;
                int ox = (animFrame < 10) ? 5 : 0;
                g.drawImage(GameData.imageArrow, panelX + 3 + ox, panelY + 110, Graphics.LEFT | Graphics.BOTTOM);
                GraphicsUtil.drawImage(g, GameData.imageArrow, Sprite.TRANS_MIRROR, panelX + 90 + 3 - ox, panelY + 110, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }

        // characters' equipment slots
        int x = panelX + 90 + 1;
        // Here y is the gap between slot rows: what is left of the 107-pixel column after all
        // rows, split into one more gap than there are rows; 5 slots of 16 pixels give (107 - 80)
        // / 6 = 4.
        int y = (107 - Character.SLOT_KINDS.length * rowHeight) / (Character.SLOT_KINDS.length + 1);
        // The slot bars fill the space to the right of the 90-pixel portrait column.
        int barWidth = width - 90 - 2 - 3;
        int ty = panelY + y + 3;
        Equipment[] equipped = unit.getEquippedAll();
        for (int i = 0; i < Character.SLOT_KINDS.length; i++) {
            // The bar is drawn first so that the yellow highlight of the selected row paints over
            // it.
            drawHeaderBar(g, x, ty, barWidth, rowHeight);

            if (slotIndex == i) {
                g.setColor(0xffff00);
                g.fillRect(x, ty, barWidth, rowHeight);
                g.setColor(0x000000);
            } else {
                g.setColor(0xffffff);
            }

            // A filled slot shows the item's title centred on the bar; an empty one shows its
            // placeholder icon at the bar's left edge.
            if (equipped[i] != null) {
                g.drawString(equipped[i].getTitle(), x + barWidth / 2, ty, Graphics.TOP | Graphics.HCENTER);
            } else if (equipIcons[i] != null) {
                g.drawImage(equipIcons[i], x, ty, Graphics.TOP | Graphics.LEFT);
            }

            ty += rowHeight + y;
        }

        Equipment equipment = currentEquipment();
        // Centres the stats box horizontally in the panel.
        x = panelX + (width - innerWidth) / 2;
        y = panelY + 110 + 2;

        // The box is drawn two pixels larger than the inner size so that its edge surrounds the
        // content.
        Panel.drawHeaderBar(g, x, y, innerWidth + 2, innerHeight + 2);
        x += 3;
        if (equipment != null) {
            // The second stat column starts half the panel width to the right of the first.
            int column2X = x + width / 2;
            // Items with type code 2 are cast to Fighter and show attack, level, combo rate,
            // required level and crit rate; every other item is cast to SkillInfo.
            if (equipment.typeCode == 2) {
                Fighter weapon = (Fighter) equipment;
                g.drawImage(atkIcon, x, y, Graphics.TOP | Graphics.LEFT);
                GraphicsUtil.drawNumber(g, GameData.imageDigits, weapon.getAttack(), x + atkIcon.getWidth(), y + atkIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                g.drawImage(levelUpIcon, column2X, y, Graphics.TOP | Graphics.LEFT);
                GraphicsUtil.drawNumber(g, GameData.imageDigits, weapon.getLevel(), column2X + levelUpIcon.getWidth(), y + levelUpIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                // Each stat row moves down by the level icon's height, so every row uses the same
                // spacing.
                y += levelIcon.getHeight();
                g.drawImage(comboIcon, x, y, Graphics.TOP | Graphics.LEFT);
                GraphicsUtil.drawNumber(g, GameData.imageDigits, weapon.getComboRate(), x + comboIcon.getWidth(), y + comboIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                g.drawImage(levelIcon, column2X, y, Graphics.TOP | Graphics.LEFT);
                GraphicsUtil.drawNumber(g, GameData.imageDigits, weapon.template.requiredLevel, column2X + levelIcon.getWidth(), y + levelIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                y += levelIcon.getHeight();
                g.drawImage(critIcon, x, y, Graphics.TOP | Graphics.LEFT);
                GraphicsUtil.drawNumber(g, GameData.imageDigits, weapon.getCritRate(), x + critIcon.getWidth(), y + critIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                y += levelIcon.getHeight();
            } else {
                // The armour branch shows defence, level, speed, required level, HP and MP over
                // the same three rows.
                SkillInfo armour = (SkillInfo) equipment;
                g.drawImage(defIcon, x, y, Graphics.TOP | Graphics.LEFT);
                GraphicsUtil.drawNumber(g, GameData.imageDigits, armour.getDefence(), x + atkIcon.getWidth(), y + atkIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                g.drawImage(levelUpIcon, column2X, y, Graphics.TOP | Graphics.LEFT);
                GraphicsUtil.drawNumber(g, GameData.imageDigits, armour.getLevel(), column2X + levelUpIcon.getWidth(), y + levelUpIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                y += levelIcon.getHeight();
                g.drawImage(spdIcon, x, y, Graphics.TOP | Graphics.LEFT);
                GraphicsUtil.drawNumber(g, GameData.imageDigits, armour.template.speed, x + comboIcon.getWidth(), y + comboIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                g.drawImage(levelIcon, column2X, y, Graphics.TOP | Graphics.LEFT);
                GraphicsUtil.drawNumber(g, GameData.imageDigits, armour.template.requiredLevel, column2X + levelIcon.getWidth(), y + levelIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                y += levelIcon.getHeight();
                g.drawImage(hpIcon, x, y, Graphics.TOP | Graphics.LEFT);
                GraphicsUtil.drawNumber(g, GameData.imageDigits, armour.template.hp, x + critIcon.getWidth(), y + critIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                g.drawImage(mpIcon, column2X, y, Graphics.TOP | Graphics.LEFT);
                GraphicsUtil.drawNumber(g, GameData.imageDigits, armour.template.mp, column2X + levelIcon.getWidth(), y + levelIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                y += levelIcon.getHeight();
            }

            // sockets
            x = panelX + slotGap + 9;
            // Both branches draw three stat rows, so the remaining height is halved to centre the
            // circle row below them.
            int gap = (innerHeight - 3 * levelIcon.getHeight()) / 2;
            y += gap;

            // Five circles are always drawn. Without sockets they all stay empty.
            if (equipment.sockets == null) {
                // no slot
                g.setColor(0x464451);
                for (int i = 0; i < 5; i++) {
                    GraphicsUtil.fillCircle(g, x, y, 9);
                    x += (slotGap + 9);
                }
            } else {
                for (int i = 0; i < 5; i++) {
                    g.setColor(0x464451);
                    // Every circle gets the dark base first, whether or not a socket exists for
                    // it.
                    GraphicsUtil.fillCircle(g, x, y, 9);
                    // Circles past sockets.length stay plain; open slots get a white dot.
                    if (i < equipment.sockets.length) {
                        // occupied
                        g.setColor(0xffffff);
                        GraphicsUtil.fillCircle(g, x, y, 4);
                        // ItemEffect.indexOfTier turns the gem's tier into a position in
                        // tierTable, the same order that onShow used to fill gemIcons.
                        if (equipment.sockets[i] != null) {
                            // item planted
                            int index = ItemEffect.indexOfTier(equipment.sockets[i].item.tier);
                            // Centers the gem icon on the circle.
                            g.drawImage(gemIcons[index], x, y, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                    x += (slotGap + 9);
                }
            }
        }
    }


    @Override
    public final boolean handleKey(int keyCode, int heldKey) {
        // Keys arrive as digit characters: 2 and 8 move through the slots, 4 and 6 switch units,
        // and 5 opens the actions.
        switch (keyCode) {
        case '2':
            // equipment slot previous
            slotIndex = (slotIndex - 1 + Character.SLOT_KINDS.length) % Character.SLOT_KINDS.length;
            break;
        case '4':
            if (MapScreen.instance.units.length > 1) {
                // switch left
                charIndex = (charIndex - 1 + MapScreen.instance.units.length) % MapScreen.instance.units.length;
                loadHeadImage(charIndex);
            }
            break;
        case '6':
            if (MapScreen.instance.units.length > 1) {
                // switch right
                charIndex = (charIndex + 1 + MapScreen.instance.units.length) % MapScreen.instance.units.length;
                loadHeadImage(charIndex);
            }
            break;
        case '5':
            Equipment equipment = currentEquipment();
            if (equipment != null) {
                Vector gems = null;
                // Offers the five labels; only an outcome of 0 goes on to an action, and the
                // chosen text then selects the branch.
                ChoiceDialog actionChoice = new ChoiceDialog(choiceLabels, 4, 1, true);
                actionChoice.run();
                if (actionChoice.getOutcome() == 0) {
                    String selectedAction = actionChoice.getSelectedText();
                    if (selectedAction.equals(TextResources.getText(171))) {
                        // The maxed check comes first, so a maxed item never triggers the purchase
                        // offer.
                        if (equipment.isMaxed()) {
                            new MessageBox(TextResources.getText(175), 2000L).run();
                        } else if (stones <= 0) {
                            new MessageBox(TextResources.getText(176), 2000L).run();

                            // The count is only re-read when purchaseIndex reports a purchase.
                            if (PurchaseScreen.purchaseIndex(1)) {
                                refreshStones();
                            }
                        } else {
                            // Spends one item 700 per upgrade; refreshStones then recounts it from
                            // the inventory.
                            MapScreen.instance.removeItemById(700, 1);
                            stones--;
                            equipment.upgrade();
                            refreshStones();
                            // Recomputes the unit's totals so that they include the upgraded item.
                            MapScreen.instance.units[charIndex].recalcStats();
                        }
                    } else if (selectedAction.equals(TextResources.getText(172))) {
                        // Placing a gem requires the item's level to be above zero.
                        if (equipment.getLevel() <= 0) {
                            new MessageBox(TextResources.getText(177), 2000L).run();
                        } else {
                            // Items of type 9 are offered as gems, named by their item's toString.
                            gems = MapScreen.instance.getItemsOfType(9);
                            if (gems.size() == 0) {
                                new MessageBox(TextResources.getText(179), 2000L).run();
                            } else {
                                {
                                    String[] names = new String[gems.size()];
                                    for (int i = 0; i < names.length; i++) {
                                        names[i] = ((Slot) gems.elementAt(i)).item.toString();
                                    }
                                    ChoiceDialog gemChoice = new ChoiceDialog(names, 4, 1, true);
                                    gemChoice.run();
                                    if (gemChoice.getOutcome() == 0) {
                                        // The dialog index maps straight back into the gems
                                        // vector, because names were built in the same order.
                                        Slot selectedSlot = (Slot) gems.elementAt(gemChoice.getSelectedIndex());
                                        // select plant position
                                        names = new String[equipment.sockets.length];
                                        for (int i = 0; i < names.length; i++) {
                                            names[i] = equipment.sockets[i] == null ?
                                                       TextResources.getText(178) :
                                                       equipment.sockets[i].getTitle();
                                        }
                                        ChoiceDialog slotChoice = new ChoiceDialog(names, 4, 1, true);
                                        slotChoice.run();
                                        if (slotChoice.getOutcome() == 0) {
                                            // A nonzero result is shown through
                                            // MapScreen.errorName, while zero leads to a stats
                                            // recalculation.
                                            int resultCode = equipment.placeItem((ItemEffect) selectedSlot.item, slotChoice.getSelectedIndex());
                                            if (resultCode != 0) {
                                                new MessageBox(MapScreen.errorName(resultCode), 2000L).run();
                                            } else {
                                                // recalc stats
                                                MapScreen.instance.units[charIndex].recalcStats();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (selectedAction.equals(TextResources.getText(173))) {
                        if (equipment.getLevel() <= 0) {
                            new MessageBox(TextResources.getText(177), 2000L).run();
                        } else {
                            // Lists the sockets the same way as the placement dialog, using each
                            // occupant's toString.
                            String[] names = new String[equipment.sockets.length];
                            for (int i = 0; i < names.length; i++) {
                                names[i] = equipment.sockets[i] == null ?
                                           TextResources.getText(178) :
                                           equipment.sockets[i].toString();
                            }
                            ChoiceDialog slotChoice = new ChoiceDialog(names, 4, 1, true);
                            slotChoice.run();
                            if (slotChoice.getOutcome() == 0) {
                                int resultCode = equipment.removeItem(slotChoice.getSelectedIndex());
                                // Any negative result shows the message for code -3, whatever the
                                // actual value.
                                if (resultCode < 0) {
                                    new MessageBox(MapScreen.errorName(-3), -1L).run();
                                } else {
                                    // success
                                    MapScreen.instance.units[charIndex].recalcStats();
                                }
                            }
                        }
                    } else if (selectedAction.equals(TextResources.getText(174))) {
                        TextScreen page = new TextScreen(equipment.getTitle(), equipment.getDescription());
                        // The details panel spans the full screen width and the middle three
                        // quarters of its height, starting one eighth down.
                        new TitledPanel(page, 0, GameScreen.screenHeight / 8, GameScreen.screenWidth, GameScreen.screenHeight * 3 / 4).run();
                    }
                }
            }
            break;
        case '8':
            // equipment slot next
            slotIndex = (slotIndex + 1 + Character.SLOT_KINDS.length) % Character.SLOT_KINDS.length;
            break;
        }
        // Returns false for every key, including keys that are not handled.
        return false;
    }


    @Override
    public final void onShow() {
        // onExit cleared the portrait, so it is reloaded for the current charIndex.
        loadHeadImage(charIndex);
        ResourcePack pack = ResourcePack.load("/i.pak");

        equipIcons = new Image[5];
        for (int i = 0; i < equipIcons.length; i++) {
            equipIcons[i] = pack.getImage("equ" + i + ".png");
        }
        // A missing first icon leaves rows at font height.
        rowHeight = equipIcons[0] == null ? GraphicsUtil.fontHeight : Math.max(equipIcons[0].getHeight(), GraphicsUtil.fontHeight);

        atkIcon = pack.getImage("atk.png");
        comboIcon = pack.getImage("combo.png");
        critIcon = pack.getImage("crit.png");
        levelUpIcon = pack.getImage("levelup.png");
        levelIcon = pack.getImage("level.png");
        defIcon = pack.getImage("def.png");
        spdIcon = pack.getImage("spd.png");
        hpIcon = pack.getImage("hpp.png");
        mpIcon = pack.getImage("mpp.png");

        // Parallel to ItemEffect.tierTable, matching the lookup in paint.
        gemIcons = new Image[ItemEffect.tierTable.length];
        // Each gem icon file is named from its tier value, so an index into gemIcons matches the
        // same index into tierTable.
        for (int i = 0; i < gemIcons.length; i++) {
            gemIcons[i] = pack.getImage("b" + ItemEffect.tierTable[i] + ".png");
        }
    }


    @Override
    public final void onExit() {
        // Drops every image so that it can be collected; onShow must run again before the next
        // paint.
        headImage = null;
        
        equipIcons = null;

        atkIcon = null;
        comboIcon = null;
        critIcon = null;
        levelUpIcon = null;
        levelIcon = null;
        defIcon = null;
        spdIcon = null;
        hpIcon = null;
        mpIcon = null;

        gemIcons = null;
    }
}
