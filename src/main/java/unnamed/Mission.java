package unnamed;

/**
 * A quest (mission) in GameWorld.missions. GameWorld builds its goals, counts them and finishes
 * it through /npc/finish.s; this record only holds the state, which the save writes field by
 * field.
 *
 * <p>Goals: kill goals (killTargets holds enemy ids, 0 = any enemy) take precedence over item
 * goals; a counter never passes its needed amount. A quest without goals finishes when its
 * completed flag is set.
 */
public final class Mission
{
    /** Script id of the quest; 0 marks the main quest ("mission"), others are "exMission". */
    public byte missionId;

    /** Id of the NPC that shows the quest marker, 0 for none. */
    public byte npc;

    /** Dungeon slot: the score box finishes the quests of its slot. */
    public byte slot;

    /** Stage the score box must reach to finish the quest; -1 once paid out. */
    public byte stage;

    /** Enemy id named by the script (addMissionArmEnemy). */
    public byte armEnemy;

    /** Lowest and highest evaluation the script names (addMissionEvaluate). */
    public byte evalA;
    public byte evalB;

    /** Enemy id whose kill finishes a quest without goals; -1 for none. */
    public int finishTarget = -1;

    /**
     * Finishes a quest that has no goals.
     */
    public boolean completed;

    /** Set when the score box has paid the quest out. */
    public boolean done;

    public String title;
    public String desc;
    public String hint;
    public String note;

    /** Script the quest names (setMissionScript). */
    public String script;

    /**
     * killTargets, killCounts, killNeeded and killNames are indexed by goal. Only the first
     * killGoalCount entries are in use.
     */
    public byte killGoalCount;
    public byte[] killTargets;
    public byte[] killCounts;
    public byte[] killNeeded;
    public String[] killNames;

    /**
     * itemIds, itemCounts, itemNeeded and itemNames are indexed by goal. Only the first
     * itemGoalCount entries are in use.
     */
    public byte itemGoalCount;
    public byte[] itemIds;
    public byte[] itemCounts;
    public byte[] itemNeeded;
    public String[] itemNames;
}
