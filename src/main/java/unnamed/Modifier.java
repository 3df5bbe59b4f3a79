/*
 * Holds a usable item with type code 1. readBody loads its heal, energy, skill point and cure
 * values, applyTo applies them to a Character, and getDescription builds its text from the same
 * values.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Modifier extends Item {
    public boolean usableInBattle = true;
    public byte kind = 1;
    private int hpAmount = 0;
    private int hpPercent = 0;
    private int energyAmount = 0;
    private int energyPercent = 0;
    public int cureMask = 0;
    private int skillPoints = 0;

    public Modifier() {
        super((byte) 1);
    }

    /**
     * Each non-zero effect is applied in the order written. The result is the value of the last
     * effect applied, so later effects override earlier results, and any cure makes it -12. For
     * example, hpAmount 50 with cureMask 4 heals 50, clears flag 4 and returns -12.
     */
    public final int applyTo(Character target) {
        int result = 0;
        if (hpAmount > 0) {
            target.heal(hpAmount);
            result = hpAmount;
        }
        if (energyAmount > 0) {
            target.restoreEnergy(energyAmount);
            result = energyAmount;
        }
        if (hpPercent > 0) {
            result = target.healPercent(hpPercent);
        }
        if (energyPercent > 0) {
            result = target.healMagic(energyPercent);
        }
        if (skillPoints > 0) {
            target.addExperience(skillPoints);
            result = skillPoints;
        }
        if (cureMask != 0) {
            // 32 clears every status flag at once
            if (cureMask == 32) {
                target.statusType = 0;
            } else {
                // Clears only the bits in the mask. For example, status 6 with mask 2 leaves 4.
                target.statusType &= ~cureMask;
            }
            result = -12;
        }
        return result;
    }

    @Override
    public final void readBody(DataInputStream in) throws IOException {
        // Field order and widths must match the stream. The HP, energy and skill point amounts are
        // shorts, and the rest are signed bytes (-128..127).
        readHeader(in);
        usableInBattle = in.readBoolean();
        kind = in.readByte();
        hpAmount = in.readShort();
        hpPercent = in.readByte();
        energyAmount = in.readShort();
        energyPercent = in.readByte();
        cureMask = in.readByte();
        skillPoints = in.readShort();
    }

    @Override
    public final void writeBody(DataOutputStream out) throws IOException {
        // Writes only the type code as a byte and the id as a short. None of the effect fields are
        // written.
        out.writeByte(typeCode);
        out.writeShort(itemId);
    }

    @Override
    public final String getDescription() {
        // Parts are appended in a fixed order, each ending with a comma, and appendSeparator
        // closes the text.
        StringBuffer sb = new StringBuffer();
        if (cureMask != 0) {
            sb.append(TextResources.getText(16));
            sb.append(Item.getTargetName(kind));
            sb.append(Item.getStatusName((byte) cureMask));
            sb.append(TextResources.getText(17));
            sb.append(",");
        }
        // The target name is written once, before any of the HP or energy parts.
        if (hpAmount != 0 || hpPercent != 0 || energyAmount != 0 || energyPercent != 0) {
            sb.append(TextResources.getText(18));
            sb.append(Item.getTargetName(kind));
        }
        if (hpAmount != 0) {
            sb.append(TextResources.getText(19));
            sb.append(hpAmount);
            sb.append(TextResources.getText(21));
            sb.append(",");
        }
        if (hpPercent != 0) {
            sb.append(TextResources.getText(19));
            sb.append(hpPercent);
            sb.append(TextResources.getText(22));
            sb.append(",");
        }
        if (energyAmount != 0) {
            sb.append(TextResources.getText(20));
            sb.append(energyAmount);
            sb.append(TextResources.getText(21));
            sb.append(",");
        }
        if (energyPercent != 0) {
            sb.append(TextResources.getText(20));
            sb.append(energyPercent);
            sb.append(TextResources.getText(22));
            sb.append(",");
        }
        if (skillPoints != 0) {
            sb.append(TextResources.getText(23));
            sb.append(TextResources.getText(24));
            sb.append(TextResources.getText(21));
            sb.append(skillPoints);
            sb.append(TextResources.getText(21));
            sb.append(",");
        }
        if (!usableInBattle) {
            sb.append(TextResources.getText(15));
            sb.append(",");
        }
        Item.appendSeparator(sb);
        return sb.toString();
    }
}
