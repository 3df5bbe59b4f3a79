package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.GameScreen;

/**
 * A tabbed panel widget that displays multiple sub-panels with a tab bar along the top. Users can switch between tabs using keyboard input,
 * and select a tab to hand input to its panel; the same key that closes the tab panel leaves the tab again.
 * @see Panel
 */
public final class TabPanel extends FramedWidget {

   /** The default width of a tab in the tab bar. */
   private static int itemWidth = GameScreen.screenWidth / 5;
   /** The icon for the tab panel. */
   private Image icon = null;
   /** The current active tab index. */
   private int selectedIndex = 0;
   /** Spacing between tabs in pixels. */
   private int spacing = 0;
   /** The collection of tab panels. */
   private Vector items = new Vector();
   /** The default content panel. */
   private Panel content = null;
   /** Whether the selected tab's panel is active. */
   private boolean contentActive = false;

   /**
    * Constructs a new TabPanel with the specified content panel and dimensions.
    * @param defaultPanel the default panel to display when the tab panel is not active.
    * @param x the x-coordinate of the panel.
    * @param y the y-coordinate of the panel.
    * @param width the width of the panel.
    * @param height the height of the panel.
    */
   public TabPanel( Panel defaultPanel, int x, int y, int width, int height ) {
      super( 2 );
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.content = defaultPanel;
      // The 20-pixel top offset matches the 20-pixel tab bar that paint draws above every panel.
      defaultPanel.top = 20;
      defaultPanel.width = this.width;
      defaultPanel.height = this.height - defaultPanel.top;
      defaultPanel.host = this;
      defaultPanel.layout();
   }

   /**
    * Draws a tab on the tab bar.
    * @param g the graphics context.
    * @param panel the panel associated with the tab.
    * @param x the x-coordinate of the tab.
    * @param y the y-coordinate of the tab.
    * @param width the width of the tab.
    * @param height the height of the tab.
    * @param selected whether the tab is currently selected.
    */
   private static void drawTab( Graphics g, Panel panel, int x, int y, int width, int height, boolean selected ) {
      g.setColor( 0x787787 ); // Tab background color
      g.fillRect( x, y, width, height );
      if ( panel != null ) {
         int centerX = x + width / 2;
         if ( selected ) {
            g.setColor( 0xD5BA8F ); // Selected tab background color
            // Inset 2 px on the sides and top but reaching the bottom edge, so the selected tab
            // joins the content area.
            g.fillRect( x + 2, y + 2, width - 4, height - 2 );
            if ( panel.icon != null ) {
               g.drawImage( panel.icon, centerX, y + 10, Graphics.VCENTER | Graphics.HCENTER );
            } else {
               // Subtracting half the font height centers the title on y + 10, the middle of the
               // bar, like the icons.
               SpriteSheet.drawOutlinedText( g, 0x000000, 0xFFFF00, panel.title, centerX, y + 10
                                                                                          - GraphicsUtil.fontHeight / 2,
                                             Graphics.TOP | Graphics.HCENTER );
            }
         } else {
            if ( panel.icon != null ) {
               g.drawImage( panel.icon, centerX, y + 10, Graphics.VCENTER | Graphics.HCENTER );
            } else {
               SpriteSheet.drawOutlinedText( g, 0x000000, 0xFFFFFF, panel.title, centerX, y + 10
                                                                                          - GraphicsUtil.fontHeight / 2,
                                             Graphics.TOP | Graphics.HCENTER );
            }
         }
      }
      // Draw tab separator lines
      g.setColor( 0x053863 );
      g.drawLine( x + width - 1, y, x + width - 1, y + height ); // Right border
      g.setColor( 0xFFFFFF );
      g.drawLine( x + width - 7, y, x + width - 3, y ); // Top-right corner
      g.drawLine( x + width - 2, y + 1, x + width - 2, y + 7 ); // Right-top edge
   }

   /**
    * Shows the widget and the default content panel.
    */
   @Override
   public final void show() {
      // The default content is shown once the widget is shown.
      super.show();
      content.onShow();
   }

   /**
    * Adds a new tab panel to the widget.
    * @param item the panel to add as a tab.
    */
   public final void addTab( Panel item ) {
      // Null is ignored. Each tab is sized and laid out once here, so width and height must
      // already be final.
      if ( item != null ) {
         item.top = 20;
         item.width = width;
         item.height = this.height - item.top;
         item.host = this;
         item.layout();
         items.addElement( item );
         // spacing is the step between tab left edges so the last tab ends at the right edge. With
         // width 240 and itemWidth 48, 5 tabs give 48 (no overlap) and 6 give 38 (overlap).
         this.spacing = items.size() == 1 ? width : ( width - itemWidth ) / ( items.size() - 1 );
      }
   }

   /**
    * Paints the tab panel header and content.
    * @param g the graphics context.
    * @param x the x-coordinate of the panel.
    * @param y the y-coordinate of the panel.
    */
   @Override
   public final void paintContent( Graphics g, int x, int y ) {
      // Draw the panel's background
      g.setColor( 0xB4A699 ); // Background color
      g.fillRect( x, y + 20, width, this.height - 20 );
      // Draw tabs
      int startX = x + width;
      int currentX;
      int n = items.size();

      if ( n != 0 ) {
         // Tabs that fit are laid out left to right at itemWidth. Otherwise they are right-aligned
         // and overlap by itemWidth - spacing.
         if ( this.spacing < itemWidth ) {
            // Overlapping tabs: draw from right to left, the selected one last
            for (int i = n - 1; i >= 0; i--) {
               if (this.selectedIndex != i) {
                  // Tab n-1 ends at x + width; each earlier tab starts spacing pixels further
                  // left.
                  currentX = startX - (n - 1 - i) * this.spacing - itemWidth;
                  drawTab(g, (Panel)items.elementAt(i), currentX, y, itemWidth, 20, false);
               }
            }
            // Drawn after the others so the selected tab covers its neighbours.
            currentX = startX - (n - 1 - this.selectedIndex) * this.spacing - itemWidth;
            drawTab(g, (Panel)items.elementAt(this.selectedIndex), currentX, y, itemWidth, 20, true);
         } else {
            for (int i = 0; i < n; i++) {
               Panel panel = (Panel)items.elementAt(i);
               // This placement ignores spacing, so the tabs may not reach the right edge.
               currentX = x + i * itemWidth;
               if (this.selectedIndex == i)
                  drawTab(g, panel, currentX, y, itemWidth, 20, true);
               else
                  drawTab(g, panel, currentX, y, itemWidth, 20, false);
            }
         }
      }

      // Draw the selected tab item
      if ( this.contentActive ) {
         ( (Panel) items.elementAt( this.selectedIndex ) ).paint( g, x, y + 20 );
      } else {
         if ( content != null )
            content.paint( g, x, y + 20 );
      }
   }

   /**
    * Handles key input for navigating tabs and controlling the panel behavior.
    * @param key the key code pressed.
    * @param heldKey the held key.
    * @return true if the tab panel should close.
    */
   @Override
   public final boolean handleKey( int key, int heldKey ) {
      // With no tabs, any key closes the panel.
      if ( items.size() == 0 )
         return true;
      Panel activePanel = ( (Panel) items.elementAt( this.selectedIndex ) );
      // -7 closes only while the tab bar has focus. Inside a panel, it leaves that panel instead.
      if ( key == -7 && ! this.contentActive )
         return true;
      if ( this.contentActive ) {
         if ( key == -7 ) {
            activePanel.onExit();
            content.onShow();
            this.contentActive = false;
            this.activeBorder = FramedWidget.borderColors;
         } else {
            // The panel's result passes through unchanged, so a tab panel returning true closes
            // the whole TabPanel.
            return activePanel.handleKey( key, heldKey );
         }
         return false;
      }
      // Moving left or right wraps around.
      switch ( key ) {
         case Canvas.KEY_NUM4:
            this.selectedIndex = ( this.selectedIndex - 1 + items.size() ) % items.size();
            activePanel = ( (Panel) items.elementAt( this.selectedIndex ) );
            break;
         case Canvas.KEY_NUM6:
            this.selectedIndex = ( this.selectedIndex + 1 ) % items.size();
            activePanel = ( (Panel) items.elementAt( this.selectedIndex ) );
            break;
         case Canvas.KEY_NUM5:
            this.contentActive = true;
            // The default content exits before the tab panel shows; leaving with -7 reverses the
            // order.
            content.onExit();
            activePanel.onShow();
            // The border switches to the highlight colors while a tab's panel has input.
            this.activeBorder = FramedWidget.highlightColors; // Standard highlight color
            break;
      }
      return false;
   }
}
