package unnamed;
import java.util.Vector;

public final class GameWorld extends BaseScene implements CommandHandler {
    public static byte mode = 0;
    public Controller owner;
    public static Animation camera;
    private static byte defaultDelay = 10;
    private static byte phase;
    private static short cameraY;
    public static Enemy player;
    private static Vector effectList = new Vector<>();
    private static Vector enemies = new Vector<>();
    private static Vector effectList2 = new Vector<>();
    private static Vector npcList = new Vector<>();
    private static Vector effects = new Vector<>();
    private static byte controlFlag;
    public static Panel activePanel;
    private static String currentMap;
    private static short boxId;
    public static boolean paused;
    public static boolean actionPending;
    private static byte difficulty;
    private static short[] mapData;
    private static boolean paused2;
    private static short areaY;
    private static short areaX;
    private static short areaWidth;
    public static boolean demoMode;
    private boolean initialized;
    public static Object[][] dialogTable;
    private static boolean busy;
    private static boolean busy2;
    private short selectedIndex;
    private static boolean messageShown;
    private static byte menuIndex;
    public static boolean active;
    private static short attackRange;
    private static short enemyNumLimit;
    private static Enemy boss;
    private static byte[] buffer;
    private static boolean paintFlag;
    private static short mapWidth;
    private short[] viewOrigin = new short[2];
    private Vector deadEnemies = new Vector<>();
    private static byte[] fireData;
    private static int attackTimer;
    private static byte fireIndex;
    private Panel panel;
    private int frameCount;
    private static Vector[] effectLists;
    private Script script;
    private static short[][] patrolPoints;
    private static boolean aggressive;
    private static int attackCount;
    private static byte behavior;
    private static byte attackQueued;
    private static byte[] animSeq;
    public static boolean bossDefeated;
    public static Attack currentAttack;
    private static short bonusTimer;
    private static boolean bossActive;
    private static byte cooldown2;
    private static short[][] pathGrid;
    private byte subMode;
    private boolean ready;

    // Runs one frame of the enemy AI, then moves the missiles and checks them against the player.
    private void updateAi() {
        // The whole frame runs only while busy and active are both set and controlFlag is
        // non-zero; otherwise neither enemies nor missiles move.
        if (busy && active && controlFlag != 0) {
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
                                // busy2 tells later code that deadEnemies holds at least one entry
                                // to process.
                                busy2 = true;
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
                                                        draw(2, 1, 1);
                                                        moveActor((Sprite) enemy, stepX, 0);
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
                                                            if (enemy.anim.getFrame() == 10 && attackQueued == 0) {
                                                                attackQueued = 1;
                                                                npcList.addElement(currentAttack);
                                                            }
                                                        } else {
                                                            enemy.setAction(4);
                                                            // Kind 10 releases at frame 14. The other non-9
                                                            // kinds release at frame 0 of action 4.
                                                            if ((currentAttack.kind != 10 && enemy.anim.getFrame() == 0
                                                                    || currentAttack.kind == 10 && enemy.anim.getFrame() == 14)
                                                                    && attackQueued == 0) {
                                                                attackQueued = 1;
                                                                npcList.addElement(currentAttack);
                                                            }
                                                        }
                                                        // After the swing the enemy moves to state 30 and
                                                        // waits there until the attack object is no longer
                                                        // alive.
                                                        if (enemy.anim.isAtEnd()) {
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
                                                        if (enemy.anim.getFrame() == 9) {
                                                            draw(1, 4, 2);
                                                        }
                                                        if (enemy.anim.isAtEnd()) {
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
                                                // Once cooldown2 passes 5, waitTimer is raised to
                                                // waitMax so the enemy can act on this same frame.
                                                if (cooldown2 > 5) {
                                                    cooldown2 = 0;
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
                                                if (attackCount >= behavior || MathUtil.randomInt(100) < 20) {
                                                    startAttack = true;
                                                    currentAttack = new Attack(this, enemy);
                                                    animSeq = new byte[]{9, 10, 11, 12};
                                                    // If randomInt(100) returns 0..99, dividing by 25
                                                    // picks one of the four kinds evenly. For example,
                                                    // 63 / 25 = 2 gives kind 11.
                                                    currentAttack.setKind(animSeq[MathUtil.randomInt(100) / 25]);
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
                                                    enemy.playMove(16, enemy.vx, enemy.vy);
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
                                                    System.out.println("emy.spriteX.getFrame() =" + enemy.anim.getFrame());
                                                    // The call at frame 2 fires once for each tick the
                                                    // animation stays on that frame.
                                                    if (enemy.anim.getFrame() == 2) {
                                                        startBriefFreeze(16711680, 6);
                                                    }
                                                    if (enemy.anim.isAtEnd()) {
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
                                                // Below half health, and after cooldown2 passes 10,
                                                // the enemy enters its hide-and-reappear cycle. The
                                                // canAct check keeps a cycle already running from
                                                // starting again.
                                                if (enemy.hp <= enemy.getMaxHp() / 2 && cooldown2 > 10 && enemy.canAct) {
                                                    cooldown2 = 0;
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
                                                        if (enemy.anim.isAtEnd()) {
                                                            bossActive = false;
                                                            enemy.resetAction(true);
                                                            enemy.subState = 0;
                                                            enemy.waitTimer = enemy.waitMax;
                                                        }
                                                    } else {
                                                        enemy.setAction(20);
                                                        draw(1, 2, 1);
                                                        if (enemy.anim.isAtEnd()) {
                                                            bossActive = true;
                                                            // The enemy stays in subState 2 for 30 to 50 frames
                                                            // before it returns at the player's position.
                                                            bonusTimer = (short) MathUtil.randomBetween(30, 50);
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
                                                                        - player.hitH / 2 - (enemy.y - enemy.hitH / 2))) {
                                                                    // The facing codes are 0 toward smaller y, 1 toward
                                                                    // larger y, 2 toward smaller x and 3 toward larger
                                                                    // x. A tie counts as the player being on the larger
                                                                    // side.
                                                                    if (enemy.x - player.x <= 0) {
                                                                        enemy.facing = 3;
                                                                    } else if (enemy.x - player.x > 0) {
                                                                        enemy.facing = 2;
                                                                    }
                                                                    if (enemy.waitTimer >= enemy.waitMax) {
                                                                        startAttack = true;
                                                                    }
                                                                } else if (Math.abs(player.x - enemy.x) <= Math.abs(player.y
                                                                        - player.hitH / 2 - (enemy.y - enemy.hitH / 2))) {
                                                                    if (enemy.y - player.y <= 0) {
                                                                        enemy.facing = 1;
                                                                    } else if (enemy.y - player.y > 0) {
                                                                        enemy.facing = 0;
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
                                                        if (Math.abs(player.x - enemy.x) <= enemy.hitW) {
                                                            if (enemy.y - player.y <= 0) {
                                                                enemy.facing = 1;
                                                            } else {
                                                                enemy.facing = 0;
                                                            }
                                                            enemy.vy = (byte) (enemy.speed << 1);
                                                            enemy.state = 20;
                                                            enemy.waitTimer = 0;
                                                            break;
                                                        }
                                                        // If the player lines up on neither axis within the
                                                        // hit size, no charge happens and the enemy just
                                                        // waits.
                                                        if (Math.abs(player.y - enemy.y) <= enemy.hitH) {
                                                            if (enemy.x - player.x <= 0) {
                                                                enemy.facing = 3;
                                                            } else {
                                                                enemy.facing = 2;
                                                            }
                                                            enemy.vx = (byte) (enemy.speed << 1);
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
                                                    enemy.waitTimer = (byte) MathUtil.randomBetween(0, enemy.waitMax);
                                                    break;
                                                }
                                                if (enemy.state == 5) {
                                                    if (enemy.anim.getFrame() == 1) {
                                                        startBriefFreeze(16711680, 6);
                                                    }
                                                    if (enemy.anim.isAtEnd()) {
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
                                                            if (enemy.anim.getFrame() == 9) {
                                                                npcList.addElement(currentAttack);
                                                            }
                                                            if (enemy.anim.isAtEnd()) {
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
                                                                - player.hitH / 2 - (enemy.y - enemy.hitH / 2)) < enemy.hitH / 2 + 2) {
                                                            if (enemy.x - player.x <= 0) {
                                                                enemy.facing = 3;
                                                            } else if (enemy.x - player.x > 0) {
                                                                enemy.facing = 2;
                                                            }
                                                            if (enemy.waitTimer >= enemy.waitMax) {
                                                                startAttack = true;
                                                            }
                                                        } else if (Math.abs(player.y - player.hitH / 2 - (enemy.y - enemy.hitH / 2))
                                                                < enemy.rangeY
                                                                && Math.abs(player.x - enemy.x) < enemy.hitW / 2 + 2) {
                                                            if (enemy.y - player.y <= 0) {
                                                                enemy.facing = 1;
                                                            } else if (enemy.y - player.y > 0) {
                                                                enemy.facing = 0;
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
                                                    if (MathUtil.randomInt(100) < 10) {
                                                        enemy.state = 3;
                                                        (currentAttack = new Attack(this, enemy)).setKind(13);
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
                                                    enemy.waitTimer = (byte) MathUtil.randomBetween(enemy.waitMax >> 1, enemy.waitMax);
                                                    break;
                                                }
                                                if (enemy.state == 5) {
                                                    // The death action is the last index of the
                                                    // animation, given by frame count minus one.
                                                    enemy.setAction(enemy.anim.getFrameCount() - 1);
                                                    if (enemy.anim.getFrame() == 1) {
                                                        startBriefFreeze(16711680, 6);
                                                    }
                                                    if (enemy.anim.isAtEnd()) {
                                                        killEnemy(enemy);
                                                    }
                                                    break;
                                                }
                                                if (enemy.state != 2) {
                                                    if (enemy.state == 3) {
                                                        if (enemy.subState == 0) {
                                                            enemy.setAction(16);
                                                            // The attack is added at frame 5 of action 16.
                                                            if (enemy.anim.getFrame() == 5) {
                                                                npcList.addElement(currentAttack);
                                                            }
                                                            if (enemy.anim.isAtEnd()) {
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
                                                                moveActor((Sprite) enemy, enemy.vx * (enemy.x > targetX ? -1 : 1) / 4, 0);
                                                            }
                                                            if (Math.abs(enemy.y - targetY) >= 10) {
                                                                moveActor((Sprite) enemy, 0, enemy.vy * (enemy.y > targetY ? -1 : 1) / 4);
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
                                                            if (enemy.anim.isCycleEnd()) {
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
                                                                    - player.hitH / 2 - (enemy.y - enemy.hitH / 2)) < enemy.hitH) {
                                                                if (enemy.x - player.x <= 0) {
                                                                    enemy.facing = 3;
                                                                } else if (enemy.x - player.x > 0) {
                                                                    enemy.facing = 2;
                                                                }
                                                                startAttack = true;
                                                            } else if (Math.abs(player.y - player.hitH / 2
                                                                    - (enemy.y - enemy.hitH / 2)) < enemy.rangeY
                                                                    && Math.abs(player.x - enemy.x) < enemy.hitW) {
                                                                if (enemy.y - player.y <= 0) {
                                                                    enemy.facing = 1;
                                                                } else if (enemy.y - player.y > 0) {
                                                                    enemy.facing = 0;
                                                                }
                                                                startAttack = true;
                                                            }
                                                        }
                                                        if (startAttack) {
                                                            // Roughly 80% of attacks are the plain kind. The
                                                            // rest split evenly between attack kind 14 and the
                                                            // drift move.
                                                            if (MathUtil.randomInt(1000) <= 800) {
                                                                enemy.state = 2;
                                                                enemy.pathSteps = new short[7];
                                                                enemy.waitTimer = 0;
                                                            } else {
                                                                enemy.state = 3;
                                                                enemy.waitTimer = 10;
                                                                if (MathUtil.randomInt(100) >= 50) {
                                                                    enemy.subState = 0;
                                                                    (currentAttack = new Attack(this, enemy)).setKind(14);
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
                                                    enemy.waitTimer = (byte) MathUtil.randomInt(enemy.waitMax);
                                                    // From state 4, once cooldown2 passes 3, the enemy
                                                    // starts its relocate move in state 20.
                                                    if (cooldown2 > 3) {
                                                        enemy.state = 20;
                                                        cooldown2 = 0;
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
                                                    switch (enemy.facing) {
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
                                                            int spot = MathUtil.randomInt(pathGrid.length);
                                                            enemy.setTarget(pathGrid[spot][0], pathGrid[spot][1]);
                                                        }
                                                        break;
                                                    }
                                                    if (bossActive) {
                                                        enemy.canAct = true;
                                                        if (enemy.anim.isCycleEnd()) {
                                                            bossActive = false;
                                                            enemy.resetAction(true);
                                                            enemy.waitTimer = enemy.waitMax;
                                                        }
                                                        break;
                                                    }
                                                    // After the vanish animation, shots are cleared and
                                                    // canAct is turned off until the return finishes.
                                                    if (enemy.anim.isCycleEnd()) {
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
                                                    if (enemy.anim.getFrame() == 5) {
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
                                                        if (enemy.anim.isAtEnd()) {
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
                                                        if (enemy.anim.isAtEnd()) {
                                                            enemy.subState = 0;
                                                            enemy.resetAction(true);
                                                        }
                                                    }
                                                    break;
                                                }
                                                if (enemy.state == 5) {
                                                    enemy.setAction(30);
                                                    if (enemy.anim.getFrame() == 1) {
                                                        startBriefFreeze(16711680, 6);
                                                    }
                                                    if (enemy.anim.isAtEnd()) {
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
                                                            if (!enemy.turning && MathUtil.randomInt(100) < 20) {
                                                                enemy.waitTimer = 20;
                                                                enemy.state = 1;
                                                                enemy.facing = (byte) (direction ^ 1);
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
                                                                (currentAttack = new Attack(this, enemy)).setKind(16);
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
                                                        if (enemy.anim.getFrame() == 4) {
                                                            addMissile(enemy, 5, 0);
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.state == 20) {
                                                        // subState 1 plays the facing wind-up, then jumps to
                                                        // the player position stored in pathGrid row 0.
                                                        // subState 2 plays the landing.
                                                        if (enemy.subState == 1) {
                                                            switch (enemy.facing) {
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
                                                            if (enemy.anim.isAtEnd()) {
                                                                enemy.subState = 2;
                                                                // This reads row 0 written at the state 20 entry
                                                                // below. pathGrid must already exist when this runs.
                                                                enemy.setTarget(pathGrid[0][0], pathGrid[0][1]);
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.subState == 2) {
                                                            enemy.setAction(20);
                                                            if (enemy.anim.isAtEnd()) {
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
                                                        if (enemy.anim.getFrame() == 12) {
                                                            draw(2, 1, 1);
                                                            npcList.addElement(currentAttack);
                                                        }
                                                        if (enemy.anim.isAtEnd()) {
                                                            enemy.resetAction(true);
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.state == 5) {
                                                        enemy.setAction(enemy.anim.getFrameCount() - 1);
                                                        if (enemy.anim.getFrame() == 1) {
                                                            startBriefFreeze(16711680, 6);
                                                        }
                                                        if (enemy.anim.isAtEnd()) {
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
                                                                    if (MathUtil.randomInt(100) < 20) {
                                                                        enemy.waitTimer = 0;
                                                                        (currentAttack = new Attack(this, enemy)).setKind(17);
                                                                        enemy.state = 3;
                                                                        break;
                                                                    }
                                                                    if (MathUtil.randomInt(100) < 20) {
                                                                        enemy.waitTimer = 20;
                                                                        enemy.state = 1;
                                                                        enemy.facing = (byte) (direction ^ 1);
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
                                                                enemy.facing = (byte) direction;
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
                                                        if (MathUtil.randomInt(100) <= 5) {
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
                                                    enemy.waitTimer = (byte) MathUtil.randomInt(enemy.waitMax);
                                                    break;
                                                }
                                                if (enemy.state == 5) {
                                                    enemy.setAction(enemy.anim.getFrameCount() - 1);
                                                    if (enemy.anim.getFrame() == 1) {
                                                        startBriefFreeze(16711680, 6);
                                                    }
                                                    if (enemy.anim.isAtEnd()) {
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
                                                            if (enemy.anim.getFrame() == 8) {
                                                                npcList.addElement(enemy.attack);
                                                            }
                                                            if (enemy.anim.isAtEnd()) {
                                                                enemy.subState = 1;
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.subState == 1) {
                                                            enemy.setAction(17);
                                                            // The enemy's attack slot is cleared only after the
                                                            // attack has died.
                                                            if (!enemy.attack.alive) {
                                                                enemy.resetAction(true);
                                                                enemy.attack = null;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    if (!player.hidden && !enemy.isBlocked(player.x, player.y, enemy.offX, enemy.offY)) {
                                                        enemy.waitTimer++;
                                                        boolean startAttack = false;
                                                        if (Math.abs(player.x - enemy.x) < enemy.rangeX && Math.abs(player.y
                                                                - player.hitH / 2 - (enemy.y - enemy.hitH / 2)) < enemy.hitH / 2 + 2) {
                                                            if (enemy.x - player.x <= 0) {
                                                                enemy.facing = 3;
                                                            } else if (enemy.x - player.x > 0) {
                                                                enemy.facing = 2;
                                                            }
                                                            if (enemy.waitTimer >= enemy.waitMax) {
                                                                startAttack = true;
                                                            }
                                                        } else if (Math.abs(player.y - player.hitH / 2 - (enemy.y - enemy.hitH / 2))
                                                                < enemy.rangeY
                                                                && Math.abs(player.x - enemy.x) < enemy.hitW / 2 + 2) {
                                                            if (enemy.y - player.y <= 0) {
                                                                enemy.facing = 1;
                                                            } else if (enemy.y - player.y > 0) {
                                                                enemy.facing = 0;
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
                                                                enemy.attack = new Attack(this, enemy);
                                                                enemy.attack.setKind(18);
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
                                                            switch (enemy.facing) {
                                                                case 0:
                                                                    // The landing target is offset by the player's hit
                                                                    // size along the facing, so the enemy ends up beside
                                                                    // the player, not on top.
                                                                    offsetY = player.hitH;
                                                                    action = 18;
                                                                    break;
                                                                case 1:
                                                                    offsetY = -player.hitH;
                                                                    action = 16;
                                                                    break;
                                                                case 2:
                                                                    offsetX = player.hitW;
                                                                    action = 17;
                                                                    break;
                                                                case 3:
                                                                    offsetX = -player.hitW;
                                                                    action = 19;
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                            enemy.setAction(action);
                                                            if (enemy.anim.isAtEnd()) {
                                                                // The landing action sits 4 indices past the wind-up
                                                                // action for each facing.
                                                                enemy.setAction(action + 4);
                                                                enemy.subState = 2;
                                                                enemy.setTarget(pathGrid[0][0] + offsetX, pathGrid[0][1] + offsetY);
                                                            }
                                                            break;
                                                        }
                                                        if (enemy.subState == 2 && enemy.anim.isAtEnd()) {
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
                                                            switch (enemy.facing) {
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
                                                        if (enemy.subState == 1 && enemy.anim.isAtEnd()) {
                                                            enemy.subState = 0;
                                                            enemy.resetAction(true);
                                                        }
                                                        break;
                                                    }
                                                    if (enemy.state == 5) {
                                                        enemy.setAction(enemy.anim.getFrameCount() - 1);
                                                        if (enemy.anim.getFrame() == 1) {
                                                            startBriefFreeze(16711680, 6);
                                                        }
                                                        if (enemy.anim.isAtEnd()) {
                                                            killEnemy(enemy);
                                                        }
                                                        break;
                                                    }
                                                    if (!player.hidden && !enemy.isBlocked(player.x, player.y, enemy.offX, enemy.offY)) {
                                                        enemy.waitTimer++;
                                                        boolean startAttack = false;
                                                        if (Math.abs(player.x - enemy.x) < enemy.rangeX && Math.abs(player.y
                                                                - player.hitH / 2 - (enemy.y - enemy.hitH / 2)) < enemy.hitH / 2 + 2) {
                                                            if (enemy.x - player.x <= 0) {
                                                                enemy.facing = 3;
                                                            } else if (enemy.x - player.x > 0) {
                                                                enemy.facing = 2;
                                                            }
                                                            if (enemy.waitTimer >= enemy.waitMax) {
                                                                startAttack = true;
                                                            }
                                                        } else if (Math.abs(player.y - player.hitH / 2 - (enemy.y - enemy.hitH / 2))
                                                                < enemy.rangeY
                                                                && Math.abs(player.x - enemy.x) < enemy.hitW / 2 + 2) {
                                                            if (enemy.y - player.y <= 0) {
                                                                enemy.facing = 1;
                                                            } else if (enemy.y - player.y > 0) {
                                                                enemy.facing = 0;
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
                                                        if (MathUtil.randomInt(100) <= 8) {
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
                                                        (currentAttack = new Attack(this, enemy)).setKind(19);
                                                    }
                                                }
                                                break;
                                            }
                                        case 10:
                                            {
                                                if (enemy.state == 4) {
                                                    enemy.waitTimer = (byte) MathUtil.randomInt(enemy.waitMax);
                                                    break;
                                                }
                                                if (enemy.state == 2) {
                                                    // The attack is added at frame 4, then the slot is
                                                    // cleared so it is added only once.
                                                    if (enemy.anim.getFrame() == 4) {
                                                        npcList.addElement(enemy.attack);
                                                        enemy.attack = null;
                                                    }
                                                    break;
                                                }
                                                if (enemy.state == 5) {
                                                    if (enemy.anim.getFrame() == 1) {
                                                        startBriefFreeze(16711680, 6);
                                                    }
                                                    if (enemy.anim.isAtEnd()) {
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
                                                            - player.hitH / 2 - (enemy.y - enemy.hitH / 2)) < enemy.hitH) {
                                                        if (enemy.x - player.x <= 0) {
                                                            direction = 3;
                                                        } else if (enemy.x - player.x > 0) {
                                                            direction = 2;
                                                        }
                                                        if (enemy.waitTimer >= enemy.waitMax) {
                                                            startAttack = true;
                                                        }
                                                    } else if (Math.abs(player.y - player.hitH / 2 - (enemy.y - enemy.hitH / 2))
                                                            < enemy.rangeY && Math.abs(player.x - enemy.x) < enemy.hitW) {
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
                                                        if (!enemy.turning && MathUtil.randomInt(100) < 20) {
                                                            enemy.waitTimer = 20;
                                                            enemy.state = 1;
                                                            enemy.facing = (byte) (direction ^ 1);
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
                                                        enemy.facing = (byte) direction;
                                                        enemy.attack = new Attack(this, enemy);
                                                        enemy.turning = false;
                                                        if (nearby) {
                                                            enemy.attack.setKind(21);
                                                        } else {
                                                            enemy.attack.setKind(20);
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
                                    if (enemy.anim.isAtEnd()) {
                                        enemy.state = 0;
                                    }
                                } else if (enemy.state == 5) {
                                    enemy.setAction(2);
                                    if (enemy.anim.isAtEnd()) {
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
                                if (enemy.targetable) {
                                    // aiType 3 enemies are tested against the player's attack
                                    // areas even without body contact.
                                    if (player.collidesWith(enemy) || enemy.aiType == 3) {
                                        hitCount++;
                                        if (player.attackType == 2 && player.weapon.hitArea.overlaps(enemy.anim)) {
                                            attackWithProjectile(player.weapon, enemy);
                                        }
                                        if (player.attackArea.overlaps(enemy.anim)) {
                                            // updateMissions runs only for the first enemy touched
                                            // in a frame. Its result stays in hitBonus and is
                                            // passed to every later enemy hit in that frame. For
                                            // example, a result of 3 on the first enemy gives each
                                            // enemy hit after it a bonus of 3.
                                            if (hitCount <= 1 && (hitBonus = updateMissions()) != 0) {
                                                draw(1, 2, 3);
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
                                if ((enemy.state == 2 || enemy.aiType == 3) && player.targetable
                                        && (enemy.collidesWith(player) || enemy.aiType == 3)) {
                                    // An explicit hitShape takes priority. Otherwise the sprites
                                    // themselves are tested for overlap.
                                    if (enemy.hitShape != null) {
                                        if (enemy.hitShape.overlaps(player.anim)) {
                                            attackEnemy(enemy, player, 0);
                                        }
                                    } else if (MathUtil.spritesOverlap(enemy.anim, player.anim, 1, 0)) {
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
                                            enemy.waitTimer = (byte) MathUtil.randomBetween((pattern % 10 << 2) + 2, pattern % 10 * 5 + 5);
                                        }
                                    } else if (enemy.state != 5 && enemy.state != 2) {
                                        if (!player.hidden && !enemy.isBlocked(player.x, player.y, enemy.offX, enemy.offY)) {
                                            enemy.waitTimer++;
                                            boolean startAttack = false;
                                            if (Math.abs(player.x - enemy.x) < enemy.rangeX && Math.abs(player.y - player.hitH / 2
                                                    - (enemy.y - enemy.hitH / 2)) < enemy.hitH / 2 + 2) {
                                                if (enemy.x - player.x <= 0) {
                                                    enemy.facing = 3;
                                                } else if (enemy.x - player.x > 0) {
                                                    enemy.facing = 2;
                                                }
                                                if (enemy.waitTimer >= enemy.waitMax) {
                                                    startAttack = true;
                                                }
                                            } else if (Math.abs(player.y - player.hitH / 2 - (enemy.y - enemy.hitH / 2)) < enemy.rangeY
                                                    && Math.abs(player.x - enemy.x) < enemy.hitW / 2 + 2) {
                                                if (enemy.y - player.y <= 0) {
                                                    enemy.facing = 1;
                                                } else if (enemy.y - player.y > 0) {
                                                    enemy.facing = 0;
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
                                        enemy.waitTimer = (byte) MathUtil.randomBetween((pattern << 1) + 2, pattern * 3 + 5);
                                    } else if (enemy.state == 2) {
                                        if (enemy.anim.getFrame() == 4) {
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
                                                    if (!enemy.turning && MathUtil.randomInt(100) < pattern * 10) {
                                                        enemy.waitTimer = 20;
                                                        enemy.state = 1;
                                                        enemy.facing = (byte) (direction ^ 1);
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
                                                    enemy.facing = (byte) direction;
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
                                            enemy.waitTimer = (byte) MathUtil.randomBetween((pattern << 2) + 2, pattern * 5 + 5);
                                        }
                                    } else if (enemy.state != 5) {
                                        if (enemy.state == 2) {
                                            enemy.waitTimer++;
                                        } else if (!player.hidden && !enemy.isBlocked(player.x, player.y, enemy.offX, enemy.offY)) {
                                            boolean startAttack = false;
                                            enemy.waitTimer++;
                                            if (enemy.waitTimer >= enemy.waitMax) {
                                                if (Math.abs(player.x - enemy.x) < enemy.rangeX && Math.abs(player.y - player.hitH / 2
                                                        - (enemy.y - enemy.hitH / 2)) < enemy.hitH / 2 + 2) {
                                                    if (enemy.x - player.x <= 0) {
                                                        enemy.facing = 3;
                                                    } else if (enemy.x - player.x > 0) {
                                                        enemy.facing = 2;
                                                    }
                                                    startAttack = true;
                                                } else if (Math.abs(player.y - player.hitH / 2 - (enemy.y - enemy.hitH / 2))
                                                        < enemy.rangeY && Math.abs(player.x - enemy.x) < enemy.hitW / 2 + 2) {
                                                    if (enemy.y - player.y <= 0) {
                                                        enemy.facing = 1;
                                                    } else if (enemy.y - player.y > 0) {
                                                        enemy.facing = 0;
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
                                                    enemy.vx = (byte) (enemy.speed << 1);
                                                    enemy.vy = (byte) (enemy.speed << 1);
                                                    enemy.boost = 4;
                                                    moveEnemy(enemy, patrolX, patrolY);
                                                }
                                                enemy.stepCount++;
                                            } else {
                                                enemy.vx = enemy.speed;
                                                enemy.vy = enemy.speed;
                                                enemy.boost = 0;
                                                updateEnemyState(enemy);
                                            }
                                        } else {
                                            enemy.vx = enemy.speed;
                                            enemy.vy = enemy.speed;
                                            enemy.boost = 0;
                                            updateEnemyState(enemy);
                                        }
                                    }
                                } else if (enemy.aiType == 4) {
                                    if (enemy.state == 4) {
                                        enemy.waitTimer = (byte) MathUtil.randomInt(enemy.waitMax);
                                    } else if (enemy.state == 2) {
                                        if (enemy.anim.getFrame() == 6) {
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
                                            if (Math.abs(player.x - enemy.x) < enemy.rangeX && Math.abs(player.y - player.hitH / 2
                                                    - (enemy.y - enemy.hitH / 2)) < enemy.hitH + 5) {
                                                if (enemy.x - player.x <= 0) {
                                                    direction = 3;
                                                } else if (enemy.x - player.x > 0) {
                                                    direction = 2;
                                                }
                                                if (enemy.waitTimer >= enemy.waitMax) {
                                                    startAttack = true;
                                                }
                                            } else if (Math.abs(player.y - player.hitH / 2 - (enemy.y - enemy.hitH / 2)) < enemy.rangeY
                                                    && Math.abs(player.x - enemy.x) < enemy.hitW + 5) {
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
                                                if (!enemy.turning && MathUtil.randomInt(100) < 20) {
                                                    enemy.waitTimer = 20;
                                                    enemy.state = 1;
                                                    enemy.facing = (byte) (direction ^ 1);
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
                                                enemy.facing = (byte) direction;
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
            for (int index = effectList2.size() - 1; index >= 0; index--) {
                Entity missile;
                switch ((missile = (Entity) effectList2.elementAt(index)).type) {
                    case 1:
                    case 5:
                    case 6:
                        missile.x += missile.vx;
                        missile.y += missile.vy;
                        break;
                    case 2:
                    case 3:
                        // Types 2 and 3 do not move. They disappear when their animation cycle
                        // ends.
                        if (missile.anim.isCycleEnd()) {
                            removeMissile(missile, index);
                        }
                        break;
                    case 4:
                        missile.x += missile.vx;
                        missile.y += missile.vy;
                        // Turns to a vertical path once level with its target
                        if (Math.abs(missile.targetX - missile.x) <= 4 && missile.vy == 0) {
                            missile.vx = 0;
                            if (missile.targetY > missile.y) {
                                missile.vy = 5;
                                break;
                            }
                            missile.vy = -5;
                        }
                        break;
                    default:
                        break;
                }
                // A missile that touches a targetable player damages it and is removed.
                if (player.targetable && missile.anim != null && missile.anim.overlaps(player.anim)) {
                    attackEnemy(missile, player, 0);
                    removeMissile(missile, index);
                }
                if (missile.type == 1) {
                    // Type 1 is removed when a 4×4 box around it meets a 10×10 box around its
                    // target.
                    if (missile.anim != null && MathUtil.rectsOverlap(missile.x - 2, missile.y - 2, 4, 4,
                            missile.targetX - 5, missile.targetY - 5, 10, 10)) {
                        removeMissile(missile, index);
                    }
                } else if ((missile.type == 4 || missile.type == 5 || missile.type == 6) && missile.anim != null
                        && isOutsideView(missile)) {
                    removeMissile(missile, index);
                }
            }
        }
    }
}
