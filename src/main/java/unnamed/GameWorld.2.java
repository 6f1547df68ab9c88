package unnamed;
import java.util.Vector;

public final class GameWorld extends BaseScene implements CommandHandler {
    public static byte mode = 0;
    public DialogBox bonus;
    public static MapLayer camera;
    private static byte stepFactor = 10;
    private static byte subState;
    private static short shakeX;
    private static short shakeY;
    private static Entity selectedEntity;
    private static DataBuffer activeDialog;
    public static Enemy player;
    private static Vector enemies = new Vector();
    private static Vector npcList = new Vector();
    private static Vector effects = new Vector();
    private static Vector effects2 = new Vector();
    private static Vector queuedItems = new Vector();
    private static byte controlFlag;
    private static DataBuffer focusActor;
    private static DataBuffer closeMenu;
    public static DataBuffer activeCaller;
    private static String currentMap;
    private static short boxId;
    public static boolean paused;
    public static boolean actionPending;
    private static boolean running = true;
    // Hot spots as groups of four entries: script name, tile column, tile row, event name.
    private static Vector hazards;
    private static Vector annotations;
    private DataBuffer lastReader;
    public boolean prevControl;
    private boolean deferred;
    private static Vector messageQueue;
    private static byte[] mapData;
    private static int[][] labelRects;
    public static Object[][] dialogTable;
    public static boolean[] effectActive2;
    private static Entity cursorTarget;
    public static RouteSprite pendingActor;
    private static short npcId;
    private static boolean cleared;
    private static String lastScriptName;
    private static boolean busy;
    private static boolean busy2;
    public static Vector missions;
    private static short mapWidth;
    private DataBuffer sceneScript;
    private int health;
    private static boolean bossActive;
    private boolean ready;
    private int cycleIndex;
    private static Sprite annSprite;
    private byte[][] miniMapData;
    private short playerTileX;
    private short playerTileY;
    private byte savedTile;
    private boolean exitRequested;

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
     * Rolls every ready mission effect and applies its consequence to the player.
     */
    private static int updateMissions() {
        // Only an effect of type 6 sets the return value, and a later type 6 effect overwrites an
        // earlier one rather than adding to it.
        int speed = 0;
        // With no mission ever added the table is null and nothing rolls, so the method returns 0.
        if (!(dialogTable == null)) {
            int i = 0;
            while (i < dialogTable.length) {
                Attack attack = (Attack) dialogTable[i][1];
                Mission mission = (Mission) dialogTable[i][0];
                // The roll is 0..999 against chance times 10, so a chance of 25 passes when the
                // roll is at most 250; a mission whose cooldown is still above zero is skipped.
                if (mission.cooldown <= 0 && Db.randomInt(1000) <= (attack.chance * 10)) {
                    int v;
                    if ((v = attack.spriteId) != 0) {
                        if (player.sprite == null) {
                            player.setSprite(SpriteLoader.load(new StringBuffer().append(Attack.names[6]).append(".sprite").toString(), new StringBuffer().append(Attack.names[6]).append(".png").toString()));
                        }
                        // Frame numbers are stored one-based, so a spriteId of 3 shows frame 2; a
                        // spriteId of 0 means no icon.
                        player.sprite.setFrame(v - 1);
                        player.iconTimer = true;
                    }
                    effectActive2[i] = true;
                    // Both cooldowns restart together whenever the roll succeeds.
                    mission.cooldown = mission.cooldownMax;
                    attack.cooldownLeft = attack.cooldown;
                    int j = 0;
                    while (j < attack.effects.length) {
                        int value;
                        switch (attack.effects[j][0]) {
                            case 2:
                                if (attack.effects[j][1] == 1) {
                                    // A mode of 1 means the amount is a percentage of baseHealth;
                                    // any other mode multiplies baseHealth by the amount, so 2
                                    // heals twice baseHealth.
                                    player.heal(player.baseHealth * attack.effects[j][2] / 100);
                                } else {
                                    player.heal(player.baseHealth * attack.effects[j][2]);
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
                                attack.armorGain = (short) value;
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
                                attack.magicGain = (short) value;
                                break;
                            case 5:
                                if (attack.effects[j][1] == 1) {
                                    // In percentage mode the luck bonus is taken from maximum
                                    // health.
                                    value = player.getMaxHealth() * attack.effects[j][2] / 100;
                                } else {
                                    value = attack.effects[j][2];
                                }
                                player.luck += value;
                                attack.speedGain = (short) value;
                                break;
                            case 6:
                                // The amount is scaled by 12, so an amount of 5 returns 60.
                                speed = attack.effects[j][2] * 12;
                                break;
                            case 10:
                                attack.flag = 1;
                                player.speed = attack.flag;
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

    public static void addMission(Mission mission) {
        // Only a mission with status 2 and a positive count enters the table; any other is
        // ignored.
        if ((mission.status == 2) && (mission.count > 0)) {
            int k = -1;
            if (dialogTable != null) {
                int i = 0;
                while (i < dialogTable.length) {
                    // Missions are matched by id, so adding the same id again reuses its row
                    // instead of making a duplicate.
                    if (((Mission) dialogTable[i][0]).id == mission.id) {
                        k = i;
                        break;
                    }
                    i++;
                }
            } else {
                dialogTable = new Object[1][2];
                effectActive2 = new boolean[1];
                k = 0;
            }
            if (k == -1) {
                // The table and effectActive2 are grown together by one row so their indexes stay
                // aligned.
                Object[][] tmpHm = new Object[dialogTable.length + 1][2];
                boolean[] tmpFlags = new boolean[dialogTable.length + 1];
                System.arraycopy(dialogTable, 0, tmpHm, 0, dialogTable.length);
                System.arraycopy(effectActive2, 0, tmpFlags, 0, dialogTable.length);
                k = dialogTable.length;
                dialogTable = tmpHm;
                effectActive2 = tmpFlags;
            }
            Mission m2;
            // A new row gets a fresh Attack bound to the mission; an existing row keeps its Attack
            // and only rebinds it, which keeps its cooldown state.
            if ((dialogTable[k][1] == null)) {
                m2 = mission;
                Attack attack = new Attack(null, player);
                attack.bind(m2);
                dialogTable[k][0] = m2;
                dialogTable[k][1] = attack;
                effectActive2[k] = false;
            } else {
                m2 = mission;
                dialogTable[k][0] = m2;
                ((Attack) dialogTable[k][1]).bind(m2);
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
            GameWorld self = this;
            boolean handled = false;
            if (cursorTarget != null) {
                if (cursorTarget.kind == 2) {
                    MapObject npc = (MapObject) cursorTarget;
                    // An object with no script name, an empty one, or a script that fails to load
                    // is simply dropped as the target.
                    if ((npc.scriptName != null)
                            && !npc.scriptName.equals("")
                            && (closeMenu = SpriteLoader.load(npc.scriptName,
                                    self)) != null) {
                        // Clearing controlFlag hands control to the script; updateGame only takes
                        // player input while it is 1.
                        controlFlag = 0;
                        boxId = npc.id;
                        System.out.println(new StringBuffer().append("----------------     ").append(boxId).toString());
                        closeMenu.run("main");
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
                            DataBuffer s = SpriteLoader.load(r.label,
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
                    if (!(sat = canStep(x - halfW + ((sign != 0) ? -move : move), top, w, h, kind, e))) {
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
                        if (isSolid(edge, top)) {
                            e.canMove = false;
                        } else if (isSolid(edge, y)) {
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
                        if (!isBlocked(edge, top - e.halfHeight)) {
                            e.canMove = false;
                            hitTop = false;
                        }
                        if (!isBlocked(edge, y + e.halfHeight)) {
                            e.canMove = false;
                            hitBot = false;
                        }
                        if (isBlocked(edge, y - h / 2)) {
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
                    if (!(sat = canStep(x - halfW, y - h + ((sign != 0) ? -move : move), w, h, kind, null))) {
                        move--;
                    }
                }
                if (!sat) {
                    e.canMove = false;
                    e.blockedSide = -1;
                    break;
                } else {
                    if ((kind == 5) && (((Enemy) e).subtype == 3) && (((Enemy) e).variant == 1)) {
                        if (isSolid(x - halfW, y + ((sign != 0) ? -move - h : move))) {
                            e.canMove = false;
                        } else if (isSolid(x + halfW - 1, y + ((sign != 0) ? -move - h : move))) {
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
                        if (!isBlocked(x - halfW - e.halfWidth, y + ((sign != 0) ? -move - h : move))) {
                            e.canMove = false;
                            hitLeft = false;
                        }
                        if (!isBlocked(x + halfW + e.halfWidth, y + ((sign != 0) ? -move - h : move))) {
                            e.canMove = false;
                            hitRight = false;
                        }
                        if (isBlocked(x, y + ((sign != 0) ? -move - h : move))) {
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
        if ((e.kind == 3) && ((e.action != 2) && (e.action != 3))) {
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
        // A pending clear runs focusActor with the current map name once and then counts as a hit.
        if (cleared && (focusActor != null)) {
            cleared = false;
            controlFlag = 0;
            focusActor.run(currentMap);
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
            if (Db.rectOverlap(x - player.width / 2, y - player.height, player.width, player.height, tx, ty, 16, 16)) {
                String script = (String) tiles.elementAt(i);
                // The script is loaded again only when a different name is met or no script is
                // loaded.
                if (!(lastScriptName.equals(script)) || (focusActor == null)) {
                    focusActor = SpriteLoader.load(script, this);
                    lastScriptName = script;
                }
                if (!(focusActor == null)) {
                    controlFlag = 0;
                    // The fourth entry of the group is the event name run in that script.
                    focusActor.run((String) tiles.elementAt(i + 3));
                }
                hot = true;
                break;
            }
        }
        return hot;
    }

    // ---- main loop ----
    public final void updateGame() {
        if (phase != 1) {
            return;
        }
        switch (controlFlag) {
            case 1:
                {
                    if (actionPending) {
                        GameWorld self = this;
                        if (exitRequested) {
                            self.updateState();
                            return;
                        }
                        // Input is ignored while the player is dead, in actions 3, 4 or 7, or
                        // while an actor's script is running.
                        if ((player.health <= 0) || (((Enemy) player).action == 3) || (((Enemy) player).action == 7) || (((Enemy) player).action == 4) || !(pendingActor == null)) {
                            return;
                        }
                        // An open dialog box takes the key input.
                        if ((self.bonus != null) && (self.bonus.open)) {
                            DialogBox dialog;
                            if ((dialog = self.bonus).pending) {
                                if (!(dialog.state != 0)) {
                                    // The first confirm press works out the reward and moves the
                                    // box to state 1; a second press closes it.
                                    if (KeyMap.wasPressed(131136)) {
                                    DialogBox b1 = dialog;
                                    dialog.values = new int[3];
                                    b1.offsets = new int[3];
                                    b1.weights = new int[3];
                                    int x = 0;
                                    while (x < b1.values.length) {
                                        b1.values[x] = GameCanvas.defaultValue;
                                        b1.offsets[x] = x * 5;
                                        b1.weights[x] = 5;
                                        x++;
                                    }
                                    // Reward factor in tenths, lowered when the player is above the level range.
                                    int level;
                                    if (player.playerLevel < b1.minLevel) {
                                        level = 12;
                                    } else if (player.playerLevel > b1.maxLevel) {
                                        // Above the range the factor drops by 2 for each level
                                        // above minLevel, not above maxLevel, never below 0; below
                                        // minLevel it is raised to 12.
                                        level = Math.max(0, 10 - 2 * (player.playerLevel - b1.minLevel));
                                    } else {
                                        level = 10;
                                    }

                                    b1.gold = (b1.base * level / 10) * Item.statusOne;
                                    // Score uses base times factor over 500, so a base of 1000
                                    // with factor 10 gives 20 before statusTwo, then capped at
                                    // 10000.
                                    b1.score = (b1.base * level / 500) * Item.statusTwo;
                                    b1.score = Math.min(10000, b1.score);
                                    String ids = b1.lines[b1.index];
                                    String[] items = Db.split(ids, ',');
                                    // A random entry of the comma list for this box is picked; the
                                    // roll is below 100, so the index always stays within the
                                    // list.
                                    int wpId = Integer.parseInt(items[Db.randomInt(100) * items.length / 100]);
                                    // When the bag message is set the item is not created, but
                                    // gold and score are still given.
                                    if (Item.getFullMessage(2) == null) {
                                        b1.item = new Item();
                                        b1.item.loadChest(wpId);
                                        Item.addToWarehouse(b1.item);
                                    } else {
                                        GameCanvas.showMessage("\u9053\u5177\u80cc\u5305\u5df2\u6ee1",2000,200);
                                    }
                                    player.addGold(b1.gold);
                                    Item.addScore(b1.score);
                                    b1.state = 1;
                                    dialog.pending = false;
                                    }
                                } else if ((dialog.state == 1)
                                   && KeyMap.wasPressed(131136)) {
                                    dialog.open = false;
                                    byte index = dialog.index;
                                    DialogBox b1 = dialog;
                                    byte slot = index;
                                    int i = 0;
                                    int num = missions.size();
                                    while (i < num) {
                                        Enemy2 e1;
                                        // Every running mission in the same slot whose stage the
                                        // box index has reached is finished and marked with stage
                                        // -1, so it cannot finish twice.
                                        if (((e1 = (Enemy2) missions.elementAt(i)).stage != -1) && (b1.slot == e1.slot) && (slot >= e1.stage)) {
                                            e1.done = true;
                                            e1.stage = -1;
                                            sendMissionFinish(e1);
                                        }
                                        i++;
                                    }
                                    DialogBox bonus2 = dialog;
                                    dialog.target = null;
                                    bonus2.item2 = null;
                                    dialog.owner.selection = null;
                                    // Marking the caller finished lets the script that opened the
                                    // box go on.
                                    if (!(activeCaller == null)) {
                                        DataBuffer caller = activeCaller;
                                        boolean done = true;
                                        DataBuffer callerRef = caller;
                                        caller.finished = done;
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
                                    if (self.deferred) {
                                        annotations.removeElementAt(index);
                                    } else {
                                        if (self.lastReader != null) {
                                            DataBuffer lastReader = self.lastReader;
                                            boolean done = true;
                                            DataBuffer callerRef = lastReader;
                                            lastReader.finished = done;
                                            self.lastReader = null;
                                        }
                                        annotations = null;
                                        annSprite = null;
                                        actionPending = self.prevControl;
                                    }
                                    break;
                                }
                                index--;
                            }
                            if (self.deferred
                                    && (annotations.size() == 0)) {
                                if (self.lastReader != null) {
                                    DataBuffer lastReader = self.lastReader;
                                    boolean done = true;
                                    DataBuffer callerRef = lastReader;
                                    lastReader.finished = done;
                                    self.lastReader = null;
                                }
                                annotations = null;
                            }
                        }
                        // The slot keys are read only when the 2048 key was not pressed this
                        // frame.
                        if (!KeyMap.wasPressed(2048)) {
                            if (KeyMap.wasPressed(4096)) {
                                self.useSlot(4);
                            } else if (KeyMap.wasPressed(256)) {
                                self.useSlot(1);
                            } else if (KeyMap.wasPressed(1024)) {
                                self.useSlot(2);
                            } else if (KeyMap.wasPressed(16)) {
                                self.useSlot(0);
                            } else if (KeyMap.wasPressed(2)) {
                                self.useSlot(3);
                            } else if (KeyMap.wasPressed(4)) {
                                GameWorld world = self;
                                if (running && !player.blocked) {
                                    world.useSlot(world.cycleIndex);
                                    // The cycle key uses the slots in turn, 0 to 4, then wraps
                                    // back to 0.
                                    world.cycleIndex = ++world.cycleIndex % 5;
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
                            self.pickUpNearbyItems(true);
                            if (!running || player.blocked) {
                                return;
                            }
                            if (((Enemy) player).action == 2) {
                                player.facing = (byte) player.walker.nextIndex();
                            } else {
                                player.facing = 0;
                            }
                            ((Enemy) player).action = 2;
                        } else if (KeyMap.isHeld(32800)) { // left
                            player.direction = 2;
                            ((Enemy) player).action = 1;
                            self.handlePendingTarget();
                            self.pickUpNearbyItems(false);
                        } else if (KeyMap.isHeld(65664)) { // right
                            player.direction = 3;
                            ((Enemy) player).action = 1;
                            self.handlePendingTarget();
                            self.pickUpNearbyItems(false);
                        } else if (KeyMap.isHeld(8200)) { // up
                            player.direction = 0;
                            ((Enemy) player).action = 1;
                            self.handlePendingTarget();
                            self.pickUpNearbyItems(false);
                        } else if (KeyMap.isHeld(16896)) { // down
                            player.direction = 1;
                            ((Enemy) player).action = 1;
                            self.handlePendingTarget();
                            self.pickUpNearbyItems(false);
                        } else {
                            // With no key held, the held mask is cleared and the player stands.
                            KeyMap.held = 0;
                            player.setStandAnim(false);
                        }

                        // Marks the player's tile on the mini map with 3 and restores the tile left behind.
                        if (!(self.miniMapData == null)) {
                            // The player's tile is its pixel position divided by 16.
                            short cx = (short) (player.x / 16);
                            short cy = (short) (player.y / 16);
                            int l2 = self.miniMapData.length;

                            if (!((cx == self.playerTileX) && (cy == self.playerTileY))) {
                                // The bounds checks skip tiles outside the mini map, so leaving
                                // its edge writes nothing.
                                if (self.playerTileX < l2) {
                                    byte[] column = self.miniMapData[self.playerTileX];
                                    if (self.playerTileY < column.length) {
                                        column[self.playerTileY] = self.savedTile;
                                    }
                                }
                                self.playerTileX = cx;
                                self.playerTileY = cy;
                                if (cx < l2) {
                                    byte[] column = self.miniMapData[cx];
                                    if (cy < column.length) {
                                        // The old tile value is saved before it is overwritten, so
                                        // it can be put back when the player moves on.
                                        self.savedTile = column[cy];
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

}
