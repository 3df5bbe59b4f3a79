package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import game.GameScreen;

// Centered message box sized to its wrapped text; may only close after an optional delay.
public final class MessageBox extends FramedWidget {
    private long shownAt = 0L;
    private long delayMillis = -1L;
    private String text = null;

    public MessageBox(String contentText, long displayDelayMillis) {
        this.bgColor = 6376761;
        this.delayMillis = displayDelayMillis;
        this.text = contentText;

        int maxWidth = GameScreen.screenWidth - 30;
        // 12 is 6 px of padding on each side, matching contentWidth and the x offset of 6 in
        // paintContent.
        int preferredWidth = GraphicsUtil.textWidth(contentText) + 12;
        int width = Math.min(preferredWidth, maxWidth);
        // 30 px screen margin plus 3 px padding above and below the text.
        int maxTextHeight = GameScreen.screenHeight - 30 - 6;
        int maxLines = maxTextHeight / GraphicsUtil.fontHeight;
        int contentWidth = width - 12;
        int lines = GraphicsUtil.countWrappedLines(contentText, contentWidth);
        // Text beyond maxLines is cut off by the clip; screenHeight 320 and fontHeight 16 allow
        // 284 / 16 = 17 lines.
        int height = (lines > maxLines ? maxLines * GraphicsUtil.fontHeight : lines * GraphicsUtil.fontHeight)
                + 6;

        this.x = (GameScreen.screenWidth - width) / 2;
        this.y = GameScreen.screenHeight / 2 - height / 2;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void show() {
        super.show();
        // The delay counts from showing, not from construction.
        this.shownAt = System.currentTimeMillis();
    }

    @Override
    public final void paintContent(Graphics g, int x, int y) {
        int[] savedClip = GraphicsUtil.saveClip(g);
        g.clipRect(this.x, this.y, this.width - 1, this.height - 1);
        fillBackground(g);
        drawOwnBorder(g);
        int textY = this.y + 3;
        GraphicsUtil.drawWrappedText(g, this.text, this.fillColor, textY,
                x + 6, textY,
                this.width - 12, this.height - 6);
        GraphicsUtil.restoreClip(g, savedClip);
    }

    // A key press, or a held key 0, closes at once; otherwise only after the delay has passed.
    @Override
    public final boolean handleKey(int key, int heldKey) {
        // A delay of -1 means only a key press or a held key 0 can close the box.
        if (key == 0 && heldKey != Canvas.KEY_NUM0) {
            return this.delayMillis != -1L && this.shownAt + this.delayMillis < System.currentTimeMillis();
        }
        return true;
    }
}
