/*
 * Describes an item template that yields Fighter objects. readBody parses its stats after the
 * shared Item header; generate and generateScaled then build a Fighter whose combo and crit rates
 * fall within the template's ranges and whose price is copied from it. generate draws the rates at
 * random and applies upgrades, while generateScaled places them by tenths. toString lists the
 * title with base attack, then crit and combo ranges and the required level, one per line.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TerrainType extends Item {
   public short baseAttack = 0;
   public byte classId = 0;
   public int requiredLevel = 0;
   private int comboMin = 0;
   private int comboMax = 0;
   private int critMin = 0;
   private int critMax = 0;
   public int[] upgradeAttack = null;

   public TerrainType() {
      super((byte)10);
   }

   /**
    * Draws both stats at random within their ranges, then levels the fighter upgrades times.
    */
   public final Fighter generate(int upgrades) {
      Fighter fighter;
      (fighter = new Fighter()).template = this;
      fighter.comboRate = GraphicsUtil.randomInRange(this.comboMin, this.comboMax);
      fighter.critRate = GraphicsUtil.randomInRange(this.critMin, this.critMax);
      fighter.price = this.price;

      for(int i = 0; i < upgrades; ++i) {
         // Upgrades are applied to the new fighter one after another; 0 or a negative count leaves
         // it at base.
         fighter.upgrade();
      }

      return fighter;
   }

   // values are placed within their ranges in tenths
   public final Fighter generateScaled(int upgrades, int comboTenths, int critTenths) {
      Fighter fighter;
      (fighter = new Fighter()).template = this;
      // The range order does not matter. With min 4, max 14 and comboTenths 3, the stat is
      // 4 + 10 * 3 / 10 = 7.
      fighter.comboRate = Math.min(this.comboMin, this.comboMax) + Math.abs(this.comboMax - this.comboMin) * comboTenths / 10;
      // comboTenths 0 gives the lower bound and 10 the upper; the crit rate is placed the same
      // way.
      fighter.critRate = Math.min(this.critMin, this.critMax) + Math.abs(this.critMax - this.critMin) * critTenths / 10;
      fighter.price = this.price;
      return fighter;
   }

   @Override
   public final void readBody(DataInputStream input) throws IOException {
      // After the header come a signed byte level, a short attack, a byte class, four range bytes
      // (combo min and max, crit min and max) and five shorts for upgradeAttack; the data must
      // follow this order exactly.
      super.readHeader(input);
      this.requiredLevel = input.readByte();
      this.baseAttack = input.readShort();
      this.classId = input.readByte();
      this.comboMin = input.readByte();
      this.comboMax = input.readByte();
      this.critMin = input.readByte();
      this.critMax = input.readByte();
      this.upgradeAttack = new int[5];

      for(int i = 0; i < this.upgradeAttack.length; ++i) {
         this.upgradeAttack[i] = input.readShort();
      }

   }

   @Override
   public final void writeBody(DataOutputStream output) {
   }

   @Override
   public final String toString() {
      String withAttack = (new StringBuffer()).append(this.title).append(",").append(TextResources.getText(45)).append(this.baseAttack).toString();
      // The crit range is listed before the combo range.
      String withCrit = (new StringBuffer()).append(withAttack).append("\n").append(TextResources.getText(57)).append("(").append(this.critMin).append(" - ").append(this.critMax).append(")").toString();
      String withCombo = (new StringBuffer()).append(withCrit).append("\n").append(TextResources.getText(56)).append("(").append(this.comboMin).append(" - ").append(this.comboMax).append(")").toString();
      return (new StringBuffer()).append(withCombo).append("\n").append(TextResources.getText(85)).append(":").append(this.requiredLevel).toString();
   }
}
