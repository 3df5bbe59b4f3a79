package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ItemTemplate extends Item {
    public byte minLevel = 0;
    public byte maxLevel = 0;
    public byte rarity = 1;
    public byte element = 0;
    public byte category = 1;
    public byte flags = 0;
    public short power = 0;
    public short range = 0;
    public byte speed = 0;
    public short cost = 0;
    public short weight = 0;
    public short damage = 0;
    public short armor = 0;
    public short ammo = 0;
    public int durability = 0;

    public ItemTemplate() {
        super((byte) 12);
    }

    /**
     * Every call returns a new Skill bound to this template at the given level.
     */
    public final Skill createEffect(int level) {
        Skill skill = new Skill();
        skill.template = this;
        skill.level = level;
        return skill;
    }

    @Override
    public final void readBody(DataInputStream in) throws IOException {
        // The read order differs from the declaration order, and the stream order is the one that
        // counts. durability is read as a signed byte, so it ranges from -128 to 127.
        super.readHeader(in);
        category = in.readByte();
        maxLevel = in.readByte();
        power = in.readShort();
        flags = in.readByte();
        range = in.readShort();
        minLevel = in.readByte();
        element = in.readByte();
        speed = in.readByte();
        cost = in.readShort();
        weight = in.readShort();
        rarity = in.readByte();
        damage = in.readShort();
        armor = in.readShort();
        ammo = in.readShort();
        durability = in.readByte();
    }

    @Override
    public final void writeBody(DataOutputStream out) {
    }
}
