/*
 * Runs the map part of the game: it owns the party, the inventory slots, coins, a byte array of
 * story flags and per-map state snapshots, and drives walking, triggers and scripts on the current
 * TileMap. show() calls loadMap, which stores the old board's state, builds the board for mapId,
 * places the party and runs the load scripts. update() then handles one frame of keys, walking
 * through moveUnit or opening menus and talk scripts, and repaints. loadSection receives this
 * screen, and when mapId changes during a script, runScript loads the new map before returning.
 * createSave copies this state into SaveData, and loadState and newGame take it back.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.GameScreen;

public final class MapScreen extends Screen {
   /**
    * Upper bound for coins; addCoins and changeItem keep the total between 0 and this value.
    */
   private static final int COIN_LIMIT = 99999;
   /**
    * Set by the constructor to the most recently built screen; loadMap passes it to wipeIn.
    */
   public static MapScreen instance = null;
   /**
    * Every party member, enabled or not, as stored in saves; units is rebuilt from it by
    * filterActive whenever a member is enabled or disabled.
    */
   public Character[] allUnits = null;
   /**
    * The members filterActive keeps from allUnits; units[0] is the leader that walking, triggers
    * and the start position use, and the others follow it.
    */
   public Character[] units = null;
   /**
    * Story flags, one byte each; setFlag and adjustFlag write them and getFlag reads them back
    * unsigned.
    */
   private byte[] flags = new byte[256];
   /**
    * Saved states of visited maps, each tagged in its first byte with the map id; null until the
    * first snapshot.
    */
   private byte[][] snapshots = null;
   /**
    * Inventory of 100 slots where null means free; addItem and changeItem stack onto an item's
    * existing slot before using a free one.
    */
   public Slot[] slots = new Slot[100];
   public TileMap board = null;
   /**
    * Map to load next; runScript compares it with board.mapId after each script to detect a map
    * change.
    */
   private int mapId = -1;
   /**
    * 0 starts at tile (startX, startY), 1 at the position of the board sprite startUnitId.
    */
   private int startMode = 0;
   private int startUnitId = -1;
   private int startX = 0;
   private int startY = 0;
   /**
    * Drawn over the board by paintContent, from the last element to the first.
    */
   public Vector sprites = new Vector();
   /**
    * FramedWidget items painted last, in list order, so later ones end up on top.
    */
   public Vector overlays = new Vector();
   public int coins = 0;
   /**
    * When a menu opened from update leaves this true, the map is reloaded and the flag cleared.
    */
   public boolean pendingReload = false;
   public ScriptCommand[] storyRecap = null;
   /**
    * Name shown in the box near the top of the screen; messageWidth caches its pixel width for
    * paintContent.
    */
   private String message = null;
   private int messageWidth = 0;
   public boolean gameCleared = false;
   /**
    * The three reroll values are saved and restored through SaveData.
    */
   public int rerollA = GraphicsUtil.randomBelow(10);
   public int rerollB = GraphicsUtil.randomBelow(10);
   public int rerollC = GraphicsUtil.randomBelow(10);
   public short achievementPoints = 0;
   /**
    * Once true, runScript leaves its loop and update returns true without handling keys.
    */
   public boolean finished = false;
   /**
    * With this false, followers neither walk behind the leader nor get placed on it when a map
    * loads.
    */
   public boolean partyFollows = true;

   /**
    * Starts on map targetMapId at tile (tileX, tileY). The board itself is only built when show()
    * calls loadMap.
    */
   public MapScreen(int targetMapId, int tileX, int tileY) {
      super(1);
      this.setStartAt(targetMapId, tileX, tileY);
      instance = this;
      this.setDefaults();
   }

   /**
    * Returns the entity with the given tag, searching from the end so the last match wins; null
    * for a null array or no match.
    */
   public static Entity findSprite(Entity[] entities, int tag) {
      if(entities != null) {
         for(int i = entities.length - 1; i >= 0; --i) {
            Entity entity;
            if((entity = entities[i]).tag == tag) {
               return entity;
            }
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Runs the given script section and returns true only if it had work to do. Each loop pass
    * executes one command and is one frame. With repaint set, the map is repainted every frame.
    */
   private boolean runScript(int section, boolean repaint) {
      ScriptCommand script;
      // A null section or one already done counts as nothing to run: false is returned and the map
      // is not touched.
      if((script = this.board.loadSection(section, this)) != null && !script.isDone()) {
         // Records the running section in the static activeId, where other code can read it.
         ScriptCommand.activeId = section;
         boolean ran;
         if(script != null) {
            // Hides the name box while the script runs.
            this.message = null;

            while(!script.isDone()) {
               long frameStart = System.currentTimeMillis();
               // Each frame passes at most one key from the queue to the current command.
               script.execute(GameScreen.takeKey());
               if(this.finished) {
                  break;
               }

               if(repaint) {
                  this.paintContent(GameScreen.graphics, 0, 0);
                  this.board.resetAll();
                  this.board.followCameraTarget();
               }

               GameScreen.instance.flushGraphics();
               // Frames target about 33 ms: a frame that took 20 ms sleeps 13 ms, and a slow one
               // still sleeps at least 5 ms.
               GraphicsUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
            }

            ran = true;
         } else {
            ran = false;
         }

         // the script may have switched to another map
         if(this.board.mapId != this.mapId) {
            // Only mapId is changed by setStartAt and setStartAtUnit, so after such a call it
            // differs from the board's id and the new map is built here.
            this.loadMap();
         }

         return ran;
      } else {
         return false;
      }
   }

   /**
    * Turns the negative result codes of the item methods into text from TextResources; any other
    * value, including 0, comes back as its decimal string, so -10 from checkItemChange gives
    * "-10".
    */
   public static final String errorName(int code) {
      switch(code) {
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
            return (new StringBuffer()).append("").append(code).toString();
      }
   }

   /**
    * Walks the leader one tile in direction only if it already faces that way and the board lets
    * it enter; otherwise it just turns, so a first press turns and a second walks. A tile is 16
    * pixels covered in four frames of 4 pixels, and holding the same key chains further tiles
    * without leaving the loop.
    */
   private void moveUnit(int direction) {
      Character leader = this.units[0];
      int facing = leader.getFacing();
      if(facing == direction && this.board.canEnter(leader)) {
         leader.updateAnimation(true);
         int pixelsLeft = 16;

         while(true) {
            long frameStart = System.currentTimeMillis();
            leader.move(direction, 4);
            pixelsLeft -= 4;
            if(this.partyFollows && this.units.length > 1) {
               // followers step after the unit in front of them
               for(int i = 1; i < this.units.length; ++i) {
                  // A follower moves only while it is more than 16 pixels behind the unit ahead,
                  // which keeps one tile between party members.
                  if(Entity.distance(this.units[i], this.units[i - 1]) > 16) {
                     // tileFacing holds the facing recorded at the last tile boundary, so a follower
                     // repeats the move the unit ahead made one tile earlier.
                     this.units[i].setFacing(this.units[i - 1].tileFacing);
                     this.units[i].updateAnimation(true);
                     this.units[i].move(this.units[i].getFacing(), 4);
                  }
               }
            }

            this.board.followCameraTarget();
            this.board.resetAll();
            this.paintContent(GameScreen.graphics, 0, 0);
            GameScreen.instance.flushGraphics();
            // Tile boundary reached: triggers are checked only here, never in the middle of a
            // step.
            if(pixelsLeft <= 0) {
               this.updateMessage();

               for(int i = 0; i < this.units.length; ++i) {
                  this.units[i].tileFacing = this.units[i].getFacing();
               }

               // the first nearby proximity trigger decides what happens
               boolean handled = false;
               MapObject[] objects = this.board.sprites;
               if(objects != null) {
                  // Searches from the last object down and stops at the first active index-3
                  // object within 16 pixels of the leader on both axes, even when that object then
                  // does nothing.
                  for(int i = objects.length - 1; i >= 0; --i) {
                     MapObject trigger = objects[i];
                     if(trigger != null && trigger.active && trigger.index == 3 && GraphicsUtil.distance(this.units[0].x, trigger.x) <= 16 && GraphicsUtil.distance(this.units[0].y, trigger.y) <= 16) {
                        // A battle starts only while the object is armed and not yet marked.
                        if(trigger.shape == 2 && trigger.armed && !trigger.marked) {
                           if(!GameData.soundEnabled) {
                              EnemyUnit[] enemies = GameData.loadMonsters(trigger.values);
                              if(enemies != null) {
                                 this.message = null;
                                 // flags packs the arguments: bits 0-7, bits 16-23 and bit
                                 // 24. For example, 0x01050003 gives 3, 5 and true.
                                 BattleScreen battle = new BattleScreen(enemies, trigger.flags & 255, trigger.flags >> 16 & 255, (trigger.flags >> 24 & 1) != 0, trigger.hasFlag());
                                 battle.run();
                                 // Disarmed and marked so the object does not fight again.
                                 // loadMap re-arms it only if bit 26 of flags is set.
                                 trigger.armed = false;
                                 trigger.active = true;
                                 trigger.visible = true;
                                 trigger.marked = true;
                                 // Phase 2 on an object without the flag sets finished, which ends
                                 // update on its next call.
                                 if(battle.phase == 2 && !trigger.hasFlag()) {
                                    this.finished = true;
                                 }

                                 handled = true;
                              }
                           }
                        } else if(trigger.shape == 1) {
                           // Shape 1 runs the object's script section with repainting; handled
                           // stays false if the section had nothing to run, so the tile check
                           // below still gets its turn.
                           handled = this.runScript(trigger.tag, true);
                        }

                        break;
                     }
                  }
               }

               if(!handled) {
                  // Without a proximity result, an active index-2 object on the leader's own tile
                  // runs its script.
                  MapObject trigger = this.board.getSpriteAt(this.units[0].getTileX(), this.units[0].getTileY(), true);
                  if(trigger != null && trigger.active && trigger.index == 2) {
                     this.runScript(trigger.tag, true);
                  }
               }

               // A value of 4 is treated as no direction held.
               int heldDirection = Character.keyToDirection(GameScreen.getHeldKey());
               // Walking continues only in the direction of the original press and only if the
               // next tile can still be entered.
               if(heldDirection != 4 && heldDirection == facing && this.board.canEnter(leader)) {
                  // keep walking while the same direction is held
                  pixelsLeft = 16;
               } else {
                  if(heldDirection != 4 && heldDirection != facing) {
                     // A different held direction only turns the leader; the next update call
                     // starts that walk.
                     leader.setFacing(heldDirection);
                  }

                  // With partyFollows off, followers never walked, so only the leader is stopped.
                  int stopCount = this.partyFollows?this.units.length:1;

                  for(int i = 0; i < stopCount; ++i) {
                     this.units[i].updateAnimation(false);
                  }

                  return;
               }
            }

            GraphicsUtil.sleep(Math.max(5L, 33L - (System.currentTimeMillis() - frameStart)));
         }
      }

      // Reached when the leader faced another way or cannot enter: it turns in place and the name
      // box is refreshed for the new facing.
      leader.setFacing(direction);
      leader.updateAnimation(false);
      this.updateMessage();
   }

   /**
    * Soft key icons used on the map; loadMap clears them while loading and restores them here at
    * its end.
    */
   private void setDefaults() {
      this.leftSoftKeyIcon = 3;
      this.rightSoftKeyIcon = 5;
   }

   /**
    * Builds the board for mapId and places the party. saveSnapshot runs while board still holds
    * the previous map, so its state is kept before the new board takes its own stored snapshot.
    * Load script -2 runs unseen before the fade-in and -1 after it, with repainting.
    */
   private void loadMap() {
      long loadStart = System.currentTimeMillis();
      GameScreen.loadTip();
      this.clearSoftKeyIcons();
      GraphicsUtil.wipeOut(GameScreen.graphics, GameScreen.instance, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      GameData.mapBlackout = false;
      this.message = null;
      this.saveSnapshot();
      GameScreen.showProgress(10);
      this.board = new TileMap(this.mapId);
      this.board.loadMap();
      GameScreen.showProgress(20);
      this.board.loadTileImages();
      GameScreen.showProgress(30);
      // null for a map with no snapshot yet.
      byte[] snapshot = this.findSnapshot(this.mapId);
      this.board.loadState(snapshot);
      GameScreen.showProgress(40);
      this.board.restartAnimations();
      GameScreen.showProgress(50);
      this.units[0].updateAnimation(false);
      if(this.startMode == 0) {
         // Tile to pixel at 16 pixels per tile: tile (26, 24) becomes (416, 384).
         this.units[0].x = this.startX << 4;
         this.units[0].y = this.startY << 4;
      } else {
         Entity startUnit;
         if((startUnit = this.board.getSprite(this.startUnitId)) != null) {
            this.units[0].x = startUnit.x;
            this.units[0].y = startUnit.y;
         } else {
            // With no sprite of that id the leader is placed at the origin.
            this.units[0].x = 0;
            this.units[0].y = 0;
         }
      }

      GameScreen.showProgress(60);
      int i;
      if(this.partyFollows) {
         // Followers start stacked on the leader, facing 2, and spread out as it walks because
         // they wait until more than 16 pixels behind.
         for(i = 1; i < this.units.length; ++i) {
            this.units[i].setFacing(2);
            this.units[i].updateAnimation(false);
            this.units[i].x = this.units[0].x;
            this.units[i].y = this.units[0].y;
         }
      }

      // The leader becomes the camera target and the view is centred on it before the first paint.
      GameData.cameraMode = 1;
      GameData.cameraTarget = this.units[0];
      this.board.centerOn(this.units[0]);
      GameScreen.showProgress(70);
      if(this.board != null && this.board.sprites != null) {
         MapObject[] objects = this.board.sprites;

         for(i = 0; i < objects.length; ++i) {
            MapObject object = objects[i];
            // Bit 26 of flags (0x04000000) marks a battle that re-arms on every load.
            if(object != null && object.active && object.shape == 2 && ((object.flags >> 24 & 4) != 0?1:0) != 0) {
               object.visible = true;
               object.marked = false;
               // Such objects are re-armed and unmarked so moveUnit can start their battle again;
               // other objects keep whatever state the board loaded.
               object.armed = true;
            }
         }
      }

      GameScreen.showProgress(80);
      // Keys pressed while loading are dropped so they do not start a walk or a script.
      GameScreen.clearKeys();
      this.runScript(-2, false);
      GameScreen.showProgress(100);
      // Loading lasts at least 2 seconds: if the steps took 600 ms, it waits another 1400 ms.
      GraphicsUtil.sleep(loadStart + 2000L - System.currentTimeMillis());
      GraphicsUtil.wipeIn(GameScreen.graphics, instance, GameScreen.instance, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      GameScreen.clearKeys();
      this.runScript(-1, true);
      GameScreen.clearKeys();
      this.setDefaults();
      GameScreen.tip = null;
   }

   /**
    * Shows the display name of an armed, active object on the tile the leader faces, or clears the
    * box when there is none; the text width is measured once here.
    */
   private void updateMessage() {
      if(this.board != null) {
         int[] tile = this.units[0].getNeighborTile();
         MapObject object = this.board.getSpriteAt(tile[0], tile[1], false);
         if(object != null && object.armed && object.active) {
            this.message = object.displayName;
            this.messageWidth = GraphicsUtil.defaultFont.stringWidth(object.displayName);
         } else {
            this.message = null;
         }

      }
   }

   /**
    * Reloads each active member's data through loadSource; called after units is rebuilt.
    */
   private void refreshUnits() {
      if(this.units != null) {
         for(int i = 0; i < this.units.length; ++i) {
            this.units[i].loadSource();
         }

      }
   }

   /**
    * Frees the slot holding this very Slot object, compared by identity. Returns 0 when freed, -2
    * when it is not in the inventory and -1 for null.
    */
   public final int removeItem(Slot slot) {
      if(slot != null) {
         for(int i = this.slots.length - 1; i >= 0; --i) {
            if(this.slots[i] == slot) {
               this.slots[i] = null;
               return 0;
            }
         }

         return -2;
      } else {
         return -1;
      }
   }

   /**
    * Adds count of item. Returns 0 on success and for count 0 (nothing changes), -4 for a negative
    * count, -2 for a count of 99 or more or when the stack would pass 99, -1 for a null item and
    * -3 with neither a stack nor a free slot. For example, 95 held plus 5 gives -2 and leaves the
    * stack at 95.
    */
   public final int addItem(Item item, int count) {
      if(count == 0) {
         count = 0;
      } else if(count < 0) {
         count = -4;
      } else if(count >= 99) {
         count = -2;
      } else if(item == null) {
         count = -1;
      } else {
         int freeSlot = -1;

         // The whole inventory is scanned so an existing stack anywhere is found first; the free
         // slot kept is the last empty one seen.
         for(int i = 0; i < this.slots.length; ++i) {
            if(this.slots[i] == null) {
               freeSlot = i;
            } else if(this.slots[i].item == item) {
               if(this.slots[i].count + count > 99) {
                  return -2;
               }

               this.slots[i].count += count;
               return 0;
            }
         }

         if(freeSlot == -1) {
            count = -3;
         } else {
            this.slots[freeSlot] = new Slot(item, count);
            count = 0;
         }
      }

      return count;
   }

   @Override
   public final void show() {
      // The base show runs before the map is built.
      super.show();
      this.loadMap();
   }

   /**
    * Adds or removes coins within 0 and COIN_LIMIT: 99990 plus 20 gives 99999.
    */
   public final void addCoins(int amount) {
      this.coins = GraphicsUtil.addClamped(this.coins, amount, COIN_LIMIT, 0);
   }

   /**
    * Out-of-range indices are ignored without error.
    */
   public final void setFlag(int index, byte value) {
      if(index >= 0 && index < this.flags.length) {
         this.flags[index] = GraphicsUtil.toSignedByte(value);
      }

   }

   /**
    * Chooses the start for the next loadMap: on the board sprite unitId of targetMapId. Only these
    * fields change; runScript or show does the loading.
    */
   public final void setStartAtUnit(int targetMapId, int unitId) {
      this.startMode = 1;
      this.mapId = targetMapId;
      this.startUnitId = unitId;
   }

   /**
    * Chooses a start at tile (tileX, tileY) of targetMapId for the next loadMap.
    */
   public final void setStartAt(int targetMapId, int tileX, int tileY) {
      this.startMode = 0;
      this.mapId = targetMapId;
      this.startX = tileX;
      this.startY = tileY;
   }

   /**
    * The inverse of createSave. Keep both methods in step.
    */
   public final void loadState(SaveData save) {
      this.coins = save.coins;
      // Dropping the board leaves building the map to the next show().
      this.board = null;
      this.mapId = save.mapId;
      this.startX = save.tileX;
      this.startY = save.tileY;
      this.startMode = 0;
      // The save's arrays are taken over directly, not copied.
      this.snapshots = save.chunkData;
      this.slots = save.slots;
      this.flags = save.flags;
      this.allUnits = save.units;
      // units must be rebuilt after allUnits is replaced, and refreshUnits then reloads each
      // member.
      this.units = GameData.filterActive(this.allUnits);
      this.refreshUnits();

      for(int i = 0; i < this.units.length; ++i) {
         // Every active member takes the saved leader facing.
         this.units[i].setFacing(save.facing);
         this.units[i].updateAnimation(false);
      }

      this.storyRecap = save.storyRecap;
      this.partyFollows = save.partyFollows;
      this.rerollA = save.rerollA;
      this.rerollB = save.rerollB;
      this.rerollC = save.rerollC;
      this.gameCleared = save.gameCleared;
      this.achievementPoints = save.achievementPoints;
   }

   @Override
   public final void paintContent(Graphics g, int screenX, int screenY) {
      if(this.board != null) {
         this.board.render(g);
      }

      if(this.message != null && this.message.trim().length() != 0) {
         // The box pads the text by 3 pixels per side and is centred horizontally, one twentieth
         // of the screen height from the top: at y 16 on a 320-pixel screen.
         int boxWidth = this.messageWidth + 6;
         int boxHeight = GraphicsUtil.fontHeight + 6;
         int boxX = GameScreen.centerX - boxWidth / 2;
         int boxY = GameScreen.screenHeight / 20;
         g.setColor(6376761);
         g.fillRect(boxX, boxY, boxWidth, boxHeight);
         FramedWidget.drawFrame(g, FramedWidget.borderColors, boxX, boxY, boxWidth, boxHeight);
         g.setColor(16704587);
         g.drawString(this.message, boxX + 3, boxY + 3, Graphics.TOP | Graphics.LEFT);
      }

      for(int i = this.sprites.size() - 1; i >= 0; --i) {
         Entity sprite = (Entity)this.sprites.elementAt(i);
         sprite.draw(g, sprite.x, sprite.y);
      }

      for(int i = 0; i < this.overlays.size(); ++i) {
         ((FramedWidget)this.overlays.elementAt(i)).paint(g);
      }

   }

   /**
    * Enables a disabled member, reloads its data and rebuilds units; null or an already enabled
    * member is ignored.
    */
   public final void activateUnit(Character unit) {
      if(unit != null && !unit.isEnabled()) {
         unit.setEnabled(true);
         unit.loadSource();
         unit.updateAnimation(false);
         this.units = GameData.filterActive(this.allUnits);
      }

   }

   /**
    * Tests whether changing itemId by delta would succeed, leaving the inventory as before: 0 if
    * so, else the failing code. Item -1 means coins and fails with -10 only when delta would take
    * them below zero; an unknown item gives -1.
    */
   public final int checkItemChange(int itemId, int delta) {
      int result;
      if(itemId == -1) {
         // With 30 coins, delta -50 gives -10 and delta -30 gives 0.
         result = delta < 0 && this.coins + delta < 0?-10:0;
         return result;
      } else if(GameData.loadObjectById(itemId) == null) {
         return -1;
      } else {
         // only checks whether the change is possible: it is applied and undone again
         if(delta > 0) {
            Item item = GameData.getItem(itemId);
            // Removing the same amount restores the stack; a slot addItem had to create is freed
            // again when its count drops back to 0.
            result = this.addItem(item, delta);
            if(result == 0) {
               this.removeItemCount(item, delta);
               return 0;
            }
         } else {
            // delta 0 changes nothing and passes.
            if(delta >= 0) {
               return 0;
            }

            // The undo goes through addItemById; if the removal freed the slot, the items return
            // to the last free slot, which may sit elsewhere.
            result = this.removeItemById(itemId, -delta);
            if(result == 0) {
               this.addItemById(itemId, -delta);
               return 0;
            }
         }

         return result;
      }
   }

   /**
    * Removes count of item from its slot and frees the slot when it reaches 0. Returns 0 on
    * success and for count 0, -4 for a negative count, -2 when fewer are held (nothing removed)
    * and -1 for a null or absent item.
    */
   public final int removeItemCount(Item item, int count) {
      if(count == 0) {
         count = 0;
      } else if(count < 0) {
         count = -4;
      } else if(item != null) {
         for(int i = 0; i < this.slots.length; ++i) {
            if(this.slots[i] != null && this.slots[i].item == item) {
               if(this.slots[i].count < count) {
                  return -2;
               }

               this.slots[i].count -= count;
               if(this.slots[i].count == 0) {
                  this.slots[i] = null;
               }

               return 0;
            }
         }

         count = -1;
      } else {
         count = -1;
      }

      return count;
   }

   /**
    * Adds delta to the signed byte, clamped to -128..127: 120 plus 10 stays 127. Since getFlag
    * reads unsigned, a flag read as 200 is stored as -56, and adding 10 gives 210.
    */
   public final void adjustFlag(int index, byte delta) {
      if(index >= 0 && index < this.flags.length) {
         this.flags[index] = (byte)GraphicsUtil.addClamped(this.flags[index], delta, 127, -128);
      }

   }

   // mode 0 adds or removes the amount, mode 1 sets the item count to it
   public final void changeItem(int itemId, int mode, int amount) {
      switch(mode) {
         case 0:
            if(itemId == -1) {
               // In mode 0, item -1 means coins, clamped like addCoins.
               this.coins = GraphicsUtil.addClamped(this.coins, amount, COIN_LIMIT, 0);
               break;
            }

            if(amount > 0) {
               this.addItemById(itemId, amount);
               break;
            }

            if(amount < 0) {
               // The result codes of addItemById and removeItemById are dropped here, so a change
               // that cannot apply leaves the inventory as it was.
               this.removeItemById(itemId, -amount);
            }
            break;
         case 1:
            if(amount < 0) {
               break;
            }

            Item item = GameData.loadObjectById(itemId);
            if(item == null) {
               break;
            }

            int freeSlot = -1;

            for(int i = 0; i < this.slots.length; ++i) {
               if(this.slots[i] == null) {
                  freeSlot = i;
               } else if(this.slots[i].item == item) {
                  // Setting 0 frees the item's slot; any other amount replaces the count.
                  if(amount == 0) {
                     this.slots[i] = null;
                     return;
                  }

                  this.slots[i].count = amount;
                  return;
               }
            }

            // An absent item set to 0 needs nothing, and without a free slot nothing is added.
            if(freeSlot == -1 || amount == 0) {
               break;
            }

            this.slots[freeSlot] = new Slot(item, amount);
            break;
         default:
            break;
      }
   }

   /**
    * Starts map 1 at tile (26, 24). It carries coins, certain items, experience, facing, the
    * reroll values and gameCleared over from save.
    */
   public final void newGame(SaveData save) {
      this.achievementPoints = 0;
      this.coins = save.coins;
      this.board = null;
      this.mapId = 1;
      this.startX = 26;
      this.startY = 24;
      this.startMode = 0;
      this.snapshots = null;
      this.slots = new Slot[100];
      // These go in first, so carried item 700 stacks on the 30: a save holding 60 brings the
      // total to 90, while 80 would pass 99 and is not carried.
      this.addItemById(713, 1);
      this.addItemById(700, 30);

      // carry over type 9 items whose title contains '4' or '5', and item 700
      for(int i = 0; i < save.slots.length; ++i) {
         Slot slot = save.slots[i];
         if(slot != null) {
            if(slot.item.typeCode == 9 && (slot.item.getTitle().indexOf(52) != -1 || slot.item.getTitle().indexOf(53) != -1)) {
               this.addItem(slot.item, slot.count);
            } else if(slot.item.getId() == 700) {
               this.addItem(slot.item, slot.count);
            }
         }
      }

      for(int i = 0; i < save.units.length; ++i) {
         // Socket effects of every member's equipment whose title contains '4' or '5' come back as
         // single inventory items.
         Equipment[] equipped = save.units[i].getEquippedAll();

         for(int j = 0; j < equipped.length; ++j) {
            Equipment gear = equipped[j];
            if(gear != null && gear.sockets != null) {
               ItemEffect[] sockets = gear.sockets;

               for(int k = 0; k < sockets.length; ++k) {
                  if(sockets[k] != null && (sockets[k].getTitle().indexOf(52) != -1 || sockets[k].getTitle().indexOf(53) != -1)) {
                     this.addItem(sockets[k], 1);
                  }
               }
            }
         }
      }

      // Flags, snapshots and inventory start fresh; only what is added above is carried over.
      this.flags = new byte[256];
      this.allUnits = GameData.loadCharacters();

      for(int i = 0; i < save.units.length; ++i) {
         // Experience is copied by index. loadCharacters must list units in the same order, and at
         // least as many as save.units.
         this.allUnits[i].addExperience(save.units[i].getExperience());
      }

      this.units = GameData.filterActive(this.allUnits);
      this.refreshUnits();

      for(int i = 0; i < this.units.length; ++i) {
         this.units[i].setFacing(save.facing);
         this.units[i].updateAnimation(false);
      }

      this.storyRecap = null;
      this.partyFollows = true;
      this.rerollA = save.rerollA;
      this.rerollB = save.rerollB;
      this.rerollC = save.rerollC;
      this.gameCleared = save.gameCleared;
   }

   /**
    * Disables an enabled member, clears its state and rebuilds units; null or an already disabled
    * member does nothing.
    */
   public final void deactivateUnit(Character unit) {
      if(unit != null && unit.isEnabled()) {
         unit.setEnabled(false);
         unit.clearState();
         this.units = GameData.filterActive(this.allUnits);
      }

   }

   /**
    * Finds the snapshot whose first byte, read unsigned, equals targetMapId. Returns null if there
    * is none.
    */
   public final byte[] findSnapshot(int targetMapId) {
      if(this.snapshots != null) {
         for(int i = this.snapshots.length - 1; i >= 0; --i) {
            if(GraphicsUtil.toUnsignedByte(this.snapshots[i][0]) == targetMapId) {
               return this.snapshots[i];
            }
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Returns -1 when the id has no item, otherwise addItem's result.
    */
   public final int addItemById(int itemId, int count) {
      Item item = GameData.getItem(itemId);
      return item == null?-1:this.addItem(item, count);
   }

   /**
    * Searches allUnits, so disabled members are found too.
    */
   public final Character findUnit(int tag) {
      Entity entity = findSprite(this.allUnits, tag);
      return entity != null?(Character)entity:null;
   }

   @Override
   public final boolean update() {
      if(this.finished) {
         GameScreen.clearKeys();
         return true;
      } else {
         int key = GameScreen.takeKey();
         // Held keypad keys 2, 4, 6 and 8 (codes 50 to 56) walk in directions 3, 1, 0 and 2, and a
         // walk may span several tiles before returning. Holding 0 calls toggleSetting on every
         // frame it is held.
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

         switch(key) {
            // -7 opens PurchaseScreen in a full-screen panel; -6 opens the tabbed party menu.
            case -7:
               (new TitledPanel(new PurchaseScreen(), 0, 0, GameScreen.screenWidth, GameScreen.screenHeight)).run();
               break;
            case -6:
               PartyStatusPanel partyPanel = new PartyStatusPanel();
               TabPanel tabPanel = new TabPanel(partyPanel, GameScreen.offsetX, GameScreen.offsetY, GameScreen.designWidth, GameScreen.designHeight);
               StatusPanel statusPanel = new StatusPanel();
               tabPanel.addTab(statusPanel);
               SkillPage skillPage = new SkillPage();
               tabPanel.addTab(skillPage);
               ShopScreen shopScreen = new ShopScreen();
               tabPanel.addTab(shopScreen);
               EquipScreen equipScreen = new EquipScreen();
               tabPanel.addTab(equipScreen);
               tabPanel.addTab(new MainMenuScreen());
               tabPanel.run();
               // A menu may request a reload through pendingReload; clearing it after loadMap
               // makes the reload happen once.
               if(this.pendingReload) {
                  this.loadMap();
                  this.pendingReload = false;
               }
               break;
            case 53:
               // Key 5 talks to the object on the tile the leader faces, if it is an active
               // index-1 object.
               int[] tile = this.units[0].getNeighborTile();
               MapObject object = this.board.getSpriteAt(tile[0], tile[1], true);
               if(object != null && object.active && object.index == 1) {
                  // turn the object towards the player before running its script
                  if(!object.frozen && object.facing >= 0 && object.facing <= 3) {
                     object.setFacing(Entity.oppositeDirection(this.units[0].getFacing()));
                     object.updateAnimation(false);
                  }

                  this.runScript(object.tag, true);
               }
               break;
            default:
               break;
         }

         // Repainting on every call keeps the screen current even when no key was pressed.
         this.board.resetAll();
         this.paintContent(GameScreen.graphics, 0, 0);
         GameScreen.instance.flushGraphics();
         return false;
      }
   }

   /**
    * An unknown id reaches removeItemCount as null and gives -1.
    */
   public final int removeItemById(int itemId, int count) {
      return this.removeItemCount(GameData.loadObjectById(itemId), count);
   }

   public final int getFlag(int index) {
      // Indices outside 0..255 read as 0; stored bytes read back unsigned in 0..255.
      return index >= 0 && index <= 255?GraphicsUtil.toUnsignedByte(this.flags[index]):0;
   }

   /**
    * Slots with a count of 0 are left out; the result holds the Slot objects from the last slot to
    * the first.
    */
   public final Vector getItemsOfType(int typeCode) {
      Vector items = new Vector();

      for(int i = this.slots.length - 1; i >= 0; --i) {
         Slot slot = this.slots[i];
         if(slot != null && slot.item.typeCode == typeCode && slot.count > 0) {
            items.addElement(slot);
         }
      }

      return items;
   }

   /**
    * Sums item 700 over every slot, whatever itemId is. Returns 0 if that item cannot be loaded.
    */
   public final int countItem(int itemId) {
      Item item = GameData.getItem(700);
      if(item == null) {
         return 0;
      } else {
         int total = 0;

         for(int i = 0; i < this.slots.length; ++i) {
            if(this.slots[i] != null && this.slots[i].item == item) {
               total += this.slots[i].count;
            }
         }

         return total;
      }
   }

   /**
    * Stores the board's current state, replacing the snapshot with the same first byte or
    * appending one, so each map has at most one snapshot. Without a board or state nothing
    * changes.
    */
   public final void saveSnapshot() {
      if(this.board != null) {
         byte[] state;
         if((state = this.board.saveState()) != null) {
            // the first byte identifies the map a snapshot belongs to
            int stateMapId = GraphicsUtil.toUnsignedByte(state[0]);
            if(this.snapshots != null) {
               for(int i = this.snapshots.length - 1; i >= 0; --i) {
                  if(GraphicsUtil.toUnsignedByte(this.snapshots[i][0]) == stateMapId) {
                     this.snapshots[i] = state;
                     return;
                  }
               }
            }

            if(this.snapshots == null) {
               this.snapshots = new byte[1][];
               this.snapshots[0] = state;
            } else {
               // The array grows by one for each newly visited map.
               byte[][] grown = new byte[this.snapshots.length + 1][];

               for(int i = 0; i < this.snapshots.length; ++i) {
                  grown[i] = this.snapshots[i];
               }

               grown[grown.length - 1] = state;
               this.snapshots = grown;
            }

         }
      }
   }

   /**
    * Captures the current game in a new SaveData; it needs a loaded board and a leader. The arrays
    * and unit objects are assigned, not copied, so the save shares them with this screen.
    */
   public final SaveData createSave() {
      SaveData save;
      (save = new SaveData()).coins = this.coins;
      save.mapId = this.board.mapId;
      save.mapName = this.board.mapName;
      // The leader's position is stored in tiles, and loadState restarts there with startMode 0.
      save.tileX = this.units[0].getTileX();
      save.tileY = this.units[0].getTileY();
      save.facing = this.units[0].getFacing();
      save.savedAt = GraphicsUtil.formatNow();
      save.chunkData = this.snapshots;
      save.slots = this.slots;
      save.flags = this.flags;
      save.units = this.allUnits;
      save.storyRecap = this.storyRecap;
      save.partyFollows = this.partyFollows;
      save.rerollA = this.rerollA;
      save.rerollB = this.rerollB;
      save.rerollC = this.rerollC;
      save.gameCleared = this.gameCleared;
      save.achievementPoints = this.achievementPoints;
      return save;
   }

   public final boolean isFull() {
      return this.countFreeSlots() == 0;
   }

   public final int countFreeSlots() {
      int free = 0;

      for(int i = this.slots.length - 1; i >= 0; --i) {
         if(this.slots[i] == null) {
            ++free;
         }
      }

      return free;
   }

   /**
    * Replaces the party with fresh characters from GameData and rebuilds units.
    */
   public final void reset() {
      this.allUnits = GameData.loadCharacters();
      this.units = GameData.filterActive(this.allUnits);
      this.refreshUnits();
   }

   /**
    * Slots whose item reports isEquippable, from the last slot down; counts are not checked.
    */
   public final Vector getEquippableItems() {
      Vector items = new Vector();

      for(int i = this.slots.length - 1; i >= 0; --i) {
         Slot slot = this.slots[i];
         if(slot != null && slot.item.isEquippable()) {
            items.addElement(slot);
         }
      }

      return items;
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
