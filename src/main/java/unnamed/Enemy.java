package unnamed;

import java.util.Vector;

/**
 * A fighter: every monster and boss, and the player (kind tag 3; monsters are 5). GameWorld
 * decides what it does (AI, damage, missions); this class keeps its stats and plays the states
 * GameWorld sets: walking (RouteSprite's state 1), 2 attack, 3 casting a skill (player), 4 hit
 * with knock-back, 5 death, 6 appearing, 20 leap or glide to its target.
 *
 * <p>A monster's stats come from its row of /gamedb/enemy.db (see {@link #setId}). Its sprite
 * follows the actor layout: actions 0-3 stand, 4-7 walk, 8-11 attack, 12-15 hit (each down,
 * left, up, right) and death as the last action; a boss adds the actions its pattern plays.
 */
public class Enemy extends RouteSprite
{
    /** First attack and hit action; the facing adds 0-3. */
    private static final int ACTION_ATTACK = 8;
    private static final int ACTION_HIT = 12;

    /** Action offset of each facing (0 up, 1 down, 2 left, 3 right); sprites go down, left, up, right. */
    private static final byte[] FACE = { 2, 0, 1, 3 };

    /** The player's walking step; a speed buff adds to it. */
    private static final int PLAYER_SPEED = 3;

    /**
     * How far a melee attack reaches beyond the attacker's box. A monster stops up to 30 + 6
     * pixels from the player (GameWorld's patrol points and moveEnemy's tolerance), so it must
     * reach further than that.
     */
    private static final int REACH = 32;

    /** Attack gained per point of strength (warrior) or agility (魔统士). */
    public static int attackPerStat = 2;

    /** Extra percent of a critical hit of the player. */
    public static int critDamageBonus;

    /** The player's hits since the player was last hurt (the combo). */
    public static int comboCount;

    /** Monsters killed and deaths of the player (saved). */
    public static int rewardA;
    public static int rewardB;

    /** 1 while the player's health is low (the HUD blinks a warning). */
    public static int warningCount;

    /** Set to 1 by a map reset; the player's next update clears the combo. */
    public static int globalState;

    /** Multiplies the experience of kills (setMultiple); 0 counts as 1. */
    public static byte multiple;

    /** Cleared by GameWorld; no skill is held back. */
    public static Attack pendingSkill;

    /** Cleared by GameWorld when a boss arrives. */
    public static Enemy lockedTarget;

    /** Frames before a revival group comes back (revivalTime script). */
    public static short revivalTime;

    /** Skill points given by the scripts (3_addSkillNum). */
    public static int skillNum;

    /** Levels of the weapon and the skills (saved). */
    public static short weaponLevel;
    public static short skillLevel1;
    public static short skillLevel2;
    public static short skillLevel3;
    public static short skillLevel4;

    private static Table enemyDb;

    public String name;

    /** Enemy id counted by the kill goals (the table id). */
    public short objectId;

    /** Number the scripts address this enemy by. */
    public short spawnId;

    /** AI class: 1 melee, 2 shooter, 3 boss, 4 caster, 5 rusher, 6 object that only breaks. */
    public byte aiType;

    /** Variant of the AI class; a boss's state machine. */
    public byte pattern;
    public byte subtype;
    public byte variant;

    /** Revival group and AI level set by the scripts. */
    public byte group;
    public byte behavior;

    /** AI working values (GameWorld). */
    public byte subState;
    public byte waitTimer;
    public byte waitMax;
    public int stepCount;
    public int sightRange;
    public int pauses;
    public byte lastDir;
    public boolean turning;
    public int moveTicks;
    public int idleTicks;
    public boolean returning;
    public int stateTimer;

    /** Sight box, engage box and attack reach: half sizes around the enemy. */
    public int offX;
    public int offY;
    public int boxW;
    public int boxH;
    public int rangeX;
    public int rangeY;

    /** A monster's walking step (velocityX/velocityY start from it); the player's speed buff. */
    public byte speed;
    public byte boost;

    /** Whether the last walking step was made. */
    public boolean moved;

    /** Forward step of each frame of an attack. */
    public short[] pathSteps;

    /** Shots a boss has pending; GameWorld drops them when the boss vanishes. */
    public Vector shots = new Vector();

    /** Off while a boss is vanished: it is not drawn and cannot be hit. */
    public boolean canAct = true;

    /** 0 alive, 1 gone, 2 leaving (GameWorld counts the kill and removes it). */
    public byte spawnState;

    /** Frames a leaving enemy waits before GameWorld takes it. */
    public int delay;

    /** Health at which a judgeEnemyHp script fires (GameWorld watches the percentage itself). */
    public short limitHp;

    public int hp;
    public int mp;
    public int maxHp;
    public int maxMp;
    public int defense;

    /** Health regained every regeneration tick; equipment adds to it as its bonus. */
    public int hpRegen;
    public int mpRegenBase;
    public int baseHealth;

    public int attackBonus;
    public int defenseBonus;

    /** Share of the player's hits taken off, out of 1000. */
    public int defensePermille;

    /** Chances out of 1000 against the player's hits: a dodge, and no stagger. */
    public int dodgeChance;
    public int staggerResist;

    /** Critical hit weights: critResist against the attacker's crit rate, critBonus added to its own. */
    public int critResist;
    public int critBonus;

    /** Percent applied to attack and defence. */
    public int attackRate = 100;
    public int defenseRate = 100;

    /** What the buffs add to attack (armor) and defence (magic); luck and speed take theirs directly. */
    public int armor;
    public int magic;

    /** Experience: the player's within its level; a monster's reward. */
    public int exp;
    private int expNeeded;

    public int strength;
    public int agility;
    public int intelligence;
    public int stamina;
    public int dexterity;
    public int luck;
    public int skillPoints;
    public int statPoints;
    public int bonusPoints;

    /** Frames played (saved). */
    public int playTime;
    public int armorLevel;
    public boolean awakened;

    /** Skill power: the MP cost of a skill is a share of it. */
    public int power;

    public boolean hittable = true;
    public boolean invincible;
    public int invulnerableTimer;
    public boolean passThrough;
    public boolean stunned;

    /** 3 melee of the player, 1 skill or missile, 6 melee of a monster: the last hit taken. */
    public byte hitType;

    public short[] knockbackCurve;
    public short pushDistance;
    public byte pushMode;
    public int pushStep;
    public boolean pushed;

    /** The player's combo step 0-2; it scales the knock-back. */
    public byte comboLevel;

    /** 2 while the weapon's attack (the finisher) strikes. */
    public byte attackType;

    /** The attack whose parts strike now (the active skill or finisher). */
    public Attack weapon;

    /** The enemy's own special attack, or the player's finisher. */
    public Attack skill;

    /** Sprite whose collision boxes are the player's melee reach. */
    public Sprite attackArea;

    /** Sprite that replaces the enemy's body sprite in hit tests; none by default. */
    public Sprite hitShape;

    public Sprite weaponSprite;
    public Sprite effectSprite;

    /** The buff icon over the player, shown while iconTimer is set. */
    public Sprite iconSprite;
    public boolean iconTimer;

    public boolean levelUpFlag;
    public boolean moving;
    public int timer;
    public byte nextAction;

    /** Steps the player's combo. */
    public final Combo walker = new Combo();

    private String[] row;
    private Sprite appearSprite;
    private byte lastState = -1;
    private int attackTick;
    private int knockIndex;
    private boolean hitPlayed;
    private short[] knockCurve;
    private int hitTimer;
    private boolean swingDone;
    private boolean swingRestart;
    private short seenX;
    private short seenY;
    private boolean gliding;
    private String popupText;
    private int popupColor;
    private int popupTimer;

    public Enemy(GameWorld world)
    {
        super(world);
        kind = 5;
    }

    /**
     * The row of an enemy id in /gamedb/enemy.db.
     */
    public static String[] loadRow(int type)
    {
        // The table is loaded once and kept in this static, so Db.clearCache does not drop it for
        // this class.
        if (enemyDb == null)
            enemyDb = Db.loadTable("/gamedb/enemy.db");
        // Null for an id not in the table; setId then throws at row[1].
        return Db.getRow(enemyDb, "" + type);
    }

    /**
     * Makes this the enemy of a table id. Columns: 0 id, 1 sprite file, 2 name, 3 image,
     * 4 aiType, 5 pattern, 6 subtype, 7 variant, 8 level, 9 hp, 10 attack, 11 magicAttack,
     * 12 accuracy, 13 critChance, 14 defensePermille, 15 dodgeChance, 16 critResist,
     * 17 staggerResist (out of 1000), 18 speed, 19 width, 20 height,
     * 21 "offX,offY,boxW,boxH,rangeX,rangeY,sightRange,waitMax", 22 exp, 23 gold,
     * 24 drops "itemId:chance,..." (chance out of 1000, "-" for none). hp, attack, magicAttack and
     * exp are the values at the row's level.
     */
    public void setId(int id)
    {
        // setLevel and dropItem read this row later, so a monster needs setId before either of
        // them.
        row = loadRow(id);
        this.id = (short)id;
        type = (short)id;
        objectId = (short)id;
        sprite = SpriteLoader.loadSprite(row[1], row[3]);
        name = row[2];
        aiType = (byte)Integer.parseInt(row[4]);
        pattern = (byte)Integer.parseInt(row[5]);
        subtype = (byte)Integer.parseInt(row[6]);
        variant = (byte)Integer.parseInt(row[7]);
        accuracy = Integer.parseInt(row[12]);
        critChance = Integer.parseInt(row[13]);
        defensePermille = Integer.parseInt(row[14]);
        dodgeChance = Integer.parseInt(row[15]);
        critResist = Integer.parseInt(row[16]);
        staggerResist = Integer.parseInt(row[17]);
        speed = (byte)Integer.parseInt(row[18]);
        velocityX = speed;
        velocityY = speed;
        width = (short)Integer.parseInt(row[19]);
        height = (short)Integer.parseInt(row[20]);
        String[] s = Db.split(row[21], ',');
        offX = Integer.parseInt(s[0]);
        offY = Integer.parseInt(s[1]);
        boxW = Integer.parseInt(s[2]);
        boxH = Integer.parseInt(s[3]);
        rangeX = Integer.parseInt(s[4]);
        rangeY = Integer.parseInt(s[5]);
        sightRange = Integer.parseInt(s[6]);
        waitMax = (byte)Integer.parseInt(s[7]);
        // At the row's own level scale returns the table values unchanged, because level - base is
        // 0.
        setLevel(Integer.parseInt(row[8]));
        setStandAnim(true);
    }

    /**
     * A monster's stats at a level: 10 percent more or less per level from its row. The player
     * levels up to it.
     */
    public void setLevel(int level)
    {
        // The player only rises: a lower or equal level does nothing, and each step is a full
        // levelUp.
        if (kind == 3)
        {
            while (this.level < level)
                levelUp();
            return;
        }
        int base = Integer.parseInt(row[8]);
        // The level must be set before scale runs, because scale reads it.
        this.level = (short)level;
        maxHp = scale(row[9], base);
        attack = scale(row[10], base);
        magicAttack = scale(row[11], base);
        exp = scale(row[22], base);
        hp = maxHp;
    }

    private int scale(String value, int base)
    {
        int v = Integer.parseInt(value);
        // Integer arithmetic. With hp 200 at row level 5: level 8 gives 200 + 60 = 260, level 2
        // gives 140. Ten or more levels below the row's level give 0 or less, which is raised to
        // 1.
        return Math.max(1, v + v * (level - base) / 10);
    }

    /**
     * Restores the AI class of a saved enemy.
     */
    public void setFaction(int aiType)
    {
        this.aiType = (byte)aiType;
    }

    /**
     * Starts the enemy without its appearing animation: standing, alive, and with full health
     * and mana when full is set.
     */
    public void init(boolean full)
    {
        spawnState = 0;
        canAct = true;
        hittable = true;
        visible = true;
        if (full)
        {
            hp = getMaxHp();
            mp = maxMp;
        }
        setStandAnim(true);
    }

    /**
     * Shows the appearing animation (state 6); the enemy starts when it has played.
     */
    public void setAppearSprite(Sprite s)
    {
        appearSprite = s;
        // update plays the animation and calls init(true) when it ends.
        state = 6;
    }

    /**
     * Sets the player up as a warrior (战士, job 0) or a 魔统士 (job 1) at level 1.
     */
    public void setJob(int job)
    {
        kind = 3;
        name = job == 0 ? "战士" : "魔统士";
        level = 1;
        if (job == 0)
        {
            strength = 8;
            agility = 4;
            intelligence = 2;
            stamina = 6;
            dexterity = 4;
            luck = 2;
            maxMp = 30;
        }
        else
        {
            strength = 3;
            agility = 7;
            intelligence = 7;
            stamina = 4;
            dexterity = 5;
            luck = 3;
            maxMp = 60;
        }
        // Warrior: maxHp 108, attack 10 + 2 * 8 = 26. 魔统士: maxHp 103, attack 10 + 2 * 7 = 24 (with
        // attackPerStat 2).
        maxHp = 100 + strength;
        attack = 10 + attackPerStat * (job == 0 ? strength : agility);
        defense = 5;
        hpRegen = stamina * 5;
        // Level 1 needs 50 + 50 = 100.
        expNeeded = getLevelExp(1);
        refresh(true);
        setStandAnim(true);
    }

    public void setSwordSprite(Sprite s)
    {
        weaponSprite = s;
        attackArea = s;
    }

    public void setEffect(Sprite s)
    {
        effectSprite = s;
    }

    /**
     * The buff icon sheet over the player.
     */
    public void setSprite(Sprite s)
    {
        iconSprite = s;
    }

    /**
     * The distance the movement side tests and the interaction probe look ahead.
     */
    public void setSize(int w, int h)
    {
        halfWidth = (short)w;
        halfHeight = (short)h;
    }

    public int getMaxHp()
    {
        return maxHp;
    }

    public void setMaxHp(int maxHp)
    {
        this.maxHp = maxHp;
    }

    public int getAttack()
    {
        // Integer percent. Attack 26 with armor 4 at a rate of 150 gives 30 * 150 / 100 = 45.
        return (attack + armor) * attackRate / 100;
    }

    public int getDefense()
    {
        return (defense + magic) * defenseRate / 100;
    }

    public int getMagicDefense()
    {
        return intelligence + getDefense() / 2;
    }

    /**
     * Weight of a critical hit against the target's resistance.
     */
    public int getCritRate()
    {
        // critChance 0 with dexterity 4 and luck 2 gives 60.
        return critChance + (dexterity + luck) * 10;
    }

    public int getPower()
    {
        return power;
    }

    /**
     * The player's fighting strength.
     */
    public int getFighting()
    {
        return power + getDefense() + getMaxHp() / 10;
    }

    public int getBonus()
    {
        return hpRegen;
    }

    public void setBonus(int bonus)
    {
        hpRegen = bonus;
    }

    /**
     * Works out the values that follow from the stats: skill power, mana regeneration and base
     * health.
     */
    public void recalculate()
    {
        power = getAttack() + intelligence * 2;
        mpRegenBase = intelligence * 5;
        baseHealth = maxHp;
    }

    public void refresh()
    {
        refresh(false);
    }

    /**
     * Recalculates and keeps health and mana within their maximums; full fills them.
     */
    public void refresh(boolean full)
    {
        recalculate();
        // Without full, health and mana are only pulled down to their maximums, never filled.
        if (full || hp > getMaxHp())
            hp = getMaxHp();
        if (full || mp > maxMp)
            mp = maxMp;
    }

    public void addMagic(int n)
    {
        intelligence += n;
        maxMp += n;
        refresh(false);
    }

    public void addForce(int n)
    {
        strength += n;
        maxHp += n;
        // Strength raises attack only while GameWorld.mode is 0; addAgility raises it only while
        // the mode is 1.
        if (GameWorld.mode == 0)
            attack += attackPerStat * n;
        refresh(false);
    }

    public void addPhysical(int n)
    {
        stamina += n;
        // 5 regeneration per stamina point, as in setJob. No refresh is needed because nothing
        // recalculate derives depends on stamina.
        hpRegen += n * 5;
    }

    public void addAgility(int n)
    {
        agility += n;
        dexterity += n;
        if (GameWorld.mode == 1)
            attack += attackPerStat * n;
        refresh(false);
    }

    public void addGold(int amount)
    {
        Item.addGold(amount);
    }

    /**
     * Takes a hit (amount is negative). Hurting the player ends the combo.
     */
    public void applyDamage(int amount)
    {
        // Health never goes below 0. Any call on the player ends the combo, even for an amount of
        // 0.
        hp = Math.max(0, hp + amount);
        if (kind == 3)
        {
            comboCount = 0;
            DialogBox.lastComboMark = 0;
        }
    }

    /**
     * Shows a hit's damage over the enemy, or "miss" for 0.
     */
    public void showDamage(int amount, boolean critical)
    {
        if (amount == 0)
        {
            popupText = "miss";
            popupColor = 0xC0C0C0;
        }
        else
        {
            popupText = "" + amount;
            // A critical hit shows yellow, a hit on the player red, any other hit white.
            popupColor = critical ? 0xFFFF00 : kind == 3 ? 0xFF4040 : 0xFFFFFF;
        }
        // The popup lasts 16 frames. draw places it at y - height - 32 + popupTimer, so it rises
        // 16 pixels as the timer runs down.
        popupTimer = 16;
    }

    /**
     * Adds health (or takes it, for a negative amount), within 0 and the maximum; the dead are
     * not healed (the player needs revive).
     */
    public void restoreHp(int amount)
    {
        // State 5 is death.
        if (state != 5)
            hp = Math.max(0, Math.min(getMaxHp(), hp + amount));
    }

    /**
     * Adds mana (or charges it, for a negative amount), within 0 and the maximum.
     */
    public void restoreMp(int amount)
    {
        mp = Math.max(0, Math.min(maxMp, mp + amount));
    }

    /**
     * Experience to the next level from a level.
     */
    public int getLevelExp(int level)
    {
        // Level 1 needs 100, level 2 needs 250, level 3 needs 500.
        return 50 * level * level + 50;
    }

    public int getExpNeeded()
    {
        return expNeeded;
    }

    public void setExpNeeded(int expNeeded)
    {
        this.expNeeded = expNeeded;
    }

    /**
     * Adds experience to the player; each full level's worth is a level up.
     */
    public void addExp(int amount)
    {
        exp += amount;
        // The expNeeded > 0 guard stops an endless loop when nothing is needed, as for a monster,
        // which never sets it. Example: 90 of 100 plus 200 makes 290; after level 2 there are 190
        // of 250 and the loop stops.
        while (expNeeded > 0 && exp >= expNeeded)
        {
            exp -= expNeeded;
            levelUp();
        }
    }

    /**
     * One level more: stronger, points to spend, health and mana filled (not for the dead), and
     * the effect shown.
     */
    public void levelUp()
    {
        level++;
        maxHp += 20;
        maxMp += 10;
        attack += 2;
        defense += 1;
        statPoints += 3;
        skillPoints += 1;
        expNeeded = getLevelExp(level);
        // A dead player is not filled, only kept within the new maximums.
        refresh(state != 5);
        levelUpFlag = true;
        if (effectSprite != null)
            effectSprite.setFrame(0);
        if (kind == 3)
            GameCanvas.showMessage("等级提升 " + level);
    }

    /**
     * Brings the dead player back with full health and mana, blinking and unhurt for a while.
     */
    public void revive()
    {
        hp = getMaxHp();
        mp = maxMp;
        hittable = true;
        invulnerableTimer = 40;
        blinking = true;
        blinkPersistent = false;
        blinkCount = 0;
        blinkLimit = 40;
        setStandAnim(true);
    }

    /**
     * Takes a killed boss off the map: the kill counts like any other and releases a script that
     * waits on the fight (bossCartoon).
     */
    public void remove()
    {
        removed = true;
        visible = false;
        killed();
        // This must come after killed, which sets delay to 0. update then waits one more frame
        // before spawnState becomes 1.
        delay = 1;
        DataBuffer caller = GameWorld.activeCaller;
        // Only an unfinished caller is released and cleared.
        if (caller != null && !caller.finished)
        {
            caller.finished = true;
            GameWorld.activeCaller = null;
        }
    }

    /**
     * Counts a kill: experience to the player, a point for the dungeon's score, and leaving the
     * world (GameWorld advances the kill goals and drops the enemy).
     */
    private void killed()
    {
        rewardA++;
        // Every kill adds to the score box's kill count, bosses included.
        if (world != null && world.scoreBox != null)
            world.scoreBox.baseValue++;
        if (GameWorld.player != null)
            GameWorld.player.addExp(exp * Math.max(1, multiple));
        spawnState = 2;
        delay = 0;
    }

    /**
     * Drops the row's items, each by its chance, and the row's gold; they fly out and land near
     * the enemy.
     */
    public void dropItem()
    {
        if (!row[24].equals("-"))
        {
            String[] drops = Db.split(row[24], ',');
            for (int i = 0; i < drops.length; i++)
            {
                String[] d = Db.split(drops[i], ':');
                // Every entry is rolled on its own, so several items can drop. A chance of 250 is
                // 25 percent.
                if (Db.randomInt(1000) < Integer.parseInt(d[1]))
                    launch(Item.create(Integer.parseInt(d[0])));
            }
        }
        int gold = Integer.parseInt(row[23]);
        if (gold > 0)
        {
            Item money = new Item();
            money.setGold(gold);
            launch(money);
        }
    }

    private void launch(Item item)
    {
        item.setPosition(x - 8, y - 8);
        // The start is 8 pixels up and left of the enemy; the item lands within 24 pixels sideways
        // and 12 up or down of it, both limits included.
        item.targetX = (short)(x - 8 + Db.randomBetween(-24, 24));
        item.targetY = (short)(y - 8 + Db.randomBetween(-12, 12));
        GameWorld.addEffectItem(item);
    }

    /**
     * Back to standing after an action; without force only a walk is stopped.
     */
    public void resetAction(boolean force)
    {
        if (force || state == 1)
        {
            chasing = false;
            pathSteps = null;
            setStandAnim(true);
        }
    }

    /**
     * Plays an action and moves one charge step along the facing.
     */
    public void playMove(int action, int vx, int vy)
    {
        setAction(action);
        // Facings 0 and 1 are vertical and use vy; 2 and 3 use vx.
        step(direction, direction < 2 ? vy : vx);
    }

    /**
     * Walks to a point (home); standing again on arrival.
     */
    public void moveTo(int x, int y)
    {
        setTarget(x, y);
        chasing = true;
        state = 1;
    }

    /**
     * Whether (x, y) lies outside the box of half size w, h around the enemy.
     */
    public boolean isBlocked(int x, int y, int w, int h)
    {
        // >= means a point exactly on the edge counts as outside.
        return Math.abs(x - this.x) >= w || Math.abs(y - this.y) >= h;
    }

    /**
     * Whether this one is attacking and the other is within reach: its box overlaps this one's
     * grown by REACH on every side (the collision boxes then decide the hit).
     */
    public boolean collidesWith(Enemy other)
    {
        // Boxes are centred on x and rise from the feet at y. Width 20 and height 40 grow to 84 by
        // 104. Only an enemy in state 2 reaches.
        return state == 2 && Db.intersects(x - width / 2 - REACH, y - height - REACH, width + 2 * REACH, height + 2 * REACH,
                other.x - other.width / 2, other.y - other.height, other.width, other.height);
    }

    public void update()
    {
        // If the state changes later in this update, the next frame sees it as entered.
        boolean entered = state != lastState;
        lastState = state;
        if (spawnState == 2)
        {
            // GameWorld counts the kill in the frame the delay is 0; after that it is gone.
            if (delay > 0)
                delay--;
            else
                spawnState = 1;
            return;
        }
        // A restored enemy starts inactive.
        active = true;
        if (kind == 3)
            updatePlayer();
        else if (state == 1)
        {
            speedX = velocityX;
            speedY = velocityY;
        }
        if (targetX != seenX || targetY != seenY)
        {
            seenX = targetX;
            seenY = targetY;
            // A vanished boss comes back at its new target; otherwise a leap glides there.
            if (!canAct)
                setPosition(targetX, targetY);
            else
                gliding = true;
        }
        // A glide is only kept when the target changes while the state is 20.
        if (state != 20)
            gliding = false;
        super.update();
        if (state == 1)
        {
            // Read after super.update, which makes the walking step.
            moved = canMove;
            moveTicks++;
        }
        if (invulnerableTimer > 0)
            invulnerableTimer--;
        if (popupTimer > 0)
            popupTimer--;
        if (!hittable)
            updateHittable();
        // A monster at no health dies here only outside hit and death; state 4 handles its own
        // death when the hit ends. Bosses and breakable objects die in GameWorld.
        if (hp <= 0 && kind == 5 && spawnState == 0 && state < 4 && aiType != 3 && aiType != 6)
            state = 5;
        switch (state)
        {
        case 2:
            updateAttack(entered);
            break;
        case 3:
            if (kind == 3)
            {
                setAction(directionBase + ACTION_ATTACK + FACE[direction]);
                if (timer > 0)
                    timer--;
            }
            break;
        case 4:
            updateHit(entered);
            break;
        case 5:
            updateDeath(entered);
            break;
        case 6:
            if (appearSprite != null)
                appearSprite.nextFrame();
            if (appearSprite == null || appearSprite.isAtEnd())
            {
                appearSprite = null;
                init(true);
            }
            break;
        case 20:
            // A boss of pattern 1 or 2 never glides here.
            if (gliding && (aiType != 3 || pattern != 1 && pattern != 2))
                glide();
            break;
        }
    }

    /**
     * The player's own upkeep: values that follow from the stats (they change with buffs and a
     * restored save), speed with its buff, play time, the combo reset after a map reset, the
     * low-health warning, and standing again when its skill was dropped.
     */
    private void updatePlayer()
    {
        recalculate();
        // For the player, speed is the buff: 3 plus the buff per step.
        speedX = (byte)(PLAYER_SPEED + speed);
        speedY = speedX;
        playTime++;
        if (globalState != 0)
        {
            globalState = 0;
            comboCount = 0;
            DialogBox.lastComboMark = 0;
        }
        // The warning shows at a quarter of full health or less: 27 of 108.
        warningCount = hp > 0 && hp <= getMaxHp() / 4 ? 1 : 0;
        if (attackArea == null)
            attackArea = weaponSprite != null ? weaponSprite : sprite;
        if (state == 3 && GameWorld.activeSkill == null)
            setStandAnim(true);
    }

    /**
     * Hittable again: after the player's swing that struck, or a moment after any other hit once
     * the knock-back is over; never while dead.
     */
    private void updateHittable()
    {
        Enemy p = GameWorld.player;
        if (state == 5)
            return;
        if (hitType == 3)
        {
            // The player's melee hits a target once per swing; the target can be hit again when
            // the swing ends or the player leaves the attack.
            if (p == null || p.state != 2 || p.sprite.isAtEnd())
                hittable = true;
        }
        else if (state != 4 && ++hitTimer > 6)
        {
            hitTimer = 0;
            hittable = true;
        }
    }

    /**
     * An attack: the player's swing (the combo steps replay it), or a monster's attack with its
     * forward steps. A boss of pattern 1 or 5 and a breakable object play their own.
     */
    private void updateAttack(boolean entered)
    {
        if (aiType == 6 || aiType == 3 && (pattern == 1 || pattern == 5))
            return;
        setAction(directionBase + ACTION_ATTACK + FACE[direction]);
        // swingRestart is set by Combo.nextIndex to replay the swing from its first frame.
        if (entered || swingRestart)
        {
            sprite.setFrame(0);
            swingDone = false;
            swingRestart = false;
            attackTick = 0;
            // The finisher starts on combo step 2, and only when the skill is not already running.
            if (kind == 3 && comboLevel == 2 && skill != null && !skill.alive)
                finisher();
        }
        if (kind == 3)
        {
            // The swing ends one frame after its last frame, leaving a frame in which
            // Combo.nextIndex can chain the next step.
            if (swingDone)
                resetAction(true);
            else if (sprite.isAtEnd())
                swingDone = true;
            return;
        }
        if (pathSteps != null && attackTick < pathSteps.length)
            step(direction, pathSteps[attackTick]);
        attackTick++;
        if (sprite.isAtEnd())
            resetAction(true);
    }

    /**
     * The third swing of the combo releases the finisher.
     */
    private void finisher()
    {
        skill.start(skill.kind);
        weapon = skill;
        attackType = 2;
        GameWorld.addAttack(skill);
    }

    /**
     * Being hit: the hit action, pushed back along the knock-back curve and any push, then
     * standing again, or dying when the health is gone.
     */
    private void updateHit(boolean entered)
    {
        if (aiType == 6 || aiType == 3 && pattern == 5)
            return;
        setAction(directionBase + ACTION_HIT + FACE[direction]);
        if (entered)
        {
            sprite.setFrame(0);
            hitPlayed = false;
        }
        // Compared by reference: assigning a new curve restarts it from its first step.
        if (knockbackCurve != knockCurve)
        {
            knockCurve = knockbackCurve;
            knockIndex = 0;
        }
        if (sprite.isAtEnd())
            hitPlayed = true;
        int d = 0;
        if (knockCurve != null && knockIndex < knockCurve.length)
            d = knockCurve[knockIndex++];
        if (pushed || pushMode != 0)
        {
            // The push moves at most 8 pixels a frame: 20 is covered as 8, 8, 4, and the next
            // frame ends it.
            int p = Math.min(8, pushDistance - pushStep);
            if (p > 0)
            {
                d += p;
                pushStep += p;
            }
            else
            {
                pushed = false;
                pushMode = 0;
                pushStep = 0;
            }
        }
        if (d > 0)
            step(kind == 3 ? direction ^ 1 : GameWorld.player.direction, d);
        // The hit ends only when the animation, the curve and the push are all done.
        if (hitPlayed && (knockCurve == null || knockIndex >= knockCurve.length) && !pushed && pushMode == 0)
        {
            if (hp <= 0)
                state = 5;
            else
                resetAction(true);
        }
    }

    /**
     * Dying: the last action. The player stays down until revived; a monster then counts as
     * killed, drops its loot and leaves. Bosses and breakable objects die in GameWorld.
     */
    private void updateDeath(boolean entered)
    {
        if (aiType == 3 || aiType == 6 || spawnState != 0)
            return;
        // The death animation is always the last action.
        int last = sprite.getActionCount() - 1;
        if (entered)
        {
            setAction(last);
            sprite.setFrame(0);
            if (kind == 3)
            {
                rewardB++;
                comboCount = 0;
            }
            return;
        }
        if (kind == 3)
        {
            // The player holds the last frame of its death animation.
            if (sprite.getAction() == last && sprite.isCycleEnd())
                sprite.setFrame(sprite.getFrameCount() - 1);
            return;
        }
        if (sprite.isAtEnd())
        {
            visible = false;
            // killed runs before dropItem; the loot starts from the enemy's current position.
            killed();
            dropItem();
        }
    }

    /**
     * A leap: moves at most 8 pixels a frame on each axis to the target.
     */
    private void glide()
    {
        // Each axis moves at most 8 pixels a frame: 20 pixels are covered as 8, 8, 4.
        int dx = Math.max(-8, Math.min(8, targetX - x));
        int dy = Math.max(-8, Math.min(8, targetY - y));
        setPosition(x + dx, y + dy);
        gliding = x != targetX || y != targetY;
    }

    /**
     * Moves d pixels toward a facing, stopping at walls.
     */
    private void step(int dir, int d)
    {
        if (d == 0 || world == null)
            return;
        switch (dir)
        {
        case 0:
            world.moveActor(this, 0, -d);
            break;
        case 1:
            world.moveActor(this, 0, d);
            break;
        case 2:
            world.moveActor(this, -d, 0);
            break;
        case 3:
            world.moveActor(this, d, 0);
            break;
        }
    }

    /**
     * Draws the body (or the appearing animation), the weapon and effect over it, the buff icon
     * and the last damage number.
     */
    public void draw(int x, int y)
    {
        if (!canAct)
            return;
        int z = useFixedY ? y + fixedY - this.y : y;
        if (state == 6 && appearSprite != null)
        {
            appearSprite.draw(x, y, z);
            return;
        }
        super.draw(x, y);
        // The weapon and effect are hidden on odd blink counts, in step with the body.
        if (!blinking || blinkCount % 2 == 0)
        {
            if (weaponSprite != null && sprite != null)
            {
                weaponSprite.playAction(sprite.getAction());
                weaponSprite.setFrame(sprite.getFrame());
                // Facing up, the weapon is drawn behind the body; otherwise it is drawn in front.
                weaponSprite.draw(x, y, direction == 0 ? z - 1 : z + 1);
            }
            if (effectSprite != null && sprite != null && (state == 3 || levelUpFlag))
            {
                effectSprite.playAction(sprite.getAction());
                effectSprite.nextFrame();
                effectSprite.draw(x, y, z + 2);
                // The level-up effect plays one cycle, then the flag clears.
                if (effectSprite.isCycleEnd())
                    levelUpFlag = false;
            }
        }
        if (iconTimer && iconSprite != null)
            iconSprite.draw(x, y - height - 18, z + 3);
        if (popupTimer > 0)
            SpriteLoader.drawString(popupText, x, y - height - 32 + popupTimer, 2, popupColor, 2000);
    }

    /**
     * Steps the player's attack combo.
     */
    public final class Combo
    {
        /**
         * The combo step of the swing to play: the current one while it lasts, the next once it
         * has ended (the swing then starts again).
         */
        public int nextIndex()
        {
            // comboLevel itself is not changed here. The steps run 0, 1, 2, then back to 0.
            if (!swingDone)
                return comboLevel;
            swingDone = false;
            swingRestart = true;
            return (comboLevel + 1) % 3;
        }
    }
}
