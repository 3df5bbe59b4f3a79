/*
 * Runs the paid shop and owns the persistent purchase state behind it. purchaseIndex (shop rows)
 * and purchase (script checkpoints) both show the prompt, ask for confirmation and only then call
 * Billing.pay. Goods are granted only after a paid answer. Perks live as bits in perks and
 * checkpoints as bits in owned; applyPerks copies the perk bits into the public booleans that
 * other code reads. loadState must run before those booleans mean anything, and save writes the
 * 37-byte record that loadState expects back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The shop of paid goods (map, right soft key) and the purchase state it keeps: rows 0-2 sell
 * skill points, upgrade stones (item 700) and coins, rows 3-9 permanent perks; the scripts'
 * purchase checkpoints are kept by id. Payment goes through Billing, and nothing is granted
 * unless it answers paid. Perks and checkpoints persist in the RMS store "purchase".
 */
public final class PurchaseScreen extends Panel
{
	/** Row texts, also the descriptions of the buy rows of SkillPage (0) and InventoryScreen (2). */
	public static String[] itemNames = {
		"每位队员获得100修炼点", "获得10个强化石", "获得10000金币",
		"升级时各项属性再加1", "可以打开封印宝箱", "战斗掉落几率加倍", "战斗金币奖励不减半",
		"战斗经验奖励不减半", "全灭后继续战斗", "按住0键开关野外遇敌" };

	// Perks, one per row 3-9, tested by hasFlag(row); row 4 opens the sealed chests, row 8 revives.
	private static final int BONUS = 3, DROPS = 5, COINS = 6, EXPERIENCE = 7, SWITCH = 9;

	public static boolean bonusMode = false;  // +1 to every stat per level
	public static boolean hardMode = false;   // double drop chance
	public static boolean noPenalty = false;  // battle coins not halved
	public static boolean doubleGold = false; // battle experience not halved
	/** True once a script checkpoint was bought; it opens the sealed chests as well. */
	public static boolean unlocked = false;

	private static int perks = 0;                  // bit r: perk row r bought
	private static byte[] owned = new byte[32];    // bit id: checkpoint id (0-255) bought
	/**
	 * Time of the previous toggleSetting call, which toggleSetting uses to tell a fresh press from
	 * a held key.
	 */
	private static long lastToggleCall = 0L;

	private MenuList menu = new MenuList();

	public PurchaseScreen()
	{
		super(TextResources.getText(72));
	}

	@Override
	public final void layout()
	{
		// A 3-pixel inset on each side, hence the width and height minus 6.
		menu.x = 3;
		menu.y = 3;
		menu.width = width - 6;
		menu.height = height - 6;
		// Menu row i is itemNames[i], and the selected index is passed straight to purchaseIndex.
		for (int i = 0; i < itemNames.length; i++)
		{
			menu.add(itemNames[i], null);
		}
		addChild(menu);
	}

	@Override
	public final void paint(Graphics g, int x, int y)
	{
		super.paintChildren(g, x, y);
	}

	@Override
	public final boolean handleKey(int keyCode, int ga)
	{
		// '2' and '8' move the selection and '5' tries to buy the selected row. Every key returns
		// false.
		switch (keyCode)
		{
		case '2':
			menu.selectPrevious();
			break;
		case '5':
			purchaseIndex(menu.getSelectedIndex());
			break;
		case '8':
			menu.selectNext();
			break;
		}
		return false;
	}

	@Override
	public final void onShow() {}

	@Override
	public final void onExit() {}

	/** Asks the player to buy row i; true only when Billing answered paid and the goods were granted. */
	public static boolean purchaseIndex(int i)
	{
		// Rows 0 to 2 can be bought any number of times. A perk row already owned is refused at
		// once, with no prompt: with bit 5 set, row 5 returns false.
		if (i < 0 || i >= itemNames.length || (i > 2 && hasFlag(i)))
		{
			return false;
		}
		// The -1 delay keeps the prompt up until a key is pressed; the yes/no choice follows.
		new MessageBox(itemNames[i], -1L).run();
		if (!ChoiceDialog.confirm(true))
		{
			return false;
		}
		// The row index itself is the billing code, 0 to 9.
		if (!Billing.pay(i, itemNames[i]))
		{
			new MessageBox("购买失败", 2000L).run();
			return false;
		}
		new MessageBox(TextResources.getText(182), 2000L).run();
		if (i == 0)
		{
			// Each party member gets 100 through addExperience. A null units array grants nothing
			// but still counts as a purchase.
			Character[] units = MapScreen.instance.units;
			for (int u = 0; units != null && u < units.length; u++)
			{
				units[u].addExperience(100);
			}
		}
		else if (i == 1)
		{
			// This row returns whatever the add reports: true only when addItemById gives 0. Rows
			// 0 to 2 change game state but never write the "purchase" record.
			return MapScreen.instance.addItemById(700, 10) == 0;
		}
		else if (i == 2)
		{
			MapScreen.instance.addCoins(10000);
		}
		else
		{
			// Row 7, for example, sets bit 128, then the booleans are refreshed and the record is
			// saved.
			perks |= 1 << i;
			applyPerks();
			save();
		}
		return true;
	}

	public static boolean hasFlag(int perk)
	{
		return (perks & (1 << perk)) != 0;
	}

	public static boolean isPurchased(int id)
	{
		// The id is folded to 0 to 255. Byte id>>3 holds bit id&7, so id 13 is bit 5 of byte 1,
		// and ids 13 and 269 share that bit.
		return (owned[(id & 0xFF) >> 3] & (1 << (id & 7))) != 0;
	}

	/** Asks the player to buy checkpoint id with the script's prompt; true only when Billing answered paid. */
	public static boolean purchase(String prompt, int id)
	{
		new MessageBox(prompt, -1L).run();
		// Declining short-circuits before payment. The 100 offset keeps checkpoint codes (100 to
		// 355) apart from the row codes. This method does not record anything; markPurchased sets
		// the bit and save persists it.
		return ChoiceDialog.confirm(true) && Billing.pay(100 + (id & 0xFF), prompt);
	}

	public static void markPurchased(int id)
	{
		owned[(id & 0xFF) >> 3] |= (byte)(1 << (id & 7));
		unlocked = true;
	}

	/** Writes perks, checkpoints and the encounter switch: int perks, 32 bytes of ids, boolean. */
	public static void save()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The write order is int, 32 bytes, boolean, and loadState reads in this same order.
			out.writeInt(perks);
			out.write(owned);
			out.writeBoolean(GameData.soundEnabled);
			GraphicsUtil.saveRecord("purchase", bytes.toByteArray());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/** Reads what save wrote; a missing or short record leaves everything unbought. */
	public static void loadState()
	{
		byte[] data = GraphicsUtil.loadRecord("purchase");
		perks = 0;
		owned = new byte[32];
		// 37 = 4 bytes for the int + 32 id bytes + 1 for the boolean. Any other length keeps the
		// cleared defaults.
		if (data != null && data.length == 37)
		{
			try
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				perks = in.readInt();
				in.readFully(owned);
				// The stored switch is restored only while perk 9 is owned; without it, it is read
				// as false.
				GameData.soundEnabled = in.readBoolean() && hasFlag(SWITCH);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// unlocked is rebuilt from the bits, so any bought checkpoint sets it again after a
		// reload.
		unlocked = false;
		for (int i = 0; i < owned.length; i++)
		{
			unlocked |= owned[i] != 0;
		}
		// Runs on every path, so the perk booleans are reset to false even when no record exists.
		applyPerks();
	}

	/**
	 * Called on every frame while '0' is held on the map; only the first frame of a press (no call
	 * in the last 200 ms) switches the skipping of proximity battles, and only with perk 9.
	 */
	public static void toggleSetting()
	{
		long now = System.currentTimeMillis();
		// Each call refreshes the timestamp, so a key held at 50 ms frames never gets past 200 ms.
		// Only a press that follows more than 200 ms with no call toggles the switch.
		boolean pressed = now - lastToggleCall > 200L;
		lastToggleCall = now;
		if (pressed && hasFlag(SWITCH))
		{
			GameData.soundEnabled = !GameData.soundEnabled;
			save();
		}
	}

	private static void applyPerks()
	{
		bonusMode = hasFlag(BONUS);
		hardMode = hasFlag(DROPS);
		noPenalty = hasFlag(COINS);
		doubleGold = hasFlag(EXPERIENCE);
	}
}
