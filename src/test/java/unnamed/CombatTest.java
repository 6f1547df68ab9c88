/*
 * Runs the real game in Emu's emulated canvas to check combat, levelling, skills, buffs, mission
 * goals, death and boxes. Every test calls Emu.newGame with the standard start script, sometimes
 * with an extra line inserted, before it touches the world. It then sets stats on the player and
 * on enemies directly and either steps frames and presses keys, or calls GameWorld's private rules
 * through Emu.call. Results are read from shared statics such as GameWorld.player, Enemy.rewardA,
 * LabelStore.boxes and Item.propCount.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/**
 * Fights, experience, skills, buffs and mission goals.
 */
public class CombatTest
{
    /**
     * The enemies field is a private static of GameWorld, so it is read with a null object.
     */
    private static Vector enemies() throws Exception
    {
        return (Vector)Emu.get(GameWorld.class, null, "enemies");
    }

    /**
     * Emu.call unwraps the InvocationTargetException, so a failure inside attackEnemy surfaces as
     * its own exception.
     */
    private static void hit(Entity attacker, Enemy target) throws Exception
    {
        Emu.call(GameCanvas.world, "attackEnemy", new Class[] {Entity.class, Enemy.class, int.class},
                new Object[] {attacker, target, new Integer(0)});
    }

    @Test
    public void attackingKillsAnEnemyForItsExperience() throws Exception
    {
        // The addEnemy line goes before setViewToPlayer, so the enemy is already in the list when
        // newGame returns; elementAt(0) relies on it being the only enemy.
        Emu.newGame(Emu.START.replace("setViewToPlayer", "addEnemy 1 50 5 3 2 false\nsetViewToPlayer"));
        Enemy e = (Enemy)enemies().elementAt(0);
        Enemy p = GameWorld.player;
        // With 1 hp and no dodge chance, the first hit that lands kills it.
        e.hp = 1;
        e.dodgeChance = 0;
        p.direction = 3;
        int kills = Enemy.rewardA;
        // Counts a level as 1000 experience, so a kill that levels up and resets exp still reads
        // as a gain.
        int exp = p.exp + p.level * 1000;
        // At most 100 two-frame presses, 200 frames, before the assertions judge the result.
        for (int i = 0; i < 100 && enemies().contains(e); i++)
            Emu.hold(Emu.FIRE, 2);
        assertFalse(enemies().contains(e));
        assertEquals(kills + 1, Enemy.rewardA);
        assertTrue(p.exp + p.level * 1000 > exp);
    }

    @Test
    public void aHitTakesAttackMinusDefenseAndMissesPastTheAccuracy() throws Exception
    {
        Emu.newGame(Emu.START);
        Enemy p = GameWorld.player;
        Enemy e = new Enemy(GameCanvas.world);
        e.sprite = p.sprite;
        e.attack = 40;
        e.accuracy = 1000;
        e.critChance = 0;
        p.hp = 100;
        p.defense = 5;
        p.magic = 0;
        p.defenseBonus = 0;
        // Accuracy 1000 makes the hit land and critChance 0 rules out a critical hit. Magic and
        // defenseBonus are zeroed, so 40 attack less 5 defence takes 35, leaving 100 - 35 = 65.
        hit(e, p);
        assertEquals(65, p.hp);
        assertEquals("-35", Emu.get(Enemy.class, p, "popupText"));
        // Cleared so the second attack is resolved, which the "miss" popup shows, rather than
        // ignored.
        p.invulnerableTimer = 0;
        e.accuracy = -1;
        hit(e, p);
        assertEquals(65, p.hp);
        assertEquals("miss", Emu.get(Enemy.class, p, "popupText"));
        // The player's hit: attack less the target's defence in permille, spread 95..105 %.
        e.hp = 1000;
        e.dodgeChance = 0;
        e.defensePermille = 200;
        p.attack = 100;
        p.armor = p.attackBonus = 0;
        // Cancels the crit rate, so the damage stays inside the plain spread.
        p.critBonus = -p.getCritRate();
        hit(p, e);
        // 100 attack less 200 permille defence is 80, and 95..105 % of 80 gives 76..84 taken.
        assertTrue(e.hp >= 1000 - 84 && e.hp <= 1000 - 76);
    }

    @Test
    public void theLevelRisesWhenTheExperienceReachesTheThreshold() throws Exception
    {
        Emu.newGame(Emu.START);
        Enemy p = GameWorld.player;
        int need = p.getLevelExp(1);
        assertEquals(need, p.getExpNeeded());
        int maxHp = p.maxHp;
        // One short of the threshold leaves level 1; the final point raises the level, empties
        // exp, adds 20 max hp and fills hp.
        p.addExp(need - 1);
        assertEquals(1, p.level);
        p.addExp(1);
        assertEquals(2, p.level);
        assertEquals(0, p.exp);
        assertEquals(p.getLevelExp(2), p.getExpNeeded());
        assertEquals(maxHp + 20, p.maxHp);
        assertEquals(p.getMaxHp(), p.hp);
    }

    @Test
    public void aSkillCostsItsMpAndWaitsForItsCooldown() throws Exception
    {
        Emu.newGame(Emu.START);
        Skill m = new Skill();
        m.kind = 2;
        m.type = 1;
        m.name = "斩";
        m.iconImage = 98;
        m.values = "120,6,2";
        m.bonus = 10;
        m.maxCooldown = 40;
        Hud.skillList = new Skill[] {m};
        GameWorld.assignSlot(0, 2, 0);
        Enemy p = GameWorld.player;
        p.mp = 25;
        // Pressing '3' uses the skill assigned to the slot; 25 mp less the 10 set as bonus leaves
        // 15.
        Emu.press('3');
        assertEquals(15, p.mp);
        assertTrue(m.cooldown > 0);
        // Waits out state 3 for at most 100 frames; the cooldown is still running, so the next
        // press costs nothing.
        for (int i = 0; i < 100 && p.state == 3; i++)
            Emu.frame();
        assertTrue(m.cooldown > 0);
        Emu.press('3');
        assertEquals(15, p.mp);
        // 45 frames pass the 40-frame maxCooldown.
        Emu.frames(45);
        assertEquals(0, m.cooldown);
        p.mp = 5;
        GameCanvas.clearMessages();
        // With 5 mp, below the 10 needed, the skill is refused and only the message is queued.
        Emu.press('3');
        assertEquals(5, p.mp);
        assertEquals("魔法值不足|", Emu.messages());
    }

    @Test
    public void aBuffRaisesItsStatForItsTimeOnly() throws Exception
    {
        Emu.newGame(Emu.START);
        Skill m = new Skill();
        m.type = 2;
        m.name = "战意";
        m.iconImage = 98;
        m.values = "3,0,7";
        m.rate = 100;
        m.bonus = 5;
        m.maxCooldown = 300;
        Hud.skillList = new Skill[] {m};
        // Emptied so that m is the only passive skill.
        GameWorld.passiveSkills = null;
        GameWorld.addPassiveSkill(m);
        Enemy p = GameWorld.player;
        int armor = p.armor;
        Emu.call(null, "updatePassiveSkills", new Class[0], new Object[0]);
        assertEquals(armor + 7, p.armor);
        Emu.frames(3);
        assertEquals(armor + 7, p.armor);
        // A second update while the buff runs keeps armor at +7 and does not stack it to +14.
        Emu.call(null, "updatePassiveSkills", new Class[0], new Object[0]);
        assertEquals(armor + 7, p.armor);
        // Eight frames after the first update the bonus is gone.
        Emu.frames(5);
        assertEquals(armor, p.armor);
    }

    @Test
    public void aKillGoalCountsItsEnemyUpToTheNumberAndFinishes() throws Exception
    {
        Emu.newGame(Emu.START);
        Emu.run("main:\naddMission 5 打狼 说明 提示 备注\naddMissionEnemy 5 1 2\n");
        Emu.frame();
        Mission q = GameWorld.findMission(5);
        assertEquals("打狼", q.title);
        Class[] t = {int.class};
        // Enemy 2 is not the goal's enemy and leaves the count alone; enemy 1 counts, and its
        // second kill reaches 2 and completes the mission.
        Emu.call(null, "advanceMissionCounters", t, new Object[] {new Integer(2)});
        Emu.call(null, "advanceMissionCounters", t, new Object[] {new Integer(1)});
        assertEquals(1, q.killCounts[0]);
        assertFalse(q.completed);
        Emu.call(null, "advanceMissionCounters", t, new Object[] {new Integer(1)});
        assertEquals(2, q.killCounts[0]);
        assertTrue(q.completed);
        // A second mission of its own id, finished once each of its two items is brought.
        Emu.run("main:\naddMission 6 采药 说明 提示 备注\naddMissionProp 6 1 1\naddMissionProp 6 2 1\n");
        Emu.frame();
        Mission c = GameWorld.findMission(6);
        assertEquals("采药", c.title);
        // The first mission keeps its title, so adding id 6 did not overwrite id 5.
        assertEquals("打狼", q.title);
        t = new Class[] {Item.class, boolean.class};
        Emu.call(null, "countMonsterKill", t, new Object[] {Item.create(1), Boolean.TRUE});
        assertFalse(c.completed);
        // The mission completes only once both items have been counted.
        Emu.call(null, "countMonsterKill", t, new Object[] {Item.create(2), Boolean.TRUE});
        assertTrue(c.completed);
    }

    @Test
    public void thePlayerDiesAndARevivalBringsHimBack() throws Exception
    {
        Emu.newGame(Emu.START);
        Enemy p = GameWorld.player;
        Enemy e = new Enemy(GameCanvas.world);
        e.sprite = p.sprite;
        e.attack = 1000;
        e.accuracy = 1000;
        // 1000 attack at accuracy 1000 empties hp; after 30 frames the player is in state 5 and
        // holding right does not move him.
        hit(e, p);
        Emu.frames(30);
        assertEquals(0, p.hp);
        assertEquals(5, p.state);
        int x = p.x;
        Emu.hold(Emu.RIGHT, 5);
        assertEquals(x, p.x);
        Emu.run("main:\nrelivePlayer\n");
        Emu.frames(2);
        assertEquals(p.getMaxHp(), p.hp);
        Emu.hold(Emu.RIGHT, 5);
        assertTrue(p.x > x);
    }

    @Test
    public void aBoxOpensOnceAndGivesItsChest() throws Exception
    {
        String chest = Db.loadTable("/gamedb/chest.db").rows[0][0];
        // getBoxLabel guards the script, so only the first opening sets the label and adds the
        // chest.
        Emu.file("/t/box.s", "main:\nif getBoxLabel 8 != 0 goto empty\nopenBox 8 1\n3_addChest " + chest + "\nend\nempty:\n");
        Emu.newGame(Emu.START.replace("setViewToPlayer", "addBox 8 0 /t/box.s 5 3\nsetViewToPlayer"));
        MapObject box = (MapObject)GameWorld.findByType(8, (Vector)Emu.get(GameWorld.class, null, "effectList"));
        assertEquals(0, box.sprite.getAction());
        // Walks into the box three times, backing off between visits, so the script runs more than
        // once.
        for (int i = 0; i < 3; i++)
        {
            Emu.hold(Emu.RIGHT, 10);
            Emu.frames(3);
            Emu.hold(Emu.LEFT, 2);
        }
        assertEquals(1, box.sprite.getAction());
        assertEquals(1, LabelStore.boxes[8]);
        // One chest given, although the box was visited three times.
        assertEquals(1, Item.propCount);
    }
}
