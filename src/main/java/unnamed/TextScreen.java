/*
 * Displays fixed text inside the titled frame. The label is created with the screen, placed and
 * filled in layout, and scrolled one line per key press.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A titled page of scrolling text (help, about, item descriptions), hosted by a TitledPanel.
 * Keys 2 and 8 scroll the text one line up or down; the host closes it.
 */
public final class TextScreen extends Panel {
    private ScrollingLabel label = new ScrollingLabel();
    private String text = null;


    public TextScreen(String title, String text) {
        super(title);
        this.text = text;
        // The label is added as a child at construction, but it gets its bounds and text only in
        // layout.
        addChild(label);
    }


    @Override
    public final void layout() {
        // The 3 px inset on each side matches the width and height minus 6. The text is wrapped at
        // the label's width, so it is set after the width.
        label.x = 3;
        label.y = 3;
        label.width = width - 6;
        label.height = height - 6;
        label.setText(text);
    }


    @Override
    public final void paint(Graphics g, int x, int y) {
        // The frame is drawn first, so the label's text paints over it.
        super.drawFrame(g, x, y);
        super.paintChildren(g, x, y);
    }


    @Override
    public final boolean handleKey(int keyCode, int heldKey) {
        switch (keyCode) {
        default:
            break;
        case '2':
            label.scrollUp();
            break;
        case '8':
            label.scrollDown();
            break;
        }
        // Every key returns false, so this screen never closes itself.
        return false;
    }


    @Override
    public final void onShow() {}

    @Override
    public final void onExit() {}
}
