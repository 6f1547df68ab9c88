/*
 * Starts the game with Emu.start or Emu.newGame and drives the music prompt, title and continue
 * pages through GameCanvas's frame loop. The last test saves slot 1, clears the player position,
 * storage, labels, missions and skills, then restarts and continues from that slot to check that
 * each comes back. scene reads the private static scene field of GameCanvas, so tests can check
 * which screen is active.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Start, new game, continue, and save and continue, through the real GameCanvas frame loop.
 */
public class StartTest
{
    private static Object scene() throws Exception
    {
        // The target is null because scene is a static field.
        return Emu.get(GameCanvas.class, null, "scene");
    }

    @Test
    public void musicPromptAsksAndNoMovesOnToTheTitle() throws Exception
    {
        Emu.start();
        assertTrue(scene() instanceof MusicPrompt);
        // The prompt starts in state 3; SOFT2 answers no, which sets volume 0 and moves to the
        // world with the title built.
        assertEquals(3, MusicPrompt.state);
        Emu.press(Emu.SOFT2);
        assertEquals(0, GameCanvas.musicVolume);
        assertSame(GameCanvas.world, scene());
        assertNotNull(Emu.get(GameCanvas.class, null, "title"));
    }

    @Test
    public void newGameLoadsTheFirstMapAndThePlayerWalks() throws Exception
    {
        GameWorld w = Emu.newGame(Emu.START);
        // A new game started by Emu.newGame has volume 50 and puts the player at 56,64.
        assertEquals(50, GameCanvas.musicVolume);
        assertEquals(0, GameWorld.mode);
        assertEquals("战士", GameWorld.player.name);
        assertEquals(480, GameWorld.camera.width);
        assertEquals(56, GameWorld.player.x);
        assertEquals(64, GameWorld.player.y);
        Emu.hold(Emu.RIGHT, 10);
        assertTrue(GameWorld.player.x > 56);
        assertEquals(1, w.runState);
    }

    @Test
    public void continueFromAnEmptySlotSaysNoSave() throws Exception
    {
        Emu.start();
        // SOFT1 opens the continue list, and five DOWN presses reach a slot that a fresh run has
        // not saved.
        Emu.press(Emu.SOFT1);
        for (int i = 0; i < 5; i++)
            Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertTrue(Emu.messages().startsWith("没有存档"));
        assertNotNull(Emu.get(GameCanvas.class, null, "title"));
    }

    @Test
    public void savedSlotContinuesAfterARestart() throws Exception
    {
        // Adds an NPC at tile 9,9, an enemy with id 1, and mission 5 with an enemy target, so the
        // save has each kind of record to restore.
        Emu.newGame(Emu.START.replace("setViewToPlayer", "addNpc 9 /actor1.sprite /actor1.png /t/npc.s 9 9 2\n"
                + "addEnemy 1 50 20 20 2 false\naddMission 5 打狼 说明 提示 备注\naddMissionEnemy 5 1 2\nsetViewToPlayer"));
        Emu.hold(Emu.DOWN, 8);
        Enemy p = GameWorld.player;
        int x = p.x, y = p.y;
        // Adding exactly the experience needed raises the player to level 2, which the slot label
        // and the restored level both show.
        p.addExp(p.getExpNeeded());
        Item.resetStorage();
        Item.addGold(77);
        Item.addToBag(Item.create(1));
        // Finds the first chest row whose second column is "6"; that chest is stored unopened with
        // its reward, and it is the bag entry of type 2 found after the restart.
        String[][] chests = Db.loadTable("/gamedb/chest.db").rows;
        int row = 0;
        while (!chests[row][1].equals("6"))
            row++;
        Item chest = new Item();
        chest.loadChest(Integer.parseInt(chests[row][0]));
        Item.addToBag(chest);
        LabelStore.labels[7] = 3;
        int skills = Hud.skillList.length;
        GameWorld.saveRecord(1);
        assertTrue(GameWorld.menuLabels[1].startsWith("战士  等级 2"));
        // After saving, every saved value is changed or cleared, so each assertion after the
        // restart can only pass if the load restored it.
        p.setPosition(100, 100);
        Item.resetStorage();
        LabelStore.labels[7] = 0;
        GameWorld.missions.removeAllElements();
        Hud.skillList = new Skill[0];

        Emu.start();
        Emu.press(Emu.SOFT1);
        // Three DOWN presses after SOFT1 reach slot 1, the one just saved.
        for (int i = 0; i < 3; i++)
            Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        for (int i = 0; i < 100 && GameCanvas.world.runState != 1; i++)
            Emu.frame();
        p = GameWorld.player;
        assertEquals(1, GameCanvas.world.runState);
        assertEquals(1, GameWorld.stage);
        assertEquals("/t/a.map", Emu.get(GameWorld.class, null, "currentMapFile"));
        assertEquals(x, p.x);
        assertEquals(y, p.y);
        assertEquals(2, p.level);
        assertEquals(77, Item.money);
        assertEquals(1, Item.countItems(3, 1));
        Item back = null;
        for (int i = 0; i < Item.bag.length; i++)
            if (Item.bag[i] != null && Item.bag[i].type == 2)
                back = Item.bag[i];
        assertEquals(chest.reward, back.reward);
        assertEquals(3, LabelStore.labels[7]);
        assertEquals(skills, Hud.skillList.length);
        assertEquals("打狼", GameWorld.findMission(5).title);
        assertEquals(1, GameWorld.findMission(5).killTargets[0]);
        // The NPC's x of 152 is 9*16+8, the same tile-to-pixel rule as its tile 9 in addNpc.
        assertEquals(152, GameWorld.findByType(9, GameWorld.npcs).x);
        java.util.Vector enemies = (java.util.Vector)Emu.get(GameWorld.class, null, "enemies");
        assertEquals(1, enemies.size());
        assertEquals(1, ((Enemy)enemies.elementAt(0)).id);
    }
}
