package unnamed;

public abstract class Equipment extends Item {
    private int level = 0;
    public ItemEffect[] sockets = null;

    public Equipment(byte type) {
        super(type);
    }

    public abstract int[] computeBonuses(Equipment oldItem);

    public abstract int getRequiredLevel();

    public abstract int getStat(int statIndex);

    /**
     * Codes: -6 means no effect, -7 means a bad slot, -8 means the level does not fit this type,
     * -9 means an effect with the same tier is already fitted, and -3 means a full bag cannot take
     * the old occupant back. weight 1 fits only type 2, and weight 2 fits any type except 2.
     */
    public final int placeItem(ItemEffect effect, int slotIndex) {
        int result;
        if (effect == null) {
            result = -6;
        } else if (sockets == null || slotIndex < 0 || slotIndex >= sockets.length) {
            result = -7;
        } else if ((effect.item.weight != 1 || typeCode == 2)
            && (effect.item.weight != 2 || typeCode != 2)) {
            for (int i = 0; i < sockets.length; i++) {
                // The target slot is included in the scan, so replacing an effect with one of the
                // same tier is refused.
                if (sockets[i] != null && sockets[i].item.tier == effect.item.tier) {
                    return -9;
                }
            }
            // One unit is taken from the inventory first. The old occupant is then handed back by
            // removeItem; when the bag is full it stays, the unit goes back and -3 is returned.
            MapScreen.instance.removeItemCount(effect, 1);
            if (removeItem(slotIndex) != 0 && sockets[slotIndex] != null) {
                MapScreen.instance.addItem(effect, 1);
                return -3;
            }
            sockets[slotIndex] = effect;
            result = 0;
        } else {
            result = -8;
        }
        return result;
    }

    /**
     * Needs sockets to be non-null. Returns -3 when the bag is full.
     */
    public final int removeItem(int slotIndex) {
        int result;
        if (slotIndex < 0 || slotIndex >= sockets.length) {
            result = -7;
        } else if (MapScreen.instance.isFull()) {
            result = -3;
        } else {
            if (sockets[slotIndex] != null) {
                MapScreen.instance.addItem(sockets[slotIndex], 1);
            }
            sockets[slotIndex] = null;
            result = 0;
        }
        return result;
    }

    public final void setLevel(int newLevel) {
        level = newLevel;
    }

    /**
     * Sums amounts over all sockets with this tier, and gives 0 when there are no sockets.
     */
    public final int sumGemBonus(int tier) {
        int result;
        if (sockets == null) {
            result = 0;
        } else {
            result = 0;
            int i = sockets.length - 1;
            do {
                if (i < 0) break;
                if (sockets[i] != null && sockets[i].item.tier == tier) {
                    result += sockets[i].amount;
                }
                i--;
            } while (true);
        }
        return result;
    }

    /**
     * Each call adds one slot and keeps the old ones. This relies on level and the slot count
     * moving together.
     */
    public final void upgrade() {
        level++;
        if (level == 1) {
            sockets = new ItemEffect[1];
        } else {
            ItemEffect[] newSlots = new ItemEffect[sockets.length + 1];
            System.arraycopy(sockets, 0, newSlots, 0, sockets.length);
            sockets = newSlots;
        }
    }

    public final int getLevel() {
        return level;
    }

    public final boolean isMaxed() {
        return level >= 5;
    }
}
