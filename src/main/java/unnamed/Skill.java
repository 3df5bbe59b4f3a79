/*
 * Represents an ability made of a template, found by id, and a level that scales healing, status
 * duration, buff strength and energy cost. apply runs the effect on a target and returns either a
 * positive amount or a negative outcome code. getDescription builds the matching text from
 * numbered TextResources pieces. getEnergyCost and getTargetType report how the skill is used.
 * read and writeBody store only the template id and the level, and read looks the template up
 * again through GameData.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Item built on a template whose effectKind selects the effect: 0 hit, 1 status, 2 buff, 4 restore.
 * level scales the effect.
 */
public final class Skill extends Item {

    /**
     * Almost every method dereferences it, so it must be set before use. read returns null rather
     * than a skill without a template.
     */
    public ItemTemplate template;
    /**
     * Read as a signed byte; level 0 leaves every growth percentage unapplied.
     */
    public int          level;

    public Skill() {
        super((byte)7);
        template     = null;
        level        = 0;
    }

    /**
     * Computes the restored amount: the template power scaled by powerGrowth
     * percentage once per level, or a percentage of the target's max HP.
     */
    private int computeRestoreAmount(final Character target) {
        int result;
        // The result is non-zero only for kind 4. A null target gives 0 unless healPercent is 0.
        if (this.template.effectKind == 4 && (target != null || this.template.healPercent == 0)) {
            // A non-zero power wins over healPercent, so a template with both heals a fixed,
            // level-scaled amount.
            if (this.template.power != 0) {
                result = this.template.power;
                for (int i = 0; i < this.level; ++i) {
                    // Integer division truncates at each level. Power 100, powerGrowth 80 and
                    // level 2 give 80, then 64.
                    result = result * this.template.powerGrowth / 100;
                }
            } else {
                // Gives healPercent percent of max HP. healPercent 25 with max HP 400 gives 100.
                result = this.template.healPercent * target.getMaxHp() / 100;
            }
        } else {
            result = 0;
        }
        return result;
    }

    public static Skill read(final DataInputStream in) throws IOException {
        // The id is the short that writeBody stores after its type byte; that type byte is not
        // read here.
        final ItemTemplate tmpl = GameData.getSkillTemplate(in.readShort());
        final Skill skill = new Skill();
        skill.template = tmpl;
        // The level byte is consumed even when the template is unknown, leaving the stream at the
        // next record.
        skill.level    = in.readByte();
        return (tmpl == null) ? null : skill;
    }

    /**
     * Kinds 1, 2 and 4 read fields of target directly, while kind 0 passes it on to the caster.
     */
    public final int apply(final Character caster, final Character target) {
        // A negative result is an outcome code, not an amount. -13 covers a failed roll and any
        // unknown kind, and -14 means the target already has the statusMask bit in statusFlags.
        int result;
        switch (this.template.effectKind) {
            case 0: {
                // The damage figure comes entirely from the caster's calcHitDamage, which also
                // receives this skill.
                result = caster.calcHitDamage(target, this);
                break;
            }
            case 1: {
                // The existing-status check comes before the roll, so an already affected target
                // always yields -14 and no random number is drawn.
                if ((target.statusFlags & this.template.statusMask) != 0x0) {
                    result = -14;
                    break;
                }
                // The roll fails whenever randomBelow(100) returns more than 50.
                if (GraphicsUtil.randomBelow(100) > 50) {
                    result = -13;
                    break;
                }
                // The status lasts level + 1. Each statusMask value 1, 2, 4, 8 and 16 has its own
                // code.
                target.setStatus(this.template.statusMask, this.level + 1);
                switch (this.template.statusMask) {
                    case 1: {
                        result = -8;
                        break;
                    }
                    case 2: {
                        result = -9;
                        break;
                    }
                    case 16: {
                        result = -6;
                        break;
                    }
                    case 4: {
                        result = -7;
                        break;
                    }
                    case 8: {
                        result = -5;
                        break;
                    }
                    default: {
                        result = -13;
                        break;
                    }
                }
                break;
            }
            case 2: {
                // buffStat picks the buff slot: 2 to 0, 3 to 1, 1 to 2, 4 to 3, 6 to 4, 5 to 5. The
                // buff uses level + 2.
                switch (this.template.buffStat) {
                    case 1: {
                        target.setBuff(2, this.level + 2);
                        result = -3;
                        break;
                    }
                    case 5: {
                        target.setBuff(5, this.level + 2);
                        result = -10;
                        break;
                    }
                    case 4: {
                        target.setBuff(3, this.level + 2);
                        result = -4;
                        break;
                    }
                    case 6: {
                        target.setBuff(4, this.level + 2);
                        result = -11;
                        break;
                    }
                    case 3: {
                        target.setBuff(1, this.level + 2);
                        result = -2;
                        break;
                    }
                    case 2: {
                        target.setBuff(0, this.level + 2);
                        result = -1;
                        break;
                    }
                    default: {
                        result = -13;
                        break;
                    }
                }
                break;
            }
            case 4: {
                // heal is called even when the amount is 0, as for a template that only cures.
                final int delta = this.computeRestoreAmount(target);
                target.heal(delta);
                // Mask 32 clears every bit of statusType; any other non-zero mask clears only its
                // own bits.
                if (this.template.effectKind == 4 && target != null && this.template.statusMask != 0) {
                    if (this.template.statusMask == 32) {
                        target.statusType = 0;
                    } else {
                        target.statusType &= ~this.template.statusMask;
                    }
                }
                // A zero amount reports -12 even when a status was cleared.
                result = (delta == 0) ? -12 : delta;
                break;
            }
            default: {
                result = -13;
                break;
            }
        }
        return result;
    }

    @Override
    public final String getTitle() {
        return this.template.getTitle();
    }

    /**
     * Empty: a skill's state is filled by the static read instead.
     */
    @Override
    public final void readBody(final DataInputStream in) {
    }

    @Override
    public final void writeBody(final DataOutputStream out) throws IOException {
        // Writes 4 bytes: the type code, the template id as a short and the level as a byte.
        out.writeByte(this.typeCode);
        out.writeShort(this.template.getId());
        out.writeByte(this.level);
    }

    @Override
    public final String getDescription() {
        String result = null;
        // Every branch except the default ends with appendSeparator after its pieces.
        switch (this.template.effectKind) {
            case 4: {
                final StringBuffer buf = new StringBuffer();
                // Three forms are possible. When statusMask and healPercent are both set, it shows
                // a cure plus a percent heal. When only the mask is set, it shows the cure with
                // the target count. When power and powerGrowth are both set, it shows a fixed heal
                // with the target count. Any other template gets just the separator.
                if (this.template.statusMask != 0 && this.template.healPercent != 0) {
                    buf.append(TextResources.getText(16));
                    buf.append("<");
                    buf.append(Item.getStatusName(this.template.statusMask));
                    buf.append(">");
                    buf.append(TextResources.getText(17));
                    buf.append(",");
                    buf.append(TextResources.getText(18));
                    buf.append(TextResources.getText(19));
                    buf.append(this.template.healPercent);
                    buf.append(TextResources.getText(22));
                    buf.append(",");
                } else if (this.template.statusMask != 0) {
                    buf.append(TextResources.getText(16));
                    buf.append(this.template.targetCount);
                    buf.append(TextResources.getText(42));
                    buf.append("<");
                    buf.append(Item.getStatusName(this.template.statusMask));
                    buf.append(">");
                    buf.append(TextResources.getText(17));
                    buf.append(",");
                } else if (this.template.power != 0 && this.template.powerGrowth != 0) {
                    buf.append(TextResources.getText(18));
                    buf.append(this.template.targetCount);
                    buf.append(TextResources.getText(42));
                    buf.append(TextResources.getText(19));
                    // With no target, this shows the scaled power only when healPercent is 0.
                    // Otherwise it shows 0.
                    buf.append(this.computeRestoreAmount(null));
                    buf.append(TextResources.getText(21));
                    buf.append(",");
                }
                Item.appendSeparator(buf);
                result = buf.toString();
                break;
            }
            case 1: {
                final StringBuffer buf = new StringBuffer();
                buf.append(TextResources.getText(30));
                buf.append(TextResources.getText(14));
                buf.append(this.template.targetCount);
                buf.append(TextResources.getText(29));
                buf.append(TextResources.getText(31));
                buf.append("<");
                buf.append(Item.getStatusName(this.template.statusMask));
                buf.append(">");
                buf.append(TextResources.getText(17));
                buf.append(",");
                buf.append(Item.getStatusEffectText(this.template.statusMask));
                buf.append(",");
                // The shown duration is level + 1, the same value apply passes to setStatus.
                buf.append(this.level + 1);
                buf.append(TextResources.getText(41));
                Item.appendSeparator(buf);
                result = buf.toString();
                break;
            }
            case 2: {
                final StringBuffer buf = new StringBuffer();
                // buffStat 5 and 6 show the level itself with no target count; the other stats
                // show the target count and then level + 1.
                if (this.template.buffStat == 6 || this.template.buffStat == 5) {
                    buf.append(Item.getBuffStatName(this.template.buffStat));
                    buf.append(this.level);
                    buf.append(TextResources.getText(41));
                    buf.append(",");
                } else {
                    buf.append(TextResources.getText(23));
                    buf.append(this.template.targetCount);
                    buf.append(TextResources.getText(42));
                    buf.append(Item.getBuffStatName(this.template.buffStat));
                    buf.append(this.level + 1);
                    buf.append(TextResources.getText(41));
                    buf.append(",");
                }
                Item.appendSeparator(buf);
                result = buf.toString();
                break;
            }
            case 0: {
                final StringBuffer buf = new StringBuffer();
                // Shows the element name, then the target count, then the rank name taken from
                // category.
                buf.append(Item.getElementName(this.template.damageElement));
                buf.append(TextResources.getText(64));
                buf.append(this.template.targetCount);
                buf.append(TextResources.getText(28));
                buf.append(Item.getRankName(this.template.category));
                buf.append(TextResources.getText(38));
                Item.appendSeparator(buf);
                result = buf.toString();
                break;
            }
            default: {
                // Any unknown kind falls back to the plain title.
                result = this.template.getTitle();
                break;
            }
        }
        return result;
    }

    public final int getEnergyCost() {
        // Level 0 returns the base cost unchanged.
        int result = this.template.energyCost;
        for (int i = 0; i < this.level; ++i) {
            // Compounds like computeRestoreAmount. energyCost 50, energyCostGrowth 120 and level 2
            // give 60, then 72.
            result = result * this.template.energyCostGrowth / 100;
        }
        return result;
    }

    public final byte getTargetType() {
        int type;
        // Kinds 2 and 4 give type 0; kinds 0 and 1, and any other kind, give 1.
        switch (this.template.effectKind) {
            case 2:
            case 4:
                type = 0;
                break;
            default:
                type = 1;
                break;
        }
        return (byte)type;
    }
}
