/*
 * A save-game snapshot that converts to and from one binary stream. toBytes writes, and read must
 * consume, the fields in one fixed order: header, map chunks, inventory slots, flags, units, story
 * recap, then the trailing fields. The count fields use different widths. Chunk and slot counts
 * are single bytes read unsigned (0 to 255), the flag count is a short, and the unit and recap
 * counts are signed bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SaveData {
	public int tileX = 0;
	public int mapId = 0;
	public int tileY = 0;
	public int facing = 2;
	public String mapName = "";
	public String savedAt = "";
	public int coins = 0;
	public byte[][] chunkData = null;
	public byte[] flags = null;
	public Character[] units = null;
	public Slot[] slots = null;
	public ScriptCommand[] storyRecap = null;
	public boolean partyFollows = true;
	public int rerollA = 0, rerollB = 0, rerollC = 0;
	public boolean gameCleared = false;
	public short achievementPoints = 0;
	

	public static SaveData read(DataInputStream in) {
		SaveData data = new SaveData();
		try {
			data.mapId = in.readInt();
			data.mapName = in.readUTF();
			data.savedAt = in.readUTF();
			data.tileX = in.readInt();
			data.tileY = in.readInt();
			data.facing = in.readByte();
			data.coins = in.readInt();
			// The stored byte becomes a count of 0 to 255, matching the single byte written by
			// writeChunks.
			int count = GraphicsUtil.toUnsignedByte(in.readByte());
			data.chunkData = new byte[count][];
			for(int i = 0; i < count; i++) {
				int size = in.readInt();
				data.chunkData[i] = new byte[size];
				in.read(data.chunkData[i]);
			}
			count = GraphicsUtil.toUnsignedByte(in.readByte());
			data.slots = new Slot[count];
			for(int i = 0; i < data.slots.length; i++) {
				boolean present = in.readBoolean();
				if(present) {
					data.slots[i] = new Slot();
					data.slots[i].count = GraphicsUtil.toUnsignedByte(in.readByte());
					data.slots[i].item = Item.readItem(in);
					// An item id the game data no longer knows reads as an empty slot.
					if(data.slots[i].item == null) data.slots[i] = null;
				}
			}
			
			count = in.readShort();
			data.flags = new byte[count];

			for(int i = 0; i < data.flags.length; i++)
				data.flags[i] = in.readByte();
			
			// A signed byte; zero leaves units null, which writeUnits writes as 0 again.
			count = in.readByte();
			if(count > 0) {
				data.units = new Character[count];
				for(int i = 0; i < data.units.length; i++) {
					data.units[i] = new Character();
					data.units[i].deserialize(in);
				}
			}
			
			// Both a null and an empty story recap are written as 0, and both read back as null.
			count = in.readByte();
			if(count > 0) {
				data.storyRecap = new ScriptCommand[count];
				for(int i = 0; i < data.storyRecap.length; i++) {
					data.storyRecap[i] = ScriptCommand.read(in, null);
				}
			}

			data.partyFollows = in.readBoolean();
			// The reroll values are stored as single bytes and read back sign-extended, so they
			// round-trip only within -128 to 127.
			data.rerollA = in.readByte();
			data.rerollB = in.readByte();
			data.rerollC = in.readByte();
			data.gameCleared = in.readBoolean();
			data.achievementPoints = in.readShort();
		} catch(Exception ex) {
			// Any failure, including a truncated stream, yields null rather than a partly filled
			// SaveData.
			ex.printStackTrace();
			data = null;
		}
		return data;
	}
	
	/**
	 * Writes the story recap as a count byte followed by each command's own bytes.
	 */
	private void writeItems(DataOutputStream out) throws IOException {
		if(storyRecap == null || storyRecap.length == 0) {
			out.writeByte(0);
		} else {
			out.writeByte(storyRecap.length);
			for(int i = 0; i < storyRecap.length; i++)
				out.write(storyRecap[i].toBytes());
		}
	}
	
	/**
	 * The units' serialized bytes go back to back, so each Character.deserialize in read must
	 * consume exactly what serialize produced.
	 */
	private void writeUnits(DataOutputStream out) throws IOException {
		out.writeByte(units == null ? 0 : units.length);
		for(int i = 0; units != null && i < units.length; i++)
			out.write(units[i].serialize());
	}
	
	private void writeFlags(DataOutputStream out) throws IOException {
		// flags must be non-null here, and its length must fit in a short.
		out.writeShort(flags.length);
		for(int i = 0; i < flags.length; i++)
			out.writeByte(flags[i]);
	}

	private void writeChunks(DataOutputStream out) throws IOException {
		out.writeByte(GraphicsUtil.toSignedByte(chunkData.length));
		for(int i = 0; i < chunkData.length; i++) {
			out.writeInt(chunkData[i].length);
			out.write(chunkData[i]);
		}
	}

	private void writeSlots(DataOutputStream out) throws IOException {
		out.writeByte(GraphicsUtil.toSignedByte(slots.length));
		for(int i = 0; i < slots.length; i++) {
			Slot slot = slots[i];
			// A null slot is written as false. read writes a slot whose item no longer resolves
			// back to null as well.
			if(slot == null) out.writeBoolean(false);
			else {
				out.writeBoolean(true);
				out.writeByte(GraphicsUtil.toSignedByte(slot.count));
				// Each item writes its own body, which Item.readItem must parse back in the same
				// layout.
				slot.item.writeBody(out);
			}
		}
	}

	
	/**
	 * Returns null when writing fails; the order of calls must mirror read exactly.
	 */
	public byte[] toBytes() {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bOut);
		try {
			out.writeInt(mapId);
			out.writeUTF(mapName);
			out.writeUTF(savedAt);
			out.writeInt(tileX);
			out.writeInt(tileY);
			out.writeByte(facing);
			out.writeInt(coins);
			writeChunks(out);
			writeSlots(out);
			writeFlags(out);
			writeUnits(out);
			writeItems(out);
			out.writeBoolean(partyFollows);
			out.writeByte(rerollA);
			out.writeByte(rerollB);
			out.writeByte(rerollC);
			out.writeBoolean(gameCleared);
			out.writeShort(achievementPoints);
			return bOut.toByteArray();
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			GraphicsUtil.closeQuietly(bOut);
			GraphicsUtil.closeQuietly(out);
		}
		return null;
	}
	
	
}
