/*
 * Map entity, a Character with kind 1, loaded from level data by readBody, saved as a compact
 * snapshot by toBytes and moved by update. An object of type 1 with a nonzero radius wanders. Once
 * its wait time has passed, it picks a direction. If the neighbouring tile is passable and within
 * radiusX and radiusY of its home tile, it walks there 2 units per update over eight updates.
 * Objects with shape 2 carry an extra flags word and four values.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class MapObject extends Character {
  public int type = 0;
  public short radiusX = 0;
  public short radiusY = 0;
  public int homeX = 0;
  public int homeY = 0;
  public int index = -1;
  public byte shape = 1;
  public int flags = 0;
  public int[] values = new int[4];
  public boolean passable = false;
  public boolean active = false;
  public boolean marked = false;
  public boolean armed = false;
  /**
   * Distance left in the current step; above zero means the object is walking and no new direction
   * is chosen.
   */
  private int cooldown = 0;
  /**
   * A system time in milliseconds; no new step is tried before it.
   */
  private long nextCheckTime = 0;

  public MapObject() {
    kind = 1;
  }

  public final void update() {
    if (type == 1) {
      if (radiusX != 0 || radiusY != 0) {
        if (cooldown > 0) {
          move(facing, 2);
          if ((cooldown -= 2) <= 0) {
            updateAnimation(false);
          }
        } else if (cooldown <= 0 && nextCheckTime < System.currentTimeMillis()) {
          nextCheckTime = System.currentTimeMillis() + 3000 + GraphicsUtil.randomBelow(-2000);
          TileMap map = MapScreen.instance.board;
          // The search starts at a random direction and counts up to 3 without wrapping, so a
          // start of 2 tries only 2 and 3. If none fits, facing is left at the last one tried and
          // the object waits for the next check.
          int direction = GraphicsUtil.randomBelow(4);
          for (; direction <= 3; direction++) {
            setFacing(direction);
            int[] nextPos = getNeighborTile();
            if (map.isPassable(nextPos[0], nextPos[1])) {
              // Example: home (10,5) with radiusX 2 and radiusY 1 accepts tiles with x 8..12 and y
              // 4..6.
              if (Math.abs(nextPos[0] - homeX) <= radiusX && Math.abs(nextPos[1] - homeY) <= radiusY) {
                updateAnimation(true);
                cooldown = 16;
                break;
              }
            }
          }
        }
      }
    }
  }

  public final void readBody(DataInputStream stream) throws IOException {
    tag = stream.readShort();
    displayName = stream.readUTF();
    setName(stream.readUTF());
    portraitId = stream.readByte();
    // Positions in the file are scaled up by 16 (shift by 4) into the units x and y use.
    x = stream.readShort() << 4;
    y = stream.readShort() << 4;
    index = stream.readByte();
    visible = stream.readByte() == 1;
    passable = stream.readByte() == 1;
    active = stream.readByte() == 1;
    type = stream.readByte();
    radiusX = stream.readShort();
    radiusY = stream.readShort();
    // Home is taken from the position just read, so x and y must be set first; the wander area is
    // centred on the spawn tile.
    homeX = getTileX();
    homeY = getTileY();
    setFacing(stream.readByte());
    frozen = stream.readBoolean();
    if (frozen) {
      savedAnimId = 0;
    } else {
      // This maps facing 0→1, 1→1, 2→2 and 3→0 into savedAnimId, and mirrors the sprite only for
      // facing 0. Frozen objects always get savedAnimId 0.
      int action = 0;
      switch (facing) {
        case 0:
          action = 4;
          break;
        case 1:
          action = 4;
          break;
        case 2:
          action = 5;
          break;
        case 3:
          action = 3;
          break;
      }
      action -= 3;
      savedAnimId = action;
      flipped = facing == 0;
    }
    shape = stream.readByte();
    // Other shapes read nothing more and keep flags 0 and all values 0.
    if (shape == 2) {
      flags = stream.readInt();
      values[0] = stream.readShort();
      values[1] = stream.readShort();
      values[2] = stream.readShort();
      values[3] = stream.readShort();
    }
  }

  /**
   * Writes a different layout from readBody: tile coordinates, one packed flag byte, facing,
   * animId (or -1 with no animation), index, name ("" when null), animation frame, flip and
   * portraitId. Returns null if writing throws. Example flag byte: visible and active but not
   * passable gives 4|1 = 5.
   */
  public final byte[] toBytes() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream stream = new DataOutputStream(bytes);
    try {
      stream.writeShort(getTileX());
      stream.writeShort(getTileY());
      // The flags pack into one byte: bit 2 is visible, bit 1 is passable, bit 0 is active.
      stream.writeByte(
        (!visible ? 0 : 1) << 2 |
        (!passable ? 0 : 1) << 1 |
        (!active ? 0 : 1));
      stream.writeByte(facing);
      stream.writeByte(animation == null ? -1 : animId);
      stream.writeByte(index);
      String name;
      stream.writeUTF((name = getName()) == null ? "" : name);
      stream.writeByte(animation == null ? -1 : animation.getFrame());
      stream.writeBoolean(animation == null ? false : animation.isFlipped());
      stream.writeByte(portraitId);
      return bytes.toByteArray();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      GraphicsUtil.closeQuietly(bytes);
      GraphicsUtil.closeQuietly(stream);
    }
    return null;
  }

  public final boolean hasFlag() {
    // Tests bit 1 of the top byte, bit 25 overall; flags 0x02000000 returns true.
    return (flags >> 24 & 2) != 0;
  }
}
