package unnamed;

/**
 * A fixed object of the map (kind tag 2): a building or its fire tiles, a treasure box, the
 * boss's box, a collection point (herb, ore) or a target building. It blocks by its sprite's
 * collision boxes; touching it runs its script (scriptName) at "main" with GameWorld.boxId = id.
 *
 * <p>type is the object kind: a building type from the script, a box type (index into
 * SPRITE_FILES), or one of the KIND_ values. A box shows action 0 closed and 1 open.
 */
public class MapObject extends Entity
{
    /** Collection point from /gamedb/npc.db. */
    public static final byte KIND_DB = 101;

    /** Collection point from the map's object list (spriteNames / spriteFiles). */
    public static final byte KIND_LIST = 100;

    /** Fire tile of a fire area. */
    public static final byte KIND_FIRE = 102;

    /** The boss's box. */
    public static final byte KIND_FIXED = 103;

    /** Building the player must reach (setBldgTarget). */
    public static final byte KIND_TARGET = 104;

    /** In this state the object's first collision box is passable and only its second selects. */
    public static byte specialState = 1;

    /** Sprite file and image of each box type (青铜, 白银, 黑铁, 黄金, 白金). */
    public static final String[] SPRITE_FILES = { "/box.sprite", "/box.sprite", "/box.sprite", "/box.sprite", "/box.sprite" };
    /**
     * Index i of SPRITE_FILES and SPRITE_PACKS belongs to box type i.
     */
    public static final String[] SPRITE_PACKS = { "/box0.png", "/box1.png", "/box2.png", "/box3.png", "/box4.png" };

    /** Sprite file and image of each map-listed collection point, by the object's frame. */
    public static final String[] spriteNames = { "/obj/herb.sprite", "/obj/ore.sprite" };
    public static final String[] spriteFiles = { "/obj/herb.png", "/obj/ore.png" };

    /** Script run when the player touches the object. */
    public String scriptName;

    /** Parameters of a collection point: its row or map cells. */
    public byte[] byteValues;
    public short[] shortValues;

    /** Facing the player must have at a target building. */
    public byte dirX;
    public byte dirY;

    public MapObject(GameWorld world, int id)
    {
        super(world);
        this.id = (short)id;
        // Kind 2 marks a map object.
        kind = 2;
    }

    /**
     * Plays an action of the object's sprite (a box: 0 closed, 1 open).
     */
    public void setAction(int action)
    {
        if (sprite != null)
            sprite.playAction(action);
    }

    public void setState(int state)
    {
        this.state = (byte)state;
    }

    /**
     * Becomes active on its first update (a restored object starts inactive). A target building
     * lets the script that set it go on once the player stands on it facing dirX.
     */
    public void update()
    {
        super.update();
        // Set on every update, so a restored object that starts inactive turns active on its first
        // tick.
        active = true;
        Enemy p = GameWorld.player;
        DataBuffer caller = GameWorld.activeCaller;
        // A negative dirX accepts any facing. The player's point must lie in a box of the object's
        // width centred on x and of its height ending at y. With x 100, y 200, width 32 and height
        // 24, that box is 84 to 116 across and 176 to 200 down.
        if (type == KIND_TARGET && p != null && caller != null && !caller.finished
                && (p.direction == dirX || dirX < 0)
                && Db.intersects(p.x, p.y, 1, 1, x - width / 2, y - height, width, height))
        {
            caller.finished = true;
            GameWorld.activeCaller = null;
            // Setting type to 0 makes the object stop being a target, so it releases a waiting
            // script only once.
            type = 0;
        }
    }
}
