/*
 * Keeps a scrollable list of rows, each a main string and an optional second string, with one
 * selected row. selectNext and selectPrevious wrap the selection and call updateScroll, which
 * moves scrollTop just enough to keep the selection on screen. removeAt and ensureVisible set
 * scrollTop directly. paintContent draws only the rows from scrollTop that fit in height,
 * highlights the selected one, and adds a scrollbar when the rows overflow.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * items and subItems are parallel vectors. Index i of each forms row i. The mutators keep both the
 * same length, and paintContent shows nothing if the lengths differ.
 */
public final class MenuList extends FramedWidget
{
    private Vector items   = null;
    private Vector subItems = null;
    /**
     * Index of the first row drawn; the number of visible rows is height / fontHeight.
     */
    private int    scrollTop = 0;
    private int    selected  = 0;


    public MenuList() {
        super(1);
        this.items = new Vector();
        this.subItems = new Vector();
    }

    /**
     * Scrolls so the selection sits on the last visible row once it reaches that row. With height
     * 60 and fontHeight 12 there are 5 rows, so selected 5 with scrollTop 0 gives scrollTop 1.
     * Wrapping back to 0 then resets scrollTop to 0.
     */
    private void updateScroll() {
        final int maxVisible = this.height / GraphicsUtil.fontHeight;
        if (this.selected < this.scrollTop) {
            this.scrollTop = this.selected;
        } else if (this.selected >= this.scrollTop + maxVisible - 1) {
            this.scrollTop = this.selected - maxVisible + 1;
        }
    }

    public final void selectPrevious() {
        final int count = this.items.size();
        if (count > 0) {
            // Adding count before the modulo keeps the result non-negative, so 0 wraps to count -
            // 1.
            this.selected = (this.selected - 1 + count) % count;
            this.updateScroll();
        }
    }

    /**
     * The selected index is not shifted, so removing a row above the selection moves the highlight
     * onto the row that followed it. Removing the only row leaves selected at -1.
     */
    public final void removeAt(final int index) {
        if (index >= 0 && index < this.items.size()) {
            this.items.removeElementAt(index);
            this.subItems.removeElementAt(index);
            // When the removed row was the last one and was selected, the selection moves up one
            // and the scroll shows the last page, or the top once every row fits.
            if (this.selected >= this.items.size()) {
                --this.selected;
                final int maxVisible = this.height / GraphicsUtil.fontHeight;
                this.scrollTop = Math.max(0, this.selected - maxVisible + 1);
            }
        }
    }

    public final void setItem(final int index, final String item, final String subItem) {
        // Out-of-range indices are ignored, and the check covers both vectors.
        if (!(index < 0 | index >= this.items.size() | index >= this.subItems.size())) {
            this.items.setElementAt(item, index);
            this.subItems.setElementAt(subItem, index);
        }
    }

    public final void add(final String item, final String subItem) {
        this.items.addElement(item);
        this.subItems.addElement(subItem);
    }

    @Override
    public final void paintContent(final Graphics g, final int x, final int y) {
        if (this.items.size() == 0 || this.items.size() != this.subItems.size()) {
            return;
        }

        final int rows = this.height / GraphicsUtil.fontHeight;
        // A height smaller than one font line fits no row, so nothing is drawn.
        if (rows <= 0) {
            return;
        }

        // With a scrollbar the right 6 pixels are reserved. Second strings end before that strip,
        // and drawBar draws inside it.
        final boolean hasScrollbar = rows < this.items.size();

        for (int row = 0; row < rows; ++row) {
            final int drawY = y + row * GraphicsUtil.fontHeight;
            final int idx = row + this.scrollTop;
            // Skips slots past the last row when the list ends inside the window.
            if (idx < 0 || idx >= this.items.size()) {
                continue;
            }

            if (idx == this.selected) {
                g.setColor(0x745C43);
                g.fillRect(x, drawY, this.width - 1, GraphicsUtil.fontHeight);
                g.setColor(0xF9DF86);
            } else {
                g.setColor(0x463830);
            }

            final String item = (idx >= 0 && idx < this.items.size()) ? (String) this.items.elementAt(idx) : null;
            final String subItem = (idx >= 0 && idx < this.subItems.size()) ? (String) this.subItems.elementAt(idx) : null;

            if (item != null) {
                if (subItem == null) {
                    // A row with only one string is centred.
                    g.drawString(item, x + this.width / 2, drawY, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.drawString(item, x, drawY, Graphics.LEFT | Graphics.TOP);
                }
            }

            if (subItem != null) {
                if (item == null) {
                    g.drawString(subItem, x + this.width / 2, drawY, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.drawString(subItem, x + this.width - (hasScrollbar ? 6 : 0), drawY, Graphics.RIGHT | Graphics.TOP);
                }
            }
        }

        if (hasScrollbar) {
            GraphicsUtil.drawBar(g, this.items.size(), this.scrollTop, rows, x + this.width - 6, y, this.height);
        }
    }

    public final void selectNext() {
        final int count = this.items.size();
        if (count > 0) {
            // The last row wraps to 0, and updateScroll then resets scrollTop to 0.
            this.selected = (this.selected + 1) % count;
            this.updateScroll();
        }
    }

    public final int getSelectedIndex() {
        return this.selected;
    }

    public final int size() {
        return this.items.size();
    }

    /**
     * Only the rows are removed; selected and scrollTop keep their values until reset or
     * ensureVisible runs.
     */
    public final void clear() {
        this.items.removeAllElements();
        this.subItems.removeAllElements();
    }

    public final String getSelectedItem() {
        return (this.selected >= 0 && this.selected < this.items.size()) ? (String) this.items.elementAt(this.selected) : null;
    }

    /**
     * Clamps the selection after rows shrink and places it on the last visible row, or scrolls to
     * the top when it fits on the first page. With 3 rows, selected 7 and 5 visible rows, selected
     * becomes 2 and scrollTop 0. An empty list leaves selected at -1.
     */
    public final void ensureVisible() {
        final int count = this.items.size();
        if (this.selected >= count) {
            this.selected = count - 1;
        }
        final int maxVisible = this.height / GraphicsUtil.fontHeight;
        this.scrollTop = Math.max(0, this.selected - maxVisible + 1);
    }

    public final void reset() {
        this.scrollTop = 0;
        this.selected = 0;
    }
}
