/*
 * Parses a tree of script commands from a binary stream and runs it one frame at a time. read()
 * takes a leading kind byte, reads that kind's fields into the generic slots (refId, index,
 * subtype, extra, valueA to valueD, text, label, target), and recurses for child lists, linking
 * each node to its parent. The caller then invokes execute(dt) on the root every frame until
 * isDone() is true. Container kinds drive their children through runSequence, runChildren or
 * waitChildren, while leaf kinds act on the shared static engine and MapScreen.instance and mostly
 * finish in one call. phase carries progress between frames, and kinds 9, 24 and 28 cut a run
 * short by marking ancestors done.
 */
package unnamed;

import game.GameScreen;
import game.MainMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A node of a script tree, read from binary script data and executed frame by frame.
 */
public final class ScriptCommand
{
  /**
   * Sprite id that kind 38 looks up as the map object granting the reward; no code in this class
   * assigns it.
   */
  public static int                    activeId               = -1;
  /**
   * Shared map screen that most kinds read and change (units, flags, items, overlays, sprites); it
   * must be set before any node is executed.
   */
  public static MapScreen                   engine                 = null;

  /**
   * Type byte from the stream; it fixes both the field layout read() expects and the branch
   * execute() takes.
   */
  public int                            kind                    = -1;
    /**
     * Per-kind payload: the MessageBox2 for kind 1, the actor being moved or animated for kinds 5,
     * 10, 32, 39, 64 and 65, or the int[] of ids for kind 40.
     */
    private Object                        target                  = null;
    /**
     * valueA to valueD are general slots whose meaning changes with kind; several kinds overwrite
     * them at run time (kind 5 stores its frame count in valueB, kind 31 stores the battle result
     * in valueA).
     */
    private int                           valueA                  = -1;
    private int                           valueB                  = -1;
    private int                           valueC                  = -1;
    private int                           valueD                  = -1;
  /**
   * Like index, subtype and extra, a slot whose meaning depends on kind; for kind 1 it is a flag
   * byte where bit 0 means an explicit label follows and bit 1 means an explicit portrait id
   * follows.
   */
  public int                            refId                   = -1;
  public int                            index                   = -1;
  public int                            subtype                 = -1;
  public int                            extra                   = -1;
    /**
     * Progress counter kept across frames; most kinds do their setup when it is 0, and kinds 5, 53
     * and 54 use it as a frame or turn counter.
     */
    private int                           phase                   = 0;
    /**
     * Child nodes; kind 2 replaces them with the chosen branch's children, kinds 32 and 64 fill
     * them with generated moves, and kind 37 with a loaded section.
     */
    private ScriptCommand[]               children                = null;
    /**
     * Position of the child runSequence is currently running; it only moves forward, so a finished
     * child is never run again.
     */
    private int                           childIndex              = 0;

  public String                        text                    = null;
  public String                        label                   = null;

  private static final int             RUNNING = 2;
  private static final int             DONE = 1;
    /**
     * Every node starts RUNNING; once set to DONE, execute() returns at once, so each node runs
     * through only one time.
     */
    private int                           done                    = RUNNING ;
    /**
     * Set by read(); null for the root and for nodes collectHeads detaches. findRoot() and kind 28
     * walk these links upward.
     */
    private ScriptCommand                 parent                  = null;

  /**
   * Private, so nodes are only created by read() and buildRunCommands().
   */
  private ScriptCommand(int type)
  {
    kind = type;
  }


    // 从二进制流读取命令
    public static ScriptCommand read(DataInputStream in, ScriptCommand parent)
  {
    // Returns null for a null stream, an unknown kind byte, or any exception while reading;
    // runSequence skips a null child, costing one frame.
    if (in == null) return null;
    try {
        ScriptCommand c;
        int count;

      // Fields of each kind are read in exactly the order below, so whatever writes the data (and
      // toBytes for kind 1) must use the same order and sizes.
      byte type = in.readByte();
      switch (type) {
        case 1:
            c = new ScriptCommand(1);
          c.text = in.readUTF();
            // The actor index byte goes through GraphicsUtil.toUnsignedByte here, and toBytes
            // turns it back with toSignedByte.
            c.index = GraphicsUtil.toUnsignedByte(in.readByte());
            c.refId = in.readByte();
          // When bit 0 of refId is clear no label is stored, and execute() takes the display name
          // of the actor at index instead.
          if ((c.refId & 0x01) != 0) {
            c.label = in.readUTF();
          }
          // When bit 1 of refId is clear no portrait id is stored, and execute() uses the portrait
          // of the actor at index.
          if ((c.refId & 0x02) != 0) {
              c.subtype = in.readByte();
          }
            // extra is passed to the MessageBox2 constructor; toBytes writes extra and valueC back
            // in this order.
            c.extra = in.readByte();
            c.valueC = in.readByte();
          break;
          
        case 2:
            c = new ScriptCommand(2);
            // Child count is a signed byte; zero or a negative value leaves children null, and
            // chooseBranch then finishes at once. Each child is expected to carry a text used as a
            // menu label.
            byte numChildren = in.readByte();
          if (numChildren > 0) {
              c.children = new ScriptCommand[numChildren];
            for (int i=0;  i<numChildren;  i++) {
                c.children[i] = read(in, c);
            }
          }
          else {
              c.children = null;
          }
          break;
          
        case 3:
            c  = new ScriptCommand(3);
          c.text = in.readUTF();
            // Option node for kind 2: text is the label shown in the choice dialog, and its
            // children become the chooser's sequence when picked.
            count = in.readShort();
          if (count > 0) {
              c.children = new ScriptCommand[count];
            for (int i=0;  i<count;  i++) {
                c.children[i] = read(in, c);
            }
          }
          break;
          
        case 4:
            c = new ScriptCommand(4);
            // Kind 4 is a plain sequence; its child count is a four-byte int, unlike the short
            // counts used by most other lists.
            count = in.readInt();
          if (count > 0) {
              c.children = new ScriptCommand[count];
            for (int i=0;  i<count;  i++) {
                c.children[i] = read(in, c);
            }
          }
          break;
          
        case 5:
            c = new ScriptCommand(5);
            // Kind 5 moves an actor: refId is the actor, subtype the direction passed to move(),
            // valueA the number of tiles, extra the facing, and index the speed (0 means 4).
            c.refId = in.readShort();
            c.subtype = in.readByte();
            c.valueA = in.readShort();
            c.extra = in.readByte();
            c.index = in.readShort();
          break;
          
        case 6:
            // Actor id and facing are read into locals before the node exists; kind 6 stores them
            // in subtype and extra.
            byte actorId = in.readByte();
            byte facing = in.readByte();
            c = new ScriptCommand(6);
            c.subtype = actorId;
            c.extra = facing;
          break;
          
        case 7:
            c = new ScriptCommand(7);
            // Kind 7 scrolls the camera: the low nibble of subtype picks the target (2 means an
            // actor) and the high nibble the scroll style; refId is the linear speed.
            c.subtype = in.readByte();
            c.refId = in.readByte();
            // valueA and valueB are tile coordinates; for an actor target, execute() replaces them
            // with pixel scroll values derived from the actor.
            c.valueA = in.readInt();   // x
            c.valueB = in.readInt();   // y
            c.index = in.readShort();
            // extra 1 makes the camera lock on the target actor after an actor-targeted scroll
            // arrives.
            c.extra = in.readByte();
          break;
          
        case 8:
            actorId = in.readByte();
            c = new ScriptCommand(8);
            c.subtype = actorId;
          break;
          
        case 9:  // 区域变动
            c = new ScriptCommand(9);
            // valueA is the map id; valueB 0 means tile coordinates valueC and valueD follow,
            // otherwise a sprite id (read as unsigned) marks the spot.
            c.valueA = in.readShort();
            c.valueB = in.readByte();
          if (c.valueB == 0) {
              c.valueC = in.readShort();
              c.valueD = in.readShort();
          }
          else {
              c.refId = GraphicsUtil.toUnsignedByte(in.readByte());
          }
          break;
          
        case 10:
            c = new ScriptCommand(10);
            // Kind 10 plays an animation: refId is the actor, index and subtype are passed to
            // playAt, valueD is the animation to play afterwards, and the two booleans set
            // flipping (valueA) and whether to skip that follow-up animation (valueB).
            c.refId = in.readShort();
            c.index = in.readShort();
            c.subtype = in.readByte();
            c.valueD = in.readShort();
            c.valueA = in.readBoolean() ? 1 : 0;
            c.valueB = in.readBoolean() ? 1 : 0;
            count = in.readShort();
          if (count > 0) {
              c.children = new ScriptCommand[count];
            for (int i=0;  i<count;  i++) {
                c.children[i] = read(in, c);
            }
          }
          break;

        case 12:
            c = new ScriptCommand(12);
            // Kind 12 changes a flag: subtype is the flag id (unsigned), extra the amount, and
            // valueA the operation (1 set, 2 adjust).
            c.subtype = GraphicsUtil.toUnsignedByte(in.readByte());
            c.extra = in.readByte();
            c.valueA = in.readByte();
          break;

        case 14:
            c = new ScriptCommand(14);
            // Kind 14 edits a map object: refId picks it, subtype holds visible/passable/active
            // bits, index and valueD are tile x and y (-1 keeps the old one), extra is the facing
            // (4 keeps it).
            c.refId = in.readShort();
            c.subtype = in.readByte();
            c.index = in.readShort();
            c.valueD = in.readShort();
            c.extra = in.readByte();
            // valueC is the object type, with 2 meaning keep; only type 1 stores two extra shorts,
            // which execute() writes to radiusX and radiusY.
            c.valueC = in.readByte();
          if (c.valueC == 1) {
              c.valueA = in.readShort();
              c.valueB = in.readShort();
          }
            c.text = in.readUTF();
          break;

        case 15:
            c = new ScriptCommand(15);
            c.refId = in.readShort();
            c.subtype = in.readByte();
            c.index = in.readShort();
            c.extra = in.readByte();
          break;

        case 16:
            c = new ScriptCommand(16);
            // The operand source decides which ids follow: 0 is a flag id in extra, 1 is a unit in
            // refId plus a stat id in extra; any other subtype reads nothing here and leaves the
            // operand at -1.
            c.subtype = in.readByte();
            switch (c.subtype) {
              case 0:
                  c.extra = GraphicsUtil.toUnsignedByte(in.readByte());
                break;
              case 1:
                  c.refId = in.readShort();
                  c.extra = GraphicsUtil.toUnsignedByte(in.readByte());
                  break;
              default:
                  break;
            }
            // comparison operator
            c.valueC = in.readByte();
            c.valueA = in.readShort();
            c.children = readChildren(in, c);
          break;

        case 17:
        case 18:
            c = new ScriptCommand(type);
            count = in.readShort();
          // The test is >= 0, so a count of zero yields an empty array rather than null;
          // runChildren and runSequence both treat an empty array as finished.
          if (count >= 0) {
              c.children = new ScriptCommand[count];
            for (int i=0;  i<count;  i++) {
                c.children[i] = read(in, c);
            }
          }
          break;

        case 19:
        case 20:
        case 27:
        case 66:
            c = new ScriptCommand(type);
            // These kinds carry only a short-prefixed child list; for 19 and 20 those children are
            // the success and failure branches found by waitChildren.
            c.children = readChildren(in, c);
          break;

        case 24:
        case 28:
        case 44:
        case 45:
        case 46:
        case 47:
        case 50:
        case 51:
        case 52:
        case 56:
        case 58:
        case 68:
        case 70:
        case 74:
        case 75:
            // Kinds that carry no payload beyond the type byte.
            c = new ScriptCommand(type);
          break;
          
        case 25:
            c = new ScriptCommand(25);
            c.subtype = in.readByte();
            // Kind 25 reads its child count as an unsigned byte, so up to 255 children; execute()
            // has no branch for it and the default marks it done.
            count = GraphicsUtil.toUnsignedByte(in.readByte());
          if (count > 0) {
              c.children = new ScriptCommand[count];
            for (int i=0;  i<count;  i++) {
                c.children[i] = read(in, c);
            }
          }
          break;
          
        case 26:
            c = new ScriptCommand(26);
            c.text = in.readUTF();
            c.subtype = in.readByte();
          break;

        case 31:
            c = new ScriptCommand(31);
          // Kind 31 starts a battle: refId, index, valueA and valueB are four monster ids given to
          // GameData.loadMonsters, and the children hold the win and lose branches.
          c.refId = in.readShort();
          c.index = in.readShort();
          c.valueA = in.readShort();
          c.valueB = in.readShort();
          c.subtype = in.readByte();
          c.extra = in.readByte();
          // valueC packs two battle flags: bit 0 allows escape, bit 1 allows the loss without
          // ending the game; extra and valueD go to the BattleScreen constructor.
          c.valueC = in.readByte();
          c.valueD = in.readByte();
          c.children = readChildren(in, c);
          break;

        case 32:
            c = new ScriptCommand(32);
          // Kind 32 walks an actor along a found path: refId is the actor, index and valueA the
          // goal tile, subtype the final facing, extra the step speed.
          c.refId = in.readShort();
          c.index = in.readShort();
          c.valueA = in.readShort();
          c.subtype = in.readByte();
          c.extra = in.readByte();
          break;

        case 34:
        case 35:
            c = new ScriptCommand(type);
            c.subtype = in.readByte();
            c.extra = in.readByte();
          break;

        case 36:
            c = new ScriptCommand(36);
            c.refId = in.readShort();
            c.subtype = in.readByte();
            c.index = in.readShort();
          break;

        case 37:
        case 71:
            c = new ScriptCommand(type);
            c.subtype = in.readByte();
          break;

        case 38:
            c = new ScriptCommand(38);
            c.refId = in.readShort();
            c.index = in.readShort();
            c.subtype = in.readByte();
          break;

        case 39:
            c = new ScriptCommand(39);
          c.text = in.readUTF();
          c.subtype = in.readByte();
          c.extra = in.readByte();
          c.index = in.readShort();
          c.valueA = in.readShort();
          c.valueC = in.readByte();
            break;

        case 40:
            c = new ScriptCommand(40);
            // Kind 40 reads a short count of item ids and keeps them as an int[] in target; a zero
            // count leaves target null.
            count = in.readShort();
          if (count > 0) {
              int[] ids = new int[count];
            for (int i=0;  i<count;  i++) {
                ids[i] = in.readShort();
            }
              c.target = ids;
          }
          break;

        case 42:
            c = new ScriptCommand(42);
          // The boolean is stored as 1 or 0; alignParty() turns party following on only for 1.
          c.subtype = in.readBoolean() ? 1 : 0;
          break;

        case 43:
            c = new ScriptCommand(43);
            // Kind 43 passes refId and index to engine.checkItemChange and branches on the result
            // through its children.
            c.refId = in.readShort();
            c.index = in.readShort();
            c.children = readChildren(in, c);
            break;

        case 48:
            c = new ScriptCommand(48);
            // Kind 48 stores text and label, which are later passed to PayCanvas.runTask together
            // with the achievement points.
            c.refId = in.readShort();
            c.text = in.readUTF();
            c.label = in.readUTF();
            break;

        case 49:
            c = new ScriptCommand(49);
            // Kind 49: text is passed to PurchaseScreen.purchase and subtype is the purchase id;
            // the children hold the owned and not-owned branches.
            c.text = in.readUTF();
            c.subtype = in.readByte();
            c.children = readChildren(in, c);
            break;

        case 53:
        case 67:
            c = new ScriptCommand(type);
          // For kind 53 refId is the number of frames to wait; for kind 67 it is the number of
          // achievement points to add.
          c.refId = in.readShort();
          break;

        case 54:
            c = new ScriptCommand(54);
            // Kind 54 spins an actor: subtype is the actor, extra the step passed to
            // Entity.nextDirection, valueC the number of four-turn rounds, refId the frames
            // between turns.
            c.subtype = in.readByte();
            c.extra = in.readByte();
            c.valueC = in.readByte();
            c.refId = in.readByte();
            break;

        case 55:
            c = new ScriptCommand(55);
            // Kind 55 sets board effect type 2: subtype and extra are the off and on durations,
            // valueA an int effect value.
            c.subtype = in.readByte();
            c.extra = in.readByte();
            c.valueA = in.readInt();
            break;

        case 57:
        case 60:
            c = new ScriptCommand(type);
            // Kind 57 uses these as effect durations and value; kind 60 uses them as actor, number
            // of toggles, and frames per toggle.
            c.subtype = in.readByte();
            c.extra = in.readByte();
            c.valueC = in.readByte();
            break;

        case 62:
            c = new ScriptCommand(62);
            // Kind 62 shows a message with a picture: text is the message, label names the image
            // or animation file, valueA picks which (0 image, 1 animation).
            c.text = in.readUTF();
            c.label = in.readUTF();
            c.valueA = in.readByte();
          break;

        case 63:
            c = new ScriptCommand(63);
          c.subtype = in.readByte();
          c.valueA = in.readBoolean() ? 1 : 0;
          break;

        case 64:
            c = new ScriptCommand(64);
              // Kind 64 walks one actor next to another: subtype is the mover, extra the reference
              // actor, valueC the final facing, refId the speed, index the side, valueA the
              // distance in tiles, valueD 1 hides the mover on arrival.
              c.subtype = in.readByte();
              c.extra = in.readByte();
              c.valueC = in.readByte();
              c.refId = in.readByte();
              c.index = in.readByte();
              c.valueA = in.readByte();
              c.valueD = in.readByte();
              break;

        case 65:
            c = new ScriptCommand(65);
            // Kind 65 shows an emote over the actor whose id is read unsigned into subtype; extra
            // is the emote animation.
            c.subtype = GraphicsUtil.toUnsignedByte(in.readByte());
            c.extra = in.readByte();
            break;

        case 69:
            c = new ScriptCommand(69);
          // Kind 69 swaps items: refId and index describe what is taken, valueA and valueD what is
          // given.
          c.refId = in.readShort();
          c.index = in.readShort();
          c.valueA = in.readShort();
          c.valueD = in.readShort();
            break;

        case 72:
            c = new ScriptCommand(72);
          // Kind 72 picks a random branch; valueA is compared against randomBelow(100).
          c.valueA = in.readByte();
          c.children = readChildren(in, c);
            break;

        case 73:
            c = new ScriptCommand(73);
            // Kind 73 grants a skill: valueA and valueB go to GameData.getSkill, valueC picks the
            // unit.
            c.valueA = in.readShort();
            c.valueB = in.readByte();
            c.valueC = in.readByte();
             break;

        default:
            // An unknown kind returns null right after its type byte, without reading anything
            // else for this node.
            return null;
      }
      // Children were already given c as parent during their own reads; the node's own link is set
      // here, once every field has been read.
      c.parent = parent;
        return c;
    }
    catch (Exception e) {
      // Any failure while reading this node discards it, including children read so far, and
      // yields null to the caller.
      e.printStackTrace();
      return null;
    }
  }


    /** Runs the branch child (kind 19 on success, 20 otherwise); true once it has finished */
    private boolean waitChildren(boolean success, int dt) {
        // Expects exactly two children, one of kind 19 and one of kind 20; any other count counts
        // as finished at once.
        if (children == null || children.length != 2) return true;
        // The first child whose kind matches the outcome is run for this frame; true comes back
        // only once that branch is done, so the caller keeps calling every frame until then.
        for (int i=0;  i<children.length;  i++) {
            if (children[i].kind == 19 && success) {
                children[i].execute(dt);
                return children[i].isDone();
            }
            if (children[i].kind == 20 && !success) {
                children[i].execute(dt);
                return children[i].isDone();
            }
        }

        // With two children and neither matching the outcome, nothing runs and the command counts
        // as finished.
        return true;
    }

  
    /**
     * Builds move commands from a path, merging repeated steps in the same direction
     */
    private static ScriptCommand[] buildRunCommands(byte[] moves, Entity actor, int speed)
  {
    // Returns null for an empty or missing path or a missing actor, which runSequence treats as an
    // already finished sequence.
    if (moves == null || moves.length == 0 || actor == null) {
        return null;
    }

        // scan move directions for repeats
        Vector v = new Vector();
        byte step = 0;
        short repeats = 0;
        // Run-length encodes the path: moves {2,2,2,1} become two kind-5 commands, direction 2 for
        // 3 tiles and direction 1 for 1 tile.
        for (int i = 0; i < moves.length; i++) {
            step = moves[i];
            repeats = 1;
            // The inner loop advances i past each repeated step, so the outer i++ lands on the
            // next different direction.
            while (i + 1 < moves.length && step == moves[i+1]) {
                repeats++;
                i++;
            }
            
            ScriptCommand c = new ScriptCommand(5);
      // The actor's tag becomes refId, so each generated command finds the actor again through
      // board.getActor when it first runs.
      c.refId = actor.tag;
            c.subtype = step;
            c.valueA = repeats;
            c.extra = step;
            // The speed is stored in index, which kind 5 uses as pixels per frame, with 0 turned
            // into 4.
            c.index = speed;
            v.addElement(c);
        }

        if (v.isEmpty()) return null;

        ScriptCommand[] list = new ScriptCommand[v.size()];
        v.copyInto(list);
        return list;
  }

  
  /** Runs all children in parallel until each has finished */
  private void runChildren(int dt)
  {
    // All children run in parallel: every child gets execute(dt) each frame, and children that are
    // already done return at once.
    switch (phase) {
      case 0:
        if (children == null || children.length == 0) {
            done = DONE;
          return;
        }

          for (int i = 0; i < children.length; i++) {
            children[i].execute(dt);
          }

          // The command finishes only in a frame where every child reports done; phase then moves
          // past 0, so later calls do nothing.
          for (int i = 0; i < children.length; i++) {
            if (!children[i].isDone()) {
              return;
            }
          }

          done = DONE;
          phase++;
          break;

      default:
        break;
    }
  }
  
    /**
     * Reads a short count followed by that many nodes; a count of zero or less gives null. read()
     * catches its own errors, so only the count read can throw here.
     */
    private static ScriptCommand[] readChildren(DataInputStream in, ScriptCommand parent) {
        ScriptCommand[] list = null;
        try {
            short num = in.readShort();
            if (num > 0) {
                list = new ScriptCommand[num];
                for (int i=0;  i<num;  i++) {
                  list[i] = ScriptCommand.read(in, parent);
                }
            }
          }
          catch (IOException e) {
            e.printStackTrace();
            list = null;
          }
          return list;
      }

    
    /**
     * Follows parent links up to the node with no parent; kinds 9 and 24 mark that root done to
     * stop the whole script.
     */
    private ScriptCommand findRoot() {
        ScriptCommand c = this;
        while (c.parent != null) {
            c = c.parent;
        }
        return c;
    }
    /** Opens a choice dialog with the children's texts and continues with the chosen branch */
    private void chooseBranch(int dt)
  {
    // Phase 0 shows a choice dialog built from the children's texts and reads the selection once
    // run() returns; phase 1 then runs the chosen branch.
    switch (phase) {
      case 0:
        if (children == null || children.length <= 0) {
          done = DONE;
          return;
        }
        
        String[] labels = new String[children.length];
        for (int i=0;  i<children.length;  i++) {
            labels[i] = children[i].text;
        }
        
        ChoiceDialog dialog = new ChoiceDialog(labels, 4, 0, false);
        dialog.run();
        
        int index = dialog.getSelectedIndex();
        
        if (children != null && children.length > 0) {
            if (index >= 0 && index < children.length) {
                // The chooser takes over the chosen option's children as its own, so runSequence
                // runs them starting from childIndex 0.
                children = children[index].children;
            }
            else {
                  // An out-of-range selection leaves no children, which runSequence treats as
                  // finished on the next call.
                  children = null;
            }
        }
        
          // The branch starts on the following frame, not in the frame the dialog closes.
          phase++;
          break;
          
        case 1:
          if (runSequence(dt)) {
            done = DONE;
        }
          break;
          
        default:
            break;
    }
  }

  /** Sets the party follow mode and gathers the followers on the leader */
    private void alignParty() {
        // Finishes in one call. Following is on only when subtype is 1, and followers are then
        // placed on the leader's exact pixel position with the same facing.
        done = DONE;
    engine.partyFollows = (subtype == 1);
    if (engine.partyFollows) {
      for (int i=1;  i<engine.units.length;  i++) {
        Character c = engine.units[i];
        c.x = engine.units[0].x;
        c.y = engine.units[0].y;
        c.setFacing(engine.units[0].getFacing());
        c.updateAnimation(false);
      }
    }
  }

  //--------------------------------------------------------------------
  
  /** Executes each of the immediate children in sequence */
    private boolean runSequence(int dt) {
        // bounds check
        if (children == null || children.length == 0 ||
          childIndex >= children.length) {
            // True when there is nothing left to run: no children, an empty array, or the index
            // already past the end.
            return true;
      }

        // A null child (from a failed read) is skipped at the cost of one frame.
        ScriptCommand c = children[childIndex];
      if (c == null) {
        childIndex++;
        return false;
      }

        // Only the current child runs in a call; when it finishes, the next starts on the
        // following call. Three children, each taking one frame, therefore finish on the third
        // call.
        c.execute(dt);
      if (c.isDone()) {
        childIndex++;
        if (childIndex >= children.length) {
          return true;
        }
      }

      return false;
    }

    /** Activates or deactivates a unit and gathers the followers on the leader's tile */
    private void setUnitActive() {
        Character actor;

        // Finishes in one call. subtype names the unit; a missing unit or an extra other than 0 or
        // 1 returns without moving any followers.
        done = DONE;
    actor = engine.findUnit(subtype);
    if (actor == null)  return;

    // extra: 0 = activate, 1 = deactivate
    switch (extra) {
      case 0:
        engine.activateUnit(actor);
        break;

      case 1:
        engine.deactivateUnit(actor);
        break;

      default:
        return;
    }

    // realign followers
    for (int i = 1; i < engine.units.length; i++) {
      Character c = engine.units[i];
      c.x = engine.units[0].getTileX() << 4;
      c.y = engine.units[0].getTileY() << 4;
      c.setFacing(engine.units[0].getFacing());
      c.updateAnimation(false);
    }
  }
  
  //--------------------------------------------------------------------

  private void collectHeads()
  {
    // Keeps only the kind-1 message children, the same node objects and not copies, in
    // engine.storyRecap; no matching child, or no children at all, clears storyRecap to null.
    if (children != null) {
      Vector v = new Vector();
      for (int i=0;  i<children.length;  i++) {
        if (children[i].kind == 1) {
          v.addElement(children[i]);
        }
      }
      
      if (v.size() > 0) {
        engine.storyRecap = new ScriptCommand[v.size()];
        for (int i=0;  i<engine.storyRecap.length;  i++) {
          engine.storyRecap[i] = (ScriptCommand) v.elementAt(i);
          // Cutting the parent link means findRoot() on a stored message stops at the message
          // itself.
          engine.storyRecap[i].parent = null;   // de-link from root node
        }
      }
      else {
        engine.storyRecap = null;
      }
    }
    else {
      engine.storyRecap = null;
    }
    
    done = DONE;
  }

  //--------------------------------------------------------------------
  
  /** Runs the specific command type */
    public final void execute(int dt) {
        // A finished node is a no-op, so parents can keep calling execute on children that are
        // already done.
        if (isDone()) {
        return;
    }

    switch (kind) {
      case 1: {   // msgbox
        // Phase 0 fills the name and portrait from the actor at index when the flag bits leave
        // them unset; subtype 3, for example, loads "/head_r3.png".
        if (phase == 0) {
            Character owner = MapScreen.instance.board.getActor(index);
          if ((refId & 0x01) == 0) {
            label = owner == null ? "" : owner.displayName;
          }
          if ((refId & 0x02) == 0) {
            subtype = owner == null ? -1 : owner.portraitId;
          }
          Image im = GraphicsUtil.loadImage("/head_r" + subtype + ".png");
            MessageBox2 box = new MessageBox2(label, text, im, extra);
          box.show();
          // The box goes into the engine's overlays, and the key check below already runs in the
          // same frame it opens.
          engine.overlays.addElement(box);
          target = box;
          phase++;
        }

          MessageBox2 box = (MessageBox2) target;
          // The box stays open until handleKey returns true for the held key; it is then hidden
          // and removed from overlays.
          if (box.handleKey(dt, GameScreen.getHeldKey())) {
          box.hide();
          done = DONE;
          engine.overlays.removeElement(target);
        }
        
        break;
      }

      case 2:
                chooseBranch(dt);
          break;

      case 4:
      case 18:
      case 19:
      case 20:
        if (runSequence(dt)) {
          done = DONE;
        }
          break;

      case 5: {   // move actor
        if (phase == 0) {
            Character owner = MapScreen.instance.board.getActor(refId);
            if (owner == null) {
                done = DONE;
                break;
          }
            target = owner;
          
          // A speed of 0 would divide by zero, so it is replaced by 4.
          if (index == 0) {
              index = 4;  // default speed
          }
            // Frame count is pixels divided by speed: 3 tiles at speed 4 give (3 << 4) / 4 = 12
            // frames. Integer division truncates, so 3 tiles at speed 5 give 9.
            valueB = (valueA << 4) / index;
          
            owner.setFacing(extra);
            if (!owner.frozen) {
                owner.updateAnimation(true);
            }
        }
        
        Character mover = (Character) target;
          // move() runs in every call, the first one included, and phase counts calls until it
          // reaches the frame count in valueB.
          mover.move(subtype, index);
        phase++;
        
        // With valueA 0 the frame count is 0, so the actor still makes one move before the command
        // ends.
        if (phase >= valueB) {
            done = DONE;
            if (!mover.frozen) {
                mover.setFacing(extra);
                mover.updateAnimation(false);
            }
        }
          break;
      }

      case 6: {   // set actor facing
          Character actor = MapScreen.instance.board.getActor(subtype);
          if (actor != null) {
            actor.setFacing(extra);
            actor.updateAnimation(false);
          }
          done = DONE;
          break;
      }

      case 7: {  // scroll to point
        if (phase == 0) {
            TileMap map = MapScreen.instance.board;
          // For an actor target the scroll is set so the actor sits at the screen centre; +8 is
          // half a 16-pixel tile.
          if ((subtype & 0x0F) == 0x02) {   // scroll to unit
              Entity focus = map.getActor(index);
            if (focus != null) {
                valueA = focus.x + 8 - GameScreen.centerX;
                valueB = focus.y - 8 - GameScreen.centerY;
            }
            else {
                valueA = map.scrollX;
                valueB = map.scrollY;
            }
          }
          else {
              // Tile coordinates become a scroll position that centres the middle of that tile.
              valueA = (valueA << 4) + 8 - GameScreen.centerX;
              valueB = (valueB << 4) + 8 - GameScreen.centerY;
          }
          
            // cameraMode 2 appears to stop any camera lock while the command drives the scroll;
            // the code shows only that it is set here.
            GameData.cameraMode = 2;
          
            // Clamps the target to the map bounds: a 40-column map is 640 pixels wide, so on a
            // 240-pixel screen the highest scrollX is 400.
            if (valueA < 0) {
              valueA = 0;
            }
            else if (valueA + GameScreen.screenWidth > (map.columns << 4)) {
              valueA = (map.columns << 4) - GameScreen.screenWidth;
            }
            if (valueB < 0) {
              valueB = 0;
            }
            else if (valueB + GameScreen.screenHeight > (map.rows << 4)) {
              valueB = (map.rows << 4) - GameScreen.screenHeight;
            }
          phase++;
        }
        
          TileMap map = MapScreen.instance.board;
          // The high nibble of subtype picks the style; any other value leaves the scroll
          // unchanged, so the command then ends only if the scroll already equals the target.
          switch ((subtype  >> 4) & 0x0F) {
          case 0x01:  // diagonal
              int[] pos = GraphicsUtil.midpoint(map.scrollX, map.scrollY, valueA, valueB);
              map.scrollX = pos[0];
              map.scrollY = pos[1];
              break;
              
          case 0x02:  // linear
              int endX = valueA;
              int endY = valueB;
              int speed = refId;
            
              if (endX != map.scrollX) {
                map.scrollX = GraphicsUtil.approach(map.scrollX, endX, speed);
              }
              if (endY != map.scrollY) {
                map.scrollY = GraphicsUtil.approach(map.scrollY, endY, speed);
              }
              break;
              
          case 0x03:  // instant
            map.scrollX = valueA;
            map.scrollY = valueB;
            break;

          default:
            break;
          }
          
          // The command ends only when both axes match exactly, so midpoint and approach must
          // reach the target.
          if (map.scrollY == valueB && map.scrollX == valueA) {
              if ((subtype & 0x0F) == 0x02 && extra == 0x01) {
              // lock on actor
                  Character unit = map.getActor(index);
                if (unit != null) {
                    GameData.cameraMode = 1;
                    GameData.cameraTarget = unit;
                }
            }
            
            done = DONE;
          }
          
          break;
      }

      case 8: {   // lock camera on actor
          // Finishes at once; a missing actor leaves the camera as it was.
          done = DONE;
          Character actor = MapScreen.instance.board.getActor(subtype);
          if (actor != null) {
              GameData.cameraMode = 1;
              GameData.cameraTarget = actor;
          }
          break;
      }

      case 9: {  // area change
        // A different map id (not -1) schedules the map change and marks the root done, ending the
        // whole script; otherwise the leader is moved within the current map.
        if (valueA != -1 && valueA != MapScreen.instance.board.mapId) {
            if (valueB == 0) {
                MapScreen.instance.setStartAt(valueA, valueC, valueD);
          }
          else {
              MapScreen.instance.setStartAtUnit(valueA, refId);
          }

          findRoot().done = DONE;
        }
        else if (valueB == 0) {
            // Tile coordinates become pixels with << 4; a missing sprite leaves the leader where
            // it is.
            engine.units[0].x = valueC << 4;
            engine.units[0].y = valueD << 4;
        }
        else {
              Entity pos = MapScreen.instance.board.getSprite(refId);
            if (pos != null) {
              engine.units[0].x = pos.getTileX() << 4;
              engine.units[0].y = pos.getTileY() << 4;
            }
        }
        
        done = DONE;
          break;
      }

        case 10: {    //wait animation or playanim
            switch (phase) {
            case 0:
                Actor spr = MapScreen.instance.board.getActor(refId);
                // An actor without animation data, or one whose animation does not start, ends the
                // command at once.
                if (spr == null || spr.getData() == null) {
                    done = DONE;
                    return;
                }
                target = spr;
                spr.playAt(index, subtype);
                if (spr.getAnimation() == null) {
                  done = DONE;
                  return;
                }
                // valueA sets the flip from the stream's first boolean.
                if (valueA == 1) {
                  spr.getAnimation().setFlipped(true);
                } else {
                  spr.getAnimation().setFlipped(false);
                }
                phase++;
                // A subtype of -1 is treated as not waiting: the command is marked done here,
                // though the idle check below still runs in this frame.
                if (subtype == -1) {
                    done = DONE;
                }
                break;
            case 1:
                break;
            default:
                return;
            }

            // After setup, both phase 0 and phase 1 fall through to this check in the same frame;
            // the command ends once the actor is idle.
            Actor anim = (Character) target;
            if (anim.isIdle()) {
                done = DONE;
                phase++;
                // Switches to the follow-up animation valueD unless valueB is 1, or unless an
                // animation is still set and getLoopLimit() returns -1.
                if (valueB != 1 && (anim.getAnimation() == null || anim.getLoopLimit() != -1)) {
                    anim.playAt(valueD, -1);
                }
            }
            break;
        }

      case 12:
        // valueA chooses setFlag (1) or adjustFlag (2); other values change nothing, yet the
        // command still finishes.
        switch (valueA) {
          case 1:
            engine.setFlag(subtype, GraphicsUtil.toSignedByte(extra));
            break;
            
          case 2:
            engine.adjustFlag(subtype, GraphicsUtil.toSignedByte(extra));
            break;
            
          default:
            break;
        }
        done = DONE;
        break;

      case 14: {   // sprite
        done = DONE;
          MapObject sprite = MapScreen.instance.board.getSprite(refId);
        if (sprite == null) return;
        
          // Each subtype bit maps to one property: subtype 5 gives visible, not passable, active.
          sprite.visible = (subtype & 0x01) != 0;
          sprite.passable = ((subtype  >> 1) & 0x01) != 0;
          sprite.active = ((subtype  >> 2) & 0x01) != 0;
          // Renaming clears the object's state first; an empty text or an unchanged name keeps it.
          if (text != null && !text.equals("") && 
            sprite.getName() != null && 
            !sprite.getName().equals(text)) {
            sprite.clearState();
              sprite.setName(text);
        }
        
        // A newly visible object with no data loads its source and starts animation 0 when frozen,
        // otherwise its normal animation.
        if (sprite.visible) {                        
          if (sprite.getData() == null) {
              sprite.loadSource();
            if (sprite.frozen) {
                    sprite.playAnim(0);
            } else {
                    sprite.updateAnimation(false);
            }
          }
        }
        else if (!sprite.visible) {
          sprite.clearState();
        }
          // Positions are tile coordinates; homeX and homeY are taken back from the new pixel
          // position.
          if (index != -1) {
              sprite.x = index << 4;
              sprite.homeX = sprite.x / 16;
        }
          if (valueD != -1) {
              sprite.y = valueD << 4;
              sprite.homeY = sprite.y / 16;
        }
          if (extra != 4) {
            sprite.facing = extra;
        }
          // A valueC of 2 keeps the current type, and radii are written only for type 1.
          if (valueC != 2 ) {
              sprite.type = valueC;
            if (valueC == 1) {
                sprite.radiusX = (short) valueA;
                sprite.radiusY = (short) valueB;
            }
          }

          break;
      }

        case 15: {
            done = DONE;
        Character actor = engine.findUnit(refId);
        if (actor != null) {
            // A missing unit means no effect, but the command is done either way.
            actor.applyEffect(subtype, extra, index);
        }
          break;
        }

        case 16: {    // check : 分岐命令段
            final int CHECK_SWITCH = 0;
            final int CHECK_PLAYERSTAT = 1;
            
        switch (phase) {
          case 0:
                // Phase 0 evaluates the test once: flag 3 with operator 0 and valueA 2 passes (3 >
                // 2). A failed test ends the command without running its children.
                int operand = -1;
            switch (subtype) {
                case CHECK_SWITCH:
                    operand = engine.getFlag(extra);
              break;
            case CHECK_PLAYERSTAT:
                    Character user = engine.findUnit(refId);
                    // A stat test on a missing unit ends the command without running its children.
                    if (user == null) {
                        done = DONE;
                    return;
                }
                operand = user.getStat(extra);
              break;
            default:
              break;
            }
            boolean choice;
            switch (valueC) {
                case 0:
                    choice = operand > valueA;
              break;
                case 1:
                    choice = operand == valueA;
              break;
                case 2:
                    choice = operand < valueA;
              break;
                default:
                    choice = false;
              break;
            }
            if (!choice) {
                done = DONE;
                break;
            }
            phase = 1;
            break;
          
          case 1:
            // On a passed test the children run one after another from the next frame.
            if (runSequence(dt)) {
                done = DONE;
            }
            break;
          
          default:
          break;
        }
          break;
        }

      case 17:
        runChildren(dt);
        break;

      case 24:   // script stop
          // Marking the root done stops the whole script; this node is marked too, so a parent
          // sequence that reaches it moves on.
          findRoot().done = DONE;
        done = DONE;
        break;

        case 26:   // page
        // subtype 0 shows a message box with -1L as its time argument, 1 a text page; others only
        // finish.
        switch (subtype) {
          case 0:
                new MessageBox(text, -1L).run();
            break;
                
          case 1:
                new TextPageScreen(text).run();
            break;

          default:
            break;
        }
        done = DONE;
          break;

      case 27:
        if (runSequence(dt)) {
          done = DONE;
        }
          break;

      case 28:  // stop sub-call
          done = DONE;
          // Marks the parent and grandparent done, so both stop at their next execute, and the
          // level above them moves to its next child.
          parent.done = DONE;
          parent.parent.done = DONE;
          break;

      case 29:
          done = DONE;
        break;

      case 31: {   // battle
        if (phase == 0) {
            // The four stored ids form the monster list; a failed load ends the command without a
            // battle.
            int[] ids = new int[] { refId, index, valueA, valueB };
            EnemyUnit[] enemies = GameData.loadMonsters(ids);
            if (enemies != null) {
                boolean allowEscape = (valueC & 1) != 0;
                boolean lossAllowed = (valueC & 2) != 0;
                BattleScreen battle = new BattleScreen(enemies, extra, valueD, allowEscape, lossAllowed);
                battle.run();
                // Losing a battle that must be won (phase 2 without the loss flag) sets
                // engine.finished and skips the branches.
                if (!lossAllowed && battle.phase == 2) {
                    engine.finished = true;
                    done = DONE;
                    break;
                }
                // valueA is reused to hold the result, 1 when battle.phase is 1, so later frames
                // run the kind 19 branch for that result and kind 20 otherwise.
                valueA = battle.phase == 1 ? 1 : 0;
            }
            else {
                done = DONE;
            }
            phase++;
            break;
        }
        if (waitChildren(valueA == 1, dt)) {
            done = DONE;
        }
        break;
      }

      case 32:   // entity move
        switch (phase) {
        case 0:
            TileMap map = MapScreen.instance.board;
            Character owner = map.getActor(refId);
            if (owner == null) {
            done = DONE;
          }
          else {
              // With no path to the goal the actor is placed on the goal tile and the command ends
              // at once.
              byte[] path  = map.findPath(owner.getTileX(), 
              owner.getTileY(), index, valueA);
            if (path == null) {
              owner.x = index << 4;
                owner.y = valueA << 4;
                owner.setFacing(subtype);
                owner.updateAnimation(false);
              done = DONE;
            }
            else {
                target = owner;
                // Otherwise the path becomes run-length kind-5 children, and the fall-through lets
                // the first step run in this same frame.
                children = buildRunCommands(path, owner , extra);
            }
          }
          
            if (isDone()) break;
          
          phase++;
            // no break
          
          case 1:
          // After the last step the actor turns to the stored final facing.
          if (runSequence(dt)) {
            ((Actor) target).setFacing(subtype);
            ((Actor) target).updateAnimation(false);
            done = DONE;
          }
          break;
          
        default:
          break;
        }
        break;

      case 34:  // sound event
          // The command finishes in the same call; subtype and extra are passed to playMusic with
          // the current volume setting.
          GameData.playMusic(subtype, extra, GameData.musicVolumeIndex);
        done = DONE;
          break;

      case 35:
          setUnitActive();
          break;

      case 36:
            // Finishes in one call; refId, subtype and index are passed straight to
            // engine.changeItem.
            engine.changeItem(refId, subtype, index);
          done = DONE;
          break;

      case 37: {  // sub-call
        if (phase == 0) {
          // phase is advanced before loading, so a failed load is not retried on later frames.
          phase++;
            ScriptCommand s = MapScreen.instance.board.loadSection(subtype, engine);
            if (s == null) {
            done = DONE;
            break;
          }
            // The loaded section becomes the only child, and runSequence runs it to the end.
            children = new ScriptCommand[] {s};
        }
        
          if (runSequence(dt)) {
          done = DONE;
        }
          break;
      }

      case 38: {   // reward from map object
        // With subtype 1, the reward is skipped unless PurchaseScreen.unlocked is set or flag 4 is
        // present.
        if (!PurchaseScreen.unlocked && subtype == 1 && !PurchaseScreen.hasFlag(4)) {
            done = DONE;
            break;
        }
        MapObject chest = MapScreen.instance.board.getSprite(activeId);
        if (chest == null) {
            done = DONE;
            break;
        }
        // Phase 0 or 1 starts animation 1 on the object; the reward follows on the next frame in
        // phase 2.
        switch (phase) {
          case 0:
          case 1:
            chest.playAnim(1);
            phase = 2;
            break;

          case 2:
            StringBuffer buffer = new StringBuffer();
            // A refId of -1 gives index coins; otherwise index copies of the item with that id.
            if (refId == -1) {
                engine.addCoins(index);
                buffer.append(TextResources.getText(78) + index);
            }
            else {
                Item item = GameData.getItem(refId);
                if (item == null) {
                    buffer.append(TextResources.getText(79));
                }
                else {
                    // Item type 2 gets a scaled copy built from the current reroll values, which
                    // are then advanced so the next reward differs; type 9 works the same way with
                    // rerollC.
                    if (item.typeCode == 2) {
                        item = ((Fighter) item).template.generateScaled(0, MapScreen.instance.rerollA, MapScreen.instance.rerollB);
                        engine.rerollB();
                        engine.rerollA();
                    }
                    else if (item.typeCode == 9) {
                        item = ((ItemEffect) item).item.interpolate(MapScreen.instance.rerollC);
                        engine.rerollC();
                    }
                    engine.addItem(item, index);
                    buffer.append(TextResources.getText(80));
                    buffer.append(item.getTitle());
                    buffer.append(index);
                    buffer.append(TextResources.getText(81));
                }
            }
            // The result is shown for 3000 ms, and the object is made inactive so it gives nothing
            // again.
            new MessageBox(buffer.toString(), 3000L).run();
            chest.active = false;
            done = DONE;
            break;

          default:
            break;
        }
        break;
      }

      case 39: {  // show actor
        if (phase == 0) {
            // Phase 0 creates an actor named by text and starts animation subtype with extra; a
            // missing animation ends the command.
            Actor spr = new Actor(text);
          spr.loadSource();
          spr.loadSource();
          spr.playAt(subtype, extra);
          if (spr.getAnimation() == null) {
            done = DONE;
            break;
          }
            target = spr;
            engine.sprites.addElement(spr);
          spr.visible = true;
            // valueC 0 turns the index and valueA map position into a screen position by
            // subtracting the scroll; 1 uses them as they are.
            if (valueC == 0) {
            TileMap map = MapScreen.instance.board;
            if (map == null) {
              done = DONE;
              break;
            }
              spr.x = index - map.scrollX;
              spr.y = valueA - map.scrollY;
          }
            else if (valueC == 1) {
              spr.x = index;
              spr.y = valueA;
          }
            phase++;
            break;
        }
          
          Actor spr = (Actor) target;
          // The actor is ticked each frame and removed from the engine's sprites once idle.
          spr.tick();
          if (spr.isIdle()) {
          done = DONE;
            engine.sprites.removeElement(spr);
            target = null;
          }
          
          break;
      }

        case 40: {
            done = DONE;
        // Finishes after one menu. Only an outcome of 0 acts: option 72 opens an inventory of the
        // stored ids (if any), option 73 an item screen; other options do nothing.
        ChoiceDialog menu = new ChoiceDialog(shopOptions, 4, 1, true);
        menu.run();

        if (menu.getOutcome() == 0) {
          String menuOption = menu.getSelectedText();
          if (menuOption.equals(TextResources.getText(72))) {
            if (target != null) {
              int[] ids = (int[]) target;
              InventoryScreen panel = new InventoryScreen(ids);
              new TitledPanel(panel, GameScreen.offsetX, GameScreen.offsetY, GameScreen.designWidth, GameScreen.designHeight).run();
            }
            break;
          }
          if (menuOption.equals(TextResources.getText(73))) {
            ItemScreen panel = new ItemScreen();
            new TitledPanel(panel, GameScreen.offsetX, GameScreen.offsetY, GameScreen.designWidth, GameScreen.designHeight).run();
          }
        }
          break;
        }

      case 41:
        done = DONE;
        break;

        case 42:
        alignParty();
          break;

        case 43:
            if (phase == 0) {
                // The check runs once in phase 0, and its result stays in valueA while the chosen
                // branch runs.
                valueA = engine.checkItemChange(refId, index);
                phase++;
            }
            // A checkItemChange result of 0 runs the kind 19 child; anything else runs the kind 20
            // child.
            if (waitChildren(valueA == 0, dt)) {
                done = DONE;
            }
            break;

        case 46:
          // Sets engine.finished and ends in the same call.
          engine.finished = true;
          done = DONE;
          break;

        case 48: {    // 成就系统
            done = DONE;
            // Shows the current achievement points, then a menu; only the option whose text
            // matches this fixed string starts the upload task with label, the point total and
            // text.
            new MessageBox("\u4f60\u7684\u6210\u5c31\u503c\u8fbe\u5230\u4e86:" + engine.achievementPoints, 3000L).run();
            ChoiceDialog menu = new ChoiceDialog(achievementOptions, 4, 1, true);
            menu.run();
            if (menu.getOutcome() == 0 && menu.getSelectedText().equals("\u4e0a\u4f20\u6210\u5c31")) {
                PayCanvas.runTask(MainMIDlet.mainInstance, GameScreen.instance, label, "YOUR_APP_ID", String.valueOf(engine.achievementPoints), text);
            }
          break;
        }

        case 49: {
            // Asked once in phase 0; valueA keeps the answer (1 owned, 0 not) while its branch runs.
            if (phase == 0) {
                if (PurchaseScreen.isPurchased(subtype)) {
                    valueA = 1;
                }
                else if (PurchaseScreen.purchase(text, subtype)) {
                    valueA = 1;
                    PurchaseScreen.markPurchased(subtype);
                    PurchaseScreen.save();
                }
                else {
                    valueA = 0;
                }
                phase = 1;
            }
            if (waitChildren(valueA == 1, dt)) {
                done = DONE;
            }
            break;
        }

        case 50:
            done = DONE;
            break;

        case 51:
            done = DONE;
            // Kinds 51 and 52 set and clear the map blackout and finish in one call.
            GameData.mapBlackout = true;
            break;

        case 52:
            done = DONE;
            GameData.mapBlackout = false;
            break;

      case 53:    // wait frames
          // Ends on call refId + 1: with refId 3, phase counts 0, 1, 2 and the fourth call
          // finishes; refId 0 finishes on the first call.
          if (phase >= refId) {
              done = DONE;
              break;
          }
          phase++;
        break;

      case 54: {   // spin actor
          Character actor = MapScreen.instance.board.getActor(subtype);
          if (phase == 0) {
              // Phase 0 sets the total to four turns per round in valueC; zero rounds or a missing
              // actor ends the command.
              if (valueC <= 0) {
                  done = DONE;
                  break;
              }
              if (actor == null) {
                  done = DONE;
                  break;
              }
              valueA = valueC << 2;
              index = 0;
          }
          // index counts down between turns: with refId 2 a turn happens every third call, so one
          // round (4 turns) ends on call 10.
          if (index <= 0) {
              actor.setFacing(Entity.nextDirection(actor.getFacing(), extra));
              actor.updateAnimation(false);
              index = refId;
              phase++;
          }
          else {
              index--;
          }
          if (phase >= valueA) {
              done = DONE;
          }
          break;
      }

      case 55:
          done = DONE;
          if (engine.board != null) {
              // Each effect kind finishes at once; nothing changes when the engine has no board.
              engine.board.effectType = 2;
              engine.board.effectOffDuration = subtype;
              engine.board.effectOnDuration = extra;
              engine.board.effectValue = valueA;
          }
          break;

      case 56:
          done = DONE;
          if (engine.board != null) {
              engine.board.effectType = 0;
          }
          break;

      case 57:
          done = DONE;
          if (engine.board != null) {
              engine.board.effectType = 1;
              engine.board.effectOffDuration = subtype;
              engine.board.effectOnDuration = extra;
              engine.board.effectValue = valueC;
          }
          break;

      case 58:
          done = DONE;
          if (engine.board != null) {
              engine.board.effectType = 0;
              // Also resets the graphics translation to the origin.
              GameScreen.graphics.translate(-GameScreen.graphics.getTranslateX(), -GameScreen.graphics.getTranslateY());
          }
          break;

      case 60: {   // blink actor
          Actor actor = MapScreen.instance.board.getActor(subtype);
          if (phase == 0) {
              actor = MapScreen.instance.board.getActor(subtype);
              if (actor == null) {
                  done = DONE;
                  break;
              }
              // Keeps the actor's current animation so it can be restored after blinking.
              valueA = actor.animId;
              phase++;
              refId = 0;
              index = 0;
          }
          // Every valueC frames the actor switches between no animation (-1) and the saved one,
          // extra times in all: valueC 3 and extra 4 toggle at frames 3, 6, 9 and 12.
          if (index < extra) {
              refId++;
              if (refId >= valueC) {
                  refId = 0;
                  if (actor.getAnimation() == null) {
                      actor.playAnim(valueA);
                  } else {
                      actor.playAnim(-1);
                  }
                  index++;
              }
              break;
          }
          // The saved animation is restored at the end, whatever the last toggle left.
          actor.playAnim(valueA);
          done = DONE;
          break;
      }

      case 61:
          done = DONE;
          break;

        case 62: {    // 选择信息
        switch (valueA) {
          // valueA 0 shows an image loaded from "/" + label + ".png"; 1 shows the first sequence
          // of a loaded animation with its loop limit set to 0.
          case 0:   // image
              Image im = GraphicsUtil.loadImage("/" + label + ".png");
              new MessageBox3(text, im).run();
            break;
            
            case 1:   // animation
                Animation2 animData = Animation2.load(label);
                Animation anim = null;
                if(animData != null) {
                    anim = animData.getSequence(0, false);
                    if(anim != null) {
                        anim.setLoopLimit(0);
                    }
                }
                new MessageBox3(text, anim).run();
            break;

            default:
            break;
        }
        done = DONE;
          break;
        }

        case 63:
            done = DONE;
          break;

        case 64: {    // move actor next to a point
            if (phase == 0) {
                TileMap map = MapScreen.instance.board;
                Character mover = map.getActor(subtype);
                Entity startPoint = map.getActor(extra);
                if (mover != null && startPoint != null) {
                    target = mover;
                    int goalX = startPoint.getTileX();
                    int goalY = startPoint.getTileY();
                    // index names the side of the reference actor: 0 right (+x), 1 left, 2 down
                    // (+y), 3 up, each valueA tiles away.
                    switch (index) {
                        case 0:
                            goalX += valueA;
                            break;
                        case 1:
                            goalX -= valueA;
                            break;
                        case 2:
                            goalY += valueA;
                            break;
                        case 3:
                            goalY -= valueA;
                            break;
                        default:
                            break;
                    }
                    byte[] path = map.findPath(mover.getTileX(), mover.getTileY(), goalX, goalY);
                    // With no path the mover is placed on the goal at once, facing and hiding
                    // applied as on arrival.
                    if (path == null) {
                        mover.x = goalX << 4;
                        mover.y = goalY << 4;
                        mover.setFacing(valueC);
                        mover.updateAnimation(false);
                        if (valueD == 1) {
                            mover.visible = false;
                            // Hiding a map object (kind 1) also makes it passable and inactive.
                            if (mover.kind == 1) {
                                ((MapObject) mover).passable = true;
                                ((MapObject) mover).active = false;
                            }
                        }
                        done = DONE;
                        break;
                    }
                    // Unlike kind 32, stepping starts on the next frame, not in this one.
                    children = buildRunCommands(path, mover, refId);
                    phase++;
                    break;
                }
                done = DONE;
                break;
            }
            // On arrival the mover turns to valueC and, with valueD 1, is hidden.
            if (runSequence(dt)) {
                Actor me = (Actor) target;
                me.setFacing(valueC);
                me.updateAnimation(false);
                if (valueD == 1) {
                    me.visible = false;
                    if (me.kind == 1) {
                        ((MapObject) me).passable = true;
                        ((MapObject) me).active = false;
                    }
                }
                done = DONE;
            }
            break;
        }

      case 65: { // 表情符号
            if (phase == 0) {
            Entity owner = MapScreen.instance.board.getActor(subtype);
            if (owner == null) {
              done = DONE;
              break;
            }
            Actor emote = new Actor("m_face");
            emote.loadSource();
            if (emote.getData() == null) {
                done = DONE;
                break;
            }
            engine.sprites.addElement(emote);
            target = emote;
            emote.playAt(extra, 0);
            // Places the emote in screen space, 8 pixels right of and 32 pixels above the owner,
            // using the board's scroll and centre.
            emote.x = owner.x - MapScreen.instance.board.scrollX + 8 + MapScreen.instance.board.centerX;
            emote.y = owner.y - 32 - MapScreen.instance.board.scrollY + MapScreen.instance.board.centerY;
            phase++;
          }
          
            Actor emote = (Actor) target;
            // The emote is ticked each frame and removed from sprites once idle.
            emote.tick();
            if (emote.isIdle()) {
                done = DONE;
            engine.sprites.removeElement(target);
            target = null;
            }
          
          break;
      }

        case 66:
            collectHeads();
            break;

        case 67:
            // Adds refId points through GraphicsUtil.addClamped with the bounds 1000 and 0, and
            // stores the result as a short.
            engine.achievementPoints = (short)GraphicsUtil.addClamped(engine.achievementPoints, refId, 1000, 0);
                done = DONE;
            break;

        case 68:
                done = DONE;
                new MessageBox("\u4f60\u7684\u6210\u5c31\u503c\u8fbe\u5230\u4e86:" + engine.achievementPoints, 3000L).run();
          break;

        case 69: {    // exchange item
            done=DONE;
            // Both halves are checked first, the removal as a negative amount; any negative result
            // shows its error and changes nothing.
            int excount=engine.checkItemChange(refId,-index);
            if(excount<0) {
                new MessageBox(MapScreen.errorName(excount),2000L).run();
                break;
            }
            excount=engine.checkItemChange(valueA,valueD);
            if(excount<0) {
                new MessageBox(MapScreen.errorName(excount),2000L).run();
                break;
            }
            // The swap happens only after both checks have passed.
            engine.removeItemById(refId, index);
            engine.addItemById(valueA, valueD);
            break;
        }

        case 70: {
          done = DONE;
          ChoiceDialog saveMenu = new ChoiceDialog(saveOptions, 4, 1, true);
          saveMenu.run();

          // Saves and confirms only when the option with text 69 is chosen.
          if(saveMenu.getOutcome() == 0 && saveMenu.getSelectedText().equals(TextResources.getText(69))){
            GameData.saveGameState(engine);
            new MessageBox(TextResources.getText(71), 2000L).run();
          }
          break;
        }

        case 71:
            done = DONE;
            break;

        case 72:   // random branch
            if (phase == 0) {
            // Decided once in phase 0; a draw below valueA picks the kind 19 branch, otherwise
            // kind 20.
            valueB = GraphicsUtil.randomBelow(100) < valueA ? 1 : 0;
                phase = 1;
            }
            if (waitChildren(valueB == 1, dt)) {
                done = DONE;
            }
            break;

        case 73: {
            done = DONE;
            // Finishes at once; the skill is added only when both the skill and the unit are
            // found.
            Skill skill = GameData.getSkill(valueA, valueB);
        if (skill != null) {
            Character unit = engine.findUnit(valueC);
            if (unit != null) {
                unit.addSkill(skill);
            }
        }
          break;
        }

      case 74: {
          done = DONE;
        ChoiceDialog menu = new ChoiceDialog(upgradeOptions, 4, 1, true);
        menu.run();

        // Option 82 opens the equipment panel and 83 an inventory screen; option 70 or any outcome
        // other than 0 closes without a panel.
        if (menu.getOutcome() == 0 && !menu.getSelectedText().equals(TextResources.getText(70))) {
              Panel panel = null;
              if (menu.getSelectedText().equals(TextResources.getText(82))) {
                panel = new EquipmentPanel();
              }
              else if (menu.getSelectedText().equals(TextResources.getText(83))) {
                panel = new InventoryScreen2();
              }

              new TitledPanel(panel, GameScreen.offsetX, GameScreen.offsetY, GameScreen.designWidth, GameScreen.designHeight).run();
          }
          break;
      }

        case 75:
            // Sets gameCleared on the map screen and ends in the same call.
            MapScreen.instance.gameCleared = true;
             done = DONE;
            break;

      default:
        // Kinds without a branch here finish at once, so a parent sequence moves past them.
        done = DONE;
        break;
      }
  }


  /** @return true if the script command has completed */
    public final boolean isDone() {
        return done == DONE;
    }


    /**
     * Writes this node in the kind-1 layout read() expects, with a null text or label written as
     * an empty string; the label and subtype are written only when refId has bits 0 and 1 set.
     */
    public final byte[] toBytes() throws IOException {
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(out);
        try {
            dout.writeByte(1);
            dout.writeUTF(text == null ? "" : text);
            dout.writeByte(GraphicsUtil.toSignedByte(index));
            dout.writeByte(refId);
            if ((refId & 0x01) != 0) {
                dout.writeUTF(label == null ? "" : label);
            }
            if ((refId & 0x02) != 0) {
                dout.writeByte(subtype);
            }
            dout.writeByte(extra);
            dout.writeByte(valueC);
            return out.toByteArray();
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            // Both streams are closed in every case, including when a write throws.
            GraphicsUtil.closeQuietly(out);
            GraphicsUtil.closeQuietly(dout);
        }
    }

  //--------------------------------------------------------------------

  private static String[] upgradeOptions = new String[]{ TextResources.getText(82), TextResources.getText(83), TextResources.getText(70) };
  private static String[] saveOptions = new String[]{ TextResources.getText(69), TextResources.getText(70) };
  private static String[] achievementOptions = new String[]{ TextResources.getText(84), TextResources.getText(70) };
  private static String[] shopOptions = new String[]{ TextResources.getText(72), TextResources.getText(73), TextResources.getText(74) };

}
