package unnamed;

import java.util.Vector;

/**
 * The game scene. Holds the map layer, the player, NPCs, enemies and buildings, and runs
 * the script commands that drive them through {@link GameWorld#runCommand}.
 */
public final class GameWorld extends BaseScene implements CommandHandler {

    public static byte mode = 0;
    public static byte stage;
    public DialogBox bonus;
    public static MapLayer camera;
    private static byte cameraSpeed = 10;
    private static byte phase;
    private static short shakeX;  // view target tile column
    private static short cameraY; // view target tile row
    private static Entity currentMap2;
    private static DataBuffer activeDialog;
    private static Entity[] allSprites;
    public static Enemy player;
    public static Vector npcs = new Vector();
    private static Vector effectList = new Vector(); // buildings and boxes
    private static Vector enemies = new Vector();
    private static Vector effectList2 = new Vector();
    private static Vector boxList = new Vector();
    private static Vector effects = new Vector();
    private static byte controlFlag;
    private static DataBuffer closeMenu;
    public static DataBuffer activeCaller;
    private static String mapName;
    private static short boxId;
    public static boolean paused;
    public static boolean actionPending;
    private static byte difficulty; // map toning
    private static short[] hitRect;
    private static String eventName;
    private static short boundsLeft;
    private static boolean paused2;
    private static short areaY;
    private static short areaX;
    private static Vector annotations; // key codes queued by setTeachKey
    private DataBuffer lastReader;
    public boolean prevControl;
    private boolean deferred;
    private static Entity cursorTarget;
    private static short npcId;
    private static boolean cleared;
    private static boolean enemyVisible;
    private static boolean dirty;
    private static boolean busy;
    private short cooldown;
    private short iconY;
    private short difficultyLevel;
    private byte iconTimer = -1;  // -1 while the long attack rect is closed
    private static boolean busy2;
    private static int frameCount2;
    public static boolean active;
    private static short attackRange;   // enemy HP percent checked by judgeEnemyHp
    private static short enemyNumLimit;
    private static short playerHpLimit;
    private static Enemy boss;            // enemy watched by judgeEnemyHp
    private static Vector repetitionSites;
    private static byte[] buffer;
    private static byte repetitionCount;
    private static byte repetitionFrame;
    private static boolean paintFlag;
    private static short mapWidth;
    private static String archiveName;
    private static boolean gameOver;
    private Sprite repetitionSprite;
    private byte[] bossPhysicFlags;
    private byte[] bossWeaponFlags;
    private byte[] bossRecoveryFlags;
    private short[] bossPhysicIds;
    private short[] bossWeaponIds;
    private short[] bossRecoveryIds;
    private static byte[] fireData;
    private static DataBuffer judgeScript;
    private DataBuffer currentTarget; // script loaded by judgeProp
    private int health;
    private boolean enabled;
    private static Vector[] effectLists;
    private static byte behavior;
    private static boolean bossActive;
    private byte sceneState;
    private boolean keyLocked;
    private boolean dirty2;
    private boolean arrowActive;
    public static boolean bossAlive;
    private static boolean blackScreenOn;
    private static boolean blackScreenFade;
    private static short blackScreenTimer;
    private static byte blackScreenR;
    private static short blackScreenBrightness;
    private static boolean drawPlayerState;
    public static boolean flashPlaying;
    private static int flashEndFrame;
    private static int flashColor;
    private static String currentMapFile;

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
            busy2 = dataBuffer.readBoolean();
        } else if (s.equals("setBldgTarget")) {
            boolean flag = dataBuffer.readBoolean();
            int dir = dataBuffer.readInt();
            int height = dataBuffer.readInt();
            int width = dataBuffer.readInt();
            int id = dataBuffer.readInt();
            MapObject obj = (MapObject) findByType(id, effectList);
            if (obj != null) {
                obj.kind = MapObject.KIND_TARGET;
                obj.width = (short) width;
                obj.height = (short) height;
                obj.dirX = (byte) dir;
                obj.dirY = (byte) dir;
                // When the flag is false, the lock on the calling script is cleared.
                if (!flag) {
                    dataBuffer.locked = false;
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
            dirty2 = dataBuffer.readBoolean();
        } else if (s.equals("removeEnemy")) {
            int id = dataBuffer.readInt();
            Entity entity = findByType(id, enemies);
            if (entity != null) {
                Enemy enemy = (Enemy) entity;
                // kind 3 enemies release their sprite frames when removed
                if (enemy.kind == 3) {
                    SpriteLoader.release(entity.sprite.frameData);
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
            repetitionSprite = SpriteLoader.loadSprite("/djs.sprite", "djs");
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
            obj.kind = MapObject.KIND_FIXED;
            obj.sprite = SpriteLoader.loadSprite(spriteFile, imageFile);
            short[] sizes = obj.sprite.getSizes();
            obj.spriteW = sizes[2];
            obj.spriteH = sizes[3];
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
                obj.setMode(action);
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
            showMapCue(cue);
        } else if (s.equals("toPropMenu")) {
            GameCanvas.clearMenus();
            EventLog.menuOpen = true;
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
            dataBuffer.locked = false;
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
            dataBuffer.locked = false;
        } else if (s.equals("playFlash")) {
            flashPlaying = true;
            // The flash ends at an absolute frame, counted from the current frame count.
            flashEndFrame = frameCount2 + dataBuffer.readInt();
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
            // The box label comes from BoxStore. State 0 shows the box in mode 0, state 1 shows it
            // in mode 1, and any other value adds nothing.
            int boxState = BoxStore.getBoxLabel(id);
            // state 2: the box has already been removed
            if (boxState == 2) {
                return;
            }
            MapObject obj = new MapObject(this, id);
            obj.setPosition((col << 4) + 8, (row + 1) << 4);
            obj.kind = (byte) kind;
            obj.sprite = SpriteLoader.loadSprite(MapObject.SPRITE_FILES[kind], MapObject.SPRITE_PACKS[kind]);
            obj.eventName = name;
            obj.spriteW = 20;
            obj.spriteH = 10;
            if (boxState == 0) {
                obj.setMode(0);
                addMonster(obj);
            } else if (boxState == 1) {
                obj.setMode(1);
                addMonster(obj);
            }
        } else if (s.equals("openBox")) {
            int state = dataBuffer.readInt();
            int id = dataBuffer.readInt();
            // The state is written to BoxStore before the object is looked up, so it is stored
            // even when no matching box is on the map.
            BoxStore.openBox(id, state);
            MapObject obj = (MapObject) findByType(id, effectList);
            if (obj != null) {
                if (state == 1) {
                    obj.setMode(1);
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
            viewX = Math.min(viewX, (camera.getTileCols() << 4) - GameCanvas.screenWidth);
            viewY = Math.min(viewY, (camera.getTileRows() << 4) - GameCanvas.screenHeight);
            camera.setOffset(viewX, viewY);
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
            npc.sprite = SpriteLoader.loadSprite(spriteFile, imageFile, false);
            npc.dir = (byte) dir;
            npc.spriteW = 20;
            npc.spriteH = 10;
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
                npc.actionId = 0;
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
                enemy.dir = (byte) dir;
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
                    player.dir = (byte) dir;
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
                enemy.actionId = 0;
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
                        activeCaller.locked = false;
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
                        npc.alive = alive;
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
                    player.actionId = 0;
                } else if (s.equals("setPlayerAlive")) {
                    player.alive = dataBuffer.readBoolean();
                } else if (s.equals("setPlayerRoute")) {
                    // Player control is turned off while the scripted route runs. The previous
                    // state is kept in prevControl.
                    prevControl = actionPending;
                    actionPending = false;
                    player.handleScript(dataBuffer, "setRoute");
                } else if (s.equals("setNpcLook")) {
                    int look = dataBuffer.readInt();
                    int id = dataBuffer.readInt();
                    setNpcLook(id, look);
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
                    setNpcLook(0, look);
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
                    currentMap2 = null;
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
                    health = dataBuffer.readInt();
                    currentTarget = SpriteLoader.loadScript(script, this);
                    enabled = true;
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
                    player.addHp(player.getMaxHp() * percent / 100);
                } else if (s.equals("revertMp")) {
                    int percent = dataBuffer.readInt();
                    player.addMp(player.maxMp * percent / 100);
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
                                enemy.addHp(-(enemy.getMaxHp() * percent) / 100);
                        }

                    }
                } else if (s.equals("setInvincibility")) {
                    player.limit = (short) dataBuffer.readInt();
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
                        enemy.addHp(enemy.getMaxHp() * percent / 100);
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
                    npc.dir = (byte) dir;
                    npc.setStandAnim(true);
                } else if (s.equals("setPlayerDir")) {
                    player.dir = (byte) dataBuffer.readInt();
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
}
