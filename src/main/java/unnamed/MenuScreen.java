/*
 * Shows a two-entry menu in a panel: the first entry opens SplashScreen's selector, and the second
 * makes handleKey return true. layout places the MenuList inside a 3-pixel border and adds both
 * entries, paint draws only the children, and keys 2 and 8 move the selection.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends Panel {
    private MenuList menu = new MenuList();


    public MenuScreen() {
        super(TextResources.getText(115));
    }


    @Override
    public final void layout() {
        menu.x = 3;
        menu.y = 3;
        menu.width = width - 6;
        menu.height = height - 6;
        
        menu.add(TextResources.getText(143), null);
        menu.add(TextResources.getText(204), null);
        addChild(menu);
    }


    @Override
    public final void paint(Graphics g, int x, int y) {
        super.paintChildren(g, x, y);
    }


    @Override
    public final boolean handleKey(int keyCode, int heldKey) {
        switch (keyCode) {
        default:
            break;
        case '2':
            menu.selectPrevious();
            break;
        case '5':
            String item = menu.getSelectedItem();
            // Entries are matched by their text, so they must match the strings added in layout.
            if (item != null) {
                if (item.equals(TextResources.getText(143))) {
                    SplashScreen.runSelector();
                } else if (item.equals(TextResources.getText(204))) {
                    // Only this entry returns true; every other key and entry returns false.
                    return true;
                }
            }
            break;
        case '8':
            menu.selectNext();
            break;
        }
        return false;
    }


    @Override
    public final void onShow() {}

    @Override
    public final void onExit() {}
}
