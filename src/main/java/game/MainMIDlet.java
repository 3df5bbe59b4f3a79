/*
 * MIDlet entry point: on its first call, startApp creates the single GameScreen, makes it current
 * and starts its run method on a new thread; later calls find the instance already set and do
 * nothing.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {
  private static Display display = null;
  public static MainMIDlet mainInstance = null;

  public MainMIDlet() {
    mainInstance = this;
    display = Display.getDisplay(this);
  }

  protected void destroyApp(boolean unconditional) {
  }

  protected void pauseApp() {
  }

  protected void startApp() {
    if (GameScreen.instance == null) {
      Thread execThread;
      GameScreen.instance = new GameScreen();
      display.setCurrent(GameScreen.instance);
      execThread = new Thread(GameScreen.instance);
      execThread.start();
    }
  }
}
