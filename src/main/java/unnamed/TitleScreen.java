/*
 * Title menu showing one item at a time on a gradient band, cycled with KEY_NUM4 and KEY_NUM6.
 * Each update call takes one key, runs the chosen action to its end, then repaints. Actions
 * include starting a new game, loading the saved game, text screens built from help files or
 * built-in text, a MenuScreen, an SnsCanvas and exit. update returns true only for the exit item.
 * Items are recognised by comparing their text against TextResources strings, not by index. The
 * new-game path runs its own frame loop to pick one of five growth presets before running the map.
 */
package unnamed;

import game.GameScreen;
import game.MainMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen extends Screen {
  /**
   * Array order sets the cycle order; actions are matched by text, so items can be reordered as
   * long as their texts stay distinct.
   */
  private static String[] menuItems = new String[] {
    TextResources.getText(111),
    TextResources.getText(110),
    TextResources.getText(115),
    TextResources.getText(113),
    TextResources.getText(112),
    TextResources.getText(114),
    TextResources.getText(116) };
  private static String saveInfoA = TextResources.getText(134);
  private static String saveInfoB = TextResources.getText(135);
  private static String resultPrefix = TextResources.getText(136);
  private static String resultSuffix = TextResources.getText(137);
  private static String[] confirmOptions = new String[] {
    TextResources.getText(122),
    TextResources.getText(123)
  };
  /**
   * Entry i here pairs with slotTexts[i] and with row i of Character.GROWTH_PRESETS in the
   * new-game loop.
   */
  private static String[] slotNames = new String[] {
    TextResources.getText(124),
    TextResources.getText(125),
    TextResources.getText(126),
    TextResources.getText(127),
    TextResources.getText(128)
  };
  private static String[] slotTexts = new String[] {
    TextResources.getText(129),
    TextResources.getText(130),
    TextResources.getText(131),
    TextResources.getText(132),
    TextResources.getText(133)
  };

  /**
   * Replaced in show by the MIDlet-Version property and drawn at the top-left.
   */
  private String version = "null";

  private Image titleImage = null;
  private Image decorImage = null;
  private int selected = 0;
  private int blinkFrame = 0;
  /**
   * Four fifths of the screen height, for example 256 on a 320-pixel screen. It reads
   * GameScreen.screenHeight when constructed, so the GameScreen must already exist.
   */
  private int menuY = (GameScreen.screenHeight << 2) / 5;
  private int gradientHeight = GraphicsUtil.fontHeight + 2;
  private boolean paused = false;

  public TitleScreen() {
    super(2);
  }

  /**
   * Restores images and music after a MapScreen returns; unlike show, it does not reload purchase
   * state or the version.
   */
  private void loadAssets() {
    titleImage = GraphicsUtil.loadImage("/title.png");
    decorImage = GraphicsUtil.loadImage("/ta.png");
    GameData.playMusic(0, -1, GameData.musicVolumeIndex);
  }

  /**
   * Drops the image references while a MapScreen runs; loadAssets brings them back afterwards.
   */
  private void releaseAssets() {
    titleImage = null;
    decorImage = null;
  }

  @Override
  public final void show() {
    super.show();

    PurchaseScreen.loadState();

    /* load the title image */
    titleImage = GraphicsUtil.loadImage("/title.png");

    /* load the decoration image */
    decorImage = GraphicsUtil.loadImage("/ta.png");

    /* read the current version of the application */
    version = MainMIDlet.mainInstance.getAppProperty("MIDlet-Version");

    GameData.playMusic(0, -1, GameData.musicVolumeIndex);
  }

  @Override
  public final void paintContent(Graphics g, int x, int y) {
    // The screen is always cleared, so while paused only black is drawn.
    GameScreen.fillScreen(g, 0);
    if (!paused) {
      if (titleImage != null) {
        g.drawImage(titleImage, GameScreen.centerX, GameScreen.centerY, Graphics.VCENTER | Graphics.HCENTER);
      }

      int bandTop = menuY - gradientHeight / 2;
      if (gradientHeight != 0) {
        // The start colour is 0x4C0807, which has the red 76, green 8 and blue 7 the loop's
        // formulas start from.
        int color = 4982791;
        // Each channel moves by offset/100 per line from its starting value, clamped to 0..255.
        // Example: with gradientHeight 14, offsetR is -414, so the red channel at i=14 is 76 +
        // (14*-414)/100 = 19. Because of integer division, the green and blue offsets are 0 once
        // gradientHeight exceeds 100.
        int offsetR = -5800 / gradientHeight;
        int offsetG = 100 / gradientHeight;
        int offsetB = -100 / gradientHeight;
        // There are gradientHeight+1 lines, starting half a band above menuY.
        for (int i = 0; i <= gradientHeight; i++) {
          g.setColor(color);
          g.drawLine(0, bandTop + i, GameScreen.screenWidth, bandTop + i);
          if (color != 1181958) {
            int red = (76 + ((i * offsetR) / 100));
            if (red > 255) {
              red = 255;
            } else if (red < 0) {
              red = 0;
            }
            int green = (8 + ((i * offsetG) / 100));
            if (green > 255) {
              green = 255;
            } else if (green < 0) {
              green = 0;
            }
            int blue = (7 + ((i * offsetB) / 100));
            if (blue > 255) {
              blue = 255;
            } else if (blue < 0) {
              blue = 0;
            }
            color = red << 16 | green << 8 | blue;
          }
        }
      }

      g.setColor(16641217);
      // The text's top edge is the same y as bandTop, so the label sits at the top of the band.
      g.drawString(menuItems[selected], GameScreen.centerX, menuY - gradientHeight / 2, Graphics.TOP | Graphics.HCENTER);

      // blinkFrame runs 0..19, and blinkFrame/5 gives 0..3, so the two decorations move outward by
      // up to 3 pixels and snap back every 20 paints.
      blinkFrame = (blinkFrame + 1) % 20;
      GraphicsUtil.drawImage(g, decorImage, 0, GameScreen.centerX - 60 - blinkFrame / 5, menuY, Graphics.VCENTER | Graphics.HCENTER);
      GraphicsUtil.drawImage(g, decorImage, 2, GameScreen.centerX + 60 + blinkFrame / 5, menuY, Graphics.VCENTER | Graphics.HCENTER);

      SpriteSheet.drawOutlinedText(g, 1902345, 16777215, "© 2009 Example Co", GameScreen.centerX, GameScreen.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);

      SpriteSheet.drawOutlinedText(g, 0, 0xff0000, version, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }

  @Override
  public final boolean update() {
    // One key per call; with no press this is 0, no case matches, and the method only repaints.
    int key = GameScreen.takeKey();
    boolean done = false;
    // KEY_NUM5, or -6, activates the highlighted item. KEY_NUM4 and KEY_NUM6 cycle through the
    // items with wraparound.
    switch (key) {
      case -6:
      case Canvas.KEY_NUM5:
        Image headImage;
        String menuSelected = menuItems[selected];
        if (menuSelected.equals(TextResources.getText(110))) {
          SaveData savedState = GameData.loadSavedState();
          MapScreen mapScreen = new MapScreen(1, 26, 24);

          // load the current player save.
          if (savedState != null && savedState.gameCleared) {
            new MessageBox("检查到有通关存档,是否已继承此通关存档的数据?", -1).run();
            if (ChoiceDialog.confirm(false)) {
              mapScreen.newGame(savedState);
            } else {
              mapScreen.reset();
            }
          } else {
            mapScreen.reset();
          }

          // pause rendering.
          paused = true;
          repaint();

          headImage = GraphicsUtil.loadImage("/head_r0.png");
          new MessageBox2(TextResources.getText(117), saveInfoA, headImage, Graphics.LEFT | Graphics.BOTTOM).run();
          new MessageBox2(TextResources.getText(117), saveInfoB, headImage, Graphics.LEFT | Graphics.BOTTOM).run();

          // This loop runs its own frames: KEY_NUM2 moves up, KEY_NUM8 moves down, and KEY_NUM5
          // picks a slot.
          ChoiceDialog slotDialog = new ChoiceDialog(slotNames, 4, 0, false);
          // The loop ends only through break choiceLoop after the map has run. Declining the
          // confirm breaks out of the switch alone, so the slot list shows again.
          choiceLoop:
          while (true) {
            long frameStart = System.currentTimeMillis();
            int choiceKey = GameScreen.takeKey();
            switch (choiceKey) {
              case Canvas.KEY_NUM2:
                slotDialog.selectPrevious();
                break;
              case Canvas.KEY_NUM5: {
                GameScreen.clearScreen(GameScreen.graphics);
                GameScreen.instance.flushGraphics();
                String slotChoice = slotDialog.getSelectedText();
                if (slotChoice.equals(TextResources.getText(124))) {
                  new MessageBox2(TextResources.getText(117), slotTexts[0], headImage, Graphics.LEFT | Graphics.BOTTOM).run();
                } else if (slotChoice.equals(TextResources.getText(125))) {
                  new MessageBox2(TextResources.getText(117), slotTexts[1], headImage, Graphics.LEFT | Graphics.BOTTOM).run();
                } else if (slotChoice.equals(TextResources.getText(126))) {
                  new MessageBox2(TextResources.getText(117), slotTexts[2], headImage, Graphics.LEFT | Graphics.BOTTOM).run();
                } else if (slotChoice.equals(TextResources.getText(127))) {
                  new MessageBox2(TextResources.getText(117), slotTexts[3], headImage, Graphics.LEFT | Graphics.BOTTOM).run();
                } else if (slotChoice.equals(TextResources.getText(128))) {
                  new MessageBox2(TextResources.getText(117), slotTexts[4], headImage, Graphics.LEFT | Graphics.BOTTOM).run();
                }

                ChoiceDialog confirmDialog = new ChoiceDialog(confirmOptions, 4, 0, false);
                confirmDialog.run();

                // asks for confirmation.
                String confirmChoice = confirmDialog.getSelectedText();
                if (!confirmChoice.equals(confirmOptions[0])) {
                  // Leaves only the switch; the loop repaints the slot list and waits for another
                  // choice.
                  break;
                }

                // The four columns of the chosen GROWTH_PRESETS row set constitution, strength,
                // agility and wisdom growth, in that order.
                mapScreen.units[0].constitutionGrowth = Character.GROWTH_PRESETS[slotDialog.getSelectedIndex()][0];
                mapScreen.units[0].strengthGrowth = Character.GROWTH_PRESETS[slotDialog.getSelectedIndex()][1];
                mapScreen.units[0].agilityGrowth = Character.GROWTH_PRESETS[slotDialog.getSelectedIndex()][2];
                mapScreen.units[0].wisdomGrowth = Character.GROWTH_PRESETS[slotDialog.getSelectedIndex()][3];
                new MessageBox2(
                  TextResources.getText(117),
                  resultPrefix +
                  "#990033" +
                  slotNames[slotDialog.getSelectedIndex()] +
                  "#" +
                  resultSuffix,
                  headImage,
                  Graphics.LEFT | Graphics.BOTTOM)
                  .run();

                // begin playing.
                paused = false;
                // Images are released for the map's run and reloaded after it, before control
                // returns to the title menu.
                releaseAssets();
                mapScreen.run();
                loadAssets();
                break choiceLoop;
              }
              case Canvas.KEY_NUM8:
                slotDialog.selectNext();
                break;
            }
            slotDialog.paint(GameScreen.graphics);
            GameScreen.instance.flushGraphics();
            // Aims for about 33 ms per frame, with at least a 5 ms sleep: 20 ms of work sleeps 13
            // ms, and 40 ms of work sleeps 5.
            GraphicsUtil.sleep(Math.max(5, 33 - (System.currentTimeMillis() - frameStart)));
          }
        } else if (menuSelected.equals(TextResources.getText(111))) {
          SaveData savedState = GameData.loadSavedState();
          // With no saved state, only a message is shown and the menu stays.
          if (savedState == null) {
            new MessageBox(TextResources.getText(107), 2000).run();
          } else {
            releaseAssets();
            MapScreen mapScreen = new MapScreen(1, 1, 1);
            mapScreen.loadState(savedState);
            mapScreen.run();
            loadAssets();
          }
        } else if (menuSelected.equals(TextResources.getText(116))) {
          // This break leaves the switch and skips the done = false below, so update returns true
          // only here.
          done = true;
          break;
        } else if (menuSelected.equals(TextResources.getText(114))) {
          String aboutTitle = TextResources.getText(108);
          String aboutText =
            "#F8DF83封魔录-斩妖问情# \n" +
            "Example Co出品\n" +
            "© 2009 Example Co\n" +
            "\n" +
            "邮箱:\n" +
            "support@mail.example\n" +
            "电话:\n" +
            "000-00000000\n" +
            "\n" +
            "制作群:\n" +
            "Demo Team\n" +
            "项目负责:Alex\n" +
            "游戏策划:Blake\n" +
            "主程序:Alex\n" +
            "程序:Casey,Drew\n" +
            "人物动画:Ellis\n" +
            "地图制作:Finley\n" +
            "技能效果:Gray\n" +
            "游戏界面:Ellis,Finley\n" +
            "质量监控:Harper,Indy";
          TextScreen aboutScreen = new TextScreen(aboutTitle, aboutText);
          new TitledPanel(aboutScreen, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight).run();
        } else if (menuSelected.equals(TextResources.getText(112))) {
          String helpText = GraphicsUtil.readText("/help.dat");
          String helpText2 = GraphicsUtil.readText("/help2.dat");
          // The two help files are joined with one blank line between them.
          helpText = helpText + "\n\n" + helpText2;
          String helpTitle = TextResources.getText(109);
          TextScreen helpScreen = new TextScreen(helpTitle, helpText);
          new TitledPanel(helpScreen, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight).run();
        } else if (menuSelected.equals(TextResources.getText(115))) {
          MenuScreen menuScreen = new MenuScreen();
          new TitledPanel(menuScreen, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight).run();
        } else if (menuSelected.equals(TextResources.getText(113))) {
          // -6 and -7 are passed as the soft-key codes, the same two codes keyPressed leaves
          // unmapped.
          SnsCanvas.show(MainMIDlet.mainInstance, GameScreen.instance, "YOUR_APP_ID", "封魔录-斩妖问情", "10", GameScreen.screenWidth, GameScreen.screenHeight, -6, -7);
        }

        // Every item except exit lands here, so the menu keeps running after the action returns.
        done = false;
        break;

      case Canvas.KEY_NUM4:
        // Adding the length keeps the value non-negative: with 7 items, 0 goes to (0-1+7)%7 = 6.
        selected = (selected - 1 + menuItems.length) % menuItems.length;
        break;

      case Canvas.KEY_NUM6:
        // Wraps forward: with 7 items, 6 goes to (6+1+7)%7 = 0.
        selected = (selected + 1 + menuItems.length) % menuItems.length;
        break;
    }
    // Repaints on every call, key or not, which also advances blinkFrame.
    paintContent(GameScreen.graphics, 0, 0);
    GameScreen.instance.flushGraphics();
    return done;
  }
}
