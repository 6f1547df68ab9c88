package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends BaseScene implements CommandHandler {
   public static byte mode = 0;
   public static byte stage;
   public DialogBox bonus;
   public static MapLayer camera;
   private static byte cameraSpeed = 10;
   private static byte phase;
   private static short shakeX;
   private static short cameraY;
   private static Bullet currentMap2;
   private static Bullet[] allSprites;
   public static Enemy player;
   public static Vector npcs = new Vector();
   private static Vector effectList = new Vector();
   private static Vector enemies = new Vector();
   private static Vector boxList = new Vector();
   private static Vector effects = new Vector();
   private static Level focusActor;
   private static String currentMap;
   public static boolean paused;
   private static boolean running = true;
   private static Vector hazards;
   private static byte difficulty;
   private static String eventName;
   private static short boundsLeft;
   private static short boundsTop;
   private static short boundsRight;
   private static short boundsBottom;
   private static boolean paused2;
   private static short areaOffsetY;
   private static short areaOffsetX;
   private static short areaY;
   private static short areaX;
   public static boolean demoMode;
   private static Vector messageQueue;
   private static byte[] mapData;
   private static int[][] labelRects;
   private static boolean enemyVisible;
   private static NpcDb npcDb;
   private static boolean busy2;
   public static Vector missions;
   public static short[][] spawnPoints;
   private static int frameCount2;
   public static boolean active;
   private static short mapWidth;
   private static String archiveName;
   private byte[] bossPhysicFlags;
   private byte[] bossWeaponFlags;
   private static Level judgeScript;
   private int health;
   private byte sceneState;
   public static byte[] slotTypes;
   public static byte[] slotIds;
   private static int elapsedTicks;
   private boolean arrowActive;
   private byte[][] miniMapData;
   private short playerTileX;
   private short playerTileY;
   private Image miniMapImage;
   public static boolean bossAlive;
   private int displayedHealth;
   private int displayedEnergy;
   private static boolean blackScreenOn;
   private static boolean drawPlayerState;
   public static boolean flashPlaying;
   private static boolean flashForever;
   private static boolean effectActive;
   private static DataStream dialogTarget;
   private static String currentMapFile;
   private static String mapTitle;
   private static short bannerW;
   private static short bannerH;
   private static byte bannerTimer;
   private static boolean needsRedraw;
   public static String[] menuLabels;
   private static byte[][] eventTable;
   private short counter;

   // Draws the tile mini map from the camera's tile onwards and marks the player's tile.
   public final void drawMiniMap(Graphics graphics) {
      // Each tile covers 16 pixels of the map, so the camera's view position divided by 16 gives
      // the first tile column and row.
      if (miniMapData != null && camera != null) {
         int startCol = camera.viewX / 16;
         int startRow = camera.viewY / 16;
         int drawX = 4;
         int color = 0;
         graphics.setColor(0);
         graphics.fillRect(1, 1, 60, 50);

         for (int col = startCol; col < miniMapData.length; ++col) {
            int drawY = 4;

            // Each tile is drawn as a 2 pixel dot; drawing stops at y 46 or x 57, so the map stays
            // inside the 60 by 50 frame.
            for (int row = startRow; row < miniMapData[col].length; ++row) {
               switch (miniMapData[col][row]) {
                  case 0:
                     color = 5460819;
                     break;
                  case 1:
                     color = 0;
                     break;
                  case 2:
                     color = 13697024;
                     break;
                  case 3:
                     color = 2610722;
                     break;
                  // Unknown tile values reuse the color of the previous tile.
                  default:
                     break;
               }

               graphics.setColor(color);
               // The player's tile is drawn as a 4 pixel square centered on the dot position.
               if (col == playerTileX && row == playerTileY) {
                  graphics.fillRect(drawX - 2, drawY - 2, 4, 4);
               } else {
                  graphics.fillRect(drawX, drawY, 2, 2);
               }

               drawY += 2;
               if (drawY > 46) {
                  break;
               }
            }

            drawX += 2;
            if (drawX > 57) {
               break;
            }
         }

         if (miniMapImage == null) {
            miniMapImage = Draw.loadImage(77);
         }

         EventLog.drawImage(graphics, miniMapImage, 1, 1, 60, 50, false, 0);
      }
   }

   // Counts down the queued messages, draws the newest ones and drops the expired ones.
   private static void updateMessageTimers(int x, int y) {
      // messageQueue, mapData and labelRects are parallel: entry i of each belongs to the same
      // message, and every removal must shrink all three together.
      int size = messageQueue.size();
      int count = 0;

      // Walks from the newest entry down so that removing an element does not shift the indexes
      // still to be visited; count is 1 for the newest message.
      for (int index = size - 1; index >= 0; --index) {
         --mapData[index];
         ++count;
         // Only messages whose timer has reached zero or below are drawn, so a freshly queued
         // message stays hidden until its positive start value has counted down.
         if (mapData[index] <= 0) {
            String label = (String)messageQueue.elementAt(index);
            int col0;
            int col1;
            // The two newest messages take the colors in slots 0 and 1 of their rect row, older
            // ones those in slots 2 and 3.
            if (count <= 2) {
               col0 = labelRects[index][0];
               col1 = labelRects[index][1];
            } else {
               col0 = labelRects[index][2];
               col1 = labelRects[index][3];
            }

            // At most the four newest messages are drawn, each one line of font height plus 2
            // pixels above the one before it.
            if (count <= 4) {
               // A -1 in slot 0 means no colors are set, so the text is drawn twice, offset by one
               // pixel, to give a shadow.
               if (labelRects[index][0] != -1) {
                  EventLog.drawText(label, x, y + 1 - (Screen.fontHeight + 2) * index, col1, col0, 1, 2000);
               } else {
                  Draw.drawString(label, x, y + 1 - (Screen.fontHeight + 2) * index, 1, 3551178, 2000);
                  Draw.drawString(label, x - 1, y - (Screen.fontHeight + 2) * index, 1, 16777215, 2000);
               }
            }

            // A message lives until its timer drops below -15, so it is drawn for 16 more calls
            // after reaching zero and only then removed from the queue and both parallel arrays.
            if (mapData[index] < -15) {
               messageQueue.removeElementAt(index);
               byte[] oldMapData = mapData;
               mapData = new byte[mapData.length - 1];
               System.arraycopy(oldMapData, 0, mapData, 0, index);
               // The copy length is taken from the already shrunk array, so for an old length of 5
               // and index 2 the new array has 4 slots and 2 of them, old slots 3 and 4, are moved
               // down.
               System.arraycopy(oldMapData, index + 1, mapData, index, mapData.length - index);
               int[][] oldLabelRects = labelRects;
               labelRects = new int[labelRects.length - 1][4];
               System.arraycopy(oldLabelRects, 0, labelRects, 0, index);
               System.arraycopy(oldLabelRects, index + 1, labelRects, index, labelRects.length - index);
            }
         }
      }

   }

   private static void centerViewOnPlayer() {
      if (player != null) {
         // Centers the view on the player and then clamps it to the bounds, with the left and top
         // limits applied first so the right and bottom limits win in a level narrower than the
         // screen.
         int targetX = player.x - Screen.width / 2;
         int targetY = player.y - Screen.height / 2;
         int maxX = Math.max(targetX, boundsLeft);
         int maxY = Math.max(targetY, boundsTop);
         int minX = Math.min(maxX, boundsRight - Screen.width);
         int minY = Math.min(maxY, boundsBottom - Screen.height);
         camera.setView(minX, minY);
         phase = 2;
         currentMap2 = player;
      }
   }

   /**
    * Resets the banner size and timer so the new title is laid out again on the next redraw.
    */
   private static void setRecordTitle(String title) {
      mapTitle = title;
      bannerW = 0;
      bannerH = 0;
      bannerTimer = 0;
      needsRedraw = true;
   }

   public static void saveRecord(int slot) {
      dialogTarget = new DataStream();
      // The old store is deleted before reopening so that a shorter new record leaves no trailing
      // bytes from the previous save.
      DataStream.deleteStore(new StringBuffer().append("dxc_record").append(slot).toString());
      dialogTarget.open(new StringBuffer().append("dxc_record").append(slot).toString(), 6);
      // The write order here is the record layout: game state, then items, then the header and the
      // rest below; loading must read in the same order.
      writeGameState(dialogTarget);
      writeItemStates(dialogTarget);

      try {
         dialogTarget.writeString(SaveInfo.header);
         int index;
         // Which flag is stored depends on Screen.useGlobalFlag, but it always takes exactly one
         // boolean in the record.
         if (Screen.useGlobalFlag) {
            dialogTarget.writeBoolean(Screen.globalFlag);
         } else {
            dialogTarget.writeBoolean(active);
         }

         dialogTarget.write(difficulty);
         dialogTarget.writeString(Screen.recordText);
         dialogTarget.writeShort(EventLog.entries.length);

         for (index = 0; index < EventLog.entries.length; ++index) {
            if (EventLog.entries[index] == null) {
               dialogTarget.writeBoolean(false);
            } else {
               dialogTarget.writeBoolean(true);
               dialogTarget.writeByte(EventLog.entries[index].category);
               dialogTarget.writeByte(EventLog.entries[index].status);
               dialogTarget.writeByte(EventLog.entries[index].level);
               dialogTarget.writeString(EventLog.entries[index].title);
               dialogTarget.writeString(EventLog.entries[index].text);
               dialogTarget.writeString(EventLog.entries[index].target);
               dialogTarget.writeInt(EventLog.entries[index].value);
               dialogTarget.writeInt(EventLog.entries[index].goal);
               dialogTarget.writeByte(EventLog.entries[index].stage);
               dialogTarget.writeByte(EventLog.entries[index].progress);
               dialogTarget.writeByte(EventLog.entries[index].kind);
               dialogTarget.writeByte(EventLog.entries[index].reward);
               dialogTarget.writeInt(EventLog.entries[index].startTime);
               dialogTarget.writeInt(EventLog.entries[index].endTime);
            }
         }

         // A false marker stands for a null log table, so the row count, rows, logIndex and
         // logEnabled are written only when the table exists.
         if (EventLog.logRows == null) {
            dialogTarget.writeBoolean(false);
         } else {
            dialogTarget.writeBoolean(true);
            short rows = (short)EventLog.logRows.length;
            dialogTarget.writeShort(rows);

            for (index = 0; index < rows; ++index) {
               dialogTarget.writeString(EventLog.logRows[index][0]);
               dialogTarget.writeString(EventLog.logRows[index][1]);
               dialogTarget.writeString(EventLog.logRows[index][2]);
               dialogTarget.writeString(EventLog.logRows[index][3]);
               dialogTarget.writeString(EventLog.logRows[index][4]);
               dialogTarget.writeString(EventLog.logRows[index][5]);
            }

            dialogTarget.writeInt(EventLog.logIndex);
            dialogTarget.writeBoolean(EventLog.logEnabled);
         }

         dialogTarget.writeBoolean(bossAlive);
         dialogTarget.writeInt(Enemy.killCount);
         dialogTarget.writeInt(Enemy.deathCount);
         dialogTarget.writeBoolean(EventLog.logVisible);
      } catch (IOException e) {
         e.printStackTrace();
      }

      String label = null;
      if (mode == 0) {
         label = "战士";
      } else if (mode == 1) {
         label = "魔统士";
      }

      // The slot label is built before the store is closed; any mode other than 0 or 1 leaves the
      // label null, which appends as the text "null".
      menuLabels[slot] = new StringBuffer().append(label).append("  ").append("等级 ").append(player.level).append("   ").append(mapTitle).toString();
      System.out.println(new StringBuffer().append("-----").append(mapTitle).toString());
      dialogTarget.close();
      saveStrings();
      saveBuyRecord();
      Screen.onSaved();
   }

   public final boolean loadRecord(int slot) {
      boolean loaded;
      // Mode 1 opens the record only for reading; a false return means no record exists for this
      // slot, and the player is told so.
      if (!(loaded = (dialogTarget = new DataStream()).open(new StringBuffer().append("dxc_record").append(slot).toString(), 1))) {
         Screen.showMessage("没有存档");
         return false;
      } else {
         Screen.showLoading();
         EventLog.recordLoaded = true;
         // Opening the record only sets the scene up; the actual reading happens later through the
         // state machine, with dialogTarget left open for it.
         sceneState = 2;
         setState(0);
         Screen.setScene(this);
         return true;
      }
   }

   private static void writeItemStates(DataStream stream) {
      try {
         int i;
         for(i = 0; i < Item.equipped.length; ++i) {
            if (Item.equipped[i] == null) {
               stream.writeByte(0);
            } else {
               stream.writeByte(1);
               Item.equipped[i].save(stream);
            }
         }

         int length = Item.bag.length;
         stream.writeShort(length);

         for(i = 0; i < length; ++i) {
            if (Item.bag[i] == null) {
               stream.writeByte(0);
            } else {
               stream.writeByte(1);
               Item.bag[i].save(stream);
               stream.writeShort(Item.bag[i].quantity);
            }
         }

         stream.writeInt(Item.score);
         stream.writeInt(Item.money);
         stream.writeByte(Item.equipCount);
         stream.writeByte(Item.propCount);
         stream.writeByte(Item.consumeCount);
         stream.writeByte(Item.taskCount);
      } catch (Exception ignored) {
      }

   }

   private static void readItemStates(DataStream stream) {
      try {
         Item.equipped = new Item[5];

         int i;
         byte flag;
         // The equipped array is fixed at 5 slots here, so writeItemStates must write exactly 5
         // flag bytes for it, one per slot.
         for(i = 0; i < Item.equipped.length; ++i) {
            // A flag of 1 means an item follows; any other value leaves that slot null.
            if ((flag = stream.readByte()) == 1) {
               Item.equipped[i] = new Item();
               Item.equipped[i].load(stream);
            }
         }

         // The sword sprite follows the item in equipped slot 0, which may be null.
         updateSwordSprite(Item.equipped[0]);
         Item.bag = new Item[stream.readShort()];

         for(i = 0; i < Item.bag.length; ++i) {
            if ((flag = stream.readByte()) == 1) {
               Item.bag[i] = new Item();
               Item.bag[i].load(stream);
               // Bag items carry a quantity after their own data, while equipped items do not.
               Item.bag[i].quantity = stream.readShort();
            }
         }

         Item.score = stream.readInt();
         Item.money = stream.readInt();
         Item.equipCount = stream.readByte();
         Item.propCount = stream.readByte();
         Item.consumeCount = stream.readByte();
         Item.taskCount = stream.readByte();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private static void writeGameState(DataStream stream) {
      try {
         stream.writeByte(mode);
         stream.writeString(currentMapFile);
         stream.writeString(mapTitle);
         stream.writeShort(boundsLeft);
         stream.writeShort(boundsTop);
         stream.writeShort(boundsRight);
         stream.writeShort(boundsBottom);
         stream.writeBoolean(paused2);
         stream.writeShort(areaOffsetY);
         stream.writeShort(areaOffsetX);
         stream.writeShort(areaY);
         stream.writeShort(areaX);
         stream.writeShort(player.x);
         stream.writeShort(player.y);
         stream.writeByte(player.direction);
         stream.writeBoolean(player.flipped);

         // Each inner try keeps a failure in one section from skipping the next sections, but the
         // stream offset is then off for everything after it.
         try {
            DataStream s = stream;
            s.writeString(player.name);
            s.writeShort(player.level);
            s.writeInt(player.exp);
            s.writeInt(player.getExpNeeded());
            s.writeInt(player.maxHealth);
            s.writeInt(player.health);
            s.writeShort(player.maxEnergy);
            s.writeShort(player.energy);
            s.writeShort(player.attack);
            s.writeShort(player.defense);
            s.writeShort(player.strength);
            s.writeShort(player.agility);
            s.writeShort(player.intellect);
            s.writeShort(player.vitality);
            s.writeShort(player.luck);
            s.writeShort(player.skillPoints);
            s.writeShort(player.statPoints);
            s.writeInt(player.bonusPoints);
            s.writeInt(player.playTime);
            s.writeShort(Enemy.weaponLevel);
            s.writeShort(player.armorLevel);
            s.writeShort(Enemy.skillLevel1);
            s.writeShort(Enemy.skillLevel2);
            s.writeShort(Enemy.skillLevel3);
            s.writeShort(Enemy.skillLevel4);
            s.writeBoolean(player.awakened);
         } catch (Exception e) {
            e.printStackTrace();
         }

         try {
            DataStream s = stream;
            int len = LabelStore.values.length;
            s.writeShort(len);

            int i;
            for(i = 0; i < len; ++i) {
               s.writeShort(LabelStore.values[i]);
            }

            len = LabelStore.flags.length;
            s.writeShort(len);

            for(i = 0; i < len; ++i) {
               s.writeByte(LabelStore.flags[i]);
            }

            // The mission count is written as a single byte, so more than 127 missions will not
            // read back as the same count.
            i = missions.size();
            s.writeByte(i);

            for(int j = 0; j < i; ++j) {
               Enemy2 enemy2 = (Enemy2)missions.elementAt(j);
               s.writeByte(enemy2.requirementCount);
               s.writeByte(enemy2.rewardCount);
               s.writeByte(enemy2.state);
               s.writeByte(enemy2.type);
               s.writeString(enemy2.title);
               s.writeString(enemy2.description);
               s.writeString(enemy2.giver);
               s.writeString(enemy2.target);
               s.writeString(enemy2.location);
               s.writeBoolean(enemy2.completed);
               s.writeByte(enemy2.stage);
               s.writeByte(enemy2.minLevel);
               s.writeByte(enemy2.chapter);
               int k;
               // The requirement and reward lists are written only as long as their counts, so
               // each array must have at least that many entries.
               if (enemy2.requirementCount > 0) {
                  for(k = 0; k < enemy2.requirementCount; ++k) {
                     s.writeByte(enemy2.requirementTypes[k]);
                     s.writeByte(enemy2.requirementIds[k]);
                     s.writeByte(enemy2.requirementAmounts[k]);
                     s.writeString(enemy2.requirementNames[k]);
                  }
               }

               if (enemy2.rewardCount > 0) {
                  for(k = 0; k < enemy2.rewardCount; ++k) {
                     s.writeByte(enemy2.rewardTypes[k]);
                     s.writeByte(enemy2.rewardIds[k]);
                     s.writeByte(enemy2.rewardAmounts[k]);
                     s.writeString(enemy2.rewardNames[k]);
                  }
               }
            }

            // Spawn points are preceded by a 0 or 1 presence byte, and their count is a single
            // byte.
            if (spawnPoints == null) {
               s.writeByte(0);
            } else {
               s.writeByte(1);
               s.writeByte(spawnPoints.length);

               for(i = 0; i < spawnPoints.length; ++i) {
                  s.writeShort(spawnPoints[i][0]);
                  s.writeShort(spawnPoints[i][1]);
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         // These list writers must run in this order, matching how the loader reads them back.
         DataStream s = stream;
         writeNpcList(stream);
         writeAllyList(s);
         writeMonsterList(s);
         writeStringTable(s);
         writeSkillList(s);
         stream.writeBoolean(demoMode);
         stream.writeBoolean(enemyVisible);
         stream.writeBoolean(running);
         stream.writeBoolean(EventLog.recordLoaded);

         int i;
         for(i = 0; i < slotTypes.length; ++i) {
            stream.writeByte(slotTypes[i]);
            stream.writeByte(slotIds[i]);
         }

         // Only column 1 of each event row is saved; the other columns are taken to come from
         // elsewhere when loading.
         for(i = 0; i < eventTable.length; ++i) {
            stream.writeByte(eventTable[i][1]);
         }

         stream.writeInt(elapsedTicks);
         // The bonus dialog is read through Screen.world rather than through this instance.
         if (Screen.world.bonus == null) {
            stream.writeByte(0);
         } else {
            stream.writeByte(1);
            DialogBox bonusBox = Screen.world.bonus;
            s = stream;
            DialogBox box = bonusBox;

            try {
               DataStream s2 = s;
               s2.writeInt(box.posX);
               s2.writeInt(box.posY);
               s2.writeInt(box.boxWidth);
               s2.writeByte(box.style);
               s2.writeInt(box.boxHeight);
               s2.writeInt(box.textColor);
               s2.writeInt(box.backColor);
               s2.writeInt(box.borderColor);
               s2.writeByte(box.page);
               s2.writeByte(box.pageCount);
               s2.writeByte(box.line);
               s2.writeByte(box.lineCount);
               s2.writeInt(box.lines.length);

               for(i = 0; i < box.lines.length; ++i) {
                  s2.writeString(box.lines[i]);
               }

               s2.writeInt(box.options.length);

               for(i = 0; i < box.options.length; ++i) {
                  s2.writeString(box.options[i]);
               }
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads fields in exactly the order the player block in writeGameState writes them; a failure
    * is ignored silently and leaves the rest unchanged.
    */
   private static void readPlayerState(DataStream stream) {
      try {
         player.name = stream.readString();
         player.level = stream.readShort();
         player.exp = stream.readInt();
         player.setExpNeeded(stream.readInt());
         player.maxHealth = stream.readInt();
         player.health = stream.readInt();
         player.maxEnergy = stream.readShort();
         player.energy = stream.readShort();
         player.attack = stream.readShort();
         player.defense = stream.readShort();
         player.strength = stream.readShort();
         player.agility = stream.readShort();
         player.intellect = stream.readShort();
         player.vitality = stream.readShort();
         player.luck = stream.readShort();
         player.skillPoints = stream.readShort();
         player.statPoints = stream.readShort();
         player.bonusPoints = stream.readInt();
         player.playTime = stream.readInt();
         Enemy.weaponLevel = stream.readShort();
         player.armorLevel = stream.readShort();
         Enemy.skillLevel1 = stream.readShort();
         Enemy.skillLevel2 = stream.readShort();
         Enemy.skillLevel3 = stream.readShort();
         Enemy.skillLevel4 = stream.readShort();
         player.awakened = stream.readBoolean();
      } catch (Exception ignored) {
      }

   }

   /**
    * Builds the player for the current mode: mode 0 and mode 1 each get their own sprite, weapon
    * and effect, and with z true no weapon is set.
    */
   public final void createPlayer(boolean z) {
      Enemy enemy;
      (enemy = new Enemy(this)).boundsWidth = 8;
      enemy.boundsHeight = 16;
      enemy.attackRate = 100;
      enemy.defenseRate = 100;
      if (mode == 0) {
         enemy.sprite = Draw.loadSprite("/actor1.sprite", "/actor1.png");
         if (!z) {
            enemy.setWeapon(Draw.loadAnimation("/sword.sprite", "sword0_0", false));
         }

         enemy.setEffect(Draw.loadAnimation("/effect1.sprite", "effect1", false));
      } else if (mode == 1) {
         enemy.sprite = Draw.loadSprite("/actor2.sprite", "/actor2.png");
         if (!z) {
            enemy.setWeapon(Draw.loadAnimation("/sword1.sprite", "sword1_0", false));
         }

         enemy.setEffect(Draw.loadAnimation("/effect2.sprite", "effect2", false));
      }

      enemy.setJob(mode);
      // The displayed bars start at the new player's real values, so they begin full rather than
      // animating up from zero.
      displayedHealth = enemy.health;
      displayedEnergy = enemy.energy;
      Enemy created = enemy;
      player = enemy;
   }

   private static void writeSkillList(DataStream stream) {
      try {
         int i = boxList.size();
         stream.writeShort(i);

         for(int j = 0; j < i; ++j) {
            Bullet missile = (Bullet)boxList.elementAt(j);
            stream.writeShort(missile.x);
            stream.writeShort(missile.y);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private static void writeAllyList(DataStream stream) {
      try {
         int i = enemies.size();
         stream.writeShort(i);

         for(int j = 0; j < i; ++j) {
            Enemy enemy = (Enemy)enemies.elementAt(j);
            // Removed entries write only the flag, so the reader must skip the rest of the entry
            // when the flag is true.
            stream.writeBoolean(enemy.removed);
            if (!enemy.removed) {
               stream.writeShort(enemy.id);
               stream.writeByte(enemy.direction);
               stream.writeShort(enemy.offsetX);
               stream.writeShort(enemy.offsetY);
               stream.writeByte(enemy.sprite.getAction());
               stream.writeByte(enemy.aiType);
               stream.writeByte(enemy.aiState);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // Entries are stored in groups of four: name, two numbers and a text.
   private static void writeStringTable(DataStream stream) {
      try {
         stream.writeString(eventName);
         int i = hazards.size();
         // The group count is size / 4, so a list whose size is not a multiple of four makes the
         // loop read past its end and throws.
         stream.writeShort(i / 4);

         for(int j = 0; j < i; j += 4) {
            stream.writeString((String)hazards.elementAt(j));
            stream.writeShort((Integer)hazards.elementAt(j + 1));
            stream.writeShort((Integer)hazards.elementAt(j + 2));
            stream.writeString((String)hazards.elementAt(j + 3));
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private static void writeNpcList(DataStream stream) {
      try {
         int i = npcs.size();
         stream.writeShort(i);

         for(int j = 0; j < i; ++j) {
            RouteSprite route = (RouteSprite)npcs.elementAt(j);
            stream.writeShort(route.id);
            stream.writeString(route.label);
            stream.writeString(route.sprite.spritePath);
            stream.writeString(route.sprite.imagePath);
            stream.writeByte(route.sprite.getAction());
            if (route.pursuitAnim != null) {
               stream.writeByte(1);
               stream.writeByte(route.pursuitAnim.getAction());
            } else {
               stream.writeByte(0);
            }

            stream.writeByte(route.direction);
            // An active route stores its offset, an inactive one its absolute position, in the
            // same two shorts.
            if (route.routeActive) {
               stream.writeShort(route.offsetX);
               stream.writeShort(route.offsetY);
            } else {
               stream.writeShort(route.x);
               stream.writeShort(route.y);
            }

            stream.writeByte(route.moveSpeed);
            stream.writeByte(route.moveMode);
            stream.writeBoolean(route.routeActive);
            int k;
            if (route.routeActive) {
               // The route count comes from routePauses, and routeEntries must hold two elements
               // for each pause.
               k = route.routePauses.length;
               stream.writeByte(k);

               // Route entries alternate between a name and its byte steps.
               for(int k2 = 0; k2 < k; ++k2) {
                  stream.writeString((String)route.routeEntries.elementAt(k2 << 1));
                  stream.writeByte(route.routePauses[k2]);
                  byte[] bs = (byte[])route.routeEntries.elementAt((k2 << 1) + 1);
                  stream.writeByte(bs.length);

                  for(int m = 0; m < bs.length; ++m) {
                     stream.writeByte(bs[m]);
                  }
               }
            }

            stream.writeBoolean(route.talked);
            stream.writeShort(route.eventId);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private static void writeMonsterList(DataStream stream) {
      try {
         int i = effectList.size();
         stream.writeShort(i);

         for(int j = 0; j < i; ++j) {
            Npc npc = (Npc)effectList.elementAt(j);
            stream.writeBoolean(npc.removed);
            if (!npc.removed) {
               stream.writeShort(npc.id);
               stream.writeByte(npc.type);
               stream.writeString(npc.scriptName);
               stream.writeShort(npc.x);
               stream.writeShort(npc.y);
               stream.writeString(npc.sprite.spritePath);
               stream.writeString(npc.sprite.imagePath);
               Npc copy = npc;
               // This writes the action as a short, while the other lists write it as a byte.
               stream.writeShort(npc.sprite.getAction());
               stream.writeShort(npc.eventId);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void readEntryList() {
      try {
         short count = dialogTarget.readShort();

         for(int index = 0; index < count; ++index) {
            // Each pair is stored with the second argument first, so the two reads are reversed
            // when passed on.
            short second = dialogTarget.readShort();
            addMonster(dialogTarget.readShort(), second);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
