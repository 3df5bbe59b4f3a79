package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Icons sit on a circle around the paint point. Angles are in degrees, and the item at 270 lines
 * up with the selection marker drawn in paint.
 */
public final class WheelMenu extends FramedWidget {

   private int frameCounter = 0;
   private Image[] icons = null;
   private String[] labels = null;
   private int selectedIndex = 0;
   private int[] targetAngles = null;
   private int[] angles = null;
   private Image[] decorImages = null;

   /**
    * labels.length sets the item count and must be nonzero. icons needs at least that many entries
    * and decorImgs at least three (indices 0 to 2 are drawn).
    */
   public WheelMenu( int x, int y, int radius, Image[] icons, String[] labels, Image[] decorImgs ) {
      this.x = x;
      this.y = y;
      this.height = radius;
      this.width = radius;
      // Store labels and icons
      this.labels = labels;
      this.icons = icons;
      this.decorImages = decorImgs;
      // Initialize rotation targets for each option
      this.targetAngles = new int[ labels.length ];
      this.angles = new int[ labels.length ];
      // Evenly space angles around the circle
      int step = 360 / labels.length;
      for ( int i = 0; i < labels.length; i++ ) {
         // Start at angle 270
         angles[ i ] = targetAngles[ i ] = 270 + step * i;
      }
   }

   /**
    * Draws the wheel menu: background, decorations, icons, and the selected-item indicator.
    */
   @Override
   public final void paintContent( Graphics g, int screenX, int screenY ) {
      // Draw the background image to the left of the center
      g.drawImage( this.decorImages[ 0 ], screenX, screenY, Graphics.VCENTER | Graphics.RIGHT );
      // Draw the mirrored background image to the right of the center
      GraphicsUtil.drawImage( g, this.decorImages[ 0 ], Sprite.TRANS_MIRROR, screenX, screenY, Graphics.VCENTER | Graphics.LEFT );
      // Draw center decoration
      g.drawImage( this.decorImages[ 1 ], screenX, screenY + this.icons[ 0 ].getHeight() / 2,
                   Graphics.HCENTER | Graphics.BOTTOM );
      // Draw each icon at its current rotation angle
      for ( int i = 0; i < this.labels.length; i++ ) {
         // Sine and cosine are divided by 1024, so they come scaled by 1024. this.width is used as
         // the distance from the center.
         g.drawImage( this.icons[ i ], screenX + this.width * GraphicsUtil.cos( this.angles[ i ] ) / 1024,
                      screenY + this.width * GraphicsUtil.sin( this.angles[ i ] ) / 1024, Graphics.HCENTER | Graphics.VCENTER );
      }
      // Draw the selection marker at angle 270
      g.drawImage( this.decorImages[ 2 ], screenX + this.width * GraphicsUtil.cos( 270 ) / 1024,
                   screenY + this.width * GraphicsUtil.sin( 270 ) / 1024, Graphics.HCENTER | Graphics.VCENTER );
   }

   /**
    * Animates the wheel by smoothly easing each angle toward its target value.
    */
   @Override
   public final boolean handleKey( int keyCode, int type ) {
      // keyCode and type are ignored. Each call halves the way toward the target, so this acts as
      // the per-frame animation step; it always returns false.
      for ( int i = 0; i < this.angles.length; i++ ) {
         if ( this.angles[ i ] != this.targetAngles[ i ] )
            this.angles[ i ] = GraphicsUtil.halfwayTo( this.angles[ i ], this.targetAngles[ i ] );
      }
      // Frame counter loops from 0 to 14
      this.frameCounter = ( this.frameCounter + 1 ) % 15;
      return false;
   }

   /**
    * Moves the selection to the next item and rotates the wheel.
    */
   public final void selectNext() {
      // Wrap around to the first item if we pass the last
      this.selectedIndex = ( this.selectedIndex + 1 + this.labels.length ) % this.labels.length;
      // Calculate angle step (e.g., 90° for 4 items, 72° for 5)
      int step = 360 / this.labels.length;
      // Shift every item's target one step (subtract step)
      for ( int i = 0; i < this.angles.length; i++ ) {
         // After k net presses, item i targets 270 + step*(i - k), so the selected item rests
         // under the marker when step*n is 360. Targets keep changing without wrapping.
         this.targetAngles[ i ] -= step;
      }
   }

   /**
    * Moves the selection to the previous item and rotates the wheel the other way.
    */
   public final void selectPrevious() {
      // wrap around to the last item if we go below zero.
      this.selectedIndex = ( this.selectedIndex - 1 + this.labels.length ) % this.labels.length;
      int step = 360 / this.labels.length;
      for ( int i = 0; i < this.angles.length; i++ ) {
         this.targetAngles[ i ] += step;
      }
   }

   /**
    * Resets the wheel to its initial angles and selects the first item.
    */
   public final void reset() {
      int step = 360 / this.labels.length;
      for ( int i = 0; i < this.labels.length; i++ ) {
         // Sets the angles as well as the targets, so the wheel jumps back with no easing.
         this.angles[ i ] = this.targetAngles[ i ] = 270 + step * i;
      }
      this.selectedIndex = 0;
   }

   /**
    * @return the label of the currently selected item. Use this to check what option is selected.
    */
   public final String getSelectedLabel() {
      return this.labels[ this.selectedIndex ];
   }
}
