/*
 * Loads one frame table and its embedded PNG from a stream, then draws frames by their one-byte
 * id. The frame fields are parallel arrays indexed by table position, and indexOfFrame maps an id
 * to that position for getDrawnWidth-style lookups and drawFrame. load must run before drawing;
 * until it has, or if it failed, drawFrame draws nothing. The static text helpers are independent
 * of any sheet.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame sheet (/sprite/<name>.fra): a PNG cut into frames that SpriteRow draws by id, plus
 * the static outlined/coloured text helpers.
 * <p>
 * File format (big-endian):
 * <pre>
 *   [u8]     frameCount
 *   For each frame:
 *     [u8]   frameId
 *     [s16]  x, [s16] y, [s16] width, [s16] height   (region inside the PNG)
 *   [s32]    pngLength
 *   [bytes]  PNG image, pngLength bytes
 * </pre>
 */
public final class SpriteSheet {

    /** Sprite transform that results from mirroring a frame drawn with transform t. */
    private static final byte[] MIRRORED = new byte[] {2, 3, 0, 1, 5, 4, 7, 6};

    /**
     * The parallel arrays below all have frameCount entries, and index i describes one frame.
     */
    public String  name = null;
    private byte[]  ids = null;
    private short[] xs = null;
    private short[] ys = null;
    private short[] widths = null;
    private short[] heights = null;
    private Image   image = null;

    public SpriteSheet(String name) {
        this.name = name;
    }

    public final void load(DataInputStream in) {
        try {
            int count = GraphicsUtil.toUnsignedShort(in.readByte());
            ids = new byte[count];
            xs = new short[count];
            ys = new short[count];
            widths = new short[count];
            heights = new short[count];
            for (int i = 0; i < count; i++) {
                ids[i] = in.readByte();
                xs[i] = in.readShort();
                ys[i] = in.readShort();
                widths[i] = in.readShort();
                heights[i] = in.readShort();
            }
            // The PNG length is a full 32-bit int, and readFully throws if the stream ends before
            // that many bytes arrive.
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            image = Image.createImage(png, 0, png.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Returns the table index of a frame id, or -1 when the sheet has no such frame. */
    public final int indexOfFrame(byte frameId) {
        // This is a linear search, so with duplicate ids the first table entry wins. Before load,
        // ids is null and every lookup gives -1.
        for (int i = 0; ids != null && i < ids.length; i++) {
            if (ids[i] == frameId) {
                return i;
            }
        }
        return -1;
    }

    public final short[] getFrameWidths() {
        return widths;
    }

    /** Horizontal extent of a frame as drawn: its width, or its height under a 90-degree transform. */
    public final int getDrawnWidth(int index, byte transform) {
        // Sprite transforms 4 to 7 are the 90- and 270-degree rotations, so a 20x10 frame drawn
        // with transform 5 is 10 pixels wide.
        return transform >= 4 ? heights[index] : widths[index];
    }

    /** Draws a frame with its top-left at (x, y); mirrored flips the transformed frame horizontally. */
    public final void drawFrame(Graphics g, byte frameId, int x, int y, boolean mirrored, byte transform) {
        int i = indexOfFrame(frameId);
        if (i < 0 || image == null) {
            return;
        }
        // Masking keeps the transform within 0 to 7, the range of the MIRRORED table.
        int t = transform & 7;
        // Mirroring remaps the transform rather than flipping afterwards. For example, transform 0
        // (none) becomes 2 (mirror), and 3 (rotate 180) becomes 1.
        g.drawRegion(image, xs[i], ys[i], widths[i], heights[i], mirrored ? MIRRORED[t] : t, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws text in textRGB with a one-pixel outline in outlineRGB. A null text draws nothing. */
    public static void drawOutlinedText(Graphics g, int outlineRGB, int textRGB, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        g.setColor(outlineRGB);
        // The text is drawn at the eight neighbouring offsets in the outline colour, and the last
        // draw in textRGB covers the centre, which makes nine drawString calls per text.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                if (dx != 0 || dy != 0) {
                    g.drawString(text, x + dx, y + dy, anchor);
                }
            }
        }
        g.setColor(textRGB);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws text in a single colour with no outline, and ignores null text as drawOutlinedText
     * does.
     */
    public static void drawColoredText(Graphics g, int rgb, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        g.setColor(rgb);
        g.drawString(text, x, y, anchor);
    }
}
