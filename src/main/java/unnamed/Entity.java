/*
 * Gives map entities a pixel position, a facing, and links in a doubly linked list that
 * insertSorted keeps in ascending y. The static helpers work on direction codes. nextDirection
 * turns clockwise or counterclockwise through TURN_ORDER, oppositeDirection reverses a code, and
 * both map any unknown input to 4. Tile coordinates come from dividing pixel positions by 16, and
 * getNeighborTile combines them with the facing to find the tile ahead.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for map entities with a position and facing, kept in a list sorted by y.
 * Directions: 0 right, 1 left, 2 down, 3 up, 4 none.
 */
public abstract class Entity {
    private static byte TURN_RIGHT = 1;
    private static byte TURN_LEFT = 2;
    /**
     * Clockwise order up, right, down, left: turning right steps forward one slot and turning left
     * steps back, wrapping at both ends.
     */
    private static byte[] TURN_ORDER = new byte[] {3, 0, 2, 1};

    public static int distance(Entity o1, Entity o2) {
        // A null on either side gives 0 rather than an error.
        if (o1 == null || o2 == null) {
            return 0;
        }
        return GraphicsUtil.manhattanDistance(o1.x, o1.y, o2.x, o2.y);
    }

    /**
     * Example: up (3) sits at slot 0. Turning right gives slot 1, right (0); turning left gives (0
     * - 1 + 4) % 4 = 3, left (1). A direction not in TURN_ORDER, such as 4, or any other turn
     * amount yields 4.
     */
    public static int nextDirection(int currentDirection, int turnAmount) {
        int result;
        int currentIdx;
        for (currentIdx = 0; currentIdx < TURN_ORDER.length; currentIdx++) {
            if (currentDirection == TURN_ORDER[currentIdx]) {
                break;
            }
        }
        if (currentIdx >= TURN_ORDER.length) {
            result = 4;
        } else if (turnAmount == TURN_RIGHT) {
            result = TURN_ORDER[(currentIdx + 1) % TURN_ORDER.length];
        } else if (turnAmount == TURN_LEFT) {
            result = TURN_ORDER[(currentIdx - 1 + TURN_ORDER.length) % TURN_ORDER.length];
        } else {
            result = 4;
        }
        return result;
    }

    public static byte oppositeDirection(int direction) {
        int result;
        switch (direction) {
            case 3:
                result = 2;
                break;
            case 1:
                result = 0;
                break;
            case 0:
                result = 1;
                break;
            case 2:
                result = 3;
                break;
            default:
                result = 4;
        }
        return (byte) result;
    }

    /**
     * Moves an entity to its place in the y-sorted linked list and returns the list head.
     */
    public static Entity insertSorted(Entity sortedList, Entity newEntity) {
        Entity head;
        Entity newHead;
        head = sortedList;
        // When the entity is the current head and is already in order (no successor, or a
        // successor whose y is not lower), the list comes back unchanged. Otherwise the head moves
        // to its successor before the entity is unlinked, so the result never starts at a detached
        // node.
        while (head != null && newEntity != null && head == newEntity) {
            if (head.next == null || head.next.y >= head.y) {
                return head;
            }
            head = head.next;
        }
        newHead = head;
        // Unlinking first lets one call handle an entity that is new, out of order in this list,
        // or linked elsewhere. The caller must keep the returned head.
        if (newEntity != null) {
            if (newEntity.prev != null) {
                newEntity.prev.next = newEntity.next;
            }
            if (newEntity.next != null) {
                newEntity.next.prev = newEntity.prev;
            }
            newEntity.next = null;
            newEntity.prev = null;
            if (newHead == null) {
                newHead = newEntity;
            } else if (newEntity.y > newHead.y || newEntity == newHead) {
                // Walks to the first node whose y is at least the entity's and inserts before it,
                // so the entity lands ahead of equal y values; if none is found it goes last.
                // Example: with ys 10, 20, 30, an entity at 25 goes between 20 and 30.
                Entity node = newHead;
                while (node.next != null) {
                    if (newEntity.y <= node.next.y) {
                        newEntity.next = node.next;
                        node.next.prev = newEntity;
                        node.next = newEntity;
                        newEntity.prev = node;
                        return newHead;
                    }
                    node = node.next;
                }
                newEntity.prev = node;
                node.next = newEntity;
            } else {
                // An entity whose y is not above the head's becomes the new head.
                newHead.prev = newEntity;
                newEntity.next = newHead;
                newHead = newEntity;
            }
        }
        return newHead;
    }

    public short tag = -1;
    public byte kind = -1;
    public int x = 0;
    public int y = 0;
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * 4 means no facing. setFacing only accepts 0 to 3, so once set, the facing cannot return to 4
     * through it.
     */
    protected int facing = 4;
    public boolean visible = true;
    public int tileFacing = 4;
    public Entity prev = null;
    public Entity next = null;

    public Entity(byte type) {
        this.kind = type;
    }

    public abstract void draw(Graphics g, int x, int y);

    public final int getFacing() {
        return this.facing;
    }

    /**
     * Facing 4, or any unknown code, returns the entity's own tile.
     */
    public final int[] getNeighborTile() {
        int tileX = getTileX();
        int tileY = getTileY();
        switch (facing) {
            case 3:
                tileY--;
                break;
            case 0:
                tileX++;
                break;
            case 2:
                tileY++;
                break;
            case 1:
                tileX--;
                break;
        }
        return new int[] {tileX, tileY};
    }

    public final void setFacing(int direction) {
        if (direction >= 0 && direction <= 3) {
            this.facing = direction;
        }
    }

    public final int getTileX() {
        // Integer division truncates toward zero, so every x from -15 to 15 gives tile 0.
        return this.x / 16;
    }

    public final int getTileY() {
        return this.y / 16;
    }

    /**
     * Direction 4 or any other code leaves the position unchanged; a negative step count moves the
     * opposite way.
     */
    public final void move(int direction, int steps) {
        switch (direction) {
            case 3:
                this.y -= steps;
                break;
            case 0:
                this.x += steps;
                break;
            case 2:
                this.y += steps;
                break;
            case 1:
                this.x -= steps;
                break;
        }
    }
}
