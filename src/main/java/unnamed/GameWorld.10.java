package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends BaseScene implements CommandHandler {
   public static byte mode = 0;
   public DialogBox bonus;
   public static MapLayer camera;
   private static byte cameraSpeed = 10;
   private static byte phase;
   private static short shakeX;
   private static short cameraY;
   private static Entity focusEntity;
   private static DataBuffer focusActor;
   private static Entity[] allSprites;
   public static Enemy player;
   public static Vector npcs = new Vector<>();
   private static Vector enemies = new Vector<>();
   private static Vector npcList = new Vector<>();
   private static Vector boxList = new Vector<>();
   private static Vector effects = new Vector<>();
   private static DataBuffer activeDialog;
   public static DataBuffer activeCaller;
   private static String pendingText;
   public static boolean paused;
   private static short[] hitRect;
   private static boolean letterbox;
   private static short areaOffsetX;
   private static short areaX;
   private static Vector annotations;
   private static boolean inputLocked;
   private static boolean enemyVisible;
   private static boolean dirty;
   private static boolean busy;
   private static Table npcDb;
   private short cooldown;
   private short iconY;
   private short difficultyLevel;
   private byte iconTimer = -1;
   private static boolean cleared;
   private static int frameCount2;
   public static boolean active;
   private Vector deadEnemies = new Vector<>();
   private byte[] bossPhysicFlags;
   private int health;
   private static Vector[] effectLists;
   public static Attack currentAttack;
   private boolean keyLocked;
   private byte bannerFrames;
   private boolean dirty2;
   public static byte[] slotTypes;
   public static byte[] slotIds;
   private static Item[] slotSprites;
   private int cycleIndex;
   private static Enemy bossTarget;
   private static byte attackCooldown;
   private static short[][] slotPositions;
   private short arrowTargetX;
   private short arrowTargetY;
   private short arrowCountdown;
   private boolean arrowActive;
   private Sprite arrowSprite;
   private static Sprite annSprite;
   private byte[][] miniMapData;
   private short playerTileX;
   private short playerTileY;
   private byte savedTile;
   public static boolean bossAlive;
   private Sprite faceSprite;
   private int displayedHealth;
   private int displayedEnergy;
   private static boolean blackScreenOn;
   private static boolean blackScreenFade;
   private static short blackScreenTimer;
   private static byte blackScreenR;
   private static short blackScreenBrightness;
   private static boolean drawPlayerState;
   public static boolean flashPlaying;
   private static boolean flashForever;
   private static int flashEndFrame;
   private static int flashColor;
   private static boolean effectActive;
   private static Sprite effect;
   private static int effectFrame;
   private static int effectDuration;
   private static int effectSpeed;
   private static int effectDuration2;
   private static String mapTitle;
   private static short bannerW;
   private static short bannerH;
   private static byte bannerTimer;
   private static boolean needsRedraw;
   private static short[][] enemyPos;
   private static byte[] enemyTimers;
   private static short[] enemyStates;
   private static byte scrollDir;
   private boolean exitRequested;
   private short[] menuX = new short[]{144, 129, 102, 44, 55, 84, 100, 42, 126, 99, 95, 75, 51, 58, 70, 164, 197, 189};
   private short[] menuY = new short[]{229, 229, 232, 167, 196, 179, 189, 215, 183, 122, 138, 142, 77, 66, 52, 96, 125, 143};
   private static byte[][] eventTable;
   private String[] menuLabels2;
   private short menuSelected;
   private short frameCount;
   private byte menuZoom = 1;
   private String infoText;
   private short armorBonus;
   private Image backgroundImage;

   /**
    * Two modes: when exitRequested is set this draws the full-screen map menu, otherwise the world
    * view with its overlays.
    */
   public final void render(Graphics g) {
      int n;
      if (this.exitRequested) {
         GameWorld gw = this;
         bossAlive = false;
         SpriteLoader.drawRect((byte)1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, 0, 0, 2100);
         SpriteLoader.drawImageById(216, 0, 0, 0, 0, 2100);
         int selectedX = 0;
         int selectedY = 0;

         // menuX, menuY, menuLabels2 and eventTable are indexed together, so all four need at
         // least menuX.length entries.
         for(n = 0; n < gw.menuX.length; ++n) {
            // eventTable[n][1] == 1 makes the marker visible; eventTable[n][0] picks the marker
            // kind (0 is large, 1 is small).
            if (eventTable[n][1] == 1) {
               if (eventTable[n][0] == 0) {
                  if (n == gw.menuSelected) {
                     // The sheet holds the selected look in the left half and the unselected look
                     // in the right half, 24 px to the right here.
                     SpriteLoader.drawRegion(139, gw.menuX[n], gw.menuY[n], 0, 0, 24, 15, 0, 0, 2100);
                     // The cursor sits near the marker's middle: +15,+10 for the 24x15 marker,
                     // +5,+5 for the 9x9 marker below.
                     selectedX = gw.menuX[n] + 15;
                     selectedY = gw.menuY[n] + 10;
                  } else {
                     SpriteLoader.drawRegion(139, gw.menuX[n], gw.menuY[n], 24, 0, 24, 15, 0, 0, 2100);
                  }
               } else if (eventTable[n][0] == 1) {
                  if (n == gw.menuSelected) {
                     SpriteLoader.drawRegion(140, gw.menuX[n], gw.menuY[n], 0, 0, 9, 9, 0, 0, 2100);
                     selectedX = gw.menuX[n] + 5;
                     selectedY = gw.menuY[n] + 5;
                  } else {
                     SpriteLoader.drawRegion(140, gw.menuX[n], gw.menuY[n], 9, 0, 9, 9, 0, 0, 2100);
                  }
               }

               if (n == gw.menuSelected && gw.armorBonus == 0) {
                  Hud.cursorPos[0] = selectedX;
                  Hud.cursorPos[1] = selectedY;
                  // The label box waits more than 5 frames after frameCount is cleared before it
                  // appears.
                  if (gw.frameCount > 5) {
                     int boxHeight = GameCanvas.fontHeight + 6;
                     int boxWidth = GameCanvas.font.stringWidth(gw.menuLabels2[n]) + 10;
                     int boxX = selectedX - 10;
                     int boxY = selectedY + 22;
                     // Clamps the box only at the right screen edge; the left edge and the bottom
                     // are not clamped.
                     if (boxX + boxWidth > GameCanvas.screenWidth) {
                        boxX = GameCanvas.screenWidth - boxWidth;
                     }

                     // The panel opens in two steps: at menuZoom 1 it is half size, at 2 full
                     // size. A 90 px wide box is drawn at 45 first.
                     Hud.drawPanel(boxX, boxY, boxWidth * gw.menuZoom / 2, boxHeight * gw.menuZoom / 2, 12103246, 15788455, (byte)2, (byte)1, true, 2110);
                     if (gw.menuZoom >= 2) {
                        // The text appears only once the box is at full size.
                        SpriteLoader.drawString(gw.menuLabels2[n], boxX + 5, boxY + 4, 0, 4006668, 2110);
                     } else {
                        ++gw.menuZoom;
                     }
                  } else {
                     ++gw.frameCount;
                  }
               }
            }
         }

         if (gw.armorBonus == 1) {
            if (gw.backgroundImage == null) {
               gw.backgroundImage = SpriteLoader.createImage(120, 160, 0, 102);
            }

            // Tiles one 120x160 image into four quadrants, covering a 240x320 screen.
            for(int i = 0; i < 4; ++i) {
               SpriteLoader.drawImage(gw.backgroundImage, 0 + 120 * (i / 2), 0 + 160 * (i % 2), 0, 0, 2100);
            }

            if (gw.infoText != null) {
               Hud.drawPanel(20, 81, GameCanvas.screenWidth - 40, 75, 4868682, 0, (byte)2, (byte)1, true, 2100);
               SpriteLoader.setClip(20, 81, GameCanvas.screenWidth - 40, 75);
               Db.drawWrappedText(gw.infoText, 25, 84, GameCanvas.screenWidth - 40 - 10, 67, 0, 5914657, 16768957, 2100);
               SpriteLoader.resetClip();
               Hud.drawIcon(160, 76, 2100);
            }
         }

         Hud.drawCursor();
      } else {
         if (camera != null) {
            // While the overlay state is active and the Hud is hidden, nothing of the world is
            // drawn this frame.
            if (GameCanvas.checkState(GameCanvas.overlayState) && !Hud.shown) {
               return;
            }

            camera.paint(g);
            if (letterbox) {
               // Letterbox: black fills the screen above world y areaOffsetX and below world y
               // areaX, both moved by the vertical scroll.
               SpriteLoader.drawRect((byte)1, 0, 0, GameCanvas.screenWidth, areaOffsetX - camera.getScrollY(), true, 0, 0, 2000);
               SpriteLoader.drawRect((byte)1, 0, areaX - camera.getScrollY(), viewWidth, GameCanvas.screenHeight - (areaX - camera.getScrollY()), true, 0, 0, 2000);

               // Border tiles are 32 px wide; one extra tile covers a partial tile at the right
               // edge.
               for(n = 0; n < GameCanvas.screenWidth / 32 + 1; ++n) {
                  SpriteLoader.drawImageDirect(93, n << 5, areaOffsetX - camera.getScrollY(), 0);
                  SpriteLoader.drawImageById(93, n << 5, areaX - camera.getScrollY(), 4, 1, 2000);
               }
            }

            int startX = GameCanvas.screenWidth / 2;
            if (needsRedraw && MusicPlayer.ready) {
               boolean finished = true;
               if (bannerW < 172) {
                  bannerW = (short)(bannerW + 28);
                  finished = false;
               }

               bannerW = (short)(GameCanvas.screenWidth + 8);
               // The banner height grows by a quarter of fontHeight + 2 each frame, so it is full
               // in about four frames.
               if (bannerH < GameCanvas.fontHeight + 2) {
                  bannerH = (short)(bannerH + (GameCanvas.fontHeight + 2) / 4);
                  finished = false;
               }

               GameCanvas.drawBanner(startX - (bannerW >> 1), 80 - (bannerH >> 1), bannerW, bannerH, 2000);
               // The title shows only once the banner has stopped growing. The banner stays for
               // about 20 more frames after that.
               if (finished) {
                  if (++bannerTimer > 20) {
                     needsRedraw = false;
                  }

                  SpriteLoader.drawString(mapTitle, startX, 80 - GameCanvas.fontHeight / 2, 2, 16777215, 2000);
               }
            }
         }

         if (allSprites != null) {
            n = allSprites.length;

            for(int i = 0; i < n; ++i) {
               if (allSprites[i] != null && allSprites[i].visible) {
                  // Entities store world coordinates; subtracting the scroll gives screen
                  // coordinates.
                  allSprites[i].draw(allSprites[i].x - camera.getScrollX(), allSprites[i].y - camera.getScrollY());
               }
            }
         }

         for(int j = boxList.size() - 1; j >= 0; --j) {
            Entity e = (Entity)boxList.elementAt(j);
            e.update();
            e.draw(e.x - camera.getScrollX(), e.y - camera.getScrollY());
         }

         for(int j = effects.size() - 1; j >= 0; --j) {
            Item i = (Item)effects.elementAt(j);
            // Each item waits 50 frames, then plays the shared animation once. Clearing quality
            // restarts the wait.
            if (i.quality < 50) {
               ++i.quality;
            } else {
               if (Item.uiSprite == null) {
                  Item.uiSprite = SpriteLoader.loadSprite("/ui/wqjf.sprite", "/ui/wqjf.png");
               }

               Item.uiSprite.nextFrame();
               Item.uiSprite.draw(i.x - camera.getScrollX(), i.y - camera.getScrollY(), i.y - camera.getScrollY());
               if (Item.uiSprite.isAnimationDone()) {
                  i.quality = 0;
               }
            }
         }

         n = npcList.size();

         for(int i = 0; i < n; ++i) {
            Attack a = (Attack)npcList.elementAt(i);
            a.draw();
         }

         if (effectLists != null) {
            for(int c = 0; c < effectLists.length; ++c) {
               if (effectLists[c] != null) {
                  n = effectLists[c].size();

                  // Each entry is a pair: [0] always drawn, [1] an optional animated layer.
                  // setPosition restores the world position after drawing.
                  for(int j = n - 1; j >= 0; --j) {
                     Sprite[] os = (Sprite[])effectLists[c].elementAt(j);
                     int x = os[0].getX();
                     int y = os[0].getY();
                     os[0].draw(x - camera.getScrollX(), y - camera.getScrollY(), 2000);
                     os[0].setPosition(x, y);
                     if (os[1] != null) {
                        os[1].nextFrame();
                        os[1].draw(x - camera.getScrollX(), y - camera.getScrollY(), 2000);
                        os[1].setPosition(x, y);
                     }
                  }
               }
            }
         }

         if (effectActive) {
            effect.drawAt(null, effectSpeed - camera.getScrollX(), effectDuration2 - camera.getScrollY(), 2000);
            effect.nextFrame();
            // effectFrame counts completed animation loops; the effect ends after effectDuration
            // loops and releases the waiting caller.
            if (effect.isAnimationDone()) {
               ++effectFrame;
            }

            if (effectFrame >= effectDuration) {
               effectActive = false;
               effect = null;
               if (activeCaller != null) {
                  activeCaller.finished = true;
                  activeCaller = null;
               }
            }
         }

         // rain: drops fall as short streaks in screen space, then splash in world space
         if (this.dirty2) {
            // Allocated on first use: 150 drops. enemyTimers holds each drop's speed, enemyStates
            // its fall distance, or a negative splash counter.
            if (enemyPos == null) {
               enemyPos = new short[150][2];
               enemyTimers = new byte[150];
               enemyStates = new short[150];

               for(int i = 0; i < 150; ++i) {
                  resetEnemy(i);
               }
            }

            for(int i = 0; i < 150; ++i) {
               // A state >= 0 means the drop is falling, and its position is in screen space.
               if (enemyStates[i] >= 0) {
                  if (!isClearArea(enemyPos[i][0] + camera.getScrollX(), enemyPos[i][1] + camera.getScrollY(), 10, 10)) {
                     for(int j = 0; j < 3; ++j) {
                        g.setColor(13421772 - j * 2236962);
                        g.drawLine(enemyPos[i][0] + j * scrollDir, enemyPos[i][1] + j * 2, enemyPos[i][0] + (j + 1) * scrollDir, enemyPos[i][1] + 2 * (j + 1));
                     }
                  }
               } else if (!isClearArea(enemyPos[i][0], enemyPos[i][1], 10, 10)) {
                  // A negative state means splash, and the position is in world space. At -1 the
                  // arc is 2x1 px, at -2 it is 4x2 px.
                  byte splash = (byte)enemyStates[i];
                  g.setColor(8947848);
                  g.drawArc(enemyPos[i][0] + splash - camera.getScrollX(), enemyPos[i][1] + 5 + splash - camera.getScrollY(), -splash << 1, -splash, 0, 360);
               }
            }

            for(int i = 0; i < 150; ++i) {
               if (enemyStates[i] >= 0) {
                  enemyPos[i][1] += enemyTimers[i];
                  if (scrollDir != 0) {
                     // Wind: scrollDir slants both the streak and the drift, by half the fall
                     // speed.
                     enemyPos[i][0] += scrollDir * enemyTimers[i] / 2;
                  }

                  enemyStates[i] = (short)(enemyStates[i] + enemyTimers[i]);
                  // Once a drop has fallen past viewHeight it turns into a splash. Its position is
                  // converted to world space so the splash stays put while the camera moves.
                  if (enemyStates[i] > viewHeight) {
                     enemyStates[i] = -1;
                     enemyPos[i][1] += camera.getScrollY();
                     enemyPos[i][0] += camera.getScrollX();
                  }
               } else if (--enemyStates[i] < -2) {
                  resetEnemy(i);
               }
            }
         }

         if (drawPlayerState && !Options.hudHidden) {
            int x = GameCanvas.screenWidth >> 1;
            short y = GameCanvas.screenHeight;
            if (this.faceSprite == null) {
               this.faceSprite = SpriteLoader.loadSprite("/face_bg.sprite", "/face_bg.png");
            }

            this.faceSprite.drawAt(null, x, y, 2000);
            // The displayed value drains 2 per frame toward the real one, so the damage shows as a
            // trailing band behind the real bar.
            if (this.displayedHealth > player.hp) {
               this.displayedHealth -= 2;
            } else {
               this.displayedHealth = player.hp;
            }

            if (this.displayedEnergy > player.mp) {
               this.displayedEnergy -= 2;
            } else {
               this.displayedEnergy = player.mp;
            }

            // Each globe is 24 px tall, and the source offset skips the missing fraction. With
            // maxHp 100 and 50 shown, the offset is 12. getMaxHp() and maxMp must be nonzero.
            SpriteLoader.drawRegion(113, x - 89, y - 3, 0, Math.max(player.getMaxHp() - this.displayedHealth, 0) * 24 / player.getMaxHp(), 24, 24, 4, 0, 2000);
            SpriteLoader.drawRegion(112, x - 89, y - 3, 0, Math.max(player.getMaxHp() - player.hp, 0) * 24 / player.getMaxHp(), 24, 24, 4, 0, 2000);
            SpriteLoader.drawRegion(145, x + 89, y - 3, 0, Math.max(player.maxMp - this.displayedEnergy, 0) * 24 / player.maxMp, 24, 24, 5, 0, 2000);
            SpriteLoader.drawRegion(144, x + 89, y - 3, 0, Math.max(player.maxMp - player.mp, 0) * 24 / player.maxMp, 24, 24, 5, 0, 2000);
            // The experience bar is 63 px at a full level; getLevelExp(level) must be nonzero.
            SpriteLoader.drawRect((byte)1, x - 50, y - 5, player.exp * 63 / player.getLevelExp(player.level), 2, true, 0, 15714888, 2000);
            Db.drawNumber(155, "" + player.level, x + 37, y - 8, 5, 7, 2000, 1, 0);
            // Blinks: shown on 4 frames out of every 10 while warnings are pending.
            if (frameCount2 % 10 <= 3 && Enemy.warningCount > 0) {
               SpriteLoader.drawImageById(205, 34, GameCanvas.screenHeight - 33, 4, 0, 2000);
            }

            this.drawSlots();
         }

         if (bossTarget != null) {
            // The box is at least 75 px wide and otherwise fits the name plus 8 px on each side.
            int boxWidth = Math.max(75, GameCanvas.font.stringWidth(bossTarget.name) + 16);
            int boxX = GameCanvas.screenWidth - boxWidth;
            String bossName = bossTarget.name;
            int bossHp = bossTarget.hp;
            int bossMaxHp = bossTarget.getMaxHp();
            Hud.drawFrame(77, boxX, 0, boxWidth, GameCanvas.fontHeight + 15, true, 5914657);
            SpriteLoader.drawString(bossName, boxX + boxWidth / 2, 3, 2, 16777215, 2000);
            SpriteLoader.drawRect((byte)1, boxX + 8, 0 + GameCanvas.fontHeight + 4, boxWidth - 16, 7, true, 0, 4402439, 2000);
            SpriteLoader.drawRect((byte)1, boxX + 9, 0 + GameCanvas.fontHeight + 5, (boxWidth - 18) * bossHp / bossMaxHp, 5, true, 0, 16318498, 2000);
            // The boss bar stays about 26 frames after bossTarget was last set, or until the boss
            // dies.
            if (++attackCooldown > 25 || bossTarget.hp <= 0) {
               attackCooldown = 0;
               bossTarget = null;
            }
         }

         if (iconTimer >= 0) {
            if (iconTimer < 1) {
               ++iconTimer;
            } else {
               SpriteLoader.drawRect((byte)1, cooldown - 15 - camera.getScrollX(), iconY - 17 - camera.getScrollY(), 42, 180, true, 0, 16317688, difficultyLevel);
            }
         }

         GameWorld gw = this;
         if (gw.arrowActive) {
            // The guide arrow is dropped as soon as the target point is on screen.
            if (Db.rectsOverlap(gw.arrowTargetX - camera.getScrollX(), gw.arrowTargetY - camera.getScrollY(), 1, 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight)) {
               gw.arrowActive = false;
            } else {
               if (gw.arrowSprite == null) {
                  System.out.println("1111111111111111111");
                  gw.arrowSprite = SpriteLoader.loadSprite("/arrow.sprite", "/arrow.png");
               }

               --gw.arrowCountdown;
               // The arrow shows while the countdown is above 0. It is then hidden until the
               // countdown passes -100, and restarts at 18, about 18 frames on and 101 off.
               if (gw.arrowCountdown <= 0) {
                  if (gw.arrowCountdown < -100) {
                     gw.arrowCountdown = 18;
                  }
               } else {
                  int xDiff = player.x - gw.arrowTargetX;
                  int yDiff = player.y - gw.arrowTargetY;
                  int direction;
                  // Points along the dominant axis: 0 up, 1 down, 2 left, 3 right, relative to the
                  // player.
                  if (Math.abs(player.x - gw.arrowTargetX) >= Math.abs(player.y - gw.arrowTargetY)) {
                     if (xDiff > 0) {
                        direction = 2;
                     } else {
                        direction = 3;
                     }
                  } else if (yDiff > 0) {
                     direction = 0;
                  } else {
                     direction = 1;
                  }

                  gw.arrowSprite.setAnimation(direction);
                  gw.arrowSprite.nextFrame();
                  switch(direction) {
                  case 0:
                     gw.arrowSprite.draw(GameCanvas.screenWidth / 2, 72, 2000);
                     break;
                  case 1:
                     gw.arrowSprite.draw(GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 2, 2000);
                     break;
                  case 2:
                  default:
                     gw.arrowSprite.draw(37, GameCanvas.screenHeight / 2 + 32, 2000);
                     break;
                  case 3:
                     gw.arrowSprite.draw(GameCanvas.screenWidth - 35 - 2, GameCanvas.screenHeight / 2 + 32, 2000);
                  }
               }
            }
         }

         updateMessageTimers(GameCanvas.screenWidth - 1, GameCanvas.screenHeight * 3 / 4);
         drawMarkers(player.x - camera.getScrollX(), player.y - camera.getScrollY());
         updateEffects(0, GameCanvas.screenHeight >> 1);
         if (this.keyLocked) {
            SpriteLoader.drawImageDirect(222, GameCanvas.screenWidth, 0, 1);
            SpriteLoader.drawImageById(222, 0, 0, 0, 2, 2000);
            SpriteLoader.drawImageById(222, 0, GameCanvas.screenHeight, 4, 3, 2000);
            SpriteLoader.drawImageById(222, GameCanvas.screenWidth, GameCanvas.screenHeight, 5, 1, 2000);
            ++this.bannerFrames;
            if (this.bannerFrames > 1) {
               this.keyLocked = false;
            }
         }

         if (GameCanvas.checkState(GameCanvas.overlayState)) {
            Image overlay = SpriteLoader.createImage(120, 160, 0, 68);

            for(int i = 0; i < 4; ++i) {
               SpriteLoader.drawImage(overlay, i % 2 * 120, i / 2 * 160, 0, 0, 2000);
            }
         }

         if (flashPlaying) {
            // Draws on every other frame unless flashForever is set. An end frame of 0 means the
            // flash never ends by itself.
            if (++frameCount2 % 2 == 0 || flashForever) {
               SpriteLoader.drawRect((byte)1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, 0, flashColor, 2000);
            }

            if (flashEndFrame != 0 && frameCount2 > flashEndFrame) {
               flashPlaying = false;
               flashEndFrame = 0;
               flashForever = false;
            }
         }

         if (blackScreenFade) {
            if (blackScreenOn) {
               // Fade in: the bars grow by blackScreenR until they reach blackScreenBrightness,
               // then the waiting caller is released.
               if (blackScreenTimer < blackScreenBrightness) {
                  blackScreenTimer = (short)(blackScreenTimer + blackScreenR);
               } else if (activeCaller != null) {
                  activeCaller.finished = true;
                  activeCaller = null;
               }
            } else if (blackScreenBrightness > 1) {
               // Fade out: both values shrink until the brightness is at most 1. Then the fade
               // ends, bossAlive is set and GameCanvas.afterFade runs.
               blackScreenBrightness = (short)(blackScreenBrightness - blackScreenR);
               blackScreenTimer = (short)(blackScreenTimer - blackScreenR);
            } else if (activeCaller != null) {
               blackScreenFade = false;
               bossAlive = true;
               activeCaller.finished = true;
               activeCaller = null;
               GameCanvas.afterFade();
            }

            // The black bars grow from the top and bottom edges, blackScreenTimer px each.
            SpriteLoader.drawRect((byte)1, 0, 0, GameCanvas.screenWidth, blackScreenTimer, true, 0, 0, 2200);
            SpriteLoader.drawRect((byte)1, 0, GameCanvas.screenHeight - blackScreenTimer, GameCanvas.screenWidth, blackScreenTimer, true, 0, 0, 2200);
         }

         if (this.bonus != null) {
            this.bonus.draw(20, 66);
         }

         // Runs last so that removing enemies never changes the lists while this frame draws them.
         this.flushPending();
      }
   }

   private synchronized void flushPending() {
      // Removes at most one dead enemy per call. The sprite list is rebuilt whenever busy is set
      // or an enemy was removed.
      int size2 = this.deadEnemies.size();
      if (busy || size2 > 0) {
         if (0 < size2) {
            enemies.removeElement(this.deadEnemies.elementAt(0));
            this.deadEnemies.removeElementAt(0);
         }

         rebuildSpriteList(enemyVisible);
         busy = false;
      }
   }

   private static void drawMarkers(int camX, int camY) {
      if (annotations != null) {
         for(int idx = annotations.size() - 1; idx >= 0; --idx) {
            // Annotation codes: 2 shows animation 1, 131136 shows animation 0, and all others draw
            // nothing. Markers sit 20 px below the player.
            switch((Integer)annotations.elementAt(idx)) {
            case 2:
               if (annSprite == null) {
                  annSprite = SpriteLoader.loadSprite("/ann.sprite", "/ann.png");
               }

               annSprite.setAnimation(1);
               annSprite.nextFrame();
               annSprite.draw(camX, camY + 20, 2000);
               break;
            case 131136:
               if (annSprite == null) {
                  annSprite = SpriteLoader.loadSprite("/ann.sprite", "/ann.png");
               }

               annSprite.setAnimation(0);
               annSprite.nextFrame();
               annSprite.draw(camX, camY + 20, 2000);
               break;
            default:
               break;
            }
         }
      }

   }

   public static void startFreeze(int color) {
      flashPlaying = true;
      // Ends after one frame, since frameCount2 is incremented before the end check. If
      // frameCount2 is 0, the flash does not end, because 0 means no end.
      flashEndFrame = frameCount2;
      flashColor = color;
      flashForever = true;
   }

   private static void startBriefFreeze(int color, int duration) {
      flashPlaying = true;
      // Lasts about 6 frames and shows on the even ones.
      flashEndFrame = frameCount2 + 6;
      flashColor = color;
   }

   private void drawSlots() {
      // Assumes five slots in slotPositions, slotTypes, slotIds and slotSprites.
      for(int i = 0; i < 5; ++i) {
         SpriteLoader.drawImageDirect(203, slotPositions[i][0], slotPositions[i][1], 0);
         short iconX = slotPositions[i][0];
         short iconY = slotPositions[i][1];
         // Slot type 1 draws its sprite, type 2 an item icon from Hud.items; other types leave the
         // slot empty.
         switch(slotTypes[i]) {
         case 1:
            if (slotSprites[i] != null) {
               slotSprites[i].draw(iconX, iconY - 2, 2000);
            }
            break;
         case 2:
            Hud.drawItemIcon(Hud.items[slotIds[i]].icon, iconX + 3, iconY + 3, Hud.items[slotIds[i]].iconColumn, Hud.items[slotIds[i]].iconRow);
            if (i == this.cycleIndex) {
               SpriteLoader.drawRect((byte)1, iconX + 3, iconY + 3, 16, 16, false, 0, 16318498, 2000);
            }
            break;
         default:
            break;
         }

         // Slot number labels are 7 px cells; slot i uses cell i + 1.
         SpriteLoader.drawRegion(73, slotPositions[i][0] + 22, slotPositions[i][1] + 22, (i + 1) * 7, 0, 7, 7, 5, 0, 2000);
      }

   }

   // grid cells: 1 = blocked tile, 2 = map object, 3 = player position
   private void buildWalkGrid() {
      if (camera == null) {
         return;
      }

      // The grid is indexed [column][row], one cell per map tile.
      this.miniMapData = new byte[camera.getColumns()][camera.getRows()];
      int layers = camera.getLayerCount();

      for(int layer = 0; layer < layers; ++layer) {
         for(int col = 0; col < this.miniMapData.length; ++col) {
            for(int row = 0; row < this.miniMapData[col].length; ++row) {
               Tile tile;
               // A tile that is not walkable on any layer blocks the cell.
               if ((tile = camera.getTile(layer, col, row)) != null && !tile.isWalkable()) {
                  this.miniMapData[col][row] = 1;
               }
            }
         }
      }

      TilePoint[] points = camera.getObjects();

      for(int i = 0; i < points.length; ++i) {
         // Objects overwrite blocked cells with 2.
         this.miniMapData[points[i].tileX][points[i].tileY] = 2;
      }

      if (player != null) {
         // Tiles are 16 px, so a player at x 40 is in column 2.
         this.playerTileX = (short)(player.x / 16);
         this.playerTileY = (short)(player.y / 16);
         if (this.playerTileX < this.miniMapData.length && this.playerTileY < this.miniMapData[this.playerTileX].length) {
            // The cell's previous value is kept in savedTile before the player marker 3 replaces
            // it.
            this.savedTile = this.miniMapData[this.playerTileX][this.playerTileY];
            this.miniMapData[this.playerTileX][this.playerTileY] = 3;
         }
      }

   }
}
