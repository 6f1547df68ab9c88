package unnamed;
import java.util.Vector;

public final class GameWorld extends BaseScene implements CommandHandler {
    public static byte mode = 0;
    public static byte stage;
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
    public static Vector npcs = new Vector();
    private static Vector effectList = new Vector();
    private static Vector enemies = new Vector();
    private static Vector effectList2 = new Vector();
    private static Vector npcList = new Vector();
    private static Vector effects = new Vector();
    private static DataBuffer focusActor;
    private static DataBuffer closeMenu;
    public static DataBuffer activeCaller;
    private static String currentMap;
    private static boolean running = true;
    private static byte difficulty;
    private static short boundsLeft;
    private static short boundsTop;
    private static short boundsRight;
    private static short boundsBottom;
    private static boolean paused2;
    private static short areaOffsetY;
    private static short areaOffsetX;
    private static short areaY;
    private static short areaX;
    private static short npcId;
    private static boolean busy;
    private static boolean busy2;
    public static Vector missions;
    public static boolean active;
    private static byte[] buffer;
    private static boolean gameOver;
    private static byte[] fireData;
    private static int attackTimer;
    private static byte fireIndex;
    private boolean enabled;
    private static boolean aggressive;
    private static byte behavior;
    private boolean dirty2;
    private static Enemy bossTarget;
    private short arrowTargetX;
    private short arrowTargetY;
    private short arrowCountdown;
    private boolean arrowActive;

    @Override
    public final void callApi(DataBuffer data, String commandName) {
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
            player.playerAction = (byte) (data.readInt() << 3);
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
                addItemSprite(item);
            }
        } else if (commandName.equals("addArrowXY")) {
            int x = data.readInt();
            int y = data.readInt();
            this.addMonster(x, y);
        } else if (commandName.equals("setNowCamera")) {
            // Despite their names, boundsBottom and boundsRight hold the right and bottom camera
            // limits, and boundsTop and boundsLeft hold the left and top limits. The same pairing
            // is kept in setCamera and applyShowArea.
            boundsBottom = (short) (camera.getViewWidth() + GameCanvas.canvasWidth);
            boundsRight = (short) (camera.getViewHeight() + GameCanvas.canvasHeight);
            boundsTop = (short) camera.getViewWidth();
            boundsLeft = (short) camera.getViewHeight();
        } else if (commandName.equals("setOldCamera")) {
            boundsBottom = camera.viewX;
            boundsRight = camera.viewY;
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
                monster.kind = (byte) state;
                monster.state = 0;
                // Clearing the flag holds the calling script until the boss cartoon ends. The flag
                // is only cleared when the monster is found, so a missing id lets the script
                // continue.
                data.flag = false;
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
            // Type 2 also discards every entry in effectList2.
            if (type == 2) {
                effectList2.removeAllElements();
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
            monster.kind = (byte) kind;
        } else if (commandName.equals("setRunBoss")) {
            aggressive = data.readBoolean();
        } else if (commandName.equals("playerChange")) {
            boolean reset = data.readBoolean();
            if (!reset) {
                // The current frame is released before it is replaced with 81, so the old frame is
                // not left loaded.
                SpriteLoader.releaseFrame(player.sprite.frame);
                player.sprite.frame = 81;
                // The current action is saved and restored around the sprite swap. Action 8 is set
                // only while the new sprite is attached.
                int action = player.sprite.getAction();
                player.setAction(8);
                player.setSprite(SpriteLoader.loadSprite("/sword.sprite", "sword2_0", false));
                player.setAction(action);
            } else {
                player.sprite.frame = 0;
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
            Enemy2 mission = findMission(missionId);
            if (mission == null) {
                mission = new Enemy2();
                mission.id = (byte) missionId;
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
                Enemy2 mission = (Enemy2) missions.elementAt(i);
                if (mission.id == id) {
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
            Enemy2 mission = findMission(missionId);
            if (mission != null) {
                mission.finished = finished;
            } else {
                System.out.println("任务已删除  " + missionId);
            }
        } else if (commandName.equals("setMissionLabel")) {
            String summary = data.readString();
            String content = data.readString();
            int targetId = data.readInt();
            Enemy2 targetEnemy = findMission(targetId);
            if (targetEnemy == null) {
                System.out.println("任务已删除  " + targetId);
                return;
            }

            targetEnemy.finished = false;
            // content must split into at least four '|' fields, or the index accesses below throw.
            // A field of "#" keeps the existing value for that field.
            String[] parts = Db.split(content, '|');
            if (!"#".equals(parts[0])) {
                targetEnemy.title = parts[0];
            }

            if (!"#".equals(parts[1])) {
                targetEnemy.desc = parts[1];
            }

            if (!"#".equals(parts[2])) {
                targetEnemy.hint = parts[2];
            }

            if (!"#".equals(parts[3])) {
                targetEnemy.note = parts[3];
            }

            // Progress and every goal list are reset before the summary rebuilds them, so goals
            // from a previous label never carry over.
            targetEnemy.progress = 0;
            targetEnemy.total = 0;
            targetEnemy.itemGoals = null;
            targetEnemy.label = null;
            targetEnemy.target = null;
            targetEnemy.goals = null;
            targetEnemy.enemyGoal = null;
            targetEnemy.propGoal = null;

            for (int i = 0; i < summary.length(); i++) {
                if (summary.charAt(i) == '#') {
                    // The summary format is '#' followed by a one-digit count, then count blocks
                    // of 6 digits: a 3-digit type and a 3-digit amount. For example, "#1005003"
                    // adds one item goal of type 5 with amount 3.
                    int count = Integer.parseInt(summary.substring(i + 1, i + 2));
                    for (int j = 0; j < count; j++) {
                        int goalType = Integer.parseInt(summary.substring(i + 2 + (j * 6), i + 5 + (j * 6)));
                        int goalCount = Integer.parseInt(summary.substring(i + 5 + (j * 6), i + 8 + (j * 6)));
                        addItemGoal(targetEnemy, (byte) goalType, goalCount);
                    }
                } else if (summary.charAt(i) == '@') {
                    // The format '@' followed by 6 digits gives a 3-digit type and a 3-digit
                    // amount. For example, "@012004" adds a count goal of type 12 with amount 4.
                    int type = Integer.parseInt(summary.substring(i + 1, i + 4));
                    int amount = Integer.parseInt(summary.substring(i + 4, i + 7));
                    addCountGoal(targetEnemy, type, amount);
                }

            }
        } else if (commandName.equals("addMissionEnemy")) {
            int count = data.readInt();
            int enemyId = data.readInt();
            int idx = data.readInt();
            Enemy2 mission = findMission(idx);
            if (mission != null) {
                addItemGoal(mission, (byte) enemyId, count);
            }

        } else if (commandName.equals("addMissionProp")) {
            int count = data.readInt();
            int propId = data.readInt();
            int idx = data.readInt();
            Enemy2 mission = findMission(idx);
            if (mission != null) {
                addCountGoal(mission, propId, count);
            }

        } else if (commandName.equals("addMissionArmEnemy")) {
            int armEnemyId = data.readInt();
            int idx = data.readInt();
            Enemy2 mission = findMission(idx);
            if (mission != null) {
                mission.armEnemy = (byte) armEnemyId;
            }

        } else if (commandName.equals("addMissionEvaluate")) {
            int min = data.readInt();
            int max = data.readInt();
            int idx = data.readInt();
            Enemy2 mission = findMission(idx);
            if (mission != null) {
                mission.evalA = (byte) min;
                mission.evalB = (byte) max;
            }

        } else if (commandName.equals("getMissionName")) {
            int missionId = data.readInt();
            Enemy2 mission = findMission(missionId);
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
            Enemy2 mission = findMission(missionId);
            if (mission != null) {
                mission.script = script;
            }

        } else if (commandName.equals("setMissionNpc")) {
            int npcId = data.readInt();
            int missionId = data.readInt();
            Enemy2 mission = findMission(missionId);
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
                    this.fireData[i2 / 2] = (byte) (Db.randRange(2, 4) * 10 + Db.randRange(1, 5));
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
            // This variant applies the same show area as setShowArea but sets paused2 to false
            // instead of true.
            paused2 = false;
            applyShowArea(data);
        } else if (commandName.equals("setShowArea")) {
            paused2 = true;
            applyShowArea(data);
        } else if (commandName.equals("backShowArea")) {
            paused2 = false;
            areaX = camera.viewX;
            areaY = camera.viewY;
            // This restores the limits to the full view extent that setOldCamera also uses, and
            // clears the area set by setShowArea.
            areaOffsetY = areaOffsetX = 0;
            boundsBottom = camera.viewX;
            boundsRight = camera.viewY;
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
                data.flag = false;
                activeCaller = data;
            }
        } else if (commandName.equals("setNpcLayout")) {
            int layout = data.readInt();
            int id = data.readInt();
            // Id 0 addresses the player here as well, matching searchWay.
            if (id == 0) {
                player.layoutOverride = true;
                player.layoutX = (short) layout;
            } else {
                RouteSprite npc = (RouteSprite) findByType(id, npcs);
                if (npc != null) {
                    npc.layoutOverride = true;
                    npc.layoutX = (short) layout;
                }

            }
        } else if (commandName.equals("resetNpcLayout")) {
            int id = data.readInt();
            if (id == 0) {
                player.layoutOverride = false;
            } else {
                RouteSprite npc = (RouteSprite) findByType(id, npcs);
                if (npc != null) {
                    npc.layoutOverride = false;
                }

            }
        } else if (commandName.equals("setNpcCollision")) {
            // The values are read in the order height, width, id.
            int h = data.readInt();
            int w = data.readInt();
            int id = data.readInt();
            RouteSprite npc = (RouteSprite) findByType(id, npcs);
            if (npc != null) {
                npc.hitWidth = (short) w;
                npc.hitHeight = (short) h;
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
        int h2 = GameCanvas.canvasHeight - (areaY - areaOffsetY);
        int w2 = GameCanvas.canvasWidth - (areaX - areaOffsetX);
        boundsBottom = (short) (w2 <= 0 ? (int) areaX : areaX + w2 / 2);
        boundsTop = (short) (w2 <= 0 ? (int) areaOffsetX : areaOffsetX - w2 / 2);
        boundsRight = (short) (h2 <= 0 ? (int) areaY : areaY + h2 / 2);
        boundsLeft = (short) (h2 <= 0 ? (int) areaOffsetY : areaOffsetY - h2 / 2);
        // The view is re-centred on the player only after all four limits are set, so the clamp
        // uses the new area.
        centerViewOnPlayer();
    }
}
