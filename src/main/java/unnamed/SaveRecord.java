/*
 * Holds a record read from a stream: the inherited header, then a required level byte, four stat
 * shorts and five upgrade values. copyWithSteps turns that template into a SkillInfo of the stored
 * kind.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Record of type 11 read from a stream; builds SkillInfo objects based on it.
public final class SaveRecord extends Item {
    public int requiredLevel = 0;
    public int hp = 0;
    public int mp = 0;
    public int speed = 0;
    public int defence = 0;
    public int[] upgradeDefence = null;
    private byte kind = -1;

    public SaveRecord(byte kind) {
        super((byte)11);
        this.kind = kind;
    }

    /**
     * Links the new SkillInfo back to this template and copies its price, then calls upgrade once
     * per step, so zero or a negative count gives the base copy.
     */
    public final SkillInfo copyWithSteps(int steps) {
        SkillInfo armour = new SkillInfo(this.kind);
        armour.template = this;
        armour.price = this.price;
        for (int i = 0; i < steps; i++) {
            armour.upgrade();
        }
        return armour;
    }

    @Override
    public final void readBody(DataInputStream input) throws IOException {
        super.readHeader(input);
        this.requiredLevel = input.readByte();
        this.hp = input.readShort();
        this.mp = input.readShort();
        this.speed = input.readShort();
        this.defence = input.readShort();
        // Always five entries, read as signed shorts in order, after the four stat shorts.
        this.upgradeDefence = new int[5];
        for (int i = 0; i < this.upgradeDefence.length; i++) {
            this.upgradeDefence[i] = input.readShort();
        }
    }

    @Override
    public final void writeBody(DataOutputStream output) {
    }
}
