package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Modifier extends Item {
    public boolean enabled = true;
    public byte kind = 1;
    private int atkBonus = 0;
    private int defBonus = 0;
    private int spdBonus = 0;
    private int lukBonus = 0;
    public int flagMask = 0;
    private int magBonus = 0;

    public Modifier() {
        super((byte) 1);
    }

    /**
     * Applies every positive bonus in turn. The return value comes from the last branch that ran,
     * so later effects overwrite earlier ones. Clearing flags always returns -12, and 0 means
     * nothing applied.
     */
    public final int applyTo(Character target) {
        int result = 0;
        if (atkBonus > 0) {
            target.heal(atkBonus);
            result = atkBonus;
        }
        if (spdBonus > 0) {
            target.restoreEnergy(spdBonus);
            result = spdBonus;
        }
        if (defBonus > 0) {
            result = target.healPercent(defBonus);
        }
        if (lukBonus > 0) {
            result = target.healMagic(lukBonus);
        }
        if (magBonus > 0) {
            target.addExperience(magBonus);
            result = magBonus;
        }
        if (flagMask != 0) {
            // 32 clears every status flag at once
            if (flagMask == 32) {
                target.statusType = 0;
            } else {
                // Any other mask clears only its own bits. For example, mask 6 clears the bits
                // worth 2 and 4 and keeps the rest.
                target.statusType &= ~flagMask;
            }
            result = -12;
        }
        return result;
    }

    @Override
    public final void readBody(DataInputStream in) throws IOException {
        // Field order and widths must match the stream. Attack, speed and mag are shorts, and the
        // rest are signed bytes (-128..127).
        readHeader(in);
        enabled = in.readBoolean();
        kind = in.readByte();
        atkBonus = in.readShort();
        defBonus = in.readByte();
        spdBonus = in.readShort();
        lukBonus = in.readByte();
        flagMask = in.readByte();
        magBonus = in.readShort();
    }

    @Override
    public final void writeBody(DataOutputStream out) throws IOException {
        // Writes only the type code as a byte and the id as a short. None of the bonus fields are
        // written.
        out.writeByte(typeCode);
        out.writeShort(itemId);
    }

    @Override
    public final String getDescription() {
        StringBuffer sb = new StringBuffer();
        if (flagMask != 0) {
            sb.append(TextResources.getText(16));
            sb.append(Item.getKindName(kind));
            // The mask is narrowed to a byte to pick the type label.
            sb.append(Item.getTypeLabel((byte) flagMask));
            sb.append(TextResources.getText(17));
            sb.append(",");
        }
        // One heading with the kind name comes before the four stat entries, and only if at least
        // one of them is non-zero.
        if (atkBonus != 0 || defBonus != 0 || spdBonus != 0 || lukBonus != 0) {
            sb.append(TextResources.getText(18));
            sb.append(Item.getKindName(kind));
        }
        if (atkBonus != 0) {
            sb.append(TextResources.getText(19));
            sb.append(atkBonus);
            sb.append(TextResources.getText(21));
            sb.append(",");
        }
        if (defBonus != 0) {
            sb.append(TextResources.getText(19));
            sb.append(defBonus);
            sb.append(TextResources.getText(22));
            sb.append(",");
        }
        if (spdBonus != 0) {
            sb.append(TextResources.getText(20));
            sb.append(spdBonus);
            sb.append(TextResources.getText(21));
            sb.append(",");
        }
        if (lukBonus != 0) {
            sb.append(TextResources.getText(20));
            sb.append(lukBonus);
            sb.append(TextResources.getText(22));
            sb.append(",");
        }
        if (magBonus != 0) {
            sb.append(TextResources.getText(23));
            sb.append(TextResources.getText(24));
            sb.append(TextResources.getText(21));
            sb.append(magBonus);
            sb.append(TextResources.getText(21));
            sb.append(",");
        }
        // Every entry, including this one, ends with a comma before the separator.
        if (!enabled) {
            sb.append(TextResources.getText(15));
            sb.append(",");
        }
        Item.appendSeparator(sb);
        return sb.toString();
    }
}
