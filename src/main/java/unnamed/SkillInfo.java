/*
 * An armour piece backed by a SaveRecord template found by id. It combines template values with
 * gem bonuses from its sockets. getStat, computeBonuses and getDescription all read the template,
 * so an instance needs a non-null template before use. read and writeBody share one layout: id,
 * level, socket count, then a presence flag and item per socket.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SkillInfo extends Equipment {
	public SaveRecord template = null;
	
	
	/**
	 * Level 0 uses template.defence, and level n uses template.upgradeDefence[n - 1]; level 2 reads
	 * upgradeDefence[1]. The sumGemBonus(11) bonus is added on top.
	 */
	public final int getDefence() { return (getLevel() == 0 ? template.defence : template.upgradeDefence[getLevel() - 1]) + sumGemBonus(11); }
			
	/**
	 * Reads the whole record, sockets included, before returning null for an unknown id, so the
	 * stream stays aligned for what follows.
	 */
	public static SkillInfo read(DataInputStream in, byte type) throws IOException {
		short id = in.readShort();
		SaveRecord template = GameData.getArmourTemplate(id);
		SkillInfo info = new SkillInfo(type);
		info.template = template;
		// The price is copied only when the template exists.
		if (template != null) info.price = template.price;
		info.setLevel(in.readByte());
		byte socketCount = in.readByte();
		// A zero or negative count leaves sockets null.
		if(socketCount > 0) {
			info.sockets = new ItemEffect[socketCount];
			for(int i = 0; i < socketCount; i++) {
				boolean present =in.readBoolean();
				if(present) info.sockets[i] = (ItemEffect)Item.readItem(in);
			}
		}
		return (template != null)? info : null;
	}
	
	protected SkillInfo(byte type) {
		super(type);
	}
	
	// stat value for the given stat index
	public final int getStat(int index) {
		switch(index) {
		case 3: return sumGemBonus(26) + template.hp;
		case 4: return sumGemBonus(27) + template.mp;
		case 5: return sumGemBonus(10) + template.speed;
		case 6: return getDefence();
		case 7: return sumGemBonus(28);
		case 8: return sumGemBonus(25);
		case 9: return sumGemBonus(23);
		case 10: return sumGemBonus(24);
		// Indices 11 to 15 each add the shared sumGemBonus(17) bonus.
		case 11: return sumGemBonus(19) + sumGemBonus(17); 
		case 12: return sumGemBonus(22) + sumGemBonus(17);
		case 13: return sumGemBonus(18) + sumGemBonus(17);
		case 14: return sumGemBonus(21) + sumGemBonus(17);
		case 15: return sumGemBonus(20) + sumGemBonus(17);
		case 18: return sumGemBonus(12);
		case 19: return sumGemBonus(13);
		case 20: return sumGemBonus(14);
		case 21: return sumGemBonus(15);
		case 22: return sumGemBonus(16);
		}
		
		return 0;
	}
	public final String getTitle() {
		return template.title;
	}
	/**
	 * Intentionally empty: loading happens in the static read, which parses the id, level and
	 * sockets.
	 */
	public final void readBody(DataInputStream in) {
		;
	}
	/**
	 * The type code is written first. read takes the type as an argument, so its own parsing
	 * starts at the id.
	 */
	public void writeBody(DataOutputStream out) throws IOException {
		out.writeByte(this.typeCode);
		out.writeShort(template.getId());
		out.writeByte(getLevel());
		// Null sockets are written as count 0, which read turns back into null.
		if(sockets == null) out.writeByte(0);
		else {
			out.writeByte(sockets.length);
			for(int i = 0; i < sockets.length; i++)
			if(sockets[i] != null) {
				out.writeBoolean(true);
				sockets[i].writeBody(out);
			} else out.writeBoolean(false);
		}
	}
	
	/**
	 * Returns (stat index, value) pairs using getStat indices. A null old item or one of another
	 * type gives absolute values; the same type gives differences, e.g. totals 12 against 9 give
	 * 3.
	 */
	public final int[] computeBonuses(Equipment oldItem) {
		
		// Four (index, value) pairs: defence, speed, HP and MP.
		int[] arr = new int[8];
		if(oldItem == null || oldItem.typeCode != this.typeCode) {
			arr[0] = 6; arr[1] = getDefence();
			arr[2] = 5; arr[3] = template.speed;
			arr[4] = 3; arr[5] = template.hp;
			arr[6] = 4; arr[7] = template.mp;
		} else {
			// Sharing a type code is taken to mean the old item is also a SkillInfo.
			SkillInfo old = (SkillInfo)oldItem;
			arr[0] = 6; arr[1] = getDefence() - old.getDefence();
			arr[2] = 5; arr[3] = template.speed - old.template.speed;
			arr[4] = 3; arr[5] = template.hp - old.template.hp;
			arr[6] = 4; arr[7] = template.mp - old.template.mp;
		}
		return arr;
	}
	
	public final String getDescription() {
		StringBuffer sb = new StringBuffer();
		// The shown defence leaves out the gem bonus that getDefence adds.
		sb.append(TextResources.getText(46)).append(
			(getLevel() == 0)
			?template.defence	:template.upgradeDefence[getLevel() - 1]).append("\n");
		sb.append(TextResources.getText(44)).append(template.speed).append("\n");
		sb.append(TextResources.getText(19)).append(template.hp).append("\n");
		sb.append(TextResources.getText(20)).append(template.mp).append("\n");
		sb.append(TextResources.getText(85)).append(":").append(template.requiredLevel).append("\n");
		sb.append(TextResources.getText(86)).append(":").append(getLevel()).append("\n");
		
		if(sockets != null) {
			// The socket lines follow the "#990033" marker, and each uses its effect's toString.
			sb.append("#990033");
			for(int i = 0; i < sockets.length; i++)
			if(sockets[i] != null) 
				sb.append(sockets[i]).append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * The required level comes from template.requiredLevel.
	 */
	public final int getRequiredLevel() {
		return template.requiredLevel;
	}
}
