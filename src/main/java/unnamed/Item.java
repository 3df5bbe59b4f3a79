package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Base class for all items.
*/
public abstract class Item
{
	// constants

	private static byte[]	equipTypes = new byte[] { 2, 3, 4, 5, 6 };

	// members
	protected short			itemId = -1;// item id
	/**
	 * Codes 2 to 6 count as equippable. readItem and the shop screen branch on this value.
	 */
	public byte				typeCode = -1;// item type code
	protected String		title = "";	// item name
	private String			description = "";// item description
	/**
	 * Used as the unit price: the shop multiplies it by the quantity bought.
	 */
	public int				price = 0;	// price per unit

	public Item(byte type)
	{
		// Set the item type.
		typeCode = type;
	}

	/**
	 * Categories are the single flags 1, 4, 8 and 16. Any other value, including 2, gets text 32.
	 */
	public final static String getCategoryName(byte category)
	{
		// Return the category name.
		switch (category)
		{
		case 1:
			return TextResources.getText(33);

		case 4:
			return TextResources.getText(35);

		case 8:
			return TextResources.getText(36);

		case 16:
			return TextResources.getText(37);

		default:
			return TextResources.getText(32);
		}
	}

	/** Replace a trailing comma with a period, or append a period.
	@param	sb		The string to modify.
	@return	A reference to sb, or null if sb is empty. */
	public static StringBuffer appendSeparator(StringBuffer sb)
	{
		// Can we append to the description?
		if (sb.length() != 0)
		{
			// Take off the last comma and append a period.
			if (",".equals(String.valueOf(sb.charAt(sb.length() - 1))))
				sb.setCharAt(sb.length() - 1, '.');
			else
				sb.append(".");
		}
		else
			sb = null;

		// Return the new description.
		return sb;
	}

	/**
	 * The links form one directed cycle, 1, 2, 16, 4, 8 and back to 1. A reversed pair such as (2,
	 * 1) returns false.
	 */
	public static boolean isCyclicNeighbor(int a, int b)
	{
		// Return true if a & b are hard-coded to be linked together.
		return (a == 1 && b == 2)
				|| (a == 2 && b == 16)
				|| (a == 16 && b == 4)
				|| (a == 4 && b == 8)
				|| (a == 8 && b == 1);
	}

	/**
	 * 31 is all five flags, 1|2|4|8|16, combined. It shares its text with unknown types.
	 */
	public final static String getStatusName(byte status)
	{
		// Return the type label text.
		switch (status)
		{
		case 1:
			return TextResources.getText(1);

		case 2:
			return TextResources.getText(2);

		case 4:
			return TextResources.getText(3);

		case 8:
			return TextResources.getText(4);

		case 16:
			return TextResources.getText(5);

		case 31:
			return TextResources.getText(6);

		case 32:
			return TextResources.getText(8);

		default:
			return TextResources.getText(6);
		}
	}

	/**
	 * The leading type byte picks the reader, and types 1 and 8 carry only a short object id. An
	 * unknown type returns null without reading the rest of the record.
	 */
	public static Item readItem(DataInputStream dataStream) throws IOException
	{
		// Create the item.
		Item item = null;
		final byte itemType = dataStream.readByte();
		switch (itemType)
		{
		case 1:
		case 8:
			// Create an object.
			item = GameData.loadObjectById(dataStream.readShort());
			break;

		case 2:
			// Create a weapon.
			item = Fighter.read(dataStream);
			break;

		// Types 3 to 6 share one reader, which receives the type byte to tell them apart.
		case 3:
		case 4:
		case 5:
		case 6:
			// Create a piece of armour.
			item = SkillInfo.read(dataStream, itemType);
			break;

		case 9:
			// Create a gem.
			item = ItemEffect.read(dataStream);
			break;

		case 7:
			// Create a skill.
			item = Skill.read(dataStream);
			break;

		default:
			break;
		}

		// Return the item.
		return item;
	}

	public final static String getStatusEffectText(byte status)
	{
		// Return the slot name.
		switch (status)
		{
		case 1:
			return TextResources.getText(50);

		case 2:
			return TextResources.getText(51);

		case 4:
			return TextResources.getText(52);

		case 8:
			return TextResources.getText(53);

		case 16:
			return TextResources.getText(54);

		default:
			return TextResources.getText(32);
		}
	}

	/**
	 * Unlike getCategoryName, element 2 has its own text.
	 */
	public final static String getElementName(byte element)
	{
		// Return the grade name.
		switch (element)
		{
		case 1:
			return TextResources.getText(33);

		case 2:
			return TextResources.getText(34);

		case 4:
			return TextResources.getText(35);

		case 8:
			return TextResources.getText(36);

		case 16:
			return TextResources.getText(37);

		default:
			return TextResources.getText(32);
		}
	}

	public final static String getRankName(byte rank)
	{
		// Return the side name.
		switch (rank)
		{
		case 1:
		default:
			return TextResources.getText(25);

		case 2:
			return TextResources.getText(26);
		}
	}

	public final static String getBuffStatName(byte stat)
	{
		// Return the class name.
		switch (stat)
		{
		case 1:
		default:
			return TextResources.getText(44);

		case 2:
			return TextResources.getText(45);

		case 3:
			return TextResources.getText(46);

		case 4:
			return TextResources.getText(47);

		case 5:
			return TextResources.getText(48);

		case 6:
			return TextResources.getText(49);
		}
	}

	public final static String getTargetName(byte target)
	{
		// Return the kind name.
		switch (target)
		{
		case 1:
		default:
			return TextResources.getText(9);

		case 2:
			return TextResources.getText(12);
		}
	}

	public String getTitle()
	{
		// Return the item title.
		return title;
	}

	public abstract void readBody(DataInputStream dataStream) throws IOException;

	public abstract void writeBody(DataOutputStream dataStream) throws IOException;

	public short getId()
	{
		// Return the item id.
		return itemId;
	}

	/** @return The item description. */
	public String getDescription()
	{
		// Return the description.
		return description;
	}

	/** Read common item details.
	@param	dataStream	The data stream to read from.
	@throws	IOException	If there was a reading error. */
	protected final void readHeader(DataInputStream dataStream) throws IOException
	{
		// Read general item information.
		itemId = dataStream.readShort();
		// The stream order is fixed: a short id, then title and description as length-prefixed
		// modified UTF-8, then a short price. The writer must match this order.
		title = dataStream.readUTF();
		description = dataStream.readUTF();
		// The price is read signed, so it ranges from -32768 to 32767.
		price = dataStream.readShort();
	}

	/** @return True if this item can be worn as equipment.*/
	public final boolean isEquippable()
	{
		// Do we have a list of equippable item type codes?
		if (equipTypes != null)
		{
			// Search the list.
			for (int i = equipTypes.length - 1; i >= 0; i--)
				if (typeCode == equipTypes[i])
					return true;

			return false;
		}
		return false;
	}
}
