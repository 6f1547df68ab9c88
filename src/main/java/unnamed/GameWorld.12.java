package unnamed;
import java.util.Random;
import java.util.Vector;

public final class GameWorld extends BaseScene implements CommandHandler {

   public static byte mode = 0;
   public static MapLayer camera;
   public static Enemy player;
   private static byte cameraSpeed = 10;   
   private static byte phase;
   private static short shakeX;
   private static Vector effects = new Vector();
   private static boolean running = true;
   private static String eventName;
   private static boolean paused2;
   private boolean deferred;
   public static Object[][] dialogTable;
   public static boolean[] effectActive2;
   private static String lastScriptName;
   private static boolean busy2;
   public static Vector missions;
   public static short[][] spawnPoints;
   private short[] frameOffsets = new short[2];
   private static boolean bossActive;
   public static byte[] slotTypes;
   public static byte[] slotIds;
   public static String[] menuLabels;
   private static short[][] enemyPos;
   private static byte[] enemyTimers;
   private static short[] enemyStates;
   private static byte enemyBaseLevel;
   private static Random randomSource;
   private static byte[][] eventTable;
   private short menuSelected;
   private short hardSelect;
   private short frameCount;
   private byte menuZoom = 1;
   private Level stateHandler;
   private String infoText;
   private short armorBonus;

   private void loadMonsters(DataStream stream) {
      try {
         short count = stream.readShort();

         for(int i = 0; i < count; ++i) {
            // Entries flagged true are skipped with no further reads, so such a record takes up
            // only its flag byte in the stream.
            if(!stream.readBoolean()) {
               Enemy enemy = new Enemy(this);
               enemy.active = false;
               enemy.setId(stream.readShort());
               enemy.facing = stream.readByte();
               enemy.posX = stream.readShort();
               enemy.posY = stream.readShort();
               enemy.setPosition(enemy.posX, enemy.posY);
               byte level = stream.readByte();
               // Kinds 1 and 2 get no level and are set idle instead, but the level byte is still
               // read so the stream stays aligned.
               if(enemy.kind != 1 && enemy.kind != 2) {
                  enemy.setLevel(level);
               } else {
                  enemy.setIdle(true);
               }

               enemy.setFaction(stream.readByte());
               enemy.group = stream.readByte();
               addActor(enemy);
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   private void loadEvents(DataStream stream) {
      try {
         eventName = stream.readString();
         short count = stream.readShort();
         for(int i = 0; i < count; ++i) {
            addMarker(stream.readString(),
                  stream.readShort(),
                  stream.readShort(),
                  stream.readString());
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   private void loadNpcs(DataStream stream) {
      try {
         short count = stream.readShort();
         for(int i = 0; i < count; ++i) {
            RouteSprite actor = new RouteSprite(this);
            actor.id =  stream.readShort();
            actor.label = stream.readString();
            actor.sprite = Draw.loadSprite(stream.readString(), stream.readString());
            actor.sprite.setAction(stream.readByte());
            // The pursuit action byte is present only when this marker byte is 1.
            if(stream.readByte() == 1) {
               actor.setPursuitAnim(Draw.loadSprite("/tanhao.sprite", "/tanhao.png"));
               actor.pursuitAnim.setAction(stream.readByte());
            }

            actor.facing = stream.readByte();
            actor.width = 20;
            actor.height = 10;
            short x = stream.readShort();
            short y = stream.readShort();
            byte realX = stream.readByte();
            byte realY = stream.readByte();
            actor.posX = (short)(x);
            actor.posY = (short)(y);
            actor.setPosition(x, y);
            actor.areaY = realY;
            actor.areaX = realX;
            if(stream.readBoolean()) {
               actor.setIdle(true);
               byte routeCount = stream.readByte();

               for(int i1 = 0; i1 < routeCount; ++i1) {
                  String routeName = stream.readString();
                  byte routeMode = stream.readByte();
                  // A route holds at most 127 bytes because its length is a signed byte. A
                  // negative length makes the array allocation throw.
                  byte[] routeData = new byte[stream.readByte()];

                  for(int i2 = 0; i2 < routeData.length; ++i2) {
                     routeData[i2] = stream.readByte();
                  }

                  actor.addRoute(routeName, routeMode, routeData);
               }
            }

            actor.visible = stream.readBoolean();
            actor.npcIndex =stream.readShort();
            // An index of -1 means the actor is not linked to anything.
            if(actor.npcIndex != -1) {
               actor.linked = true;
            }

            addActor(actor);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   private void loadObjects(DataStream stream) {
      try {
         short count = stream.readShort();
         for(int i = 0; i < count; ++i) {
            if(!stream.readBoolean()) {
               Npc npc = new Npc(this, stream.readShort());
               npc.active = false;
               npc.npcType = stream.readByte();
               npc.name = stream.readString();
               npc.setPosition(stream.readShort(), stream.readShort());
               npc.sprite = Draw.loadSprite(stream.readString(), stream.readString());
               short[] frame = npc.sprite.getFrameSize();
               npc.width = frame[2];
               npc.height = frame[3];
               npc.setLook(stream.readShort());
               npc.npcIndex = stream.readShort();
               if(npc.npcIndex != -1) {
                  npc.linked = true;
               }

               addActor(npc);
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   private static void loadMapData(DataStream stream) {
      try {
         //标签数量
         short count = stream.readShort();
         LabelStore.labels = new short[count];
         for(int i = 0; i < count; ++i) {
            LabelStore.labels[i] = stream.readShort();
         }

         count = stream.readShort();
         LabelStore.boxes = new byte[count];

         for(int i = 0; i < count; ++i) {
            LabelStore.boxes[i] = stream.readByte();
         }

         //任务标签个数
         missions.removeAllElements();
         // The mission count is a single byte, unlike the short counts above, so at most 127
         // missions are read.
         count = stream.readByte();
         int i;
         for(i = 0; i < count; ++i) {
            Enemy2 entry = new Enemy2();
            entry.goalCount = stream.readByte();
            entry.itemCount = stream.readByte();
            entry.type = stream.readByte();
            entry.flag = stream.readByte();
            entry.text1 = stream.readString();
            entry.text2 = stream.readString();
            entry.text3 = stream.readString();
            entry.text4 = stream.readString();
            entry.text5 = stream.readString();
            entry.hidden = stream.readBoolean();
            entry.arg1 = stream.readByte();
            entry.arg2 = stream.readByte();
            entry.arg3 = stream.readByte();
            // Goal and item arrays are created only for positive counts. For a count of 0 they
            // keep their default value.
            if(entry.goalCount > 0) {
               entry.goalTypes = new byte[entry.goalCount];
               entry.goalIds = new byte[entry.goalCount];
               entry.goalCounts = new byte[entry.goalCount];
               entry.goalNames = new String[entry.goalCount];

               for(int i1 = 0; i1 < entry.goalCount; ++i1) {
                  entry.goalTypes[i1] = stream.readByte();
                  entry.goalIds[i1] = stream.readByte();
                  entry.goalCounts[i1] = stream.readByte();
                  entry.goalNames[i1] = stream.readString();
               }
            }

            if(entry.itemCount > 0) {
               entry.itemTypes = new byte[entry.itemCount];
               entry.itemIds = new byte[entry.itemCount];
               entry.itemCounts = new byte[entry.itemCount];
               entry.itemNames = new String[entry.itemCount];

               for(int i1 = 0; i1 < entry.itemCount; ++i1) {
                  entry.itemTypes[i1] = stream.readByte();
                  entry.itemIds[i1] = stream.readByte();
                  entry.itemCounts[i1] = stream.readByte();
                  entry.itemNames[i1] = stream.readString();
               }
            }

            missions.addElement(entry);
         }

         // Spawn points are read only when this marker is 1. Otherwise the previous spawnPoints
         // array stays in place.
         if(stream.readByte() == 1) {
            spawnPoints = new short[stream.readByte()][2];

            for(i = 0; i < spawnPoints.length; ++i) {
               spawnPoints[i][0] = stream.readShort();
               spawnPoints[i][1] = stream.readShort();
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   private static void saveStrings() {
      // 用于保存名字
      DataStream stream = new DataStream();
      // The old store is removed first so that a shorter write leaves no stale bytes after the new
      // data.
      DataStream.removeStore("dxc_rmsN");
      stream.open("dxc_rmsN", 6);
      try {
         for(int i = 0; i < menuLabels.length; ++i) {
            stream.writeString(menuLabels[i]);
         }

         stream.close();
      } catch (Exception ex) {
      }

   }

   public static void saveBuyRecord() {
      // 用于保存商店购买记录
      DataStream stream = new DataStream();
      DataStream.removeStore("dxc_buyRecord");
      stream.open("dxc_buyRecord", 6);
      try {
         int count = LabelStore.buyIds.length;
         for(int j = 0; j < count; ++j) {
            stream.writeShort(LabelStore.buyIds[j]);
         }
         // The field order here, statusTwo, statusOne, statusThree, must stay the same as in
         // loadBuyRecord, which reads the fields back by position.
         stream.writeByte(Item.statusTwo);
         stream.writeByte(Item.statusOne);
         stream.writeByte(Item.statusThree);
         stream.writeBoolean(Item.flagA);
         stream.writeBoolean(Item.flagB);  
         count = Item.warehouse.length;
         stream.writeShort(count);
         for(int j = 0; j < count; ++j) {
        	if (Item.warehouse[j] == null) {
        		stream.writeByte(0);
        	}else {
			    stream.writeByte(1);
			    Item.warehouse[j].save(stream);
				stream.writeShort(Item.warehouse[j].quantity);
        	}
         } 
         stream.writeByte(Item.warehouseCount);
         stream.close();
      } catch (Exception ex) {
      }

   }
   
   public static void loadStrings() {
      DataStream stream = new DataStream();
      boolean sucess = stream.open("dxc_rmsN", 1);

      try {
         if(!sucess) {
            return;
         }

         // The number of strings read depends on the current menuLabels length, not on anything
         // stored, so the array must have the same length as when saveStrings ran.
         for(int i = 0; i < menuLabels.length; ++i) {
        	 menuLabels[i] = stream.readString();
         }

         stream.close();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }
   public static void loadBuyRecord() {
      DataStream stream = new DataStream();
      boolean sucess = stream.open("dxc_buyRecord", 1);

      try {
         if(!sucess) {
        	 System.out.println("读取失败");
            return;
         }

         // The array keeps the length it already had, so the stored record is read back with
         // exactly that many entries. The save writes buyIds.length shorts, so the two lengths
         // must match or every later field is read out of step.
         LabelStore.buyIds = new short[LabelStore.buyIds.length];
         for(int i = 0, count = LabelStore.buyIds.length; i < count; ++i) {
        	 LabelStore.buyIds[i] = stream.readShort();
         }	
         Item.statusTwo = stream.readByte();
         Item.statusOne = stream.readByte();
         Item.statusThree = stream.readByte();
         Item.flagA = stream.readBoolean();
         Item.flagB = stream.readBoolean();
         
         // A count of zero keeps the existing warehouse array rather than replacing it with an
         // empty one.
         short count = stream.readShort();
         if(count != 0) {
            Item.warehouse = new Item[count];
            for(int i = 0; i < count; ++i) {
           	 // Each slot starts with a presence byte, 1 for an item and 0 for an empty slot, in
           	 // the same layout saveBuyRecord writes.
           	 if(stream.readByte() == 1) {
					Item.warehouse[i] = new Item();
					Item.warehouse[i].load(stream);
					Item.warehouse[i].quantity = stream.readShort();
           	 }
            }	
         }
         Item.warehouseCount = stream.readByte();
         stream.close();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }
   
   private static void resetEnemy(int i) {
      // Worked example: with spawnRangeX = 20 the result lies in -20..39, a band three ranges wide
      // that begins one range to the left of zero. Math.abs of Integer.MIN_VALUE stays negative,
      // so on that one value the result can fall below -spawnRangeX.
      enemyPos[i][0] = (short)(Math.abs(randomSource.nextInt()) % (spawnRangeX * 3) - spawnRangeX);
      // The minus sign binds to Math.abs before the modulo, so the value lies in
      // -(spawnRangeY-1)..0, at or above the top edge.
      enemyPos[i][1] = (short)(-Math.abs(randomSource.nextInt()) % spawnRangeY);
      // The timer starts 0..9 frames above enemyBaseLevel and is cast to byte, so the base level
      // must stay below 118 to avoid a negative timer.
      enemyTimers[i] = (byte)(Math.abs(randomSource.nextInt()) % 10 + enemyBaseLevel);
      enemyStates[i] = 0;
   }

   private static void decayCooldowns() {
	   //过一回合 技能冷却减一
      for(int i = 0; i < slotTypes.length - 1; ++i) {
         Atom skill;
         if(slotTypes[i] == 2 && (skill = UiManager.missionTable[slotIds[i]]).turnsLeft > 0) {
            --skill.turnsLeft;
         }
      }

      //过一回合 buff剩余时间减一
      if(dialogTable != null) {
         for(int i = 0; i < dialogTable.length; ++i) {
            Atom mission;
            if((mission = (Atom)dialogTable[i][0]).turnsLeft > 0) {
               --mission.turnsLeft;
            }
         }
      }
   }

   private void updateEffects(int x, int y) {
      if(effectActive2 != null) {
         int shownCount = 0;
         for(int i = 0; i < effectActive2.length; ++i) {
            if(effectActive2[i]) {
               Attack attack;
               // The timer counts down once per call. The buff stays drawn while it is above 0,
               // and at 0 its bonuses are taken back in the same call.
               if((attack = (Attack)dialogTable[i][1]).timer > 0) {
                  --attack.timer;
                  ++shownCount;
                  UiManager.drawBuffInfo(((Atom)dialogTable[i][0]).nameId, 3, 
                		  y +3,
                		  attack.value, attack.timer );
                  // Each shown buff line moves the next one down by 17 pixels, a 15 pixel row plus
                  // a 2 pixel gap.
                  y += 15 +2;
               } else {
                  // 效果结束时撤回加成
                  effectActive2[i] = false;
                  Attack done = attack;
                  // The same attack, defense, speed and luck amounts that were added to the player
                  // are subtracted here. They are then zeroed so that a second expiry takes
                  // nothing further.
                  player.statAttack -= done.attack;
                  player.statDefense -= done.defense;
                  player.statSpeed -= done.speed;
                  player.statLuck -= done.luck;
                  done.attack = 0;
                  done.defense = 0;
                  done.speed = 0;
                  done.luck = 0;
               }
            }
         }

         // The icon is hidden only when no buff was drawn this call.
         if(shownCount <= 0) {
            player.showIcon = false;
         }
      }
   }

   private void updateState() {
      switch(this.armorBonus) {
      case 0:
         if (!KeyInput.isPressed(8200) && !KeyInput.isPressed(65664)) {
            if (!KeyInput.isPressed(16896) && !KeyInput.isPressed(32800)) {
               if (KeyInput.isPressed(131136)) {
                  this.stateHandler.changeState("init");
                  // armorBonus serves as the sub-state here, 0 for moving through the list and 1
                  // for the open option menu.
                  ++this.armorBonus;
                  if (eventTable[this.menuSelected][0] == 0) {
                     UiManager.showMenu(new int[]{18, 2}, new short[]{49, 49}, new byte[]{21, 21});
                  } else if (eventTable[this.menuSelected][0] == 1) {
                     UiManager.showMenu(new int[]{15, 16, 17, 2}, new short[]{49, 49, 49, 49}, new byte[]{21, 21, 21, 21});
                  }

                  return;
               }
               break;
            }

            if (this.menuSelected > 0) {
               --this.menuSelected;
            }

            this.menuZoom = 1;
            this.frameCount = 0;
            return;
         }

         // Moving down is allowed only up to index 17, and only onto an entry whose second column
         // is 1. Entries that are not unlocked cannot be selected.
         if (this.menuSelected < 17 && eventTable[this.menuSelected + 1][1] == 1) {
            ++this.menuSelected;
         }

         this.frameCount = 0;
         this.menuZoom = 1;
         return;
      case 1:
         if (UiManager.ready) {
            UiManager.updateMenu();
            if (KeyInput.isPressed(131136))
            {
               // The last option of each menu closes it, index 1 for a type 0 entry and index 3
               // for a type 1 entry. Any other choice is stored in hardSelect and changes the
               // handler's state to "main".
               if (eventTable[this.menuSelected][0] == 0 && UiManager.selected == 1 || eventTable[this.menuSelected][0] == 1 && UiManager.selected == 3) { 
                  --this.armorBonus;
                  this.infoText = null;
               } else {
                  this.hardSelect = (short)UiManager.selected;
                  this.stateHandler.changeState("main");
               }
               UiManager.showMenu((int[])null, (short[])null, (byte[])null);
            }
            else if (KeyInput.isPressed(524288)) {
               --this.armorBonus;
               this.infoText = null;
               UiManager.showMenu((int[])null, (short[])null, (byte[])null);
            }
         }
      }
   }

   public static void updateSwordSprite(Item item) {
      if(mode == 0) {
         if(item == null) {
            player.setSwordSprite(Draw.loadAnimation("/sword.sprite", "sword0_0", false));
         } else {
            player.setSwordSprite(Draw.loadAnimation("/sword.sprite", item.tip, false));
         }
      } else if(mode == 1) {
         if(item == null) {
            player.setSwordSprite(Draw.loadAnimation("/sword1.sprite", "sword1_0", false));
         } else {
            player.setSwordSprite(Draw.loadAnimation("/sword1.sprite", item.tip, false));
         }
      }

      // The new sword sprite copies the body's current action so that the two stay in step. For a
      // mode other than 0 or 1 the old sword sprite is kept.
      player.swordSprite.setAction(player.sprite.getAction());
   }
}
