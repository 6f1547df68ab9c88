package unnamed;

/**
 * Anything placed in the world: NPCs and actors (RouteSprite, Enemy), map objects, scenery,
 * missiles, markers and items on the ground. It holds the position, size, motion, state and
 * sprite that GameWorld moves, tests and draws, plus the combat values a missile copies from its
 * shooter.
 *
 * <p>Positions are world pixels. An actor's point is the bottom centre of its box
 * (x - width / 2, y - height, width, height); an item's is the top left of its pick-up box.
 */
public class Entity
{
    /** The world the entity lives in; null for items. */
    public GameWorld world;

    /** Script or table id (NPC, object and enemy ids are looked up by it). */
    public short id;

    /** Kind tag: 1 NPC, 2 map object, 3 player, 5 enemy, 6 scenery; 0 for the rest. */
    public byte kind;

    /** Sub type: the missile kind, or the object kind of a MapObject. */
    public short type;

    /** Database id of an item. */
    public short itemId;

    public short x;
    public short y;

    /** Where the entity is heading: a walk or route goal, a missile's aim, a drop's landing. */
    public short targetX;
    public short targetY;

    public short width;
    public short height;

    /** How far ahead of the feet the movement side tests and the interaction probe look. */
    public short halfWidth = 4;
    public short halfHeight = 4;

    /** Walking step of an NPC or actor per frame. */
    public byte speedX;
    public byte speedY;

    /** Step of a missile or a charge per frame. */
    public byte velocityX;
    public byte velocityY;

    /** Facing: 0 up, 1 down, 2 left, 3 right. */
    public byte direction;

    /** What the entity is doing; the values are the subclass's (RouteSprite, Enemy). */
    public byte state;

    /** Set by GameWorld.moveActor: whether the last step could be made. */
    public boolean canMove;

    /** Set by GameWorld.moveActor: the side that blocked (0 up, 1 down, 2 left, 3 right, -1 none). */
    public byte blockedSide;

    /** When set, the draw depth is fixedY (a world y) instead of the entity's own y. */
    public boolean useFixedY;
    public short fixedY;

    /** Draw offset of the sprite from the entity's point. */
    public short offsetX;
    public short offsetY;

    /** Height step of a dropped item's arc, and the arc frame it is on. */
    public byte arcOffset;
    public byte arcStep;

    /** Drawn only while set. */
    public boolean visible = true;

    /** Updated by GameWorld.tick only while set. */
    public boolean enabled = true;

    /** Blocks movement and can be touched only while set. */
    public boolean active = true;

    /** A dying object keeps blocking while dyingTimer is not 0. */
    public boolean dying;
    public int dyingTimer;

    /** Draw layer of scenery. */
    public byte layer;

    /** A missile that stays where it was placed. */
    public boolean stationary;

    /** Marks an attack part that has struck the player. */
    public boolean hit;

    /** Pick-up radius of an item. */
    public byte hitRadius;

    /** Level: an actor's level, or an object's spawn chance out of 1000. */
    public short level;

    /** Grade of a dropped item. */
    public short grade;

    /** A saved entity taken off the map: the save keeps only this flag. */
    public boolean removed;

    /** Index of the mission NPC entry this entity is linked to (-1 none), and whether it is. */
    public short npcIndex = -1;
    public boolean linked;

    /** Handler of the entity's own touch script: an NPC answers its script's commands itself. */
    public CommandHandler scriptFile;

    public Sprite sprite;

    /** Combat values; a missile copies them from its shooter. Chances are out of 1000. */
    public int attack;
    public int magicAttack;
    public int critChance;
    public int accuracy;

    public Entity(GameWorld world)
    {
        this.world = world;
        // The type test works here even though the subclass's own fields are not yet set, so an
        // entity that is its own CommandHandler answers its script's commands itself.
        if (this instanceof CommandHandler)
            scriptFile = (CommandHandler)this;
    }

    /**
     * Advances the sprite one tick. Items (made without a world) and scenery keep the frame that
     * was set on them, since their frame is an icon or a variant.
     */
    public void update()
    {
        if (sprite != null && world != null && kind != 6)
            sprite.nextFrame();
    }

    /**
     * Draws at screen point (x, y), depth by y unless a fixed depth is set.
     */
    public void draw(int x, int y)
    {
        // The screen y is moved by the gap between the fixed depth and the entity's own y. For
        // example, world y 100 drawn at screen y 40 with fixedY 130 gives depth 70.
        draw(x, y, useFixedY ? y + fixedY - this.y : y);
    }

    /**
     * Draws the sprite with its point at (x, y) plus the draw offset, at depth z.
     */
    public void draw(int x, int y, int z)
    {
        if (sprite != null)
            sprite.draw(x + offsetX, y + offsetY + arcOffset, z);
    }

    public void setPosition(int x, int y)
    {
        // Values outside -32768..32767 wrap when cast to short.
        this.x = (short)x;
        this.y = (short)y;
    }

    /**
     * Shows frame i of the sprite (the icon of an item).
     */
    public void setAnimation(int i)
    {
        if (sprite != null)
            sprite.setFrame(i);
    }

    /**
     * Sets the grade and level of a dropped item.
     */
    public void setValues(int grade, int level)
    {
        this.grade = (short)grade;
        this.level = (short)level;
    }

    /**
     * Puts the entity back to its idle state 0 (standing, or walking its routes).
     */
    public void setIdle(boolean idle)
    {
        // With false the state is left as it is.
        if (idle)
            state = 0;
    }
}
