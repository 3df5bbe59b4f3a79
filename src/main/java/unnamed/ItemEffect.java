/*
 * Represents an item instance that pairs a type-13 template (RangeEffect) with an amount, stored
 * under type code 9. read builds it from a template id and an amount, and writeBody writes the
 * type byte, that id and the amount. The title, id and price come from the template.
 * getDescription picks its text by the template's tier, inserting the amount for most tiers.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ItemEffect extends Item {

    /**
     * The 24 tier values in index order. Values 4 to 8 are absent, so they get -1 from
     * indexOfTier.
     */
    public static byte[] tierTable = new byte[]{
            1, 2, 3, 9, 10,
            11, 12, 13, 14, 15,
            16, 17, 18, 19, 20,
            21, 22, 23, 24, 25,
            26, 27, 28, 29
    };

    /**
     * The template this instance is based on. getTitle, getId, writeBody, getDescription and
     * toString all dereference it, and read returns null rather than an instance without one.
     */
    public RangeEffect item = null;

    /**
     * Written as a short, so only values from -32768 to 32767 survive a write and read.
     */
    public int amount = 0;

    /**
     * Type code 9 marks this kind in writeBody's output. Instances are made by read.
     */
    protected ItemEffect() {
        super((byte) 9);
    }

    /**
     * This is a linear search. indexOfTier(9) is 3, and indexOfTier(4) is -1.
     */
    public static int indexOfTier(int tier) {
        for (int i = 0; i < tierTable.length; ++i) {
            if (tierTable[i] == tier) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Reads the id short and then the amount short, matching writeBody after its type byte, so the
     * caller must consume the type byte first. The price is taken from the base item.
     */
    public static ItemEffect read(DataInputStream stream) throws IOException {
        // The amount short is read whether or not the template is found, so a missing template
        // still consumes four bytes and the next record stays aligned.
        RangeEffect item = GameData.getGemTemplate(stream.readShort());
        int amount = stream.readShort();

        ItemEffect result = new ItemEffect();

        result.item = item;
        result.amount = amount;
        if (item != null) result.price = item.price;

        return (item == null) ? null : result;
    }

    @Override
    public final String getTitle() {
        return item.title;
    }

    /**
     * Nothing is read here, because read sets every field itself.
     */
    @Override
    public final void readBody(DataInputStream stream) {
    }

    @Override
    public final void writeBody(DataOutputStream stream) throws IOException {
        // The type byte is written here, but read expects the caller to have consumed it already.
        stream.writeByte(typeCode);
        // Only the template id is stored. The template's data is fetched again through
        // getGemTemplate when the record is read.
        stream.writeShort(item.itemId);
        stream.writeShort(amount);
    }

    @Override
    public final short getId() {
        // An instance reports its template's id, so two instances with different amounts share one
        // id.
        return item.itemId;
    }

    @Override
    public final String getDescription() {
        // Most tiers put text, then text 23, then the amount, then text 21 or 22. Tiers 12 to 16
        // append four fixed texts with no amount. Every case ends with a comma. A tier missing
        // from the switch gets only the separator.
        StringBuffer description = new StringBuffer();

        switch (item.tier) {
            // Tier 1 takes the single-text form ending with text 21. Tiers 10, 11, 17 and 23 to 28
            // follow the same form with their own first text.
            case 1: {
                description.append(TextResources.getText(45));
                description.append(TextResources.getText(23));
                description.append(amount);
                description.append(TextResources.getText(21));

                description.append(",");

                break;
            }

            // Tiers 2, 3 and 9 put text 55 between their own text and text 23, and close with text
            // 22 instead of 21.
            case 2: {
                description.append(TextResources.getText(56));
                description.append(TextResources.getText(55));
                description.append(TextResources.getText(23));
                description.append(amount);
                description.append(TextResources.getText(22));

                description.append(",");

                break;
            }

            case 3: {
                description.append(TextResources.getText(57));
                description.append(TextResources.getText(55));
                description.append(TextResources.getText(23));
                description.append(amount);
                description.append(TextResources.getText(22));

                description.append(",");

                break;
            }

            // Same three-part pattern as tiers 2 and 3, only the first text differs.
            case 9: {
                description.append(TextResources.getText(59));
                description.append(TextResources.getText(55));
                description.append(TextResources.getText(23));
                description.append(amount);
                description.append(TextResources.getText(22));

                description.append(",");

                break;
            }

            case 10: {
                description.append(TextResources.getText(44));
                description.append(TextResources.getText(23));
                description.append(amount);
                description.append(TextResources.getText(21));

                description.append(",");

                break;
            }

            case 11: {
                description.append(TextResources.getText(46));
                description.append(TextResources.getText(23));
                description.append(amount);
                description.append(TextResources.getText(21));

                description.append(",");

                break;
            }

            // Tiers 12 to 16 share texts 60, 61 and 62 and differ only in the second text: 3, 2,
            // 5, 1 and 4 for tiers 12 to 16.
            case 14: {
                description.append(TextResources.getText(60));
                description.append(TextResources.getText(5));
                description.append(TextResources.getText(61));
                description.append(TextResources.getText(62));
                description.append(",");

                break;
            }

            case 13: {
                description.append(TextResources.getText(60));
                description.append(TextResources.getText(2));
                description.append(TextResources.getText(61));
                description.append(TextResources.getText(62));
                description.append(",");

                break;
            }

            case 12: {
                description.append(TextResources.getText(60));
                description.append(TextResources.getText(3));
                description.append(TextResources.getText(61));
                description.append(TextResources.getText(62));
                description.append(",");

                break;
            }

            case 15: {
                description.append(TextResources.getText(60));
                description.append(TextResources.getText(1));
                description.append(TextResources.getText(61));
                description.append(TextResources.getText(62));
                description.append(",");

                break;
            }

            // Tier 16 is the last fixed-text case. After it, every tier shows the amount again.
            case 16: {
                description.append(TextResources.getText(60));
                description.append(TextResources.getText(4));
                description.append(TextResources.getText(61));
                description.append(TextResources.getText(62));
                description.append(",");

                break;
            }

            case 17: {
                description.append(TextResources.getText(63));
                description.append(TextResources.getText(23));
                description.append(amount);
                description.append(TextResources.getText(21));

                description.append(",");

                break;
            }

            // Tiers 18 to 22 each place text 64 after their own text. With amount 5, tier 18
            // yields text 33, text 64, text 23, "5", text 21 and a comma.
            case 18: {
                description.append(TextResources.getText(33));
                description.append(TextResources.getText(64));
                description.append(TextResources.getText(23));
                description.append(amount);
                description.append(TextResources.getText(21));

                description.append(",");

                break;
            }

            case 19: {
                description.append(TextResources.getText(34));
                description.append(TextResources.getText(64));
                description.append(TextResources.getText(23));
                description.append(amount);
                description.append(TextResources.getText(21));

                description.append(",");

                break;
            }

            case 20: {
                description.append(TextResources.getText(35));
                description.append(TextResources.getText(64));
                description.append(TextResources.getText(23));
                description.append(amount);
                description.append(TextResources.getText(21));

                description.append(",");

                break;
            }

            case 21: {
                description.append(TextResources.getText(36));
                description.append(TextResources.getText(64));
                description.append(TextResources.getText(23));
                description.append(amount);
                description.append(TextResources.getText(21));

                description.append(",");

                break;
            }

            case 22: {
                description.append(TextResources.getText(37));
                description.append(TextResources.getText(64));
                description.append(TextResources.getText(23));
                description.append(amount);
                description.append(TextResources.getText(21));

                description.append(",");

                break;
            }

            // Tiers 23 to 25 go back to the single-text form with text 21.
            case 23: {
                description.append(TextResources.getText(65));
                description.append(TextResources.getText(23));
                description.append(amount);
                description.append(TextResources.getText(21));

                description.append(",");

                break;
            }

            case 24: {
                description.append(TextResources.getText(66));
                description.append(TextResources.getText(23));
                description.append(amount);
                description.append(TextResources.getText(21));

                description.append(",");

                break;
            }

            case 25: {
                description.append(TextResources.getText(67));
                description.append(TextResources.getText(23));
                description.append(amount);
                description.append(TextResources.getText(21));

                description.append(",");

                break;
            }

            // Tiers 26 and 27 use texts 19 and 20 as their first text and otherwise match tier 1.
            case 26: {
                description.append(TextResources.getText(19));
                description.append(TextResources.getText(23));
                description.append(amount);
                description.append(TextResources.getText(21));

                description.append(",");

                break;
            }

            case 27: {
                description.append(TextResources.getText(20));
                description.append(TextResources.getText(23));
                description.append(amount);
                description.append(TextResources.getText(21));

                description.append(",");

                break;
            }

            case 28: {
                description.append(TextResources.getText(68));
                description.append(TextResources.getText(23));
                description.append(amount);
                description.append(TextResources.getText(21));

                description.append(",");

                break;
            }

            // Tier 29 is the only single-text case that closes with text 22.
            case 29: {
                description.append(TextResources.getText(58));
                description.append(TextResources.getText(23));
                description.append(amount);
                description.append(TextResources.getText(22));

                description.append(",");

                break;
            }
        }

        // appendSeparator runs after every tier, including tiers outside the switch.
        appendSeparator(description);

        return description.toString();
    }

    @Override
    public final String toString() {
        // The amount follows "(+" as stored, so title "Gem" gives "Gem(+3)" for 3 and "Gem(+-2)"
        // for -2.
        return new StringBuffer().append(item.title).append("(+").append(amount).append(")").toString();
    }
}
