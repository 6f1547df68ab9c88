package unnamed;

/**
 * A skill or special attack: parts (entities with an effect sprite) that strike what their
 * collision boxes touch. GameWorld keeps the running ones in a list, updates and draws them and
 * works out the damage (damagePercent of the owner's attack, a push of power * 12 pixels when
 * effect is 6).
 *
 * <p>Three uses: a monster's special (start with its kind, 9-21); the player's active skill or
 * finisher (init with a skill record: the active skill starts at once and hands control back
 * when it ends); a passive skill (init with a passive record: it only carries the proc chance,
 * the buff's duration and effects, and the amounts a buff added).
 */
public final class Attack
{
    /**
     * Effect sprite base names, "/fx/fxN" (file name + ".sprite", image the same name). GameWorld
     * uses 6 (buff icons), 7, 9, 12, 13, 15 and 30 (missiles); the kinds below use the others.
     */
    public static final String[] spriteNames = new String[39];

    /**
     * KINDS picks sprites by index, so every sprite value there must stay below 39.
     */
    static
    {
        for (int i = 0; i < spriteNames.length; i++)
            spriteNames[i] = "/fx/fx" + i;
    }

    /** Part placement: at the owner, flying forward, at the target, four flying outward, scattered. */
    private static final int AT_OWNER = 0;
    private static final int FORWARD = 1;
    private static final int AT_TARGET = 2;
    private static final int RING = 3;
    private static final int RAIN = 4;

    /**
     * Per kind: placement, parts, speed, life in frames (0 = until the animation has played),
     * sprite (index into spriteNames), damage percent. Player skills are kinds 1, 2, 6, 8, 22, 24,
     * 29, 30, 32; monster specials 9-21.
     */
    private static final short[][] KINDS = {
        { AT_OWNER, 1, 0, 0, 0, 100 },
        { FORWARD, 1, 8, 20, 1, 150 },
        { AT_OWNER, 1, 0, 0, 2, 120 },
        { AT_OWNER, 1, 0, 0, 3, 100 },
        { AT_OWNER, 1, 0, 0, 4, 100 },
        { AT_OWNER, 1, 0, 0, 5, 100 },
        { RING, 4, 6, 16, 33, 100 },
        { AT_OWNER, 1, 0, 0, 7, 100 },
        { FORWARD, 1, 10, 16, 8, 180 },
        { AT_TARGET, 1, 0, 0, 34, 150 },
        { RING, 4, 5, 24, 10, 120 },
        { FORWARD, 1, 6, 30, 11, 120 },
        { RAIN, 3, 0, 0, 35, 100 },
        { FORWARD, 1, 6, 30, 36, 120 },
        { AT_OWNER, 1, 0, 0, 14, 150 },
        { RAIN, 5, 0, 0, 37, 100 },
        { RING, 4, 5, 24, 16, 120 },
        { AT_OWNER, 1, 0, 0, 17, 150 },
        { FORWARD, 1, 6, 30, 18, 150 },
        { RAIN, 3, 0, 0, 19, 100 },
        { FORWARD, 1, 7, 24, 20, 120 },
        { AT_OWNER, 1, 0, 0, 21, 130 },
        { AT_OWNER, 1, 0, 0, 22, 200 },
        { AT_OWNER, 1, 0, 0, 23, 100 },
        { AT_TARGET, 1, 0, 0, 24, 200 },
        { AT_OWNER, 1, 0, 0, 25, 100 },
        { AT_OWNER, 1, 0, 0, 26, 100 },
        { AT_OWNER, 1, 0, 0, 27, 100 },
        { AT_OWNER, 1, 0, 0, 28, 100 },
        { RING, 4, 6, 16, 29, 150 },
        { FORWARD, 1, 8, 20, 38, 200 },
        { AT_OWNER, 1, 0, 0, 31, 100 },
        { RAIN, 5, 0, 0, 32, 120 },
    };

    /** Step of each facing (0 up, 1 down, 2 left, 3 right). */
    private static final int[] DX = { 0, 0, -1, 1 };
    /**
     * Indexed by a facing, so directions must stay 0-3. This also limits RING to four parts.
     */
    private static final int[] DY = { -1, 1, 0, 0 };

    public Enemy owner;

    /** Running; false once it has ended (GameWorld then drops it). */
    public boolean alive;

    public int kind;

    public Entity[] parts;

    /** The part tested by the finisher's hit (the first one). */
    public Sprite hitArea;

    /** 6 pushes the target power * 12 pixels. */
    public int effect;
    public int power;

    /** Damage as a percent of the owner's attack. */
    public int damagePercent;

    /** Passive skill: proc chance in percent, buff icon frame (1-based), buff duration. */
    public int chance;
    public int spriteId;
    public int cooldown;

    /** Frames the buff has left, and the amount shown for it. */
    public int timer;
    public int value;

    /** Passive effects: {type, mode, amount} (see Skill). */
    public int[][] effects;

    /** What the buff added to the player's attack, defence and luck, and its speed flag. */
    public short attack;
    public short defense;
    public short luck;
    public byte speed;

    /**
     * Null for a passive record, which never starts.
     */
    private final GameWorld world;
    private int shape;
    private int moveSpeed;
    private int maxLife;
    private int life;
    private byte[] dirs;

    public Attack(GameWorld world, Enemy owner)
    {
        this.world = world;
        this.owner = owner;
    }

    /**
     * Takes a skill record. A passive skill keeps its proc values; an active skill or finisher
     * takes its damage, and the active skill (made with a world) starts at once as the owner's
     * weapon.
     */
    public void init(Skill m)
    {
        kind = m.kind;
        // Type 2 is passive. values is "type,mode,amount;...": "1,0,5;2,1,10" gives effects
        // {1,0,5} and {2,1,10}, and value 5. It needs at least one entry with three fields.
        if (m.type == 2)
        {
            chance = m.rate;
            cooldown = m.bonus;
            spriteId = m.buffIcon;
            String[] list = Db.split(m.values, ';');
            effects = new int[list.length][3];
            for (int i = 0; i < list.length; i++)
            {
                String[] e = Db.split(list[i], ',');
                for (int j = 0; j < 3; j++)
                    effects[i][j] = Integer.parseInt(e[j]);
            }
            value = effects[0][2];
            // Compared by identity. nameId is left as it was when the record is not in the list.
            for (int i = 0; i < Hud.skillList.length; i++)
                if (Hud.skillList[i] == m)
                    m.nameId = i;
            return;
        }
        // Active: "damagePercent,effect,power". For example "150,6,2" pushes the target 24 pixels.
        String[] v = Db.split(m.values, ',');
        damagePercent = Integer.parseInt(v[0]);
        effect = Integer.parseInt(v[1]);
        power = Integer.parseInt(v[2]);
        if (world != null)
        {
            // Parts exist once start has run, and only then do the weapon and world lists take the
            // attack.
            start(kind);
            owner.weapon = this;
            GameWorld.addAttack(this);
        }
    }

    /**
     * Starts the attack of a kind: its parts are placed by the owner, at the target (the player,
     * or 48 pixels ahead of the player when the player is the owner) or scattered around it, at
     * the height of the body's middle.
     */
    public void start(int kind)
    {
        this.kind = kind;
        short[] k = KINDS[kind];
        shape = k[0];
        moveSpeed = k[2];
        maxLife = k[3];
        // A record's percent wins; 0 falls back to the table's value.
        if (damagePercent == 0)
            damagePercent = k[5];
        String name = spriteNames[k[4]];
        int dir = owner.direction;
        int tx;
        int ty;
        // Kind 3 is the player as owner, and with no player the attack aims ahead of the owner
        // too.
        if (owner.kind == 3 || GameWorld.player == null)
        {
            tx = owner.x + DX[dir] * 48;
            // Half the height above y is the body's middle.
            ty = owner.y - owner.height / 2 + DY[dir] * 48;
        }
        else
        {
            tx = GameWorld.player.x;
            ty = GameWorld.player.y - GameWorld.player.height / 2;
        }
        parts = new Entity[k[1]];
        dirs = new byte[parts.length];
        for (int i = 0; i < parts.length; i++)
        {
            Entity p = new Entity(world);
            p.sprite = SpriteLoader.loadSprite(name + ".sprite", name);
            dirs[i] = (byte)dir;
            if (shape == AT_TARGET)
                p.setPosition(tx, ty);
            else if (shape == RAIN)
                p.setPosition(tx + Db.randomBetween(-40, 40), ty + Db.randomBetween(-24, 24));
            else
            {
                p.setPosition(owner.x, owner.y - owner.height / 2);
                if (shape == RING)
                    dirs[i] = (byte)i;
            }
            parts[i] = p;
        }
        hitArea = parts[0].sprite;
        life = 0;
        alive = true;
        // With life 0, move places the sprites without stepping flying parts, so collision tests
        // work before the first update.
        move();
    }

    /**
     * Moves the parts one frame and ends the attack when its time is up, its animation has
     * played or every part has struck (a part of kind 19 is spent when it hits). The active
     * skill waits for the owner's wind-up (timer).
     */
    public void update()
    {
        // During the player's wind-up the attack neither ages nor moves.
        if (!alive || owner.kind == 3 && owner.state == 3 && owner.timer > 0)
            return;
        life++;
        boolean left = false;
        boolean played = false;
        for (int i = 0; i < parts.length; i++)
        {
            // A part that has struck is dropped before it animates and no longer collides.
            if (parts[i] != null && parts[i].hit)
                parts[i] = null;
            if (parts[i] == null)
                continue;
            parts[i].sprite.nextFrame();
            played |= parts[i].sprite.isAtEnd();
            left = true;
        }
        move();
        // With maxLife 0 the end of one part's animation ends the attack. Kind 1 lives 20 frames
        // at 8 pixels, so it flies 160 pixels.
        if (!left || (maxLife > 0 ? life >= maxLife : played))
            finish();
    }

    /**
     * Places the parts: at the owner they follow it, flying ones take a step; each sprite is set
     * to the part's screen point, where the collision tests look for it.
     */
    private void move()
    {
        for (int i = 0; i < parts.length; i++)
        {
            Entity p = parts[i];
            if (p == null)
                continue;
            if (shape == AT_OWNER)
                p.setPosition(owner.x + DX[owner.direction] * 16, owner.y - owner.height / 2 + DY[owner.direction] * 16);
            else if (life > 0)
                p.setPosition(p.x + DX[dirs[i]] * moveSpeed, p.y + DY[dirs[i]] * moveSpeed);
            // The camera may scroll every frame, so the screen point is set again each time.
            p.sprite.setPosition(p.x - GameWorld.camera.getScrollX(), p.y - GameWorld.camera.getScrollY());
        }
    }

    /**
     * Ends the attack. The owner's weapon is put away; the active skill gives control back to the
     * player.
     */
    private void finish()
    {
        alive = false;
        // Only when the owner still holds this attack, so a newer weapon is not put away.
        if (owner.weapon == this)
        {
            owner.weapon = null;
            owner.attackType = 0;
        }
        if (GameWorld.activeSkill == this)
        {
            GameWorld.activeSkill = null;
            GameWorld.actionPending = GameWorld.paused;
            // The stand pose returns only if the owner is still in state 3.
            if (owner.state == 3)
                owner.setStandAnim(true);
        }
    }

    public void draw()
    {
        if (!alive)
            return;
        for (int i = 0; i < parts.length; i++)
            if (parts[i] != null)
                parts[i].draw(parts[i].x - GameWorld.camera.getScrollX(), parts[i].y - GameWorld.camera.getScrollY());
    }

    /**
     * Whether a part of the attack touches the sprite.
     */
    public boolean collides(Sprite s)
    {
        for (int i = 0; i < parts.length; i++)
            if (parts[i] != null && parts[i].sprite.collides(s))
                return true;
        return false;
    }
}
