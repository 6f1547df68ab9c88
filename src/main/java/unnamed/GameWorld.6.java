package unnamed;
import java.util.Vector;

public final class GameWorld extends BaseCanvas implements Listener {
    public static byte mode = 0;
    public static byte stage;
    public DialogBox bonus;
    public static MapLayer camera;
    private static byte cameraSpeed = (byte) 10;
    private static byte phase;
    private static short shakeX, cameraY;
    private static Bullet currentMap2;
    private static Level activeDialog;
    private static Bullet[] allSprites;
    public static Enemy player;
    public static Vector npcs = new Vector();
    private static Vector effectList = new Vector();
    private static Vector enemies = new Vector();
    private static Vector effectList2 = new Vector();
    private static Vector npcList = new Vector();
    private static Vector boxList = new Vector();
    private static Vector objList = new Vector();
    private static Vector effects = new Vector();
    private static Level focusActor;
    private static Level closeMenu;
    private static String currentMap;
    private static boolean running = true;
    private static Vector hazards;
    private static byte difficulty;
    private static short boundsLeft, boundsTop, boundsRight, boundsBottom;
    private static boolean autoMode;
    private static short autoTimer;
    private boolean ready;
    private static Vector messageQueue;
    private static byte[] mapData;

    private static int[][] labelRects;
    public static Attack activeSkill;
    private static Bullet cursorTarget;
    public static RouteSprite pendingActor;
    private static boolean cleared, enemyVisible;
    private static boolean storyMode;
    private static boolean busy;
    private static boolean busy2;
    public static Vector missions;
    public static short[][] spawnPoints;
    private static Vector hasAura;
    private static int frameCount2;
    private static byte shakeEffect;
    private static byte hitCooldown;
    private static int shakeFrames;
    public static boolean active;
    private static short attackRange, enemyNumLimit, playerHpLimit;
    private static Enemy boss;
    private static Vector repetitionSites;
    private static byte[] buffer;
    private static byte repetitionCount, repetitionFrame;
    private static boolean paintFlag;
    private static short mapWidth;
    private static String archiveName;
    private static boolean gameOver;
    private Effect overlayEffect;
    private int tickCounter, mobTick;
    private short[] frameOffsets = new short[2];
    private static byte[] fireData;
    private static int attackTimer;
    private static Level judgeScript;
    private int health;
    private static Vector[] effectLists;
    private static short[][] patrolPoints;
    private static byte[] animSeq;
    public static boolean bossDefeated;
    private boolean paused;
    private static Enemy bossTarget;
    private static boolean blackScreenFade, drawPlayerState;
    public static boolean flashPlaying;
    private static byte scrollDir;
    private boolean exitRequested;

    private void addNpc(int type, int idx, String spriteFile, String imgName,
                        String labelOrMsg, int spriteIdx, int col, int effectId, int yOffset) {
        Npc npc = new Npc(this, idx);
        npc.kind = (byte) type;
        npc.setPosition(spriteIdx, col);
        npc.label = labelOrMsg;
        npc.sprite = Draw.createSprite(spriteFile, imgName, false);
        npc.setAction(effectId);
        // Passing yOffset equal to col means no vertical offset is set.
        if (yOffset != col) {
            npc.offsetSet = true;
            npc.offsetY = (short) yOffset;
        }
        addActor(npc);
    }

    private void addSprite(int spriteIdx, int kind, int colIdx, int rowIdx, int posIdx, boolean isVersion2) {
        Enemy monster = new Enemy(this);
        monster.setType(spriteIdx);
        monster.number = (short) kind;
        // Spawn coordinates are tile based. Column 3 gives x=56, the tile centre, and row 2 gives
        // y=48, the bottom edge of the tile.
        monster.spawnX = (short) ((colIdx << 4) + 8);
        monster.spawnY = (short) (rowIdx + 1 << 4);
        monster.setPosition(monster.spawnX, monster.spawnY);
        monster.direction = (byte) posIdx;
        if (isVersion2) {
            monster.state = (byte) 6;
            monster.setAppearSprite(Draw.loadSprite("/cxdh.sprite", "/cxdh.png"));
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
        addActor(monster);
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
            if (sprite.number == id) {
                return sprite;
            }
        }
        return null;
    }

    /**
     * 添加一个地图物件
     */
    private void addMonster(int spriteID, int monsterID) {
        Bullet box = new Bullet(this);
        box.setPosition(monsterID, spriteID);
        box.sprite = Draw.loadSprite("/dtljd.sprite", "/dtljd");
        box.offsetSet = true;
        box.offsetY = 0;
        addMapFlag(box.sprite.resourceId);
        boxList.addElement(box);
    }

    /**
     * 添加一个完成资料
     */
    private static void addCountGoal(Enemy2 mission, int idx, int count) {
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
    private static void addItemGoal(Enemy2 mission, byte type, int amount) {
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
        Enemy2 mission = findMission(id);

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
    public static Enemy2 findMission(int id) {
        int size = missions.size();
        for (int i = 0; i < size; i++) {
            Enemy2 mission = (Enemy2) missions.elementAt(i);
            // Any positive id matches the first mission whose missionId is non-zero, not just the
            // one with an equal id.
            if (mission.missionId == id || (id > 0 && mission.missionId != 0)) {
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
            Enemy2 mission = (Enemy2) missions.elementAt(i);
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
            Enemy2 mission = (Enemy2) missions.elementAt(i);
            if (!mission.completed && mission.itemGoalCount > 0) {
                int count = 0;
                for (int j = 0; j < mission.itemGoalCount; j++) {
                    // Only collection slots that match this item count toward completion. A
                    // mission with several item goals can finish here only if every slot is met by
                    // the same item type.
                    if (mission.itemIds[j] == box.typeId) {
                        mission.itemCounts[j]++;
                        if (mission.itemCounts[j] >= mission.itemNeeded[j]) {
                            count++;
                        }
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
    private static boolean sendMissionFinish(Enemy2 mission) {
        Level script = Draw.loadScript("/npc/finish.s", Screen.instance);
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
            sp.setLookSprite(Draw.loadSprite("/look.sprite", "/look.png"));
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
            if (sp.number == spId) {
                break;
            }
        }
        if (sp != null && sp.number == spId) {
            sp.setLookSprite(Draw.loadSprite("/look.sprite", "/look.png"));
            sp.setLook(id);
        }
    }

    /**
     * 移除一个Npc
     */
    private static void removeNpc(Npc npc) {
        effectList.removeElement(npc);
        busy = true;
    }

    /**
     * 设置地图对像关联资源
     */
    private static void addMapFlag(int resourceId) {
        int size = hasAura.size();

        // Resource ids are stored as strings, and duplicates are skipped so each one is unloaded
        // only once on reset.
        for (int i = size - 1; i >= 0; i--) {
            String tmp = (String) hasAura.elementAt(i);
            if (tmp.equals(resourceId + "")) {
                return;
            }
        }
        hasAura.addElement(resourceId + "");
    }

    /**
     * 重置地图资料
     */
    private static void resetGameState() {
        busy2 = true;
        Enemy.globalState = 1;
        npcs.removeAllElements();
        effectList.removeAllElements();
        boxList.removeAllElements();
        hazards.removeAllElements();
        objList.removeAllElements();
        effects.removeAllElements();
        enemies.removeAllElements();
        npcList.removeAllElements();
        effectList2.removeAllElements();

        if (hasAura != null) {
            int size = hasAura.size();
            for (int i = 0; i < size; i++) {
                int resourceId = Integer.parseInt((String) hasAura.elementAt(i));
                Draw.unloadResource(resourceId);
            }
            hasAura.removeAllElements();
        }

        if (allSprites != null) {
            for (int i = 0; i < allSprites.length; i++) {
                // Category 3 sprites are the only ones that survive a map reset.
                if (allSprites[i] != null && allSprites[i].category != 3) {
                    allSprites[i] = null;
                }
            }
        }

        closeMenu = null;
        focusActor = null;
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

        Draw.resetImages();
        ResourceArchive.cache.clear();
        Draw.resetSprites();
        Draw.resetResources();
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
                    if (currentMap2 == null) {
                        break cameraMove;
                    }
                    camTargetX = currentMap2.posX - Screen.width / 2;
                    camTargetY = currentMap2.posY - Screen.height / 2;
                    break;
                case 1: // 跟随指定格子
                    // A tile is 16 px (value << 4). Adding 8 centres on the tile, so tile (3,2)
                    // becomes pixel (56,40) before subtracting half the screen.
                    camTargetX = (shakeX << 4) + 8 - Screen.width / 2;
                    camTargetY = (cameraY << 4) + 8 - Screen.height / 2;
                    break;
            }
            //计算出相机应该去的目标坐标
            int cx = Math.max(camTargetX, boundsLeft);
            int cy = Math.max(camTargetY, boundsTop);
            cx = Math.min(cx, boundsRight - Screen.width);
            cy = Math.min(cy, boundsBottom - Screen.height);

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
                if (activeDialog != null) {
                    // 解除剧情对话
                    activeDialog.waitFinished = true;
                    activeDialog = null;
                }
            }
        }

        //更新主角四周的坐标点
        for (int i = 0; i < patrolPoints.length; i++) {
            // Four points around the player: index 0 is 24 px above, 1 is 24 px below, 2 is 30 px
            // left, 3 is 30 px right. For example, a player at (100,100) gives (100,76),
            // (100,124), (70,100), (130,100). This formula assumes patrolPoints has exactly four
            // rows.
            patrolPoints[i][0] = (short) (player.posX + (i < 2 ? 0 : 1) * ((i == 2 ? -1 : 1) * 30));
            patrolPoints[i][1] = (short) (player.posY + (i < 2 ? 1 : 0) * ((i == 0 ? -1 : 1) * 24));
        }

        if (camera != null) {
            frameCount2++;
            switch (shakeEffect) {
                case 1:
                    // Shake types 1, 2 and 4 add and then subtract on alternate frames, so the
                    // offset returns to its start every two frames. Type 3 runs a four-frame cycle
                    // that moves 4 px right, up, left and down, and nets to zero.
                    if (frameCount2 % 2 == 0) {
                        camera.offsetY += hitCooldown;
                    } else {
                        camera.offsetY -= hitCooldown;
                    }
                    break;
                case 2:
                    if (frameCount2 % 2 == 0) {
                        camera.offsetX += hitCooldown;
                    } else {
                        camera.offsetX -= hitCooldown;
                    }
                    break;
                case 3:
                    if (frameCount2 % 4 == 0) {
                        camera.offsetX += 4;
                    } else if (frameCount2 % 4 == 2) {
                        camera.offsetX -= 4;
                    }
                    if (frameCount2 % 4 == 1) {
                        camera.offsetY -= 4;
                    } else if (frameCount2 % 4 == 3) {
                        camera.offsetY += 4;
                    }
                    break;
                case 4:
                    if (frameCount2 % 2 == 0) {
                        camera.offsetX++;
                    } else {
                        camera.offsetX--;
                    }
                    if (frameCount2 % 2 == 0) {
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
                if (allSprites[i] != null && allSprites[i].category != 7 && allSprites[i].enabled) {
                    if (allSprites[i].category == 5) {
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
        if (bonus != null) {
            DialogBox score = bonus;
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
            Draw.drawImage(71, 80, 5, 0, 0, 2000);
            MathUtil.drawNumber(155, score.points + "", 110, 8, 5, 7, 2000, 1, 0);
            if (score.grade == 12) {
                Draw.drawRegion(66, 80, 20, 0, 0, 32, 13, 0, 0, 2000);
            } else if (score.grade == 15) {
                Draw.drawRegion(66, 80, 20, 0, 13, 32, 13, 0, 0, 2000);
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
                    if (boss.actionState == 3) {
                        if (bossDefeated) { // Boss阵亡
                            // 运行战斗结束后脚本
                            if (judgeScript != null) {
                                judgeScript.run("main");
                                judgeScript = null;
                            }
                            boss = null;
                        }
                    } else if (boss.lifeState == 2) {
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

                        Effect[] effect = (Effect[]) effectLists[i].elementAt(j);
                        effect[0].advance();
                        if (effect[0].isExpired()) {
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
                if (EventLog.autoRecover) {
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
                overlayEffect.advance();
                overlayEffect.draw(Screen.width / 2, Screen.height / 2, 2000);

                if (overlayEffect.isFinished()) {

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

                    Level sc = Draw.loadScript(archiveName, this);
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
                        index = MathUtil.randomInt(frameOffsets.length);
                        spriteIndex = frameOffsets[index];
                    } else {
                        index = MathUtil.randomInt(buffer.length);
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
            if (!isOutsideView((Bullet) mob)) {
                for (int j = 0; spawnPoints != null && j < spawnPoints.length; j++) {
                    // The exclamation mark replays every 10th mob tick, but only for mobs that are
                    // on screen and whose typeId is listed in spawnPoints.
                    if (mobTick % 10 == 0) {
                        if (mob.typeId == spawnPoints[j][0]) {
                            if (mob.pursuitAnim == null) {
                                mob.setPursuitAnim(Draw.loadSprite("/tanhao.sprite", "/tanhao.png"));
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
                if (effect.posX != effect.targetX || effect.posY != effect.targetY) {
                    // Each step halves the distance. Once the half-step is under 2, which also
                    // covers every negative direction, the item jumps straight to its target.
                    int tx = (effect.targetX - effect.posX) / 2;
                    int ty = (effect.targetY - effect.posY) / 2;
                    if (tx < 2) {
                        tx = effect.targetX - effect.posX;
                    }
                    if (ty < 2) {
                        ty = effect.targetY - effect.posY;
                    }
                    if (isPassable(effect.posX + tx, effect.posY + ty)
                            && isFreeArea(effect.posX + tx, effect.posY + ty, 8, 8,
                            4, null)) {
                        effect.setPosition(effect.posX + tx, effect.posY + ty);
                    } else {
                        effect.targetX = effect.posX;
                        effect.targetY = effect.posY;
                    }
                }
            }
        }
    }
}
