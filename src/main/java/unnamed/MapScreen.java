package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.GameScreen;

/**
 * The map screen: it holds the party, the inventory slots, the 256 script flags and one saved
 * state per visited map. The constructor publishes itself as instance.
 */
public final class MapScreen extends Screen {
   private static final int COIN_LIMIT = 99999;
   public static MapScreen instance = null;
   public Character[] allUnits = null;
   public Character[] units = null;
   /**
    * Flags are stored as signed bytes but read back unsigned through getFlag, so a stored -1 reads
    * as 255.
    */
   private byte[] flags = new byte[256];
   /**
    * One saved board state per visited map. The first byte of each array is the map id, read
    * unsigned.
    */
   private byte[][] snapshots = null;
   /**
    * A null entry is a free slot. A stack holds at most 99.
    */
   public Slot[] slots = new Slot[100];
   public TileMap board = null;
   private int mapId = -1;
   private int startMode = 0;
   private int startUnitId = -1;
   private int startX = 0;
   private int startY = 0;
   public Vector sprites = new Vector();
   public Vector overlays = new Vector();
   public int coins = 0;
   public boolean pendingReload = false;
   public ScriptCommand[] events = null;
   private String message = null;
   private int messageWidth = 0;
   public boolean fogEnabled = false;
   /**
    * The three reroll values are saved and restored through the volume fields of SaveData.
    */
   public int rerollA = GraphicsUtil.randomBelow(10);
   public int rerollB = GraphicsUtil.randomBelow(10);
   public int rerollC = GraphicsUtil.randomBelow(10);
   public short turn = 0;
   public boolean finished = false;
   public boolean autoMove = true;

   static {
      String[] var0 = new String[]{
         TextResources.getText(138), TextResources.getText(139),
         TextResources.getText(140), TextResources.getText(141),
         TextResources.getText(142)
      };
   }

   /**
    * Starts on map var1 at tile (var2, var3). The board itself is only built when show() calls
    * loadMap.
    */
   public MapScreen(int var1, int var2, int var3) {
      super(1);
      this.setStartAt(var1, var2, var3);
      instance = this;
      this.setDefaults();
   }

   /**
    * Searches from the end, so when ids repeat the last match wins. A null array gives null.
    */
   public static Entity findSprite(Entity[] var0, int var1) {
      if(var0 != null) {
         for(int var2 = var0.length - 1; var2 >= 0; --var2) {
            Entity var3;
            if((var3 = var0[var2]).tag == var1) {
               return var3;
            }
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Runs script section var1 and returns true only if it had work to do. Each loop pass executes
    * one command and is one frame. With var2 set, the map is repainted every frame.
    */
   private boolean runScript(int var1, boolean var2) {
      ScriptCommand var5;
      if((var5 = this.board.loadSection(var1, this)) != null && !var5.isDone()) {
         ScriptCommand.activeId = var1;
         boolean var3;
         if(var5 != null) {
            this.message = null;

            while(!var5.isDone()) {
               long var4 = System.currentTimeMillis();
               var5.execute(GameScreen.takeKey());
               if(this.finished) {
                  break;
               }

               if(var2) {
                  this.paintContent(GameScreen.graphics, 0, 0);
                  this.board.resetAll();
                  this.board.applyPendingState();
               }

               GameScreen.instance.flushGraphics();
               // Pads each frame to about 33 ms but never sleeps less than 5 ms. A command that
               // took 10 ms sleeps 23 ms; one that took 40 ms sleeps 5 ms.
               GraphicsUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - var4)));
            }

            var3 = true;
         } else {
            var3 = false;
         }

         // the script may have switched to another map
         if(this.board.mapId != this.mapId) {
            // loadMap builds from this.mapId, which setStartAt and setStartAtUnit change during a
            // script.
            this.loadMap();
         }

         return var3;
      } else {
         return false;
      }
   }

   /**
    * Turns the negative status codes returned by the inventory methods into text. Any other value
    * is printed as a number, so 5 gives "5".
    */
   public static final String errorName(int var0) {
      switch(var0) {
         case -9:
            return TextResources.getText(91);
         case -8:
            return TextResources.getText(89);
         case -7:
            return TextResources.getText(90);
         case -6:
            return TextResources.getText(88);
         case -5:
            return TextResources.getText(87);
         case -4:
            return TextResources.getText(146);
         case -3:
            return TextResources.getText(144);
         case -2:
            return TextResources.getText(147);
         case -1:
            return TextResources.getText(145);
         default:
            return (new StringBuffer()).append("").append(var0).toString();
      }
   }

   /**
    * Walks the leader one 16-pixel tile in four 4-pixel frames, then checks triggers. It keeps
    * walking while the same direction is held. Returns only when walking stops.
    */
   private void moveUnit(int var1) {
      Character var10 = this.units[0];
      int var2 = var10.getFacing();
      // If the leader faces another way or is blocked, this call only turns the leader and never
      // moves.
      if(var2 == var1 && this.board.canEnter(var10)) {
         var10.updateAnimation(true);
         int var12 = 16;

         while(true) {
            long var11 = System.currentTimeMillis();
            var10.move(var1, 4);
            var12 -= 4;
            if(this.autoMove && this.units.length > 1) {
               // followers step after the unit in front of them
               for(int var3 = 1; var3 < this.units.length; ++var3) {
                  // A follower moves only when it is more than one tile behind. That keeps a
                  // one-tile gap, and units stacked by loadMap stay put.
                  if(Entity.distance(this.units[var3], this.units[var3 - 1]) > 16) {
                     // stepSize holds the facing recorded at the last tile boundary, so a follower
                     // repeats the move the unit ahead made one tile earlier.
                     this.units[var3].setFacing(this.units[var3 - 1].stepSize);
                     this.units[var3].updateAnimation(true);
                     this.units[var3].move(this.units[var3].getFacing(), 4);
                  }
               }
            }

            this.board.applyPendingState();
            this.board.resetAll();
            this.paintContent(GameScreen.graphics, 0, 0);
            GameScreen.instance.flushGraphics();
            if(var12 <= 0) {
               this.updateMessage();

               for(int var3 = 0; var3 < this.units.length; ++var3) {
                  // Records each unit's facing at the tile boundary for the followers to copy on
                  // the next tile.
                  this.units[var3].stepSize = this.units[var3].getFacing();
               }

               // the first nearby proximity trigger decides what happens
               boolean var4 = false;
               MapObject[] var13 = this.board.sprites;
               if(var13 != null) {
                  for(int var3 = var13.length - 1; var3 >= 0; --var3) {
                     MapObject var6 = var13[var3];
                     // Proximity triggers fire within 16 pixels on both axes. They are scanned
                     // from the end, and the loop stops at the first match even if nothing ran.
                     if(var6 != null && var6.active && var6.index == 3 && GraphicsUtil.distance(this.units[0].x, var6.x) <= 16 && GraphicsUtil.distance(this.units[0].y, var6.y) <= 16) {
                        if(var6.shape == 2 && var6.armed && !var6.marked) {
                           if(!GameData.soundEnabled) {
                              EnemyUnit[] var8 = GameData.loadMonsters(var6.values);
                              if(var8 != null) {
                                 this.message = null;
                                 // flags packs the arguments: bits 0-7, bits 16-23 and bit
                                 // 24. For example, 0x01050003 gives 3, 5 and true.
                                 BattleScreen var9 = new BattleScreen(var8, var6.flags & 255, var6.flags >> 16 & 255, (var6.flags >> 24 & 1) != 0, var6.hasFlag());
                                 var9.run();
                                 // Disarmed and marked so the object does not fight again.
                                 // loadMap re-arms it only if bit 26 of flags is set.
                                 var6.armed = false;
                                 var6.active = true;
                                 var6.visible = true;
                                 var6.marked = true;
                                 // Outcome phase 2 ends this screen unless the object allows
                                 // losing. update() then returns true.
                                 if(var9.phase == 2 && !var6.hasFlag()) {
                                    this.finished = true;
                                 }

                                 // A handled trigger suppresses the step-on check below.
                                 var4 = true;
                              }
                           }
                        } else if(var6.shape == 1) {
                           var4 = this.runScript(var6.tag, true);
                        }

                        break;
                     }
                  }
               }

               if(!var4) {
                  // Step-on triggers are type 2 on the leader's own tile, and run only if no
                  // proximity trigger was handled.
                  MapObject var6 = this.board.getSpriteAt(this.units[0].getTileX(), this.units[0].getTileY(), true);
                  if(var6 != null && var6.active && var6.index == 2) {
                     this.runScript(var6.tag, true);
                  }
               }

               // Index 4 is treated as no held direction.
               int var3 = Character.toElementIndex(GameScreen.getHeldKey());
               if(var3 != 4 && var3 == var2 && this.board.canEnter(var10)) {
                  // keep walking while the same direction is held
                  var12 = 16;
               } else {
                  if(var3 != 4 && var3 != var2) {
                     var10.setFacing(var3);
                  }

                  // With autoMove off, followers never walked, so only the leader is stopped.
                  int var7 = this.autoMove?this.units.length:1;

                  for(int var5 = 0; var5 < var7; ++var5) {
                     this.units[var5].updateAnimation(false);
                  }

                  return;
               }
            }

            GraphicsUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - var11)));
         }
      }

      var10.setFacing(var1);
      var10.updateAnimation(false);
      this.updateMessage();
   }

   private void setDefaults() {
      this.offsetX = 3;
      this.offsetY = 5;
   }

   /**
    * The order matters here. The old board's state is saved before the board is replaced. The new
    * map's saved state is then restored and the party placed. Repeatable battles are re-armed,
    * then the load section runs without repainting. After the screen is drawn, the entry section
    * runs with repainting.
    */
   private void loadMap() {
      long var14 = System.currentTimeMillis();
      GameScreen.loadTip();
      this.resetOffset();
      GameScreen var8 = GameScreen.instance;
      GraphicsUtil.wipeOut(GameScreen.graphics, var8, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      GameData.musicMuted = false;
      this.message = null;
      // Must run while this.board is still the old map, since saveSnapshot reads this.board.
      this.saveSnapshot();
      GameScreen.showProgress(10);
      this.board = new TileMap(this.mapId);
      this.board.loadMap();
      GameScreen.showProgress(20);
      this.board.loadTileImages();
      GameScreen.showProgress(30);
      // This is null on a first visit and is passed on as is.
      byte[] var9 = this.findSnapshot(this.mapId);
      this.board.loadState(var9);
      GameScreen.showProgress(40);
      this.board.restartAnimations();
      GameScreen.showProgress(50);
      this.units[0].updateAnimation(false);
      if(this.startMode == 0) {
         // Tile to pixel: tile 26 becomes 416.
         this.units[0].x = this.startX << 4;
         this.units[0].y = this.startY << 4;
      } else {
         Entity var13;
         if((var13 = this.board.getSprite(this.startUnitId)) != null) {
            this.units[0].x = var13.x;
            this.units[0].y = var13.y;
         } else {
            // If the start unit is not found, the leader lands at pixel (0, 0).
            this.units[0].x = 0;
            this.units[0].y = 0;
         }
      }

      GameScreen.showProgress(60);
      int var3;
      if(this.autoMove) {
         for(var3 = 1; var3 < this.units.length; ++var3) {
            this.units[var3].setFacing(2);
            this.units[var3].updateAnimation(false);
            // Followers are stacked on the leader and stay there until it is more than 16 pixels
            // away.
            this.units[var3].x = this.units[0].x;
            this.units[var3].y = this.units[0].y;
         }
      }

      GameData.SAVE_VERSION = 1;
      GameData.mainCanvas = this.units[0];
      this.board.centerOn(this.units[0]);
      GameScreen.showProgress(70);
      if(this.board != null && this.board.sprites != null) {
         MapObject[] var10 = this.board.sprites;

         for(var3 = 0; var3 < var10.length; ++var3) {
            MapObject var11 = var10[var3];
            // Bit 26 of flags (0x04000000) marks a battle that re-arms on every load.
            if(var11 != null && var11.active && var11.shape == 2 && ((var11.flags >> 24 & 4) != 0?1:0) != 0) {
               var11.visible = true;
               var11.marked = false;
               var11.armed = true;
            }
         }
      }

      GameScreen.showProgress(80);
      GameScreen.clearKeys();
      this.runScript(-2, false);
      GameScreen.showProgress(100);
      // Keeps the loading screen up for at least 2 seconds from the start of loading. A 700 ms
      // load sleeps 1300 ms.
      GraphicsUtil.sleep(var14 + 2000L - System.currentTimeMillis());
      GraphicsUtil.wipeIn(GameScreen.graphics, instance, GameScreen.instance, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      // Discards keys pressed during loading so they do not act on the new map.
      GameScreen.clearKeys();
      this.runScript(-1, true);
      GameScreen.clearKeys();
      this.setDefaults();
      GameScreen.tip = null;
   }

   /**
    * Shows the label of an armed, active object on the tile from getNeighborTile. Otherwise the
    * message is cleared.
    */
   private void updateMessage() {
      if(this.board != null) {
         int[] var3 = this.units[0].getNeighborTile();
         MapObject var1 = this.board.getSpriteAt(var3[0], var3[1], false);
         if(var1 != null && var1.armed && var1.active) {
            this.message = var1.name2;
            this.messageWidth = GraphicsUtil.defaultFont.stringWidth(var1.name2);
         } else {
            this.message = null;
         }

      }
   }

   private void refreshUnits() {
      if(this.units != null) {
         for(int var3 = 0; var3 < this.units.length; ++var3) {
            this.units[var3].loadSource();
         }

      }
   }

   /**
    * Matches by identity. Returns 0 if removed, -2 if not held, -1 for null.
    */
   public final int removeItem(Slot var1) {
      if(var1 != null) {
         for(int var2 = this.slots.length - 1; var2 >= 0; --var2) {
            if(this.slots[var2] == var1) {
               this.slots[var2] = null;
               return 0;
            }
         }

         return -2;
      } else {
         return -1;
      }
   }

   /**
    * Returns 0 if added, 0 for a zero count even with a null item, -4 for a negative count, -2 for
    * 99 or more or a stack passing 99, -1 for a null item, -3 if no slot is free. An existing
    * stack anywhere is used before a free slot. A stack of 95 takes 4 more but refuses 5, which
    * leaves it unchanged.
    */
   public final int addItem(Item var1, int var2) {
      if(var2 == 0) {
         var2 = 0;
      } else if(var2 < 0) {
         var2 = -4;
      } else if(var2 >= 99) {
         var2 = -2;
      } else if(var1 == null) {
         var2 = -1;
      } else {
         int var3 = -1;

         for(int var4 = 0; var4 < this.slots.length; ++var4) {
            if(this.slots[var4] == null) {
               var3 = var4;
            } else if(this.slots[var4].item == var1) {
               if(this.slots[var4].count + var2 > 99) {
                  return -2;
               }

               this.slots[var4].count += var2;
               return 0;
            }
         }

         if(var3 == -1) {
            var2 = -3;
         } else {
            this.slots[var3] = new Slot(var1, var2);
            var2 = 0;
         }
      }

      return var2;
   }

   @Override
   public final void show() {
      super.show();
      this.loadMap();
   }

   public final void addCoins(int var1) {
      // Keeps coins within 0..COIN_LIMIT.
      this.coins = GraphicsUtil.addClamped(this.coins, var1, COIN_LIMIT, 0);
   }

   /**
    * Out-of-range indices are ignored.
    */
   public final void setFlag(int var1, byte var2) {
      if(var1 >= 0 && var1 < this.flags.length) {
         this.flags[var1] = GraphicsUtil.toSignedByte(var2);
      }

   }

   /**
    * Takes effect at the next loadMap, which starts the leader on that unit's position.
    */
   public final void setStartAtUnit(int var1, int var2) {
      this.startMode = 1;
      this.mapId = var1;
      this.startUnitId = var2;
   }

   public final void setStartAt(int var1, int var2, int var3) {
      this.startMode = 0;
      this.mapId = var1;
      this.startX = var2;
      this.startY = var3;
   }

   /**
    * The inverse of createSave. SaveData fields are reused under other names: seed holds coins,
    * version the map id, gold/playTime the start tile, difficulty the facing, checksum the turn.
    * Keep both methods in step.
    */
   public final void loadState(SaveData var1) {
      this.coins = var1.seed;
      // With no board, the saveSnapshot in the next loadMap does nothing. The loaded snapshots are
      // then not overwritten with the previous map's state.
      this.board = null;
      this.mapId = var1.version;
      this.startX = var1.gold;
      this.startY = var1.playTime;
      this.startMode = 0;
      this.snapshots = var1.chunkData;
      this.slots = var1.slots;
      this.flags = var1.flags;
      this.allUnits = var1.units;
      // units is always the active subset of allUnits. It is recomputed whenever activation
      // changes.
      this.units = GameData.filterActive(this.allUnits);
      this.refreshUnits();

      for(int var3 = 0; var3 < this.units.length; ++var3) {
         this.units[var3].setFacing(var1.difficulty);
         this.units[var3].updateAnimation(false);
      }

      this.events = var1.items;
      this.autoMove = var1.soundOn;
      this.rerollA = var1.musicVolume;
      this.rerollB = var1.sfxVolume;
      this.rerollC = var1.voiceVolume;
      this.fogEnabled = var1.fullscreen;
      this.turn = var1.checksum;
   }

   @Override
   public final void paintContent(Graphics var1, int var2, int var3) {
      if(this.board != null) {
         this.board.render(var1);
      }

      if(this.message != null && this.message.trim().length() != 0) {
         // The box is the text width plus 3 pixels of padding on each side: 100-pixel text gives a
         // 106-pixel box, centred, with its top at 1/20 of the screen height.
         var2 = this.messageWidth + 6;
         var3 = GraphicsUtil.fontHeight + 6;
         int var4 = GameScreen.centerX - var2 / 2;
         int var5 = GameScreen.screenHeight / 20;
         var1.setColor(6376761);
         var1.fillRect(var4, var5, var2, var3);
         FramedWidget.drawFrame(var1, FramedWidget.borderColors, var4, var5, var2, var3);
         var1.setColor(16704587);
         // Anchor 20 is Graphics.TOP | Graphics.LEFT.
         var1.drawString(this.message, var4 + 3, var5 + 3, 20);
      }

      // Sprites are drawn last to first. Overlays are drawn in order, so later overlays cover
      // earlier ones.
      for(var2 = this.sprites.size() - 1; var2 >= 0; --var2) {
         Entity var8 = (Entity)this.sprites.elementAt(var2);
         var8.draw(var1, var8.x, var8.y);
      }

      for(var3 = 0; var3 < this.overlays.size(); ++var3) {
         ((FramedWidget)this.overlays.elementAt(var3)).paint(var1);
      }

   }

   /**
    * Does nothing for null or an already active unit.
    */
   public final void activateUnit(Character var1) {
      if(var1 != null && !var1.isEnabled()) {
         var1.setEnabled(true);
         var1.loadSource();
         var1.updateAnimation(false);
         this.units = GameData.filterActive(this.allUnits);
      }

   }

   /**
    * A dry run. Id -1 stands for coins: it returns -10 only if a decrease would go below zero.
    * Otherwise it returns 0, or the failure code of the add or remove.
    */
   public final int changeItemCount(int var1, int var2) {
      int var3;
      if(var1 == -1) {
         var3 = var2 < 0 && this.coins + var2 < 0?-10:0;
         return var3;
      } else if(GameData.loadObjectById(var1) == null) {
         return -1;
      } else {
         // only checks whether the change is possible: it is applied and undone again
         if(var2 > 0) {
            // On success the change is undone, so the net state is unchanged. On failure nothing
            // was applied, because addItem and removeItemCount change nothing when they fail.
            Item var4 = GameData.getObjectChild(var1);
            var3 = this.addItem(var4, var2);
            if(var3 == 0) {
               this.removeItemCount(var4, var2);
               return 0;
            }
         } else {
            if(var2 >= 0) {
               return 0;
            }

            var3 = this.removeItemById(var1, -var2);
            if(var3 == 0) {
               this.addItemById(var1, -var2);
               return 0;
            }
         }

         return var3;
      }
   }

   /**
    * Only the first slot holding the item is used. It returns -2 without change if that slot holds
    * too few, and frees the slot when it reaches 0.
    */
   public final int removeItemCount(Item var1, int var2) {
      if(var2 == 0) {
         var2 = 0;
      } else if(var2 < 0) {
         var2 = -4;
      } else if(var1 != null) {
         for(int var3 = 0; var3 < this.slots.length; ++var3) {
            if(this.slots[var3] != null && this.slots[var3].item == var1) {
               if(this.slots[var3].count < var2) {
                  return -2;
               }

               this.slots[var3].count -= var2;
               if(this.slots[var3].count == 0) {
                  this.slots[var3] = null;
               }

               return 0;
            }
         }

         var2 = -1;
      } else {
         var2 = -1;
      }

      return var2;
   }

   public final void adjustFlag(int var1, byte var2) {
      if(var1 >= 0 && var1 < this.flags.length) {
         // Clamps the signed stored value. A flag at 120 plus 10 stops at 127, while a flag at 200
         // plus 10 reads 210.
         this.flags[var1] = (byte)GraphicsUtil.addClamped(this.flags[var1], var2, 127, -128);
      }

   }

   // mode 0 adds or removes the amount, mode 1 sets the item count to it
   public final void changeItem(int var1, int var2, int var3) {
      // Result codes are discarded here. In mode 1 a negative count does nothing, and 0 removes
      // the stack.
      switch(var2) {
         case 0:
            if(var1 == -1) {
               this.coins = GraphicsUtil.addClamped(this.coins, var3, COIN_LIMIT, 0);
               break;
            }

            if(var3 > 0) {
               this.addItemById(var1, var3);
               break;
            }

            if(var3 < 0) {
               this.removeItemById(var1, -var3);
            }
            break;
         case 1:
            if(var3 < 0) {
               break;
            }

            Item var4 = GameData.loadObjectById(var1);
            if(var4 == null) {
               break;
            }

            int var5 = -1;

            for(int var6 = 0; var6 < this.slots.length; ++var6) {
               if(this.slots[var6] == null) {
                  var5 = var6;
               } else if(this.slots[var6].item == var4) {
                  if(var3 == 0) {
                     this.slots[var6] = null;
                     return;
                  }

                  this.slots[var6].count = var3;
                  return;
               }
            }

            if(var5 == -1 || var3 == 0) {
               break;
            }

            this.slots[var5] = new Slot(var4, var3);
            break;
         default:
            break;
      }
   }

   /**
    * Starts map 1 at tile (26, 24). It carries coins, certain items, experience, facing, the
    * reroll values and fogEnabled over from var1.
    */
   public final void newGame(SaveData var1) {
      this.turn = 0;
      this.coins = var1.seed;
      this.board = null;
      this.mapId = 1;
      this.startX = 26;
      this.startY = 24;
      this.startMode = 0;
      this.snapshots = null;
      this.slots = new Slot[100];
      this.addItemById(713, 1);
      // Granted before the carry-over, so a carried item 700 merges onto these 30. If the sum
      // exceeds 99 the carried amount is refused, so 80 carried leaves 30.
      this.addItemById(700, 30);

      // carry over type 9 items whose title contains '4' or '5', and item 700
      for(int var5 = 0; var5 < var1.slots.length; ++var5) {
         Slot var6 = var1.slots[var5];
         if(var6 != null) {
            if(var6.item.typeCode == 9 && (var6.item.getTitle().indexOf(52) != -1 || var6.item.getTitle().indexOf(53) != -1)) {
               this.addItem(var6.item, var6.count);
            } else if(var6.item.getId() == 700) {
               this.addItem(var6.item, var6.count);
            }
         }
      }

      for(int var5 = 0; var5 < var1.units.length; ++var5) {
         Equipment[] var11 = var1.units[var5].getEquippedAll();

         for(int var7 = 0; var7 < var11.length; ++var7) {
            Equipment var10 = var11[var7];
            if(var10 != null && var10.slots != null) {
               ItemEffect[] var8 = var10.slots;

               for(int var13 = 0; var13 < var8.length; ++var13) {
                  // Each matching effect in equipped gear is added as one item.
                  if(var8[var13] != null && (var8[var13].getTitle().indexOf(52) != -1 || var8[var13].getTitle().indexOf(53) != -1)) {
                     this.addItem(var8[var13], 1);
                  }
               }
            }
         }
      }

      this.flags = new byte[256];
      this.allUnits = GameData.loadObjects();

      for(int var5 = 0; var5 < var1.units.length; ++var5) {
         // Experience is copied by index. loadObjects must list units in the same order, and at
         // least as many as var1.units.
         this.allUnits[var5].addExperience(var1.units[var5].getExperience());
      }

      this.units = GameData.filterActive(this.allUnits);
      this.refreshUnits();

      for(int var5 = 0; var5 < this.units.length; ++var5) {
         this.units[var5].setFacing(var1.difficulty);
         this.units[var5].updateAnimation(false);
      }

      this.events = null;
      this.autoMove = true;
      this.rerollA = var1.musicVolume;
      this.rerollB = var1.sfxVolume;
      this.rerollC = var1.voiceVolume;
      this.fogEnabled = var1.fullscreen;
   }

   public final void deactivateUnit(Character var1) {
      if(var1 != null && var1.isEnabled()) {
         var1.setEnabled(false);
         var1.clearState();
         this.units = GameData.filterActive(this.allUnits);
      }

   }

   /**
    * Finds the snapshot whose first byte, read unsigned, equals var1. Returns null if there is
    * none.
    */
   public final byte[] findSnapshot(int var1) {
      if(this.snapshots != null) {
         for(int var2 = this.snapshots.length - 1; var2 >= 0; --var2) {
            if(GraphicsUtil.toUnsignedByte((int)this.snapshots[var2][0]) == var1) {
               return this.snapshots[var2];
            }
         }

         return null;
      } else {
         return null;
      }
   }

   public final int addItemById(int var1, int var2) {
      Item var3 = GameData.getObjectChild(var1);
      return var3 == null?-1:this.addItem(var3, var2);
   }

   /**
    * Searches all units, active or not.
    */
   public final Character findUnit(int var1) {
      Entity var2 = findSprite(this.allUnits, var1);
      return var2 != null?(Character)var2:null;
   }

   @Override
   public final boolean update() {
      if(this.finished) {
         GameScreen.clearKeys();
         return true;
      } else {
         int var1 = GameScreen.takeKey();
         switch(GameScreen.getHeldKey()) {
            case 48:
               PurchaseScreen.toggleSetting();
               break;
            case 50:
               this.moveUnit(3);
               break;
            case 52:
               this.moveUnit(1);
               break;
            case 54:
               this.moveUnit(0);
               break;
            case 56:
               this.moveUnit(2);
               break;
            default:
               break;
         }

         switch(var1) {
            case -7:
               (new TitledPanel(new PurchaseScreen(), 0, 0, GameScreen.screenWidth, GameScreen.screenHeight)).run();
               break;
            case -6:
               PartyStatusPanel var6 = new PartyStatusPanel();
               TabPanel var8 = new TabPanel(var6, GameScreen.offsetX, GameScreen.offsetY, GameScreen.designWidth, GameScreen.designHeight);
               StatusPanel var7 = new StatusPanel();
               var8.addTab(var7);
               SkillPage var2 = new SkillPage();
               var8.addTab(var2);
               ShopScreen var4 = new ShopScreen();
               var8.addTab(var4);
               EquipScreen var5 = new EquipScreen();
               var8.addTab(var5);
               var8.addTab(new MainMenuScreen());
               var8.run();
               // The map is reloaded after the menu closes if anything in it set pendingReload.
               if(this.pendingReload) {
                  this.loadMap();
                  this.pendingReload = false;
               }
               break;
            case 53:
               int[] var3 = this.units[0].getNeighborTile();
               MapObject var10 = this.board.getSpriteAt(var3[0], var3[1], true);
               // Type 1 objects fire only on the '5' key.
               if(var10 != null && var10.active && var10.index == 1) {
                  // turn the object towards the player before running its script
                  if(!var10.frozen && var10.facing >= 0 && var10.facing <= 3) {
                     var10.setFacing(Entity.oppositeDirection(this.units[0].getFacing()));
                     var10.updateAnimation(false);
                  }

                  this.runScript(var10.tag, true);
               }
               break;
            default:
               break;
         }

         this.board.resetAll();
         this.paintContent(GameScreen.graphics, 0, 0);
         GameScreen.instance.flushGraphics();
         return false;
      }
   }

   public final int removeItemById(int var1, int var2) {
      return this.removeItemCount(GameData.loadObjectById(var1), var2);
   }

   public final int getFlag(int var1) {
      // Out-of-range indices read 0, the same as an unset flag.
      return var1 >= 0 && var1 <= 255?GraphicsUtil.toUnsignedByte((int)this.flags[var1]):0;
   }

   /**
    * Stacks with a zero count are skipped. The result is in reverse slot order.
    */
   public final Vector getItemsOfType(int var1) {
      Vector var4 = new Vector();

      for(int var2 = this.slots.length - 1; var2 >= 0; --var2) {
         Slot var5 = this.slots[var2];
         if(var5 != null && var5.item.typeCode == var1 && var5.count > 0) {
            var4.addElement(var5);
         }
      }

      return var4;
   }

   /**
    * Sums item 700 over every slot. Returns 0 if that item cannot be loaded.
    */
   public final int countItem(int var1) {
      Item var3 = GameData.getObjectChild(700);
      if(var3 == null) {
         return 0;
      } else {
         var1 = 0;

         for(int var4 = 0; var4 < this.slots.length; ++var4) {
            if(this.slots[var4] != null && this.slots[var4].item == var3) {
               var1 += this.slots[var4].count;
            }
         }

         return var1;
      }
   }

   /**
    * Replaces the snapshot with the same first byte, or appends one by growing the array by one. A
    * null state is ignored.
    */
   public final void saveSnapshot() {
      if(this.board != null) {
         byte[] var1;
         if((var1 = this.board.saveState()) != null) {
            // the first byte identifies the map a snapshot belongs to
            int var3 = GraphicsUtil.toUnsignedByte((int)var1[0]);
            if(this.snapshots != null) {
               for(int var2 = this.snapshots.length - 1; var2 >= 0; --var2) {
                  if(GraphicsUtil.toUnsignedByte((int)this.snapshots[var2][0]) == var3) {
                     this.snapshots[var2] = var1;
                     return;
                  }
               }
            }

            if(this.snapshots == null) {
               this.snapshots = new byte[1][];
               this.snapshots[0] = var1;
            } else {
               byte[][] var4 = new byte[this.snapshots.length + 1][];

               for(int var2 = 0; var2 < this.snapshots.length; ++var2) {
                  var4[var2] = this.snapshots[var2];
               }

               var4[var4.length - 1] = var1;
               this.snapshots = var4;
            }

         }
      }
   }

   /**
    * The save refers to this screen's arrays without copying them. It takes the current map and
    * the leader's tile, so the board must be loaded.
    */
   public final SaveData createSave() {
      SaveData var1;
      (var1 = new SaveData()).seed = this.coins;
      var1.version = this.board.mapId;
      var1.playerName = this.board.mapName;
      var1.gold = this.units[0].getTileX();
      var1.playTime = this.units[0].getTileY();
      var1.difficulty = this.units[0].getFacing();
      var1.guildName = GraphicsUtil.formatNow();
      var1.chunkData = this.snapshots;
      var1.slots = this.slots;
      var1.flags = this.flags;
      var1.units = this.allUnits;
      var1.items = this.events;
      var1.soundOn = this.autoMove;
      var1.musicVolume = this.rerollA;
      var1.sfxVolume = this.rerollB;
      var1.voiceVolume = this.rerollC;
      var1.fullscreen = this.fogEnabled;
      var1.checksum = this.turn;
      return var1;
   }

   /**
    * True when no slot is free.
    */
   public final boolean isEmpty() {
      return this.countFreeSlots() == 0;
   }

   public final int countFreeSlots() {
      int var1 = 0;

      for(int var2 = this.slots.length - 1; var2 >= 0; --var2) {
         if(this.slots[var2] == null) {
            ++var1;
         }
      }

      return var1;
   }

   public final void reset() {
      this.allUnits = GameData.loadObjects();
      this.units = GameData.filterActive(this.allUnits);
      this.refreshUnits();
   }

   public final Vector getUsableItems() {
      Vector var4 = new Vector();

      for(int var2 = this.slots.length - 1; var2 >= 0; --var2) {
         Slot var5 = this.slots[var2];
         if(var5 != null && var5.item.isEquippable()) {
            var4.addElement(var5);
         }
      }

      return var4;
   }

   public final void rerollA() {
      this.rerollA = GraphicsUtil.randomBelow(10);
   }

   public final void rerollB() {
      this.rerollB = GraphicsUtil.randomBelow(10);
   }

   public final void rerollC() {
      this.rerollC = GraphicsUtil.randomBelow(10);
   }
}
