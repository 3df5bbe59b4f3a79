package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SkillInfo extends Equipment {
	public SaveRecord base = null;
	
	
	/**
	 * Level 0 uses base.height, and level n uses base.values[n - 1]; level 2 reads values[1]. The
	 * countItems(11) bonus is added on top.
	 */
	public final int getTotal() { return (getLevel() == 0 ? base.height : base.values[getLevel() - 1]) + countItems(11); }
			
	/**
	 * The type byte is consumed by the caller; writeBody writes typeCode first for that reason.
	 */
	public static SkillInfo read(DataInputStream in, byte type) throws IOException {
		short id = in.readShort();
		SaveRecord template = GameData.getGroupNode(id);
		SkillInfo info = new SkillInfo(type);
		info.base = template;
		if (template != null) info.count = template.count;
		info.setLevel(in.readByte());
		byte socketCount = in.readByte();
		// A zero or negative count leaves slots null.
		if(socketCount > 0) {
			info.slots = new ItemEffect[socketCount];
			for(int i = 0; i < socketCount; i++) {
				boolean present =in.readBoolean();
				// Stored slot items must be ItemEffect instances, or the cast fails.
				if(present) info.slots[i] = (ItemEffect)Item.readItem(in);
			}
		}
		return (template != null)? info : null;
	}
	
	protected SkillInfo(byte type) {
		super(type);
	}
	
	// stat value for the given stat index
	public final int getCostAt(int index) {
		switch(index) {
		case 3: return countItems(26) + base.x;
		case 4: return countItems(27) + base.y;
		case 5: return countItems(10) + base.width;
		case 6: return getTotal();
		case 7: return countItems(28);
		case 8: return countItems(25);
		case 9: return countItems(23);
		case 10: return countItems(24);
		// Indices 11 to 15 each add the shared countItems(17) bonus.
		case 11: return countItems(19) + countItems(17); 
		case 12: return countItems(22) + countItems(17);
		case 13: return countItems(18) + countItems(17);
		case 14: return countItems(21) + countItems(17);
		case 15: return countItems(20) + countItems(17);
		case 18: return countItems(12);
		case 19: return countItems(13);
		case 20: return countItems(14);
		case 21: return countItems(15);
		case 22: return countItems(16);
		}
		
		return 0;
	}
	public final String getTitle() {
		return base.title;
	}
	/**
	 * All fields are read by the static read method instead.
	 */
	public final void readBody(DataInputStream in) {
		;
	}
	public void writeBody(DataOutputStream out) throws IOException {
		out.writeByte(this.typeCode);
		out.writeShort(base.getId());
		out.writeByte(getLevel());
		if(slots == null) out.writeByte(0);
		else {
			out.writeByte(slots.length);
			for(int i = 0; i < slots.length; i++)
			if(slots[i] != null) {
				out.writeBoolean(true);
				slots[i].writeBody(out);
			} else out.writeBoolean(false);
		}
	}
	
	/**
	 * Returns (stat index, value) pairs using getCostAt indices. A null old item or one of another
	 * type gives absolute values; the same type gives differences, e.g. totals 12 against 9 give
	 * 3.
	 */
	public final int[] computeBonuses(Equipment oldItem) {
		
		int[] arr = new int[8];
		if(oldItem == null || oldItem.typeCode != this.typeCode) {
			arr[0] = 6; arr[1] = getTotal();
			arr[2] = 5; arr[3] = base.width;
			arr[4] = 3; arr[5] = base.x;
			arr[6] = 4; arr[7] = base.y;
		} else {
			SkillInfo old = (SkillInfo)oldItem;
			arr[0] = 6; arr[1] = getTotal() - old.getTotal();
			arr[2] = 5; arr[3] = base.width - old.base.width;
			arr[4] = 3; arr[5] = base.x - old.base.x;
			arr[6] = 4; arr[7] = base.y - old.base.y;
		}
		return arr;
	}
	
	public final String getDescription() {
		StringBuffer sb = new StringBuffer();
		sb.append(TextResources.getText(46)).append(
			(getLevel() == 0)
			?base.height	:base.values[getLevel() - 1]).append("\n");
		sb.append(TextResources.getText(44)).append(base.width).append("\n");
		sb.append(TextResources.getText(19)).append(base.x).append("\n");
		sb.append(TextResources.getText(20)).append(base.y).append("\n");
		sb.append(TextResources.getText(85)).append(":").append(base.type).append("\n");
		sb.append(TextResources.getText(86)).append(":").append(getLevel()).append("\n");
		
		if(slots != null) {
			sb.append("#990033");
			for(int i = 0; i < slots.length; i++)
			if(slots[i] != null) 
				sb.append(slots[i]).append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * Slot capacity comes from base.type.
	 */
	public final int getMaxSlots() {
		return base.type;
	}
}
