package unnamed;
import java.util.Vector;

public final class GameWorld extends BaseScene implements CommandHandler
{
    public static byte        difficulty       = 0;

    public static byte        gameMode;

    public DialogBox          dialogBox;

    public static MapLayer    mapLayer;

    private static byte       cameraSpeed      = 10;

    private static byte       sceneState;

    private static short      offsetX;

    private static short      offsetY;

    public static Enemy       player;

    public static Vector      objects          = new Vector();

    private static Vector     spawnQueue       = new Vector();

    private static Vector     enemies          = new Vector();

    private static Vector     missiles         = new Vector();

    private static Vector     attacks          = new Vector();

    private static Vector     itemList         = new Vector();

    private static byte       gameState;

    public static Panel       activePanel;

    public static boolean     inputBlockedDefault;

    public static boolean     inputBlocked;

    private static boolean    showHud          = true;

    private static Vector     pathNodes;

    private static short      scrollX;

    private static short      scrollY;

    private static boolean    scrolling;

    private static short      markX;

    private static short      markY;

    public static Attack      playerAttack;

    public static Object[][]  itemDialogs;

    private static boolean    toggled;

    private static boolean    locked;

    private static boolean    pending;

    // set whenever the missile list changes
    private static boolean    missilesChanged;

    private short             cursorX;

    private short             cursorY;

    private static Vector     dropList;

    public static boolean     bossIntro;

    private static Enemy      bossEnemy;

    private static byte[]     levelData;

    private static boolean    loaded;

    private static int        frameCounter;

    private int               tick;

    private static Vector[]   effectLists;

    private Sprite            effectSprite;

    private static byte       hitboxSize;

    private static byte       stayTime;

    private static boolean    aggressive;

    private static int        attackCount;

    private static byte       maxAttacks;

    private static byte       behavior;

    private static byte[]     animSeq;

    public static boolean     bossDefeated;

    public static Attack      currentAttack;

    private static short      bonusTimer;

    private static boolean    bossActive;

    private static byte       cooldown2;

    private static short[][]  pathGrid;

    private boolean           playerHit;

    private byte              playerHitTimer;

    // last enemy hit by the player
    private static Enemy      lastHitEnemy;

    private static byte       lastHitTimer;

    private short             boxX;

    private short             boxY;

    private short             boxWidth;

    private static void removeMissile(Entity missile, int index)
    {
        missile.sprite = null;
        missiles.removeElementAt(index);
        missilesChanged = true;
    }

    private void updateProjectiles()
    {
        if (playerAttack != null && playerAttack.owner.equals(player))
        {
            // stop firing when died
            if (player.action == 5)
            {
                playerAttack = null;
                player.weapon = null;
                inputBlocked = inputBlockedDefault;
                return;
            }
            if (player.weapon != null)
            {
                for (int i = 0; i < enemies.size(); i++)
                {
                    Enemy enemy = (Enemy) enemies.elementAt(i);
                    // Skip enemies that are dying, in action 5 or 6, inactive, off screen or not
                    // hittable. The player's weapon can strike several enemies in a single frame.
                    if (enemy.deathState == 0
                        && enemy.action != 5
                        && enemy.action != 6
                        && enemy.active
                        && !isOutsideView((Entity) enemy)
                        && enemy.hittable && player.weapon.collides(enemy.sprite))
                    {
                        attackWithProjectile(playerAttack, enemy);
                    }
                }
            }
        }

        // The loop walks backwards so that removeElementAt does not skip the next attack.
        for (int i = attacks.size() - 1; i >= 0; i--)
        {
            Attack attack = (Attack) attacks.elementAt(i);
            // The cast assumes every owner is an Actor. If the owner dies in action 5, its attack
            // ends the same frame.
            if (((Actor) attack.owner).action == 5)
            {
                attack.alive = false;
            }
            if (!attack.alive)
            {
                attacks.removeElementAt(i);
            }
            else if (attack.owner != null && attack.owner.animState == 5)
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
        (effect = new Sprite[2])[0] = SpriteLoader.loadEntry("/xgg.sprite", "/xgg.png");
        effect[0].setAnimation(effectId);
        effect[0].layer = (byte) layer;
        effect[0].setPosition(target.x, target.y - target.sprite.getHeight() / 2);

        if (effectId == 5)
        {
            effect[1] = SpriteLoader.loadEntry(this.effectSprite);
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
            lastHitEnemy = target;
            lastHitTimer = 0;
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
        int roll = Db.random(1000);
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
            Enemy.hitCounter++;
            int staggerRoll = Db.random(1000);

            // Category 3 targets build cooldown2, which updateTower reads past 5. Action 3 or 20
            // blocks stagger through the sentinel -1.
            if (target.category == 3)
            {
                cooldown2++;
                if (target.action == 3 || target.action == 20)
                {
                    staggerRoll = -1;
                }
                if (target.variant == 5 && staggerRoll != -1)
                {
                    target.action = 4;
                }
            }

            target.hitType = 3;

            // Stagger happens when the roll reaches staggerResist, and the knockback grows with
            // the player's comboLevel.
            if (staggerRoll >= target.staggerResist)
            {
                if (target.category == 2 || target.category == 3 && target.variant == 6)
                {
                    target.direction = (byte) (attacker.direction ^ 1);
                }
                target.action = 4;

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
            playerHit = true;
            playerHitTimer = 0;
            target.direction = (byte) (attacker.direction ^ 1);
            target.action = 4;

            if (dialogBox != null)
            {
                dialogBox.hitsTaken++;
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
            damage = Db.randomRange(95, 105) * raw / 100;
            // Crit when a roll against the source's crit rate beats a roll against the target's
            // crit resistance. With a resistance of 0 or less the crit rate alone decides.
            if (Db.random(source.getCritRate() + source.critBonus) > Db.random(target.critResist))
            {
                critical = true;
                if (difficulty == 0)
                {
                    // Easiest difficulty doubles a crit plus the global bonus. Example: -82 with a
                    // bonus of 0 becomes -164. Other values of difficulty above 1 keep crits at
                    // normal damage but still shake the screen.
                    damage = damage * (200 + Enemy.critDamageBonus) / 100;
                }
                else if (difficulty == 1)
                {
                    damage = damage * (150 + Enemy.critDamageBonus) / 100;
                }
                shakeScreen(1, 4, 2);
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
            if (Db.random(1000) < attacker.critChance)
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
        if (target.hp <= 0 && target.action != 4)
        {
            if (target.category == 3)
            {
                // bossDefeated goes false while the boss dies and turns true in killEnemy.
                bossDefeated = false;
            }
            target.action = 5;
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

            playerHit = true;
            playerHitTimer = 0;
        }
        else
        {
            lastHitEnemy = target;
            lastHitTimer = 0;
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
        // cooldown2.
        if (target.category != 3)
        {
            if (attack.kind != 22)
            {
                target.action = 4;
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
            cooldown2++;
        }

        target.hitType = 1;
        if (attack.owner.equals(player))
        {
            Enemy.hitCounter++;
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
            damage = Db.randomRange(95, 105) * raw / 100;
            if (Db.random(source.getCritRate() + source.critBonus) > Db.random(target.critResist))
            {
                critical = true;
                if (difficulty == 0)
                {
                    damage = damage * (200 + Enemy.critDamageBonus) / 100;
                }
                else if (difficulty == 1)
                {
                    damage = damage * (150 + Enemy.critDamageBonus) / 100;
                }
                shakeScreen(1, 4, 2);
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
            if (Db.random(1000) < source.critChance)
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
        if (target.hp <= 0 && gameState != 4)
        {
            if (target.category == 3)
            {
                bossDefeated = false;
            }
            target.action = 5;
        }
    }

    private void addProjectile(Enemy shooter, int kind, int frame)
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
                missile.sprite = SpriteLoader.loadEntry(new StringBuffer().append(Attack.spriteNames[12]).append(".sprite").toString(), Attack.spriteNames[12]);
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
                missile.sprite = SpriteLoader.loadEntry(new StringBuffer().append(Attack.spriteNames[13]).append(".sprite").toString(), Attack.spriteNames[13]);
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
        missilesChanged = true;
    }

    private static void setMissileSprite(Entity missile, Enemy shooter, int kind, int frame)
    {
        if (kind == 1)
        {
            missile.setPosition(shooter.x, shooter.y);
            missile.sprite = SpriteLoader.loadEntry(new StringBuffer().append(Attack.spriteNames[7]).append(".sprite").toString(), Attack.spriteNames[7]);
        }
        else if (kind == 5)
        {
            missile.setPosition(shooter.x, shooter.y - 5);
            missile.sprite = SpriteLoader.loadEntry(new StringBuffer().append(Attack.spriteNames[9]).append(".sprite").toString(), Attack.spriteNames[9]);
        }
        else if (kind == 4)
        {
            missile.setPosition(shooter.x, shooter.y - 5);
            missile.sprite = SpriteLoader.loadEntry(new StringBuffer().append(Attack.spriteNames[15]).append(".sprite").toString(), Attack.spriteNames[15]);
        }
        else if (kind == 6)
        {
            missile.setPosition(shooter.x, shooter.y - 5);
            missile.sprite = SpriteLoader.loadEntry(new StringBuffer().append(Attack.spriteNames[30]).append(".sprite").toString(), Attack.spriteNames[30]);
        }

        // Only kinds 1, 4, 5 and 6 load a sprite above. Any other kind leaves sprite null here.
        missile.sprite.setAnimation(frame);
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
        attacks.addElement(attack);
    }

    private static void moveEnemy(Enemy enemy, int destX, int destY)
    {
        // Gives up after more than 100 ticks of moving without reaching the target.
        if (enemy.moveTicks > 100)
        {
            enemy.moveTicks = 0;
            enemy.finishAction(false);
            return;
        }

        enemy.waitTimer = enemy.waitDelay;

        if (enemy.action != 1)
        {
            enemy.action = 1;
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
        enemy.finishAction(false);
    }

    private static void patrolEnemy(Enemy enemy)
    {
        enemy.moveTicks = 0;
        enemy.idleTicks++;

        // still near the home position
        if (Db.intersects(enemy.x, enemy.y, 1, 1, enemy.homeX - hitboxSize / 2, enemy.homeY - hitboxSize / 2, hitboxSize, hitboxSize))
        {
            // At home: after 20 idle ticks, half the time it starts walking in a random direction
            // for 6..10 ticks.
            if (enemy.action != 1 && enemy.idleTicks >= 20)
            {
                if (Db.randomRange(0, 100) > 50)
                {
                    return;
                }

                enemy.idleTicks = 0;
                enemy.direction = (byte) Db.randomRange(0, 3);
                stayTime = (byte) Db.randomRange(6, 10);
                enemy.action = 1;
                return;
            }
            if (enemy.idleTicks >= stayTime || !enemy.moved)
            {
                enemy.finishAction(false);
                return;
            }
        }
        else if (enemy.idleTicks >= 10)
        {
            // walk back home
            enemy.returning = true;
            enemy.action = 1;
            enemy.moveTo(enemy.homeX, enemy.homeY);
        }
    }

    private static void resetState()
    {
        animSeq = null;
        pathGrid = null;
        currentAttack = null;
        behavior = 0;
        aggressive = true;
        cooldown2 = 0;
        attackCount = 0;
        bossActive = false;
        bonusTimer = 0;
        maxAttacks = 3;
    }

    private void updateTower(Enemy boss)
    {
        if (boss.action == 4)
        {
            boss.playAnimation(4);

            if (boss.sprite.isFinished())
            {
                boss.finishAction(true);
            }

            return;
        }

        if (boss.action == 5)
        {
            boss.playAnimation(5);

            if (boss.sprite.getFrame() == 1)
            {
                startBriefFreeze(16711680, 6);

                // the boss takes its summons with it
                for (int i = 0; i < enemies.size(); i++)
                {
                    Enemy other = (Enemy) enemies.elementAt(i);
                    // Summons have type 127 plus the stage number, and dialogBox must be set here.
                    if (other.type == 127 + dialogBox.stageNumber)
                    {
                        other.action = 5;
                    }
                }
            }

            if (boss.sprite.hasEnded())
            {
                killEnemy(boss);
            }

            return;
        }

        if (boss.action == 3)
        {
            if (boss.phase == 1)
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
                    boss.phase = 2;
                    return;
                }

                boss.playAnimation(1);
                addProjectile(boss, 2, 0);
                boss.phase = 0;
                if (dialogBox != null)
                {
                    addSprite(127 + dialogBox.stageNumber, 10, 12, 14, 1, true);
                    addSprite(127 + dialogBox.stageNumber, 10, 16, 14, 1, true);
                    return;
                }
            }
            else if (boss.phase == 2)
            {
                boss.playAnimation(2);

                if (boss.sprite.getFrame() == 6)
                {
                    addProjectile(boss, 3, 0);

                    if (++attackCount >= maxAttacks)
                    {
                        boss.phase = 0;
                        return;
                    }
                }
            }
            else if (boss.phase == 3)
            {
                boss.playAnimation(3);

                if (boss.sprite.getFrame() == 6)
                {
                    attacks.addElement(currentAttack);
                    boss.phase = 0;
                    return;
                }
            }
            else if (boss.phase == 0 && boss.sprite.isFinished())
            {
                boss.finishAction(true);
            }

            return;
        }

        // More than 5 hits from the player force a barrage.
        if (cooldown2 > 5)
        {
            boss.phase = 2;
            boss.waitTimer = 0;
            cooldown2 = 0;
            boss.action = 3;
            return;
        }

        if (!boss.inRange(player.x, player.y, boss.rangeX, boss.rangeY))
        {
            boss.waitTimer++;

            if (boss.waitTimer > boss.waitDelay)
            {
                boss.waitTimer = 0;
                int roll = Db.random(1000);
                boss.action = 3;
                bonusTimer += 10;

                // bonusTimer grows by 10 on each attack pick, which shifts rolls toward phase 1.
                // Phase 1 resets it. Below half HP the barrage has 5 shots.
                if (roll + bonusTimer < 400)
                {
                    boss.phase = 2;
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
                    boss.phase = 3;
                    (currentAttack = new Attack(this, boss)).start(15);
                    return;
                }

                boss.phase = 1;
                bonusTimer = 0;
            }
        }
    }

    private static void killEnemy(Enemy enemy)
    {
        // Clears the static boss state so the next boss starts fresh.
        resetState();
        bossDefeated = true;
        enemy.deathState = 1;
        enemy.remove();
    }
}
