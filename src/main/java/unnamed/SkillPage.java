/*
 * Shows one party member's skills as a menu, lets the player cycle members with left and right,
 * and upgrades the selected skill by spending that member's experience. onShow picks the current
 * member, which rebuilds the menu and description, and loads icons. layout places the menu and a
 * one-row description below it, and handleKey moves the selection and runs the upgrade dialogs.
 * Menu entry 0 is a fixed purchase item, so each skill sits one entry after its index in the
 * member's skill list. selectedIndex persists between shows, while images are dropped in onExit.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Skill tree page showing character skills and their upgrade costs.
 */
public final class SkillPage extends Panel {
    /**
     * Height of the description row, two and a half font lines: 30 pixels for a 12 pixel font.
     */
    private static int rowHeight = GraphicsUtil.fontHeight * 5 / 2;
    /**
     * Options of the action dialog opened on a skill; handleKey acts only when the chosen text
     * equals the first one.
     */
    private static String[] labels = new String[] {TextResources.getText(171), TextResources.getText(70)};
    private int selectedIndex = 0;
    private MenuList skillMenu = new MenuList();
    private ScrollingLabel descriptionPanel = new ScrollingLabel();
    private Image headImage = null;
    private Image levelIcon = null;
    private Image expIcon = null;
    private Image hpIcon = null;
    private Image mpIcon = null;
    private int animFrame = 0;

    public SkillPage() {
        super(GraphicsUtil.loadImage("/m_skill.png"));
    }

    /**
     * The menu is reset before updateDescription runs, so the description matches the fresh
     * selection rather than the previous member's.
     */
    private void selectCharacter(int index) {
        headImage = MapScreen.instance.units[index].loadHeadLarge();
        refreshSkillList();
        skillMenu.reset();
        updateDescription();
    }

    /**
     * Entry 0 is the purchase item with no second column. Each skill follows with its stored level
     * shown as level + 1, and its energy cost as the second column.
     */
    private void refreshSkillList() {
        skillMenu.clear();
        skillMenu.add(TextResources.getText(215), null);
        Vector skills = MapScreen.instance.units[selectedIndex].getSkills();
        for (int i = 0; i < skills.size(); i++) {
            Skill skill = (Skill) skills.elementAt(i);
            skillMenu.add(skill.getTitle() + "(" + (skill.level + 1) + TextResources.getText(162) + ")",
                    "" + skill.getEnergyCost());
        }
    }

    private Skill getSelectedSkill() {
        if (skillMenu.size() == 0) {
            return null;
        }
        // Menu entries run one ahead of the skill list, so this is only valid when the selection
        // is past entry 0; both callers check that first.
        int skillIndex = skillMenu.getSelectedIndex() - 1;
        return (Skill) MapScreen.instance.units[selectedIndex].getSkills().elementAt(skillIndex);
    }

    private void updateDescription() {
        // Entry 0 shows the name of the same purchase item that FIRE buys there.
        if (skillMenu.getSelectedIndex() == 0) {
            descriptionPanel.setText(PurchaseScreen.itemNames[0]);
        } else {
            Skill skill = getSelectedSkill();
            if (skill != null) {
                descriptionPanel.setText(skill.getDescription());
            }
        }
    }

    @Override
    public final void layout() {
        addSeparator(53);
        int contentY = 53 + ColorStripe.paletteSize;
        skillMenu.x = 3;
        skillMenu.y = contentY;
        skillMenu.width = this.width - 6;
        // Example with height 300, paletteSize 2 and rowHeight 30: the menu starts at 55 and is
        // 300 - 55 - 2 - 30 = 213 high, the second separator sits at 268, and the description
        // fills 270 to 300.
        skillMenu.height = this.height - contentY - ColorStripe.paletteSize - rowHeight;
        refreshSkillList();
        addChild(skillMenu);

        int descY = contentY + skillMenu.height;
        addSeparator(descY);
        contentY = descY + ColorStripe.paletteSize;
        descriptionPanel.x = 3;
        descriptionPanel.y = contentY;
        descriptionPanel.width = this.width - 6;
        descriptionPanel.height = rowHeight;
        addChild(descriptionPanel);
        updateDescription();
    }

    @Override
    public final void paint(Graphics g, int x, int y) {
        g.setColor(13940368);
        g.fillRect(x, y, this.width, this.height);
        // The member summary is centered on a block 170 pixels wide.
        MapScreen.instance.units[selectedIndex].drawSummary(g, x + (this.width - 170) / 2, y + 3, headImage);
        if (MapScreen.instance.units.length > 1) {
            // animFrame cycles 0 to 19, so animFrame / 5 nudges the arrows 0 to 3 pixels outward.
            // They only show when there is another member to switch to.
            animFrame = (animFrame + 1) % 20;
            g.drawImage(GameData.imageArrow, x + 3 - animFrame / 5, y + 3 + 48, Graphics.LEFT | Graphics.VCENTER);
            GraphicsUtil.drawImage(g, GameData.imageArrow, Sprite.TRANS_MIRROR, x + 50 + 3 + animFrame / 5,
                    y + 3 + 48, Graphics.RIGHT | Graphics.VCENTER);
        }
        // Children are painted over the background and summary, then the frame over everything.
        super.paintChildren(g, x, y);
        drawFrame(g, x, y);
    }

    @Override
    public final boolean handleKey(int key, int heldKey) {
        // The description scrolls one step on every key event, before the key itself is handled.
        descriptionPanel.scrollStep();
        switch (key) {
            case Canvas.KEY_NUM2: // UP
                skillMenu.selectPrevious();
                updateDescription();
                break;

            case Canvas.KEY_NUM4: // LEFT - previous character
                if (MapScreen.instance.units.length > 0) {
                    // Wraps around: with 3 members, index 0 goes to (0 - 1 + 3) % 3 = 2.
                    selectedIndex = (selectedIndex - 1 + MapScreen.instance.units.length)
                            % MapScreen.instance.units.length;
                    selectCharacter(selectedIndex);
                }
                break;

            case Canvas.KEY_NUM5: // FIRE
                if (skillMenu.size() > 0) {
                    if (skillMenu.getSelectedIndex() == 0) {
                        PurchaseScreen.purchaseIndex(0);
                    } else {
                        ChoiceDialog dialog = new ChoiceDialog(labels, 4, 1, true);
                        dialog.run();
                        if (dialog.getOutcome() == 0) {
                            String action = dialog.getSelectedText();
                            Character character = MapScreen.instance.units[selectedIndex];
                            Skill skill = getSelectedSkill();
                            if (action.equals(TextResources.getText(171))) {
                                // Experience is read once, before the dialogs, and the check after
                                // confirmation uses this value.
                                int skillPoints = character.getExperience();
                                // Level 5 is the cap; each level scales the base cost by template.costGrowth percent.
                                int cost;
                                if (skill.level >= 5) {
                                    cost = -1;
                                } else {
                                    // Integer division truncates at each step: base 100 with
                                    // growth 150 gives 100 at level 0, 150 at level 1 and 225 at
                                    // level 2. A small base or growth can reach 0, which gets its
                                    // own message below.
                                    cost = skill.template.upgradeCost;
                                    for (int i = 0; i < skill.level; i++) {
                                        cost = cost * skill.template.costGrowth / 100;
                                    }
                                }
                                // A cost of 0 and the level cap each end with a message and no
                                // change to the skill.
                                if (cost == 0) {
                                    new MessageBox(TextResources.getText(188), 2000L).run();
                                } else if (cost < 0) {
                                    new MessageBox(TextResources.getText(175), 2000L).run();
                                } else {
                                    // Each "#rrggbb" token is closed by the next lone "#", so
                                    // skill points, cost and the prompt each sit in their own span.
                                    StringBuffer messageBuilder = new StringBuffer();
                                    messageBuilder.append(TextResources.getText(189));
                                    messageBuilder.append("#00ff00");
                                    messageBuilder.append("\n");
                                    messageBuilder.append(skillPoints);
                                    messageBuilder.append("#\n");
                                    messageBuilder.append(TextResources.getText(190));
                                    messageBuilder.append("#0000ff");
                                    messageBuilder.append(cost);
                                    messageBuilder.append("#\n");
                                    messageBuilder.append("#ff0000");
                                    messageBuilder.append(TextResources.getText(191));
                                    messageBuilder.append("#");
                                    new MessageBox(messageBuilder.toString(), -1L).run();
                                    if (ChoiceDialog.confirm(true)) {
                                        // Skill points are checked only after the player confirms. On
                                        // success the cost is deducted, the level raised, and the
                                        // list rebuilt so the new level and power show.
                                        if (skillPoints < cost) {
                                            new MessageBox(TextResources.getText(192), 2000L).run();
                                        } else {
                                            // The negative amount deducts the cost from the
                                            // member's experience.
                                            character.addExperience(-cost);
                                            skill.level++;
                                            refreshSkillList();
                                            updateDescription();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;

            case Canvas.KEY_NUM6: // RIGHT - next character
                if (MapScreen.instance.units.length > 0) {
                    // Wraps from the last member back to index 0.
                    selectedIndex = (selectedIndex + 1 + MapScreen.instance.units.length)
                            % MapScreen.instance.units.length;
                    selectCharacter(selectedIndex);
                }
                break;

            case Canvas.KEY_NUM8: // DOWN
                skillMenu.selectNext();
                updateDescription();
                break;
        }
        // Returns false for every key, whether handled or not.
        return false;
    }

    @Override
    public final void onShow() {
        // Re-selects the remembered member so the head image, skill list and description are
        // rebuilt on every show.
        selectCharacter(selectedIndex);
        ResourcePack archive = ResourcePack.load("/i.pak");
        levelIcon = archive.getImage("level.png");
        archive.getImage("money.png");
        expIcon = archive.getImage("exp2.png");
        hpIcon = archive.getImage("hp.png");
        mpIcon = archive.getImage("mp.png");
    }

    @Override
    public final void onExit() {
        // Drops the image references while the page is hidden; onShow loads each of them again.
        headImage = null;
        levelIcon = null;
        expIcon = null;
        hpIcon = null;
        mpIcon = null;
    }
}
