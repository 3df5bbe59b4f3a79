/*
 * Builds a battle monster by reading one monster entry into the stats it inherits from Character.
 * readFrom must get a stream positioned at the start of an entry, and it reads the fields in
 * exactly the order of the layout above. Skills that resolve through GameData.getSkill are
 * appended to the inherited skills list, and each one's remaining uses goes into skillUses at the
 * same time, so the two lists grow in step.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A monster in battle (Entity kind 3), read from one /monster.dat entry by GameData.loadMonsters.
 *
 * Entry layout (big-endian, UTF = writeUTF string):
 *   UTF spriteSet      animation set, /sprite/<spriteSet>.ani (sequences 0 idle, 1 attack, 2 hurt,
 *                      optional 3 death and 4 cast)
 *   UTF name           name shown in battle (displayName)
 *   s8  level
 *   s16 hp             maximum and starting HP, at least 1
 *   s16 attack         physical attack
 *   s16 defence
 *   s16 skillPower     skill power
 *   s16 speed          turn order
 *   s8  comboRate      % chance of each follow-up strike
 *   s8  counterRate    % chance to strike back when hit
 *   s8  reflectPercent % of a landed physical hit returned to the attacker
 *   s8  classId        element bit (1, 2, 4, 8, 16) for the cyclic skill bonus
 *   s8  immunity       1 no physical damage, 2 no skill damage
 *   s8  statusFlags    status bits it is immune to
 *   s8  damageDivisor  hits per attack without hit frames, at least 1
 *   5 x s8 element     element levels (getElementLevels order)
 *   u8  width, u8 height   sprite size (offsetX, offsetY)
 *   s16 exp            experience reward
 *   s16 skillPointReward
 *   s16 coinReward
 *   s8  dropChance     % drop chance
 *   s16 lootId         key of the /d.dat loot row
 *   s8  skillCount, then skillCount x {s16 templateId, s8 level, s8 uses}
 */
public final class EnemyUnit extends Character
{
	public int reflectPercent = 0;
	public int dropChance = 0;
	public int lootId = 0;
	public int skillPointReward = 0;
	public int coinReward = 0;
	public int exp = 0;
	/** Remaining uses of each of the skills, at the same index (Integer). */
	public Vector skillUses = new Vector();

	public EnemyUnit()
	{
		super();
		kind = 3;
	}

	public final void readFrom(DataInputStream in) throws IOException
	{
		// The first UTF field, the animation set, goes to setName; the second UTF field is the
		// battle name.
		setName(in.readUTF());
		displayName = in.readUTF();
		level = in.readByte();
		maxHp = in.readShort();
		// A freshly read monster always starts at full HP.
		hp = maxHp;
		attack = in.readShort();
		defence = in.readShort();
		skillPower = in.readShort();
		speed = in.readShort();
		comboRate = in.readByte();
		counterRate = in.readByte();
		reflectPercent = in.readByte();
		classId = in.readByte();
		immunity = in.readByte();
		statusFlags = in.readByte();
		damageDivisor = in.readByte();
		// The bytes are written into the array that getElementLevels returns, so that array's
		// length decides how many bytes are read here; the layout gives five.
		int[] levels = getElementLevels();
		for (int i = 0; i < levels.length; ++i)
		{
			levels[i] = in.readByte();
		}
		// These are read as unsigned bytes, so the sprite width and height are 0 to 255, not
		// negative.
		offsetX = in.readUnsignedByte();
		offsetY = in.readUnsignedByte();
		exp = in.readShort();
		skillPointReward = in.readShort();
		coinReward = in.readShort();
		dropChance = in.readByte();
		lootId = in.readShort();
		// readByte is signed, so a negative count reads no skill records at all.
		int skillCount = in.readByte();
		for (int i = 0; i < skillCount; ++i)
		{
			short templateId = in.readShort();
			byte skillLevel = in.readByte();
			// The level and uses are read even when the skill is dropped below, so the stream
			// stays aligned for the next record.
			int uses = in.readByte();
			// A template missing from /i.dat is skipped.
			Skill skill = GameData.getSkill(templateId, skillLevel);
			if (skill != null)
			{
				skills.addElement(skill);
				// A uses value is added only together with its skill, so index i of skillUses
				// belongs to the i-th skill added here.
				skillUses.addElement(new Integer(uses));
			}
		}
	}
}
