package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import basic.BeginMidlet;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/*
GameWorld
Game scene: loads a map with its entities and HUD state, draws the loading screen and handles quick-slot use.
*/
/**
 * 游戏主场景：管理地图、角色、物件、道具拾取与碰撞检测
 * The game scene. Holds the map layer, the player, NPCs, enemies and buildings, and runs
 * the script commands that drive them through {@link GameWorld#runCommand}.
 */
public final class GameWorld extends BaseScene implements CommandHandler {

    public static byte mode = 0;
    public static byte stage;
    public DialogBox scoreBox;
    public static MapLayer camera;
    private static byte cameraSpeed = 10;
    private static byte phase;
    private static short shakeX;
    private static short cameraY;
    private static Entity cameraTarget;
    private static DataBuffer cameraScript;
    private static Entity[] allSprites;
    public static Enemy player;
    public static Vector npcs = new Vector();
    private static Vector effectList = new Vector();
    private static Vector enemies = new Vector();
    private static Vector missiles = new Vector();
    private static Vector npcList = new Vector();
    private static Vector boxList = new Vector();
    private static Vector objList = new Vector();
    private static Vector effects = new Vector();
    private static byte controlFlag;
    private static DataBuffer areaScript;
    private static DataBuffer npcScript;
    public static DataBuffer activeCaller;
    private static String currentMap;
    private static short boxId;
    public static boolean paused;
    public static boolean actionPending;
    private static boolean running = true;
    // 地图标记：每 4 个元素一组（名称、格子 x、格子 y、标签）
    private static Vector hazards;
    private static byte difficulty;
    // 最近一次阻挡的矩形：上、下、左、右
    private static short[] hitRect;
    private static String eventName;
    private static short boundsLeft;
    private static short boundsTop;
    private static short boundsRight;
    private static short boundsBottom;
    private static boolean letterbox;
    private static short areaOffsetY;
    private static short areaOffsetX;
    private static short areaY;
    private static short areaX;
    public static boolean demoMode;
    private static Vector annotations;
    private DataBuffer lastReader;
    public boolean prevControl;
    private boolean deferred;
    private static Vector messageQueue;
    private static byte[] mapData;
    private static int[][] labelRects;
    public static Attack activeSkill;
    public static Object[][] passiveSkills;
    public static boolean[] buffActive;
    private static Entity cursorTarget;
    public static RouteSprite pendingActor;
    private static short npcId;
    private static boolean cleared;
    private static String lastScriptName;
    private static boolean enemyVisible;
    private static boolean dirty;
    // set whenever the missile list changes
    private static boolean busy;
    private static Table npcDb;
    private short cooldown;
    private short iconY;
    private short difficultyLevel;
    private byte iconTimer = -1;
    private static boolean chargeMp;
    public static Vector missions;
    public static short[][] spawnPoints;
    private static Vector mapResources;
    private static int frameTick;
    private static byte shakeEffect;
    private static byte hitCooldown;
    private static int shakeFrames;
    public static boolean active;
    private static short attackRange;
    private static short enemyNumLimit;
    private static short playerHpLimit;
    private static Enemy boss;
    private static Vector repetitionSites;
    private static byte[] buffer;
    private static byte repetitionCount;
    private static byte repetitionFrame;
    private static boolean paintFlag;
    private static short mapWidth;
    private static String archiveName;
    private static boolean gameOver;
    private Sprite overlayEffect;
    private int tickCounter;
    private short[] frameOffsets = new short[2];
    private Vector deadEnemies = new Vector();
    private byte[] bossPhysicFlags;
    private byte[] bossWeaponFlags;
    private byte[] bossRecoveryFlags;
    private short[] bossPhysicIds;
    private short[] bossWeaponIds;
    private short[] bossRecoveryIds;
    private int slotCount = 0;
    private static byte[] fireData;
    private static int attackTimer;
    private static byte fireIndex;
    private static DataBuffer judgeScript;
    private DataBuffer propScript;
    private int propType;
    private boolean propWaiting;
    private static Vector[] effectLists;
    private Sprite effectSprite;
    private static short[][] patrolPoints;

    private static byte       hitboxSize;

    private static byte       stayTime;
    private static boolean aggressive;
    private static int attackCount;

    private static byte       maxAttacks;
    private static byte behavior;
    private static byte[] animSeq;
    public static boolean bossDefeated;
    public static Attack currentAttack;
    private static short bonusTimer;
    private static boolean bossActive;
    private static byte bossHits;
    private static short[][] pathGrid;
    private byte sceneState;
    private static byte menuCount;
    private boolean keyLocked;
    private byte bannerFrames;
    private boolean raining;
    public static byte[] slotTypes;
    public static byte[] slotIds;
    private static Item[] slotSprites;
    private int cycleIndex;
    // last enemy hit by the player
    private static Enemy bossTarget;
    private static byte attackCooldown;
    private static int elapsedTicks;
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
    private Image miniMapImage;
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
    private static int effectX;
    private static int effectY;
    private static DataStream saveStream;
    private static String currentMapFile;
    private static String mapTitle;
    private static short bannerW;
    private static short bannerH;
    private static byte bannerTimer;
    private static boolean needsRedraw;
    public static String[] menuLabels;
    private static short[][] rainDrops;
    private static byte[] dropSpeeds;
    private static short[] dropStates;
    private static byte dropBaseSpeed;
    private static byte scrollDir;
    private static Random randomSource;
    private boolean exitRequested;
    private static short highlightX;
    private static short highlightY;
    private short[] menuX = {144, 129, 102, 44, 55, 84, 100, 42, 126, 99, 95, 75, 51, 58, 70, 164, 197, 189};
    private short[] menuY = {229, 229, 232, 167, 196, 179, 189, 215, 183, 122, 138, 142, 77, 66, 52, 96, 125, 143};
    private static byte[][] eventTable;
    private String[] placeNames;
    private short menuSelected;
    private short hardSelect;
    private short frameCount;
    private byte menuZoom = 1;
    private DataBuffer stateHandler;
    private String infoText;
    private short mapMenuState;
    private Image backgroundImage;
    private static Vector effects2 = new Vector();
    private static Vector queuedItems = new Vector();
    private DataBuffer sceneScript;
    private boolean ready;
    private static Vector pendingList = new Vector();
    private static boolean mapChanged;
    public boolean loaded;
    private boolean initialized;
    private static boolean autoMode;
    private static short autoTimer;
    private int mobTick;
    private static short areaWidth;
    private static byte attackQueued;
    private static String[] tipTexts;
    private static byte tipIndex;
    private boolean stateFlag;
   private short counter;
   public static String routeMarker;
   public static String currentMarker;

    static {
        hazards = new Vector();
        hitRect = null;
        eventName = "";
        messageQueue = new Vector();
        mapData = new byte[0];
        labelRects = new int[0][0];
        lastScriptName = "";
        enemyVisible = true;
        dirty = true;
        missions = new Vector();
        mapResources = new Vector();
        frameTick = 0;
        shakeEffect = 0;
        shakeFrames = 0;
        active = true;
        enemyNumLimit = -1;
        playerHpLimit = -1;
        repetitionSites = new Vector();
        effectLists = null;
        patrolPoints = new short[4][2];
        hitboxSize = 64;
        stayTime = 0;
        aggressive = true;
        maxAttacks = 3;
        slotTypes = new byte[6];
        slotIds = new byte[6];
        slotSprites = new Item[4];
        // 屏幕底部 5 个快捷栏的位置
        slotPositions = new short[][]{{(short) ((GameCanvas.screenWidth >> 1) - 56), (short) (GameCanvas.screenHeight - 32)},
                {(short) ((GameCanvas.screenWidth >> 1) - 56 + 23), (short) (GameCanvas.screenHeight - 32)},
                {(short) ((GameCanvas.screenWidth >> 1) - 56 + 46), (short) (GameCanvas.screenHeight - 32)},
                {(short) ((GameCanvas.screenWidth >> 1) - 56 + 69), (short) (GameCanvas.screenHeight - 32)},
                {(short) ((GameCanvas.screenWidth >> 1) - 56 + 92), (short) (GameCanvas.screenHeight - 32)}};
        bossAlive = true;
        blackScreenR = 3;
        blackScreenBrightness = 50;
        drawPlayerState = true;
        flashColor = 0;
        saveStream = null;
        mapTitle = "地图";
        menuLabels = new String[]{"", "", "", ""};
        dropBaseSpeed = 10;
        scrollDir = -1;
        randomSource = new Random();
        highlightX = 0;
        highlightY = 0;
        eventTable = new byte[][]{{0, 0}, {1, 0}, {1, 0}, {0, 0}, {1, 0}, {1, 0}, {0, 0}, {1, 0}, {1, 0}, {0, 0}, {1, 0},
                {1, 0}, {0, 0}, {1, 0}, {1, 0}, {0, 0}, {1, 0}, {1, 0}};
    }

    public GameWorld(int width, int height) {
        super(width, height);
        hitRect = new short[4];
    }

    /**
     * 在地图上添加一个标记（名称、格子坐标、标签）
     */
    private static void addMarker(String fn, int left, int top, String enterLabel) {
        // Logs each marker name to standard output whenever a marker is added.
        System.out.println("obj =" + fn);
        hazards.addElement(fn);
        // Tile coordinates are boxed so the four-element group fits in the untyped Vector; readers
        // unbox them and shift left by 4 to get pixels.
        hazards.addElement(new Integer(left));
        hazards.addElement(new Integer(top));
        hazards.addElement(enterLabel);
    }

    /**
     * 按名称删除地图标记
     */
    private static void removeMarkerByName(String fn) {
        // Walks backwards in steps of 4 so removing a whole group never shifts an entry that has
        // not been checked yet; every match is removed, not just the first.
        for (int i = hazards.size() - 4; i >= 0; i -= 4) {
            String enterLabel = (String) hazards.elementAt(i);
            if (enterLabel.equals(fn)) {
                // Four removals at the same index drop the name, tile x, tile y and label of one
                // group, because each removal moves the next element into slot i.
                hazards.removeElementAt(i);
                hazards.removeElementAt(i);
                hazards.removeElementAt(i);
                hazards.removeElementAt(i);
            }
        }
    }

    /**
     * 按标签删除地图标记
     */
    private static void removeMarkerByLabel(String enterLabel) {
        for (int i = hazards.size() - 4; i >= 0; i -= 4) {
            // Compares the label, the fourth element of each group, at offset i + 3.
            if (((String) hazards.elementAt(i + 3)).equals(enterLabel)) {
                hazards.removeElementAt(i);
                hazards.removeElementAt(i);
                hazards.removeElementAt(i);
                hazards.removeElementAt(i);
            }
        }
    }

    private void enterMap(Entity spr, DataBuffer dlg, boolean wait) {
        cameraTarget = spr;
        // Phase 2 is set before the dialog is stored, so the scene change is already recorded when
        // the dialog state is updated.
        phase = 2;
        setCurrentScene(dlg, wait);
    }

    /**
     * When wait is true the given dialog becomes the active one and is marked unfinished;
     * otherwise any active dialog is dropped and dlg itself is left untouched.
     */
    private static void setCurrentScene(DataBuffer dlg, boolean wait) {
        if (wait) {
            cameraScript = dlg;
            dlg.finished = false;
        } else {
            cameraScript = null;
        }
    }

    /**
     * Gives control back to the player and drops any actor still waiting to act.
     */
    public static void resetPlayerAction() {
        controlFlag = 1;
        if (pendingActor != null) {
            pendingActor = null;
        }
    }

    /**
     * 添加 NPC
     */
    public static void addActor(RouteSprite spr) {
        addMapFlag(spr.sprite.imageId);
        npcs.addElement(spr);
        busy = true;
    }

    /**
     * Searches from the end, so when several entities share a type id the one added last is
     * returned; null if none match.
     */
    public static Entity findByType(int blockType, Vector v) {
        Entity ms;
        for (int i = v.size() - 1; i >= 0; i--) {
            ms = (Entity) v.elementAt(i);
            if (ms.id == blockType) {
                return ms;
            }
        }
        return null;
    }

    /**
     * Frees the slot by writing -1 into column 0 instead of shrinking the table; only the first
     * matching row is cleared.
     */
    private static void removeMissionNpc(int mid) {
        if (spawnPoints != null) {
            for (int i = 0; i < spawnPoints.length; i++) {
                System.out.println("missionNpc[i][0] =" + spawnPoints[i][0]);
                if (mid == spawnPoints[i][0]) {
                    spawnPoints[i][0] = -1;
                    break;
                }
            }
        }
    }

    // 记录任务 NPC 的状态，表满时扩容
    private static void setMissionNpc(short mid, short assignedFlag) {
        // Built lazily with 10 rows; column 0 holds the NPC id, with -1 marking a free row, and
        // column 1 holds the flag.
        if (spawnPoints == null) {
            spawnPoints = new short[10][2];
            for (int i = 0; i < spawnPoints.length; i++) {
                spawnPoints[i][0] = -1;
            }
        }
        // An existing row for the same id is updated in place, so an id never takes two rows.
        for (int i = 0; i < spawnPoints.length; i++) {
            if (spawnPoints[i][0] == mid) {
                spawnPoints[i][1] = assignedFlag;
                return;
            }
        }
        int emptyIndex = -1;
        for (int i = 0; i < spawnPoints.length; i++) {
            if (spawnPoints[i][0] == -1) {
                emptyIndex = i;
                break;
            }
        }
        if (emptyIndex != -1) {
            spawnPoints[emptyIndex][0] = mid;
            spawnPoints[emptyIndex][1] = assignedFlag;
            return;
        }
        // Grows by exactly one row when no row is free: the 10th new id after the initial 10 gives
        // length 11. The copy is shallow, so the row arrays themselves are kept.
        short[][] na = new short[spawnPoints.length + 1][2];
        System.arraycopy(spawnPoints, 0, na, 0, spawnPoints.length);
        na[spawnPoints.length][0] = mid;
        na[spawnPoints.length][1] = assignedFlag;
        spawnPoints = na;
    }

    /**
     * 添加地图物件
     */
    private static void addMonster(MapObject obj) {
        addMapFlag(obj.sprite.imageId);
        effectList.addElement(obj);
        busy = true;
    }

    /**
     * 添加敌人
     */
    private static void addPlayerUnit(Enemy enemy) {
        // The image ids of the main, weapon and effect sprites are all registered; the last two
        // only when they exist.
        addMapFlag(enemy.sprite.imageId);
        if (enemy.weaponSprite != null) {
            addMapFlag(enemy.weaponSprite.imageId);
        }
        if (enemy.effectSprite != null) {
            addMapFlag(enemy.effectSprite.imageId);
        }
        // Adding an enemy of type 3 first clears the item and Db caches and the locked target,
        // before it joins the list.
        if (enemy.aiType == 3) {
            Item.resetPhysicCache();
            Enemy.lockedTarget = null;
            Db.clearCache();
        }
        enemies.addElement(enemy);
        busy = true;
    }

    /**
     * 构建显示列表，主角在首位
     *
     * @param spBjList 为 false 时不包含敌人和第二效果列表
     */
    private static void rebuildSpriteList(boolean spBjList) {
        int npcCount = npcs.size();
        int objectCount = effectList.size();
        int enemyCount = enemies.size();
        int effectCount = missiles.size();
        // Zeroing these counts leaves enemies and the second effect list out of both the array
        // size and the copy loops.
        if (!spBjList) {
            enemyCount = 0;
            effectCount = 0;
        }
        int otherCount = objList.size();
        int itemCount = effects.size();
        // Slot 0 is always kept for the main character; if player is null it stays null and the
        // lists start at index 1.
        allSprites = new Entity[1 + npcCount + objectCount + enemyCount + effectCount + otherCount + itemCount];
        if (player != null) {
            allSprites[0] = player;
        }
        // Each block's offset is the sum of the counts before it, e.g. 2 NPCs and 3 objects put
        // the first enemy at index 1 + 2 + 3 = 6. The list order must match this arithmetic.
        for (int n = 0; n < npcCount; n++) {
            allSprites[1 + n] = (Entity) npcs.elementAt(n);
        }
        for (int n = 0; n < objectCount; n++) {
            allSprites[1 + n + npcCount] = (Entity) effectList.elementAt(n);
        }
        for (int n = 0; n < enemyCount; n++) {
            allSprites[1 + n + npcCount + objectCount] = (Entity) enemies.elementAt(n);
        }
        for (int n = 0; n < effectCount; n++) {
            allSprites[1 + n + npcCount + objectCount + enemyCount] = (Entity) missiles.elementAt(n);
        }
        for (int n = 0; n < otherCount; n++) {
            allSprites[1 + n + npcCount + objectCount + enemyCount + effectCount] = (Entity) objList.elementAt(n);
        }
        for (int n = 0; n < itemCount; n++) {
            allSprites[1 + n + npcCount + objectCount + enemyCount + effectCount + otherCount] = (Entity) effects.elementAt(n);
        }
    }

    /**
     * 判断精灵是否在屏幕外
     */
    private static boolean isOutsideView(Entity r) {
        // A missing entity or sprite counts as off screen.
        if (r == null || r.sprite == null) {
            return true;
        }
        int w = r.sprite.getWidth();
        int h = r.sprite.getHeight();
        // Sprites are anchored at the bottom centre, so the box starts half a width to the left
        // and one full height above the position.
        int x = r.x - (w >> 1);
        int y = r.y - h;
        return isClearArea(x, y, w, h);
    }

    /**
     * 判断区域是否在屏幕外
     */
    private static boolean isClearArea(int x, int y, int ew, int eh) {
        int screenW = GameCanvas.screenWidth;
        int screenH = GameCanvas.screenHeight;
        // The view rectangle is the camera origin plus the full screen size; no overlap means
        // outside.
        if (!Db.intersects(x, y, ew, eh, camera.getViewX(), camera.getViewY(), screenW, screenH)) {
            return true;
        }
        return false;
    }

    private static void refreshPlayer() {
        player.refresh(false);
    }

    /**
     * 检测区域是否可通行；被阻挡时返回 false，阻挡矩形写入 hitRect
     *
     * @param type 3 表示交互检测，5 表示同时检测主角
     */
    private static boolean checkBlocking(int x, int y, int ew, int eh, int type, RouteSprite player) {
        boolean interact = false;
        // Type 3 only turns on interaction; it skips the main-character check and also tests
        // effectList.
        if (type == 3) {
            interact = true;
        } else if (type == 5 && (player == null || !((Enemy) player).passThrough) && !GameWorld.player.hidden && Db.intersects(x, y, ew, eh, GameWorld.player.x - GameWorld.player.width / 2, GameWorld.player.y - GameWorld.player.height, GameWorld.player.width, GameWorld.player.height)) {
            // The blocking rectangle is stored top, bottom, left, right, with a 1-pixel margin
            // above and below.
            hitRect[0] = (short) (GameWorld.player.y - GameWorld.player.height - 1);
            hitRect[1] = (short) (GameWorld.player.y + 1);
            hitRect[2] = (short) (GameWorld.player.x - GameWorld.player.width / 2);
            hitRect[3] = (short) (GameWorld.player.x + GameWorld.player.width / 2);
            return false;
        }
        // Lists are checked in this order, so hitRect and cursorTarget describe the first blocker
        // found, not the nearest one.
        if (!checkVector(interact, x, y, ew, eh, objList, false)) {
            return false;
        }
        if (type == 3 || type == 5) {
            if (!checkVector(interact, x, y, ew, eh, effectList, false)) {
                return false;
            }
        }
        if (!checkVector(interact, x, y, ew, eh, npcs, false)) {
            return false;
        }
        if (camera.getAreas() != null) {
            Area[] ea = camera.getAreas();
            for (int index = 0; index < ea.length; index++) {
                // Area cells are 16-pixel tiles: column 3 starts at pixel 48.
                int areaX = ea[index].column << 4;
                int areaY = ea[index].row << 4;
                if (Db.intersects(x, y, ew, eh, areaX, areaY, 16, 16)) {
                    hitRect[0] = (short) (areaY - 2);
                    hitRect[1] = (short) (areaY + 16 + 1);
                    hitRect[2] = (short) (areaX - 1);
                    hitRect[3] = (short) (areaX + 16 + 2);
                    if (interact) {
                        String fn = ea[index].script;
                        // The script is reloaded only when its name changes or none is loaded
                        // yet, so repeated interaction with one area reuses it.
                        if (!lastScriptName.equals(fn) || areaScript == null) {
                            areaScript = SpriteLoader.loadScript(fn, GameCanvas.resourcePack);
                            lastScriptName = fn;
                        }
                        currentMap = "main";
                        cleared = true;
                    }
                    return false;
                }
            }
        }
        // Markers block like solid 16x16 tiles but never trigger interaction.
        int size = hazards.size();
        for (int index = 0; index < size; index += 4) {
            int areaX = ((Integer) hazards.elementAt(index + 1)).intValue() << 4;
            int areaY = ((Integer) hazards.elementAt(index + 2)).intValue() << 4;
            if (Db.intersects(x, y, ew, eh, areaX, areaY, 16, 16)) {
                hitRect[0] = (short) (areaY - 2);
                hitRect[1] = (short) (areaY + 16 + 1);
                hitRect[2] = (short) (areaX - 1);
                hitRect[3] = (short) (areaX + 16 + 2);
                return false;
            }
        }
        return true;
    }

    /**
     * 检测区域是否与列表中的物件重叠；重叠时返回 false
     */
    private static boolean checkVector(boolean interact, int x, int y, int ew, int eh, Vector vector, boolean bObject) {
        int size = vector.size();
        for (int index = size - 1; index >= 0; index--) {
            Entity elem = (Entity) vector.elementAt(index);
            if (elem.active) {
                int elemX = elem.x;
                int elemY = elem.y;
                // A dying entity still blocks while its dyingTimer has not reached 0; one with the
                // timer at 0 is passable.
                if (!elem.dying || elem.dyingTimer != 0) {
                    if (elem.kind == 6 || elem.kind == 2) {
                        // 逐个检测精灵的碰撞框
                        for (int i = 0, count = 1; ; i++) {
                            short[] bbox = elem.sprite.getCollisionBox(i);
                            if (bbox == null) {
                                break;
                            }
                            // A box is stored as offset x, offset y, width, height relative to the
                            // entity position.
                            int bboxX = elem.x + bbox[0];
                            int bboxY = elem.y + bbox[1];
                            int bboxCompanion = bbox[2];
                            int bboxTall = bbox[3];
                            if (Db.intersects(bboxX, bboxY, bboxCompanion, bboxTall, x, y, ew, eh)) {
                                if (elem.kind == 2 && ((MapObject) elem).state == MapObject.specialState) {
                                    // 此状态下忽略第一个碰撞框，只有第二个可被选为目标
                                    count = 0;
                                    // In the special state an overlap with box 0 is skipped, and
                                    // only a hit on box 1 can set cursorTarget. A hit on box 2 or
                                    // later still blocks but selects nothing, because count stays
                                    // 0.
                                    if (i < 1) {
                                        continue;
                                    }
                                    if (i == 1) {
                                        count = 1;
                                    }
                                }
                                if (count != 0 && interact) {
                                    cursorTarget = elem;
                                }
                                hitRect[0] = (short) (elem.y + bbox[1] - 2);
                                hitRect[1] = (short) (elem.y + bbox[1] + bbox[3] + 2);
                                hitRect[2] = (short) (elem.x + bbox[0] - 1);
                                hitRect[3] = (short) (elem.x + bbox[0] + bbox[2] + 2);
                                return false;
                            }
                        }
                    } else if (Db.intersects(x, y, ew, eh, elemX - elem.width / 2, elemY - elem.height, elem.width, elem.height)) {
                        if (interact) {
                            cursorTarget = elem;
                        }
                        // The margins are uneven (3 above, 2 below, 1 left, 2 right) and must
                        // match what movement code expects.
                        hitRect[0] = (short) (elem.y - elem.height - 3);
                        hitRect[1] = (short) (elem.y + 2);
                        hitRect[2] = (short) (elem.x - elem.width / 2 - 1);
                        hitRect[3] = (short) (elem.x + elem.width / 2 + 2);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 判断坐标是否在地图边界外
     */
    private static boolean isInsideBounds(int x, int y) {
        // The right and bottom bounds are exclusive. On failure hitRect is filled in reverse order
        // (bottom before top, right before left), unlike every other path.
        if (x < boundsLeft || x >= boundsRight || y < boundsTop || y >= boundsBottom) {
            hitRect[0] = (short) (boundsBottom - 1);
            hitRect[1] = (short) boundsTop;
            hitRect[2] = (short) boundsRight;
            hitRect[3] = (short) boundsLeft;
            return true;
        }
        return false;
    }

    private static boolean isTileWalkable(int x, int y) {
        if (x < boundsLeft || x >= boundsRight || y < boundsTop || y >= boundsBottom) {
            hitRect[0] = (short) (boundsBottom - 1);
            hitRect[1] = (short) boundsTop;
            hitRect[2] = (short) boundsRight;
            hitRect[3] = (short) boundsLeft;
            return false;
        }
        // Pixel to tile: x = 37 gives tile 2. Negative pixels are already rejected by the bounds
        // check above.
        int tx = x / 16;
        int ty = y / 16;
        boolean walkable = true;
        if (tx < 0 || tx >= camera.getColumns() || ty < 0 || ty >= camera.getRows()) {
            walkable = false;
        } else {
            // Any layer with an impassable tile blocks the cell; null tiles count as open.
            for (int i = 0, n = camera.getLayerCount(); i < n; i++) {
                Tile tile = camera.getTile(i, tx, ty);
                if (tile != null && !tile.isPassable()) {
                    hitRect[0] = (short) ((ty << 4) - 1);
                    hitRect[1] = (short) ((ty + 1) << 4);
                    hitRect[2] = (short) (tx << 4);
                    hitRect[3] = (short) ((tx + 1) << 4);
                    walkable = false;
                    break;
                }
            }
        }
        return walkable;
    }

    public static boolean overlaps(Entity m1, Entity m2) {
        // Both entities are treated as bottom-centred boxes of their own width and height.
        if (Db.intersects(m1.x - m1.width / 2, m1.y - m1.height, m1.width, m1.height, m2.x - m2.width / 2, m2.y - m2.height, m2.width, m2.height)) {
            return true;
        }
        return false;
    }

    private boolean pickUpNearbyItems(boolean pickUpAll) {
        int size = messageQueue.size();
        // If the latest message is a full-bag notice, nothing is picked up this call, not even
        // auto-use items.
        if (size > 0) {
            String s = (String) messageQueue.elementAt(size - 1);
            if (s.equals("装备背包已满") || s.equals("道具背包已满") || s.equals("消耗背包已满") || s.equals("任务背包已满")) {
                return false;
            }
        }
        int size2 = effects.size();
        // Iterates backwards because picked items are removed from effects during the loop.
        for (int i = size2 - 1; i >= 0; i--) {
            Item item = (Item) effects.elementAt(i);
            // Items are placed by their top-left corner, unlike characters, which are
            // bottom-centred.
            if (Db.intersects(player.x - player.width / 2, player.y - player.height, player.width, player.height, item.x, item.y, item.width, item.height)) {
                // Type 3 items with a nonzero subtype are used on contact even when pickUpAll is
                // false.
                if (item.type == 3 && item.subtype != 0) {
                    Item.useItem(player, item);
                    removeEffectItem(item);
                    if (item.subtype == 4) {
                        addLabel("获得:" + item.name, 16695040, 11687424, 16702061, 13017210);
                    } else {
                        addLabel("恢复:" + item.name, 16777215, 5069915, 16777215, 10068641);
                    }
                } else if (pickUpAll) {
                    // A non-null message means that bag is full; the item stays on the ground.
                    String fullMsg = Item.getFullMessage(item.type);
                    if (fullMsg != null) {
                        addSimpleLabel(fullMsg);
                        GameCanvas.showMessage(fullMsg, 2000, 200);
                    } else {
                        // Into the bag, whose fullness was just checked (not the warehouse).
                        Item.addToBag(item);
                        removeEffectItem(item);
                        byte type = item.type;
                        // Picking up the awaited item type moves the waiting script on to "main"
                        // once and then disarms the wait.
                        if (propWaiting && type == this.propType && this.propScript != null) {
                            this.propScript.run("main");
                            this.propScript = null;
                            this.propWaiting = false;
                        }
                        countMonsterKill(item, true);
                        addLabel("获得:" + item.name, 2424320, 0, 2424320, 0);
                    }
                }
            }
        }
        // Always returns false, whatever was picked up.
        return false;
    }

    /**
     * Appends a message and its rectangle to the label tables.
     */
    public static void addLabel(String s, int x, int y, int w, int h) {
        // Both label tables grow by one slot per call and are rebuilt by copying, so messageQueue,
        // mapData and labelRects always have equal lengths; the new entry always goes last.
        messageQueue.addElement(s);
        byte[] a = mapData;
        int[][] b = labelRects;
        labelRects = new int[messageQueue.size()][4];
        mapData = new byte[messageQueue.size()];
        System.arraycopy(a, 0, mapData, 0, a.length);
        System.arraycopy(b, 0, labelRects, 0, b.length);
        // The stored byte is the new queue size, so the first label gets 1, the second 2; past 127
        // entries the cast wraps to negative values.
        mapData[mapData.length - 1] = (byte) messageQueue.size();
        labelRects[labelRects.length - 1][0] = x;
        labelRects[labelRects.length - 1][1] = y;
        labelRects[labelRects.length - 1][2] = w;
        labelRects[labelRects.length - 1][3] = h;

    }

    /**
     * Appends a message with default position.
     */
    private static void addSimpleLabel(String s) {
        // The -1 coordinates and sizes mark a label that carries no rectangle of its own.
        addLabel(s, -1, -1, -1, -1);
    }

    /**
     * Rolls every ready passive skill and applies its consequence to the player.
     */
    private static int updatePassiveSkills() {
        // Only an effect of type 6 sets the return value, and a later type 6 effect overwrites an
        // earlier one rather than adding to it.
        int speed = 0;
        // With no passive skill ever added the table is null and nothing rolls, so the method returns 0.
        if (!(passiveSkills == null)) {
            int i = 0;
            while (i < passiveSkills.length) {
                Attack attack = (Attack) passiveSkills[i][1];
                Skill skill = (Skill) passiveSkills[i][0];
                // The roll is 0..999 against chance times 10, so a chance of 25 passes when the
                // roll is at most 250; a skill whose cooldown is still above zero is skipped.
                if (skill.cooldown <= 0 && Db.randomInt(1000) <= (attack.chance * 10)) {
                    int v;
                    if ((v = attack.spriteId) != 0) {
                        if (player.iconSprite == null) {
                            player.setSprite(SpriteLoader.loadSprite(new StringBuffer().append(Attack.spriteNames[6]).append(".sprite").toString(), new StringBuffer().append(Attack.spriteNames[6]).append(".png").toString()));
                        }
                        // Frame numbers are stored one-based, so a spriteId of 3 shows frame 2; a
                        // spriteId of 0 means no icon.
                        player.iconSprite.setFrame(v - 1);
                        player.iconTimer = true;
                    }
                    buffActive[i] = true;
                    // Both cooldowns restart together whenever the roll succeeds.
                    skill.cooldown = skill.maxCooldown;
                    attack.timer = attack.cooldown;
                    int j = 0;
                    while (j < attack.effects.length) {
                        int value;
                        switch (attack.effects[j][0]) {
                            case 2:
                                if (attack.effects[j][1] == 1) {
                                    // A mode of 1 means the amount is a percentage of baseHealth;
                                    // any other mode multiplies baseHealth by the amount, so 2
                                    // heals twice baseHealth.
                                    player.restoreHp(player.baseHealth * attack.effects[j][2] / 100);
                                } else {
                                    player.restoreHp(player.baseHealth * attack.effects[j][2]);
                                }
                                break;
                            case 3:
                                if (attack.effects[j][1] == 1) {
                                    // In percentage mode the armor bonus is taken from the attack
                                    // value, so an attack of 80 with 25 gives 20.
                                    value = player.getAttack() * attack.effects[j][2] / 100;
                                } else {
                                    value = attack.effects[j][2];
                                }
                                player.armor += value;
                                // The gain is kept on the attack, cast to short, so its amount is
                                // on record apart from the raised player stat.
                                attack.attack = (short) value;
                                break;
                            case 4:
                                if (attack.effects[j][1] == 1) {
                                    // In percentage mode the magic bonus is taken from defense,
                                    // not from magic.
                                    value = player.defense * attack.effects[j][2] / 100;
                                } else {
                                    value = attack.effects[j][2];
                                }
                                player.magic += value;
                                attack.defense = (short) value;
                                break;
                            case 5:
                                if (attack.effects[j][1] == 1) {
                                    // In percentage mode the luck bonus is taken from maximum
                                    // health.
                                    value = player.getMaxHp() * attack.effects[j][2] / 100;
                                } else {
                                    value = attack.effects[j][2];
                                }
                                player.luck += value;
                                attack.luck = (short) value;
                                break;
                            case 6:
                                // The amount is scaled by 12, so an amount of 5 returns 60.
                                speed = attack.effects[j][2] * 12;
                                break;
                            case 10:
                                attack.speed = 1;
                                player.speed = attack.speed;
                                break;
                        }
                        j++;
                    }
                    
                }
                i++;
            }
        }
        return speed;
    }

    public static void addPassiveSkill(Skill skill) {
        // Only a skill of type 2 (passive) with a positive count enters the table; any other is
        // ignored.
        if ((skill.type == 2) && (skill.count > 0)) {
            int k = -1;
            if (passiveSkills != null) {
                int i = 0;
                while (i < passiveSkills.length) {
                    // Skills are matched by id, so adding the same id again reuses its row
                    // instead of making a duplicate.
                    if (((Skill) passiveSkills[i][0]).id == skill.id) {
                        k = i;
                        break;
                    }
                    i++;
                }
            } else {
                passiveSkills = new Object[1][2];
                buffActive = new boolean[1];
                k = 0;
            }
            if (k == -1) {
                // The table and buffActive are grown together by one row so their indexes stay
                // aligned.
                Object[][] tmpHm = new Object[passiveSkills.length + 1][2];
                boolean[] tmpFlags = new boolean[passiveSkills.length + 1];
                System.arraycopy(passiveSkills, 0, tmpHm, 0, passiveSkills.length);
                System.arraycopy(buffActive, 0, tmpFlags, 0, passiveSkills.length);
                k = passiveSkills.length;
                passiveSkills = tmpHm;
                buffActive = tmpFlags;
            }
            // A new row gets a fresh Attack bound to the skill; an existing row keeps its Attack
            // and only rebinds it, which keeps its cooldown state.
            if ((passiveSkills[k][1] == null)) {
                Attack attack = new Attack(null, player);
                attack.init(skill);
                passiveSkills[k][0] = skill;
                passiveSkills[k][1] = attack;
                buffActive[k] = false;
            } else {
                passiveSkills[k][0] = skill;
                ((Attack) passiveSkills[k][1]).init(skill);
            }

        }
    }

    /**
     * Runs the script of a hot spot or of the entity in front of the player.
     */
    private void handlePendingTarget() {
        // The probe is the point just in front of the player, so hot spots are found where the
        // player faces, not where it stands.
        int[] probe = getProbePoint(player);
        // A hot spot takes precedence over any entity under the cursor.
        if (checkHotspots(probe[0], probe[1])) {
            player.setStandAnim(false);
        } else {
            boolean handled = false;
            if (cursorTarget != null) {
                if (cursorTarget.kind == 2) {
                    MapObject npc = (MapObject) cursorTarget;
                    // An object with no script name, an empty one, or a script that fails to load
                    // is simply dropped as the target.
                    if ((npc.scriptName != null)
                            && !npc.scriptName.equals("")
                            && (npcScript = SpriteLoader.loadScript(npc.scriptName,
                                    this)) != null) {
                        // Clearing controlFlag hands control to the script; updateGame only takes
                        // player input while it is 1.
                        controlFlag = 0;
                        boxId = npc.id;
                        System.out.println(new StringBuffer().append("----------------     ").append(boxId).toString());
                        npcScript.run("main");
                        cursorTarget = null;
                        handled = true;
                    } else {
                        cursorTarget = null;
                    }
                } else if (cursorTarget.kind == 1) {
                    RouteSprite actor = (RouteSprite) cursorTarget;
                    // A persistently blinking actor cannot be talked to and is dropped as the
                    // target.
                    if (actor.blinkPersistent) {
                        cursorTarget = null;
                    } else {
                        npcId = actor.id;
                        String event = "touch";
                        RouteSprite r = actor;
                        if ((r.scriptHandler == null)
                                && (r.label != null)
                                && !r.label.equals("")) {
                            // The script is loaded on first touch.
                            DataBuffer s = SpriteLoader.loadScript(r.label,
                                    r.scriptFile);
                            // The loaded handler is cached on the actor, so later touches run it
                            // without loading again.
                            r.scriptHandler = s;
                        }
                        boolean ran = false;
                        if (r.scriptHandler != null) {
                            r.scriptHandler.run(event);
                            ran = true;
                        }
                        if (!ran) {
                            cursorTarget = null;
                        } else {
                            controlFlag = 0;
                            // The touched actor is kept as pendingActor, and updateGame ignores
                            // input while it is set.
                            pendingActor = (RouteSprite) cursorTarget;
                            cursorTarget = null;
                            handled = true;
                        }
                    }
                } else {
                    cursorTarget = null;
                }
            }
            if (handled) {
                player.setStandAnim(false);
            }
        }

    }

    /**
     * The point just in front of the actor in the direction it faces.
     */
    private static int[] getProbePoint(Enemy e) {
        int[] p = new int[2];
        // Direction 0 is up, 1 down, 2 left, 3 right; any other value leaves the point at 0, 0.
        switch (e.direction) {
            case 0:
                p[0] = e.x;
                p[1] = e.y - e.halfHeight;
                break;
            case 1:
                p[0] = e.x;
                p[1] = e.y + e.halfHeight;
                break;
            case 2:
                p[0] = e.x - e.halfWidth;
                p[1] = e.y;
                break;
            case 3:
                p[0] = e.x + e.halfWidth;
                p[1] = e.y;
                break;
        }
        return p;
    }

    /**
     * Moves an actor by (dx, dy) in steps of up to four pixels, stopping where
     * the way is blocked and recording the side that blocked it.
     */
    public final void moveActor(RouteSprite e, int dx, int dy) {
        byte kind = e.kind;
        short x = e.x;
        short y = e.y;
        short w = e.width;
        short h = e.height;
        short halfW = (short) (w / 2);
        short top = (short) (y - h);
        int moved;
        moved = 0;
        e.canMove = true;
        if (dx != 0) {
            // Horizontal movement is done in slices of up to four pixels, so a move of 10 goes as
            // 4, 4 and 2 and no slice can pass through a thin wall.
            while (moved < Math.abs(dx)) {
                int move = Math.min(Math.abs(dx) - moved, 4);
                int sign = dx > 0 ? 0 : 1; // 0=right, 1=left
                // The edge is the leading side of the box after the step, half the width beyond
                // the centre.
                int edge = x + ((sign != 0) ? -(move + halfW) : (move + halfW));
                boolean sat = false;
                // Each slice is shortened a pixel at a time until the box fits; if even one pixel
                // fails the move stops there.
                while (!sat && move > 0) {
                    if (!(sat = checkBlocking(x - halfW + ((sign != 0) ? -move : move), top, w, h, kind, e))) {
                        move--;
                    }
                }
                if (!sat) {
                    e.canMove = false;
                    e.blockedSide = -1;
                    break;
                } else {
                    // Enemies of kind 5, subtype 3, variant 1 only test for solid tiles at the
                    // leading edge, top and feet, and never slide along a side.
                    if ((kind == 5) && (((Enemy) e).subtype == 3) && (((Enemy) e).variant == 1)) {
                        if (isInsideBounds(edge, top)) {
                            e.canMove = false;
                        } else if (isInsideBounds(edge, y)) {
                            e.canMove = false;
                        }
                        if (!e.canMove) {
                            e.blockedSide = -1;
                            break;
                        }
                    } else {
                        boolean hitTop = true;
                        boolean hitBot = true;
                        // For other actors the tests beyond the top and below the feet decide
                        // which side blocked, while the test at mid height decides whether the
                        // step is made.
                        if (!isTileWalkable(edge, top - e.halfHeight)) {
                            e.canMove = false;
                            hitTop = false;
                        }
                        if (!isTileWalkable(edge, y + e.halfHeight)) {
                            e.canMove = false;
                            hitBot = false;
                        }
                        if (isTileWalkable(edge, y - h / 2)) {
                            e.canMove = true;
                        } else {
                            e.canMove = false;
                        }
                        // blockedSide 0 means the block was met above, 1 below, and -1 that
                        // neither side told.
                        if (!e.canMove) {
                            if (hitTop) {
                                e.blockedSide = 0;
                                break;
                            } else if (hitBot) {
                                e.blockedSide = 1;
                                break;
                            } else {
                                e.blockedSide = -1;
                                break;
                            }
                        }
                    }
                    if (e.canMove) {
                        x += (short) ((sign != 0) ? -move : move);
                        moved += Math.abs(move);
                    }
                }
            }
        }
        if (dy != 0) {
            moved = 0;
            // Vertical movement works the same way, starting from the x already reached, so a
            // diagonal move is done horizontally first.
            while (moved < Math.abs(dy)) {
                int move = Math.min(Math.abs(dy) - moved, 4);
                int sign = dy > 0 ? 0 : 1; // 0=down, 1=up
                boolean sat = false;
                while (!sat && move > 0) {
                    // No actor is passed to canStep here, unlike in the horizontal pass.
                    if (!(sat = checkBlocking(x - halfW, y - h + ((sign != 0) ? -move : move), w, h, kind, null))) {
                        move--;
                    }
                }
                if (!sat) {
                    e.canMove = false;
                    e.blockedSide = -1;
                    break;
                } else {
                    if ((kind == 5) && (((Enemy) e).subtype == 3) && (((Enemy) e).variant == 1)) {
                        if (isInsideBounds(x - halfW, y + ((sign != 0) ? -move - h : move))) {
                            e.canMove = false;
                        } else if (isInsideBounds(x + halfW - 1, y + ((sign != 0) ? -move - h : move))) {
                            e.canMove = false;
                        }
                        if (!e.canMove) {
                            e.blockedSide = -1;
                            break;
                        }
                    } else {
                        boolean hitLeft = true;
                        boolean hitRight = true;
                        // Vertical moves report blockedSide 2 for the left side and 3 for the
                        // right.
                        if (!isTileWalkable(x - halfW - e.halfWidth, y + ((sign != 0) ? -move - h : move))) {
                            e.canMove = false;
                            hitLeft = false;
                        }
                        if (!isTileWalkable(x + halfW + e.halfWidth, y + ((sign != 0) ? -move - h : move))) {
                            e.canMove = false;
                            hitRight = false;
                        }
                        if (isTileWalkable(x, y + ((sign != 0) ? -move - h : move))) {
                            e.canMove = true;
                        } else {
                            e.canMove = false;
                        }
                        if (!e.canMove) {
                            if (hitLeft) {
                                e.blockedSide = 2;
                                break;
                            } else if (hitRight) {
                                e.blockedSide = 3;
                                break;
                            } else {
                                e.blockedSide = -1;
                                break;
                            }
                        }
                    }
                    if (e.canMove) {
                        y += (short) ((sign != 0) ? -move : move);
                        moved += Math.abs(move);
                    }
                }
            }
        }
        // The position is written once at the end, so a blocked move still keeps the part already
        // made.
        e.setPosition(x, y);
        // A walking actor of kind 3 checks the hot spots at its position and in front of the player.
        if ((e.kind == 3) && ((e.state != 2) && (e.state != 3))) {
            int[] ahead = getProbePoint(player);
            if (checkHotspots(x, y)
                    || checkHotspots(ahead[0], ahead[1])) {
                player.setStandAnim(true);
            }
        }
    }

    /**
     * Runs the script of the first hot spot the player's box overlaps at (x, y).
     */
    private boolean checkHotspots(int x, int y) {
        // A pending clear runs areaScript with the current map name once and then counts as a hit.
        if (cleared && (areaScript != null)) {
            cleared = false;
            controlFlag = 0;
            areaScript.run(currentMap);
            return true;
        }
        boolean hot = false;
        // No hot spot fires while a script holds control.
        if (controlFlag == 0) return hot;
        Vector tiles = hazards;

        int n = tiles.size();
        for (int i = 0; i < n; i += 4) {
            // Tile coordinates are shifted by 4 into pixels on a grid of 16, so column 3 starts at
            // pixel 48.
            int tx = ((Integer) tiles.elementAt(i + 1)).intValue() << 4;
            int ty = ((Integer) tiles.elementAt(i + 2)).intValue() << 4;
            if (Db.intersects(x - player.width / 2, y - player.height, player.width, player.height, tx, ty, 16, 16)) {
                String script = (String) tiles.elementAt(i);
                // The script is loaded again only when a different name is met or no script is
                // loaded.
                if (!(lastScriptName.equals(script)) || (areaScript == null)) {
                    areaScript = SpriteLoader.loadScript(script, this);
                    lastScriptName = script;
                }
                if (!(areaScript == null)) {
                    controlFlag = 0;
                    // The fourth entry of the group is the event name run in that script.
                    areaScript.run((String) tiles.elementAt(i + 3));
                }
                hot = true;
                break;
            }
        }
        return hot;
    }

    // ---- main loop ----
    public final void updateGame() {
        if (runState != 1) {
            return;
        }
        switch (controlFlag) {
            case 1:
                {
                    if (actionPending) {
                        if (exitRequested) {
                            this.updateState();
                            return;
                        }
                        // Input is ignored while the player is dead, in actions 3, 4 or 7, or
                        // while an actor's script is running.
                        if ((player.hp <= 0) || (((Enemy) player).state == 3) || (((Enemy) player).state == 7) || (((Enemy) player).state == 4) || !(pendingActor == null)) {
                            return;
                        }
                        // An open dialog box takes the key input.
                        if ((this.scoreBox != null) && (this.scoreBox.open)) {
                            DialogBox dialog;
                            if ((dialog = this.scoreBox).pending) {
                                if (!(dialog.state != 0)) {
                                    // The first confirm press works out the reward and moves the
                                    // box to state 1; a second press closes it.
                                    if (KeyMap.wasPressed(131136)) {
                                    dialog.values = new int[3];
                                    dialog.offsets = new int[3];
                                    dialog.weights = new int[3];
                                    int x = 0;
                                    while (x < dialog.values.length) {
                                        dialog.values[x] = GameCanvas.defaultValue;
                                        dialog.offsets[x] = x * 5;
                                        dialog.weights[x] = 5;
                                        x++;
                                    }
                                    // Reward factor in tenths, lowered when the player is above the level range.
                                    int level;
                                    if (player.level < dialog.minLevel) {
                                        level = 12;
                                    } else if (player.level > dialog.maxLevel) {
                                        // Above the range the factor drops by 2 for each level
                                        // above minLevel, not above maxLevel, never below 0; below
                                        // minLevel it is raised to 12.
                                        level = Math.max(0, 10 - 2 * (player.level - dialog.minLevel));
                                    } else {
                                        level = 10;
                                    }

                                    dialog.gold = (dialog.base * level / 10) * Item.goldRate;
                                    // Score uses base times factor over 500, so a base of 1000
                                    // with factor 10 gives 20 before scoreRate, then capped at
                                    // 10000.
                                    dialog.score = (dialog.base * level / 500) * Item.scoreRate;
                                    dialog.score = Math.min(10000, dialog.score);
                                    String ids = dialog.lines[dialog.index];
                                    String[] items = Db.split(ids, ',');
                                    // A random entry of the comma list for this box is picked; the
                                    // roll is below 100, so the index always stays within the
                                    // list.
                                    int wpId = Integer.parseInt(items[Db.randomInt(100) * items.length / 100]);
                                    // When the bag message is set the item is not created, but
                                    // gold and score are still given.
                                    if (Item.getFullMessage(2) == null) {
                                        dialog.item = new Item();
                                        dialog.item.loadChest(wpId);
                                        Item.addToBag(dialog.item);
                                    } else {
                                        GameCanvas.showMessage("\u9053\u5177\u80cc\u5305\u5df2\u6ee1",2000,200);
                                    }
                                    player.addGold(dialog.gold);
                                    Item.addScore(dialog.score);
                                    dialog.state = 1;
                                    dialog.pending = false;
                                    }
                                } else if ((dialog.state == 1)
                                   && KeyMap.wasPressed(131136)) {
                                    dialog.open = false;
                                    byte index = dialog.index;
                                    byte slot = index;
                                    int i = 0;
                                    int num = missions.size();
                                    while (i < num) {
                                        Mission mission;
                                        // Every running mission in the same slot whose stage the
                                        // box index has reached is finished and marked with stage
                                        // -1, so it cannot finish twice.
                                        if (((mission = (Mission) missions.elementAt(i)).stage != -1) && (dialog.slot == mission.slot) && (slot >= mission.stage)) {
                                            mission.done = true;
                                            mission.stage = -1;
                                            sendMissionFinish(mission);
                                        }
                                        i++;
                                    }
                                    dialog.target = null;
                                    dialog.item2 = null;
                                    dialog.owner.scoreBox = null;
                                    // Marking the caller finished lets the script that opened the
                                    // box go on.
                                    if (!(activeCaller == null)) {
                                        activeCaller.finished = true;
                                    }
                                }
                            }
                            return;
                        }
                        // Key masks waiting for a press.
                        if (annotations != null) {
                            int index;
                            index = annotations.size() - 1;
                            // The masks are scanned from the last, and only the first one pressed
                            // counts each frame.
                            while (index >= 0) {
                                int meta = (Integer) annotations.elementAt(index);

                                if (((KeyMap.held & meta) != 0)) {
                                    // In deferred mode each pressed mask is removed and the wait
                                    // ends only when none are left; otherwise any one press ends
                                    // the wait and restores the earlier control state.
                                    if (this.deferred) {
                                        annotations.removeElementAt(index);
                                    } else {
                                        if (this.lastReader != null) {
                                            this.lastReader.finished = true;
                                            this.lastReader = null;
                                        }
                                        annotations = null;
                                        annSprite = null;
                                        actionPending = this.prevControl;
                                    }
                                    break;
                                }
                                index--;
                            }
                            if (this.deferred
                                    && (annotations.size() == 0)) {
                                if (this.lastReader != null) {
                                    this.lastReader.finished = true;
                                    this.lastReader = null;
                                }
                                annotations = null;
                            }
                        }
                        // The slot keys are read only when the 2048 key was not pressed this
                        // frame.
                        if (!KeyMap.wasPressed(2048)) {
                            if (KeyMap.wasPressed(4096)) {
                                this.useSlot(4);
                            } else if (KeyMap.wasPressed(256)) {
                                this.useSlot(1);
                            } else if (KeyMap.wasPressed(1024)) {
                                this.useSlot(2);
                            } else if (KeyMap.wasPressed(16)) {
                                this.useSlot(0);
                            } else if (KeyMap.wasPressed(2)) {
                                this.useSlot(3);
                            } else if (KeyMap.wasPressed(4)) {
                                if (running && !player.blocked) {
                                    this.useSlot(this.cycleIndex);
                                    // The cycle key uses the slots in turn, 0 to 4, then wraps
                                    // back to 0.
                                    this.cycleIndex = ++this.cycleIndex % 5;
                                }
                            } else if (KeyMap.wasPressed(262144)) {
                                GameCanvas.clearMessages();
                                player.setStandAnim(false);
                            } else if (KeyMap.wasPressed(524288)) {
                                player.setStandAnim(false);
                                Hud.show("init");
                            }
                        }
                        // The attack key has priority over movement, and a held attack advances
                        // the walker's index when the player is already attacking.
                        if (KeyMap.isHeld(131136)) {
                            this.pickUpNearbyItems(true);
                            if (!running || player.blocked) {
                                return;
                            }
                            if (((Enemy) player).state == 2) {
                                player.comboLevel = (byte) player.walker.nextIndex();
                            } else {
                                player.comboLevel = 0;
                            }
                            ((Enemy) player).state = 2;
                        } else if (KeyMap.isHeld(32800)) { // left
                            player.direction = 2;
                            ((Enemy) player).state = 1;
                            this.handlePendingTarget();
                            this.pickUpNearbyItems(false);
                        } else if (KeyMap.isHeld(65664)) { // right
                            player.direction = 3;
                            ((Enemy) player).state = 1;
                            this.handlePendingTarget();
                            this.pickUpNearbyItems(false);
                        } else if (KeyMap.isHeld(8200)) { // up
                            player.direction = 0;
                            ((Enemy) player).state = 1;
                            this.handlePendingTarget();
                            this.pickUpNearbyItems(false);
                        } else if (KeyMap.isHeld(16896)) { // down
                            player.direction = 1;
                            ((Enemy) player).state = 1;
                            this.handlePendingTarget();
                            this.pickUpNearbyItems(false);
                        } else {
                            // With no key held, the held mask is cleared and the player stands.
                            KeyMap.held = 0;
                            player.setStandAnim(false);
                        }

                        // Marks the player's tile on the mini map with 3 and restores the tile left behind.
                        if (!(this.miniMapData == null)) {
                            // The player's tile is its pixel position divided by 16.
                            short cx = (short) (player.x / 16);
                            short cy = (short) (player.y / 16);
                            int l2 = this.miniMapData.length;

                            if (!((cx == this.playerTileX) && (cy == this.playerTileY))) {
                                // The bounds checks skip tiles outside the mini map, so leaving
                                // its edge writes nothing.
                                if (this.playerTileX < l2) {
                                    byte[] column = this.miniMapData[this.playerTileX];
                                    if (this.playerTileY < column.length) {
                                        column[this.playerTileY] = this.savedTile;
                                    }
                                }
                                this.playerTileX = cx;
                                this.playerTileY = cy;
                                if (cx < l2) {
                                    byte[] column = this.miniMapData[cx];
                                    if (cy < column.length) {
                                        // The old tile value is saved before it is overwritten, so
                                        // it can be put back when the player moves on.
                                        this.savedTile = column[cy];
                                        column[cy] = 3;
                                    }
                                }
                            }
                        }
                        return;
                    }
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Builds a map object from its type code, position and params; it returns true for every type,
     * including ones it ignores.
     */
    public final boolean spawnObject(int objectType, int frame, int x, int y, String params, int flags) {
        String[] values = Db.split(params, ',');
        System.out.println(new StringBuffer().append("objectID   =").append(objectType).toString());
        switch (objectType) {
            case 2: {
                // When busy is false this type spawns nothing, but the method still reports
                // success.
                if (!dirty) {
                    return true;
                }

                // 对齐到16像素格子
                int tileX = x / 16;
                int tileY = y / 16;
                Enemy unit;
                (unit = new Enemy(this)).setId(Integer.parseInt(values[Db.randomInt(values.length)]));
                // Snaps the unit to the centre of its 16-pixel column, e.g. x = 37 gives tile 2
                // and posX 40.
                unit.offsetX = (short) ((tileX << 4) + 8);
                // The shift binds looser than the addition, so this is (tileY + 1) * 16, the
                // bottom edge of the tile: y = 37 gives posY 48.
                unit.offsetY = (short) (tileY + 1 << 4);
                unit.setPosition(unit.offsetX, unit.offsetY);
                unit.setSize(4, 4);
                unit.state = 1;
                unit.state = 6;
                unit.setAppearSprite(SpriteLoader.loadSprite("/cxdh.sprite", "/cxdh.png"));
                unit.visible = true;
                addPlayerUnit(unit);
                break;
            }

            case 3:
            case 8: {
                System.out.println("TYPE_COLLECTION =8");
                MapObject item = new MapObject(this, 0);
                if (objectType == 8) {
                    item.type = MapObject.KIND_DB;
                    if (npcDb == null) {
                        npcDb = Db.loadTable("/gamedb/npc.db");
                    }

                    // The row is looked up by the whole params string; columns 1 and 2 name the
                    // sprite, and columns 4 and 5 hold comma lists that are narrowed to byte and
                    // short.
                    String[] row = Db.getRow(npcDb, params);
                    item.sprite = SpriteLoader.loadSprite(row[1], row[2]);
                    String[] byteParts = Db.split(row[4], ',');
                    item.byteValues = new byte[byteParts.length];

                    for (int n = 0; n < byteParts.length; ++n) {
                        item.byteValues[n] = (byte) Integer.parseInt(byteParts[n]);
                    }

                    String[] shortParts = Db.split(row[5], ',');
                    item.shortValues = new short[shortParts.length];

                    for (int n = 0; n < shortParts.length; ++n) {
                        item.shortValues[n] = (short) Integer.parseInt(shortParts[n]);
                    }

                    // These columns are parsed and the values thrown away, so a non-numeric value
                    // here still fails the spawn with an exception.
                    Integer.parseInt(row[6]);
                    item.level = (short) Integer.parseInt(row[7]);
                    Integer.parseInt(row[8]);
                } else if (objectType == 3) {
                    item.type = MapObject.KIND_LIST;
                    item.sprite = SpriteLoader.loadSprite(MapObject.spriteNames[frame], MapObject.spriteFiles[frame]);
                    item.byteValues = new byte[values.length];

                    for (int n = 0; n < values.length; ++n) {
                        item.byteValues[n] = (byte) Integer.parseInt(values[n]);
                    }

                    // 1000 on the 0–1000 scale used in the check below, so list items always
                    // spawn.
                    item.level = 1000;//机率 100.0
                }

                item.setPosition(x, y);
                // Width and height come from entries 2 and 3 of the sprite size array, so the
                // sprite must be loaded in both branches; any other type never reaches here.
                short[] size = item.sprite.getSize();
                item.width = size[2];
                item.height = size[3];
                item.setState(0);
                // An item is added only when its level is at least a random index; with random
                // values from 0 to 999, a level of 1000 always passes, and for list items a level
                // of 500 would pass about half the time.
                if (item.level >= Db.randomInt(1000)) {
                    addMonster(item);
                }
                break;
            }
            case 4:
                addMonster(y, x);
                break;
            case 6:
                // An empty params string cannot name a sprite, so only the error message is
                // printed and nothing is added.
                if (!params.equals("")) {
                    System.out.println(new StringBuffer().append("obj   ").append(params).toString());
                    String[] parts = Db.split(params, ',');
                    Entity entity;
                    (entity = new Entity(this)).setPosition(x, y);
                    entity.sprite = SpriteLoader.loadSprite(parts[0], parts[1]);
                    entity.sprite.setFrame(frame);
                    // Only a top byte of exactly 1 makes the entity visible on layer 0; any other
                    // value leaves its defaults unchanged.
                    if (flags >> 24 == 1) {
                        entity.visible = true;
                        entity.layer = 0;
                    }

                    entity.kind = 6;
                    addMapFlag(entity.sprite.imageId);
                    objList.addElement(entity);
                    busy = true;
                    break;
                }

                System.out.println("\u5730\u56fe\u6dfb\u52a0OBJ\u7684ID\u9519\u8bef");
                break;
            default:
                break;
        }

        return true;
    }


    /**
     * Runs one script command by name; each branch must read exactly the arguments the script
     * wrote, in the same order, or later reads go out of step.
     */
    private void handleScriptCommand(final DataBuffer dataBuffer, final String s) {
        if (s.equals("3_alwaysMove")) {
            // The flag is read and dropped so that the argument stream stays aligned.
            dataBuffer.readBoolean();
            return;
        }
        if (s.equals("3_setShort")) {
            final short n = (short) dataBuffer.readInt();
            assignSlot(n, 2, (short) dataBuffer.readInt());
            return;
        }
        if (s.equals("3_toWorldMap")) {
            final String string = dataBuffer.readString();
            this.stateHandler = SpriteLoader.loadScript(string, this);
            if (this.placeNames == null) {
                this.placeNames = new String[]{"\u6469\u6839", "\u66ae\u8272\u68ee\u6797", "\u535a\u5361\u77ff\u4e95", "\u83f2\u65af\u7279", "\u83f2\u65af\u7279\u6d77\u5cb8", "\u5e7d\u6697\u68ee\u6797", "\u7cbe\u7075\u6751\u5e84", "\u83f2\u65af\u7279\u6d77\u5cb8\u6df1\u5904", "\u7cbe\u7075\u5723\u5730", "\u62c9\u7c73\u4e9a", "\u65e7\u57ce\u533a", "\u535a\u62c9\u53e4\u5821", "\u5188\u6735\u5c71\u8109\u8425\u5730", "\u4e3b\u6218\u573a", "\u517d\u4eba\u8425\u5730", "\u9ea6\u65af\u7279", "\u8def\u897f\u6cd5\u5de2\u7a74", "\u9ed1\u6697\u6df1\u6e0a"};
            }
            this.menuZoom = 1;
            this.mapMenuState = 0;
            // menuSelected indexes the 18-entry coordinate tables, so it must stay from 0 to 17 or
            // this throws.
            final short n2 = this.menuSelected;
            Hud.mapData[0] = this.menuX[n2];
            Hud.mapData[1] = this.menuY[n2];
            this.infoText = null;
            this.exitRequested = true;
            return;
        }
        if (s.equals("3_getWorldSelect")) {
            dataBuffer.writeInt(this.menuSelected);
            return;
        }
        if (s.equals("3_getHardSelect")) {
            dataBuffer.writeInt(this.hardSelect);
            return;
        }
        if (s.equals("3_setWorldSelect")) {
            this.menuSelected = (short) dataBuffer.readInt();
            return;
        }
        if (s.equals("3_setCurWorldMapDes")) {
            this.infoText = dataBuffer.readString();
            return;
        }
        if (s.equals("3_closeWorldMap")) {
            this.backgroundImage = null;
            this.stateHandler = null;
            this.mapMenuState = 0;
            this.infoText = null;
            this.exitRequested = false;
            return;
        }
        if (s.equals("3_setWorldMapType")) {
            final byte value = (byte) dataBuffer.readInt();
            final int row = dataBuffer.readInt();
            // The first argument is the value and the second is the row, so the argument order is
            // the reverse of the array indexing.
            GameWorld.eventTable[row][1] = value;
            return;
        }
        if (s.equals("3_initCopyDate")) {
            this.scoreBox = new DialogBox(this, dataBuffer.readInt());
            return;
        }
        if (s.equals("3_toCopyView")) {
            if (this.scoreBox != null) {
                GameWorld.player.setStandAnim(true);
                GameWorld.activeSkill = null;
                GameWorld.player.weapon = null;
                GameWorld.actionPending = true;
                final DialogBox box = this.scoreBox;
                box.baseValue *= box.factorA;
                box.bestCombo *= box.factorB;
                box.hitsTaken *= box.factorC;
                box.points /= 10;
                // Each score part is scaled by its own factor and the rate is divided by 10 with
                // integer division (rate 95 adds 9), then the penalty is subtracted; a negative
                // total is clamped to 0 below.
                box.total = box.points + box.baseValue + box.bestCombo - box.hitsTaken;
                if (box.total < 0) {
                    box.total = 0;
                }
                // Picks the highest index whose threshold the total reaches, scanning from the top
                // down; if the total is below every threshold, level keeps its previous value.
                for (byte i = (byte) (box.thresholds.length - 1); i >= 0; --i) {
                    if (box.total >= Integer.parseInt(box.thresholds[i])) {
                        box.index = i;
                        break;
                    }
                }
                box.sprite = SpriteLoader.loadSprite("/ui/pjtx.sprite", "/ui/pjtx.png");
                Hud.update(4, box.total);
                this.scoreBox.active = true;
            }
            // The buffer is kept as the active caller and stops running until resumed from
            // elsewhere.
            GameWorld.activeCaller = dataBuffer;
            dataBuffer.finished = false;
            return;
        }
        if (s.equals("3_toBuy")) {
            final int last = dataBuffer.readInt();
            // The three arguments are passed to openShop in reverse of the order they are read.
            final int first = dataBuffer.readInt();
            final int kind = dataBuffer.readInt();
            GameCanvas.openShop(kind, first, last);
            return;
        }
        if (s.equals("3_toStore")) {
            GameCanvas.openStore();
            return;
        }
        if (s.equals("3_toStrengThen")) {
            GameCanvas.openStrengthen(dataBuffer.readInt());
            return;
        }
        if (s.equals("3_addProp")) {
            final int source = dataBuffer.readInt();
            final int id = dataBuffer.readInt();
            final Item item = new Item();
            if (source == 0) {
                item.loadChest(id);
            } else if (source == 1) {
                item.loadFromRow(id);
            }
            Item.addToBag(item);
            return;
        }
        if (s.equals("3_addStren")) {
            Item.addGold(dataBuffer.readInt());
            return;
        }
        if (s.equals("3_getFighting")) {
            dataBuffer.writeInt(GameWorld.player.getFighting());
            return;
        }
        if (s.equals("3_getExMissionId")) {
            // The id of the first mission whose id is not 0 (the main mission's).
            int i = 0;
            while (((Mission) missions.elementAt(i)).missionId == 0) {
                i++;
            }
            dataBuffer.writeInt(((Mission) missions.elementAt(i)).missionId);
            return;
        }
        if (s.equals("3_addArchivesPoint")) {
            Hud.archivesPoint += dataBuffer.readInt();
            return;
        }
        if (s.equals("3_getArchivesPoint")) {
            dataBuffer.writeInt(Hud.archivesPoint);
            return;
        }
        if (s.equals("3_delArchivesPoint")) {
            Hud.archivesPoint -= dataBuffer.readInt();
            return;
        }
        if (s.equals("3_addChest")) {
            final int id = dataBuffer.readInt();
            final Item chest = new Item();
            chest.loadChest(id);
            Item.addToBag(chest);
            return;
        }
        if (s.equals("3_clearProp")) {
            // Unequips every slot on the player before the storage is reset.
            for (int j = 0; j < Item.equipped.length; ++j) {
                Item.equip(GameWorld.player, j, null, 0);
            }
            Item.resetStorage();
            return;
        }
        if (s.equals("3_getRoleType")) {
            dataBuffer.writeInt(GameWorld.mode);
            return;
        }
        if (s.equals("3_getPropEquipType")) {
            dataBuffer.writeInt(Item.getEquippedType(1));
            return;
        }
        if (s.equals("3_setDrawMap")) {
            Hud.drawMap = dataBuffer.readBoolean();
            return;
        }
        if (s.equals("3_openArchives")) {
            Hud.archives = dataBuffer.readBoolean();
            return;
        }
        if (s.equals("3_setArchives")) {
            Hud.setArchives(dataBuffer.readInt());
            return;
        }
        if (s.equals("3_addSkillNum")) {
            Enemy.skillNum += dataBuffer.readInt();
            return;
        }
        if (s.equals("3_setDemo")) {
            GameWorld.demoMode = dataBuffer.readBoolean();
            return;
        }
        if (s.equals("3_drawEffect")) {
            GameWorld.effectDuration = dataBuffer.readInt();
            GameWorld.effectFrame = 0;
            GameWorld.effectX = dataBuffer.readInt();
            GameWorld.effectY = dataBuffer.readInt();
            final int frame = dataBuffer.readInt();
            final String image = dataBuffer.readString();
            final String file = dataBuffer.readString();
            GameWorld.effectActive = true;
            (GameWorld.effect = SpriteLoader.loadSprite(file, image)).setFrame(frame);
            GameWorld.activeCaller = dataBuffer;
            dataBuffer.finished = false;
        }
    }

    @Override
    public final void handleScript(DataBuffer data, String commandName) {
        System.out.println(">>>mapDraw callApi:" + commandName);
        // Names starting with "3_" form a separate script command family and are routed away
        // before any of the named commands below are matched.
        if (commandName.startsWith("3_")) {
            this.handleScriptCommand(data, commandName);
            return;
        }

        if (commandName.equals("changePlayerAction")) {
            // The incoming action value is shifted left by 3, so a script value of 2 becomes
            // action 16.
            player.directionBase = (byte) (data.readInt() << 3);
        } else if (commandName.equals("addArrow")) {
            data.readInt();
            int targetX = data.readInt();
            int targetY = data.readInt();
            // Script coordinates are tile indices of 16 pixels each. X is taken one tile further
            // right and Y is centred in its tile, so tile (3, 5) becomes pixel (64, 88).
            this.addMonster((targetX + 1) << 4, (targetY << 4) + 8);
        } else if (commandName.equals("addGoods")) {
            int propId = data.readInt();
            int level = data.readInt();
            int grade = data.readInt();
            int count = data.readInt();
            // A goods sprite is only spawned when the count is exactly 1. Any other count reads
            // all four values and adds nothing.
            if (count == 1) {
                Item item = Item.create(propId);
                item.setValues(grade, level);
                item.grade = (short) grade;
                item.level = (short) level;
                addEffectItem(item);
            }
        } else if (commandName.equals("addArrowXY")) {
            int x = data.readInt();
            int y = data.readInt();
            this.addMonster(x, y);
        } else if (commandName.equals("setNowCamera")) {
            // Despite their names, boundsBottom and boundsRight hold the right and bottom camera
            // limits, and boundsTop and boundsLeft hold the left and top limits. The same pairing
            // is kept in setCamera and applyShowArea.
            boundsBottom = (short) (camera.getScrollY() + GameCanvas.screenHeight);
            boundsRight = (short) (camera.getScrollX() + GameCanvas.screenWidth);
            boundsTop = (short) camera.getScrollY();
            boundsLeft = (short) camera.getScrollX();
        } else if (commandName.equals("setOldCamera")) {
            boundsBottom = camera.height;
            boundsRight = camera.width;
            boundsTop = 0;
            boundsLeft = 0;
        } else if (commandName.equals("addNpcSprite")) {
            String spPath = data.readString();
            String spName = data.readString();
            int npcId = data.readInt();
            // The cast result is used without a null check, so the NPC id must exist in npcs when
            // this command runs.
            RouteSprite npc = (RouteSprite) findByType(npcId, npcs);
            npc.shadowAnim = SpriteLoader.loadSprite(spName, spPath);
        } else if (commandName.equals("bossCartoon")) {
            int state = data.readInt();
            int monsterId = data.readInt();
            Enemy monster = (Enemy) findByType(monsterId, enemies);
            if (monster != null) {
                monster.pattern = (byte) state;
                monster.state = 0;
                // Clearing the flag holds the calling script until the boss cartoon ends. The flag
                // is only cleared when the monster is found, so a missing id lets the script
                // continue.
                data.finished = false;
                activeCaller = data;
                active = true;
                aggressive = true;
            }
        } else if (commandName.equals("getKillEnemy")) {
            data.writeInt(0);
        } else if (commandName.equals("getPlayerLevel")) {
            data.writeInt(player.level);
        } else if (commandName.equals("setPlayerLevel")) {
            int level = data.readInt();
            player.setLevel(level);
        } else if (commandName.equals("clearEnemy")) {
            int type = data.readInt();
            int i = enemies.size();
            // Walking backwards keeps the indices of unvisited elements valid while matching
            // enemies are removed.
            while (--i >= 0) {
                Enemy monster = (Enemy) enemies.elementAt(i);
                if (monster.id == type) {
                    enemies.removeElementAt(i);
                }
            }
            // Type 2 also discards every entry in missiles.
            if (type == 2) {
                missiles.removeAllElements();
            }
            busy = true;
        } else if (commandName.equals("setBossAiLevel")) {
            behavior = (byte) data.readInt();
            bossTarget = null;
        } else if (commandName.equals("setBossState")) {
            int kind = data.readInt();
            int state = data.readInt();
            int monsterId = data.readInt();
            // As in addNpcSprite, the monster id must exist in enemies, or the assignments below
            // throw.
            Enemy monster = (Enemy) findByType(monsterId, enemies);
            monster.state = (byte) state;
            monster.pattern = (byte) kind;
        } else if (commandName.equals("setRunBoss")) {
            aggressive = data.readBoolean();
        } else if (commandName.equals("playerChange")) {
            boolean reset = data.readBoolean();
            if (!reset) {
                // The current frame is released before it is replaced with 81, so the old frame is
                // not left loaded.
                SpriteLoader.unloadResource(player.sprite.imageId);
                player.sprite.imageId = 81;
                // The current action is saved and restored around the sprite swap. Action 8 is set
                // only while the new sprite is attached.
                int action = player.sprite.getAction();
                player.setAction(8);
                player.setSwordSprite(SpriteLoader.loadAnimation("/sword.sprite", "sword2_0", false));
                player.setAction(action);
            } else {
                player.sprite.imageId = 0;
            }
        } else if (commandName.equals("setHintSite")) {
            // Y is read before X here, and each is converted from a tile to the pixel centre of
            // that tile, so tile 2 becomes 40.
            this.arrowTargetY = (short) ((data.readInt() << 4) + 8);
            this.arrowTargetX = (short) ((data.readInt() << 4) + 8);
            this.arrowActive = true;
            this.arrowCountdown = 20;
        } else if (commandName.equals("addMission")) {
            String script = data.readString();
            String note = data.readString();
            String hint = data.readString();
            String desc = data.readString();
            int missionId = data.readInt();
            // An existing mission id is updated in place rather than duplicated. Mission ids are
            // stored as bytes, so ids outside -128..127 wrap around.
            Mission mission = findMission(missionId);
            if (mission == null) {
                mission = new Mission();
                mission.missionId = (byte) missionId;
                missions.addElement(mission);
                System.out.println("添加任务---id" + missionId);
            } else {
                System.out.println("更新任务---id" + missionId);
            }
            // The four strings are stored crosswise. The last string read becomes the title and
            // the first becomes the note.
            mission.title = desc;
            mission.desc = hint;
            mission.hint = note;
            mission.note = script;
        } else if (commandName.equals("removeMission")) {
            int id = data.readInt();
            for (int i = 0; i < missions.size(); i++) {
                Mission mission = (Mission) missions.elementAt(i);
                if (mission.missionId == id) {
                    // An NPC id of 0 means no NPC is linked to the mission. Otherwise the NPC's
                    // pursuit marker is cleared before the mission is dropped.
                    if (mission.npc != 0) {
                        RouteSprite npc = (RouteSprite) findByType(mission.npc, npcs);
                        if (npc != null) {
                            npc.setPursuitAnim(null);
                        }
                    }
                    missions.removeElementAt(i);
                    // Only the first mission with a matching id is removed.
                    break;
                }
            }
        } else if (commandName.equals("missionIsOver")) {
            int id = data.readInt();
            data.writeBoolean(isMissionComplete(id));
        } else if (commandName.equals("setMissionFinish")) {
            boolean finished = data.readBoolean();
            int missionId = data.readInt();
            Mission mission = findMission(missionId);
            if (mission != null) {
                mission.completed = finished;
            } else {
                System.out.println("任务已删除  " + missionId);
            }
        } else if (commandName.equals("setMissionLabel")) {
            String summary = data.readString();
            String content = data.readString();
            int targetId = data.readInt();
            Mission mission = findMission(targetId);
            if (mission == null) {
                System.out.println("任务已删除  " + targetId);
                return;
            }

            mission.completed = false;
            // content must split into at least four '|' fields, or the index accesses below throw.
            // A field of "#" keeps the existing value for that field.
            String[] parts = Db.split(content, '|');
            if (!"#".equals(parts[0])) {
                mission.title = parts[0];
            }

            if (!"#".equals(parts[1])) {
                mission.desc = parts[1];
            }

            if (!"#".equals(parts[2])) {
                mission.hint = parts[2];
            }

            if (!"#".equals(parts[3])) {
                mission.note = parts[3];
            }

            // Progress and every goal list are reset before the summary rebuilds them, so goals
            // from a previous label never carry over.
            mission.killGoalCount = 0;
            mission.itemGoalCount = 0;
            mission.itemIds = null;
            mission.killNames = null;
            mission.killTargets = null;
            mission.killCounts = null;
            mission.killNeeded = null;
            mission.itemNames = null;

            for (int i = 0; i < summary.length(); i++) {
                if (summary.charAt(i) == '#') {
                    // The summary format is '#' followed by a one-digit count, then count blocks
                    // of 6 digits: a 3-digit type and a 3-digit amount. For example, "#1005003"
                    // adds one item goal of type 5 with amount 3.
                    int count = Integer.parseInt(summary.substring(i + 1, i + 2));
                    for (int j = 0; j < count; j++) {
                        int goalType = Integer.parseInt(summary.substring(i + 2 + (j * 6), i + 5 + (j * 6)));
                        int goalCount = Integer.parseInt(summary.substring(i + 5 + (j * 6), i + 8 + (j * 6)));
                        addItemGoal(mission, (byte) goalType, goalCount);
                    }
                } else if (summary.charAt(i) == '@') {
                    // The format '@' followed by 6 digits gives a 3-digit type and a 3-digit
                    // amount. For example, "@012004" adds a count goal of type 12 with amount 4.
                    int type = Integer.parseInt(summary.substring(i + 1, i + 4));
                    int amount = Integer.parseInt(summary.substring(i + 4, i + 7));
                    addCountGoal(mission, type, amount);
                }

            }
        } else if (commandName.equals("addMissionEnemy")) {
            int count = data.readInt();
            int enemyId = data.readInt();
            int idx = data.readInt();
            Mission mission = findMission(idx);
            if (mission != null) {
                addItemGoal(mission, (byte) enemyId, count);
            }

        } else if (commandName.equals("addMissionProp")) {
            int count = data.readInt();
            int propId = data.readInt();
            int idx = data.readInt();
            Mission mission = findMission(idx);
            if (mission != null) {
                addCountGoal(mission, propId, count);
            }

        } else if (commandName.equals("addMissionArmEnemy")) {
            int armEnemyId = data.readInt();
            int idx = data.readInt();
            Mission mission = findMission(idx);
            if (mission != null) {
                mission.armEnemy = (byte) armEnemyId;
            }

        } else if (commandName.equals("addMissionEvaluate")) {
            int min = data.readInt();
            int max = data.readInt();
            int idx = data.readInt();
            Mission mission = findMission(idx);
            if (mission != null) {
                mission.evalA = (byte) min;
                mission.evalB = (byte) max;
            }

        } else if (commandName.equals("getMissionName")) {
            int missionId = data.readInt();
            Mission mission = findMission(missionId);
            if (mission != null) {
                String title = mission.title;
                // Mode 2 makes the calling dialog show the mission title as its text. The dialog
                // text is left unchanged when the mission id is unknown.
                data.dialog.mode = 2;
                data.dialog.text = title;
            }

        } else if (commandName.equals("setMissionScript")) {
            String script = data.readString();
            int missionId = data.readInt();
            Mission mission = findMission(missionId);
            if (mission != null) {
                mission.script = script;
            }

        } else if (commandName.equals("setMissionNpc")) {
            int npcId = data.readInt();
            int missionId = data.readInt();
            Mission mission = findMission(missionId);
            if (mission != null) {
                // Any previously linked NPC loses its pursuit marker before the link moves to the
                // new NPC id.
                RouteSprite prevNpc = (RouteSprite) findByType(mission.npc, npcs);
                if (prevNpc != null) {
                    prevNpc.setPursuitAnim(null);
                }

                mission.npc = (byte) npcId;
            }

        } else if (commandName.equals("addMissionNpc")) {
            int x = data.readInt();
            int y = data.readInt();
            // A negative x is a signal to unlink the NPC whose id is given in y, rather than a
            // position. Note that y and x are passed to setMissionNpc in swapped order.
            if (x >= 0) {
                setMissionNpc((short) y, (short) x);
            } else {
                RouteSprite npc = (RouteSprite) findByType(y, npcs);
                if (npc != null) {
                    npc.setPursuitAnim(null);
                }

                removeMissionNpc(y);
            }

        } else if (commandName.equals("addPlayerAttribute")) {
            int bonusPoints = data.readInt();
            // The value is narrowed to a short before it is added, so inputs outside the short
            // range wrap around.
            player.bonusPoints += (short) bonusPoints;
        } else if (commandName.equals("addFire")) {
            String hexData = data.readString();
            data.readInt();
            data.readInt();
            // Each two-character pair is a decimal value; a "+" pair gets a random one
            this.fireData = new byte[hexData.length() / 2];
            // The loop steps two characters at a time, so an odd-length string makes the final
            // substring throw. A "+" pair produces a random value from 21 to 45.
            for (int i2 = 0; i2 < hexData.length(); i2 += 2) {
                if (hexData.substring(i2, i2 + 1).equals("+")) {
                    this.fireData[i2 / 2] = (byte) (Db.randomBetween(2, 4) * 10 + Db.randomBetween(1, 5));
                } else {
                    this.fireData[i2 / 2] = (byte) Integer.parseInt(hexData.substring(i2, i2 + 2));
                }
            }
            this.fireIndex = 0;
            // The fire sequence restarts from its first entry after a delay of 10.
            attackTimer = 10;
        } else if (commandName.equals("setIsSave")) {
            Hud.saveEnabled = data.readBoolean();
        } else if (commandName.equals("getIsSave")) {
            data.writeBoolean(Hud.saveEnabled);
        } else if (commandName.equals("setCamera")) {
            int right = data.readInt();
            int bottom = data.readInt();
            int left = data.readInt();
            int top = data.readInt();
            // The arguments are tile indices. A tile value of 20 becomes pixel limit 320.
            boundsBottom = (short) (right << 4);
            boundsRight = (short) (bottom << 4);
            boundsTop = (short) (left << 4);
            boundsLeft = (short) (top << 4);
        } else if (commandName.equals("setShowAreaNoBlack")) {
            // This variant applies the same show area as setShowArea but sets letterbox to false
            // instead of true.
            letterbox = false;
            applyShowArea(data);
        } else if (commandName.equals("setShowArea")) {
            letterbox = true;
            applyShowArea(data);
        } else if (commandName.equals("backShowArea")) {
            letterbox = false;
            areaX = camera.height;
            areaY = camera.width;
            // This restores the limits to the full view extent that setOldCamera also uses, and
            // clears the area set by setShowArea.
            areaOffsetY = areaOffsetX = 0;
            boundsBottom = camera.height;
            boundsRight = camera.width;
            boundsTop = 0;
            boundsLeft = 0;
        } else if (commandName.equals("setCanAttack")) {
            running = data.readBoolean();
        } else if (commandName.equals("searchWay")) {
            int heading = data.readInt();
            int targetY = data.readInt();
            int targetX = data.readInt();
            int targetId = data.readInt();
            RouteSprite walker;
            // Target id 0 selects the player. Any other id is looked up among the NPCs.
            if (targetId == 0) {
                walker = player;
            } else {
                walker = (RouteSprite) findByType(targetId, npcs);
            }

            if (walker != null) {
                walker.chasing = true;
                walker.setTarget(targetX, targetY);
                walker.state = 40;
                walker.savedDirection = (byte) heading;
                // The script waits on this buffer until the walker reaches its target.
                // activeCaller keeps the reference so the wait can later be released.
                data.finished = false;
                activeCaller = data;
            }
        } else if (commandName.equals("setNpcLayout")) {
            int layout = data.readInt();
            int id = data.readInt();
            // Id 0 addresses the player here as well, matching searchWay.
            if (id == 0) {
                player.useFixedY = true;
                player.fixedY = (short) layout;
            } else {
                RouteSprite npc = (RouteSprite) findByType(id, npcs);
                if (npc != null) {
                    npc.useFixedY = true;
                    npc.fixedY = (short) layout;
                }

            }
        } else if (commandName.equals("resetNpcLayout")) {
            int id = data.readInt();
            if (id == 0) {
                player.useFixedY = false;
            } else {
                RouteSprite npc = (RouteSprite) findByType(id, npcs);
                if (npc != null) {
                    npc.useFixedY = false;
                }

            }
        } else if (commandName.equals("setNpcCollision")) {
            // The values are read in the order height, width, id.
            int h = data.readInt();
            int w = data.readInt();
            int id = data.readInt();
            RouteSprite npc = (RouteSprite) findByType(id, npcs);
            if (npc != null) {
                npc.width = (short) w;
                npc.height = (short) h;
            }

        } else if (commandName.equals("setMultiple")) {
            Enemy.multiple = (byte) data.readInt();
        } else {
            this.runCommand(data, commandName);
        }
    }

    private static void applyShowArea(DataBuffer data) {
        // All four values are tile indices converted to pixels, 16 per tile.
        areaX = (short) (data.readInt() << 4);
        areaY = (short) (data.readInt() << 4);
        areaOffsetX = (short) (data.readInt() << 4);
        areaOffsetY = (short) (data.readInt() << 4);
        // h2 and w2 are the screen space left over once the area is placed. When the area fits on
        // screen, half of the leftover is added on each side so the area is centred. For example,
        // a canvas width of 240 with an area span of 160 leaves w2 of 80, which widens each side
        // by 40. When the area is as large as the screen or larger, its own limits are used
        // unchanged.
        int h2 = GameCanvas.screenWidth - (areaY - areaOffsetY);
        int w2 = GameCanvas.screenHeight - (areaX - areaOffsetX);
        boundsBottom = (short) (w2 <= 0 ? (int) areaX : areaX + w2 / 2);
        boundsTop = (short) (w2 <= 0 ? (int) areaOffsetX : areaOffsetX - w2 / 2);
        boundsRight = (short) (h2 <= 0 ? (int) areaY : areaY + h2 / 2);
        boundsLeft = (short) (h2 <= 0 ? (int) areaOffsetY : areaOffsetY - h2 / 2);
        // The view is re-centred on the player only after all four limits are set, so the clamp
        // uses the new area.
        centerViewOnPlayer();
    }

    /**
     * Dispatches one script command by name. Each branch reads its arguments in a fixed order, and
     * that order must match how the script stores them: swapping two reads shifts every later
     * value. The getters answer by writing into the same buffer. Unknown names fall through and do
     * nothing.
     */
    private void runCommand(DataBuffer dataBuffer, String s) {
        if (s.equals("addBldg")) {
            int sortY = dataBuffer.readInt();
            int extra = dataBuffer.readInt();
            int y = dataBuffer.readInt();
            int x = dataBuffer.readInt();
            String name = dataBuffer.readString();
            String imageFile = dataBuffer.readString();
            String spriteFile = dataBuffer.readString();
            int id = dataBuffer.readInt();
            int kind = dataBuffer.readInt();
            addNpc(kind, id, spriteFile, imageFile, name, x, y, extra, sortY);
        } else if (s.equals("setPlayerActionBack")) {
            player.sprite.actionBack = dataBuffer.readBoolean();
        } else if (s.equals("setPlayerNextAction")) {
            player.nextAction = (byte) dataBuffer.readInt();
        } else if (s.equals("isMinusMp")) {
            chargeMp = dataBuffer.readBoolean();
        } else if (s.equals("setBldgTarget")) {
            boolean flag = dataBuffer.readBoolean();
            int dir = dataBuffer.readInt();
            int height = dataBuffer.readInt();
            int width = dataBuffer.readInt();
            int id = dataBuffer.readInt();
            MapObject obj = (MapObject) findByType(id, effectList);
            if (obj != null) {
                obj.type = MapObject.KIND_TARGET;
                obj.width = (short) width;
                obj.height = (short) height;
                obj.dirX = (byte) dir;
                obj.dirY = (byte) dir;
                // When the flag is false, the lock on the calling script is cleared.
                if (!flag) {
                    dataBuffer.finished = false;
                    activeCaller = dataBuffer;
                }
            }
        } else if (s.equals("getBldgX")) {
            int id = dataBuffer.readInt();
            MapObject obj = (MapObject) findByType(id, effectList);
            if (obj != null) {
                dataBuffer.writeInt(obj.x);
            }
        } else if (s.equals("getBldgY")) {
            int id = dataBuffer.readInt();
            MapObject obj = (MapObject) findByType(id, effectList);
            if (obj != null) {
                dataBuffer.writeInt(obj.y);
            }
        } else if (s.equals("setHaveStar")) {
            raining = dataBuffer.readBoolean();
        } else if (s.equals("removeEnemy")) {
            int id = dataBuffer.readInt();
            Entity entity = findByType(id, enemies);
            if (entity != null) {
                Enemy enemy = (Enemy) entity;
                // kind 3 enemies release their sprite frames when removed
                if (enemy.aiType == 3) {
                    SpriteLoader.unloadResource(entity.sprite.imageId);
                }
                enemies.removeElement(entity);
                busy = true;
            }
        } else if (s.equals("addFireArea")) {
            int sortY = dataBuffer.readInt();
            int extra = dataBuffer.readInt();
            int bottom = dataBuffer.readInt();
            int right = dataBuffer.readInt();
            int top = dataBuffer.readInt();
            int left = dataBuffer.readInt();
            String imageFile = dataBuffer.readString();
            String spriteFile = dataBuffer.readString();
            int id = dataBuffer.readInt();
            // The rectangle bounds are inclusive, so left 2 and right 4 give 3 columns. If right
            // is less than left, the count is zero or negative and no tile is added.
            int cols = right + 1 - left;
            int rows = bottom + 1 - top;
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    // Tile to pixel: '+' binds tighter than '<<', so this is (left + col) * 16 +
                    // 8, the centre of the tile column. For example, left 2 and col 1 give 56.
                    int x = (left + col << 4) + 8;
                    // This is (top + row + 1) * 16, the bottom edge of the tile. For example, top
                    // 2 and row 0 give 48.
                    int y = top + row + 1 << 4;
                    int depth = sortY;
                    // -1 sorts each tile by its own y
                    if (sortY == -1) {
                        depth = y;
                    }
                    addNpc(MapObject.KIND_FIRE, id, spriteFile, imageFile, "", x, y, extra, depth);
                }

            }

        } else if (s.equals("setRepetitionSite")) {
            int count = dataBuffer.readInt();
            for (int i = 0; i < count; i++) {
                int first = dataBuffer.readInt();
                // Each site is stored as three decimal strings in a row, so the list length is
                // always a multiple of three.
                repetitionSites.addElement((new StringBuffer()).append("").append(first).toString());
                int second = dataBuffer.readInt();
                repetitionSites.addElement((new StringBuffer()).append("").append(second).toString());
                int third = dataBuffer.readInt();
                repetitionSites.addElement((new StringBuffer()).append("").append(third).toString());
            }

        } else if (s.equals("setRepetitionId")) {
            int count = dataBuffer.readInt();
            buffer = new byte[count];
            // The buffer is filled from the last index down, so the first value read lands at the
            // end. For example, count 3 reads into indices 2, 1, 0.
            for (int i = count - 1; i >= 0; i--) {
                int value = dataBuffer.readInt();
                buffer[i] = (byte) value;
            }

        } else if (s.equals("setRepetition")) {
            repetitionFrame = 0;
            paintFlag = true;
            String name = dataBuffer.readString();
            mapWidth = (short) dataBuffer.readInt();
            repetitionCount = (byte) dataBuffer.readInt();
            archiveName = name;
            overlayEffect = SpriteLoader.loadSprite("/djs.sprite", "djs");
        } else if (s.equals("getRepetitionWin")) {
            dataBuffer.writeBoolean(gameOver);
        } else if (s.equals("longAttackRect")) {
            difficultyLevel = (short) dataBuffer.readInt();
            iconY = (short) dataBuffer.readInt();
            cooldown = (short) dataBuffer.readInt();
            iconTimer = 0;
        } else if (s.equals("closeLongRect")) {
            iconTimer = -1;
        } else if (s.equals("mapToning")) {
            difficulty = (byte) dataBuffer.readInt();
        } else if (s.equals("addBossBox")) {
            int y = dataBuffer.readInt();
            int x = dataBuffer.readInt();
            String imageFile = dataBuffer.readString();
            String spriteFile = dataBuffer.readString();
            int id = dataBuffer.readInt();
            MapObject obj = new MapObject(this, id);
            obj.setPosition(x, y);
            obj.type = MapObject.KIND_FIXED;
            obj.sprite = SpriteLoader.loadSprite(spriteFile, imageFile);
            short[] sizes = obj.sprite.getSize();
            obj.width = sizes[2];
            obj.height = sizes[3];
            obj.state = 1;
            addMonster(obj);
        } else if (s.equals("addBossMoney")) {
            // The amount is read only to consume the argument.
            dataBuffer.readInt();
        } else if (s.equals("addBossPhysic")) {
            int count = dataBuffer.readInt();
            bossPhysicIds = new short[count];
            bossPhysicFlags = new byte[count];
            for (int i = 0; i < count; i++) {
                int id = dataBuffer.readInt();
                bossPhysicIds[i] = (short) id;
                int flag = dataBuffer.readInt();
                bossPhysicFlags[i] = (byte) flag;
            }

        } else if (s.equals("addBossWeapon")) {
            int count = dataBuffer.readInt();
            bossWeaponFlags = new byte[count];
            bossWeaponIds = new short[count];
            for (int i = 0; i < count; i++) {
                int id = dataBuffer.readInt();
                bossWeaponIds[i] = (short) id;
                int flag = dataBuffer.readInt();
                bossWeaponFlags[i] = (byte) flag;
            }

        } else if (s.equals("addBossRecovery")) {
            int count = dataBuffer.readInt();
            bossRecoveryFlags = new byte[count];
            bossRecoveryIds = new short[count];
            for (int i = 0; i < count; i++) {
                int id = dataBuffer.readInt();
                bossRecoveryIds[i] = (short) id;
                int flag = dataBuffer.readInt();
                bossRecoveryFlags[i] = (byte) flag;
            }

        } else if (s.equals("setBldgAction")) {
            int state = dataBuffer.readInt();
            int action = dataBuffer.readInt();
            int id = dataBuffer.readInt();
            MapObject obj = (MapObject) findByType(id, effectList);
            if (obj != null) {
                obj.setAction(action);
                obj.state = (byte) state;
            }
        } else if (s.equals("setNpcNextAction")) {
            int action = dataBuffer.readInt();
            int id = dataBuffer.readInt();
            RouteSprite npc = (RouteSprite) findByType(id, npcs);
            if (npc != null) {
                npc.pendingAction = (byte) action;
            }
        } else if (s.equals("setMissionEnemy")) {
            int level = dataBuffer.readInt();
            int spawnId = dataBuffer.readInt();
            int count = enemies.size();
            // Every enemy sharing this spawnId is updated, not just the first one.
            for (int i = count - 1; i >= 0; i--) {
                Enemy enemy = (Enemy) enemies.elementAt(i);
                if (enemy.spawnId == spawnId) {
                    enemy.setLevel(level);
                }
            }

        } else if (s.equals("setRevivalEnemy")) {
            int group = dataBuffer.readInt();
            int spawnId = dataBuffer.readInt();
            int count = enemies.size();
            for (int i = count - 1; i >= 0; i--) {
                Enemy enemy = (Enemy) enemies.elementAt(i);
                if (enemy.spawnId == spawnId) {
                    enemy.group = (byte) group;
                }
            }

        } else if (s.equals("removeBldg")) {
            int id = dataBuffer.readInt();
            int count = effectList.size();
            // The list is walked from the end, so every building with this id is visited even if
            // removeNpc drops elements along the way.
            for (int i = count - 1; i >= 0; i--) {
                MapObject obj = (MapObject) effectList.elementAt(i);
                if (obj.id == id) {
                    removeNpc(obj);
                }
            }

        } else if (s.equals("addNpcEffect")) {
            int effect = dataBuffer.readInt();
            int id = dataBuffer.readInt();
            RouteSprite target;
            // Id 0 targets the player instead of an NPC.
            if (id == 0) {
                target = player;
            } else {
                target = (RouteSprite) findByType(id, npcs);
            }
            if (target != null) {
                spawnEffect(0, 12, target, effect);
            }
        } else if (s.equals("setNpcCue")) {
            boolean clear = dataBuffer.readBoolean();
            int action = dataBuffer.readInt();
            int id = dataBuffer.readInt();
            RouteSprite npc = (RouteSprite) findByType(id, npcs);
            if (npc != null) {
                if (clear) {
                    npc.setPursuitAnim(null);
                } else {
                    npc.setPursuitAnim(SpriteLoader.loadSprite(
                            "/tanhao.sprite", "/tanhao.png"));
                    npc.setAction(action);
                }
            }
        } else if (s.equals("toMapCue")) {
            String cue = dataBuffer.readString();
            addSimpleLabel(cue);
        } else if (s.equals("toPropMenu")) {
            GameCanvas.clearMenus();
            Hud.menuOpen = true;
        } else if (s.equals("toGameMenu")) {
            GameCanvas.clearMenus();
        } else if (s.equals("removeMenu")) {
            GameCanvas.pushMenu(GameCanvas.menu);
            GameCanvas.menu.close();
        } else if (s.equals("isTeach")) {
            GameCanvas.teachFlag = dataBuffer.readBoolean();
        } else if (s.equals("setWorldMapKey")) {
            int key = dataBuffer.readInt();
            KeyMap.pressed = 1;
            // keyInput is set only around this synthetic press, so the screen sees it as injected
            // input.
            GameCanvas.keyInput = true;
            GameCanvas.getScreen().keyPressed(KeyMap.keyCodes[key]);
            GameCanvas.keyInput = false;
            GameCanvas.world.refresh();
        } else if (s.equals("setMenuKey")) {
            int key = dataBuffer.readInt();
            KeyMap.pressed = 1;
            GameCanvas.keyInput = true;
            GameCanvas.getScreen().keyPressed(KeyMap.keyCodes[key]);
            GameCanvas.keyInput = false;
            GameCanvas.menu.show();
        } else if (s.equals("setUserIsKepress")) {
            GameCanvas.keyInput = dataBuffer.readBoolean();
        } else if (s.equals("setTeachKey")) {
            if (annotations == null) annotations = new Vector();
            // The current control state is saved in prevControl before control is forced on.
            prevControl = actionPending;
            actionPending = true;
            controlFlag = 1;
            enterMap(player, null, false);
            deferred = dataBuffer.readBoolean();
            // Only key "5" queues a code. Any other key string is read and ignored.
            int count = dataBuffer.readInt();
            for (int i = 0; i < count; i++) {
                String key = dataBuffer.readString();

                if (key.equals("5")) {
                    annotations.addElement(new Integer(131136));
                }
            }

            lastReader = dataBuffer;
            // Clears the lock on the calling script's buffer, which is kept in lastReader.
            dataBuffer.finished = false;
        } else if (s.equals("setBlackScreen")) {
            blackScreenR = (byte) dataBuffer.readInt();
            blackScreenBrightness = (short) dataBuffer.readInt();
            // Brightness is scaled from a 320-pixel reference height to the real screen height.
            // For example, 100 on a 480-high screen gives 150.
            blackScreenBrightness = (short) ((blackScreenBrightness * GameCanvas.screenHeight) / 320);
            boolean on = dataBuffer.readBoolean();
            if (on) {
                blackScreenOn = true;
                blackScreenTimer = 0;
            } else {
                blackScreenOn = false;
            }
            bossAlive = false;
            blackScreenFade = dataBuffer.readBoolean();
            activeCaller = dataBuffer;
            GameCanvas.resetView();
            dataBuffer.finished = false;
        } else if (s.equals("playFlash")) {
            flashPlaying = true;
            // The flash ends at an absolute frame, counted from the current frame count.
            flashEndFrame = frameTick + dataBuffer.readInt();
            String color = dataBuffer.readString();
            // The colour is parsed as hexadecimal. A non-hex string throws NumberFormatException.
            flashColor = Integer.parseInt(color, 16);
        } else if (s.equals("playSkill")) {
            // playSkill has no effect in this scene
        } else if (s.equals("enemyPlaySkill")) {
            // The skill value is consumed. The command only logs a missing id.
            dataBuffer.readInt();
            int id = dataBuffer.readInt();
            Enemy enemy = (Enemy) findByType(id, enemies);
            if (enemy == null)
                GameCanvas.log((new StringBuffer()).append("enemyVector id null:").append(id)
                        .toString());
        } else if (s.equals("setEnemyAi")) {
            int ai = dataBuffer.readInt();
            int count = enemies.size();
            for (int i = count - 1; i >= 0; i--) {
                ((Enemy) enemies.elementAt(i)).behavior = (byte) ai;
            }

        } else if (s.equals("npcPlaySkill")) {
            dataBuffer.readInt();
            int id = dataBuffer.readInt();
            RouteSprite npc = (RouteSprite) findByType(id, npcs);
            if (npc == null)
                GameCanvas.log((new StringBuffer()).append("normalNpcVector id null:").append(id)
                        .toString());
        } else if (s.equals("drawPlaerState")) {
            drawPlayerState = dataBuffer.readBoolean();
        } else if (s.equals("addBox")) {
            int row = dataBuffer.readInt();
            int col = dataBuffer.readInt();
            String name = dataBuffer.readString();
            int kind = dataBuffer.readInt();
            int id = dataBuffer.readInt();
            // The box label comes from LabelStore. State 0 shows the box in mode 0, state 1 shows it
            // in mode 1, and any other value adds nothing.
            int boxState = LabelStore.getBoxLabel(id);
            // state 2: the box has already been removed
            if (boxState == 2) {
                return;
            }
            MapObject obj = new MapObject(this, id);
            obj.setPosition((col << 4) + 8, (row + 1) << 4);
            obj.type = (byte) kind;
            obj.sprite = SpriteLoader.loadSprite(MapObject.SPRITE_FILES[kind], MapObject.SPRITE_PACKS[kind]);
            obj.scriptName = name;
            obj.width = 20;
            obj.height = 10;
            if (boxState == 0) {
                obj.setAction(0);
                addMonster(obj);
            } else if (boxState == 1) {
                obj.setAction(1);
                addMonster(obj);
            }
        } else if (s.equals("openBox")) {
            int state = dataBuffer.readInt();
            int id = dataBuffer.readInt();
            // The state is written to LabelStore before the object is looked up, so it is stored
            // even when no matching box is on the map.
            LabelStore.openBox(id, state);
            MapObject obj = (MapObject) findByType(id, effectList);
            if (obj != null) {
                if (state == 1) {
                    obj.setAction(1);
                } else if (state == 2) {
                    removeNpc(obj);
                }
            } else {
                GameCanvas.log((new StringBuffer()).append("openBox :").append(id).append("\u6ca1\u6709\u627e\u5230")
                        .toString());
            }
        } else if (s.equals("setMapView")) {
            int row = dataBuffer.readInt();
            int col = dataBuffer.readInt();
            shakeX = (short) col;
            cameraY = (short) row;
            phase = 1;
            // The second argument differs from setToView: here it is true and the offset is not
            // set directly.
            setCurrentScene(dataBuffer, true);
        } else if (s.equals("setToView")) {
            int row = dataBuffer.readInt();
            int col = dataBuffer.readInt();
            shakeX = (short) col;
            cameraY = (short) row;
            // This centres the view on the tile centre. For example, col 10 on a 240-wide screen
            // gives 168 - 120 = 48. The result is then clamped so the view stays inside the map.
            int viewX = 16 * shakeX + 8 - GameCanvas.screenWidth / 2;
            int viewY = 16 * cameraY + 8 - GameCanvas.screenHeight / 2;
            viewX = Math.max(viewX, 0);
            viewY = Math.max(viewY, 0);
            viewX = Math.min(viewX, (camera.getColumns() << 4) - GameCanvas.screenWidth);
            viewY = Math.min(viewY, (camera.getRows() << 4) - GameCanvas.screenHeight);
            camera.setView(viewX, viewY);
            phase = 1;
            setCurrentScene(dataBuffer, false);
        } else if (s.equals("addNpc")) {
            int dir = dataBuffer.readInt();
            int row = dataBuffer.readInt();
            int col = dataBuffer.readInt();
            String label = dataBuffer.readString();
            String imageFile = dataBuffer.readString();
            String spriteFile = dataBuffer.readString();
            int id = dataBuffer.readInt();
            int y = row + 1 << 4;
            int x = (col << 4) + 8;
            RouteSprite npc = new RouteSprite(this);
            npc.id = (short) id;
            npc.offsetX = (short) x;
            npc.offsetY = (short) y;
            npc.setPosition(npc.offsetX, npc.offsetY);
            npc.label = label;
            npc.sprite = SpriteLoader.loadAnimation(spriteFile, imageFile, false);
            npc.direction = (byte) dir;
            npc.width = 20;
            npc.height = 10;
            npc.setStandAnim(true);
            addActor(npc);
        } else if (s.equals("addEnemy")) {
            boolean flag = dataBuffer.readBoolean();
            int first = dataBuffer.readInt();
            int second = dataBuffer.readInt();
            int third = dataBuffer.readInt();
            int fourth = dataBuffer.readInt();
            int fifth = dataBuffer.readInt();
            addSprite(fifth, fourth, third, second, first, flag);
        } else if (s.equals("getBoxId")) {
            dataBuffer.writeInt(boxId);
        } else if (s.equals("getNpcId")) {
            dataBuffer.writeInt(npcId);
        } else if (s.equals("setViewToEnemy")) {
            boolean flag = dataBuffer.readBoolean();
            int id = dataBuffer.readInt();
            Entity target = findByType(id, enemies);
            if (target == null) {
                GameCanvas.log((new StringBuffer()).append("setViewToNpc id \u9519\u8bef\uff1a").append(id)
                        .toString());
                return;
            }
            enterMap(target, dataBuffer, flag);
        } else if (s.equals("setViewToNpc")) {
            boolean flag = dataBuffer.readBoolean();
            int id = dataBuffer.readInt();
            Entity target = findByType(id, npcs);
            if (target == null) {
                GameCanvas.log(new StringBuffer().append("setViewToNpc id \u9519\u8bef\uff1a").append(id)
                        .toString());
                return;
            }
            enterMap(target, dataBuffer, flag);
        } else if (s.equals("setViewToPlayer")) {
            boolean flag = dataBuffer.readBoolean();
            enterMap(player, dataBuffer, flag);
        } else if (s.equals("setViewToGrid")) {
            int row = dataBuffer.readInt();
            int col = dataBuffer.readInt();
            shakeX = (short) col;
            cameraY = (short) row;
            phase = 1;
            setCurrentScene(dataBuffer, true);
        } else {
            if (s.equals("setCameraSpeed")) {
                int speed = dataBuffer.readInt();
                cameraSpeed = (byte) speed;
                return;
            }
            if (s.equals("setNpcAction")) {
                int id = dataBuffer.readInt();
                RouteSprite npc = (RouteSprite) findByType(id, npcs);
                if (npc == null) {
                    GameCanvas.log(new StringBuffer().append("setNpcAction wrong:").append(id)
                            .toString());
                    return;
                }
                npc.handleScript(dataBuffer, "setAction");
                npc.state = 0;
            } else if (s.equals("setNpcCartoon")) {
                int value = dataBuffer.readInt();
                int cartoon = dataBuffer.readInt();
                int id = dataBuffer.readInt();
                RouteSprite npc = (RouteSprite) findByType(
                        id, npcs);
                if (npc == null) {
                    GameCanvas.log(new StringBuffer().append("setNpcCartoon wrong:").append(id)
                            .toString());
                    return;
                }
                npc.setCartoon(cartoon, value);
            } else if (s.equals("setEnemyCartoon")) {
                int value = dataBuffer.readInt();
                int cartoon = dataBuffer.readInt();
                int id = dataBuffer.readInt();
                Enemy enemy = findSpriteById(id);
                if (enemy == null) {
                    GameCanvas.log(new StringBuffer().append("setEnemyCartoon wrong:").append(id)
                            .toString());
                    return;
                }
                enemy.setCartoon(cartoon, value);
            } else if (s.equals("setEnemyDir")) {
                int dir = dataBuffer.readInt();
                int id = dataBuffer.readInt();
                Enemy enemy = findSpriteById(id);
                if (enemy == null) {
                    GameCanvas.log(new StringBuffer().append("setNpcDir wrong:").append(id)
                            .toString());
                    return;
                }
                enemy.direction = (byte) dir;
                enemy.setStandAnim(true);
            } else if (s.equals("setNpcFlash")) {
                int id = dataBuffer.readInt();
                RouteSprite npc = (RouteSprite) findByType(id, npcs);
                if (npc == null) {
                    GameCanvas.log(new StringBuffer().append("setNpcAction wrong:").append(id)
                            .toString());
                    return;
                }
                npc.blinkPersistent = dataBuffer.readBoolean();
                npc.blinkLimit = (byte) dataBuffer.readInt();
                npc.blinkCount = 0;
                npc.blinking = dataBuffer.readBoolean();
                npc.shadowAnim = null;
            } else if (s.equals("linkPlayer_npc")) {
                int dir = dataBuffer.readInt();
                int id = dataBuffer.readInt();
                RouteSprite npc = (RouteSprite) findByType(id, npcs);
                if (npc != null) {
                    npc.routing = true;
                    player.direction = (byte) dir;
                    player.setStandAnim(true);
                }
            } else if (s.equals("setNpcRoute")) {
                int id = dataBuffer.readInt();
                RouteSprite npc = (RouteSprite) findByType(
                        id, npcs);
                if (npc == null) {
                    GameCanvas.log(new StringBuffer().append("setNpcRoute wrong:").append(id)
                            .toString());
                    return;
                }
                npc.handleScript(dataBuffer, "setRoute");
            } else if (s.equals("addNpcSaunter")) {
                int count = dataBuffer.readInt();
                byte[] steps = new byte[count];
                for (int i = 0; i < count; i++) {
                    int step = dataBuffer.readInt();
                    steps[i] = (byte) step;
                }

                int value = dataBuffer.readInt();
                String route = dataBuffer.readString();
                int id = dataBuffer.readInt();
                RouteSprite npc = (RouteSprite) findByType(id,
                        npcs);
                if (npc == null) {
                    GameCanvas.log(new StringBuffer().append("setNpcSaunter wrong:").append(id)
                            .toString());
                    return;
                }
                npc.addRoute(route, value, steps);
            } else if (s.equals("setEnemyAction")) {
                int id = dataBuffer.readInt();
                Enemy enemy = (Enemy) findByType(id, enemies);
                if (enemy == null) {
                    GameCanvas.log(new StringBuffer().append("setEnemyAction wrong:").append(id)
                            .toString());
                    return;
                }
                enemy.handleScript(dataBuffer, "setAction");
                enemy.state = 0;
            } else if (s.equals("setEnemyRoute")) {
                int id = dataBuffer.readInt();
                Enemy enemy = findSpriteById(id);
                if (enemy == null) {
                    GameCanvas.log(new StringBuffer().append("setEnemyRoute wrong:").append(id)
                            .toString());
                    return;
                }
                enemy.handleScript(dataBuffer, "setRoute");
            } else if (s.equals("setEnemySpeed")) {
                int id = dataBuffer.readInt();
                Enemy enemy = findSpriteById(id);
                if (enemy == null) {
                    GameCanvas.log(new StringBuffer().append("setNpcSpeed id wrong:").append(id)
                            .toString());
                    return;
                }
                enemy.handleScript(dataBuffer, "setSpeed");
            } else {
                if (s.equals("addEnemyEffect")) {
                    int effect = dataBuffer.readInt();
                    int id = dataBuffer.readInt();
                    Enemy enemy = findSpriteById(id);
                    if (enemy != null) {
                        spawnEffect(0, 12, enemy, effect);
                    }
                    return;
                }
                if (s.equals("setEnemyFlash")) {
                    int id = dataBuffer.readInt();
                    Enemy enemy = findSpriteById(id);
                    if (enemy != null) {
                        enemy.blinkPersistent = dataBuffer.readBoolean();
                        enemy.blinkLimit = (byte) dataBuffer.readInt();
                        enemy.blinkCount = 0;
                        enemy.blinking = dataBuffer.readBoolean();
                    }
                } else if (s.equals("setControl")) {
                    boolean flag = dataBuffer.readBoolean();
                    if (flag) {
                        actionPending = true;
                        controlFlag = 1;
                        enterMap(player, dataBuffer, false);
                    } else {
                        actionPending = false;
                        player.setStandAnim(false);
                    }
                } else if (s.equals("loadMap")) {
                    String mapFile = dataBuffer.readString();
                    currentMapFile = mapFile;
                    switchScene(0);
                    sceneState = 1;
                    MusicPlayer.loading = true;
                    if (GameCanvas.hasMenu(GameCanvas.menu)) GameCanvas.menu.close();
                    GameCanvas.resetWorld();
                    GameCanvas.setWorld(this);
                    activeCaller = dataBuffer;

                    // Clears the lock on the calling script's buffer once the world has been
                    // reset.
                    if (activeCaller != null) {
                        activeCaller.finished = false;
                    }
                } else if (s.equals("setPlayerTo")) {
                    boolean keepView = dataBuffer.readBoolean();
                    int row = dataBuffer.readInt();
                    int col = dataBuffer.readInt();
                    player.setPosition((col << 4) + 8, row + 1 << 4);
                    if (!keepView) centerViewOnPlayer();
                } else if (s.equals("setPlayerSite")) {
                    int y = dataBuffer.readInt();
                    int x = dataBuffer.readInt();
                    player.setPosition(x, y);
                    centerViewOnPlayer();
                } else if (s.equals("setNpcSite")) {
                    int row = dataBuffer.readInt();
                    int col = dataBuffer.readInt();
                    int id = dataBuffer.readInt();
                    RouteSprite npc = (RouteSprite) findByType(id, npcs);
                    if (npc != null) {
                        npc.setPosition((col << 4) + 8,
                                row + 1 << 4);
                    }
                } else if (s.equals("setEnemySite")) {
                    int row = dataBuffer.readInt();
                    int col = dataBuffer.readInt();
                    int spawnId = dataBuffer.readInt();
                    Enemy enemy = null;
                    int count = enemies.size();
                    // Only the last enemy in the list with this spawnId is moved.
                    for (int i = count - 1; i >= 0; i--) {
                        Enemy candidate = (Enemy) enemies.elementAt(i);
                        if (candidate.spawnId == spawnId) {
                            enemy = candidate;
                            break;
                        }
                    }

                    if (enemy == null) {
                        GameCanvas.log(new StringBuffer().append("setEnemyCartoon wrong:").append(spawnId)
                                .toString());
                        return;
                    }
                    enemy.setPosition((col << 4) + 8,
                            row + 1 << 4);
                } else if (s.equals("setNpcAlive")) {
                    boolean alive = dataBuffer.readBoolean();
                    int id = dataBuffer.readInt();
                    RouteSprite npc = (RouteSprite) findByType(id, npcs);
                    if (npc != null) {
                        npc.visible = alive;
                    }
                } else if (s.equals("getPlayerMapX")) {
                    // Pixel position divided by 16 gives the tile index, truncated toward zero.
                    dataBuffer.writeInt(player.x / 16);
                } else if (s.equals("getPlayerMapY")) {
                    dataBuffer.writeInt(player.y / 16);
                } else if (s.equals("getPlayerX")) {
                    dataBuffer.writeInt(player.x);
                } else if (s.equals("getPlayerY")) {
                    dataBuffer.writeInt(player.y);
                } else if (s.equals("setPlayerAction")) {
                    int action = dataBuffer.readInt();
                    player.setAction(action);
                    player.state = 0;
                } else if (s.equals("setPlayerAlive")) {
                    player.visible = dataBuffer.readBoolean();
                } else if (s.equals("setPlayerRoute")) {
                    // Player control is turned off while the scripted route runs. The previous
                    // state is kept in prevControl.
                    prevControl = actionPending;
                    actionPending = false;
                    player.handleScript(dataBuffer, "setRoute");
                } else if (s.equals("setNpcLook")) {
                    int look = dataBuffer.readInt();
                    int id = dataBuffer.readInt();
                    setAuLook(id, look);
                } else if (s.equals("closeNpcLook")) {
                    int id = dataBuffer.readInt();
                    RouteSprite npc = (RouteSprite) findByType(id, npcs);
                    if (npc == null) {
                        GameCanvas.log(new StringBuffer().append("closeNpcLook id wrong:").append(id)
                                .toString());
                        return;
                    }
                    npc.setAnimation(null);
                } else if (s.equals("setEnemyLook")) {
                    int look = dataBuffer.readInt();
                    int id = dataBuffer.readInt();
                    setSpriteLook(id, look);
                } else if (s.equals("closeEnemyLook")) {
                    int spawnId = dataBuffer.readInt();
                    Enemy enemy = null;
                    int count = enemies.size();
                    for (int i = count - 1; i >= 0; i--) {
                        Enemy candidate = (Enemy) enemies.elementAt(i);
                        if (candidate.spawnId == spawnId) {
                            enemy = candidate;
                            break;
                        }
                    }

                    if (enemy != null) {
                        enemy.setAnimation(null);
                    }
                } else if (s.equals("isHaveEnemy")) {
                    int spawnId = dataBuffer.readInt();
                    int count = enemies.size();
                    for (int i = count - 1; i >= 0; i--) {
                        Enemy enemy = (Enemy) enemies.elementAt(i);
                        if (enemy.spawnId == spawnId) {
                            dataBuffer.writeBoolean(true);
                            return;
                        }
                    }

                    dataBuffer.writeBoolean(false);
                } else if (s.equals("setPlayerLook")) {
                    int look = dataBuffer.readInt();
                    // Look target 0 is the player.
                    setAuLook(0, look);
                } else if (s.equals("closePlayerLook")) {
                    if (player != null) player.setAnimation(null);
                } else if (s.equals("addScriptTile")) {
                    int row = dataBuffer.readInt();
                    int col = dataBuffer.readInt();
                    String script = dataBuffer.readString();
                    addMarker(script, col, row, "main");
                } else if (s.equals("addMoreScript")) {
                    int bottom = dataBuffer.readInt();
                    int right = dataBuffer.readInt();
                    int top = dataBuffer.readInt();
                    int left = dataBuffer.readInt();
                    String script = dataBuffer.readString();
                    int cols = right + 1 - left;
                    int rows = bottom + 1 - top;
                    for (int row = 0; row < rows; row++) {
                        for (int col = 0; col < cols; col++) {
                            addMarker(script, left + col, top + row, "main");
                        }
                    }
                } else if (s.equals("delectScriptTile")) {
                    String script = dataBuffer.readString();
                    removeMarkerByName(script);
                } else if (s.equals("addTouchScript")) {
                    int bottom = dataBuffer.readInt();
                    int right = dataBuffer.readInt();
                    int top = dataBuffer.readInt();
                    int left = dataBuffer.readInt();
                    String label = dataBuffer.readString();
                    int cols = right + 1 - left;
                    int rows = bottom + 1 - top;
                    for (int row = 0; row < rows; row++) {
                        for (int col = 0; col < cols; col++) {
                            addMarker(eventName, left + col, top + row, label);
                        }
                    }
                } else if (s.equals("delectTouchScript")) {
                    String label = dataBuffer.readString();
                    removeMarkerByLabel(label);
                } else if (s.equals("setTouchName")) {
                    String name = dataBuffer.readString();
                    eventName = name;
                } else if (s.equals("hideEnemy")) {
                    enemyVisible = false;
                    busy = true;
                } else if (s.equals("showEnemy")) {
                    enemyVisible = true;
                    busy = true;
                } else if (s.equals("setLoadEnemy")) {
                    dirty = dataBuffer.readBoolean();
                } else if (s.equals("moveNpcTo")) {
                    int id = dataBuffer.readInt();
                    RouteSprite npc = (RouteSprite) findByType(id, npcs);
                    if (npc == null) {
                        GameCanvas.log(new StringBuffer().append("moveNpcTo id wrong:").append(id)
                                .toString());
                        return;
                    }
                    npc.handleScript(dataBuffer, "moveTo");
                } else if (s.equals("movePlayerTo")) {
                    player.handleScript(dataBuffer, "moveTo");
                } else if (s.equals("setNpcSpeed")) {
                    int id = dataBuffer.readInt();
                    RouteSprite npc = (RouteSprite) findByType(id, npcs);
                    if (npc == null) {
                        GameCanvas.log(new StringBuffer().append("setNpcSpeed id wrong:").append(id)
                                .toString());
                        return;
                    }
                    npc.handleScript(dataBuffer, "setSpeed");
                } else if (s.equals("setPlayerSpeed")) {
                    int second = dataBuffer.readInt();
                    // The second value is read first, and the pair is passed swapped.
                    int first = dataBuffer.readInt();
                    player.setSpeed(first, second);
                } else if (s.equals("clearMemory")) {
                    // The script buffer is held before the scene switch and the release of the map
                    // layer, both of which clear scene state.
                    ScriptHolder.hold(dataBuffer);
                    switchScene(2);
                    sceneState = 1;
                    controlFlag = 0;
                    if (camera != null) {
                        camera.release();
                        camera = null;
                    }
                    allSprites = null;
                    resetGameState();
                    cameraTarget = null;
                } else if (s.equals("saveRMS")) {
                    saveRecord(stage);
                } else if (s.equals("loadRMS")) {
                    int slot = dataBuffer.readInt();
                    // The script buffer is held before the record is loaded.
                    ScriptHolder.hold(dataBuffer);
                    loadRecord(slot);
                } else if (s.equals("isHaveRMS")) {
                    int slot = dataBuffer.readInt();
                    DataStream store = new DataStream();
                    // The record name is "dxc_record" followed by the slot number.
                    boolean exists = store.exists((new StringBuffer()).append("dxc_record").append(slot)
                            .toString(), 1);
                    dataBuffer.writeBoolean(exists);
                } else if (s.equals("removeNpc")) {
                    int id = dataBuffer.readInt();
                    Entity entity = findByType(id, npcs);
                    if (entity != null) {
                        npcs.removeElement(entity);
                        busy = true;
                    }
                } else if (s.equals("showMapName")) {
                    String title = dataBuffer.readString();
                    setRecordTitle(title);
                } else if (s.equals("getNowEnemyHp")) {
                    short id = (short) dataBuffer.readInt();
                    Enemy enemy = (Enemy) findByType(id, enemies);
                    if (enemy == null) {
                        GameCanvas.log(
                                (new StringBuffer())
                                        .append("enemyVector id null:")
                                        .append(id).toString());
                    } else {
                        // HP is reported as a whole percent of max, truncated. For example, hp 30
                        // of 120 gives 25.
                        int percent = enemy.hp * 100 / enemy.getMaxHp();
                        dataBuffer.writeInt(percent);
                    }
                } else if (s.equals("getNowEnemyNum")) {
                    int count = enemies.size();
                    dataBuffer.writeInt(count);
                } else if (s.equals("judgeEnemyHp")) {
                    String script = dataBuffer.readString();
                    attackRange = (short) dataBuffer.readInt();
                    short id = (short) dataBuffer.readInt();
                    boss = (Enemy) findByType(id, enemies);

                    if (boss != null) {
                        // The watched threshold is a percent of max HP. For example, max 400 at 25
                        // gives limitHp 100. The judge script is loaded only when the enemy
                        // exists.
                        boss.limitHp = (short) (boss.getMaxHp() * attackRange / 100);
                        judgeScript = SpriteLoader.loadScript(script, this);
                    }
                } else if (s.equals("judgeEnemyNum")) {
                    String script = dataBuffer.readString();
                    enemyNumLimit = (short) dataBuffer.readInt();
                    judgeScript = SpriteLoader.loadScript(script, this);
                } else if (s.equals("judgePlayerHp")) {
                    String script = dataBuffer.readString();
                    playerHpLimit = (short) dataBuffer.readInt();
                    judgeScript = SpriteLoader.loadScript(script, this);
                } else if (s.equals("judgeProp")) {
                    String script = dataBuffer.readString();
                    propType = dataBuffer.readInt();
                    propScript = SpriteLoader.loadScript(script, this);
                    propWaiting = true;
                } else if (s.equals("addExp")) {
                    int exp = dataBuffer.readInt();
                    player.addExp(exp);
                } else if (s.equals("addExpStr")) {
                    String exp = dataBuffer.readString();
                    player.addExp(Integer.parseInt(exp));
                } else if (s.equals("upgrade")) {
                    // levelUp is called once per level. Zero or a negative count calls it never.
                    int levels = dataBuffer.readInt();
                    for (int i = 0; i < levels; i++) {
                        player.levelUp();
                    }

                    // The flag is set even when levels is 0.
                    player.levelUpFlag = true;
                } else if (s.equals("revertHp")) {
                    int percent = dataBuffer.readInt();
                    // The restored amount is truncated. For example, max 95 at 10 percent adds 9.
                    player.restoreHp(player.getMaxHp() * percent / 100);
                } else if (s.equals("revertMp")) {
                    int percent = dataBuffer.readInt();
                    player.restoreMp(player.maxMp * percent / 100);
                } else if (s.equals("relivePlayer")) {
                    player.revive();
                } else if (s.equals("getCurPlayerHp")) {
                    dataBuffer.writeInt(player.hp);
                } else if (s.equals("hpIsFull")) {
                    dataBuffer.writeBoolean(player.hp == player.getMaxHp());
                } else if (s.equals("mpIsFull")) {
                    dataBuffer.writeBoolean(player.mp == player.maxMp);
                } else if (s.equals("minusEnemyHp")) {
                    int percent = dataBuffer.readInt();

                    // 100 clears every enemy and rebuilds the sprite list. Any other percent
                    // damages only enemies inside the view, truncated. For example, 10 percent of
                    // 95 is 9.
                    if (percent == 100) {
                        enemies.removeAllElements();
                        rebuildSpriteList(enemyVisible);
                    } else {
                        int count = enemies.size();
                        for (int i = 0; i < count; i++) {
                            Enemy enemy = (Enemy) enemies.elementAt(i);
                            if (enemy != null && !isOutsideView(enemy))
                                enemy.restoreHp(-(enemy.getMaxHp() * percent) / 100);
                        }

                    }
                } else if (s.equals("setInvincibility")) {
                    player.invulnerableTimer = (short) dataBuffer.readInt();
                } else if (s.equals("addAttribute")) {
                    int amount = dataBuffer.readInt();
                    player.addMagic(amount);
                    player.addForce(amount);
                    player.addPhysical(amount);
                    player.addAgility(amount);
                } else if (s.equals("addForce")) {
                    int amount = dataBuffer.readInt();
                    player.addForce(amount);
                } else if (s.equals("addPhysical")) {
                    int amount = dataBuffer.readInt();
                    player.addPhysical(amount);
                } else if (s.equals("tremorScreen")) {
                    int duration = dataBuffer.readInt();
                    int strength = dataBuffer.readInt();
                    int kind = dataBuffer.readInt();
                    System.out.println("////////////////////");
                    setShake(kind, strength, duration);
                } else if (s.equals("addEnemyHp")) {
                    int percent = dataBuffer.readInt();
                    int id = dataBuffer.readInt();
                    Enemy enemy = (Enemy) findByType(id, enemies);
                    if (enemy != null)
                        enemy.restoreHp(enemy.getMaxHp() * percent / 100);
                    else
                        GameCanvas.log((new StringBuffer()).append("enemyVector id null:").append(id)
                                .toString());
                } else if (s.equals("isEnemyRun")) {
                    active = dataBuffer.readBoolean();
                } else if (s.equals("setNpcDir")) {
                    int dir = dataBuffer.readInt();
                    int id = dataBuffer.readInt();
                    RouteSprite npc = (RouteSprite) findByType(id, npcs);
                    if (npc == null) {
                        GameCanvas.log(new StringBuffer().append("setNpcDir wrong:").append(id)
                                .toString());
                        return;
                    }
                    npc.direction = (byte) dir;
                    npc.setStandAnim(true);
                } else if (s.equals("setPlayerDir")) {
                    player.direction = (byte) dataBuffer.readInt();
                    player.setStandAnim(true);
                } else if (s.equals("setPlayerInv")) {
                    player.invincible = dataBuffer.readBoolean();
                } else if (s.equals("setEnemyInv")) {
                    int id = dataBuffer.readInt();
                    Enemy enemy = (Enemy) findByType(id, enemies);
                    if (enemy != null) {
                        System.out.println((new StringBuffer()).append("enemy.mostHp    ").append(enemy.getMaxHp()).toString());
                        enemy.invincible = dataBuffer.readBoolean();
                    } else {
                        GameCanvas.log((new StringBuffer()).append("enemyVector id null:").append(id)
                                .toString());
                    }
                } else if (s.equals("setBossDead")) {
                    int id = dataBuffer.readInt();
                    Enemy enemy = (Enemy) findByType(id, enemies);
                    if (enemy == null)
                        GameCanvas.log(
                                (new StringBuffer())
                                        .append("enemyVector id null:")
                                        .append(id).toString());
                } else if (s.equals("revivalTime")) {
                    Enemy.revivalTime = (short) dataBuffer.readInt();
                }
            }
        }
    }

    private void addNpc(int type, int idx, String spriteFile, String imgName,
                        String labelOrMsg, int spriteIdx, int col, int effectId, int yOffset) {
        MapObject npc = new MapObject(this, idx);
        npc.type = (byte) type;
        npc.setPosition(spriteIdx, col);
        npc.scriptName = labelOrMsg;
        npc.sprite = SpriteLoader.loadAnimation(spriteFile, imgName, false);
        npc.setAction(effectId);
        // Passing yOffset equal to col means no vertical offset is set.
        if (yOffset != col) {
            npc.useFixedY = true;
            npc.fixedY = (short) yOffset;
        }
        addMonster(npc);
    }

    private void addSprite(int spriteIdx, int kind, int colIdx, int rowIdx, int posIdx, boolean isVersion2) {
        Enemy monster = new Enemy(this);
        monster.setId(spriteIdx);
        monster.spawnId = (short) kind;
        // Spawn coordinates are tile based. Column 3 gives x=56, the tile centre, and row 2 gives
        // y=48, the bottom edge of the tile.
        monster.offsetX = (short) ((colIdx << 4) + 8);
        monster.offsetY = (short) (rowIdx + 1 << 4);
        monster.setPosition(monster.offsetX, monster.offsetY);
        monster.direction = (byte) posIdx;
        if (isVersion2) {
            monster.state = (byte) 6;
            monster.setAppearSprite(SpriteLoader.loadSprite("/cxdh.sprite", "/cxdh.png"));
        } else {
            monster.init(true);
        }

        if (paintFlag) {
            // In wave mode, max HP grows by mapWidth percent. For example, 200 HP with mapWidth 50
            // becomes 200*50/100+200 = 300, and HP is refilled to that new max.
            monster.setMaxHp(monster.getMaxHp() * mapWidth / 100 + monster.getMaxHp());
            monster.hp = (short) monster.getMaxHp();
            // Only the first two monster types spawned in wave mode are remembered. A type id of 0
            // can't be recorded because 0 marks an empty slot.
            if (frameOffsets[0] == 0) {
                frameOffsets[0] = (short) spriteIdx;
            } else if (frameOffsets[1] == 0) {
                frameOffsets[1] = (short) spriteIdx;
            }
        }
        addPlayerUnit(monster);
    }

    /**
     * 通过编号得到一个对象型精灵
     */
    private static Enemy findSpriteById(int id) {
        int size = enemies.size();

        // The search scans from the newest enemy backwards, so with duplicate numbers the most
        // recently added one is returned.
        for (int i = size - 1; i >= 0; i--) {
            Enemy sprite = (Enemy) enemies.elementAt(i);
            if (sprite.spawnId == id) {
                return sprite;
            }
        }
        return null;
    }

    /**
     * 添加一个地图物件
     */
    private void addMonster(int spriteID, int monsterID) {
        Entity box = new Entity(this);
        box.setPosition(monsterID, spriteID);
        box.sprite = SpriteLoader.loadSprite("/dtljd.sprite", "/dtljd");
        box.useFixedY = true;
        box.fixedY = 0;
        addMapFlag(box.sprite.imageId);
        boxList.addElement(box);
    }

    /**
     * 添加一个完成资料
     */
    private static void addCountGoal(Mission mission, int idx, int count) {
        // The four item arrays grow together by one slot per goal, and the new goal's count starts
        // at 0. All four arrays must stay the same length as itemGoalCount.
        mission.itemGoalCount++;
        if (mission.itemIds == null) {
            mission.itemIds = new byte[0];
            mission.itemCounts = new byte[0];
            mission.itemNeeded = new byte[0];
            mission.itemNames = new String[0];
        }
        byte[] items = mission.itemIds;
        byte[] counts = mission.itemCounts;
        byte[] amounts = mission.itemNeeded;
        String[] names = mission.itemNames;
        mission.itemIds = new byte[mission.itemGoalCount];
        mission.itemCounts = new byte[mission.itemGoalCount];
        mission.itemNeeded = new byte[mission.itemGoalCount];
        mission.itemNames = new String[mission.itemGoalCount];
        System.arraycopy(items, 0, mission.itemIds, 0, items.length);
        System.arraycopy(counts, 0, mission.itemCounts, 0, counts.length);
        System.arraycopy(amounts, 0, mission.itemNeeded, 0, amounts.length);
        System.arraycopy(names, 0, mission.itemNames, 0, names.length);
        String[] tmp = Item.loadRow(idx);
        mission.itemIds[mission.itemGoalCount - 1] = (byte) idx;
        mission.itemNeeded[mission.itemGoalCount - 1] = (byte) count;
        mission.itemNames[mission.itemGoalCount - 1] = tmp[1];
    }

    /**
     * 添加一个完成条件
     */
    private static void addItemGoal(Mission mission, byte type, int amount) {
        mission.killGoalCount++;
        if (mission.killTargets == null) {
            mission.killTargets = new byte[0];
            mission.killCounts = new byte[0];
            mission.killNeeded = new byte[0];
            mission.killNames = new String[0];
        }
        byte[] items = mission.killTargets;
        byte[] counts = mission.killCounts;
        byte[] amounts = mission.killNeeded;
        String[] names = mission.killNames;
        mission.killTargets = new byte[mission.killGoalCount];
        mission.killCounts = new byte[mission.killGoalCount];
        mission.killNeeded = new byte[mission.killGoalCount];
        mission.killNames = new String[mission.killGoalCount];
        System.arraycopy(items, 0, mission.killTargets, 0, items.length);
        System.arraycopy(counts, 0, mission.killCounts, 0, counts.length);
        System.arraycopy(amounts, 0, mission.killNeeded, 0, amounts.length);
        System.arraycopy(names, 0, mission.killNames, 0, names.length);
        String[] tmp = Enemy.loadRow(type);
        mission.killTargets[mission.killGoalCount - 1] = type;
        mission.killCounts[mission.killGoalCount - 1] = 0;
        mission.killNeeded[mission.killGoalCount - 1] = (byte) amount;
        // Enemy rows take their name from column 2, while Item rows use column 1.
        mission.killNames[mission.killGoalCount - 1] = tmp[2];
    }

    /**
     * 任务是否完成，有完成资料。
     */
    private static boolean isMissionComplete(int id) {
        Mission mission = findMission(id);

        if (mission != null) {
            // Kill goals take precedence over item goals. A mission with neither type of goal
            // reports its completed flag.
            if (mission.killGoalCount != 0) {
                int count = 0;
                for (int i = 0; i < mission.killGoalCount; i++) {
                    if (mission.killCounts[i] >= mission.killNeeded[i]) {
                        count++;
                    }
                }
                if (count == mission.killGoalCount) {
                    return true;
                }
            } else if (mission.itemGoalCount != 0) {// 如果有搜集物品取物品信息为准
                int count = 0;
                for (int i = 0; i < mission.itemGoalCount; i++) {
                    if (mission.itemCounts[i] >= mission.itemNeeded[i]) {
                        count++;
                    }
                }
                if (count == mission.itemGoalCount) {
                    return true;
                }
            }
            // 完成条件为零时返回状态
            else {
                return mission.completed;
            }
        }
        return false;
    }

    /**
     * 根据编号获得一个任务
     */
    public static Mission findMission(int id) {
        int size = missions.size();
        for (int i = 0; i < size; i++) {
            Mission mission = (Mission) missions.elementAt(i);
            if (mission.missionId == id) {
                return mission;
            }
        }
        return null;
    }

    /**
     * 增加任务对像的条件数量，有完成条件。
     */
    private static void advanceMissionCounters(int id) {
        int size = missions.size();
        for (int i = 0; i < size; i++) {
            Mission mission = (Mission) missions.elementAt(i);
            if (!mission.completed) {
                if (mission.killGoalCount > 0) {
                    int count = 0;
                    for (int j = 0; j < mission.killGoalCount; j++) {
                        // A kill target of 0 counts every kill. Counts are capped at the amount
                        // needed, so they never go past it.
                        if (mission.killTargets[j] == id || mission.killTargets[j] == 0) {
                            mission.killCounts[j]++;
                        }
                        if (mission.killCounts[j] >= mission.killNeeded[j]) {
                            mission.killCounts[j] = mission.killNeeded[j];
                            count++;
                        }
                    }
                    // At most one mission completes per call, because the method returns at the
                    // first one.
                    if (count == mission.killGoalCount) {
                        mission.completed = true;
                        sendMissionFinish(mission);
                        return;
                    }
                } else { // 完成条件为零时直接赋值
                    // A finishTarget of -1 marks a goal-less mission as having no pending trigger.
                    // It is reset to -1 once that mission fires.
                    if (mission.finishTarget != -1) {
                        if (mission.finishTarget == id) {
                            mission.completed = true;
                            mission.finishTarget = -1;
                            sendMissionFinish(mission);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * 增加物品数量，物品收集型
     */
    private static void countMonsterKill(Item box, boolean keepModal) {
        int size = missions.size();
        for (int i = 0; i < size; i++) {
            Mission mission = (Mission) missions.elementAt(i);
            if (!mission.completed && mission.itemGoalCount > 0) {
                int count = 0;
                for (int j = 0; j < mission.itemGoalCount; j++) {
                    // Only the slots that match this item count up; every slot that is met counts
                    // toward completion.
                    if (mission.itemIds[j] == box.itemId) {
                        mission.itemCounts[j]++;
                    }
                    if (mission.itemCounts[j] >= mission.itemNeeded[j]) {
                        count++;
                    }
                }
                if (count == mission.itemGoalCount) {
                    mission.completed = true;// 完成
                    sendMissionFinish(mission);
                    return;
                }
            }
        }
    }

    /**
     * 发消息任务完成
     */
    private static boolean sendMissionFinish(Mission mission) {
        DataBuffer script = SpriteLoader.loadScript("/npc/finish.s", GameCanvas.resourcePack);
        if (script != null) {
            if (mission.missionId == 0) {
                script.run("mission");
            } else {
                script.run("exMission");
            }
            return true;
        }
        return false;
    }

    /**
     * 设置人物外观
     */
    public static void setAuLook(int auType, int id) {
        RouteSprite sp;
        if (auType == 0) {
            sp = player;
        } else {
            sp = (RouteSprite) findByType(auType, npcs);
        }

        if (sp != null) {
            sp.setAnimation(SpriteLoader.loadSprite("/look.sprite", "/look.png"));
            sp.setLook(id);
        }
    }

    /**
     * 设置怪物外观
     */
    private static void setSpriteLook(int spId, int id) {
        int size = enemies.size();
        Enemy sp = null;

        // If no enemy matches, sp is left on the last element visited, which is why the number is
        // checked again below.
        for (int i = size - 1; i >= 0; i--) {
            sp = (Enemy) enemies.elementAt(i);
            if (sp.spawnId == spId) {
                break;
            }
        }
        if (sp != null && sp.spawnId == spId) {
            sp.setAnimation(SpriteLoader.loadSprite("/look.sprite", "/look.png"));
            sp.setLook(id);
        }
    }

    /**
     * 移除一个Npc
     */
    private static void removeNpc(MapObject npc) {
        effectList.removeElement(npc);
        busy = true;
    }

    /**
     * 设置地图对像关联资源
     */
    private static void addMapFlag(int resourceId) {
        int size = mapResources.size();

        // Resource ids are stored as strings, and duplicates are skipped so each one is unloaded
        // only once on reset.
        for (int i = size - 1; i >= 0; i--) {
            String tmp = (String) mapResources.elementAt(i);
            if (tmp.equals(resourceId + "")) {
                return;
            }
        }
        mapResources.addElement(resourceId + "");
    }

    /**
     * 重置地图资料
     */
    private static void resetGameState() {
        chargeMp = true;
        Enemy.globalState = 1;
        npcs.removeAllElements();
        effectList.removeAllElements();
        boxList.removeAllElements();
        hazards.removeAllElements();
        objList.removeAllElements();
        effects.removeAllElements();
        enemies.removeAllElements();
        npcList.removeAllElements();
        missiles.removeAllElements();

        if (mapResources != null) {
            int size = mapResources.size();
            for (int i = 0; i < size; i++) {
                int resourceId = Integer.parseInt((String) mapResources.elementAt(i));
                SpriteLoader.unloadResource(resourceId);
            }
            mapResources.removeAllElements();
        }

        if (allSprites != null) {
            for (int i = 0; i < allSprites.length; i++) {
                // Category 3 sprites are the only ones that survive a map reset.
                if (allSprites[i] != null && allSprites[i].kind != 3) {
                    allSprites[i] = null;
                }
            }
        }

        npcScript = null;
        areaScript = null;
        cleared = false;
        cursorTarget = null;
        // -1 turns off both the enemy-count trigger and the player-HP trigger.
        enemyNumLimit = -1;
        boss = null;
        playerHpLimit = -1;

        messageQueue = new Vector();
        mapData = new byte[0];
        labelRects = new int[0][4];
        blackScreenFade = false;
        flashPlaying = false;
        bossTarget = null;
        drawPlayerState = true;
        fireData = null;
        attackTimer = 0;
        effectLists = null;
        pendingActor = null;

        SpriteLoader.resetImages();
        ResourceArchive.cache.clear();
        SpriteLoader.resetSprites();
        SpriteLoader.resetResources();
        paintFlag = false;

        resetState();
        activeSkill = null;
    }

    /**
     * 设置抖动
     */
    public static void setShake(int type, int strength, int frames) {
        shakeEffect = (byte) type;
        hitCooldown = (byte) strength;
        shakeFrames = frames;
    }

    /**
     * 例行过程
     */
    public final void tick() {
        if (exitRequested) {
            return;
        }
        // The -1 targets only stay when phase is neither 1 nor 2. In that case the clamp below
        // pulls them to boundsLeft and boundsTop, so the camera drifts toward the top-left corner.
        int camTargetX = -1, camTargetY = -1;

        cameraMove:
        {
            switch (phase) {
                case 2: // 跟随角色
                    if (cameraTarget == null) {
                        break cameraMove;
                    }
                    camTargetX = cameraTarget.x - GameCanvas.screenWidth / 2;
                    camTargetY = cameraTarget.y - GameCanvas.screenHeight / 2;
                    break;
                case 1: // 跟随指定格子
                    // A tile is 16 px (value << 4). Adding 8 centres on the tile, so tile (3,2)
                    // becomes pixel (56,40) before subtracting half the screen.
                    camTargetX = (shakeX << 4) + 8 - GameCanvas.screenWidth / 2;
                    camTargetY = (cameraY << 4) + 8 - GameCanvas.screenHeight / 2;
                    break;
            }
            //计算出相机应该去的目标坐标
            int cx = Math.max(camTargetX, boundsLeft);
            int cy = Math.max(camTargetY, boundsTop);
            cx = Math.min(cx, boundsRight - GameCanvas.screenWidth);
            cy = Math.min(cy, boundsBottom - GameCanvas.screenHeight);

            // Each axis moves half the remaining distance, capped at cameraSpeed. For example,
            // with 40 px left and cameraSpeed at 10, the step is min(10,20)=10. With 4 px left it
            // is 2, and the camera then snaps the rest of the way, so it settles exactly on the
            // target.
            int sx = Math.min(cameraSpeed, Math.abs(cx - camera.getViewX()) / 2);
            int sy = Math.min(cameraSpeed, Math.abs(cy - camera.getViewY()) / 2);
            //向目标移动
            int dx = 0, dy = 0;
            if (camera.getViewY() < cy) {
                dy = (sy <= 2) ? cy - camera.getViewY() : sy;
            } else if (camera.getViewY() > cy) {
                dy = (sy <= 2) ? cy - camera.getViewY() : -sy;
            }
            if (camera.getViewX() < cx) {
                dx = (sx <= 2) ? cx - camera.getViewX() : sx;
            } else if (camera.getViewX() > cx) {
                dx = (sx <= 2) ? cx - camera.getViewX() : -sx;
            }

            // Moving right by more than 3 px sets scrollDir to -1 and moving left sets it to 1, so
            // the sign is the opposite of dx. Small moves count as still.
            if (dx > 3) {
                scrollDir = -1;
            } else if (dx < -3) {
                scrollDir = 1;
            } else {
                scrollDir = 0;
            }

            camera.scroll(dx, dy);
            // A script waiting on the camera is released only once the view lands exactly on the
            // clamped target. Because the small-step snap above guarantees this, it must be kept
            // or the dialog would never resume.
            if (camera.getViewX() == cx && camera.getViewY() == cy) {
                if (cameraScript != null) {
                    // 解除剧情对话
                    cameraScript.finished = true;
                    cameraScript = null;
                }
            }
        }

        //更新主角四周的坐标点
        for (int i = 0; i < patrolPoints.length; i++) {
            // Four points around the player: index 0 is 24 px above, 1 is 24 px below, 2 is 30 px
            // left, 3 is 30 px right. For example, a player at (100,100) gives (100,76),
            // (100,124), (70,100), (130,100). This formula assumes patrolPoints has exactly four
            // rows.
            patrolPoints[i][0] = (short) (player.x + (i < 2 ? 0 : 1) * ((i == 2 ? -1 : 1) * 30));
            patrolPoints[i][1] = (short) (player.y + (i < 2 ? 1 : 0) * ((i == 0 ? -1 : 1) * 24));
        }

        if (camera != null) {
            frameTick++;
            switch (shakeEffect) {
                case 1:
                    // Shake types 1, 2 and 4 add and then subtract on alternate frames, so the
                    // offset returns to its start every two frames. Type 3 runs a four-frame cycle
                    // that moves 4 px right, up, left and down, and nets to zero.
                    if (frameTick % 2 == 0) {
                        camera.offsetY += hitCooldown;
                    } else {
                        camera.offsetY -= hitCooldown;
                    }
                    break;
                case 2:
                    if (frameTick % 2 == 0) {
                        camera.offsetX += hitCooldown;
                    } else {
                        camera.offsetX -= hitCooldown;
                    }
                    break;
                case 3:
                    if (frameTick % 4 == 0) {
                        camera.offsetX += 4;
                    } else if (frameTick % 4 == 2) {
                        camera.offsetX -= 4;
                    }
                    if (frameTick % 4 == 1) {
                        camera.offsetY -= 4;
                    } else if (frameTick % 4 == 3) {
                        camera.offsetY += 4;
                    }
                    break;
                case 4:
                    if (frameTick % 2 == 0) {
                        camera.offsetX++;
                    } else {
                        camera.offsetX--;
                    }
                    if (frameTick % 2 == 0) {
                        camera.offsetY++;
                    } else {
                        camera.offsetY--;
                    }
                    break;
            }
            // A shakeFrames value of 0 or less means the shake never ends on its own and has to be
            // stopped by another setShake call.
            if (shakeFrames > 0) {
                if (--shakeFrames == 0) {
                    shakeEffect = 0;
                }
            }
        }

        //精灵逻辑
        if (allSprites != null) {
            for (int i = 0; i < allSprites.length; i++) {
                // Category 7 sprites are never updated here. Category 5 sprites update only while
                // active is set, and everything else updates whenever it is enabled.
                if (allSprites[i] != null && allSprites[i].kind != 7 && allSprites[i].enabled) {
                    if (allSprites[i].kind == 5) {
                        if (active) {
                            allSprites[i].update();
                        }
                    } else {
                        allSprites[i].update();
                    }
                }
            }
        }
        //连击bonus计时器,连击条
        if (scoreBox != null) {
            DialogBox score = scoreBox;
            if (Enemy.comboCount > score.bestCombo) {
                score.bestCombo = Enemy.comboCount;
            }
            if (score.countdown <= 0) {
                score.grade = 10;
            } else {
                score.countdown--;
            }
            // Every further 10 combo hits since the last mark reset the 130-tick countdown. Once
            // the countdown runs out, grade drops to 10. A combo of 10–39 raises grade to at least
            // 12, and 40 or more sets it to 15.
            if (Enemy.comboCount - DialogBox.lastComboMark >= 10) {
                score.countdown = 130;//倒计时
                DialogBox.lastComboMark = Enemy.comboCount;
            }
            if (Enemy.comboCount >= 10 && Enemy.comboCount < 40) {
                if (score.grade < 12) {
                    score.grade = 12;
                }
            } else if (Enemy.comboCount >= 40) {
                score.grade = 15;
            }
            SpriteLoader.drawImageById(71, 80, 5, 0, 0, 2000);
            Db.drawNumber(155, score.points + "", 110, 8, 5, 7, 2000, 1, 0);
            if (score.grade == 12) {
                SpriteLoader.drawRegion(66, 80, 20, 0, 0, 32, 13, 0, 0, 2000);
            } else if (score.grade == 15) {
                SpriteLoader.drawRegion(66, 80, 20, 0, 13, 32, 13, 0, 0, 2000);
            }
        }

        // A limit of -1 means it is off. When the enemy count falls to the limit, the judge script
        // runs once and the limit is cleared, so the check does not fire again.
        if (enemyNumLimit != -1) {
            int size = enemies.size();
            if (size <= enemyNumLimit) {
                if (judgeScript != null) {
                    judgeScript.run("main");
                    judgeScript = null;
                }
                enemyNumLimit = -1;
            }
        }

        if (boss != null) {
            // When attackRange is 0, the trigger waits for the boss's death. When it is non-zero,
            // it is a percentage of max HP: a boss with 500 HP at attackRange 30 triggers at 150
            // HP or below, and is then set to state 0 with a 20-tick timer.
            if (attackRange == 0) { // 没有设定血量比例
                if (boss.hp == 0) { // 生命为零
                    if (boss.aiType == 3) {
                        if (bossDefeated) { // Boss阵亡
                            // 运行战斗结束后脚本
                            if (judgeScript != null) {
                                judgeScript.run("main");
                                judgeScript = null;
                            }
                            boss = null;
                        }
                    } else if (boss.spawnState == 2) {
                        if (judgeScript != null) {
                            judgeScript.run("main");
                            judgeScript = null;
                        }
                        boss = null;
                    }
                }
            } else {
                if (boss.hp <= (boss.getMaxHp() * attackRange) / 100) {
                    if (judgeScript != null) {
                        judgeScript.run("main");
                        judgeScript = null;
                    }
                    boss.state = 0;
                    boss.stateTimer = 20;
                    boss = null;
                }
            }
        }

        if (playerHpLimit != -1 && player != null) {
            // playerHpLimit is a percentage of the player's max HP. For example, a limit of 25 on
            // 400 HP fires at 100 HP. It fires once and then resets to -1.
            if (player.hp <= (player.getMaxHp() * playerHpLimit) / 100) {
                if (judgeScript != null) {
                    judgeScript.run("main");
                    judgeScript = null;
                }
                playerHpLimit = -1;
            }
        }

        updateAi();
        updateProjectiles();
        updateMonsters();
        updateMobs();

        int size = effectList.size();
        decayCooldowns();
        spawnWave();

        //数组特效
        if (effectLists != null) {
            for (int i = 0; i < effectLists.length; i++) {
                if (effectLists[i] != null) {
                    size = effectLists[i].size();
                    for (int j = size - 1; j >= 0; j--) {

                        Sprite[] effect = (Sprite[]) effectLists[i].elementAt(j);
                        effect[0].nextFrame();
                        if (effect[0].isAtEnd()) {
                            effectLists[i].removeElementAt(j);
                        }
                    }
                }
            }
        }

        // A gc is forced every 50000 ticks. Regeneration runs every 216 ticks, and the counter
        // wraps after 1000000 on a multiple of 216 so it never overflows an int.
        if (++tickCounter % 50000 == 0) {
            System.gc();
        }

        if (tickCounter % 216 == 0) {
            if (tickCounter > 1000000) {
                tickCounter = 0;
            }
            if (player != null) {
                if (Hud.autoRecover) {
                    player.restoreHp(player.hpRegen);
                    // MP regeneration always adds at least 1: a base of 25 gives 25/10+1 = 3.
                    player.restoreMp((player.mpRegenBase / 10) + 1);
                }
            }
        }
    }

    /**
     * 产生波
     */
    private void spawnWave() {
        if (paintFlag) {
            if (overlayEffect != null) {
                overlayEffect.nextFrame();
                overlayEffect.draw(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 2000);

                if (overlayEffect.isAtEnd()) {

                    overlayEffect = null;
                }
                return;
            }

            int size = enemies.size();

            if (size == 0) {
                repetitionFrame++;
                // The wave ends once repetitionFrame passes repetitionCount while no enemies are
                // left. Spawning then stops for good and the archive script runs.
                if (repetitionFrame > repetitionCount) {
                    gameOver = true;
                    paintFlag = false;
                    repetitionSites.removeAllElements();
                    buffer = null;

                    DataBuffer sc = SpriteLoader.loadScript(archiveName, this);
                    sc.run("main");
                    return;
                }

                int index = 0;
                short[] point = new short[3];
                size = repetitionSites.size();
                // repetitionSites holds flat triples of numeric strings in the order direction,
                // row, column. A size that is not a multiple of 3 throws.
                for (int i = 0; i < size; i += 3) {
                    point[2] = (short) Integer.parseInt((String) repetitionSites.elementAt(i));
                    point[1] = (short) Integer.parseInt((String) repetitionSites
                            .elementAt(i + 1));
                    point[0] = (short) Integer.parseInt((String) repetitionSites
                            .elementAt(i + 2));

                    short spriteIndex;
                    // Monster types recorded during the first scaled spawns take priority. If
                    // fewer than two have been seen, a random entry from buffer is used instead.
                    if (frameOffsets[1] != 0) {
                        index = Db.randomInt(frameOffsets.length);
                        spriteIndex = frameOffsets[index];
                    } else {
                        index = Db.randomInt(buffer.length);
                        spriteIndex = buffer[index];
                    }
                    addSprite(spriteIndex, 0, point[0], point[1], point[2], true);
                }
                // frameOffsets is cleared after each wave so the next wave's spawns record fresh
                // type ids.
                frameOffsets = new short[2];
            }
        }
    }

    /**
     * 更新友好npc并产生警告
     */
    private void updateMobs() {
        int size = npcs.size();
        RouteSprite mob;
        mobTick++;
        for (int i = size - 1; i >= 0; i--) {
            if ((mob = (RouteSprite) npcs.elementAt(i)) == null) {
                continue;
            }
            if (!isOutsideView((Entity) mob)) {
                for (int j = 0; spawnPoints != null && j < spawnPoints.length; j++) {
                    // The exclamation mark replays every 10th mob tick, but only for mobs that are
                    // on screen and whose typeId is listed in spawnPoints.
                    if (mobTick % 10 == 0) {
                        if (mob.id == spawnPoints[j][0]) {
                            if (mob.pursuitAnim == null) {
                                mob.setPursuitAnim(SpriteLoader.loadSprite("/tanhao.sprite", "/tanhao.png"));
                            }
                            mob.pursuitAnim.playAction(spawnPoints[j][1]);
                        }
                    }
                }
                if (mob.blinkPersistent) {
                    if (mob.blinkCount > mob.blinkLimit) {
                        npcs.removeElementAt(i);
                    }
                }
            }
        }
    }

    /**
     * 掉落物品飞行效果
     */
    private static void updateMonsters() {
        int size = effects.size();

        for (int i = size - 1; i >= 0; i--) {
            Item effect = (Item) effects.elementAt(i);
            if (effect.targetX != 0 && effect.targetY != 0) {
                // This is the vertical arc a dropped item follows over seven frames. Once the arc
                // table runs out, the offset stays at 0.
                byte[] p = {-3, -5, -7, -8, -6, -3, -1};
                if (effect.arcStep >= 0 && effect.arcStep < p.length) {
                    effect.arcOffset = p[effect.arcStep++];
                } else {
                    effect.arcOffset = 0;
                }
                if (effect.x != effect.targetX || effect.y != effect.targetY) {
                    // Each step halves the distance. Once the half-step is under 2, which also
                    // covers every negative direction, the item jumps straight to its target.
                    int tx = (effect.targetX - effect.x) / 2;
                    int ty = (effect.targetY - effect.y) / 2;
                    if (tx < 2) {
                        tx = effect.targetX - effect.x;
                    }
                    if (ty < 2) {
                        ty = effect.targetY - effect.y;
                    }
                    if (isTileWalkable(effect.x + tx, effect.y + ty)
                            && checkBlocking(effect.x + tx, effect.y + ty, 8, 8,
                            4, null)) {
                        effect.setPosition(effect.x + tx, effect.y + ty);
                    } else {
                        effect.targetX = effect.x;
                        effect.targetY = effect.y;
                    }
                }
            }
        }
    }

    // Runs one frame of the enemy AI, then moves the missiles and checks them against the player.
    private void updateAi() {
        // The whole frame runs only while busy and active are both set and controlFlag is
        // non-zero; otherwise neither enemies nor missiles move.
        if (dirty && active && controlFlag != 0) {
            int patrolIndex = 0;
            // Without a player, every enemy is left untouched for this frame, but the scripted
            // shot and missile steps below still run.
            if (player != null) {
                int size = enemies.size();
                int hitBonus = 0;
                int hitCount = 0;
                // The loop walks backwards so that removeElementAt(index) further down only shifts
                // elements that have already been visited this frame.
                for (int index = size - 1; index >= 0; index--) {
                    Enemy enemy;
                    if ((enemy = (Enemy) enemies.elementAt(index)) != null) {
                        // spawnState 2 marks an enemy that is leaving. Its mission counters
                        // advance on every frame until its delay reaches zero, and only then is it
                        // queued in deadEnemies.
                        if (enemy.spawnState == 2) {
                            advanceMissionCounters(enemy.objectId);
                            if (enemy.delay == 0) {
                                deadEnemies.addElement(enemy);
                                // busy tells later code that deadEnemies holds at least one entry
                                // to process.
                                busy = true;
                            }
                        } else if (enemy.spawnState != 1) {
                            // aiType 3 enemies run only while aggressive is set. Each value of
                            // pattern selects its own state machine below.
                            if (enemy.aiType == 3) {
                                if (aggressive) {
                                    // In these machines, state 4 and state 5 lead to separate
                                    // handling (state 5 ends in a kill or defeat), state 2 is the
                                    // ordinary attack, state 3 is a special attack and state 20 is
                                    // a scripted move. subState orders the phases inside a state.
                                    switch (enemy.pattern) {
                                        case 1:
                                            {
                                                // State 0 is the idle pose. From there the checks
                                                // after the inner block decide the next state.
                                                if (enemy.state == 0) {
                                                    enemy.setAction(0);
                                                } else {
                                                    // State 20 closes in on the player along x by one
                                                    // unit per frame.
                                                    if (enemy.state == 20) {
                                                        enemy.setAction(1);
                                                        int stepX;
                                                        if (enemy.x - player.x > 0) {
                                                            stepX = -1;
                                                        } else {
                                                            stepX = 1;
                                                        }
                                                        setShake(2, 1, 1);
                                                        moveActor((RouteSprite) enemy, stepX, 0);
                                                        // The enemy starts chasing beyond 85 units and stops
                                                        // below 70. The gap stops it from flipping between
                                                        // chasing and idling at one distance.
                                                        if (Math.abs(enemy.x - player.x) < 70) {
                                                            enemy.state = 0;
                                                        }
                                                        break;
                                                    }
                                                    // State 5 is the end of this enemy's defeat.
                                                    // bossDefeated is set here, while reaching 0 hp
                                                    // further down clears it.
                                                    if (enemy.state == 5) {
                                                        enemy.setAction(0);
                                                        advanceMissionCounters(enemy.objectId);
                                                        resetState();
                                                        bossDefeated = true;
                                                        break;
                                                    }
                                                    // The attack is added to npcList only once per use.
                                                    // attackQueued guards this because the trigger frame
                                                    // can last for several ticks.
                                                    if (enemy.state == 3) {
                                                        if (currentAttack.kind == 9) {
                                                            enemy.setAction(3);
                                                            if (enemy.sprite.getFrame() == 10 && attackQueued == 0) {
                                                                attackQueued = 1;
                                                                npcList.addElement(currentAttack);
                                                            }
                                                        } else {
                                                            enemy.setAction(4);
                                                            // Kind 10 releases at frame 14. The other non-9
                                                            // kinds release at frame 0 of action 4.
                                                            if ((currentAttack.kind != 10 && enemy.sprite.getFrame() == 0
                                                                    || currentAttack.kind == 10 && enemy.sprite.getFrame() == 14)
                                                                    && attackQueued == 0) {
                                                                attackQueued = 1;
                                                                npcList.addElement(currentAttack);
                                                            }
                                                        }
                                                        // After the swing the enemy moves to state 30 and
                                                        // waits there until the attack object is no longer
                                                        // alive.
                                                        if (enemy.sprite.isAtEnd()) {
                                                            enemy.state = 30;
                                                        }
                                                        break;
                                                    }
                                                    // currentAttack is cleared only here, once it has
                                                    // died, so a new attack cannot replace one that is
                                                    // still running.
                                                    if (enemy.state == 30) {
                                                        enemy.setAction(0);
                                                        if (!currentAttack.alive) {
                                                            currentAttack = null;
                                                            enemy.state = 0;
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.state == 2) {
                                                        enemy.setAction(2);
                                                        if (enemy.sprite.getFrame() == 9) {
                                                            setShake(1, 4, 2);
                                                        }
                                                        if (enemy.sprite.isAtEnd()) {
                                                            enemy.state = 0;
                                                        }
                                                        break;
                                                    }
                                                }
                                                // Dropping to 0 hp or below switches to state 5 at
                                                // once, before any attack choice. effectLists is
                                                // dropped and the player's action is reset.
                                                if (enemy.hp <= 0) {
                                                    enemy.state = 5;
                                                    effectLists = null;
                                                    bossDefeated = false;
                                                    actionPending = false;
                                                    startBriefFreeze(16711680, 6);
                                                    player.resetAction(true);
                                                    break;
                                                }
                                                // Once bossHits passes 5, waitTimer is raised to
                                                // waitMax so the enemy can act on this same frame.
                                                if (bossHits > 5) {
                                                    bossHits = 0;
                                                    enemy.waitTimer = enemy.waitMax;
                                                }
                                                if (Math.abs(enemy.x - player.x) > 85) {
                                                    enemy.state = 20;
                                                    break;
                                                }
                                                // The enemy idles until waitTimer reaches waitMax.
                                                if (enemy.waitTimer < enemy.waitMax) {
                                                    enemy.waitTimer++;
                                                    break;
                                                }
                                                boolean startAttack = false;
                                                // A special attack starts when attackCount has
                                                // reached behavior, or by chance otherwise.
                                                // attackCount is static and shared with the other
                                                // patterns.
                                                if (attackCount >= behavior || Db.randomInt(100) < 20) {
                                                    startAttack = true;
                                                    currentAttack = new Attack(this, enemy);
                                                    animSeq = new byte[]{9, 10, 11, 12};
                                                    // If randomInt(100) returns 0..99, dividing by 25
                                                    // picks one of the four kinds evenly. For example,
                                                    // 63 / 25 = 2 gives kind 11.
                                                    currentAttack.start(animSeq[Db.randomInt(100) / 25]);
                                                }
                                                if (startAttack) {
                                                    attackCount = 0;
                                                    enemy.waitTimer = 0;
                                                    enemy.lastDir = 0;
                                                    attackQueued = 0;
                                                    enemy.state = 3;
                                                    break;
                                                }
                                                boolean inReach = false;
                                                // Being inside rangeX and rangeY starts the close
                                                // attack (state 2), and this also counts toward the
                                                // next special attack.
                                                if (Math.abs(player.x - enemy.x) < enemy.rangeX
                                                        && Math.abs(player.y - enemy.y) < enemy.rangeY) {
                                                    inReach = true;
                                                }
                                                if (inReach) {
                                                    enemy.state = 2;
                                                    enemy.waitTimer = 0;
                                                    enemy.stepCount = 0;
                                                    attackCount++;
                                                    break;
                                                }
                                                // After more than 10 frames without attacking,
                                                // attackCount rises too, so a player who keeps away
                                                // still brings on the special attack.
                                                if (enemy.stepCount > 10) {
                                                    attackCount++;
                                                    enemy.stepCount = 0;
                                                    break;
                                                }
                                                enemy.stepCount++;
                                                break;
                                            }
                                        case 2:
                                            {
                                                // Targets are taken from the player's position at
                                                // the start of the frame.
                                                short targetX = player.x;
                                                short targetY = player.y;
                                                // State 4 only refills waitTimer, so the enemy can
                                                // act as soon as it leaves that state.
                                                if (enemy.state == 4) {
                                                    enemy.waitTimer = enemy.waitMax;
                                                    break;
                                                }
                                                // State 20 is a charge. attackCount counts its
                                                // frames here, and after 16 frames the action resets
                                                // and the counter clears.
                                                if (enemy.state == 20) {
                                                    attackCount++;
                                                    enemy.playMove(16, enemy.velocityX, enemy.velocityY);
                                                    if (attackCount > 15) {
                                                        enemy.resetAction(true);
                                                        attackCount = 0;
                                                    }
                                                    break;
                                                }
                                                if (enemy.state == 5) {
                                                    enemy.setAction(22);
                                                    // This prints the current death frame on every frame
                                                    // of state 5.
                                                    System.out.println("emy.spriteX.getFrame() =" + enemy.sprite.getFrame());
                                                    // The call at frame 2 fires once for each tick the
                                                    // animation stays on that frame.
                                                    if (enemy.sprite.getFrame() == 2) {
                                                        startBriefFreeze(16711680, 6);
                                                    }
                                                    if (enemy.sprite.isAtEnd()) {
                                                        killEnemy(enemy);
                                                    }
                                                    break;
                                                }
                                                // During the state 2 attack only waitTimer advances.
                                                // The attack itself is driven elsewhere.
                                                if (enemy.state == 2) {
                                                    enemy.waitTimer++;
                                                    break;
                                                }
                                                if (enemy.hp <= 0) {
                                                    bossDefeated = false;
                                                    enemy.state = 5;
                                                    effectLists = null;
                                                    break;
                                                }
                                                // Below half health, and after bossHits passes 10,
                                                // the enemy enters its hide-and-reappear cycle. The
                                                // canAct check keeps a cycle already running from
                                                // starting again.
                                                if (enemy.hp <= enemy.getMaxHp() / 2 && bossHits > 10 && enemy.canAct) {
                                                    bossHits = 0;
                                                    enemy.subState = 1;
                                                }
                                                // In subState 1, action 20 plays while bossActive is
                                                // clear and ends with bossActive set and canAct
                                                // cleared. Later, action 21 plays while bossActive
                                                // is set, and at its end everything clears.
                                                if (enemy.subState == 1) {
                                                    if (bossActive) {
                                                        enemy.canAct = true;
                                                        enemy.setAction(21);
                                                        if (enemy.sprite.isAtEnd()) {
                                                            bossActive = false;
                                                            enemy.resetAction(true);
                                                            enemy.subState = 0;
                                                            enemy.waitTimer = enemy.waitMax;
                                                        }
                                                    } else {
                                                        enemy.setAction(20);
                                                        setShake(1, 2, 1);
                                                        if (enemy.sprite.isAtEnd()) {
                                                            bossActive = true;
                                                            // The enemy stays in subState 2 for 30 to 50 frames
                                                            // before it returns at the player's position.
                                                            bonusTimer = (short) Db.randomBetween(30, 50);
                                                            enemy.subState = 2;
                                                            enemy.canAct = false;
                                                            // The enemy's pending shots are dropped so that none
                                                            // land while it is away.
                                                            if (enemy.shots != null) {
                                                                enemy.shots.removeAllElements();
                                                            }
                                                        }
                                                    }
                                                } else if (enemy.subState == 2 && --bonusTimer < 0) {
                                                    enemy.setTarget(targetX, targetY);
                                                    enemy.subState = 1;
                                                }
                                                if (enemy.subState == 0) {
                                                    // The outer box (offX, offY) is the sight range. The
                                                    // boxW, boxH box is the distance at which it
                                                    // engages. rangeX, rangeY is attack reach.
                                                    if (!player.hidden && !enemy.isBlocked(player.x, player.y, enemy.offX, enemy.offY)) {
                                                        enemy.waitTimer++;
                                                        if (!enemy.isBlocked(player.x, player.y, enemy.boxW, enemy.boxH)) {
                                                            boolean startAttack = false;
                                                            if (!enemy.isBlocked(player.x, player.y, enemy.rangeX, enemy.rangeY)) {
                                                                // The larger of the x gap and the centre-to-centre y
                                                                // gap picks the facing axis. Half of hitH is taken
                                                                // off each y so the bodies' middles are compared.
                                                                if (Math.abs(player.x - enemy.x) > Math.abs(player.y
                                                                        - player.height / 2 - (enemy.y - enemy.height / 2))) {
                                                                    // The facing codes are 0 toward smaller y, 1 toward
                                                                    // larger y, 2 toward smaller x and 3 toward larger
                                                                    // x. A tie counts as the player being on the larger
                                                                    // side.
                                                                    if (enemy.x - player.x <= 0) {
                                                                        enemy.direction = 3;
                                                                    } else if (enemy.x - player.x > 0) {
                                                                        enemy.direction = 2;
                                                                    }
                                                                    if (enemy.waitTimer >= enemy.waitMax) {
                                                                        startAttack = true;
                                                                    }
                                                                } else if (Math.abs(player.x - enemy.x) <= Math.abs(player.y
                                                                        - player.height / 2 - (enemy.y - enemy.height / 2))) {
                                                                    if (enemy.y - player.y <= 0) {
                                                                        enemy.direction = 1;
                                                                    } else if (enemy.y - player.y > 0) {
                                                                        enemy.direction = 0;
                                                                    }
                                                                    if (enemy.waitTimer >= enemy.waitMax) {
                                                                        startAttack = true;
                                                                    }
                                                                }
                                                            }
                                                            if (startAttack) {
                                                                enemy.state = 2;
                                                                // A zeroed pathSteps means the attack has no step
                                                                // movement.
                                                                enemy.pathSteps = new short[7];
                                                                enemy.waitTimer = 0;
                                                                enemy.stepCount = 0;
                                                            } else if (enemy.stepCount > enemy.sightRange) {
                                                                moveEnemy(enemy, targetX, targetY);
                                                            }
                                                            enemy.stepCount++;
                                                            break;
                                                        }
                                                        // Outside the engage box the enemy walks while it
                                                        // recharges, and charges only once waitTimer is
                                                        // full.
                                                        if (enemy.waitTimer < enemy.waitMax) {
                                                            moveEnemy(enemy, targetX, targetY);
                                                            break;
                                                        }
                                                        // Charge along whichever axis lines up with the player
                                                        if (Math.abs(player.x - enemy.x) <= enemy.width) {
                                                            if (enemy.y - player.y <= 0) {
                                                                enemy.direction = 1;
                                                            } else {
                                                                enemy.direction = 0;
                                                            }
                                                            enemy.velocityY = (byte) (enemy.speed << 1);
                                                            enemy.state = 20;
                                                            enemy.waitTimer = 0;
                                                            break;
                                                        }
                                                        // If the player lines up on neither axis within the
                                                        // hit size, no charge happens and the enemy just
                                                        // waits.
                                                        if (Math.abs(player.y - enemy.y) <= enemy.height) {
                                                            if (enemy.x - player.x <= 0) {
                                                                enemy.direction = 3;
                                                            } else {
                                                                enemy.direction = 2;
                                                            }
                                                            enemy.velocityX = (byte) (enemy.speed << 1);
                                                            enemy.state = 20;
                                                            enemy.waitTimer = 0;
                                                        }
                                                        break;
                                                    }
                                                    // A player who is hidden or out of sight gets the
                                                    // shared idle handling.
                                                    updateEnemyState(enemy);
                                                }
                                                break;
                                            }
                                        case 3:
                                            {
                                                short targetX = player.x;
                                                short targetY = player.y;
                                                if (enemy.state == 4) {
                                                    // State 4 sets waitTimer to a random point in
                                                    // 0..waitMax, so enemies of this pattern do not all
                                                    // act on the same frame.
                                                    enemy.waitTimer = (byte) Db.randomBetween(0, enemy.waitMax);
                                                    break;
                                                }
                                                if (enemy.state == 5) {
                                                    if (enemy.sprite.getFrame() == 1) {
                                                        startBriefFreeze(16711680, 6);
                                                    }
                                                    if (enemy.sprite.isAtEnd()) {
                                                        killEnemy(enemy);
                                                    }
                                                    break;
                                                }
                                                if (enemy.state != 2) {
                                                    if (enemy.state == 3) {
                                                        // The special attack is added at frame 9 of action
                                                        // 20. After that, action 21 holds until the attack
                                                        // dies.
                                                        if (enemy.subState == 0) {
                                                            enemy.setAction(20);
                                                            if (enemy.sprite.getFrame() == 9) {
                                                                npcList.addElement(currentAttack);
                                                            }
                                                            if (enemy.sprite.isAtEnd()) {
                                                                enemy.subState = 1;
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.subState == 1) {
                                                            enemy.setAction(21);
                                                            if (!currentAttack.alive) {
                                                                currentAttack = null;
                                                                enemy.state = 0;
                                                                enemy.resetAction(true);
                                                                enemy.subState = 0;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    if (!enemy.isBlocked(player.x, player.y, enemy.offX, enemy.offY)) {
                                                        enemy.waitTimer++;
                                                        boolean startAttack = false;
                                                        // The enemy attacks along x only when the vertical
                                                        // centres are within half its height plus 2. The
                                                        // same rule applies along y with half its width plus
                                                        // 2.
                                                        if (Math.abs(player.x - enemy.x) < enemy.rangeX && Math.abs(player.y
                                                                - player.height / 2 - (enemy.y - enemy.height / 2)) < enemy.height / 2 + 2) {
                                                            if (enemy.x - player.x <= 0) {
                                                                enemy.direction = 3;
                                                            } else if (enemy.x - player.x > 0) {
                                                                enemy.direction = 2;
                                                            }
                                                            if (enemy.waitTimer >= enemy.waitMax) {
                                                                startAttack = true;
                                                            }
                                                        } else if (Math.abs(player.y - player.height / 2 - (enemy.y - enemy.height / 2))
                                                                < enemy.rangeY
                                                                && Math.abs(player.x - enemy.x) < enemy.width / 2 + 2) {
                                                            if (enemy.y - player.y <= 0) {
                                                                enemy.direction = 1;
                                                            } else if (enemy.y - player.y > 0) {
                                                                enemy.direction = 0;
                                                            }
                                                            if (enemy.waitTimer >= enemy.waitMax) {
                                                                startAttack = true;
                                                            }
                                                        }
                                                        // lastDir is cleared on every seeing frame.
                                                        enemy.lastDir = 0;
                                                        if (startAttack) {
                                                            enemy.state = 2;
                                                            // This step table gives forward movement only on its
                                                            // fifth and sixth entries.
                                                            enemy.pathSteps = new short[]{0, 0, 0, 0, 4, 4, 0};
                                                            enemy.waitTimer = 0;
                                                            enemy.stepCount = 0;
                                                        } else if (enemy.stepCount > enemy.sightRange) {
                                                            moveEnemy(enemy, targetX, targetY);
                                                        }
                                                        enemy.stepCount++;
                                                        break;
                                                    }
                                                    // A player out of sight brings on a 10% chance per
                                                    // frame of the kind 13 special attack. Otherwise the
                                                    // enemy walks toward the player.
                                                    if (Db.randomInt(100) < 10) {
                                                        enemy.state = 3;
                                                        (currentAttack = new Attack(this, enemy)).start(13);
                                                        enemy.waitTimer = 10;
                                                        enemy.stepCount = 0;
                                                        enemy.subState = 0;
                                                        break;
                                                    }
                                                    moveEnemy(enemy, targetX, targetY);
                                                }
                                                break;
                                            }
                                        case 4:
                                            {
                                                short targetX = player.x;
                                                short targetY = player.y;
                                                if (enemy.state == 4) {
                                                    // waitTimer is refilled to somewhere between half
                                                    // and all of waitMax. For example, waitMax 20 gives
                                                    // 10..20.
                                                    enemy.waitTimer = (byte) Db.randomBetween(enemy.waitMax >> 1, enemy.waitMax);
                                                    break;
                                                }
                                                if (enemy.state == 5) {
                                                    // The death action is the last index of the
                                                    // animation, given by frame count minus one.
                                                    enemy.setAction(enemy.sprite.getActionCount() - 1);
                                                    if (enemy.sprite.getFrame() == 1) {
                                                        startBriefFreeze(16711680, 6);
                                                    }
                                                    if (enemy.sprite.isAtEnd()) {
                                                        killEnemy(enemy);
                                                    }
                                                    break;
                                                }
                                                if (enemy.state != 2) {
                                                    if (enemy.state == 3) {
                                                        if (enemy.subState == 0) {
                                                            enemy.setAction(16);
                                                            // The attack is added at frame 5 of action 16.
                                                            if (enemy.sprite.getFrame() == 5) {
                                                                npcList.addElement(currentAttack);
                                                            }
                                                            if (enemy.sprite.isAtEnd()) {
                                                                enemy.resetAction(true);
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.subState == 1) {
                                                            enemy.setAction(17);
                                                            // Each axis drifts at a quarter of its velocity
                                                            // toward the target until it is within 10 units.
                                                            // Integer division means a velocity below 4 gives no
                                                            // movement.
                                                            if (Math.abs(enemy.x - targetX) >= 10) {
                                                                moveActor((RouteSprite) enemy, enemy.velocityX * (enemy.x > targetX ? -1 : 1) / 4, 0);
                                                            }
                                                            if (Math.abs(enemy.y - targetY) >= 10) {
                                                                moveActor((RouteSprite) enemy, 0, enemy.velocityY * (enemy.y > targetY ? -1 : 1) / 4);
                                                            }
                                                            // bonusTimer was set to 20, so the drift lasts about
                                                            // 20 frames before action 18 ends the special
                                                            // attack.
                                                            if (--bonusTimer <= 0) {
                                                                enemy.subState = 2;
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.subState == 2) {
                                                            enemy.setAction(18);
                                                            if (enemy.sprite.isCycleEnd()) {
                                                                enemy.resetAction(true);
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    if (!enemy.isBlocked(player.x, player.y, enemy.offX, enemy.offY)) {
                                                        enemy.waitTimer++;
                                                        boolean startAttack = false;
                                                        if (enemy.waitTimer >= enemy.waitMax) {
                                                            if (Math.abs(player.x - enemy.x) < enemy.rangeX && Math.abs(player.y
                                                                    - player.height / 2 - (enemy.y - enemy.height / 2)) < enemy.height) {
                                                                if (enemy.x - player.x <= 0) {
                                                                    enemy.direction = 3;
                                                                } else if (enemy.x - player.x > 0) {
                                                                    enemy.direction = 2;
                                                                }
                                                                startAttack = true;
                                                            } else if (Math.abs(player.y - player.height / 2
                                                                    - (enemy.y - enemy.height / 2)) < enemy.rangeY
                                                                    && Math.abs(player.x - enemy.x) < enemy.width) {
                                                                if (enemy.y - player.y <= 0) {
                                                                    enemy.direction = 1;
                                                                } else if (enemy.y - player.y > 0) {
                                                                    enemy.direction = 0;
                                                                }
                                                                startAttack = true;
                                                            }
                                                        }
                                                        if (startAttack) {
                                                            // Roughly 80% of attacks are the plain kind. The
                                                            // rest split evenly between attack kind 14 and the
                                                            // drift move.
                                                            if (Db.randomInt(1000) <= 800) {
                                                                enemy.state = 2;
                                                                enemy.pathSteps = new short[7];
                                                                enemy.waitTimer = 0;
                                                            } else {
                                                                enemy.state = 3;
                                                                enemy.waitTimer = 10;
                                                                if (Db.randomInt(100) >= 50) {
                                                                    enemy.subState = 0;
                                                                    (currentAttack = new Attack(this, enemy)).start(14);
                                                                } else {
                                                                    bonusTimer = 20;
                                                                    enemy.subState = 1;
                                                                }
                                                            }
                                                            enemy.stepCount = 0;
                                                        } else if (enemy.stepCount > enemy.sightRange) {
                                                            moveEnemy(enemy, targetX, targetY);
                                                        }
                                                        enemy.stepCount++;
                                                        break;
                                                    }
                                                    moveEnemy(enemy, targetX, targetY);
                                                }
                                                break;
                                            }
                                        case 5:
                                            updateTower(enemy);
                                            break;
                                        case 6:
                                            {
                                                if (enemy.state == 4) {
                                                    enemy.waitTimer = (byte) Db.randomInt(enemy.waitMax);
                                                    // From state 4, once bossHits passes 3, the enemy
                                                    // starts its relocate move in state 20.
                                                    if (bossHits > 3) {
                                                        enemy.state = 20;
                                                        bossHits = 0;
                                                    }
                                                    break;
                                                }
                                                if (enemy.state == 20) {
                                                    // The table of spots is created once. pathGrid is
                                                    // static and also written by patterns 7 and 9, so
                                                    // whichever pattern allocates it first sets its
                                                    // size.
                                                    if (pathGrid == null) {
                                                        pathGrid = new short[][]{{141, 203}, {322, 207}, {131, 307},
                                                                {323, 310}, {234, 265}};
                                                    }
                                                    switch (enemy.direction) {
                                                        case 0:
                                                            enemy.setAction(18);
                                                            break;
                                                        case 1:
                                                            // While bossActive is set, the upward-facing action
                                                            // is 20 instead of 16.
                                                            enemy.setAction(16 + (bossActive ? 4 : 0));
                                                            break;
                                                        case 2:
                                                            enemy.setAction(17);
                                                            break;
                                                        case 3:
                                                            enemy.setAction(19);
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    // In subState 1 the enemy waits out bonusTimer (10
                                                    // frames), then goes to a random entry of pathGrid.
                                                    if (enemy.subState == 1) {
                                                        if (--bonusTimer < 0) {
                                                            enemy.subState = 0;
                                                            int spot = Db.randomInt(pathGrid.length);
                                                            enemy.setTarget(pathGrid[spot][0], pathGrid[spot][1]);
                                                        }
                                                        break;
                                                    }
                                                    if (bossActive) {
                                                        enemy.canAct = true;
                                                        if (enemy.sprite.isCycleEnd()) {
                                                            bossActive = false;
                                                            enemy.resetAction(true);
                                                            enemy.waitTimer = enemy.waitMax;
                                                        }
                                                        break;
                                                    }
                                                    // After the vanish animation, shots are cleared and
                                                    // canAct is turned off until the return finishes.
                                                    if (enemy.sprite.isCycleEnd()) {
                                                        bossActive = true;
                                                        bonusTimer = 10;
                                                        enemy.subState = 1;
                                                        enemy.canAct = false;
                                                        enemy.shots.removeAllElements();
                                                    }
                                                    break;
                                                }
                                                // The missile is released at frame 5 of the attack
                                                // animation.
                                                if (enemy.state == 2) {
                                                    if (enemy.sprite.getFrame() == 5) {
                                                        addMissile(enemy, 4, 0);
                                                    }
                                                    break;
                                                }
                                                if (enemy.state == 3) {
                                                    // Phases run in order: action 24 releases the
                                                    // special attack when it ends, action 25 holds while
                                                    // it lives, and action 26 recovers.
                                                    if (enemy.subState == 0) {
                                                        enemy.setAction(24);
                                                        if (enemy.sprite.isAtEnd()) {
                                                            enemy.subState = 1;
                                                            npcList.addElement(currentAttack);
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.subState == 1) {
                                                        enemy.setAction(25);
                                                        if (!currentAttack.alive) {
                                                            enemy.subState = 2;
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.subState == 2) {
                                                        enemy.setAction(26);
                                                        if (enemy.sprite.isAtEnd()) {
                                                            enemy.subState = 0;
                                                            enemy.resetAction(true);
                                                        }
                                                    }
                                                    break;
                                                }
                                                if (enemy.state == 5) {
                                                    enemy.setAction(30);
                                                    if (enemy.sprite.getFrame() == 1) {
                                                        startBriefFreeze(16711680, 6);
                                                    }
                                                    if (enemy.sprite.isAtEnd()) {
                                                        killEnemy(enemy);
                                                    }
                                                    break;
                                                }
                                                if (!player.hidden && !enemy.isBlocked(player.x, player.y, enemy.offX, enemy.offY)) {
                                                    if (!enemy.isBlocked(player.x, player.y, enemy.rangeX, enemy.rangeY)) {
                                                        boolean startAttack = true;
                                                        int dx = enemy.x - player.x;
                                                        int dy = enemy.y - player.y;
                                                        int direction;
                                                        // The direction follows the larger axis of the gap.
                                                        // A tie goes to the x axis.
                                                        if (Math.abs(dx) >= Math.abs(dy)) {
                                                            if (dx > 0) {
                                                                direction = 2;
                                                            } else {
                                                                direction = 3;
                                                            }
                                                        } else if (dy > 0) {
                                                            direction = 0;
                                                        } else {
                                                            direction = 1;
                                                        }
                                                        // Inside 48 units, with a 20% chance and no turn
                                                        // already in progress, the enemy turns away
                                                        // (direction ^ 1 swaps 0 with 1 and 2 with 3) and
                                                        // waits.
                                                        if (!enemy.isBlocked(player.x, player.y, 48, 48)) {
                                                            if (!enemy.turning && Db.randomInt(100) < 20) {
                                                                enemy.waitTimer = 20;
                                                                enemy.state = 1;
                                                                enemy.direction = (byte) (direction ^ 1);
                                                                startAttack = false;
                                                                enemy.turning = true;
                                                            }
                                                        } else {
                                                            enemy.turning = false;
                                                        }
                                                        if (enemy.waitTimer < enemy.waitMax) {
                                                            enemy.waitTimer++;
                                                            startAttack = false;
                                                        }
                                                        if (startAttack) {
                                                            enemy.waitTimer = 0;
                                                            enemy.stepCount = 0;
                                                            enemy.pathSteps = new short[7];
                                                            // Each ready attack adds to the shared attackCount.
                                                            // The sixth one becomes the kind 16 special attack.
                                                            if (++attackCount > 5) {
                                                                enemy.subState = 0;
                                                                (currentAttack = new Attack(this, enemy)).start(16);
                                                                attackCount = 0;
                                                                enemy.state = 3;
                                                                break;
                                                            }
                                                            enemy.state = 2;
                                                        }
                                                        break;
                                                    }
                                                    // Out of reach, the enemy waits more than 10 frames
                                                    // before it starts walking.
                                                    if (enemy.stepCount <= 10) {
                                                        enemy.stepCount++;
                                                        break;
                                                    }
                                                }
                                                moveEnemy(enemy, player.x, player.y);
                                                break;
                                            }
                                        case 7:
                                            {
                                                if (enemy.state != 4) {
                                                    if (enemy.state == 2) {
                                                        // The missile is released at frame 4.
                                                        if (enemy.sprite.getFrame() == 4) {
                                                            addMissile(enemy, 5, 0);
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.state == 20) {
                                                        // subState 1 plays the facing wind-up, then jumps to
                                                        // the player position stored in pathGrid row 0.
                                                        // subState 2 plays the landing.
                                                        if (enemy.subState == 1) {
                                                            switch (enemy.direction) {
                                                                case 0:
                                                                    enemy.setAction(18);
                                                                    break;
                                                                case 1:
                                                                    enemy.setAction(16);
                                                                    break;
                                                                case 2:
                                                                    enemy.setAction(17);
                                                                    break;
                                                                case 3:
                                                                    enemy.setAction(19);
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                            if (enemy.sprite.isAtEnd()) {
                                                                enemy.subState = 2;
                                                                // This reads row 0 written at the state 20 entry
                                                                // below. pathGrid must already exist when this runs.
                                                                enemy.setTarget(pathGrid[0][0], pathGrid[0][1]);
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.subState == 2) {
                                                            enemy.setAction(20);
                                                            if (enemy.sprite.isAtEnd()) {
                                                                enemy.subState = 0;
                                                                enemy.resetAction(true);
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.state == 3) {
                                                        enemy.setAction(21);
                                                        // Frame 12 releases the special attack and also
                                                        // calls draw.
                                                        if (enemy.sprite.getFrame() == 12) {
                                                            setShake(2, 1, 1);
                                                            npcList.addElement(currentAttack);
                                                        }
                                                        if (enemy.sprite.isAtEnd()) {
                                                            enemy.resetAction(true);
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.state == 5) {
                                                        enemy.setAction(enemy.sprite.getActionCount() - 1);
                                                        if (enemy.sprite.getFrame() == 1) {
                                                            startBriefFreeze(16711680, 6);
                                                        }
                                                        if (enemy.sprite.isAtEnd()) {
                                                            killEnemy(enemy);
                                                        }
                                                        break;
                                                    }
                                                    if (!player.hidden && !enemy.isBlocked(player.x, player.y, enemy.offX, enemy.offY)) {
                                                        if (!enemy.isBlocked(player.x, player.y, enemy.rangeX, enemy.rangeY)) {
                                                            boolean startAttack = true;
                                                            int dx = enemy.x - player.x;
                                                            int dy = enemy.y - player.y;
                                                            int direction;
                                                            if (Math.abs(dx) >= Math.abs(dy)) {
                                                                if (dx > 0) {
                                                                    direction = 2;
                                                                } else {
                                                                    direction = 3;
                                                                }
                                                            } else if (dy > 0) {
                                                                direction = 0;
                                                            } else {
                                                                direction = 1;
                                                            }
                                                            // Close up, there is a 20% chance of the kind 17
                                                            // special attack, and otherwise a 20% chance of
                                                            // turning away.
                                                            if (!enemy.isBlocked(player.x, player.y, 48, 48)) {
                                                                if (!enemy.turning) {
                                                                    if (Db.randomInt(100) < 20) {
                                                                        enemy.waitTimer = 0;
                                                                        (currentAttack = new Attack(this, enemy)).start(17);
                                                                        enemy.state = 3;
                                                                        break;
                                                                    }
                                                                    if (Db.randomInt(100) < 20) {
                                                                        enemy.waitTimer = 20;
                                                                        enemy.state = 1;
                                                                        enemy.direction = (byte) (direction ^ 1);
                                                                        startAttack = false;
                                                                        enemy.turning = true;
                                                                    }
                                                                }
                                                            } else {
                                                                enemy.turning = false;
                                                            }
                                                            if (enemy.waitTimer < enemy.waitMax) {
                                                                enemy.waitTimer++;
                                                                break;
                                                            }
                                                            if (startAttack) {
                                                                enemy.waitTimer = 0;
                                                                enemy.stepCount = 0;
                                                                enemy.direction = (byte) direction;
                                                                enemy.pathSteps = new short[7];
                                                                enemy.turning = false;
                                                                enemy.state = 2;
                                                            }
                                                        } else if (enemy.stepCount > 10) {
                                                            enemy.subState = 1;
                                                        } else {
                                                            enemy.subState = 0;
                                                            enemy.stepCount++;
                                                        }
                                                    } else {
                                                        enemy.subState = 0;
                                                        updateEnemyState(enemy);
                                                    }
                                                    if (enemy.subState == 1) {
                                                        // About a 5% chance per frame of starting the leap.
                                                        // The player position is recorded as the landing
                                                        // spot, and otherwise the enemy walks.
                                                        if (Db.randomInt(100) <= 5) {
                                                            enemy.state = 20;
                                                            if (pathGrid == null) {
                                                                pathGrid = new short[1][2];
                                                            }
                                                            pathGrid[0][0] = player.x;
                                                            pathGrid[0][1] = player.y;
                                                            break;
                                                        }
                                                        moveEnemy(enemy, player.x, player.y);
                                                        enemy.subState = 0;
                                                    }
                                                }
                                                break;
                                            }
                                        case 8:
                                            {
                                                short targetX = player.x;
                                                short targetY = player.y;
                                                if (enemy.state == 4) {
                                                    enemy.waitTimer = (byte) Db.randomInt(enemy.waitMax);
                                                    break;
                                                }
                                                if (enemy.state == 5) {
                                                    enemy.setAction(enemy.sprite.getActionCount() - 1);
                                                    if (enemy.sprite.getFrame() == 1) {
                                                        startBriefFreeze(16711680, 6);
                                                    }
                                                    if (enemy.sprite.isAtEnd()) {
                                                        killEnemy(enemy);
                                                    }
                                                    break;
                                                }
                                                if (enemy.state != 2) {
                                                    if (enemy.state == 3) {
                                                        if (enemy.subState == 0) {
                                                            enemy.setAction(16);
                                                            // Frame 8 releases this enemy's own attack object,
                                                            // not the shared currentAttack.
                                                            if (enemy.sprite.getFrame() == 8) {
                                                                npcList.addElement(enemy.skill);
                                                            }
                                                            if (enemy.sprite.isAtEnd()) {
                                                                enemy.subState = 1;
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.subState == 1) {
                                                            enemy.setAction(17);
                                                            // The enemy's attack slot is cleared only after the
                                                            // attack has died.
                                                            if (!enemy.skill.alive) {
                                                                enemy.resetAction(true);
                                                                enemy.skill = null;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    if (!player.hidden && !enemy.isBlocked(player.x, player.y, enemy.offX, enemy.offY)) {
                                                        enemy.waitTimer++;
                                                        boolean startAttack = false;
                                                        if (Math.abs(player.x - enemy.x) < enemy.rangeX && Math.abs(player.y
                                                                - player.height / 2 - (enemy.y - enemy.height / 2)) < enemy.height / 2 + 2) {
                                                            if (enemy.x - player.x <= 0) {
                                                                enemy.direction = 3;
                                                            } else if (enemy.x - player.x > 0) {
                                                                enemy.direction = 2;
                                                            }
                                                            if (enemy.waitTimer >= enemy.waitMax) {
                                                                startAttack = true;
                                                            }
                                                        } else if (Math.abs(player.y - player.height / 2 - (enemy.y - enemy.height / 2))
                                                                < enemy.rangeY
                                                                && Math.abs(player.x - enemy.x) < enemy.width / 2 + 2) {
                                                            if (enemy.y - player.y <= 0) {
                                                                enemy.direction = 1;
                                                            } else if (enemy.y - player.y > 0) {
                                                                enemy.direction = 0;
                                                            }
                                                            if (enemy.waitTimer >= enemy.waitMax) {
                                                                startAttack = true;
                                                            }
                                                        }
                                                        if (startAttack) {
                                                            enemy.pauses++;
                                                            // Every sixth attack is the special one
                                                            if (enemy.pauses > 5) {
                                                                enemy.state = 3;
                                                                enemy.pauses = 0;
                                                                enemy.subState = 0;
                                                                enemy.skill = new Attack(this, enemy);
                                                                enemy.skill.start(18);
                                                            } else {
                                                                enemy.state = 2;
                                                                // This step table moves forward in shrinking steps:
                                                                // 8, 6, 4, 2, then stop.
                                                                enemy.pathSteps = new short[]{8, 6, 4, 2, 0, 0, 0};
                                                            }
                                                            enemy.waitTimer = 0;
                                                            enemy.stepCount = 0;
                                                        } else if (enemy.stepCount > enemy.sightRange) {
                                                            moveEnemy(enemy, targetX, targetY);
                                                        }
                                                        enemy.stepCount++;
                                                        break;
                                                    }
                                                    updateEnemyState(enemy);
                                                }
                                                break;
                                            }
                                        case 9:
                                            {
                                                if (enemy.state != 4 && enemy.state != 2) {
                                                    if (enemy.state == 20) {
                                                        if (enemy.subState == 1) {
                                                            int offsetX = 0;
                                                            int offsetY = 0;
                                                            int action = 0;
                                                            switch (enemy.direction) {
                                                                case 0:
                                                                    // The landing target is offset by the player's hit
                                                                    // size along the facing, so the enemy ends up beside
                                                                    // the player, not on top.
                                                                    offsetY = player.height;
                                                                    action = 18;
                                                                    break;
                                                                case 1:
                                                                    offsetY = -player.height;
                                                                    action = 16;
                                                                    break;
                                                                case 2:
                                                                    offsetX = player.width;
                                                                    action = 17;
                                                                    break;
                                                                case 3:
                                                                    offsetX = -player.width;
                                                                    action = 19;
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                            enemy.setAction(action);
                                                            if (enemy.sprite.isAtEnd()) {
                                                                // The landing action sits 4 indices past the wind-up
                                                                // action for each facing.
                                                                enemy.setAction(action + 4);
                                                                enemy.subState = 2;
                                                                enemy.setTarget(pathGrid[0][0] + offsetX, pathGrid[0][1] + offsetY);
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.subState == 2 && enemy.sprite.isAtEnd()) {
                                                            enemy.subState = 0;
                                                            enemy.waitTimer = enemy.waitMax;
                                                            enemy.resetAction(true);
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.state == 3) {
                                                        if (enemy.subState == 0) {
                                                            // The attack is added on the first frame of state 3.
                                                            // The facing action is then chosen and the enemy
                                                            // moves on to subState 1.
                                                            npcList.addElement(currentAttack);
                                                            switch (enemy.direction) {
                                                                case 0:
                                                                    enemy.setAction(26);
                                                                    break;
                                                                case 1:
                                                                    enemy.setAction(24);
                                                                    break;
                                                                case 2:
                                                                    enemy.setAction(25);
                                                                    break;
                                                                case 3:
                                                                    enemy.setAction(27);
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                            enemy.subState = 1;
                                                            break;
                                                        }
                                                        if (enemy.subState == 1 && enemy.sprite.isAtEnd()) {
                                                            enemy.subState = 0;
                                                            enemy.resetAction(true);
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.state == 5) {
                                                        enemy.setAction(enemy.sprite.getActionCount() - 1);
                                                        if (enemy.sprite.getFrame() == 1) {
                                                            startBriefFreeze(16711680, 6);
                                                        }
                                                        if (enemy.sprite.isAtEnd()) {
                                                            killEnemy(enemy);
                                                        }
                                                        break;
                                                    }
                                                    if (!player.hidden && !enemy.isBlocked(player.x, player.y, enemy.offX, enemy.offY)) {
                                                        enemy.waitTimer++;
                                                        boolean startAttack = false;
                                                        if (Math.abs(player.x - enemy.x) < enemy.rangeX && Math.abs(player.y
                                                                - player.height / 2 - (enemy.y - enemy.height / 2)) < enemy.height / 2 + 2) {
                                                            if (enemy.x - player.x <= 0) {
                                                                enemy.direction = 3;
                                                            } else if (enemy.x - player.x > 0) {
                                                                enemy.direction = 2;
                                                            }
                                                            if (enemy.waitTimer >= enemy.waitMax) {
                                                                startAttack = true;
                                                            }
                                                        } else if (Math.abs(player.y - player.height / 2 - (enemy.y - enemy.height / 2))
                                                                < enemy.rangeY
                                                                && Math.abs(player.x - enemy.x) < enemy.width / 2 + 2) {
                                                            if (enemy.y - player.y <= 0) {
                                                                enemy.direction = 1;
                                                            } else if (enemy.y - player.y > 0) {
                                                                enemy.direction = 0;
                                                            }
                                                            if (enemy.waitTimer >= enemy.waitMax) {
                                                                startAttack = true;
                                                            }
                                                        }
                                                        if (startAttack) {
                                                            enemy.state = 2;
                                                            enemy.pathSteps = new short[7];
                                                            enemy.waitTimer = 0;
                                                            enemy.stepCount = 0;
                                                        } else if (enemy.stepCount > enemy.sightRange) {
                                                            enemy.subState = 1;
                                                        }
                                                        enemy.stepCount++;
                                                    } else {
                                                        enemy.subState = 0;
                                                        updateEnemyState(enemy);
                                                    }
                                                    if (enemy.subState == 1) {
                                                        // About a 9% chance per frame of a leap. Each leap
                                                        // adds to attackCount.
                                                        if (Db.randomInt(100) <= 8) {
                                                            enemy.state = 20;
                                                            attackCount++;
                                                            if (pathGrid == null) {
                                                                pathGrid = new short[1][2];
                                                            }
                                                            pathGrid[0][0] = player.x;
                                                            pathGrid[0][1] = player.y;
                                                        } else {
                                                            moveEnemy(enemy, player.x, player.y);
                                                            enemy.subState = 0;
                                                        }
                                                    }
                                                    // After more than 3 leaps, the kind 19 special
                                                    // attack starts and the count resets.
                                                    if (attackCount > 3) {
                                                        enemy.state = 3;
                                                        attackCount = 0;
                                                        enemy.subState = 0;
                                                        enemy.waitTimer = 0;
                                                        (currentAttack = new Attack(this, enemy)).start(19);
                                                    }
                                                }
                                                break;
                                            }
                                        case 10:
                                            {
                                                if (enemy.state == 4) {
                                                    enemy.waitTimer = (byte) Db.randomInt(enemy.waitMax);
                                                    break;
                                                }
                                                if (enemy.state == 2) {
                                                    // The attack is added at frame 4, then the slot is
                                                    // cleared so it is added only once.
                                                    if (enemy.sprite.getFrame() == 4) {
                                                        npcList.addElement(enemy.skill);
                                                        enemy.skill = null;
                                                    }
                                                    break;
                                                }
                                                if (enemy.state == 5) {
                                                    if (enemy.sprite.getFrame() == 1) {
                                                        startBriefFreeze(16711680, 6);
                                                    }
                                                    if (enemy.sprite.isAtEnd()) {
                                                        killEnemy(enemy);
                                                    }
                                                    break;
                                                }
                                                if (!player.hidden && !enemy.isBlocked(player.x, player.y, enemy.offX, enemy.offY)) {
                                                    enemy.waitTimer++;
                                                    boolean startAttack = false;
                                                    boolean nearby = false;
                                                    int direction = 0;
                                                    if (Math.abs(player.x - enemy.x) < enemy.rangeX && Math.abs(player.y
                                                            - player.height / 2 - (enemy.y - enemy.height / 2)) < enemy.height) {
                                                        if (enemy.x - player.x <= 0) {
                                                            direction = 3;
                                                        } else if (enemy.x - player.x > 0) {
                                                            direction = 2;
                                                        }
                                                        if (enemy.waitTimer >= enemy.waitMax) {
                                                            startAttack = true;
                                                        }
                                                    } else if (Math.abs(player.y - player.height / 2 - (enemy.y - enemy.height / 2))
                                                            < enemy.rangeY && Math.abs(player.x - enemy.x) < enemy.width) {
                                                        if (enemy.y - player.y <= 0) {
                                                            direction = 1;
                                                        } else if (enemy.y - player.y > 0) {
                                                            direction = 0;
                                                        }
                                                        if (enemy.waitTimer >= enemy.waitMax) {
                                                            startAttack = true;
                                                        }
                                                    }
                                                    // Within 40 units the attack counts as close. This
                                                    // picks kind 21, where kind 20 is used otherwise.
                                                    if (!enemy.isBlocked(player.x, player.y, 40, 40)) {
                                                        if (!enemy.turning && Db.randomInt(100) < 20) {
                                                            enemy.waitTimer = 20;
                                                            enemy.state = 1;
                                                            enemy.direction = (byte) (direction ^ 1);
                                                            startAttack = false;
                                                            enemy.turning = true;
                                                        }
                                                        nearby = true;
                                                    } else {
                                                        enemy.turning = false;
                                                    }
                                                    if (startAttack) {
                                                        enemy.waitTimer = 0;
                                                        enemy.stepCount = 0;
                                                        enemy.pathSteps = new short[7];
                                                        enemy.direction = (byte) direction;
                                                        enemy.skill = new Attack(this, enemy);
                                                        enemy.turning = false;
                                                        if (nearby) {
                                                            enemy.skill.start(21);
                                                        } else {
                                                            enemy.skill.start(20);
                                                        }
                                                        enemy.state = 2;
                                                        break;
                                                    }
                                                    if (enemy.stepCount > 10 && !enemy.turning) {
                                                        if (enemy.waitTimer >= enemy.waitMax) {
                                                            moveEnemy(enemy, player.x, player.y);
                                                        }
                                                        break;
                                                    }
                                                    if (!enemy.turning) {
                                                        enemy.stepCount++;
                                                    }
                                                    break;
                                                }
                                                // moved is cleared before the idle handling when the
                                                // player cannot be seen.
                                                enemy.moved = false;
                                                updateEnemyState(enemy);
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                }
                            } else if (enemy.aiType == 6) {
                                // aiType 6 plays action 1 out of state 4, plays action 2 and drops
                                // an item on death, and otherwise holds action 0.
                                if (enemy.state == 4) {
                                    enemy.setAction(1);
                                    if (enemy.sprite.isAtEnd()) {
                                        enemy.state = 0;
                                    }
                                } else if (enemy.state == 5) {
                                    enemy.setAction(2);
                                    if (enemy.sprite.isAtEnd()) {
                                        // After death this enemy sets spawnState 1, so it skips
                                        // all later updates.
                                        enemy.spawnState = 1;
                                        enemy.dropItem();
                                    }
                                } else if (enemy.hp <= 0) {
                                    enemy.state = 5;
                                } else {
                                    enemy.setAction(0);
                                }
                            }
                            // Collision runs only for live, active enemies that are not dying.
                            if (enemy.spawnState == 0 && enemy.state != 5 && enemy.state != 6 && enemy.canAct) {
                                if (enemy.hittable) {
                                    // aiType 3 enemies are tested against the player's attack
                                    // areas even without body contact.
                                    if (player.collidesWith(enemy) || enemy.aiType == 3) {
                                        hitCount++;
                                        if (player.attackType == 2 && player.weapon.hitArea.collides(enemy.sprite)) {
                                            attackWithProjectile(player.weapon, enemy);
                                        }
                                        if (player.attackArea.collides(enemy.sprite)) {
                                            // updatePassiveSkills runs only for the first enemy touched
                                            // in a frame. Its result stays in hitBonus and is
                                            // passed to every later enemy hit in that frame. For
                                            // example, a result of 3 on the first enemy gives each
                                            // enemy hit after it a bonus of 3.
                                            if (hitCount <= 1 && (hitBonus = updatePassiveSkills()) != 0) {
                                                setShake(1, 2, 3);
                                            }
                                            attackEnemy(player, enemy, hitBonus);
                                        }
                                    }
                                    // An enemy killed by this hit skips its counter-attack and its
                                    // AI. patrolIndex does not advance for it either.
                                    if (enemy.hp <= 0) {
                                        continue;
                                    }
                                }
                                // Other enemies hurt the player only during their state 2 attack
                                // and on body contact. aiType 3 ignores both conditions.
                                if ((enemy.state == 2 || enemy.aiType == 3) && player.hittable
                                        && (enemy.collidesWith(player) || enemy.aiType == 3)) {
                                    // An explicit hitShape takes priority. Otherwise the sprites
                                    // themselves are tested for overlap.
                                    if (enemy.hitShape != null) {
                                        if (enemy.hitShape.collides(player.sprite)) {
                                            attackEnemy(enemy, player, 0);
                                        }
                                    } else if (Db.spritesOverlap(enemy.sprite, player.sprite, 1, 0)) {
                                        attackEnemy(enemy, player, 0);
                                    }
                                }
                                if (enemy.aiType == 1) {
                                    byte pattern = enemy.pattern;
                                    // Each enemy reaching this point takes the next patrol point.
                                    // The index is capped at 3, so patrolPoints needs at least 4
                                    // rows.
                                    short patrolX = patrolPoints[patrolIndex][0];
                                    short patrolY = patrolPoints[patrolIndex][1];
                                    if (enemy.state == 4) {
                                        // The wait floor is (pattern % 10) × 4 + 2 and the ceiling
                                        // is (pattern % 10) × 5 + 5. For example, pattern 13 gives
                                        // 14..20.
                                        if (enemy.waitTimer < (pattern % 10 << 2) + 2) {
                                            enemy.waitTimer = (byte) Db.randomBetween((pattern % 10 << 2) + 2, pattern % 10 * 5 + 5);
                                        }
                                    } else if (enemy.state != 5 && enemy.state != 2) {
                                        if (!player.hidden && !enemy.isBlocked(player.x, player.y, enemy.offX, enemy.offY)) {
                                            enemy.waitTimer++;
                                            boolean startAttack = false;
                                            if (Math.abs(player.x - enemy.x) < enemy.rangeX && Math.abs(player.y - player.height / 2
                                                    - (enemy.y - enemy.height / 2)) < enemy.height / 2 + 2) {
                                                if (enemy.x - player.x <= 0) {
                                                    enemy.direction = 3;
                                                } else if (enemy.x - player.x > 0) {
                                                    enemy.direction = 2;
                                                }
                                                if (enemy.waitTimer >= enemy.waitMax) {
                                                    startAttack = true;
                                                }
                                            } else if (Math.abs(player.y - player.height / 2 - (enemy.y - enemy.height / 2)) < enemy.rangeY
                                                    && Math.abs(player.x - enemy.x) < enemy.width / 2 + 2) {
                                                if (enemy.y - player.y <= 0) {
                                                    enemy.direction = 1;
                                                } else if (enemy.y - player.y > 0) {
                                                    enemy.direction = 0;
                                                }
                                                if (enemy.waitTimer >= enemy.waitMax) {
                                                    startAttack = true;
                                                }
                                            }
                                            enemy.lastDir = 0;
                                            if (startAttack) {
                                                enemy.state = 2;
                                                enemy.pathSteps = new short[7];
                                                enemy.waitTimer = 0;
                                                enemy.stepCount = 0;
                                            } else if (enemy.stepCount > enemy.sightRange) {
                                                moveEnemy(enemy, patrolX, patrolY);
                                            }
                                            enemy.stepCount++;
                                        } else {
                                            updateEnemyState(enemy);
                                        }
                                    }
                                } else if (enemy.aiType == 2) {
                                    byte pattern = enemy.pattern;
                                    if (enemy.state == 4) {
                                        // The wait is drawn from pattern × 2 + 2 to pattern × 3 +
                                        // 5. For example, pattern 4 gives 10..17.
                                        enemy.waitTimer = (byte) Db.randomBetween((pattern << 1) + 2, pattern * 3 + 5);
                                    } else if (enemy.state == 2) {
                                        if (enemy.sprite.getFrame() == 4) {
                                            // Patterns up to 9 fire missile type 1. From 10 up
                                            // they fire type 5.
                                            if (pattern <= 9) {
                                                addMissile(enemy, 1, 0);
                                            } else if (pattern >= 10) {
                                                addMissile(enemy, 5, 0);
                                            }
                                        }
                                    } else if (enemy.state != 5) {
                                        if (!player.hidden && !enemy.isBlocked(player.x, player.y, enemy.offX, enemy.offY)) {
                                            if (!enemy.isBlocked(player.x, player.y, enemy.rangeX, enemy.rangeY)) {
                                                boolean startAttack = true;
                                                int dx = enemy.x - player.x;
                                                int dy = enemy.y - player.y;
                                                int direction;
                                                if (Math.abs(dx) >= Math.abs(dy)) {
                                                    if (dx > 0) {
                                                        direction = 2;
                                                    } else {
                                                        direction = 3;
                                                    }
                                                } else if (dy > 0) {
                                                    direction = 0;
                                                } else {
                                                    direction = 1;
                                                }
                                                if (!enemy.isBlocked(player.x, player.y, 48, 48)) {
                                                    // The turn-away chance is pattern × 10 percent, so
                                                    // pattern 10 and above always turn when close.
                                                    if (!enemy.turning && Db.randomInt(100) < pattern * 10) {
                                                        enemy.waitTimer = 20;
                                                        enemy.state = 1;
                                                        enemy.direction = (byte) (direction ^ 1);
                                                        startAttack = false;
                                                        enemy.turning = true;
                                                    }
                                                } else {
                                                    enemy.turning = false;
                                                }
                                                if (enemy.waitTimer < enemy.waitMax) {
                                                    enemy.waitTimer++;
                                                } else if (startAttack) {
                                                    enemy.waitTimer = 0;
                                                    enemy.stepCount = 0;
                                                    enemy.direction = (byte) direction;
                                                    enemy.pathSteps = new short[7];
                                                    enemy.state = 2;
                                                }
                                            } else if (enemy.stepCount > 10) {
                                                moveEnemy(enemy, player.x, player.y);
                                            } else {
                                                enemy.stepCount++;
                                            }
                                        } else {
                                            enemy.moved = false;
                                            updateEnemyState(enemy);
                                        }
                                    }
                                } else if (enemy.aiType == 5) {
                                    byte pattern = enemy.pattern;
                                    short patrolX = patrolPoints[patrolIndex][0];
                                    short patrolY = patrolPoints[patrolIndex][1];
                                    if (enemy.state == 4) {
                                        if (enemy.waitTimer < (pattern << 2) + 2) {
                                            // The wait is drawn from pattern × 4 + 2 to pattern ×
                                            // 5 + 5. For example, pattern 2 gives 10..15.
                                            enemy.waitTimer = (byte) Db.randomBetween((pattern << 2) + 2, pattern * 5 + 5);
                                        }
                                    } else if (enemy.state != 5) {
                                        if (enemy.state == 2) {
                                            enemy.waitTimer++;
                                        } else if (!player.hidden && !enemy.isBlocked(player.x, player.y, enemy.offX, enemy.offY)) {
                                            boolean startAttack = false;
                                            enemy.waitTimer++;
                                            if (enemy.waitTimer >= enemy.waitMax) {
                                                if (Math.abs(player.x - enemy.x) < enemy.rangeX && Math.abs(player.y - player.height / 2
                                                        - (enemy.y - enemy.height / 2)) < enemy.height / 2 + 2) {
                                                    if (enemy.x - player.x <= 0) {
                                                        enemy.direction = 3;
                                                    } else if (enemy.x - player.x > 0) {
                                                        enemy.direction = 2;
                                                    }
                                                    startAttack = true;
                                                } else if (Math.abs(player.y - player.height / 2 - (enemy.y - enemy.height / 2))
                                                        < enemy.rangeY && Math.abs(player.x - enemy.x) < enemy.width / 2 + 2) {
                                                    if (enemy.y - player.y <= 0) {
                                                        enemy.direction = 1;
                                                    } else if (enemy.y - player.y > 0) {
                                                        enemy.direction = 0;
                                                    }
                                                    startAttack = true;
                                                }
                                                if (startAttack) {
                                                    enemy.state = 2;
                                                    enemy.pathSteps = new short[7];
                                                    enemy.waitTimer = 0;
                                                    enemy.stepCount = 0;
                                                } else if (enemy.stepCount > enemy.sightRange) {
                                                    // Rush towards the patrol point at double speed
                                                    enemy.velocityX = (byte) (enemy.speed << 1);
                                                    enemy.velocityY = (byte) (enemy.speed << 1);
                                                    enemy.boost = 4;
                                                    moveEnemy(enemy, patrolX, patrolY);
                                                }
                                                enemy.stepCount++;
                                            } else {
                                                enemy.velocityX = enemy.speed;
                                                enemy.velocityY = enemy.speed;
                                                enemy.boost = 0;
                                                updateEnemyState(enemy);
                                            }
                                        } else {
                                            enemy.velocityX = enemy.speed;
                                            enemy.velocityY = enemy.speed;
                                            enemy.boost = 0;
                                            updateEnemyState(enemy);
                                        }
                                    }
                                } else if (enemy.aiType == 4) {
                                    if (enemy.state == 4) {
                                        enemy.waitTimer = (byte) Db.randomInt(enemy.waitMax);
                                    } else if (enemy.state == 2) {
                                        if (enemy.sprite.getFrame() == 6) {
                                            addMissile(enemy, 6, 0);
                                        }
                                    } else if (enemy.state != 5) {
                                        if (!player.hidden && !enemy.isBlocked(player.x, player.y, enemy.offX, enemy.offY)) {
                                            enemy.waitTimer++;
                                            boolean startAttack = false;
                                            int direction = 0;
                                            // Alignment here allows 5 units beyond the full hit
                                            // size, wider than the half-size rule used by the
                                            // other types.
                                            if (Math.abs(player.x - enemy.x) < enemy.rangeX && Math.abs(player.y - player.height / 2
                                                    - (enemy.y - enemy.height / 2)) < enemy.height + 5) {
                                                if (enemy.x - player.x <= 0) {
                                                    direction = 3;
                                                } else if (enemy.x - player.x > 0) {
                                                    direction = 2;
                                                }
                                                if (enemy.waitTimer >= enemy.waitMax) {
                                                    startAttack = true;
                                                }
                                            } else if (Math.abs(player.y - player.height / 2 - (enemy.y - enemy.height / 2)) < enemy.rangeY
                                                    && Math.abs(player.x - enemy.x) < enemy.width + 5) {
                                                if (enemy.y - player.y <= 0) {
                                                    direction = 1;
                                                } else if (enemy.y - player.y > 0) {
                                                    direction = 0;
                                                }
                                                if (enemy.waitTimer >= enemy.waitMax) {
                                                    startAttack = true;
                                                }
                                            }
                                            if (!enemy.isBlocked(player.x, player.y, 40, 40)) {
                                                if (!enemy.turning && Db.randomInt(100) < 20) {
                                                    enemy.waitTimer = 20;
                                                    enemy.state = 1;
                                                    enemy.direction = (byte) (direction ^ 1);
                                                    startAttack = false;
                                                    enemy.turning = true;
                                                }
                                            } else {
                                                enemy.turning = false;
                                            }
                                            if (startAttack) {
                                                enemy.waitTimer = 0;
                                                enemy.stepCount = 0;
                                                enemy.pathSteps = new short[7];
                                                enemy.direction = (byte) direction;
                                                enemy.turning = false;
                                                enemy.state = 2;
                                            } else if (enemy.stepCount > 10 && !enemy.turning) {
                                                if (enemy.waitTimer >= enemy.waitMax) {
                                                    moveEnemy(enemy, player.x, player.y);
                                                }
                                            } else if (!enemy.turning) {
                                                enemy.stepCount++;
                                            }
                                        } else {
                                            enemy.moved = false;
                                            updateEnemyState(enemy);
                                        }
                                    }
                                }
                                // patrolIndex counts enemies within this frame only and starts
                                // again at 0 on the next frame.
                                patrolIndex++;
                                patrolIndex = Math.min(3, patrolIndex);
                            }
                        }
                    } else {
                        enemies.removeElementAt(index);
                    }
                }
            }
            // Scripted missiles fired one after another from fireData
            if (attackTimer > 0 && --attackTimer == 0) {
                // Scripted shots have no owning enemy.
                addMissile((Enemy) null, (int) fireData[fireIndex], 0);
                if (++fireIndex >= fireData.length) {
                    fireIndex = 0;
                }
            }
            // Missiles are also walked backwards so they can be removed in place.
            for (int index = missiles.size() - 1; index >= 0; index--) {
                Entity missile;
                switch ((missile = (Entity) missiles.elementAt(index)).type) {
                    case 1:
                    case 5:
                    case 6:
                        missile.x += missile.velocityX;
                        missile.y += missile.velocityY;
                        break;
                    case 2:
                    case 3:
                        // Types 2 and 3 do not move. They disappear when their animation cycle
                        // ends.
                        if (missile.sprite.isCycleEnd()) {
                            removeMissile(missile, index);
                        }
                        break;
                    case 4:
                        missile.x += missile.velocityX;
                        missile.y += missile.velocityY;
                        // Turns to a vertical path once level with its target
                        if (Math.abs(missile.targetX - missile.x) <= 4 && missile.velocityY == 0) {
                            missile.velocityX = 0;
                            if (missile.targetY > missile.y) {
                                missile.velocityY = 5;
                                break;
                            }
                            missile.velocityY = -5;
                        }
                        break;
                    default:
                        break;
                }
                // A missile that touches a targetable player damages it and is removed.
                if (player != null && player.hittable && missile.sprite != null && missile.sprite.collides(player.sprite)) {
                    attackEnemy(missile, player, 0);
                    removeMissile(missile, index);
                }
                if (missile.type == 1) {
                    // Type 1 is removed when a 4×4 box around it meets a 10×10 box around its
                    // target.
                    if (missile.sprite != null && Db.intersects(missile.x - 2, missile.y - 2, 4, 4,
                            missile.targetX - 5, missile.targetY - 5, 10, 10)) {
                        removeMissile(missile, index);
                    }
                } else if ((missile.type == 4 || missile.type == 5 || missile.type == 6) && missile.sprite != null
                        && isOutsideView(missile)) {
                    removeMissile(missile, index);
                }
            }
        }
    }

    private static void removeMissile(Entity missile, int index)
    {
        missile.sprite = null;
        missiles.removeElementAt(index);
        busy = true;
    }

    private void updateProjectiles()
    {
        if (activeSkill != null && activeSkill.owner.equals(player))
        {
            // stop firing when died
            if (player.state == 5)
            {
                activeSkill = null;
                player.weapon = null;
                actionPending = paused;
                return;
            }
            if (player.weapon != null)
            {
                for (int i = 0; i < enemies.size(); i++)
                {
                    Enemy enemy = (Enemy) enemies.elementAt(i);
                    // Skip enemies that are dying, in action 5 or 6, inactive, off screen or not
                    // hittable. The player's weapon can strike several enemies in a single frame.
                    if (enemy.spawnState == 0
                        && enemy.state != 5
                        && enemy.state != 6
                        && enemy.active
                        && !isOutsideView((Entity) enemy)
                        && enemy.hittable && player.weapon.collides(enemy.sprite))
                    {
                        attackWithProjectile(activeSkill, enemy);
                    }
                }
            }
        }

        // The loop walks backwards so that removeElementAt does not skip the next attack.
        for (int i = npcList.size() - 1; i >= 0; i--)
        {
            Attack attack = (Attack) npcList.elementAt(i);
            // The cast assumes every owner is an Actor. If the owner dies in action 5, its attack
            // ends the same frame.
            if (((Enemy) attack.owner).state == 5)
            {
                attack.alive = false;
            }
            if (!attack.alive)
            {
                npcList.removeElementAt(i);
            }
            else if (attack.owner != null && attack.owner.kind == 5)
            {
                for (int part = 0; part < attack.parts.length; part++)
                {
                    Entity entity;
                    if ((entity = attack.parts[part]) != null && !isOutsideView(entity) && player.hittable && entity.sprite.collides(player.sprite))
                    {
                        // Kind 19 marks the part that struck the player.
                        if (attack.kind == 19)
                        {
                            attack.parts[part].hit = true;
                        }
                        attackWithProjectile(attack, player);
                    }
                }
            }
            attack.update();
        }
    }

    private void spawnEffect(int group, int effectId, Entity target, int layer)
    {
        if (effectId == -1)
        {
            return;
        }
        if (effectLists == null)
        {
            effectLists = new Vector[2];

            for (int i = 0; i < effectLists.length; i++)
            {
                effectLists[i] = new Vector();
            }
        }
        Sprite[] effect;
        (effect = new Sprite[2])[0] = SpriteLoader.loadSprite("/xgg.sprite", "/xgg.png");
        effect[0].playAction(effectId);
        effect[0].layer = (byte) layer;
        effect[0].setPosition(target.x, target.y - target.sprite.getHeight() / 2);

        if (effectId == 5)
        {
            effect[1] = SpriteLoader.copy(this.effectSprite);
        }

        effectLists[0].addElement(effect);
    }

    private void attackEnemy(Entity attacker, Enemy target, int push)
    {
        // byPlayer selects the formula. Hits from the player set lastHitEnemy, while other sources
        // need Db.damageEnabled.
        int byPlayer = 0;
        if (attacker.equals(player))
        {
            byPlayer = 1;
            bossTarget = target;
            attackCooldown = 0;
        }
        else if (!Db.damageEnabled)
        {
            return;
        }

        if (target.invincible)
        {
            return;
        }

        if (target.invulnerableTimer > 0)
        {
            return;
        }

        // miss check: dodge for the player's hits, accuracy for the others
        int roll = Db.randomInt(1000);
        if (byPlayer != 0)
        {
            if (roll < target.dodgeChance)
            {
                target.showDamage(0, false);
                return;
            }
        }
        else if (roll > attacker.accuracy)
        {
            target.showDamage(0, false);
            return;
        }

        if (byPlayer != 0)
        {
            Enemy.comboCount++;
            int staggerRoll = Db.randomInt(1000);

            // Category 3 targets build bossHits, which updateTower reads past 5. Action 3 or 20
            // blocks stagger through the sentinel -1.
            if (target.aiType == 3)
            {
                bossHits++;
                if (target.state == 3 || target.state == 20)
                {
                    staggerRoll = -1;
                }
                if (target.variant == 5 && staggerRoll != -1)
                {
                    target.state = 4;
                }
            }

            target.hitType = 3;

            // Stagger happens when the roll reaches staggerResist, and the knockback grows with
            // the player's comboLevel.
            if (staggerRoll >= target.staggerResist)
            {
                if (target.aiType == 2 || target.aiType == 3 && target.variant == 6)
                {
                    target.direction = (byte) (attacker.direction ^ 1);
                }
                target.state = 4;

                if (player.comboLevel == 2)
                {
                    target.knockbackCurve = new short[]{4, 3, 2, 0, 0, 0, 0};
                }
                else if (player.comboLevel == 1)
                {
                    target.knockbackCurve = new short[]{2, 1, 0, 0, 0, 0, 0};
                }
                else
                {
                    target.knockbackCurve = new short[6];
                }
            }
        }
        else
        {
            target.hitType = 6;
            target.knockbackCurve = new short[]{4, 3, 2, 0, 0, 0, 0};
            keyLocked = true;
            bannerFrames = 0;
            target.direction = (byte) (attacker.direction ^ 1);
            target.state = 4;

            if (scoreBox != null)
            {
                scoreBox.hitsTaken++;
            }
        }

        // The target cannot be hit again until something sets hittable back.
        target.hittable = false;

        int baseDamage = 0;
        boolean critical = false;
        int damage;
        if (byPlayer != 0)
        {
            Enemy source = (Enemy) attacker;
            // Player hit: damage is attack plus bonus, reduced by the target's defense in
            // permille, then negated so damage is negative. Example: attack 100, defensePermille
            // 200 gives raw -80.
            int raw = -(source.getAttack() + source.attackBonus - (source.getAttack() + source.attackBonus) * target.defensePermille / 1000);
            // A spread of 95..105 percent on raw. Example: raw -80 with a roll of 103 gives -82.
            damage = Db.randomBetween(95, 105) * raw / 100;
            // Crit when a roll against the source's crit rate beats a roll against the target's
            // crit resistance. With a resistance of 0 or less the crit rate alone decides.
            if (Db.randomInt(source.getCritRate() + source.critBonus) > Db.randomInt(target.critResist))
            {
                critical = true;
                if (mode == 0)
                {
                    // Easiest difficulty doubles a crit plus the global bonus. Example: -82 with a
                    // bonus of 0 becomes -164. Other values of difficulty above 1 keep crits at
                    // normal damage but still shake the screen.
                    damage = damage * (200 + Enemy.critDamageBonus) / 100;
                }
                else if (mode == 1)
                {
                    damage = damage * (150 + Enemy.critDamageBonus) / 100;
                }
                setShake(1, 4, 2);
            }
        }
        else
        {
            if (attacker.attack > 0)
            {
                // Physical part: attack minus both defenses, clamped at 0 so a strong defense
                // never heals the target.
                baseDamage = 0 - Math.max(0, attacker.attack - target.getDefense() - target.defenseBonus);
            }
            if (attacker.magicAttack > 0)
            {
                baseDamage -= Math.max(0, attacker.magicAttack - target.getMagicDefense());
            }
            // The floor is 15 percent of the attacker's total attack, so a heavily armoured target
            // still loses that much. Example: attack 40 and magic 0 give a floor of -6. The
            // smaller, that is the stronger, of the two values wins.
            damage = Math.min(-(attacker.attack + attacker.magicAttack) * 15 / 100, baseDamage);
            if (Db.randomInt(1000) < attacker.critChance)
            {
                critical = true;
                // Crit against the player is one and a half times the damage. Example: -10 becomes
                // -15.
                damage = damage * 15 / 10;
            }
        }

        // a hit always takes at least one point
        if (damage >= 0)
        {
            damage = -1;
        }

        target.applyDamage(damage);
        target.showDamage(damage, critical);

        if (critical)
        {
            spawnEffect(0, 1, target, 1);
        }
        else
        {
            spawnEffect(0, 0, target, 1);
        }

        // A target in action 4 (hit) does not switch to death here.
        if (target.hp <= 0 && target.state != 4)
        {
            if (target.aiType == 3)
            {
                // bossDefeated goes false while the boss dies and turns true in killEnemy.
                bossDefeated = false;
            }
            target.state = 5;
        }

        if (push != 0)
        {
            target.pushDistance = (short) push;
            target.pushMode = 1;
        }
    }

    private void attackWithProjectile(Attack attack, Enemy target)
    {
        // Here byPlayer is 1 for any target other than the player, even if the owner is not the
        // player.
        int byPlayer = 1;
        if (target.equals(player))
        {
            byPlayer = 0;

            if (!Db.damageEnabled)
            {
                return;
            }

            keyLocked = true;
            bannerFrames = 0;
        }
        else
        {
            bossTarget = target;
            attackCooldown = 0;
        }

        if (target.invincible)
        {
            return;
        }

        if (target.invulnerableTimer > 0)
        {
            return;
        }

        // Category 3 never flinches or takes knockback from projectiles. It only adds to
        // bossHits.
        if (target.aiType != 3)
        {
            if (attack.kind != 22)
            {
                target.state = 4;
            }
            if (attack.kind != 8 && attack.kind != 24 && attack.kind != 30)
            {
                if (attack.kind != 6 && attack.kind != 32 && attack.kind != 1)
                {
                    if (attack.kind == 2)
                    {
                        target.knockbackCurve = new short[]{6, 4, 2, 0, 0, 0, 0};
                    }
                    else if (attack.kind == 29)
                    {
                        target.knockbackCurve = new short[]{5, 4, 3, 0, 0, 0, 0};
                    }
                    else
                    {
                        target.knockbackCurve = new short[]{0, 0, 0, 0, 0, 0, 0};
                    }
                }
                else
                {
                    target.knockbackCurve = new short[]{10, 8, 6, 0, 0, 0, 0};
                }
            }
            else
            {
                target.knockbackCurve = new short[]{10, 8, 6, 0, 0, 0, 0};
            }

            if (attack.effect == 6)
            {
                // Push effect: the distance is 12 per power point. Example: power 3 pushes 36.
                target.pushDistance = (short) (attack.power * 12);
                target.pushStep = 0;
                target.pushed = true;
            }
        }
        else
        {
            bossHits++;
        }

        target.hitType = 1;
        if (attack.owner.equals(player))
        {
            Enemy.comboCount++;
        }

        int baseDamage = 0;
        boolean critical = false;
        Enemy source = (Enemy) attack.owner;
        int damage;
        if (byPlayer != 0)
        {
            int power = source.getAttack() + source.attackBonus;
            // damagePercent scales the power before defense is taken off. Example: power 100, 150
            // percent and defense 200 permille give raw -130.
            int raw = -(power * attack.damagePercent / 100 - power * target.defensePermille / 1000);
            damage = Db.randomBetween(95, 105) * raw / 100;
            if (Db.randomInt(source.getCritRate() + source.critBonus) > Db.randomInt(target.critResist))
            {
                critical = true;
                if (mode == 0)
                {
                    damage = damage * (200 + Enemy.critDamageBonus) / 100;
                }
                else if (mode == 1)
                {
                    damage = damage * (150 + Enemy.critDamageBonus) / 100;
                }
                setShake(1, 4, 2);
            }
        }
        else
        {
            if (source.attack > 0)
            {
                baseDamage = 0 - Math.max(0, source.attack * attack.damagePercent / 100 - target.getDefense() - target.defenseBonus);
            }
            if (source.magicAttack > 0)
            {
                baseDamage -= Math.max(0, source.magicAttack * attack.damagePercent / 100 - target.getMagicDefense());
            }
            damage = Math.min(-(source.attack + source.magicAttack) * 15 / 100, baseDamage);
            if (Db.randomInt(1000) < source.critChance)
            {
                critical = true;
                damage = damage * 15 / 10;
            }
        }

        if (damage >= 0)
        {
            damage = -1;
        }

        target.applyDamage(damage);
        target.showDamage(damage, critical);

        if (critical)
        {
            spawnEffect(0, 1, target, 1);
        }
        else
        {
            spawnEffect(0, 0, target, 1);
        }

        // Death is suppressed while gameState is 4.
        if (target.hp <= 0 && controlFlag != 4)
        {
            if (target.aiType == 3)
            {
                bossDefeated = false;
            }
            target.state = 5;
        }
    }

    private void addMissile(Enemy shooter, int kind, int frame)
    {
        Entity missile = new Entity(this);
        switch (kind)
        {
            case 1:
            case 5:
            {
                setMissileSprite(missile, shooter, kind, 0);

                // aim at the player
                missile.targetX = player.x;
                missile.targetY = player.y;

                // The missile's speed follows the ratio of the distances. Example: dx 60 and dy 20
                // give vx 6 and vy 20/(60/6) = 2. Math.max keeps the divisor at least 1 when the
                // axis is shorter than 6.
                int abs = Math.abs(player.x - shooter.x);
                int abs2 = Math.abs(player.y - shooter.y);

                // the longer axis moves at full speed
                if (abs >= abs2)
                {
                    missile.velocityX = 6;
                    missile.velocityY = (byte) (abs2 / Math.max(1, abs / missile.velocityX));
                }
                else
                {
                    missile.velocityY = 6;
                    missile.velocityX = (byte) (abs / Math.max(1, abs2 / missile.velocityY));
                }

                // The signs are applied after the magnitudes because the math above uses absolute
                // distances.
                if (player.x - shooter.x < 0)
                {
                    missile.velocityX = (byte) -missile.velocityX;
                }
                if (player.y - shooter.y < 0)
                {
                    missile.velocityY = (byte) -missile.velocityY;
                }
                break;
            }
            case 2:
                missile.type = (short) kind;
                missile.setPosition(shooter.x, shooter.y);
                missile.stationary = true;
                missile.sprite = SpriteLoader.loadSprite(new StringBuffer().append(Attack.spriteNames[12]).append(".sprite").toString(), Attack.spriteNames[12]);
                missile.velocityX = 0;
                missile.velocityY = 0;
                break;
            case 3:
                missile.direction = 1;
                missile.type = (short) kind;
                missile.attack = shooter.attack;
                missile.critChance = shooter.critChance;
                missile.accuracy = shooter.accuracy;
                missile.setPosition(player.x, player.y);
                missile.stationary = true;
                missile.sprite = SpriteLoader.loadSprite(new StringBuffer().append(Attack.spriteNames[13]).append(".sprite").toString(), Attack.spriteNames[13]);
                missile.velocityX = 0;
                missile.velocityY = 0;
                break;
            case 4:
                setMissileSprite(missile, shooter, kind, 0);
                missile.targetX = player.x;
                missile.targetY = player.y;
                // Kind 4 only travels horizontally toward where the player stood.
                if (shooter.x > missile.targetX)
                {
                    missile.velocityX = -5;
                }
                else if (shooter.x < missile.targetX)
                {
                    missile.velocityX = 5;
                }
                else
                {
                    missile.velocityX = 0;
                }
                missile.velocityY = 0;
                break;
            // Direction 0 is up, 1 down, 2 left, 3 right, and the sprite frame follows it. Any
            // other direction leaves the frame as passed and the speed at zero.
            case 6:
                missile.velocityY = 0;
                missile.velocityX = 0;
                if (shooter.direction == 1)
                {
                    frame = 0;
                    missile.velocityY = 8;
                }
                else if (shooter.direction == 2)
                {
                    frame = 1;
                    missile.velocityX = -8;
                }
                else if (shooter.direction == 0)
                {
                    frame = 2;
                    missile.velocityY = -8;
                }
                else if (shooter.direction == 3)
                {
                    frame = 3;
                    missile.velocityX = 8;
                }
                setMissileSprite(missile, shooter, kind, frame);
                break;
            default:
                break;
        }

        missiles.addElement(missile);
        busy = true;
    }

    private static void setMissileSprite(Entity missile, Enemy shooter, int kind, int frame)
    {
        if (kind == 1)
        {
            missile.setPosition(shooter.x, shooter.y);
            missile.sprite = SpriteLoader.loadSprite(new StringBuffer().append(Attack.spriteNames[7]).append(".sprite").toString(), Attack.spriteNames[7]);
        }
        else if (kind == 5)
        {
            missile.setPosition(shooter.x, shooter.y - 5);
            missile.sprite = SpriteLoader.loadSprite(new StringBuffer().append(Attack.spriteNames[9]).append(".sprite").toString(), Attack.spriteNames[9]);
        }
        else if (kind == 4)
        {
            missile.setPosition(shooter.x, shooter.y - 5);
            missile.sprite = SpriteLoader.loadSprite(new StringBuffer().append(Attack.spriteNames[15]).append(".sprite").toString(), Attack.spriteNames[15]);
        }
        else if (kind == 6)
        {
            missile.setPosition(shooter.x, shooter.y - 5);
            missile.sprite = SpriteLoader.loadSprite(new StringBuffer().append(Attack.spriteNames[30]).append(".sprite").toString(), Attack.spriteNames[30]);
        }

        // Only kinds 1, 4, 5 and 6 load a sprite above. Any other kind leaves sprite null here.
        missile.sprite.playAction(frame);
        missile.direction = shooter.direction;
        missile.type = (short) kind;
        missile.width = 10;
        missile.height = 10;

        missile.magicAttack = shooter.magicAttack;
        missile.attack = shooter.attack;
        missile.critChance = shooter.critChance;
        missile.accuracy = shooter.accuracy;
    }

    public static void addAttack(Attack attack)
    {
        npcList.addElement(attack);
    }

    private static void moveEnemy(Enemy enemy, int destX, int destY)
    {
        // Gives up after more than 100 ticks of moving without reaching the target.
        if (enemy.moveTicks > 100)
        {
            enemy.moveTicks = 0;
            enemy.resetAction(false);
            return;
        }

        enemy.waitTimer = enemy.waitMax;

        if (enemy.state != 1)
        {
            enemy.state = 1;
        }
        else if (!enemy.moved)
        {
            // blocked: turn to the next direction
            enemy.moveTicks = 0;
            // Turns clockwise in the order 0,1,2,3 while blocked.
            enemy.direction = (byte) (++enemy.direction % 4);
            return;
        }

        // Vertical is aligned before horizontal, each within half the size minus 2.
        if (enemy.y - destY <= -enemy.height / 2 + 2)
        {
            enemy.direction = 1;
            return;
        }
        if (enemy.y - destY > enemy.height / 2 - 2)
        {
            enemy.direction = 0;
            return;
        }
        if (enemy.x - destX <= -enemy.width / 2 + 2)
        {
            enemy.direction = 3;
            return;
        }
        if (enemy.x - destX > enemy.width / 2 - 2)
        {
            enemy.direction = 2;
            return;
        }
        enemy.resetAction(false);
    }

    private static void updateEnemyState(Enemy enemy)
    {
        enemy.moveTicks = 0;
        enemy.idleTicks++;

        // still near the home position
        if (Db.intersects(enemy.x, enemy.y, 1, 1, enemy.offsetX - hitboxSize / 2, enemy.offsetY - hitboxSize / 2, hitboxSize, hitboxSize))
        {
            // At home: after 20 idle ticks, half the time it starts walking in a random direction
            // for 6..10 ticks.
            if (enemy.state != 1 && enemy.idleTicks >= 20)
            {
                if (Db.randomBetween(0, 100) > 50)
                {
                    return;
                }

                enemy.idleTicks = 0;
                enemy.direction = (byte) Db.randomBetween(0, 3);
                stayTime = (byte) Db.randomBetween(6, 10);
                enemy.state = 1;
                return;
            }
            if (enemy.idleTicks >= stayTime || !enemy.moved)
            {
                enemy.resetAction(false);
                return;
            }
        }
        else if (enemy.idleTicks >= 10)
        {
            // walk back home
            enemy.returning = true;
            enemy.state = 1;
            enemy.moveTo(enemy.offsetX, enemy.offsetY);
        }
    }

    private static void resetState()
    {
        animSeq = null;
        pathGrid = null;
        currentAttack = null;
        behavior = 0;
        aggressive = true;
        bossHits = 0;
        attackCount = 0;
        bossActive = false;
        bonusTimer = 0;
        maxAttacks = 3;
    }

    private void updateTower(Enemy boss)
    {
        if (boss.state == 4)
        {
            boss.setAction(4);

            if (boss.sprite.isAtEnd())
            {
                boss.resetAction(true);
            }

            return;
        }

        if (boss.state == 5)
        {
            boss.setAction(5);

            if (boss.sprite.getFrame() == 1)
            {
                startBriefFreeze(16711680, 6);

                // the boss takes its summons with it
                for (int i = 0; i < enemies.size(); i++)
                {
                    Enemy other = (Enemy) enemies.elementAt(i);
                    // Summons have type 127 plus the stage number, and dialogBox must be set here.
                    if (other.type == 127 + scoreBox.stageNumber)
                    {
                        other.state = 5;
                    }
                }
            }

            if (boss.sprite.isAtEnd())
            {
                killEnemy(boss);
            }

            return;
        }

        if (boss.state == 3)
        {
            if (boss.subState == 1)
            {
                int count = 0;

                for (int i = enemies.size() - 1; i >= 0; i--)
                {
                    Enemy other;
                    if ((other = (Enemy) enemies.elementAt(i)) != null && other.active && other.type == 16)
                    {
                        count++;
                    }
                }

                // With more than 4 active type 16 enemies it skips summoning and shoots instead.
                if (count > 4)
                {
                    boss.subState = 2;
                    return;
                }

                boss.setAction(1);
                addMissile(boss, 2, 0);
                boss.subState = 0;
                if (scoreBox != null)
                {
                    addSprite(127 + scoreBox.stageNumber, 10, 12, 14, 1, true);
                    addSprite(127 + scoreBox.stageNumber, 10, 16, 14, 1, true);
                    return;
                }
            }
            else if (boss.subState == 2)
            {
                boss.setAction(2);

                if (boss.sprite.getFrame() == 6)
                {
                    addMissile(boss, 3, 0);

                    if (++attackCount >= maxAttacks)
                    {
                        boss.subState = 0;
                        return;
                    }
                }
            }
            else if (boss.subState == 3)
            {
                boss.setAction(3);

                if (boss.sprite.getFrame() == 6)
                {
                    npcList.addElement(currentAttack);
                    boss.subState = 0;
                    return;
                }
            }
            else if (boss.subState == 0 && boss.sprite.isAtEnd())
            {
                boss.resetAction(true);
            }

            return;
        }

        // More than 5 hits from the player force a barrage.
        if (bossHits > 5)
        {
            boss.subState = 2;
            boss.waitTimer = 0;
            bossHits = 0;
            boss.state = 3;
            return;
        }

        if (!boss.isBlocked(player.x, player.y, boss.rangeX, boss.rangeY))
        {
            boss.waitTimer++;

            if (boss.waitTimer > boss.waitMax)
            {
                boss.waitTimer = 0;
                int roll = Db.randomInt(1000);
                boss.state = 3;
                bonusTimer += 10;

                // bonusTimer grows by 10 on each attack pick, which shifts rolls toward phase 1.
                // Phase 1 resets it. Below half HP the barrage has 5 shots.
                if (roll + bonusTimer < 400)
                {
                    boss.subState = 2;
                    attackCount = 0;
                    if (boss.hp < boss.getMaxHp() / 2)
                    {
                        maxAttacks = 5;
                        return;
                    }
                    maxAttacks = 3;
                    return;
                }

                if (roll + bonusTimer < 800)
                {
                    boss.subState = 3;
                    (currentAttack = new Attack(this, boss)).start(15);
                    return;
                }

                boss.subState = 1;
                bonusTimer = 0;
            }
        }
    }

    private static void killEnemy(Enemy enemy)
    {
        // Clears the static boss state so the next boss starts fresh.
        resetState();
        bossDefeated = true;
        enemy.spawnState = 1;
        enemy.remove();
    }

    /**
     * Chooses between a fresh map load (sceneState 1) and a restore from saveStream (sceneState
     * 2), then always draws the loading screen; nothing here runs while BeginMidlet.paused is set.
     */
    public final void updateScene() {
        if (!BeginMidlet.paused) {
            switch (this.sceneState) {
                case 1:
                    // Fresh map load, one step per call
                    switch (this.step) {
                        case 1:
                            SpriteLoader.reset();
                            this.keyLocked = false;
                            this.raining = false;
                            this.arrowActive = false;
                            difficulty = 0;
                            setShake(0, 2, 0);
                            enemyVisible = true;
                            running = true;
                            Hud.hudVisible = true;
                            rainDrops = null;
                            dropSpeeds = null;
                            dropStates = null;
                            resetGameState();
                            GameCanvas.setRefresh(false);
                            if (camera != null) {
                                camera.release();
                                camera = null;
                            }
                            // The old map layer is released and its reference dropped before the
                            // collection, so its memory can be reclaimed before the new layer is
                            // built in step 3.
                            System.gc();
                            break;
                        case 3:
                            camera = new MapLayer();
                            camera.attach(this);
                            camera.load(currentMapFile);
                            camera.setStep(0);
                            break;
                        case 4:
                            camera.setStep(1);
                            break;
                        case 5:
                            camera.setStep(2);
                            camera.setStep(3);
                            camera.setSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
                            active = true;
                            boundsLeft = 0;
                            boundsTop = 0;
                            boundsRight = camera.width;
                            boundsBottom = camera.height;
                            letterbox = false;
                            // areaX takes the map height and areaY takes the width; the restore
                            // branch reads them back in that same crossed order.
                            areaX = camera.height;
                            areaY = camera.width;
                            areaOffsetX = (short) 0;
                            areaOffsetY = (short) 0;
                            // A waiting caller is flagged once and its reference cleared, so it is
                            // notified only one time per load.
                            if (activeCaller != null) {
                                activeCaller.finished = true;
                                activeCaller = null;
                            }
                            dirty = true;
                            break;
                        case 10:
                            if (camera != null) {
                                camera.setLevel(difficulty);
                            }
                            this.buildWalkGrid();
                            int n = objList.size();
                            // Each object's sprite id is shifted by the difficulty byte before it
                            // is loaded, so at difficulty 2 an object with id 40 loads sprite 42;
                            // running this twice would shift the id twice.
                            for (int j = 0; j < n; j++) {
                                Entity spn;
                                SpriteLoader.unloadResource((spn = (Entity) objList.elementAt(j)).sprite.imageId);
                                spn.sprite.imageId = (short)(spn.sprite.imageId + (short) difficulty);
                                SpriteLoader.loadImage(spn.sprite.imageId);
                            }
                            if (this.scoreBox != null) {
                                SpriteLoader.loadImage(143);
                                SpriteLoader.loadImage(114);
                                SpriteLoader.loadImage(115);
                                SpriteLoader.loadImage(116);
                                SpriteLoader.loadImage(117);
                                SpriteLoader.loadImage(118);
                                this.effectSprite = SpriteLoader.loadAnimation("/xgg.sprite", "xgg", false);
                                SpriteLoader.loadImage(98);
                            }
                            int layer = SpriteLoader.getLayer();
                            SpriteLoader.loadImage(layer);
                            rebuildSpriteList(enemyVisible);
                            actionPending = false;
                            break;
                    }
                    // Steps 6 to 9 do no work in a fresh load, and once the step reaches 9 it only
                    // advances when it is already 10 or more, so a fresh load stops at 9 until
                    // something else moves it on.
                    if ((this.step < 9 || this.step >= 10)) {
                        this.step++;
                    }
                    break;
                case 2:
                    // Load that restores the scene from the data stream
                    try {
                        // The reads below must match the order in which the stream was written,
                        // field by field; moving, adding or removing any read shifts every value
                        // after it.
                        switch (this.step) {
                            case 1:
                                SpriteLoader.reset();
                                Db.reset();
                                this.keyLocked = false;
                                this.raining = false;
                                this.arrowActive = false;
                                rainDrops = null;
                                dropSpeeds = null;
                                dropStates = null;
                                resetGameState();
                                GameCanvas.setRefresh(false);
                                if (camera != null) {
                                    camera.release();
                                    camera = null;
                                }
                                // These three values are read in step 1 because step 3 needs
                                // currentMapFile to load the map.
                                mode = saveStream.readByte();
                                currentMapFile = saveStream.readString();
                                setRecordTitle(saveStream.readString());
                                break;
                            case 3:
                                camera = new MapLayer();
                                camera.attach(this);
                                camera.load(currentMapFile);
                                camera.setStep(0);
                                camera.setStep(1);
                                break;
                            case 4:
                                camera.setStep(2);
                                break;
                            case 5:
                                camera.setStep(3);
                                camera.setStep(4);
                                camera.setSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
                                boundsLeft = saveStream.readShort();
                                boundsTop = saveStream.readShort();
                                boundsRight = saveStream.readShort();
                                boundsBottom = saveStream.readShort();
                                letterbox = saveStream.readBoolean();
                                areaOffsetY = saveStream.readShort();
                                areaOffsetX = saveStream.readShort();
                                areaY = saveStream.readShort();
                                areaX = saveStream.readShort();
                                break;
                            case 7:
                                player = null;
                                passiveSkills = null;
                                buffActive = null;
                                createPlayer(true);
                                // Both coordinates are read in argument order, x first and then y,
                                // which matches Java's left-to-right evaluation of arguments.
                                player.setPosition(saveStream.readShort(), saveStream.readShort());
                                player.direction = saveStream.readByte();
                                player.stunned = saveStream.readBoolean();
                                player.setAction(4);
                                readPlayerState(saveStream);
                                player.setStandAnim(true);
                                loadMapData(saveStream);
                                break;
                            case 9:
                                // Npcs, monsters, objects and events are read in this fixed order
                                // to match the stream layout.
                                this.loadNpcs(saveStream);
                                this.loadMonsters(saveStream);
                                this.loadObjects(saveStream);
                                this.loadEvents(saveStream);
                                this.readEntryList();
                                break;
                            case 10:
                                int i;
                                actionPending = true;
                                controlFlag = 1;
                                centerViewOnPlayer();
                                demoMode = saveStream.readBoolean();
                                enemyVisible = saveStream.readBoolean();
                                running = saveStream.readBoolean();
                                Hud.hudVisible = saveStream.readBoolean();
                                rebuildSpriteList(enemyVisible);
                                // slotTypes and slotIds are read as interleaved pairs, one pair
                                // per slot; both arrays must already exist and have the same
                                // length.
                                for (i = 0; i < slotTypes.length; i++) {
                                    slotTypes[i] = saveStream.readByte();
                                    slotIds[i] = saveStream.readByte();
                                }
                                // Only column 1 of each event row is restored from the stream.
                                for (i = 0; i < eventTable.length; i++) {
                                    eventTable[i][1] = saveStream.readByte();
                                }
                                elapsedTicks = saveStream.readInt();
                                if (saveStream.readByte() == 1) {
                                    this.scoreBox = new DialogBox(this);
                                    this.scoreBox.load(saveStream);
                                    this.hardSelect = (short) this.scoreBox.choice;
                                }
                                readItemStates(saveStream);
                                dirty = true;
                                Settings.header = saveStream.readString();
                                active = saveStream.readBoolean();
                                difficulty = saveStream.readByte();
                                // Like the fresh load, this shifts every object's sprite id by the
                                // restored difficulty.
                                camera.setLevel(difficulty);
                                int n = objList.size();
                                for (int j = 0; j < n; j++) {
                                    Entity entity;
                                    SpriteLoader.unloadResource((entity = (Entity) objList.elementAt(j)).sprite.imageId);
                                    entity.sprite.imageId = (short)(entity.sprite.imageId + (short) difficulty);
                                    SpriteLoader.loadImage(entity.sprite.imageId);
                                }
                                GameCanvas.showMessage(saveStream.readString(), -1);
                                Hud.skillList = new Skill[saveStream.readShort()];
                                for (i = 0; i < Hud.skillList.length; i++) {
                                    // Each mission record starts with a presence flag, so an empty
                                    // slot saveStream the list costs only one boolean saveStream the stream.
                                    if (saveStream.readBoolean()) {
                                        Hud.skillList[i] = new Skill();
                                        Hud.skillList[i].kind = saveStream.readByte();
                                        Hud.skillList[i].type = saveStream.readByte();
                                        Hud.skillList[i].cost = saveStream.readByte();
                                        Hud.skillList[i].name = saveStream.readString();
                                        Hud.skillList[i].description = saveStream.readString();
                                        Hud.skillList[i].values = saveStream.readString();
                                        Hud.skillList[i].rate = saveStream.readInt();
                                        Hud.skillList[i].bonus = saveStream.readInt();
                                        Hud.skillList[i].buffIcon = saveStream.readByte();
                                        Hud.skillList[i].iconImage = saveStream.readByte();
                                        Hud.skillList[i].iconColumn = saveStream.readByte();
                                        Hud.skillList[i].iconRow = saveStream.readByte();
                                        Hud.skillList[i].cooldown = saveStream.readInt();
                                        Hud.skillList[i].maxCooldown = saveStream.readInt();
                                        addPassiveSkill(Hud.skillList[i]);
                                    }
                                }
                                // If slot 5 holds a skill, the player's attack is rebuilt from it,
                                // and this needs skillList to be filled first; a null entry at
                                // that index would throw here.
                                if (slotTypes[5] == 2) {
                                    Attack attack;
                                    (attack = new Attack(null, player)).init(Hud.skillList[slotIds[5]]);
                                    player.skill = attack;
                                }
                                // The entries block is optional, and its count, index and flag are
                                // read only when the leading boolean is true.
                                if (saveStream.readBoolean()) {
                                    int count;
                                    Hud.entries = new String[count = (int) saveStream.readShort()][6];
                                    for (i = 0; i < count; i++) {
                                        Hud.entries[i][0] = saveStream.readString();
                                        Hud.entries[i][1] = saveStream.readString();
                                        Hud.entries[i][2] = saveStream.readString();
                                        Hud.entries[i][3] = saveStream.readString();
                                        Hud.entries[i][4] = saveStream.readString();
                                        Hud.entries[i][5] = saveStream.readString();
                                    }
                                    Hud.entryIndex = saveStream.readInt();
                                    Hud.entryFlag = saveStream.readBoolean();
                                }
                                bossAlive = saveStream.readBoolean();
                                Enemy.rewardA = saveStream.readInt();
                                Enemy.rewardB = saveStream.readInt();
                                Hud.hudFlag = saveStream.readBoolean();
                                (saveStream).close();
                                if (this.scoreBox != null) {
                                    SpriteLoader.loadImage(143);
                                    SpriteLoader.loadImage(114);
                                    SpriteLoader.loadImage(115);
                                    SpriteLoader.loadImage(116);
                                    SpriteLoader.loadImage(117);
                                    SpriteLoader.loadImage(118);
                                    this.effectSprite = SpriteLoader.loadAnimation("/xgg.sprite", "xgg", false);
                                    SpriteLoader.loadImage(98);
                                }
                                int layer = SpriteLoader.getLayer();
                                SpriteLoader.loadImage(layer);
                                this.buildWalkGrid();
                                break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A record that cannot be read whole ends the load: the stream is
                        // released and the title choice opens again.
                        saveStream.close();
                        GameCanvas.showMessage("读档失败");
                        GameCanvas.showTitle();
                        return;
                    }
                    // Unless a read fails, the restore branch advances from step 1 through to the
                    // step 12 hand-off at step 11.
                    this.step++;
                    break;
            }
        }
        // Loading screen: background, a tip and the progress bar
        SpriteLoader.drawRect((byte) 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, 0, 0, 2000);
        // The tips are built once and a random one is chosen only on the first draw; after that
        // the same tip stays up for the whole load.
        if (tipTexts == null) {
            tipTexts = new String[]{"\u526f\u672c\u8bc4\u4ef7\u5206\u4e3a“菜鸟”“老鸟”“精英”“至尊”“神将”"
                    , "宝箱分为“青铜”“白银”“黑铁”“黄金”“白金”"
                    , "主动技能与终结技能需要在技能设置中设置"
                    , "如果5个技能全满时可以使用数字“1”键循环释放"
                    , "装备可以到专门的商人处进行强化与分解"
                    , "副本评价越高奖励越好影响副本评价的因素是杀敌，连击与受伤"};
            tipIndex = (byte) Db.randomInt(tipTexts.length);
        }
        Db.drawString(tipTexts[tipIndex], 20, GameCanvas.screenHeight / 2 - 30, GameCanvas.screenWidth - 40, 0, 16777215, 2000);
        // Reaching step 12 ends loading: the step is set back to 11 and the scene asks to move on
        // through nextState.
        if (this.step >= 12) {
            if (tipTexts != null) {
                // The next load shows the next tip, after the last one the first again.
                tipIndex = (byte) ((tipIndex + 1) % tipTexts.length);
            }
            Enemy.pendingSkill = null;
            Db.flush();
            if (sceneState == 2) {
                // A record keeps no script watch: the start script's "continue" label sets the
                // player's death watch and the menu pages again.
                DataBuffer again = SpriteLoader.loadScript("/script/start.s", this);
                if (again != null) {
                    again.run("continue");
                }
            }
            this.step = 11;
            this.nextState = 1;
        }
        SpriteLoader.drawImageDirect(61, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 10, 6);
        // The progress bar is step times 10 pixels wide, so step 11 gives 110, which matches the
        // 110 px span that runs from center minus 55.
        SpriteLoader.drawRect((byte) 1, GameCanvas.screenWidth / 2 - 55, GameCanvas.screenHeight - 18, this.step * 10, 2, true, 0, 5497087, 2000);
        SpriteLoader.drawLine(GameCanvas.screenWidth / 2 - 55, GameCanvas.screenHeight - 18, GameCanvas.screenWidth / 2 - 55 + this.step * 10, GameCanvas.screenHeight - 18, 0, 1934065, 2000);
        String string = "" + (this.step * 9 + 1) + "%";
    }

    /**
     * Adding or removing an effect sets busy so the change can be picked up elsewhere.
     */
    public static void addEffectItem(Item item) {
        effects.addElement(item);
        busy = true;
    }

    private static void removeEffectItem(Item item) {
        Item.uiSprite = null;
        effects.removeElement(item);
        busy = true;
    }

    /**
     * Type 1 puts the bag item at index id on the slot, type 2 the skill at that id; for slot 5 a
     * skill also rebuilds the player's attack from the mission at that id.
     */
    public static void assignSlot(int slot, int itemType, int id) {
        slotTypes[slot] = (byte) itemType;
        slotIds[slot] = (byte) id;
        switch (slotTypes[slot]) {
            case 1:
                slotSprites[slot] = Item.bag[id];
                return;
            case 2:
                if (slot == 5) {
                    Attack attack;
                    (attack = new Attack(null, player)).init(Hud.skillList[slotIds[slot]]);
                    player.skill = attack;
                }
                return;
        }
    }

    /**
     * For an item slot, the item is used, one matching item is taken out of the bag, and the slot
     * is then refilled with another bag item of the same subtype and tier, or cleared if none is
     * left.
     */
    private void useSlot(int slot) {
        switch (slotTypes[slot]) {
            case 1:
                if (slotSprites[slot] == null || !Item.useItem(player, slotSprites[slot])) {
                    break;
                }
                for (int k = 0; k < Item.bag.length; k++) {
                    if (Item.bag[k] != null && Item.bag[k] == slotSprites[slot]) {
                        Item.removeFromBag(k);
                        break;
                    }
                }
                int count = 0;
                Item found = null;
                // The loop stops at the first match, so count is never more than 1.
                for (int l = 0; l < Item.bag.length; l++) {
                    if (Item.bag[l] != null && Item.bag[l].subtype == slotSprites[slot].subtype && Item.bag[l].itemId == slotSprites[slot].itemId) {
                        count++;
                        found = Item.bag[l];
                        break;
                    }
                }
                if (count > 0) {
                    slotSprites[slot] = found;
                    return;
                } else {
                    slotSprites[slot] = null;
                    break;
                }
            case 2:
                // Skills cannot be used while not running or while the player is stunned.
                if (!running || player.stunned) return;
                Skill skill = Hud.skillList[slotIds[slot]];
                // A skill starts only when the player is not already in state 3, no skill is
                // active, and its cooldown has run out.
                if (player.state != 3 && activeSkill == null &&
                        skill.cooldown <= 0) {
                    int mpNeeded;
                    // The mana cost is rate percent of power plus bonus; with rate 50, power 80
                    // and bonus 10 that gives 50.
                    if (player.mp < (mpNeeded = skill.rate * player.power / 100 + skill
                            .bonus) && Db.ready && chargeMp) {
                        // The "not enough mana" message is shown only when no other message is
                        // queued, so repeated presses do not stack it.
                        if (GameCanvas.messages.size() == 0) {
                            GameCanvas.showMessage("\u9b54\u6cd5\u503c\u4e0d\u8db3", 2000, 500);
                        }
                        break;
                    }
                    Attack attack;
                    (attack = new Attack(this, player)).init(skill);
                    // The cooldown is reset when the skill starts, so it cannot be triggered again
                    // until it counts down.
                    skill.cooldown = skill.maxCooldown;
                    activeSkill = attack;
                    (player).state = 3;
                    // The pending-action flag moves into paused and is then cleared.
                    paused = actionPending;
                    actionPending = false;
                    (player).timer = 3;
                    player.moving = false;
                    if (Db.ready && chargeMp) {
                        // The mana cost is charged by passing its negative to restoreMp.
                        player.restoreMp(-mpNeeded);
                    }
                }
        }
    }

   /**
    * Two modes: when exitRequested is set this draws the full-screen map menu, otherwise the world
    * view with its overlays.
    */
   public final void render(Graphics g) {
      int n;
      if (this.exitRequested) {
         bossAlive = false;
         SpriteLoader.drawRect((byte)1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, 0, 0, 2100);
         SpriteLoader.drawImageById(216, 0, 0, 0, 0, 2100);
         int selectedX = 0;
         int selectedY = 0;

         // menuX, menuY, placeNames and eventTable are indexed together, so all four need at
         // least menuX.length entries.
         for(n = 0; n < this.menuX.length; ++n) {
            // eventTable[n][1] == 1 makes the marker visible; eventTable[n][0] picks the marker
            // kind (0 is large, 1 is small).
            if (eventTable[n][1] == 1) {
               if (eventTable[n][0] == 0) {
                  if (n == this.menuSelected) {
                     // The sheet holds the selected look in the left half and the unselected look
                     // in the right half, 24 px to the right here.
                     SpriteLoader.drawRegion(139, this.menuX[n], this.menuY[n], 0, 0, 24, 15, 0, 0, 2100);
                     // The cursor sits near the marker's middle: +15,+10 for the 24x15 marker,
                     // +5,+5 for the 9x9 marker below.
                     selectedX = this.menuX[n] + 15;
                     selectedY = this.menuY[n] + 10;
                  } else {
                     SpriteLoader.drawRegion(139, this.menuX[n], this.menuY[n], 24, 0, 24, 15, 0, 0, 2100);
                  }
               } else if (eventTable[n][0] == 1) {
                  if (n == this.menuSelected) {
                     SpriteLoader.drawRegion(140, this.menuX[n], this.menuY[n], 0, 0, 9, 9, 0, 0, 2100);
                     selectedX = this.menuX[n] + 5;
                     selectedY = this.menuY[n] + 5;
                  } else {
                     SpriteLoader.drawRegion(140, this.menuX[n], this.menuY[n], 9, 0, 9, 9, 0, 0, 2100);
                  }
               }

               if (n == this.menuSelected && this.mapMenuState == 0) {
                  Hud.cursorPos[0] = selectedX;
                  Hud.cursorPos[1] = selectedY;
                  // The label box waits more than 5 frames after frameCount is cleared before it
                  // appears.
                  if (this.frameCount > 5) {
                     int boxHeight = GameCanvas.fontHeight + 6;
                     int boxWidth = GameCanvas.font.stringWidth(this.placeNames[n]) + 10;
                     int boxX = selectedX - 10;
                     int boxY = selectedY + 22;
                     // Clamps the box only at the right screen edge; the left edge and the bottom
                     // are not clamped.
                     if (boxX + boxWidth > GameCanvas.screenWidth) {
                        boxX = GameCanvas.screenWidth - boxWidth;
                     }

                     // The panel opens in two steps: at menuZoom 1 it is half size, at 2 full
                     // size. A 90 px wide box is drawn at 45 first.
                     Hud.drawPanel(boxX, boxY, boxWidth * this.menuZoom / 2, boxHeight * this.menuZoom / 2, 12103246, 15788455, (byte)2, (byte)1, true, 2110);
                     if (this.menuZoom >= 2) {
                        // The text appears only once the box is at full size.
                        SpriteLoader.drawString(this.placeNames[n], boxX + 5, boxY + 4, 0, 4006668, 2110);
                     } else {
                        ++this.menuZoom;
                     }
                  } else {
                     ++this.frameCount;
                  }
               }
            }
         }

         if (this.mapMenuState == 1) {
            if (this.backgroundImage == null) {
               this.backgroundImage = SpriteLoader.createImage(120, 160, 0, 102);
            }

            // Tiles one 120x160 image into four quadrants, covering a 240x320 screen.
            for(int i = 0; i < 4; ++i) {
               SpriteLoader.drawImage(this.backgroundImage, 0 + 120 * (i / 2), 0 + 160 * (i % 2), 0, 0, 2100);
            }

            if (this.infoText != null) {
               Hud.drawPanel(20, 81, GameCanvas.screenWidth - 40, 75, 4868682, 0, (byte)2, (byte)1, true, 2100);
               SpriteLoader.setClip(20, 81, GameCanvas.screenWidth - 40, 75);
               Db.drawWrappedText(this.infoText, 25, 84, GameCanvas.screenWidth - 40 - 10, 67, 0, 5914657, 16768957, 2100);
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
               // The banner widens by 28 each frame up to 196, then takes the full width.
               if (bannerW < 172) {
                  bannerW = (short)(bannerW + 28);
                  finished = false;
               } else {
                  bannerW = (short)(GameCanvas.screenWidth + 8);
               }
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
               if (Item.uiSprite.isAtEnd()) {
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
            effect.drawAt(null, effectX - camera.getScrollX(), effectY - camera.getScrollY(), 2000);
            effect.nextFrame();
            // effectFrame counts completed animation loops; the effect ends after effectDuration
            // loops and releases the waiting caller.
            if (effect.isAtEnd()) {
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
         if (this.raining) {
            // Allocated on first use: 150 drops. dropSpeeds holds each drop's speed, dropStates
            // its fall distance, or a negative splash counter.
            if (rainDrops == null) {
               rainDrops = new short[150][2];
               dropSpeeds = new byte[150];
               dropStates = new short[150];

               for(int i = 0; i < 150; ++i) {
                  resetDrop(i);
               }
            }

            for(int i = 0; i < 150; ++i) {
               // A state >= 0 means the drop is falling, and its position is in screen space.
               if (dropStates[i] >= 0) {
                  if (!isClearArea(rainDrops[i][0] + camera.getScrollX(), rainDrops[i][1] + camera.getScrollY(), 10, 10)) {
                     for(int j = 0; j < 3; ++j) {
                        g.setColor(13421772 - j * 2236962);
                        g.drawLine(rainDrops[i][0] + j * scrollDir, rainDrops[i][1] + j * 2, rainDrops[i][0] + (j + 1) * scrollDir, rainDrops[i][1] + 2 * (j + 1));
                     }
                  }
               } else if (!isClearArea(rainDrops[i][0], rainDrops[i][1], 10, 10)) {
                  // A negative state means splash, and the position is in world space. At -1 the
                  // arc is 2x1 px, at -2 it is 4x2 px.
                  byte splash = (byte)dropStates[i];
                  g.setColor(8947848);
                  g.drawArc(rainDrops[i][0] + splash - camera.getScrollX(), rainDrops[i][1] + 5 + splash - camera.getScrollY(), -splash << 1, -splash, 0, 360);
               }
            }

            for(int i = 0; i < 150; ++i) {
               if (dropStates[i] >= 0) {
                  rainDrops[i][1] += dropSpeeds[i];
                  if (scrollDir != 0) {
                     // Wind: scrollDir slants both the streak and the drift, by half the fall
                     // speed.
                     rainDrops[i][0] += scrollDir * dropSpeeds[i] / 2;
                  }

                  dropStates[i] = (short)(dropStates[i] + dropSpeeds[i]);
                  // Once a drop has fallen past viewHeight it turns into a splash. Its position is
                  // converted to world space so the splash stays put while the camera moves.
                  if (dropStates[i] > viewHeight) {
                     dropStates[i] = -1;
                     rainDrops[i][1] += camera.getScrollY();
                     rainDrops[i][0] += camera.getScrollX();
                  }
               } else if (--dropStates[i] < -2) {
                  resetDrop(i);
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
            if (frameTick % 10 <= 3 && Enemy.warningCount > 0) {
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

         if (this.arrowActive) {
            // The guide arrow is dropped as soon as the target point is on screen.
            if (Db.intersects(this.arrowTargetX - camera.getScrollX(), this.arrowTargetY - camera.getScrollY(), 1, 1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight)) {
               this.arrowActive = false;
            } else {
               if (this.arrowSprite == null) {
                  System.out.println("1111111111111111111");
                  this.arrowSprite = SpriteLoader.loadSprite("/arrow.sprite", "/arrow.png");
               }

               --this.arrowCountdown;
               // The arrow shows while the countdown is above 0. It is then hidden until the
               // countdown passes -100, and restarts at 18, about 18 frames on and 101 off.
               if (this.arrowCountdown <= 0) {
                  if (this.arrowCountdown < -100) {
                     this.arrowCountdown = 18;
                  }
               } else {
                  int xDiff = player.x - this.arrowTargetX;
                  int yDiff = player.y - this.arrowTargetY;
                  int direction;
                  // Points along the dominant axis: 0 up, 1 down, 2 left, 3 right, relative to the
                  // player.
                  if (Math.abs(player.x - this.arrowTargetX) >= Math.abs(player.y - this.arrowTargetY)) {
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

                  this.arrowSprite.playAction(direction);
                  this.arrowSprite.nextFrame();
                  switch(direction) {
                  case 0:
                     this.arrowSprite.draw(GameCanvas.screenWidth / 2, 72, 2000);
                     break;
                  case 1:
                     this.arrowSprite.draw(GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 2, 2000);
                     break;
                  case 2:
                  default:
                     this.arrowSprite.draw(37, GameCanvas.screenHeight / 2 + 32, 2000);
                     break;
                  case 3:
                     this.arrowSprite.draw(GameCanvas.screenWidth - 35 - 2, GameCanvas.screenHeight / 2 + 32, 2000);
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
            if (++frameTick % 2 == 0 || flashForever) {
               SpriteLoader.drawRect((byte)1, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true, 0, flashColor, 2000);
            }

            if (flashEndFrame != 0 && frameTick > flashEndFrame) {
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

         if (this.scoreBox != null) {
            this.scoreBox.draw(20, 66);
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

               annSprite.playAction(1);
               annSprite.nextFrame();
               annSprite.draw(camX, camY + 20, 2000);
               break;
            case 131136:
               if (annSprite == null) {
                  annSprite = SpriteLoader.loadSprite("/ann.sprite", "/ann.png");
               }

               annSprite.playAction(0);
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
      // Ends after one frame, since frameTick is incremented before the end check. If
      // frameTick is 0, the flash does not end, because 0 means no end.
      flashEndFrame = frameTick;
      flashColor = color;
      flashForever = true;
   }

   private static void startBriefFreeze(int color, int duration) {
      flashPlaying = true;
      // Lasts about 6 frames and shows on the even ones.
      flashEndFrame = frameTick + 6;
      flashColor = color;
   }

   private void drawSlots() {
      // Assumes five slots in slotPositions, slotTypes, slotIds and slotSprites.
      for(int i = 0; i < 5; ++i) {
         SpriteLoader.drawImageDirect(203, slotPositions[i][0], slotPositions[i][1], 0);
         short iconX = slotPositions[i][0];
         short iconY = slotPositions[i][1];
         // Slot type 1 draws its sprite, type 2 an item icon from Hud.skillList; other types leave the
         // slot empty.
         switch(slotTypes[i]) {
         case 1:
            if (slotSprites[i] != null) {
               slotSprites[i].draw(iconX, iconY - 2, 2000);
            }
            break;
         case 2:
            Hud.drawItemIcon(Hud.skillList[slotIds[i]].iconImage, iconX + 3, iconY + 3, Hud.skillList[slotIds[i]].iconColumn, Hud.skillList[slotIds[i]].iconRow);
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
               if ((tile = camera.getTile(layer, col, row)) != null && !tile.isPassable()) {
                  this.miniMapData[col][row] = 1;
               }
            }
         }
      }

      Area[] points = camera.getAreas();

      for(int i = 0; i < points.length; ++i) {
         // Objects overwrite blocked cells with 2.
         this.miniMapData[points[i].column][points[i].row] = 2;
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

   // Draws the tile mini map from the camera's tile onwards and marks the player's tile.
   public final void drawMiniMap(Graphics graphics) {
      // Each tile covers 16 pixels of the map, so the camera's view position divided by 16 gives
      // the first tile column and row.
      if (miniMapData != null && camera != null) {
         int startCol = camera.getScrollX() / 16;
         int startRow = camera.getScrollY() / 16;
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
            miniMapImage = SpriteLoader.loadImage(77);
         }

         Hud.drawImage(graphics, miniMapImage, 1, 1, 60, 50, false, 0);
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
               // The fourth newest message, or the oldest of fewer, stands on the anchor line.
               int row = index - Math.max(0, size - 4);
               // A -1 in slot 0 means no colors are set, so the text is drawn twice, offset by one
               // pixel, to give a shadow.
               if (labelRects[index][0] != -1) {
                  Hud.drawText(label, x, y + 1 - (GameCanvas.fontHeight + 2) * row, col1, col0, 1, 2000);
               } else {
                  SpriteLoader.drawString(label, x, y + 1 - (GameCanvas.fontHeight + 2) * row, 1, 3551178, 2000);
                  SpriteLoader.drawString(label, x - 1, y - (GameCanvas.fontHeight + 2) * row, 1, 16777215, 2000);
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
         int targetX = player.x - GameCanvas.screenWidth / 2;
         int targetY = player.y - GameCanvas.screenHeight / 2;
         int maxX = Math.max(targetX, boundsLeft);
         int maxY = Math.max(targetY, boundsTop);
         int minX = Math.min(maxX, boundsRight - GameCanvas.screenWidth);
         int minY = Math.min(maxY, boundsBottom - GameCanvas.screenHeight);
         camera.setView(minX, minY);
         phase = 2;
         cameraTarget = player;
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
      saveStream = new DataStream();
      // The old store is deleted before reopening so that a shorter new record leaves no trailing
      // bytes from the previous save.
      DataStream.deleteStore(new StringBuffer().append("dxc_record").append(slot).toString());
      saveStream.open(new StringBuffer().append("dxc_record").append(slot).toString(), 6);
      // The write order here is the record layout: game state, then items, then the header and the
      // rest below; loading must read in the same order.
      writeGameState(saveStream);
      writeItemStates(saveStream);

      try {
         saveStream.writeString(Settings.header);
         int index;
         // Which flag is stored depends on GameCanvas.useGlobalFlag, but it always takes exactly one
         // boolean in the record.
         if (GameCanvas.useGlobalFlag) {
            saveStream.writeBoolean(GameCanvas.globalFlag);
         } else {
            saveStream.writeBoolean(active);
         }

         saveStream.writeByte(difficulty);
         saveStream.writeString(GameCanvas.recordText);
         saveStream.writeShort(Hud.skillList.length);

         for (index = 0; index < Hud.skillList.length; ++index) {
            if (Hud.skillList[index] == null) {
               saveStream.writeBoolean(false);
            } else {
               saveStream.writeBoolean(true);
               saveStream.writeByte(Hud.skillList[index].kind);
               saveStream.writeByte(Hud.skillList[index].type);
               saveStream.writeByte(Hud.skillList[index].cost);
               saveStream.writeString(Hud.skillList[index].name);
               saveStream.writeString(Hud.skillList[index].description);
               saveStream.writeString(Hud.skillList[index].values);
               saveStream.writeInt(Hud.skillList[index].rate);
               saveStream.writeInt(Hud.skillList[index].bonus);
               saveStream.writeByte(Hud.skillList[index].buffIcon);
               saveStream.writeByte(Hud.skillList[index].iconImage);
               saveStream.writeByte(Hud.skillList[index].iconColumn);
               saveStream.writeByte(Hud.skillList[index].iconRow);
               saveStream.writeInt(Hud.skillList[index].cooldown);
               saveStream.writeInt(Hud.skillList[index].maxCooldown);
            }
         }

         // A false marker stands for a null log table, so the row count, rows, logIndex and
         // logEnabled are written only when the table exists.
         if (Hud.entries == null) {
            saveStream.writeBoolean(false);
         } else {
            saveStream.writeBoolean(true);
            short rows = (short)Hud.entries.length;
            saveStream.writeShort(rows);

            for (index = 0; index < rows; ++index) {
               saveStream.writeString(Hud.entries[index][0]);
               saveStream.writeString(Hud.entries[index][1]);
               saveStream.writeString(Hud.entries[index][2]);
               saveStream.writeString(Hud.entries[index][3]);
               saveStream.writeString(Hud.entries[index][4]);
               saveStream.writeString(Hud.entries[index][5]);
            }

            saveStream.writeInt(Hud.entryIndex);
            saveStream.writeBoolean(Hud.entryFlag);
         }

         saveStream.writeBoolean(bossAlive);
         saveStream.writeInt(Enemy.rewardA);
         saveStream.writeInt(Enemy.rewardB);
         saveStream.writeBoolean(Hud.hudFlag);
      } catch (IOException e) {
         e.printStackTrace();
         // A record that could not be written whole is not kept, and the slot keeps its label.
         saveStream.close();
         DataStream.deleteStore(new StringBuffer().append("dxc_record").append(slot).toString());
         return;
      }

      String label = null;
      if (mode == 0) {
         label = "战士";
      } else if (mode == 1) {
         label = "魔统士";
      }

      // The store is closed first: when it cannot take the record the slot keeps its label and
      // nothing is reported as saved. Any mode other than 0 or 1 leaves the label null, which
      // appends as the text "null".
      if (!saveStream.close()) {
         return;
      }
      menuLabels[slot] = new StringBuffer().append(label).append("  ").append("等级 ").append(player.level).append("   ").append(mapTitle).toString();
      System.out.println(new StringBuffer().append("-----").append(mapTitle).toString());
      saveStrings();
      saveBuyRecord();
      GameCanvas.onSaved();
   }

   public final boolean loadRecord(int slot) {
      boolean loaded;
      // Mode 1 opens the record only for reading; a false return means no record exists for this
      // slot, and the player is told so.
      if (!(loaded = (saveStream = new DataStream()).open(new StringBuffer().append("dxc_record").append(slot).toString(), 1))) {
         GameCanvas.showMessage("没有存档");
         return false;
      } else {
         GameCanvas.showLoading();
         Hud.hudVisible = true;
         // Opening the record only sets the scene up; the actual reading happens later through the
         // state machine, with saveStream left open for it.
         sceneState = 2;
         setState(0);
         GameCanvas.setScene(this);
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
         stream.writeBoolean(letterbox);
         stream.writeShort(areaOffsetY);
         stream.writeShort(areaOffsetX);
         stream.writeShort(areaY);
         stream.writeShort(areaX);
         stream.writeShort(player.x);
         stream.writeShort(player.y);
         stream.writeByte(player.direction);
         stream.writeBoolean(player.stunned);

         // Each inner try keeps a failure in one section from skipping the next sections, but the
         // stream offset is then off for everything after it.
         try {
            stream.writeString(player.name);
            stream.writeShort(player.level);
            stream.writeInt(player.exp);
            stream.writeInt(player.getExpNeeded());
            stream.writeInt(player.maxHp);
            stream.writeInt(player.hp);
            stream.writeShort(player.maxMp);
            stream.writeShort(player.mp);
            stream.writeShort(player.attack);
            stream.writeShort(player.defense);
            stream.writeShort(player.strength);
            stream.writeShort(player.agility);
            stream.writeShort(player.intelligence);
            stream.writeShort(player.stamina);
            stream.writeShort(player.luck);
            stream.writeShort(player.skillPoints);
            stream.writeShort(player.statPoints);
            stream.writeInt(player.bonusPoints);
            stream.writeInt(player.playTime);
            stream.writeShort(Enemy.weaponLevel);
            stream.writeShort(player.armorLevel);
            stream.writeShort(Enemy.skillLevel1);
            stream.writeShort(Enemy.skillLevel2);
            stream.writeShort(Enemy.skillLevel3);
            stream.writeShort(Enemy.skillLevel4);
            stream.writeBoolean(player.awakened);
         } catch (Exception e) {
            e.printStackTrace();
         }

         try {
            int len = LabelStore.labels.length;
            stream.writeShort(len);

            int i;
            for(i = 0; i < len; ++i) {
               stream.writeShort(LabelStore.labels[i]);
            }

            len = LabelStore.boxes.length;
            stream.writeShort(len);

            for(i = 0; i < len; ++i) {
               stream.writeByte(LabelStore.boxes[i]);
            }

            // The mission count is written as a single byte, so more than 127 missions will not
            // read back as the same count.
            i = missions.size();
            stream.writeByte(i);

            for(int j = 0; j < i; ++j) {
               Mission mission = (Mission)missions.elementAt(j);
               stream.writeByte(mission.killGoalCount);
               stream.writeByte(mission.itemGoalCount);
               stream.writeByte(mission.missionId);
               stream.writeByte(mission.npc);
               stream.writeString(mission.title);
               stream.writeString(mission.desc);
               stream.writeString(mission.hint);
               stream.writeString(mission.note);
               stream.writeString(mission.script);
               stream.writeBoolean(mission.completed);
               stream.writeByte(mission.stage);
               stream.writeByte(mission.slot);
               stream.writeByte(mission.armEnemy);
               int k;
               // The requirement and reward lists are written only as long as their counts, so
               // each array must have at least that many entries.
               if (mission.killGoalCount > 0) {
                  for(k = 0; k < mission.killGoalCount; ++k) {
                     stream.writeByte(mission.killTargets[k]);
                     stream.writeByte(mission.killCounts[k]);
                     stream.writeByte(mission.killNeeded[k]);
                     stream.writeString(mission.killNames[k]);
                  }
               }

               if (mission.itemGoalCount > 0) {
                  for(k = 0; k < mission.itemGoalCount; ++k) {
                     stream.writeByte(mission.itemIds[k]);
                     stream.writeByte(mission.itemCounts[k]);
                     stream.writeByte(mission.itemNeeded[k]);
                     stream.writeString(mission.itemNames[k]);
                  }
               }
            }

            // Spawn points are preceded by a 0 or 1 presence byte, and their count is a single
            // byte.
            if (spawnPoints == null) {
               stream.writeByte(0);
            } else {
               stream.writeByte(1);
               stream.writeByte(spawnPoints.length);

               for(i = 0; i < spawnPoints.length; ++i) {
                  stream.writeShort(spawnPoints[i][0]);
                  stream.writeShort(spawnPoints[i][1]);
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         // These list writers must run in this order, matching how the loader reads them back.
         writeNpcList(stream);
         writeAllyList(stream);
         writeMonsterList(stream);
         writeStringTable(stream);
         writeSkillList(stream);
         stream.writeBoolean(demoMode);
         stream.writeBoolean(enemyVisible);
         stream.writeBoolean(running);
         stream.writeBoolean(Hud.hudVisible);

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
         // The score box is read through GameCanvas.world rather than through this instance.
         if (GameCanvas.world.scoreBox == null) {
            stream.writeByte(0);
         } else {
            stream.writeByte(1);
            DialogBox box = GameCanvas.world.scoreBox;

            try {
               stream.writeInt(box.minLevel);
               stream.writeInt(box.maxLevel);
               stream.writeInt(box.base);
               stream.writeByte(box.choice);
               stream.writeInt(box.factorA);
               stream.writeInt(box.factorB);
               stream.writeInt(box.factorC);
               stream.writeInt(box.slot);
               stream.writeByte(box.stageNumber);
               stream.writeByte(box.index);
               stream.writeByte(box.state);
               stream.writeByte(box.grade);
               stream.writeInt(box.lines.length);

               for(i = 0; i < box.lines.length; ++i) {
                  stream.writeString(box.lines[i]);
               }

               stream.writeInt(box.thresholds.length);

               for(i = 0; i < box.thresholds.length; ++i) {
                  stream.writeString(box.thresholds[i]);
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
         player.maxHp = stream.readInt();
         player.hp = stream.readInt();
         player.maxMp = stream.readShort();
         player.mp = stream.readShort();
         player.attack = stream.readShort();
         player.defense = stream.readShort();
         player.strength = stream.readShort();
         player.agility = stream.readShort();
         player.intelligence = stream.readShort();
         player.stamina = stream.readShort();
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
      (enemy = new Enemy(this)).width = 8;
      enemy.height = 16;
      enemy.attackRate = 100;
      enemy.defenseRate = 100;
      if (mode == 0) {
         enemy.sprite = SpriteLoader.loadSprite("/actor1.sprite", "/actor1.png");
         if (!z) {
            enemy.setSwordSprite(SpriteLoader.loadAnimation("/sword.sprite", "sword0_0", false));
         }

         enemy.setEffect(SpriteLoader.loadAnimation("/effect1.sprite", "effect1", false));
      } else if (mode == 1) {
         enemy.sprite = SpriteLoader.loadSprite("/actor2.sprite", "/actor2.png");
         if (!z) {
            enemy.setSwordSprite(SpriteLoader.loadAnimation("/sword1.sprite", "sword1_0", false));
         }

         enemy.setEffect(SpriteLoader.loadAnimation("/effect2.sprite", "effect2", false));
      }

      enemy.setJob(mode);
      // The displayed bars start at the new player's real values, so they begin full rather than
      // animating up from zero.
      displayedHealth = enemy.hp;
      displayedEnergy = enemy.mp;
      player = enemy;
   }

   private static void writeSkillList(DataStream stream) {
      try {
         int i = boxList.size();
         stream.writeShort(i);

         for(int j = 0; j < i; ++j) {
            Entity missile = (Entity)boxList.elementAt(j);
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
               stream.writeByte(enemy.level);
               stream.writeByte(enemy.aiType);
               stream.writeByte(enemy.group);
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

            stream.writeByte(route.speedX);
            stream.writeByte(route.speedY);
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

            stream.writeBoolean(route.visible);
            stream.writeShort(route.npcIndex);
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
            MapObject npc = (MapObject)effectList.elementAt(j);
            stream.writeBoolean(npc.removed);
            if (!npc.removed) {
               stream.writeShort(npc.id);
               stream.writeByte(npc.type);
               stream.writeString(npc.scriptName);
               stream.writeShort(npc.x);
               stream.writeShort(npc.y);
               stream.writeString(npc.sprite.spritePath);
               stream.writeString(npc.sprite.imagePath);
               // This writes the action as a short, while the other lists write it as a byte.
               stream.writeShort(npc.sprite.getAction());
               stream.writeShort(npc.npcIndex);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void readEntryList() {
      try {
         short count = saveStream.readShort();

         for(int index = 0; index < count; ++index) {
            // Each pair is stored with the second argument first, so the two reads are reversed
            // when passed on.
            short second = saveStream.readShort();
            addMonster(saveStream.readShort(), second);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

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
               enemy.direction = stream.readByte();
               enemy.offsetX = stream.readShort();
               enemy.offsetY = stream.readShort();
               enemy.setPosition(enemy.offsetX, enemy.offsetY);
               byte level = stream.readByte();
               // Kinds 1 and 2 get no level and are set idle instead, but the level byte is still
               // read so the stream stays aligned.
               if(enemy.aiType != 1 && enemy.aiType != 2) {
                  enemy.setLevel(level);
               } else {
                  enemy.setIdle(true);
               }

               enemy.setFaction(stream.readByte());
               enemy.group = stream.readByte();
               addPlayerUnit(enemy);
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
            actor.sprite = SpriteLoader.loadSprite(stream.readString(), stream.readString());
            actor.sprite.playAction(stream.readByte());
            // The pursuit action byte is present only when this marker byte is 1.
            if(stream.readByte() == 1) {
               actor.setPursuitAnim(SpriteLoader.loadSprite("/tanhao.sprite", "/tanhao.png"));
               actor.pursuitAnim.playAction(stream.readByte());
            }

            actor.direction = stream.readByte();
            actor.width = 20;
            actor.height = 10;
            short x = stream.readShort();
            short y = stream.readShort();
            byte realX = stream.readByte();
            byte realY = stream.readByte();
            actor.offsetX = (short)(x);
            actor.offsetY = (short)(y);
            actor.setPosition(x, y);
            actor.speedY = realY;
            actor.speedX = realX;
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
               MapObject npc = new MapObject(this, stream.readShort());
               npc.active = false;
               npc.type = stream.readByte();
               npc.scriptName = stream.readString();
               npc.setPosition(stream.readShort(), stream.readShort());
               npc.sprite = SpriteLoader.loadSprite(stream.readString(), stream.readString());
               short[] frame = npc.sprite.getSize();
               npc.width = frame[2];
               npc.height = frame[3];
               npc.setAction(stream.readShort());
               npc.npcIndex = stream.readShort();
               if(npc.npcIndex != -1) {
                  npc.linked = true;
               }

               addMonster(npc);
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
            Mission entry = new Mission();
            entry.killGoalCount = stream.readByte();
            entry.itemGoalCount = stream.readByte();
            entry.missionId = stream.readByte();
            entry.npc = stream.readByte();
            entry.title = stream.readString();
            entry.desc = stream.readString();
            entry.hint = stream.readString();
            entry.note = stream.readString();
            entry.script = stream.readString();
            entry.completed = stream.readBoolean();
            entry.stage = stream.readByte();
            entry.slot = stream.readByte();
            entry.armEnemy = stream.readByte();
            // Goal and item arrays are created only for positive counts. For a count of 0 they
            // keep their default value.
            if(entry.killGoalCount > 0) {
               entry.killTargets = new byte[entry.killGoalCount];
               entry.killCounts = new byte[entry.killGoalCount];
               entry.killNeeded = new byte[entry.killGoalCount];
               entry.killNames = new String[entry.killGoalCount];

               for(int i1 = 0; i1 < entry.killGoalCount; ++i1) {
                  entry.killTargets[i1] = stream.readByte();
                  entry.killCounts[i1] = stream.readByte();
                  entry.killNeeded[i1] = stream.readByte();
                  entry.killNames[i1] = stream.readString();
               }
            }

            if(entry.itemGoalCount > 0) {
               entry.itemIds = new byte[entry.itemGoalCount];
               entry.itemCounts = new byte[entry.itemGoalCount];
               entry.itemNeeded = new byte[entry.itemGoalCount];
               entry.itemNames = new String[entry.itemGoalCount];

               for(int i1 = 0; i1 < entry.itemGoalCount; ++i1) {
                  entry.itemIds[i1] = stream.readByte();
                  entry.itemCounts[i1] = stream.readByte();
                  entry.itemNeeded[i1] = stream.readByte();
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
      DataStream.deleteStore("dxc_rmsN");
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
      DataStream.deleteStore("dxc_buyRecord");
      stream.open("dxc_buyRecord", 6);
      try {
         int count = LabelStore.saveLabels.length;
         for(int j = 0; j < count; ++j) {
            stream.writeShort(LabelStore.saveLabels[j]);
         }
         // The field order here, scoreRate, goldRate, statusThree, must stay the same as in
         // loadBuyRecord, which reads the fields back by position.
         stream.writeByte(Item.scoreRate);
         stream.writeByte(Item.goldRate);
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
         // exactly that many entries. The save writes saveLabels.length shorts, so the two lengths
         // must match or every later field is read out of step.
         LabelStore.saveLabels = new short[LabelStore.saveLabels.length];
         for(int i = 0, count = LabelStore.saveLabels.length; i < count; ++i) {
        	 LabelStore.saveLabels[i] = stream.readShort();
         }	
         Item.scoreRate = stream.readByte();
         Item.goldRate = stream.readByte();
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
   
   private static void resetDrop(int i) {
      // Worked example: with viewWidth = 20 the result lies in -20..39, a band three ranges wide
      // that begins one range to the left of zero. Math.abs of Integer.MIN_VALUE stays negative,
      // so on that one value the result can fall below -viewWidth.
      rainDrops[i][0] = (short)(Math.abs(randomSource.nextInt()) % (viewWidth * 3) - viewWidth);
      // The minus sign binds to Math.abs before the modulo, so the value lies in
      // -(viewHeight-1)..0, at or above the top edge.
      rainDrops[i][1] = (short)(-Math.abs(randomSource.nextInt()) % viewHeight);
      // The speed is 0..9 above dropBaseSpeed and is cast to byte, so the base speed must stay
      // below 118 to avoid a negative speed.
      dropSpeeds[i] = (byte)(Math.abs(randomSource.nextInt()) % 10 + dropBaseSpeed);
      dropStates[i] = 0;
   }

   private static void decayCooldowns() {
	   //过一回合 技能冷却减一
      for(int i = 0; i < slotTypes.length - 1; ++i) {
         Skill skill;
         if(slotTypes[i] == 2 && (skill = Hud.skillList[slotIds[i]]).cooldown > 0) {
            --skill.cooldown;
         }
      }

      //过一回合 buff剩余时间减一
      if(passiveSkills != null) {
         for(int i = 0; i < passiveSkills.length; ++i) {
            Skill skill;
            if((skill = (Skill)passiveSkills[i][0]).cooldown > 0) {
               --skill.cooldown;
            }
         }
      }
   }

   private void updateEffects(int x, int y) {
      if(buffActive != null) {
         int shownCount = 0;
         for(int i = 0; i < buffActive.length; ++i) {
            if(buffActive[i]) {
               Attack attack;
               // The timer counts down once per call. The buff stays drawn while it is above 0,
               // and at 0 its bonuses are taken back in the same call.
               if((attack = (Attack)passiveSkills[i][1]).timer > 0) {
                  --attack.timer;
                  ++shownCount;
                  Hud.drawBuffInfo(((Skill)passiveSkills[i][0]).nameId, 3, 
                		  y +3,
                		  attack.value, attack.timer );
                  // Each shown buff line moves the next one down by 17 pixels, a 15 pixel row plus
                  // a 2 pixel gap.
                  y += 15 +2;
               } else {
                  // 效果结束时撤回加成
                  buffActive[i] = false;
                  // The same attack, defense, speed and luck amounts that were added to the player
                  // are subtracted here. They are then zeroed so that a second expiry takes
                  // nothing further.
                  player.armor -= attack.attack;
                  player.magic -= attack.defense;
                  player.speed -= attack.speed;
                  player.luck -= attack.luck;
                  attack.attack = 0;
                  attack.defense = 0;
                  attack.speed = 0;
                  attack.luck = 0;
               }
            }
         }

         // The icon is hidden only when no buff was drawn this call.
         if(shownCount <= 0) {
            player.iconTimer = false;
         }
      }
   }

   private void updateState() {
      switch(this.mapMenuState) {
      case 0:
         if (!KeyMap.wasPressed(8200) && !KeyMap.wasPressed(65664)) {
            if (!KeyMap.wasPressed(16896) && !KeyMap.wasPressed(32800)) {
               if (KeyMap.wasPressed(131136)) {
                  this.stateHandler.run("init");
                  // mapMenuState is the sub-state, 0 for moving through the list and 1
                  // for the open option menu.
                  ++this.mapMenuState;
                  if (eventTable[this.menuSelected][0] == 0) {
                     Hud.showMenu(new int[]{18, 2}, new short[]{49, 49}, new byte[]{21, 21});
                  } else if (eventTable[this.menuSelected][0] == 1) {
                     Hud.showMenu(new int[]{15, 16, 17, 2}, new short[]{49, 49, 49, 49}, new byte[]{21, 21, 21, 21});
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
         if (Hud.ready) {
            Hud.updateMenu();
            if (KeyMap.wasPressed(131136))
            {
               // The last option of each menu closes it, index 1 for a type 0 entry and index 3
               // for a type 1 entry. Any other choice is stored in hardSelect and changes the
               // handler's state to "main".
               if (eventTable[this.menuSelected][0] == 0 && Hud.selected == 1 || eventTable[this.menuSelected][0] == 1 && Hud.selected == 3) { 
                  --this.mapMenuState;
                  this.infoText = null;
               } else {
                  this.hardSelect = (short)Hud.selected;
                  this.stateHandler.run("main");
               }
               Hud.showMenu((int[])null, (short[])null, (byte[])null);
            }
            else if (KeyMap.wasPressed(524288)) {
               --this.mapMenuState;
               this.infoText = null;
               Hud.showMenu((int[])null, (short[])null, (byte[])null);
            }
         }
      }
   }

   public static void updateSwordSprite(Item item) {
      if(mode == 0) {
         if(item == null) {
            player.setSwordSprite(SpriteLoader.loadAnimation("/sword.sprite", "sword0_0", false));
         } else {
            player.setSwordSprite(SpriteLoader.loadAnimation("/sword.sprite", item.tip, false));
         }
      } else if(mode == 1) {
         if(item == null) {
            player.setSwordSprite(SpriteLoader.loadAnimation("/sword1.sprite", "sword1_0", false));
         } else {
            player.setSwordSprite(SpriteLoader.loadAnimation("/sword1.sprite", item.tip, false));
         }
      }

      // The new sword sprite copies the body's current action so that the two stay in step. For a
      // mode other than 0 or 1 the old sword sprite is kept.
      player.weaponSprite.playAction(player.sprite.getAction());
   }
}
