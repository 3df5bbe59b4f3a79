/*
 * Item subtype 13 whose effect amount lies between two bounds, read with a tier and weight after
 * the common header. interpolate maps a 0-10 step onto the range and rollRange picks a random
 * amount; both return a new ItemEffect carrying this item and its price.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RangeEffect extends Item {

	public byte tier = -1;
	private short minValue = 0;
	private short maxValue = 0;
	
	public int weight = 3;

	public RangeEffect() {
		super((byte) 13);
	}

	public final ItemEffect interpolate(int val) {

		// Integer math: min 4, max 14, val 5 gives 4 + 10*5/10 = 9, and Math.min with Math.abs
		// give the same result if the bounds were read reversed.
		int actualVal = Math.min(minValue, maxValue) + Math.abs(maxValue - minValue) * val / 10;

		ItemEffect effect = new ItemEffect();
		effect.item = this;
		effect.amount = actualVal;
		effect.price = price;
		return effect;
	}

	// reads this item from specified stream
	@Override
	public final void readBody(DataInputStream in) throws IOException {
		super.readHeader(in);

		tier = in.readByte();
		
		weight = in.readByte();
		minValue = in.readShort();
		maxValue = in.readShort();
	}

	@Override
	public final void writeBody(DataOutputStream out) {

	}

	// creates a random value within min and max
	public final ItemEffect rollRange() {
		int randomVal = GraphicsUtil.randomInRange(minValue, maxValue);

		ItemEffect effect = new ItemEffect();
		effect.item = this;
		effect.amount = randomVal;
		effect.price = price;
		return effect;
	}

	@Override
    public final String toString() {
        return title + ", (" + minValue + " - " + maxValue + ")";
    }
}
