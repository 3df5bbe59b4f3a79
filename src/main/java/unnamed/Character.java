/*
 * Models one party member: base stats with per-level growth, five equipment slots, element levels,
 * timed status and buffs, learned skills, and the battle rolls and damage formulas that read them.
 * Stats derived from base values and equipment come from recalcStats, so any change to base stats,
 * bonuses or equipped items is followed by a call to it. Experience is spent by buildLevelUps
 * through levelUp, which raises stats, grows the threshold, refills hp and energy and learns a
 * skill from this character's row of GameData's skill table. Equipping moves items between the
 * equipped array and MapScreen.instance's inventory. Saved state goes through serialize and
 * deserialize in matching field order, while load reads a separate template record.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Character extends Actor
{
    public static final int[][] GROWTH_PRESETS = {
        {2, 4, 1, 1},
        {1, 1, 2, 4},
        {1, 1, 4, 2},
        {4, 2, 1, 1},
        {2, 2, 2, 2}
    };
    /**
     * Rows are indexed by tag, so loading a head needs tag 0..4. Each row is the x,y
     * origin of a crop.
     */
    private static int[][] HEAD_CROP_LARGE = {
        {14, 6},
        {14, 6},
        {14, 6},
        {14, 6},
        {14, 6}
    };
    /**
     * Indexed by tag like HEAD_CROP_LARGE; each row is the x,y origin of the 53 by 15 crop taken
     * in loadHeadSmall, so a tag outside 0..4 throws ArrayIndexOutOfBoundsException.
     */
    private static int[][] HEAD_CROP_SMALL = {
        {19, 27},
        {25, 31},
        {18, 26},
        {30, 33},
        {17, 33}
    };
    /**
     * The length of SLOT_KINDS sizes the equipped array, giving five slots.
     */
    public static final byte[] SLOT_KINDS = {0, 1, 2, 3, 4};
    /**
     * Maps an item's typeCode to a slot index by position: typeCode 2 goes to slot 0, and typeCode
     * 5 goes to slot 3.
     */
    public static final byte EQUIP_SLOTS[] = {
        2, 3, 4, 5, 6
    };
    /**
     * Value 1 makes calcPhysicalDamage return 0 against this character, and value 2 does the same
     * for calcHitDamage.
     */
    public int immunity = 0;
    private Equipment equipped[] = new Equipment[SLOT_KINDS.length];
    public String displayName = "";
    public int classId = 0;
    /**
     * Added by recalcStats to the elementLevels entry picked by classId; levelUp raises it by one
     * on each even level.
     */
    private int classElementBonus = 0;
    public int portraitId = -1;
    protected int hp = 0;
    private int energy = 0;
    /**
     * Flat amounts added last in the maxHp and maxEnergy formulas; they are changed through
     * applyEffect stats 3 and 5.
     */
    private int bonusHp = 0;
    private int bonusEnergy = 0;
    protected int maxHp = 1;
    private int maxEnergy = 1;
    public int strength = 0;
    public int wisdom = 0;
    public int constitution = 0;
    public int agility = 0;
    /**
     * Only stored, set to 10 by load, and read and written as stat 12 by getStat and applyEffect.
     */
    private int humorVar = 0;
    public int strengthGrowth = 0;
    public int wisdomGrowth = 0;
    public int constitutionGrowth = 0;
    public int agilityGrowth = 0;
    /**
     * These derived values are overwritten on every recalcStats call, so a direct write lasts only
     * until the next recalculation.
     */
    protected int attack = 0;
    protected int skillPower = 0;
    protected int defence = 0;
    protected int speed = 0;
    private int hitBonus = 0;
    protected int comboRate = 0;
    private int critRate = 0;
    protected int counterRate = 0;
    public int reserved = 0;
    /**
     * Kept within 0..99999 through addClamped; getExperience, addExperience and drawSummary use
     * this field, not experience.
     */
    private int skillPoints = 0;
    protected int level = 0;
    public int experience = 0;
    public int xpThreshold = 0;
    /**
     * Entries 0 to 4 hold the levels for element codes 1, 2, 4, 8 and 16, in that order, as mapped
     * by getElementLevel.
     */
    private int elementLevels[] = new int[5];
    private boolean enabled = false;
    /**
     * Divides the physical damage this character deals after the block check; zero would throw
     * ArithmeticException there.
     */
    public int damageDivisor = 1;
    public int statusType = 0;
    public int statusTurns = 0;
    public int statusFlags = 0;
    /**
     * Turn counters by effect: 0 adds a quarter to physical damage dealt, 1 takes a quarter off
     * physical damage received, 2 adds a quarter to speed, 3 lowers the hit chance of attackers by
     * 25, 4 blocks physical damage and 5 blocks skill damage.
     */
    protected int buffTurns[] = new int[6];
    public Image icon = null;
    protected Vector skills = new Vector();

    public Character()
    {
        super((byte)2);
        offsetX = 52;
        offsetY = 73;
    }

    /**
     * A null array, an array with only null entries or a non-positive sum gives 1; otherwise the
     * mean is truncated, so levels 3 and 4 give 3.
     */
    public static int averageLevel(Character characters[])
    {
        int sum = 0;
        int count = 0;
        if(characters == null)
            sum = 1;
        else
            for(int k = characters.length - 1; k >= 0; k--)
                if(characters[k] != null)
                {
                    sum += characters[k].level;
                    count++;
                }

        if(count == 0 || sum <= 0)
            return 1;
        else
            return sum / count;
    }

    /**
     * Spends experience one threshold at a time, and each step is one level. The threshold reached
     * is subtracted before levelUp raises it: exp 120 at threshold 100 becomes threshold 110
     * and exp 20. Returns the skills learned. xpThreshold must be positive or the loop never ends.
     */
    private Vector buildLevelUps()
    {
        Vector learned = new Vector();
        // A null table still lets levels rise, but levelUp then gets a null row and learns
        // nothing.
        short skillTable[][] = GameData.loadSkills();
        while(experience >= xpThreshold)
        {
            experience -= xpThreshold;
            Skill skill = levelUp(skillTable != null ? skillTable[tag] : null);
            if(skill != null)
                learned.addElement(skill);
        }

        return learned;
    }

    /**
     * Maps the key codes '6', '4', '8' and '2' to the directions 0 to 3 (right, left, down, up), and
     * anything else to 4, no direction.
     */
    public static int keyToDirection(int keyCode)
    {
        switch(keyCode)
        {
        default:
            return 4;

        case Canvas.KEY_NUM4:
            return 1;

        case Canvas.KEY_NUM8:
            return 2;

        case Canvas.KEY_NUM2:
            return 3;

        case Canvas.KEY_NUM6:
            return 0;
        }
    }

    /**
     * Adds getStat(index) over every non-null equipped item; the index picks which bonus, and
     * recalcStats calls this many times per pass.
     */
    private int sumEquipBonus(int index)
    {
        int sum = 0;
        for(int k = equipped.length - 1; k >= 0; k--)
        {
            Equipment equipment = equipped[k];
            if(equipment != null)
                sum += equipment.getStat(index);
        }

        return sum;
    }

    public final int getCritRate()
    {
        return critRate;
    }

    public final int getCounterRate()
    {
        return counterRate;
    }

    /**
     * Each roll is true when GraphicsUtil.randomBelow(100) comes out under the percent rate, so a
     * higher rate wins more often.
     */
    public final boolean rollCombo()
    {
        return GraphicsUtil.randomBelow(100) < comboRate;
    }

    public final boolean rollCrit()
    {
        return GraphicsUtil.randomBelow(100) < critRate;
    }

    public final boolean rollCounter()
    {
        return GraphicsUtil.randomBelow(100) < counterRate;
    }

    /**
     * levelUp calls this, so every level gained also refills hp and energy and removes status and
     * buffs.
     */
    public final void resetToMax()
    {
        hp = maxHp;
        energy = maxEnergy;
        clearStatus();
        clearBuffs();
    }

    public final int getExperience()
    {
        return skillPoints;
    }

    /**
     * Only positive counters are lowered, by one each, so a counter stops at 0.
     */
    public final void tickBuffs()
    {
        for(int i = 0; i < buffTurns.length; i++)
            if(buffTurns[i] > 0)
                buffTurns[i] = Math.max(0, buffTurns[i] - 1);

    }

    /**
     * The type goes back to 0 only when the last turn runs out; a status set with 0 turns keeps
     * its type but is not counted down.
     */
    public final void tickStatus()
    {
        if(statusTurns > 0)
        {
            statusTurns--;
            if(statusTurns == 0)
                statusType = 0;
        }
    }

    /**
     * Type 1 takes a tenth of maxHp from hp and returns that amount, e.g. maxHp 250 loses and
     * returns 25. The other listed types return fixed negative codes and leave hp alone, and
     * nothing applies unless turns remain.
     */
    public final int statusDamage()
    {
        if(statusTurns > 0)
            switch(statusType)
            {
            case 1:
                heal(-maxHp / 10);
                return maxHp / 10;

            case 2:
                return -9;

            case 4:
                return -7;

            case 16:
                return -6;

            case 8:
                return -5;
            }
        return 0;
    }

    /**
     * True for status types 4, 8 and 16, whether or not turns remain.
     */
    public final boolean isImpaired()
    {
        return statusType == 8 || statusType == 16 || statusType == 4;
    }

    public final void clearStatus()
    {
        statusType = 0;
        statusTurns = 0;
    }

    public final void clearBuffs()
    {
        for(int i = 0; i < buffTurns.length; i++)
            buffTurns[i] = 0;

    }

    /**
     * Results: -6 for no equippable item, -5 for item above the level, -99 for a typeCode outside
     * EQUIP_SLOTS, -3 when the old item cannot go back (bag full), 0 for done. The old item goes
     * back before the new one leaves the inventory.
     */
    public final int equip(Slot slot)
    {
        // A level check against the item's required level comes next, so the cast to Equipment
        // relies on isEquippable.
        if(slot == null || slot.item == null || !slot.item.isEquippable())
            return -6;
        if(((Equipment)slot.item).getRequiredLevel() > level)
            return -5;
        byte typeCode = slot.item.typeCode;
        int found = -1;
        // Linear search for the item's typeCode in EQUIP_SLOTS; the index found is the slot to
        // fill.
        for(int k = 0; k < EQUIP_SLOTS.length; k++)
            if(EQUIP_SLOTS[k] == typeCode)
            {
                found = k;
                break;
            }

        int slotIndex;
        if((slotIndex = found) >= 0 && slotIndex < equipped.length)
        {
            // unequip always returns 0, so success is judged by reading the slot again: if the bag
            // was full the old item is still there and -3 is returned.
            unequip(slotIndex);
            if(equipped[slotIndex] != null) return -3;
            // One unit leaves the inventory before the item is placed, and recalcStats then folds
            // its bonuses in.
            MapScreen.instance.removeItemCount(slot.item, 1);
            equipped[slotIndex] = (Equipment)slot.item;
            recalcStats();
            return 0;
        } else
        {
            return -99;
        }
    }

    /**
     * Skill damage. The percent is 100 plus 10 per skill level for category 1 (30 otherwise), plus
     * this character's element level minus the target's for the skill's element. That percent
     * scales skillPower, then target defence is subtracted. Example: level 0, no element levels,
     * skillPower 200, defence 30, agility 4 gives 110 * 200 / 100 - 30 - 20 = 170.
     */
    public final int calcHitDamage(Character target, Skill skill)
    {
        if(target == null || skill == null)
            return 0;
        int damage = 0;
        if(this != null && target != null)
        {
            if(skill.template.category == 1)
                damage = (100 + (skill.level + 1) * 10 + getElementLevel(skill.template.damageElement) - target.getElementLevel(skill.template.damageElement)) * skillPower / 100 - target.defence;
            else
                damage = (100 + (skill.level + 1) * 30 + getElementLevel(skill.template.damageElement) - target.getElementLevel(skill.template.damageElement)) * skillPower / 100 - target.defence;
            damage -= target.agility * 5;
            // An element that is a cyclic neighbour of the target's classId multiplies damage by
            // 1.5, e.g. 170 becomes 255.
            if(Item.isCyclicNeighbor(skill.template.damageElement, target.classId))
                damage = damage * 3 / 2;
            // Adds damage * variance / 100 with variance from randomBelow(5); for variance 4, 255
            // becomes 265.
            int variance = GraphicsUtil.randomBelow(5);
            damage = damage + (damage * variance) / 100;
        }
        // skill.template.hitCount must be nonzero.
        damage /= skill.template.hitCount;
        // Target buff 5 or immunity 2 cancels skill damage entirely; otherwise at least 1 always
        // lands.
        if(target.buffTurns[5] > 0 || target.immunity == 2)
            damage = 0;
        else
        if(damage <= 0)
            damage = 1;
        return damage;
    }

    public final Skill levelUp(short skillRow[])
    {
        // At level 60 nothing changes and no skill is returned.
        if(level >= 60)
            return null;
        level++;
        constitution += constitutionGrowth;
        strength += strengthGrowth;
        agility += agilityGrowth;
        wisdom += wisdomGrowth;
        if(PurchaseScreen.bonusMode)
        {
            constitution++;
            strength++;
            agility++;
            wisdom++;
        }
        // classElementBonus goes up on even levels only (2, 4, 6, ...), and recalcStats adds it to
        // the class's element slot.
        classElementBonus += level % 2 != 0 ? 0 : 1;
        // Growth of 10 percent with truncation: 100 becomes 110, then 121, then 133.
        xpThreshold = xpThreshold * 11 / 10;
        recalcStats();
        resetToMax();
        // The skill row is indexed by the new level, so a row shorter than the level gives no
        // skill for it.
        if(skillRow == null || level < 0 || level >= skillRow.length)
            return null;
        // Skills come from GameData.getSkill at skill level 0; a null result learns nothing and
        // returns null.
        Skill skill = GameData.getSkill(skillRow[level], 0);
        if(skill != null)
            addSkill(skill);
        else
            return null;
        return skill;
    }

    public final Equipment getEquipped(byte slot)
    {
        // slot must be 0..4; other values throw ArrayIndexOutOfBoundsException.
        return equipped[slot];
    }

    /**
     * Drops slots whose typeCode 2 item has a Fighter template classId other than classId. The
     * matches are collected first so removal doesn't shift the scan. The same vector is edited and
     * returned; null or empty input gives null.
     */
    public final Vector removeBlockedEntries(Vector slots)
    {
        if(slots == null || slots.size() == 0)
            return null;
        Vector blocked = new Vector();
        for(int i = slots.size() - 1; i >= 0; i--)
        {
            Slot slot = (Slot)slots.elementAt(i);
            // Only typeCode 2 items are cast to Fighter and checked; every other slot is kept.
            if(slot.item.typeCode == 2 && ((Fighter)slot.item).template.classId != classId)
                blocked.addElement(slot);
        }

        if(!blocked.isEmpty())
            for(int j = blocked.size() - 1; j >= 0; j--)
                slots.removeElement(blocked.elementAt(j));

        return slots;
    }

    public final void heal(int amount)
    {
        // A negative amount deals damage; the sum goes to GraphicsUtil.clamp with maxHp and 0 as
        // the bounds.
        hp = GraphicsUtil.clamp(amount + hp, maxHp, 0);
    }

    public final void setBuff(int index, int turns)
    {
        // Negative turns are stored as 0; an index above 5 throws.
        buffTurns[index] = Math.max(0, turns);
    }

    // Mode 0 adds value to stat, mode 1 sets stat to value.
    public final void applyEffect(int stat, int mode, int value)
    {
        // Stat codes follow getStat: 0 level, 1 experience, 2 hp, 3 bonusHp, 4 energy, 5
        // bonusEnergy, 6 skillPoints, 8 to 11 the base stats, 12 humorVar; 7 and unknown codes do
        // nothing. A value of 0 is ignored in both modes, so mode 1 cannot set a stat to 0.
        switch(mode)
        {
        default:
            break;

        case 0:
            if(value != 0)
                switch(stat)
                {
                case 0:
                    short skillTable[][] = GameData.loadSkills();
                    // Levels up value times; each step stops at the level 60 cap, and a negative
                    // value does nothing.
                    for(int step = 0; step < value; step++)
                        levelUp(skillTable != null ? skillTable[tag] : null);

                    break;

                case 1:
                    experience += value;
                    // The added experience is spent at once, so several levels can be gained in
                    // one call.
                    buildLevelUps();
                    break;

                case 2:
                    heal(value);
                    break;

                case 3:
                    bonusHp += value;
                    recalcStats();
                    break;

                case 4:
                    restoreEnergy(value);
                    break;

                case 5:
                    bonusEnergy += value;
                    recalcStats();
                    break;

                case 6:
                    // Adds within the 0..99999 bound, like addExperience.
                    skillPoints = GraphicsUtil.addClamped(skillPoints, value, 99999, 0);
                    break;

                case 8:
                    strength += value;
                    recalcStats();
                    break;

                case 9:
                    constitution += value;
                    recalcStats();
                    break;

                case 10:
                    wisdom += value;
                    recalcStats();
                    break;

                case 11:
                    agility += value;
                    recalcStats();
                    break;

                case 12:
                    humorVar += value;
                    break;
                }
            break;

        case 1:
            if(value != 0)
                switch(stat)
                {
                case 0:
                    // Setting the level only raises it; a lower value is ignored.
                    if(value > level)
                    {
                        short skillTable[][] = GameData.loadSkills();
                        // Steps up from the current level to value, e.g. level 5 set to 8 runs
                        // three level-ups.
                        for(int step = level; step < value; step++)
                            levelUp(skillTable != null ? skillTable[tag] : null);

                    }
                    break;

                case 1:
                    experience = value;
                    buildLevelUps();
                    break;

                case 2:
                    setHp(value);
                    break;

                case 3:
                    bonusHp = value;
                    recalcStats();
                    break;

                case 4:
                    // Energy is set through clamp directly, while hp goes through setHp.
                    energy = GraphicsUtil.clamp(value, maxEnergy, 0);
                    break;

                case 5:
                    bonusEnergy = value;
                    recalcStats();
                    break;

                case 6:
                    skillPoints = GraphicsUtil.addClamped(0, value, 99999, 0);
                    break;

                case 8:
                    strength = value;
                    recalcStats();
                    break;

                case 9:
                    constitution = value;
                    recalcStats();
                    break;

                case 10:
                    wisdom = value;
                    recalcStats();
                    break;

                case 11:
                    agility = value;
                    recalcStats();
                    break;

                case 12:
                    humorVar = value;
                    break;
                }
            break;
        }
    }

    public final void addSkill(Skill tt)
    {
        if(tt != null)
            skills.addElement(tt);
    }

    /**
     * Reads a template record, then learns the first skill and levels up from the current level to
     * the stored level. Each step applies growth and learns that level's skill. hp and energy are
     * filled only after recalcStats so they start at the new maxima.
     */
    public final void load(DataInputStream in, short skillTable[][])
        throws IOException
    {
        // tag indexes the skill table and the head crop tables, so it must be 0..4 for the head
        // loaders.
        tag = in.readByte();
        portraitId = tag;
        displayName = in.readUTF();
        setName(in.readUTF());
        byte targetLevel = in.readByte();
        enabled = in.readBoolean();
        classId = in.readByte();
        classElementBonus = in.readByte();
        // Slot 0 gets a weapon and slots 1..4 get armour, each built from an id read as a short.
        equipped[0] = GameData.createWeapon(in.readShort(), 0);
        for(int i = 1; i < equipped.length; i++)
        {
            equipped[i] = GameData.createArmour(in.readShort(), 0);
        }

        strength = in.readShort();
        constitution = in.readShort();
        wisdom = in.readShort();
        agility = in.readShort();
        strengthGrowth = in.readByte();
        constitutionGrowth = in.readByte();
        wisdomGrowth = in.readByte();
        agilityGrowth = in.readByte();
        bonusHp = in.readShort();
        bonusEnergy = in.readShort();
        recalcStats();
        hp = maxHp;
        energy = maxEnergy;
        // The threshold is read after the stats and grows by 10 percent at each level-up below.
        xpThreshold = in.readShort();
        short skillRow[] = skillTable != null ? skillTable[tag] : null;
        // Entry 0 of the row is the skill known before any level-up; levelUp reads later entries
        // by the new level.
        addSkill(GameData.getSkill(skillRow[0], 0));
        // The steps run from the current level, 0 on a new object, up to the stored level.
        for(int j = level; j < targetLevel; j++)
            levelUp(skillRow);

        // Direction 2 matches the code keyToDirection gives for KEY_NUM8.
        setFacing(2);
        humorVar = 10;
    }

    @Override
    public final void draw(Graphics graphics, int x, int y)
    {
        if(animation != null)
            animation.draw(graphics, x, y);
    }

    /**
     * Draws a 170 by 50 panel: head at a 1-pixel inset, then a text column starting 52 pixels past
     * left whose centre is left + 111; the caption goes on top and skillPoints is centred in the
     * height left below one font line.
     */
    public final void drawSummary(Graphics graphics, int left, int top, Image head)
    {
        graphics.setColor(9922877);
        graphics.fillRect(left, top, 170, 50);
        int headX = left + 1;
        if(head != null)
            graphics.drawImage(head, headX, top + 1, Graphics.TOP | Graphics.LEFT);
        left = headX + 51;
        SpriteSheet.drawOutlinedText(graphics, 0, 16776960, TextResources.getText(105), left + (headX + 169 - left) / 2, top + 1, Graphics.HCENTER | Graphics.TOP);
        GraphicsUtil.drawNumber(graphics, GameData.imageBigDigits, skillPoints, left + (headX + 169 - left) / 2, top + GraphicsUtil.fontHeight + (50 - GraphicsUtil.fontHeight) / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    public final void drawDetail(Graphics graphics, int left, int top, Image head, Image expIcon, Image hpIcon, Image mpIcon, Image levelIcon)
    {
        graphics.setColor(9922877);
        graphics.fillRect(left, top, 170, 50);
        int columnX = left + 1;
        if(head != null)
            graphics.drawImage(head, columnX, top + 1, Graphics.TOP | Graphics.LEFT);
        columnX += 51;
        Image digits = GameData.imageDigits;
        // One bar's height is the digit image height plus the number of HP colours plus 3.
        int barHeight = digits.getHeight() + StatusPanel.HP_COLORS.length + 3;
        // Equal gaps around three bars of height barHeight within 50 pixels: barHeight = 10 leaves
        // gaps of 5.
        int gap = (50 - barHeight * 3) / 4;
        int barY = top + gap;
        graphics.drawImage(expIcon, columnX, barY + barHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        StatusPanel.drawStatBar(graphics, digits, columnX + expIcon.getWidth(), barY, 65, StatusPanel.EXP_COLORS, experience, xpThreshold);
        barY += gap + barHeight;
        graphics.drawImage(hpIcon, columnX, barY + barHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        StatusPanel.drawStatBar(graphics, digits, columnX + hpIcon.getWidth(), barY, 65, StatusPanel.HP_COLORS, hp, maxHp);
        barY += gap + barHeight;
        graphics.drawImage(mpIcon, columnX, barY + barHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        StatusPanel.drawStatBar(graphics, digits, columnX + mpIcon.getWidth(), barY, 65, StatusPanel.MP_COLORS, energy, maxEnergy);
        // Centres the level column in the space right of the bars; with left 0, columnX 52 and
        // icon width 10 the bars end at 127 and levelX is 170 - 43 / 2 = 149.
        int levelX = left + 170 - ((left + 170) - columnX - 65 - hpIcon.getWidth()) / 2;
        // Three equal gaps around the level icon and the big digits within the 50-pixel height.
        int levelGap = (50 - (levelIcon.getHeight() + GameData.imageBigDigits.getHeight())) / 3;
        int levelY = top + levelGap;
        graphics.drawImage(levelIcon, levelX, levelY, Graphics.HCENTER | Graphics.TOP);
        levelY += levelGap + levelIcon.getHeight();
        GraphicsUtil.drawNumber(graphics, GameData.imageBigDigits, level, levelX, levelY, Graphics.HCENTER | Graphics.TOP);
    }

    public final void setEnabled(boolean flag)
    {
        enabled = flag;
    }

    /**
     * Hit chance in percent is 75 plus the element level for code 16 plus hitBonus. The target's
     * buff 3 takes off 25, and an active status 2 on this character forces 30.
     */
    public boolean rollHit(Character target)
    {
        if(target == null)
            return false;
        int chance = 75 + getElementLevel(16) + hitBonus;
        if(target.buffTurns[3] > 0)
            chance -= 25;
        if(statusType == 2 && statusTurns > 0)
            chance = 30;
        return GraphicsUtil.randomBelow(100) < chance;
    }

    /**
     * The amount is computed from maxHp and returned whole even if clamping cuts it, e.g. maxHp
     * 200 at 25 percent returns 50 when hp was already 190.
     */
    public final int healPercent(int percent)
    {
        int amount = maxHp * percent / 100;
        hp = GraphicsUtil.clamp(amount + hp, maxHp, 0);
        return amount;
    }

    /**
     * Physical damage. Attack minus defence, then buff 0 adds a quarter and target buff 1 removes
     * one; for example 80 becomes 100, then 75. Target status 4 doubles it. Target buff 4 or
     * immunity 1 gives 0; otherwise the result is divided by damageDivisor (which must be nonzero)
     * and floored at 1.
     */
    public final int calcPhysicalDamage(Character target)
    {
        if(target == null)
            return 0;
        // Can go negative when defence exceeds attack; the later floor still makes an unblocked
        // hit deal 1.
        int damage = attack - target.defence;
        if(buffTurns[0] > 0)
            damage += damage / 4;
        if(target.buffTurns[1] > 0)
            damage -= damage / 4;
        if(target.statusType == 4)
            damage <<= 1;
        // Adds damage * variance / 100 for the variance given by GraphicsUtil.randomInt(10).
        int variance = GraphicsUtil.randomInt(10);
        damage = damage + (damage * variance) / 100;
        if(target.buffTurns[4] > 0 || target.immunity == 1)
            damage = 0;
        else
        if((damage /= damageDivisor) <= 0)
            damage = 1;
        return damage;
    }

    public final void setStatus(int type, int turns)
    {
        // Replaces any current status and its turns; negative turns are stored as 0.
        statusType = type;
        statusTurns = Math.max(0, turns);
    }

    /**
     * Must read fields in exactly the order serialize writes them. An exception is printed and
     * passed on as a RuntimeException, so the caller sees that loading failed.
     */
    public final void deserialize(DataInputStream in)
    {
        try
        {
            // The id is read as a short, matching serialize, while load reads it as a byte.
            short id = in.readShort();
            tag = id;
            portraitId = id;
            displayName = in.readUTF();
            level = in.readShort();
            enabled = in.readBoolean();
            hp = in.readShort();
            energy = in.readShort();
            bonusHp = in.readShort();
            bonusEnergy = in.readShort();
            setName(in.readUTF());
            classId = in.readByte();
            classElementBonus = in.readByte();
            experience = in.readInt();
            xpThreshold = in.readInt();
            skillPoints = in.readInt();
            maxHp = in.readShort();
            maxEnergy = in.readShort();
            strength = in.readShort();
            wisdom = in.readShort();
            constitution = in.readShort();
            agility = in.readShort();
            humorVar = in.readShort();
            strengthGrowth = in.readByte();
            wisdomGrowth = in.readByte();
            constitutionGrowth = in.readByte();
            agilityGrowth = in.readByte();
            // Each slot has a presence flag followed by an item body; a slot flagged false keeps
            // whatever it already held.
            for(int i = 0; i < equipped.length; i++)
                if(in.readBoolean())
                    equipped[i] = (Equipment)Item.readItem(in);

            // One byte before each skill is read and discarded, then Skill.read reads the rest;
            // skills are appended to the existing vector, and a count of zero or less loads none.
            byte skillCount = in.readByte();
            if(skillCount > 0)
            {
                for(int j = 0; j < skillCount; j++)
                {
                    in.readByte();
                    Skill skill = Skill.read(in);
                    if(skill != null)
                        skills.addElement(skill);
                }

            }
            // Recalculation replaces the stored maxHp and maxEnergy with values from stats and
            // equipment, then caps hp and energy to them.
            recalcStats();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            throw new RuntimeException(exception.toString());
        }
    }

    /**
     * Same method as healPercent, applied to energy and maxEnergy.
     */
    public final int healMagic(int percent)
    {
        int amount = maxEnergy * percent / 100;
        energy = GraphicsUtil.clamp(amount + energy, maxEnergy, 0);
        return amount;
    }

    public final int getLevel()
    {
        return level;
    }

    public final void restoreEnergy(int amount)
    {
        energy = GraphicsUtil.clamp(amount + energy, maxEnergy, 0);
    }

    /**
     * Integer percent, e.g. hp 50 of maxHp 200 gives 25; maxHp 0 would throw ArithmeticException.
     */
    public final int getHpPercent()
    {
        return (hp * 100) / maxHp;
    }

    public final void setHp(int value)
    {
        hp = GraphicsUtil.clamp(value, maxHp, 0);
    }

    public final int getEnergyPercent()
    {
        return (energy * 100) / maxEnergy;
    }

    /**
     * Only the single-bit codes 1, 2, 4, 8 and 16 map to an entry; 4 reads index 2 and 8 reads
     * index 3, and any other code gives 0.
     */
    public final int getElementLevel(int element)
    {
        switch(element)
        {
        default:
            return 0;

        case 1:
            return elementLevels[0];

        case 2:
            return elementLevels[1];

        case 8:
            return elementLevels[3];

        case 4:
            return elementLevels[2];

        case 16:
            return elementLevels[4];
        }
    }

    public final int getExpNeeded()
    {
        return xpThreshold;
    }

    /**
     * Codes 3 and 5 return maxHp and maxEnergy, while applyEffect's codes 3 and 5 change bonusHp
     * and bonusEnergy.
     */
    public final int getStat(int stat)
    {
        switch(stat)
        {
        case 7:
        default:
            return 0;

        case 0:
            return level;

        case 1:
            return experience;

        case 2:
            return hp;

        case 3:
            return maxHp;

        case 4:
            return energy;

        case 5:
            return maxEnergy;

        case 6:
            return skillPoints;

        case 8:
            return strength;

        case 9:
            return constitution;

        case 10:
            return wisdom;

        case 11:
            return agility;

        case 12:
            return humorVar;
        }
    }

    public final boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Returns the item to the inventory. When MapScreen.instance.isEmpty() is true, a message is shown
     * and the slot keeps its item. The result is always 0.
     */
    public final int unequip(int slot)
    {
        // The message shown uses MapScreen.errorName(-3), the code equip returns when the old item
        // stays; removing an item triggers recalcStats.
        if(equipped[slot] != null)
        {
            if(MapScreen.instance.isFull())
                (new MessageBox(MapScreen.errorName(-3), -1L)).run();
            else
            {
                MapScreen.instance.addItem(equipped[slot], 1);
                equipped[slot] = null;
                recalcStats();
            }
        }
        return 0;
    }

    public final int[] getElementLevels()
    {
        return elementLevels;
    }

    public final void addExperience(int amount)
    {
        skillPoints = GraphicsUtil.addClamped(skillPoints, amount, 99999, 0);
    }

    /**
     * Fields are written in the exact order deserialize reads them; on failure null is returned,
     * and both streams are closed in finally either way.
     */
    public final byte[] serialize()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            out.writeShort(tag);
            out.writeUTF(displayName);
            out.writeShort(level);
            out.writeBoolean(enabled);
            out.writeShort(hp);
            out.writeShort(energy);
            out.writeShort(bonusHp);
            out.writeShort(bonusEnergy);
            out.writeUTF(getName());
            out.writeByte(classId);
            out.writeByte(classElementBonus);
            out.writeInt(experience);
            out.writeInt(xpThreshold);
            out.writeInt(skillPoints);
            out.writeShort(maxHp);
            out.writeShort(maxEnergy);
            out.writeShort(strength);
            out.writeShort(wisdom);
            out.writeShort(constitution);
            out.writeShort(agility);
            out.writeShort(humorVar);
            out.writeByte(strengthGrowth);
            out.writeByte(wisdomGrowth);
            out.writeByte(constitutionGrowth);
            out.writeByte(agilityGrowth);
            // One presence flag per slot, followed by that item's body when present.
            for(int i = 0; i < equipped.length; i++)
                if(equipped[i] == null)
                {
                    out.writeBoolean(false);
                } else
                {
                    out.writeBoolean(true);
                    equipped[i].writeBody(out);
                }

            if(skills.size() == 0)
                out.writeByte(0);
            else
            {
                // The count goes out as one byte and deserialize reads it signed, so counts up to
                // 127 round-trip.
                out.writeByte(skills.size());
                for(int j = 0; j < skills.size(); j++)
                    ((Skill)skills.elementAt(j)).writeBody(out);

            }
            return bytes.toByteArray();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            GraphicsUtil.closeQuietly(bytes);
            GraphicsUtil.closeQuietly(out);
        }
        return null;
    }

    /**
     * Returns the internal array, so writes into it change this character; recalcStats must follow
     * such a change.
     */
    public final Equipment[] getEquippedAll()
    {
        return equipped;
    }

    /**
     * elementLevels must be filled first, because the stats derived below read it through
     * getElementLevel. hp and energy are only capped here, never raised. For example,
     * constitution 10 with no equipment and classId not 2 gives maxHp 200.
     */
    public final void recalcStats()
    {
        // Equipment stat indices 13, 11, 15, 14 and 12 feed element codes 1, 2, 4, 8 and 16.
        elementLevels[0] = sumEquipBonus(13);
        elementLevels[1] = sumEquipBonus(11);
        elementLevels[2] = sumEquipBonus(15);
        elementLevels[3] = sumEquipBonus(14);
        elementLevels[4] = sumEquipBonus(12);
        // classId is a bit code (1, 2, 4, 8, 16) and adds classElementBonus to the matching element
        // slot.
        switch(classId)
        {
        case 1:
            elementLevels[0] = elementLevels[0] + classElementBonus;
            break;

        case 2:
            elementLevels[1] = elementLevels[1] + classElementBonus;
            break;

        case 4:
            elementLevels[2] = elementLevels[2] + classElementBonus;
            break;

        case 8:
            elementLevels[3] = elementLevels[3] + classElementBonus;
            break;

        case 16:
            elementLevels[4] = elementLevels[4] + classElementBonus;
            break;
        }
        // Both the element level and bonus 11 count here; constitution 10, bonus 7 of 2 and one
        // point of bonus 11 give 12 * 20 + (1 + 1) * 50 = 340.
        maxHp = (constitution + sumEquipBonus(7)) * 20 + (getElementLevel(2) + sumEquipBonus(11)) * 50 + sumEquipBonus(3) + bonusHp;
        if(hp > maxHp)
            hp = maxHp;
        maxEnergy = (wisdom + sumEquipBonus(8)) * 20 + sumEquipBonus(4) + bonusEnergy;
        if(energy > maxEnergy)
            energy = maxEnergy;
        // Attack uses strength at 10 per point and the code 16 element at 50 per level, then bonus
        // 0, which skillPower also adds.
        attack = (strength + sumEquipBonus(9)) * 10 + (getElementLevel(16) + sumEquipBonus(12)) * 50 + sumEquipBonus(0);
        skillPower = wisdom * 10 + (getElementLevel(1) + sumEquipBonus(13)) * 50 + sumEquipBonus(0);
        speed = (agility + sumEquipBonus(10)) * 5 + (getElementLevel(8) + sumEquipBonus(14)) * 25 + sumEquipBonus(5);
        defence = (constitution + sumEquipBonus(7)) * 5 + (getElementLevel(4) + sumEquipBonus(15)) * 25 + sumEquipBonus(6);
        // The inner sum is divided by 100, so strength 50 with no element level adds 5 / 100 = 0;
        // only bonus 16 adds whole points.
        hitBonus = ((strength + sumEquipBonus(9)) / 10 + (getElementLevel(16) + sumEquipBonus(12)) * 5) / 100 + sumEquipBonus(16);
        comboRate = sumEquipBonus(1);
        critRate = sumEquipBonus(2);
        counterRate = sumEquipBonus(17);
        // Rebuilt from scratch each pass; each of equipment bonuses 18 to 22 sets one bit when
        // positive.
        statusFlags = 0;
        if(sumEquipBonus(19) > 0)
            statusFlags |= 2;
        if(sumEquipBonus(22) > 0)
            statusFlags |= 8;
        if(sumEquipBonus(20) > 0)
            statusFlags |= 0x10;
        if(sumEquipBonus(21) > 0)
            statusFlags |= 1;
        if(sumEquipBonus(18) > 0)
            statusFlags |= 4;
    }

    public final int getHp()
    {
        return hp;
    }

    public final int getEnergy()
    {
        return energy;
    }

    public final int getMaxHp()
    {
        return maxHp;
    }

    public final int getMaxEnergy()
    {
        return maxEnergy;
    }

    public final int getExp()
    {
        return experience;
    }

    public final int getExpPercent()
    {
        // Integer percent of the threshold; a zero threshold would throw.
        return (experience * 100) / xpThreshold;
    }

    public final int getAttack()
    {
        return attack;
    }

    public final int getDefence()
    {
        return defence;
    }

    public final boolean isDead()
    {
        return hp <= 0;
    }

    /**
     * Buff 2 adds a quarter to the returned value, e.g. 80 becomes 100; the speed field itself is
     * not changed.
     */
    public final int getSpeed()
    {
        int result = speed;
        if(buffTurns[2] != 0)
            result += result / 4;
        return result;
    }

    public final Vector getSkills()
    {
        return skills;
    }

    /**
     * The file name is "/head_r" + tag + ".png", and a 50 by 48 region is cut from it at the tag's
     * origin; a missing image gives null.
     */
    public final Image loadHeadLarge()
    {
        Image image = GraphicsUtil.loadImage((new StringBuffer()).append("/head_r").append(tag).append(".png").toString());
        if(image != null)
            return Image.createImage(image, HEAD_CROP_LARGE[tag][0], HEAD_CROP_LARGE[tag][1], 50, 48, 0);
        else
            return null;
    }

    /**
     * Loads the same file as loadHeadLarge but cuts a 53 by 15 region at the tag's HEAD_CROP_SMALL
     * origin.
     */
    public final Image loadHeadSmall()
    {
        Image image = GraphicsUtil.loadImage((new StringBuffer()).append("/head_r").append(tag).append(".png").toString());
        if(image != null)
            return Image.createImage(image, HEAD_CROP_SMALL[tag][0], HEAD_CROP_SMALL[tag][1], 53, 15, 0);
        else
            return null;
    }

    public final int getComboRate()
    {
        return comboRate;
    }

}
