/*
 * Main in-game menu panel. It lays out a framed list of six text-resource entries, moves the
 * selection on keys 2 and 8, and on key 5 runs the action whose text matches the selected entry.
 * Actions go through the shared MapScreen.instance: saving or loading its state, replaying its
 * story recap as portrait message boxes, or flagging the game finished. handleKey returns true
 * only after a successful load or a confirmed quit; every other path returns false.
 */
package unnamed;

import game.GameScreen;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends Panel {

   private MenuList menu = new MenuList();

   public MainMenuScreen() {
      super( GraphicsUtil.loadImage( "/m_system.png" ) );
   }

   @Override
   public final void layout() {
      this.menu.x = 3;
      this.menu.y = 3;
      // Insets the menu by 3 pixels on each side, so width and height must already be set; a width
      // of 120 gives a menu width of 114.
      this.menu.width = this.width - 2 * 3;
      this.menu.height = this.height - 2 * 3;
      // handleKey matches entries by their text, so these resource ids must stay the same as the
      // ones it compares against.
      this.menu.add( TextResources.getText( 202 ), null );
      this.menu.add( TextResources.getText( 69 ), null );
      this.menu.add( TextResources.getText( 203 ), null );
      this.menu.add( TextResources.getText( 143 ), null );
      this.menu.add( TextResources.getText( 112 ), null );
      this.menu.add( TextResources.getText( 204 ), null );
      this.addChild( this.menu );
   }

   @Override
   public final void paint( Graphics g, int x, int y ) {
      super.paintChildren( g, x, y );
      // The frame is drawn after the children so the border sits on top of the menu's edge.
      FramedWidget.drawFrame( g, FramedWidget.borderColors, x, y, this.width, this.height );
   }

   @Override
   public final boolean handleKey( int key, int heldKey ) {
      switch ( key ) {
         case Canvas.KEY_NUM2:
            this.menu.selectPrevious();
            break;
         case Canvas.KEY_NUM8:
            this.menu.selectNext();
            break;
         case Canvas.KEY_NUM5:
            String selectedItem = this.menu.getSelectedItem();
            if ( selectedItem != null ) {
               if ( selectedItem.equals( TextResources.getText( 69 ) ) ) {
                  if ( ChoiceDialog.confirm( true ) ) {
                     // When the board forbids saving, only a message is shown and nothing is
                     // written.
                     if ( !MapScreen.instance.board.saveAllowed )
                        ( new MessageBox( TextResources.getText( 212 ), 2000L ) ).run();
                     else {
                        GameData.saveGameState( MapScreen.instance );
                        ( new MessageBox( TextResources.getText( 205 ), 2000L ) ).run();
                     }
                  }
               } else if ( selectedItem.equals( TextResources.getText( 203 ) ) ) {
                  if ( ChoiceDialog.confirm( true ) ) {
                     SaveData data = GameData.loadSavedState();
                     if ( data != null ) {
                        MapScreen.instance.loadState( data );
                        // Returning true closes this menu so the flagged reload can take effect.
                        MapScreen.instance.pendingReload = true; // Signal reload
                        return true; // Exit main menu
                     }
                     ( new MessageBox( TextResources.getText( 206 ), 2000L ) ).run();
                  }
               } else if ( selectedItem.equals( TextResources.getText( 202 ) ) ) {
                  ScriptCommand[] cmds = MapScreen.instance.storyRecap;
                  if ( cmds != null && cmds.length != 0 ) {
                     for ( int i = 0; i < cmds.length; i++ ) {
                        ScriptCommand cmd;
                        // Only kind 1 commands are shown. A set refId bit 0 keeps the command's
                        // own label and bit 1 keeps its own portrait id; otherwise each is
                        // overwritten from the actor at cmd.index, or with an empty name and -1
                        // when there is no actor.
                        if ( ( cmd = cmds[ i ] ).kind == 1 ) {
                           Character c = MapScreen.instance.board.getActor( cmd.index );
                           if ( ( cmd.refId & 1 ) == 0 )
                              cmd.label = c == null ? "" : c.displayName;
                           if ( ( cmd.refId & 2 ) == 0 )
                              cmd.subtype = c == null ? -1 : c.portraitId;
                           Image portrait = GraphicsUtil.loadImage( "/head_r" + cmd.subtype + ".png" );
                           ( new MessageBox2( cmd.label, cmd.text, portrait, cmd.extra ) ).run();
                        }
                     }
                  }
               } else if ( selectedItem.equals( TextResources.getText( 204 ) ) ) {
                  if ( ChoiceDialog.confirm( true ) ) {
                     // The game is marked finished and the menu closes.
                     MapScreen.instance.finished = true;
                     return true;
                  }
               } else if ( selectedItem.equals( TextResources.getText( 143 ) ) ) {
                  SplashScreen.runSelector();
               } else if ( selectedItem.equals( TextResources.getText( 112 ) ) ) {
                  String text = GraphicsUtil.readText( "/help2.dat" );
                  TextScreen textScreen = new TextScreen( TextResources.getText( 109 ), text );
                  ( new TitledPanel( textScreen, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight ) ).run();
               }
            }
            break;
      }
      // Keys other than 2, 8 and 5 are ignored and keep the menu open.
      return false;
   }

   @Override
   public final void onShow() {}

   @Override
   public final void onExit() {}
}
