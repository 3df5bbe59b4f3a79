/*
 * Weapon item built from a template looked up by id. read rebuilds one from a stream, and
 * writeBody writes it back in the same field order, preceded by a type byte. getAttack,
 * getComboRate and getCritRate add socketed gem bonuses from sumGemBonus to the template's attack
 * for the current level and to the stored rates. getStat exposes those totals by stat index,
 * computeBonuses sets them against another item for comparison, and getDescription builds the
 * player-facing text from the same fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Fighter extends Equipment {

  /**
   * getTitle, getDescription, getAttack, getRequiredLevel and writeBody all dereference this, so
   * it must be set; read returns null rather than a Fighter whose template id is unknown.
   */
  public TerrainType template = null;
  public int comboRate = 0;
  public int critRate = 0;

  protected Fighter() {
    super((byte) 2);
  }

  /**
   * Reads, in order: a short template id, a level byte, a socket-count byte, then for each socket
   * a presence flag followed by the item, and finally the combo and crit bytes. The type byte that
   * writeBody puts first is not read here, so the stream must already be past it.
   */
  public static Fighter read(DataInputStream input) throws IOException {
    TerrainType type = GameData.getWeaponTemplate(input.readShort());
    Fighter fighter = new Fighter();

    fighter.template = type;
    if (type != null) {
      fighter.price = type.price;
    }
    fighter.setLevel(input.readByte());

    byte slotCount = input.readByte();
    // A count of 0 or less leaves sockets unassigned.
    if (slotCount > 0) {
        fighter.sockets = new ItemEffect[slotCount];
        for (int i = 0; i < slotCount; i++) {
          if (input.readBoolean()) {
            // Item.readItem must return an ItemEffect for socket entries, or the cast fails.
            fighter.sockets[i] = (ItemEffect) Item.readItem(input);
          }
        }
    }

    fighter.comboRate = input.readByte();
    fighter.critRate = input.readByte();

    // Every field is read even for an unknown template, so the stream stays aligned for whatever
    // record follows; only then is null returned.
    if (type != null) {
      return fighter;
    }
    return null;
  }

  /**
   * Indexes not listed return 0. Indexes 11 to 15 each add sumGemBonus(17) on top of their own item
   * count.
   */
  @Override
  public final int getStat(int index) {
    int result = 0;
    switch (index) {
      case 0:
        // getAttack already includes sumGemBonus(1), so index 0 counts gem bonus 1 and gem bonus 9
        // together.
        result = sumGemBonus(9) + getAttack();
        break;
      case 1:
        result = sumGemBonus(2) + comboRate;
        break;
      case 2:
        result = sumGemBonus(3) + critRate;
        break;
      case 7:
        result = sumGemBonus(28);
        break;
      case 8:
        result = sumGemBonus(25);
        break;
      case 9:
        result = sumGemBonus(23);
        break;
      case 10:
        result = sumGemBonus(24);
        break;
      case 11:
        result = sumGemBonus(19) + sumGemBonus(17);
        break;
      case 12:
        result = sumGemBonus(22) + sumGemBonus(17);
        break;
      case 13:
        result = sumGemBonus(18) + sumGemBonus(17);
        break;
      case 14:
        result = sumGemBonus(21) + sumGemBonus(17);
        break;
      case 15:
        result = sumGemBonus(20) + sumGemBonus(17);
        break;
      case 16:
        result = sumGemBonus(9);
        break;
      case 17:
        result = sumGemBonus(29);
        break;
      case 18:
        result = sumGemBonus(12);
        break;
      case 19:
        result = sumGemBonus(13);
        break;
      case 20:
        result = sumGemBonus(14);
        break;
      case 21:
        result = sumGemBonus(15);
        break;
      case 22:
        result = sumGemBonus(16);
        break;
    }
    return result;
  }

  @Override
  public final String getTitle() {
    return template.title;
  }

  @Override
  public final void readBody(DataInputStream input) {
  }

  @Override
  public final void writeBody(DataOutputStream output) throws IOException {
    // Same order that read consumes, with typeCode first; changing either side breaks loading of
    // existing saves.
    output.writeByte(typeCode);
    output.writeShort(template.getId());
    output.writeByte(getLevel());
    // With null sockets, the count is written as 0, which read turns back into unassigned sockets.
    if (sockets == null) {
      output.writeByte(0);
    } else {
      output.writeByte(sockets.length);
      for (int i = 0; i < sockets.length; i++) {
        if (sockets[i] != null) {
          output.writeBoolean(true);
          sockets[i].writeBody(output);
        } else {
          output.writeBoolean(false);
        }
      }
    }
    // comboRate and critRate are stored as single bytes, so values outside -128..127 do not survive
    // a save.
    output.writeByte(comboRate);
    output.writeByte(critRate);
  }

  @Override
  public final int[] computeBonuses(Equipment equipment) {
    // Returns three (stat index, value) pairs using indexes 0, 1 and 2, the same as getStat's
    // first three cases. Against an item of the same type the values are differences: for example,
    // attack 30 against an equipped 25 gives result[1] = 5. Against null or another type, they are
    // this item's own totals.
    int[] result = new int[6];
    // The cast below relies on a matching typeCode meaning the other item is a Fighter.
    if (equipment != null && equipment.typeCode == typeCode) {
      result[0] = 0;
      result[1] = getAttack() - ((Fighter)equipment).getAttack();
      result[2] = 1;
      result[3] = getComboRate() - ((Fighter)equipment).getComboRate();
      result[4] = 2;
      result[5] = getCritRate() - ((Fighter)equipment).getCritRate();
    } else {
      result[0] = 0;
      result[1] = getAttack();
      result[2] = 1;
      result[3] = getComboRate();
      result[4] = 2;
      result[5] = getCritRate();
    }
    return result;
  }

  @Override
  public final String getDescription() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(TextResources.getText(45));
    buffer.append(":");
    // The description shows the template attack for the level without gem bonuses, and combo and
    // crit as raw fields, so it can differ from getAttack and getComboRate.
    if (getLevel() == 0) {
      buffer.append(template.baseAttack);
    } else {
      buffer.append(template.upgradeAttack[getLevel() - 1]);
    }
    buffer.append("\n");

    buffer.append(TextResources.getText(64));
    buffer.append(":");
    buffer.append(Item.getCategoryName(template.classId));
    buffer.append("\n");

    buffer.append(TextResources.getText(56));
    buffer.append(TextResources.getText(55));
    buffer.append(":");
    buffer.append(comboRate);
    buffer.append("\n");

    buffer.append(TextResources.getText(57));
    buffer.append(TextResources.getText(55));
    buffer.append(":");
    buffer.append(critRate);
    buffer.append("\n");

    buffer.append(TextResources.getText(85));
    buffer.append(":");
    buffer.append(template.requiredLevel);
    buffer.append("\n");

    buffer.append(TextResources.getText(86));
    buffer.append(":");
    buffer.append(getLevel());
    buffer.append("\n");

    if (sockets != null) {
      // Socket lines sit between a "#990033" marker and a closing "#", the same pair TitleScreen
      // puts around the chosen slot name.
      buffer.append("#990033");
      for (int i = 0; i < sockets.length; i++) {
        if (sockets[i] != null) {
          buffer.append(sockets[i]);
          buffer.append("\n");
        }
      }
      buffer.append("#");
    }

    return buffer.toString();
  }

  /**
   * Level 0 uses template.baseAttack as the base, and level n uses upgradeAttack[n-1], so level 2
   * reads upgradeAttack[1]. Item bonuses are added on top.
   */
  public final int getAttack() {
    int base = 0;
    if (getLevel() == 0) {
      base = template.baseAttack;
    } else {
      base = template.upgradeAttack[getLevel() - 1];
    }
    return base + sumGemBonus(1);
  }

  public final int getComboRate() {
    return comboRate + sumGemBonus(2);
  }

  public final int getCritRate() {
    return critRate + sumGemBonus(3);
  }

  @Override
  public final int getRequiredLevel() {
    return template.requiredLevel;
  }
}
