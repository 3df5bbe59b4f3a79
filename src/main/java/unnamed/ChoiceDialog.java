/*
 * Shows a modal list of options and lets the player pick one, where each option is word-wrapped
 * into one or more display rows. The constructor wraps the options and sizes the box.
 * selectPrevious and selectNext move selectedIndex and call ensureVisible, which moves the view
 * (topIndex plus topOffset) so the whole selected option can be seen. paintContent draws the rows
 * from that view position. handleKey sets outcome, and a caller then reads getOutcome,
 * getSelectedText or getSelectedIndex once the dialog has run.
 */
package unnamed;

import game.GameScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ChoiceDialog extends FramedWidget {
    private static int shadowColor = 5851198;
    private static int frameColor = 3021840;

    /**
     * This uses the same formula as maxRows in the constructor: the screen height less two 15 px
     * paddings and the 6 px border, divided by the font height. For example, screen height 320 and
     * font height 16 give (320 - 36) / 16 = 17 rows.
     */
    private int visibleRows = (GameScreen.screenHeight - 30 - 6) / GraphicsUtil.fontHeight;
    private int highlightColor = 16770123;
    private boolean closable = true;
    /**
     * Holds one array of wrapped rows for each option, so an option can take several rows. It
     * stays null when no options are given.
     */
    private String[][] lines = null;
    private int textWidth = 0;
    /**
     * The total of wrapped rows over all options. It drives the dialog height and the scrollbar.
     */
    private int lineCount = 0;
    private boolean scrollable = false;
    private int selectedIndex = 0;
    /**
     * The view starts at row topOffset of option topIndex. This allows a tall option to be partly
     * scrolled off the top.
     */
    private int topIndex = 0;
    private int topOffset = 0;

    public ChoiceDialog(String[] options, int layout, int rightIcon, boolean allowClose) {
        this.closable = allowClose;
        leftSoftKeyIcon = 4;
        rightSoftKeyIcon = rightIcon;
        bgColor = 13940368;
        fillColor = 5131866;

        int screenW = GameScreen.screenWidth;
        int screenH = GameScreen.screenHeight;
        int padding = 15;
        int contentW = screenW - (padding * 2);

        // Leaves room for the 6 px border and a 10 px strip. For example, screen width 240 gives
        // contentW 210 and textWidth 194.
        textWidth = contentW - 6 - 10;

        // Wrap options into lines
        if (options != null) {
            lines = new String[options.length][];
            for (int i = 0; i < options.length; i++) {
                lines[i] = GraphicsUtil.wrapText(options[i], GraphicsUtil.defaultFont, textWidth);
                lineCount += lines[i].length;
            }
        }

        int maxRows = (screenH - (padding * 2) - 6) / GraphicsUtil.fontHeight;
        int dialogH;

        // When the rows do not fit, the height is capped at maxRows and the box grows 10 px wider
        // for the scrollbar. For example, 20 rows with maxRows 17 and font height 16 give a height
        // of 17 * 16 + 6 = 278.
        if (lineCount > maxRows) {
            dialogH = maxRows * GraphicsUtil.fontHeight + 6;
            scrollable = true;
            contentW += 10;
        } else {
            dialogH = lineCount * GraphicsUtil.fontHeight + 6;
            scrollable = false;
        }

        // screenW equals GameScreen.screenWidth, so x always works out to the padding of 15.
        x = GameScreen.screenWidth - screenW + padding;
        // Centres the box vertically.
        y = (screenH - dialogH) / 2;
        width = contentW;
        height = dialogH;
    }

    /**
     * True only when the dialog was accepted (outcome 0) on the first option. allowClose also picks
     * the right soft-key icon, 1 (back) or 0 (none).
     */
    public static boolean confirm(boolean allowClose) {
        String[] options = new String[2];
        options[0] = TextResources.getText(184);
        options[1] = TextResources.getText(185);
        ChoiceDialog dialog = new ChoiceDialog(options, 4, allowClose ? 1 : 0, allowClose);
        dialog.run();
        // A closed dialog (outcome 1) gives false whatever option is highlighted.
        return dialog.getOutcome() == 0 && dialog.getSelectedText().equals(TextResources.getText(184));
    }

    private void ensureVisible() {
        // This covers a selection above the view, or at the view's top but partly scrolled off. It
        // snaps the view to the selection's first row. Wrapping from the last option to the first
        // always takes this branch.
        if (selectedIndex < topIndex || (selectedIndex == topIndex && topOffset != 0)) {
            topIndex = selectedIndex;
            topOffset = 0;
            return;
        }

        // Count the rows from the top of the view to the end of the selected item
        int totalRows = -1;
        if (topIndex >= 0 && topIndex < lines.length && selectedIndex >= 0 && selectedIndex < lines.length
            && topOffset >= 0 && topOffset < lines[topIndex].length) {
            totalRows = lines[topIndex].length - topOffset;
            for (int i = topIndex + 1; i < selectedIndex; i++) {
                totalRows += lines[i].length;
            }
            totalRows += lines[selectedIndex].length;
        }

        // The loop walks back from the selection and spends visibleRows, so the selection's last
        // row sits at the bottom. An option too tall for the remaining rows is entered at
        // topOffset. For example, with visibleRows 4 and row counts [2,3,2] with 2 selected:
        // option 2 leaves 2 rows, then option 1 (3 rows) gets topOffset 1, so the view is topIndex
        // 1, topOffset 1.
        if (totalRows > visibleRows) {
            // Scroll so selectedIndex is at the bottom of visible area
            int remaining = visibleRows;
            // Starts one past the selection because the loop decrements before it uses topIndex.
            topIndex = selectedIndex + 1;
            while (remaining > 0) {
                topIndex--;
                if (remaining < lines[topIndex].length) {
                    topOffset = lines[topIndex].length - remaining;
                    break;
                }
                remaining -= lines[topIndex].length;
                topOffset = 0;
            }
        }
    }

    @Override
    public final void paintContent(Graphics g, int x, int y) {
        // The saved clip is restored on both exits, so later drawing is not limited to the dialog.
        int[] clip = GraphicsUtil.saveClip(g);
        g.clipRect(this.x, this.y, width, height);
        fillBackground(g);

        // Draw background/frame graphics
        drawOwnBorder(g);

        // With no rows, only the background and border are drawn.
        if (lineCount == 0) {
            GraphicsUtil.restoreClip(g, clip);
            return;
        }

        // The highlight bar covers every row of the selected option. It is drawn once at its first
        // row, so it is missing when that row is scrolled off above.
        int selectedRowHeight = GraphicsUtil.fontHeight * lines[selectedIndex].length;
        // Draws at most visibleRows rows, and fewer when the whole list is shorter.
        int totalVisible = visibleRows;
        if (totalVisible > lineCount) {
            totalVisible = lineCount;
        }

        // Draw lines with selection highlight
        int lineIdx = topIndex;
        int lineOffset = topOffset;
        for (int i = 0; i < totalVisible; i++) {
            // The 3 px inset keeps the text inside the border.
            int drawY = this.y + 3 + (i * GraphicsUtil.fontHeight);

            // Highlight selected line
            if (lineIdx == selectedIndex && lineOffset == 0) {
                g.setColor(6376761);
                g.fillRect(this.x + 3, drawY, width - 6 - 1, selectedRowHeight);
            }

            // Set highlight color for selected line
            if (lineIdx == selectedIndex) {
                g.setColor(highlightColor);
            } else {
                g.setColor(fillColor);
            }

            g.drawString(lines[lineIdx][lineOffset],
                this.x + 3 + (textWidth / 2), drawY,
                Graphics.HCENTER | Graphics.TOP);

            // Advance to next visual line
            lineOffset++;
            // After an option's last row, drawing moves on to row 0 of the next option.
            if (lineOffset >= lines[lineIdx].length) {
                lineOffset = 0;
                lineIdx++;
            }
        }

        // Draw scrollbar if needed
        if (scrollable) {
            // Count the rows above the top item
            int rowsAbove = 0;
            if (lines != null && topIndex >= 0 && topIndex < lines.length) {
                for (int i = 0; i < topIndex; i++) {
                    rowsAbove += lines[i].length;
                }
            }
            GraphicsUtil.drawBar(g, lineCount, rowsAbove + topOffset,
                visibleRows, this.x + width - 6, this.y, height);
        }

        GraphicsUtil.restoreClip(g, clip);
    }

    @Override
    public final boolean handleKey(int keyCode, int heldKey) {
        // Returns true only when the dialog ends. Outcome 0 means accepted and 1 means closed.
        // Navigation returns false.
        switch (keyCode) {
            case -7: // Right soft key
                if (closable) {
                    outcome = 1;
                    return true;
                }
                // When the dialog is not closable, the right soft key is ignored.
                break;
            case -6: // Left soft key
            case Canvas.KEY_NUM5:
                outcome = 0;
                return true;
            case Canvas.KEY_NUM2:
                selectPrevious();
                break;
            case Canvas.KEY_NUM8:
                selectNext();
                break;
        }
        return false;
    }

    public final void selectPrevious() {
        // Adding lines.length keeps the value non-negative. For example, with 3 options, moving
        // back from 0 gives (-1 + 3) % 3 = 2. There must be at least one option, because a modulus
        // of zero throws ArithmeticException.
        selectedIndex = (selectedIndex - 1 + lines.length) % lines.length;
        ensureVisible();
    }

    public final void selectNext() {
        selectedIndex = (selectedIndex + 1) % lines.length;
        ensureVisible();
    }

    /**
     * Joins the selected option's wrapped rows with no separator. Returns null when there are no
     * options.
     */
    public final String getSelectedText() {
        String result;
        if (lines != null && selectedIndex >= 0 && selectedIndex < lines.length) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < lines[selectedIndex].length; i++) {
                sb.append(lines[selectedIndex][i]);
            }
            result = sb.toString();
        } else {
            result = null;
        }
        return result;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }
}
