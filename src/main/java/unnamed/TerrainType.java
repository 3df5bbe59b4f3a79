package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A class-10 item that builds Fighters with stats drawn from two ranges.
 */
public final class TerrainType extends Item {
   public short id = 0;
   public byte variant = 0;
   public int weight = 0;
   private int minX = 0;
   private int maxX = 0;
   private int minY = 0;
   private int maxY = 0;
   public int[] params = null;

   public TerrainType() {
      super((byte)10);
   }

   /**
    * Draws both stats at random within their ranges, then levels the fighter var1 times.
    */
   public final Fighter generate(int var1) {
      Fighter var2;
      (var2 = new Fighter()).type = this;
      var2.valueA = GraphicsUtil.randomInRange(this.minX, this.maxX);
      var2.valueB = GraphicsUtil.randomInRange(this.minY, this.maxY);
      var2.count = this.count;

      for(int var3 = 0; var3 < var1; ++var3) {
         var2.addSlot();
      }

      return var2;
   }

   // values are placed within their ranges in tenths
   public final Fighter generateScaled(int var1, int var2, int var3) {
      Fighter var4;
      (var4 = new Fighter()).type = this;
      // The range order does not matter. With min 4, max 14 and var2 3, the stat is 4 + 10 * 3 /
      // 10 = 7.
      var4.valueA = Math.min(this.minX, this.maxX) + Math.abs(this.maxX - this.minX) * var2 / 10;
      var4.valueB = Math.min(this.minY, this.maxY) + Math.abs(this.maxY - this.minY) * var3 / 10;
      var4.count = this.count;
      return var4;
   }

   @Override
   public final void readBody(DataInputStream var1) throws IOException {
      // Fields must be read in exactly this order after the shared header. Single bytes are
      // signed, -128..127.
      super.readHeader(var1);
      this.weight = var1.readByte();
      this.id = var1.readShort();
      this.variant = var1.readByte();
      this.minX = var1.readByte();
      this.maxX = var1.readByte();
      this.minY = var1.readByte();
      this.maxY = var1.readByte();
      this.params = new int[5];

      for(int var2 = 0; var2 < this.params.length; ++var2) {
         this.params[var2] = var1.readShort();
      }

   }

   @Override
   public final void writeBody(DataOutputStream var1) {
   }

   @Override
   public final String toString() {
      String var1 = this.title;
      String var2 = (new StringBuffer()).append(var1).append(",").append(TextResources.getText(45)).append(this.id).toString();
      // The Y range is listed before the X range.
      String var3 = (new StringBuffer()).append(var2).append("\n").append(TextResources.getText(57)).append("(").append(this.minY).append(" - ").append(this.maxY).append(")").toString();
      String var4 = (new StringBuffer()).append(var3).append("\n").append(TextResources.getText(56)).append("(").append(this.minX).append(" - ").append(this.maxX).append(")").toString();
      return (new StringBuffer()).append(var4).append("\n").append(TextResources.getText(85)).append(":").append(this.weight).toString();
   }
}
