/*
 * Draws the shared border palette as a band of 1 px horizontal lines, one per colour from the top
 * down, so its height equals the palette length.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ColorStripe extends FramedWidget {
    private static int[] palette = FramedWidget.borderColors;
    public static final int paletteSize = palette.length;

    public ColorStripe() {
        super(5);
        height = paletteSize;
    }

    @Override
    public final void paintContent(Graphics g, int x, int y) {
        for (int i = 0; i < palette.length; i++) {
            g.setColor(palette[i]);
            g.drawLine(x, y + i, x + width, y + i);
        }
    }
}
