/*
 * Shows one party member's equipment: a portrait header, a column of equipment slots to its right,
 * and a detail box below with the selected item's stats and five gem sockets. Keys 2 and 8 move
 * the slot cursor, 4 and 6 switch character, and 5 opens a command dialog that can equip, unequip
 * or describe the item in the selected slot. Equipping runs its own modal draw-and-poll loop,
 * previewing each candidate's stats and stat changes until the player confirms or backs out.
 * onShow loads every image from a resource pack and onExit drops them, so paint and the drawing
 * helpers need onShow to have run first.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import game.GameScreen;

public final class EquipScreen extends Panel
{
    /**
     * Dialog entries for key 5; handleKey matches the chosen entry by comparing its text with the
     * same resource ids, and the fourth entry has no branch, so choosing it just closes the
     * dialog.
     */
    private static String[] menuCommands = {
        TextResources.getText(140),
        TextResources.getText(200),
        TextResources.getText(174),
        TextResources.getText(70),
    };
    /**
     * Portrait of the selected unit, set by loadHead; while null, drawHead draws neither the
     * portrait nor the switch arrows.
     */
    private Image headImage = null;

    /**
     * Per-slot icons drawn in place of a title when a slot is empty; onShow fills five of them
     * from the pack.
     */
    private Image[] equipIcons = null;
    /**
     * Arrows for a positive or negative stat change in the equip preview; a zero change uses
     * equipIcon instead.
     */
    private Image upImage = null;
    private Image downImage = null;

    private Image equipIcon = null;
    private Image attackIcon = null;
    private Image comboIcon = null;
    private Image critIcon = null;
    private Image levelUpIcon = null;
    private Image levelIcon = null;
    private Image defenseIcon = null;
    private Image speedIcon = null;
    private Image hpIcon = null;
    private Image mpIcon = null;

    private Image[] gemImages = null;

    /**
     * Starts at the font height; onShow raises it to the first slot icon's height when that icon
     * is taller.
     */
    private int rowHeight = GraphicsUtil.fontHeight;

    /**
     * Detail box size, set by layout from the panel size and used by drawDetail.
     */
    private int boxWidth = 0;
    private int boxHeight = 0;

    /**
     * selectedChar indexes MapScreen.instance.units and selectedSlot indexes Character.SLOT_KINDS;
     * both wrap in handleKey.
     */
    private int selectedChar = 0;
    private int selectedSlot = 0;

    /**
     * Counts 0 to 19 on each drawHead call so the switch arrows move every ten frames.
     */
    private int blinkFrame = 0;

    private int slotSpacing = 0;

    /**
     * The panel is built around its background image, loaded once here rather than in onShow.
     */
    public EquipScreen() {
        super(GraphicsUtil.loadImage("/m_equip.png"));
    }

    /**
     * Adjusts the box dimensions.
     */
    @Override
    public final void layout()
    {
        // Subtracts 6 px of border and 10 px of side margin, so a 176 px panel gives a 160 px box.
        boxWidth = width - 6 - 10;
        // The box fills what is left below the 110 px header, e.g. a 240 px panel leaves
        // 240-6-110-4 = 120.
        boxHeight = height - 6 - 110 - 4;

        // Five sockets 18 px wide (90 px) leave the rest as six equal gaps. A 160 px box gives
        // (160-90)/6 = 11.
        slotSpacing = (boxWidth - 90) / 6;
    }

    /**
     * Draws the detail box below the header for the given item, or only the empty box when the
     * item is null; both paint and the equip preview loop call it.
     */
    private void drawDetail(Graphics g, Equipment equipment, int x, int y)
    {
        // The box starts 2 px below the 110 px portrait header.
        int boxY = y + 110 + 2;
        int boxX = x + (width - boxWidth) / 2;
        int labelMarginH = 3;
        drawHeaderBar(g, boxX, boxY, boxWidth + 2, boxHeight + 2);
        if(equipment != null)
        {
            boxX += labelMarginH;
            // The right-hand column starts half a panel width to the right of the left column.
            int boxRightX = boxX + width / 2;
            int imageY = boxY;
            // Items with type code 2 are read as Fighter and show attack, level, combo, required
            // level and crit; any other item is read as SkillInfo and shows defence, level, speed,
            // required level, HP and MP.
            if(equipment.typeCode == 2) {
                Fighter weapon = (Fighter)equipment;
                g.drawImage(attackIcon, boxX, imageY, Graphics.LEFT | Graphics.TOP);
                GraphicsUtil.drawNumber(g, GameData.imageDigits, weapon.getAttack(), boxX + attackIcon.getWidth(), imageY + attackIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                g.drawImage(levelUpIcon, boxRightX, imageY, Graphics.LEFT | Graphics.TOP);
                GraphicsUtil.drawNumber(g, GameData.imageDigits, weapon.getLevel(), boxRightX + levelUpIcon.getWidth(), imageY + levelUpIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                // Every row advances by the level icon's height, so both columns share one row
                // pitch.
                imageY += levelIcon.getHeight();
                g.drawImage(comboIcon, boxX, imageY, Graphics.LEFT | Graphics.TOP);
                GraphicsUtil.drawNumber(g, GameData.imageDigits, weapon.getComboRate(), boxX + comboIcon.getWidth(), imageY + comboIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                g.drawImage(levelIcon, boxRightX, imageY, Graphics.LEFT | Graphics.TOP);
                GraphicsUtil.drawNumber(g, GameData.imageDigits, weapon.template.requiredLevel, boxRightX + levelIcon.getWidth(), imageY + levelIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                imageY += levelIcon.getHeight();
                g.drawImage(critIcon, boxX, imageY, Graphics.LEFT | Graphics.TOP);
                GraphicsUtil.drawNumber(g, GameData.imageDigits, weapon.getCritRate(), boxX + critIcon.getWidth(), imageY + critIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                imageY += levelIcon.getHeight();
            }
            else {
                SkillInfo armour = (SkillInfo)equipment;
                g.drawImage(defenseIcon, boxX, imageY, Graphics.LEFT | Graphics.TOP);
                GraphicsUtil.drawNumber(g, GameData.imageDigits, armour.getDefence(), boxX + attackIcon.getWidth(), imageY + attackIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                g.drawImage(levelUpIcon, boxRightX, imageY, Graphics.LEFT | Graphics.TOP);
                GraphicsUtil.drawNumber(g, GameData.imageDigits, armour.getLevel(), boxRightX + levelUpIcon.getWidth(), imageY + levelUpIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                imageY += levelIcon.getHeight();
                g.drawImage(speedIcon, boxX, imageY, Graphics.LEFT | Graphics.TOP);
                GraphicsUtil.drawNumber(g, GameData.imageDigits, armour.template.speed, boxX + comboIcon.getWidth(), imageY + comboIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                g.drawImage(levelIcon, boxRightX, imageY, Graphics.LEFT | Graphics.TOP);
                GraphicsUtil.drawNumber(g, GameData.imageDigits, armour.template.requiredLevel, boxRightX + levelIcon.getWidth(), imageY + levelIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                imageY += levelIcon.getHeight();
                g.drawImage(hpIcon, boxX, imageY, Graphics.LEFT | Graphics.TOP);
                GraphicsUtil.drawNumber(g, GameData.imageDigits, armour.template.hp, boxX + critIcon.getWidth(), imageY + critIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                g.drawImage(mpIcon, boxRightX, imageY, Graphics.LEFT | Graphics.TOP);
                GraphicsUtil.drawNumber(g, GameData.imageDigits, armour.template.mp, boxRightX + levelIcon.getWidth(), imageY + levelIcon.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                imageY += levelIcon.getHeight();
            }

            // Places the socket row below the three stat rows, offset by half of the box height
            // those rows leave over.
            int slotY = imageY + (boxHeight - 3 * levelIcon.getHeight()) / 2;
            // The first socket's centre is one gap plus one radius from the box's left edge.
            int slotX = boxX - labelMarginH + slotSpacing + 9;
            // Without a sockets array all five sockets are drawn as plain grey circles.
            if(equipment.sockets == null)
            {
                g.setColor(4605009);
                for(int i = 0; i < 5; i++)
                {
                    GraphicsUtil.fillCircle(g, slotX, slotY, 9);
                    slotX += 18 + slotSpacing;
                }
            }
            else
            {
                // five sockets; only the first sockets.length are usable
                for(int i = 0; i < 5; i++)
                {
                    g.setColor(4605009);
                    GraphicsUtil.fillCircle(g, slotX, slotY, 9);
                    // A usable socket gets a white dot. A filled one also gets its gem image,
                    // because gemImages follows the order of ItemEffect.tierTable.
                    if(i < equipment.sockets.length)
                    {
                        g.setColor(16777215);
                        GraphicsUtil.fillCircle(g, slotX, slotY, 4);
                        if(equipment.sockets[i] != null)
                        {
                            int imageIndex = ItemEffect.indexOfTier(equipment.sockets[i].item.tier);
                            g.drawImage(gemImages[imageIndex], slotX, slotY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                    slotX += 18 + slotSpacing;
                }
            }
        }
    }

    /**
     * Draws the portrait and, when the party has more than one unit, mirrored arrows on both sides
     * at the header's bottom edge.
     */
    private void drawHead(Graphics g, int x, int y)
    {
        if(headImage != null)
        {
            int padding = 3;
            int imageSideMargin = 10;
            g.drawImage(headImage, x, y, Graphics.LEFT | Graphics.TOP);
            if(MapScreen.instance.units.length > 1)
            {
                // Frames 0 to 9 inset both arrows by 5 px and frames 10 to 19 by none, so the
                // arrows pulse while the screen redraws.
                blinkFrame = (blinkFrame + 1) % 20;
                int arrowX = blinkFrame < 10 ? imageSideMargin / 2 : 0;
                int arrowY = y + 110;
                // The right arrow is drawn 90 px along, mirrored, and anchored by its right edge
                // so both arrows move inward together.
                g.drawImage(GameData.imageArrow, x + padding + arrowX, arrowY, Graphics.LEFT | Graphics.BOTTOM);
                GraphicsUtil.drawImage(g, GameData.imageArrow, Sprite.TRANS_MIRROR, x + 90 - arrowX + padding, arrowY, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    /**
     * Draws the frame, then returns early for an empty unit entry, so only the frame appears;
     * otherwise draws portrait, slot list and the selected slot's details.
     */
    @Override
    public final void paint(Graphics g, int x, int y)
    {
        drawFrame(g, x, y);
        Character character = MapScreen.instance.units[selectedChar];
        if(character == null)
            return;
        drawHead(g, x, y);
        int listX = x + 90 + 1;
        // Spreads the slot rows evenly over 107 px, e.g. five kinds with 16 px rows give
        // (107-80)/6 = 4 px gaps.
        int margin = (107 - Character.SLOT_KINDS.length * rowHeight) / (Character.SLOT_KINDS.length + 1);
        int listWidth = this.width - 90 - 2 - 3;
        int listY = y + margin + 3;
        Equipment[] equipment = character.getEquippedAll();
        for(int i = 0; i < Character.SLOT_KINDS.length; i++)
        {
            drawHeaderBar(g, listX, listY, listWidth, rowHeight);
            // The selected row gets a yellow fill with black text; the others keep white text on
            // the header bar.
            if(selectedSlot == i) {
                g.setColor(16776960);
                g.fillRect(listX, listY, listWidth, rowHeight);
                g.setColor(0);
            }
            else
                g.setColor(16777215);
            // A filled slot shows the item's title centred; an empty one shows that slot's icon if
            // it loaded.
            if(equipment[i] != null)
                g.drawString(equipment[i].getTitle(), listX + listWidth / 2, listY, Graphics.TOP | Graphics.HCENTER);
            else if(equipIcons[i] != null)
                g.drawImage(equipIcons[i], listX, listY, Graphics.LEFT | Graphics.TOP);

            listY += rowHeight + margin;
        }
        // The details shown always belong to the item in the highlighted slot.
        Equipment selectedEquip = selectedItem();
        drawDetail(g, selectedEquip, x, y);
    }

    /**
     * Loads the portrait for the given unit index from the unit's tag; an out-of-range index keeps
     * the previous portrait.
     */
    private void loadHead(int newSelectedChar)
    {
        if(newSelectedChar >= 0 && newSelectedChar < MapScreen.instance.units.length)
        {
            Entity unit = MapScreen.instance.units[newSelectedChar];
            headImage = GraphicsUtil.loadImage("/head_r" + unit.tag + ".png");
        }
    }

    /**
     * Looks up the selected unit's item by the kind of the selected slot, not by the slot index.
     */
    private Equipment selectedItem() {
        return MapScreen.instance.units[selectedChar].getEquipped(Character.SLOT_KINDS[selectedSlot]);
    }

    /**
     * Handles one key press; every path returns false, including the exits from the equip loop.
     */
    @Override
    public final boolean handleKey(int keyCode, int heldKey)
    {
        switch(keyCode)
        {
        case Canvas.KEY_NUM8:
            // Adding the length before the modulo keeps the result non-negative, e.g. with five
            // kinds, slot 0 moving up gives (0-1+5)%5 = 4.
            selectedSlot = (selectedSlot + 1 + Character.SLOT_KINDS.length) % Character.SLOT_KINDS.length;
            break;
        case Canvas.KEY_NUM2:
            selectedSlot = (selectedSlot - 1 + Character.SLOT_KINDS.length) % Character.SLOT_KINDS.length;
            break;
        case Canvas.KEY_NUM6:
            // Switching needs at least two units; the slot cursor is kept, and the new unit's
            // portrait is loaded.
            if(MapScreen.instance.units.length > 1) {
                selectedChar = (selectedChar + 1 + MapScreen.instance.units.length) % MapScreen.instance.units.length;
                loadHead(selectedChar);
            }
            break;
        case Canvas.KEY_NUM4:
            if(MapScreen.instance.units.length > 1) {
                selectedChar = (selectedChar - 1 + MapScreen.instance.units.length) % MapScreen.instance.units.length;
                loadHead(selectedChar);
            }
            break;
        case Canvas.KEY_NUM5:
            ChoiceDialog dialog = new ChoiceDialog(menuCommands, 4, 1, true);
            dialog.run();
            int result = dialog.getOutcome();
            // Only outcome 0 goes on to act on the chosen text.
            if(result == 0) {
                String choice = dialog.getSelectedText();
                if (choice.equals(TextResources.getText(140)))
                {
                    // The slot index picks the item type to list, and type 2 lists are then
                    // filtered through the unit's blocked-entry check.
                    byte type = Character.EQUIP_SLOTS[selectedSlot];
                    Vector items = MapScreen.instance.getItemsOfType(type);
                    if(type == 2)
                        items = MapScreen.instance.units[selectedChar].removeBlockedEntries(items);
                    // With nothing to offer, a message shows for 2000 ms and the dialog ends
                    // without opening the list.
                    if(items == null || items.size() == 0) {
                        new MessageBox(TextResources.getText(201), 2000).run();
                        break;
                    }
                    MenuList menu = new MenuList();
                    for(int i = 0; i < items.size(); i++)
                        menu.add(((Slot)items.elementAt(i)).item.getTitle(), null);
                    // The list sits to the right of the 90 px portrait and 20 px plus border below
                    // the host's top, matching the preview drawing offset.
                    menu.x = host.x + 90;
                    menu.y = host.y + 20 + 3;
                    menu.width = width - 90 - 3;
                    menu.height = 107 - GraphicsUtil.fontHeight;
                    // The initial candidate and its bonuses come from the menu's starting
                    // selection before the first key is read.
                    Slot newSlot = (Slot)items.elementAt(menu.getSelectedIndex());
                    int[] bonuses = ((Equipment)newSlot.item).computeBonuses(selectedItem());
                    Graphics g = GameScreen.graphics;
                    int x = host.x;
                    int y = host.y + 20;
                    // Modal loop: each pass reads one key, acts on it, redraws the whole preview,
                    // then sleeps out the rest of the frame.
                    while(true) {
                        int key = GameScreen.takeKey();
                        long time = System.currentTimeMillis();
                        switch (key) {
                            // Key code -7 leaves the loop without equipping anything.
                            case -7:
                                return false;
                            case Canvas.KEY_NUM2:
                                menu.selectPrevious();
                                newSlot = (Slot) items.elementAt(menu.getSelectedIndex());
                                // Bonuses are recomputed against the item now in the slot whenever
                                // the candidate changes.
                                bonuses = ((Equipment) newSlot.item).computeBonuses(selectedItem());
                                break;
                            case Canvas.KEY_NUM8:
                                menu.selectNext();
                                newSlot = (Slot) items.elementAt(menu.getSelectedIndex());
                                bonuses = ((Equipment) newSlot.item).computeBonuses(selectedItem());
                                break;
                            case Canvas.KEY_NUM5:
                                // A negative code means the unit refused the item: its message
                                // shows and the loop continues; any other code ends the loop with
                                // the item equipped.
                                int errorCode = MapScreen.instance.units[selectedChar].equip(newSlot);
                                if (errorCode < 0) {
                                    new MessageBox(MapScreen.errorName(errorCode), 2000).run();
                                    break;
                                } else
                                    return false;
                        }
                        // The preview replaces the normal paint: it shows the candidate's details,
                        // not the equipped item's.
                        GameScreen.fillRect(g, 0, x, y, width, height);
                        drawHead(g, x, y);
                        drawDetail(g, (Equipment)newSlot.item, x, y);
                        g.setColor(7894919);
                        g.fillRect(menu.x, menu.y, menu.width, menu.height);
                        menu.paint(g);
                        // Bonus labels sit on the header's bottom edge, 110 px down.
                        int detailY = y + 110;
                        // bonuses holds pairs of stat type and change, drawn right to left
                        if(bonuses != null)
                        {
                            // Each pair is drawn right to left as icon then label, moving rightX
                            // left by both widths.
                            int rightX = x + this.width - 3;
                            g.setColor(16776960);
                            for(int i = 0; i < bonuses.length; i += 2) {
                                String text;
                                int bonusType = bonuses[i];
                                switch(bonusType)
                                {
                                    case 0: text = TextResources.getText(93); break;
                                    case 1: text = TextResources.getText(94); break;
                                    case 2: text = TextResources.getText(95); break;
                                    case 3: text = TextResources.getText(98); break;
                                    case 4: text = TextResources.getText(99); break;
                                    case 5: text = TextResources.getText(97); break;
                                    case 6: text = TextResources.getText(96); break;
                                    // Unknown stat types fall back to their number as text.
                                    default: text = bonusType + ""; break;
                                }
                                if (text != null) {
                                    Image image = bonuses[i + 1] > 0 ? upImage :
                                            (bonuses[i + 1] < 0 ? downImage : equipIcon);
                                    g.drawImage(image, rightX, detailY, Graphics.RIGHT | Graphics.BOTTOM);
                                    rightX -= image.getWidth();
                                    g.drawString(text, rightX, detailY, Graphics.RIGHT | Graphics.BOTTOM);
                                    rightX -= GraphicsUtil.defaultFont.stringWidth(text);
                                }
                            }
                        }
                        drawFrame(g, x, y);
                        GameScreen.instance.flushGraphics();
                        // Targets about 33 ms per frame: a 10 ms frame sleeps 23 ms, while a 40 ms
                        // frame still sleeps the 5 ms minimum.
                        GraphicsUtil.sleep(Math.max(5, 33 - (System.currentTimeMillis() - time)));
                    }
                } else if (choice.equals(TextResources.getText(200)))
                {
                    // Unequips by slot index and returns to the normal screen.
                    MapScreen.instance.units[selectedChar].unequip(selectedSlot);
                    break;
                } else if (choice.equals(TextResources.getText(174)))
                {
                    // Looks the item up by casting the slot index to a byte; when nothing is
                    // found, no description is shown.
                    Item item = MapScreen.instance.units[selectedChar].getEquipped((byte)selectedSlot);
                    if(item != null) {
                        TextScreen textScreen = new TextScreen(item.getTitle(), item.getDescription());
                        // The description panel is full width and covers the middle three quarters
                        // of the screen, e.g. a 320 px screen gives y 40 and height 240.
                        TitledPanel panel = new TitledPanel(textScreen, 0, GameScreen.screenHeight / 8, GameScreen.screenWidth, GameScreen.screenHeight * 3 / 4);
                        panel.run();
                        break;
                    }
                }
            }
            break;
        }
        return false;
    }

    /**
     * Loads the current portrait and every icon that paint, drawDetail and the equip preview draw;
     * it must run before the first paint.
     */
    @Override
    public final void onShow()
    {
        loadHead(selectedChar);
        ResourcePack pack = ResourcePack.load("/i.pak");
        equipIcons = new Image[5];
        for(int i = 0; i < equipIcons.length; i++)
            equipIcons[i] = pack.getImage("equ" + i + ".png");
        // Rows grow to fit the slot icon when it is taller than the font, which also changes the
        // row gaps paint computes.
        rowHeight = equipIcons[0] == null ? GraphicsUtil.fontHeight : Math.max(equipIcons[0].getHeight(), GraphicsUtil.fontHeight);
        upImage = pack.getImage("up.png");
        downImage = pack.getImage("down.png");

        equipIcon = pack.getImage("equ.png");
        attackIcon = pack.getImage("atk.png");
        comboIcon = pack.getImage("combo.png");
        critIcon = pack.getImage("crit.png");
        levelUpIcon = pack.getImage("levelup.png");
        levelIcon = pack.getImage("level.png");
        defenseIcon = pack.getImage("def.png");
        speedIcon = pack.getImage("spd.png");
        hpIcon = pack.getImage("hpp.png");
        mpIcon = pack.getImage("mpp.png");

        // Indexed in parallel with ItemEffect.tierTable, so ItemEffect.indexOfTier results index
        // straight into it.
        gemImages = new Image[ItemEffect.tierTable.length];
        for(int i = 0; i < gemImages.length; i++)
            gemImages[i] = pack.getImage("b" + ItemEffect.tierTable[i] + ".png");
    }

    /**
     * Drops every image reference so they can be reclaimed; paint needs onShow to reload them
     * before the screen is drawn again.
     */
    @Override
    public final void onExit()
    {
        headImage = null;
        equipIcons = null;
        upImage = null;
        downImage = null;

        equipIcon = null;
        attackIcon = null;
        comboIcon = null;
        critIcon = null;
        levelUpIcon = null;
        levelIcon = null;
        defenseIcon = null;
        speedIcon = null;
        hpIcon = null;
        mpIcon = null;

        gemImages = null;
    }

}
