/*
 * Holds the parameters of a skill as an item record with type code 12, filled from a stream by
 * readBody. createSkill binds a new Skill to this template at a given level, so every Skill made
 * from it shares these fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ItemTemplate extends Item {
    public byte damageElement = 0;
    public byte effectKind = 0;
    public byte targetCount = 1;
    public byte statusMask = 0;
    public byte category = 1;
    public byte healPercent = 0;
    public short power = 0;
    public short powerGrowth = 0;
    public byte buffStat = 0;
    public short upgradeCost = 0;
    public short costGrowth = 0;
    public short animationId = 0;
    public short energyCost = 0;
    public short energyCostGrowth = 0;
    public int hitCount = 0;

    public ItemTemplate() {
        super((byte) 12);
    }

    public final Skill createSkill(int level) {
        Skill skill = new Skill();
        // The skill refers to this template rather than to a copy, so changing the template
        // affects every skill made from it.
        skill.template = this;
        skill.level = level;
        return skill;
    }

    @Override
    public final void readBody(DataInputStream in) throws IOException {
        // The read order differs from the declaration order, and the stream order is the one that
        // counts. hitCount is read as a signed byte, so it ranges from -128 to 127.
        super.readHeader(in);
        category = in.readByte();
        effectKind = in.readByte();
        power = in.readShort();
        healPercent = in.readByte();
        powerGrowth = in.readShort();
        damageElement = in.readByte();
        statusMask = in.readByte();
        buffStat = in.readByte();
        upgradeCost = in.readShort();
        costGrowth = in.readShort();
        targetCount = in.readByte();
        animationId = in.readShort();
        energyCost = in.readShort();
        energyCostGrowth = in.readShort();
        hitCount = in.readByte();
    }

    @Override
    public final void writeBody(DataOutputStream out) {
    }
}
