/*
 * Builds an animation from a packed sprite resource. The resource holds, in order in one stream, a
 * table of frame ids mapped to frame sheets, then pose actions, then sequences. load first asks
 * GameData for a cached animation by that name and parses the file only when none is found. Each
 * frame is taken from GameData by name when present, otherwise parsed from its own .fra resource.
 * Callers then look up actions by pose, sequences by id, and frames by id or name on the loaded
 * instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.util.ContextHolder;

/**
 * Loads packed sprite animations (.ani files) and their frame data.
 * Holds frames by id, actions by pose and sequences by id.
 */
public final class Animation2 {
    private String name = null;
    /**
     * Keyed by Short frame id, so getFrame must look up with a Short: a Hashtable compares keys
     * with equals, and a Short never equals an Integer of the same value.
     */
    private Hashtable frames = null;
    /**
     * Keyed by Integer pose, unlike frames, so lookups here must box the pose as an Integer.
     */
    private Hashtable actions = null;
    private Hashtable sequences = null;

    private Animation2(String name) {
        this.name = name;
        this.frames = new Hashtable();
        this.actions = new Hashtable();
        this.sequences = new Hashtable();
    }

    /**
     * Returns null for a blank name, a missing .ani resource or any exception while parsing, so a
     * partly built animation is never handed back.
     */
    private static Animation2 loadFromFile(String animName) {
        if (animName == null || animName.trim().length() == 0) {
            return null;
        }
        String resourcePath = "/sprite/" + animName + ".ani";
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;
        inputStream = ContextHolder.getResourceAsStream("".getClass(), resourcePath);
        if (inputStream == null) {
            return null;
        }
        Animation2 animation;
        try {
            dataInputStream = new DataInputStream(inputStream);
            animation = new Animation2(animName);
            int frameCount = GraphicsUtil.toUnsignedShort(dataInputStream.readByte());
            if (frameCount > 0) {
                for (int i = 0; i < frameCount; i++) {
                    int frameId = GraphicsUtil.toUnsignedShort(dataInputStream.readByte());
                    String frameName = dataInputStream.readUTF();
                    // A frame already known to GameData is reused as is instead of being parsed
                    // again.
                    SpriteSheet frame = GameData.findFrameByName(frameName);
                    if (frame == null) {
                        String framePath = "/sprite/" + frameName + ".fra";
                        InputStream frameStream = null;
                        DataInputStream frameData = null;
                        frameStream = ContextHolder.getResourceAsStream("".getClass(), framePath);
                        // A frame whose .fra resource is missing is skipped, so its id gets no
                        // entry and getFrame returns null for it.
                        if (frameStream == null) {
                            continue;
                        }
                        frameData = new DataInputStream(frameStream);
                        frame = new SpriteSheet(frameName);
                        try {
                            frame.load(frameData);
                        } finally {
                            // Both streams are closed even when load throws; the exception then
                            // reaches the outer catch and the whole animation is dropped.
                            GraphicsUtil.closeQuietly(frameStream);
                            GraphicsUtil.closeQuietly(frameData);
                        }
                    }
                    if (frame != null) {
                        animation.frames.put(new Short((short) frameId), frame);
                    }
                }
            }
            // Actions and sequences follow the frame table in the same stream, so these two reads
            // must stay in this order and after the frame loop.
            animation.readActions(dataInputStream);
            animation.readSequences(dataInputStream);
        } catch (Exception e) {
            e.printStackTrace();
            animation = null;
        } finally {
            GraphicsUtil.closeQuietly(inputStream);
            GraphicsUtil.closeQuietly(dataInputStream);
        }
        return animation;
    }

    private void readActions(DataInputStream stream) throws IOException {
        int count = GraphicsUtil.toUnsignedShort(stream.readByte());
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                SpriteRow row = new SpriteRow();
                int pose = GraphicsUtil.toUnsignedByte(stream.readByte());
                row.load(stream, this);
                // A pose that appears twice keeps only the last row read.
                this.actions.put(new Integer(pose), row);
            }
        }
    }

    private void readSequences(DataInputStream stream) throws IOException {
        int count = GraphicsUtil.toUnsignedByte(stream.readByte());
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                Animation player = new Animation();
                player.load(stream, this);
                // Sequences are keyed by the id each loaded Animation reports, so a repeated id
                // keeps the last one read.
                this.sequences.put(new Integer(player.getId()), player);
            }
        }
    }

    public final SpriteRow getAction(int pose) {
        return (SpriteRow) this.actions.get(new Integer(pose));
    }

    /**
     * The flip flag is set on the stored sequence before copying, so it stays on that stored
     * instance until the next call. The caller gets the result of copy(), not the stored object,
     * and an unknown id gives null.
     */
    public final Animation getSequence(int sequenceId, boolean flipped) {
        Animation player = (Animation) this.sequences.get(new Integer(sequenceId));
        if (player != null) {
            player.setFlipped(flipped);
            return player.copy();
        }
        return null;
    }

    public static Animation2 load(String animName) {
        Animation2 cached = GameData.findAnimationByName(animName);
        return cached != null ? cached : loadFromFile(animName);
    }

    public final SpriteSheet getFrame(short frameId) {
        Object frame = this.frames.get(new Short(frameId));
        return frame == null ? null : (SpriteSheet) frame;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Linear scan over all frames comparing names exactly; a blank name, or the name of a skipped
     * frame, gives null.
     */
    public final SpriteSheet findFrame(String frameName) {
        if (frameName == null || frameName.trim().length() == 0) {
            return null;
        }
        Enumeration frameEnum = this.frames.elements();
        while (frameEnum.hasMoreElements()) {
            SpriteSheet frame = (SpriteSheet) frameEnum.nextElement();
            if (frame.name.equals(frameName)) {
                return frame;
            }
        }
        return null;
    }
}
