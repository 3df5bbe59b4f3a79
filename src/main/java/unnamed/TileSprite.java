/*
 * Holds one tile sheet image with its grid geometry and draws single cells from it, anchored at
 * their bottom-left corner. drawCell turns a cell index into a source rectangle. It then either
 * copies that region directly or, when a transform is set, clips to the destination cell and draws
 * the transformed whole image behind it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileSprite {

    public TileMap          owner;
    public String           name;

    public Image            image;
    public int              firstFrame;
    /**
     * Number of valid cells; indices at or above it are not drawn.
     */
    public int              cellCount;
    public int              cellWidth;
    public int              cellHeight;
    public int              transform;
    public int              flags;
    public String           maskName;
    public byte[]           cellMap;
    /**
     * Cells per row in the image. It must be non-zero before drawCell runs, since drawCell divides
     * by it.
     */
    public int              columns;

    /* ================================================================== */
    /*  Construction                                                      */
    /* ================================================================== */

    public TileSprite(final TileMap owner) {
        this.owner      = null;
        this.name       = null;
        this.image      = null;
        this.firstFrame = 0;
        this.cellCount  = 0;
        this.cellWidth  = 0;
        this.cellHeight = 0;
        this.transform  = 0;
        this.flags      = 0;
        this.maskName   = "";
        this.cellMap    = null;
        this.columns    = 0;
        this.owner      = owner;
    }

    /* ================================================================== */
    /*  Rendering                                                         */
    /* ================================================================== */

    /**
     * Draw a specific sub-cell from the sprite image at the given position.
     * Uses identity mapping (no cell lookup table).
     * <p>
     * Usage: {@code tileSprite.drawCell(g, cellIndex, 0, destX, destY)}
     */
    public final void drawCell(
        final Graphics g,
        final int cellIndex,
        final int unused,
        int destX,
        int destY) {

        if (image == null) {
            return;
        }

        // Only the low 8 bits of cellIndex count, and 0xFF marks an empty cell.
        final int mapped = GraphicsUtil.toUnsignedByte(cellIndex);
        if (mapped == 0xFF || mapped >= cellCount) {
            return;
        }

        // The column offset is a fixed 16 pixels per cell, while rows use cellHeight. With columns
        // 8, index 10 gives srcX 32 and srcY equal to cellHeight.
        final int srcX = (mapped % columns) << 4;
        final int srcY = (mapped / columns) * cellHeight;
        final int w    = cellWidth;
        final int h    = cellHeight;

        if (transform == Sprite.TRANS_NONE) {
            GraphicsUtil.drawImageRegion(g, image, srcX, srcY, w, h, Sprite.TRANS_NONE,
                destX, destY, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            // destY is the bottom edge, so the clip spans destY - h to destY. The saved clip is
            // put back once the image is drawn.
            final int[] savedClip = GraphicsUtil.saveClip(g);
            g.clipRect(destX, destY - h, w, h);
            GraphicsUtil.drawImageRegion(g, image,
                0, 0,
                image.getWidth(), image.getHeight(),
                transform,
                destX - srcX,
                destY - srcY - h,
                Graphics.TOP | Graphics.LEFT);
            GraphicsUtil.restoreClip(g, savedClip);
        }
    }
}
