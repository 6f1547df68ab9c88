package unnamed;

/**
 * A skill of the player, as kept in Hud.skillList and saved field by field. Attack.init reads
 * it: type 1 is an active skill (a quick slot casts it), 2 a passive skill that procs on the
 * player's hits (GameWorld.addPassiveSkill puts it in GameWorld.passiveSkills), 3 a finisher (slot 5).
 *
 * <p>values carries the numbers of the skill: for a passive skill its effects as
 * "type,mode,amount;type,mode,amount" (type 2 heal, 3 attack, 4 defence, 5 luck, 6 push, 10 speed;
 * mode 1 = percent), otherwise "damagePercent,effect,power" (effect 6 pushes power * 12 pixels).
 */
public final class Skill
{
    /** Ids handed out to new records. */
    private static int lastId;

    /** Attack kind of the skill (its animation and hit rules). */
    public byte kind;

    /** 1 active, 2 passive, 3 finisher. */
    public byte type;

    /** Skill points spent on it. */
    public byte cost;

    /** Name, description and numbers of the skill. */
    public String name;
    public String description;
    public String values;

    /**
     * Active skill: MP cost = rate * power / 100 + bonus. Passive skill: rate is the proc chance
     * in percent and bonus the buff's duration in frames.
     */
    public int rate;
    /**
     * For an active skill with rate 20, power 50 and bonus 5, the MP cost is 20 * 50 / 100 + 5 =
     * 15.
     */
    public int bonus;

    /**
     * buffIcon: a passive skill's buff icon frame (1-based, 0 none). iconImage, iconColumn, iconRow: the quick
     * slot icon, as image id, column and row of its 16x16 cell (Hud.drawItemIcon).
     */
    public byte buffIcon;
    public byte iconImage;
    public byte iconColumn;
    public byte iconRow;

    /** Ticks before the skill can be used (or proc) again, and the value it is reset to. */
    public int cooldown;
    public int maxCooldown;

    /** Identity of the record: the proc table keeps one row per id. */
    public int id;

    /** Learnt count; only a learnt passive skill procs. Every skill in the table is learnt. */
    public int count = 1;

    /** Index of the skill in Hud.skillList (the buff line draws its name); set by Attack.init. */
    public int nameId;

    public Skill()
    {
        // Ids count up from 1 for each Skill created in the run, so 0 never names a record.
        id = ++lastId;
    }
}
