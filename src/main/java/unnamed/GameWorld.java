package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * 游戏主场景：管理地图、角色、物件、道具拾取与碰撞检测
 */
public final class GameWorld extends BaseScene implements SceneListener {

    public static byte gameState = 0;
    public static byte mode;
    public DialogBox bonus;
    public static MapLayer camera;
    private static byte cameraSpeed = 10;
    private static byte phase;
    private static short shakeX;
    private static short cameraY;
    private static Entity currentMap2;
    private static DataBuffer activeDialog;
    private static Entity[] allSprites;
    public static Enemy player;
    public static Vector npcs = new Vector<>();
    private static Vector effectList = new Vector<>();
    private static Vector enemies = new Vector<>();
    private static Vector effectList2 = new Vector<>();
    private static Vector npcList = new Vector<>();
    private static Vector boxList = new Vector<>();
    private static Vector objList = new Vector<>();
    private static Vector effects = new Vector<>();
    private static byte controlFlag;
    private static DataBuffer focusActor;
    private static DataBuffer closeMenu;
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
    private static boolean paused2;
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
    public static Object[][] dialogTable;
    public static boolean[] effectActive2;
    private static Entity cursorTarget;
    public static RouteSprite pendingActor;
    private static short npcId;
    private static boolean cleared;
    private static String lastScriptName;
    private static boolean enemyVisible;
    private static boolean dirty;
    private static boolean busy;
    private static Table npcDb;
    private short cooldown;
    private short elapsedTicks;
    private short delayTicks;
    private byte selectedIndex = -1;
    private static boolean loading;
    public static Vector pendingEvents;
    public static short[][] spawnPoints;
    private static Vector removedObjects;
    private static int eventCounter;
    private static byte eventStep;
    private static byte menuIndex;
    private static int tickCounter;
    public static boolean showHud;
    private static short targetId;
    private static short targetTileX;
    private static short targetTileY;
    private static Enemy companion;
    private static Vector floatingTexts;
    private static byte[] flagBytes;
    private static byte shakeTimer;
    private static byte shakeStrength;
    private static boolean shaking;
    private static short tipTimer;
    private static String tipText;
    private static boolean tipVisible;
    private Sequence introSequence;
    private int stateTimer;
    private short[] scrollOffset = new short[2];
    private Vector menuItems = new Vector<>();
    private byte[] slotTypes;
    private byte[] slotCounts;
    private byte[] slotFlags;
    private short[] slotIds;
    private short[] slotX;
    private short[] slotY;
    private int slotCount = 0;
    private static byte[] saveData;
    private static int saveSlot;
    private static byte saveState;
    private static DataBuffer pendingScript;
    private DataBuffer currentTarget;
    private int targetItemType;
    private boolean enabled;
    private static Vector[] layerLists;
    private Sequence fadeSequence;
    private static short[][] cornerPoints;
    private static byte fadeAlpha;
    private static byte fadeStep;
    private static boolean fadeIn;
    private static int fadeColor;
    private static byte fadeSpeed;
    private static byte weatherType;
    private static byte[] weatherData;
    public static boolean weatherEnabled;
    public static Attack pendingSkill;
    private static short skillCooldown;
    private static boolean skillReady;
    private static byte skillIndex;
    private static short[][] skillRects;
    private byte menuPage;
    private static String[] menuLabels;
    private static byte menuCount;
    private boolean menuOpen;
    private byte menuCursor;
    private boolean menuChanged;
    public static byte[] skillSlots;
    public static byte[] skillLevels;
    private static Item[] quickItems;
    private int quickItemTimer;
    private static Enemy lockedEnemy;
    private static byte quickSlotIndex;
    private static int quickSlotTimer;
    private static short[][] quickSlotPositions;
    private short panelX;
    private short panelY;
    private short panelHeight;
    private boolean panelVisible;
    private Sequence panelSequence;
    private static Sequence sharedSequence;
    private byte[][] panelData;
    private short panelScroll;
    private short panelScrollMax;
    private byte panelIndex;
    private Image panelImage;
    public static boolean soundEnabled;
    private Sequence effectSequence;
    private int effectX;
    private int effectY;
    private static boolean autoPlot;
    private static boolean autoPlotPaused;
    private static short autoPlotTimer;
    private static byte autoPlotSpeed;
    private static short autoPlotDelay;
    private static boolean cursorEnabled;
    public static boolean blackScreen;
    private static boolean blackScreenFading;
    private static int blackScreenTimer;
    private static int blackScreenStep;
    private static boolean openingPlayed;
    private static Sequence openingSequence;
    private static int openingX;
    private static int openingY;
    private static int openingWidth;
    private static int openingHeight;
    private static Trigger currentTrigger;
    private static String mapTitle;
    private static String mapLabel;
    private static short mapCursorX;
    private static short mapCursorY;
    private static byte mapZoom;
    private static boolean mapOpen;
    public static String[] statusTexts;
    private static short[][] mapPoints;
    private static byte[] mapFlags;
    private static short[] mapIds;
    private static byte mapBlinkRate;
    private static byte mapSelection;
    private static Random random;
    private boolean highlighted;
    private static short highlightX;
    private static short highlightY;
    private short[] pointsX = {144, 129, 102, 44, 55, 84, 100, 42, 126, 99, 95, 75, 51, 58, 70, 164, 197, 189};
    private short[] pointsY = {229, 229, 232, 167, 196, 179, 189, 215, 183, 122, 138, 142, 77, 66, 52, 96, 125, 143};
    private static byte[][] pointFlags;
    private String[] pointNames;
    private short pointIndex;
    private short pointCount;
    private short pointTimer;
    private byte pointStep = 1;
    private DataBuffer pointScript;
    private String pointLabel;
    private short pointDelay;
    private Image backgroundImage;

    static {
        hazards = new Vector<>();
        hitRect = null;
        eventName = "";
        messageQueue = new Vector<>();
        mapData = new byte[0];
        labelRects = new int[0][0];
        lastScriptName = "";
        enemyVisible = true;
        dirty = true;
        pendingEvents = new Vector<>();
        removedObjects = new Vector<>();
        eventCounter = 0;
        eventStep = 0;
        tickCounter = 0;
        showHud = true;
        targetTileX = -1;
        targetTileY = -1;
        floatingTexts = new Vector<>();
        layerLists = null;
        cornerPoints = new short[4][2];
        fadeAlpha = 64;
        fadeStep = 0;
        fadeIn = true;
        fadeSpeed = 3;
        skillSlots = new byte[6];
        skillLevels = new byte[6];
        quickItems = new Item[4];
        // 屏幕底部 5 个快捷栏的位置
        quickSlotPositions = new short[][]{{(short) ((GameCanvas.screenWidth >> 1) - 56), (short) (GameCanvas.screenHeight - 32)},
                {(short) ((GameCanvas.screenWidth >> 1) - 56 + 23), (short) (GameCanvas.screenHeight - 32)},
                {(short) ((GameCanvas.screenWidth >> 1) - 56 + 46), (short) (GameCanvas.screenHeight - 32)},
                {(short) ((GameCanvas.screenWidth >> 1) - 56 + 69), (short) (GameCanvas.screenHeight - 32)},
                {(short) ((GameCanvas.screenWidth >> 1) - 56 + 92), (short) (GameCanvas.screenHeight - 32)}};
        soundEnabled = true;
        autoPlotSpeed = 3;
        autoPlotDelay = 50;
        cursorEnabled = true;
        blackScreenStep = 0;
        currentTrigger = null;
        mapLabel = "地图";
        statusTexts = new String[]{"", "", "", ""};
        mapBlinkRate = 10;
        mapSelection = -1;
        random = new Random();
        highlightX = 0;
        highlightY = 0;
        pointFlags = new byte[][]{{0, 0}, {1, 0}, {1, 0}, {0, 0}, {1, 0}, {1, 0}, {0, 0}, {1, 0}, {1, 0}, {0, 0}, {1, 0},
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
        currentMap2 = spr;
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
            activeDialog = dlg;
            dlg.finished = false;
        } else {
            activeDialog = null;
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
            if (ms.typeId == blockType) {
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
        if (enemy.enemyType == 3) {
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
        int effectCount = effectList2.size();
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
            allSprites[1 + n + npcCount + objectCount + enemyCount] = (Entity) effectList2.elementAt(n);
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
        int x = r.posX - (w >> 1);
        int y = r.posY - h;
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
        } else if (type == 5 && (player == null || !((Enemy) player).passThrough) && !GameWorld.player.hidden && Db.intersects(x, y, ew, eh, GameWorld.player.posX - GameWorld.player.width / 2, GameWorld.player.posY - GameWorld.player.height, GameWorld.player.width, GameWorld.player.height)) {
            // The blocking rectangle is stored top, bottom, left, right, with a 1-pixel margin
            // above and below.
            hitRect[0] = (short) (GameWorld.player.posY - GameWorld.player.height - 1);
            hitRect[1] = (short) (GameWorld.player.posY + 1);
            hitRect[2] = (short) (GameWorld.player.posX - GameWorld.player.width / 2);
            hitRect[3] = (short) (GameWorld.player.posX + GameWorld.player.width / 2);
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
                        // The script is reloaded only when its name changes or no actor is loaded
                        // yet, so repeated interaction with one area reuses it.
                        if (!lastScriptName.equals(fn) || focusActor == null) {
                            focusActor = SpriteLoader.load(fn, GameCanvas.resourcePack);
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
                int elemX = elem.posX;
                int elemY = elem.posY;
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
                            int bboxX = elem.posX + bbox[0];
                            int bboxY = elem.posY + bbox[1];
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
                                hitRect[0] = (short) (elem.posY + bbox[1] - 2);
                                hitRect[1] = (short) (elem.posY + bbox[1] + bbox[3] + 2);
                                hitRect[2] = (short) (elem.posX + bbox[0] - 1);
                                hitRect[3] = (short) (elem.posX + bbox[0] + bbox[2] + 2);
                                return false;
                            }
                        }
                    } else if (Db.intersects(x, y, ew, eh, elemX - elem.width / 2, elemY - elem.height, elem.width, elem.height)) {
                        if (interact) {
                            cursorTarget = elem;
                        }
                        // The margins are uneven (3 above, 2 below, 1 left, 2 right) and must
                        // match what movement code expects.
                        hitRect[0] = (short) (elem.posY - elem.height - 3);
                        hitRect[1] = (short) (elem.posY + 2);
                        hitRect[2] = (short) (elem.posX - elem.width / 2 - 1);
                        hitRect[3] = (short) (elem.posX + elem.width / 2 + 2);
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
        if (Db.intersects(m1.posX - m1.width / 2, m1.posY - m1.height, m1.width, m1.height, m2.posX - m2.width / 2, m2.posY - m2.height, m2.width, m2.height)) {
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
            if (Db.intersects(player.posX - player.width / 2, player.posY - player.height, player.width, player.height, item.posX, item.posY, item.width, item.height)) {
                // Type 3 items with a nonzero subtype are used on contact even when pickUpAll is
                // false.
                if (item.type == 3 && item.subtype != 0) {
                    Item.useItem(player, item);
                    removeItemObject(item);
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
                        GameCanvas.showTip(fullMsg, 2000, 200);
                    } else {
                        Item.addToWarehouse(item);
                        removeItemObject(item);
                        byte type = item.type;
                        GameWorld gw = this;
                        // Picking up the awaited item type moves the waiting script on to "main"
                        // once and then disarms the wait.
                        if (enabled && type == gw.targetItemType && gw.currentTarget != null) {
                            gw.currentTarget.goTo("main");
                            gw.currentTarget = null;
                            gw.enabled = false;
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

}
