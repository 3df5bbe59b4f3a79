package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Record of type 11 read from a stream; builds SkillInfo objects based on it.
public final class SaveRecord extends Item {
    public int type = 0;
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;
    public int[] values = null;
    private byte kind = -1;

    public SaveRecord(byte kind) {
        super((byte)11);
        this.kind = kind;
    }

    public final SkillInfo copyWithSteps(int steps) {
        SkillInfo armour = new SkillInfo(this.kind);
        // The SkillInfo keeps a reference to this record.
        armour.base = this;
        armour.count = this.count;
        // Zero or negative steps leave it unadvanced.
        for (int i = 0; i < steps; i++) {
            armour.addSlot();
        }
        return armour;
    }

    @Override
    public final void readBody(DataInputStream input) throws IOException {
        // The order must match the stream: header, one byte, four shorts, then five shorts, each
        // sign-extended into an int.
        super.readHeader(input);
        this.type = input.readByte();
        this.x = input.readShort();
        this.y = input.readShort();
        this.width = input.readShort();
        this.height = input.readShort();
        // Each read allocates a fresh array of exactly five values.
        this.values = new int[5];
        for (int i = 0; i < this.values.length; i++) {
            this.values[i] = input.readShort();
        }
    }

    @Override
    public final void writeBody(DataOutputStream output) {
    }
}
