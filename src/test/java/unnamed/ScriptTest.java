/*
 * Runs small script texts as the game does, through an NPC's touch label or Emu.run, and checks
 * what they change: the player's position, LabelStore labels, the NPC's dialog and facing, and the
 * camera. Each test builds its game with Emu.newGame and clears the labels it checks before the
 * script runs.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Scripts run through GameWorld, LabelStore and RouteSprite as the game runs them.
 */
public class ScriptTest
{
    @Test
    public void talkingToAnNpcRunsItsTouchLabelAndWaitsForConfirm() throws Exception
    {
        // The touch label turns the NPC, opens a dialog, and sets label 20 only when getId is 9,
        // the id given in addNpc.
        Emu.file("/t/npc.s", "touch:\nfaceToPlayer\nsay \"你好\"\nif getId == 9 goto ok\nend\nok:\nsetLabel 20 1\n");
        Emu.newGame(Emu.START.replace("setViewToPlayer",
                "addNpc 9 /actor1.sprite /actor1.png /t/npc.s 5 3 2\nsetViewToPlayer"));
        LabelStore.labels[20] = 0;
        RouteSprite npc = (RouteSprite)GameWorld.findByType(9, GameWorld.npcs);
        // Steps right one frame at a time, at most 20, until touching the NPC gives it a script
        // handler.
        for (int i = 0; i < 20 && npc.scriptHandler == null; i++)
            Emu.hold(Emu.RIGHT, 1);
        Emu.frames(5);
        assertEquals(1, npc.direction);
        // Dialog mode 1 holds the script, so label 20 stays 0 until FIRE closes the dialog and the
        // next frame runs the rest.
        assertEquals(1, npc.scriptHandler.dialog.mode);
        assertEquals("你好", npc.scriptHandler.dialog.text);
        assertEquals(0, LabelStore.labels[20]);
        Emu.press(Emu.FIRE);
        Emu.frame();
        assertEquals(0, npc.scriptHandler.dialog.mode);
        assertEquals(1, LabelStore.labels[20]);
        int x = GameWorld.player.x;
        Emu.hold(Emu.LEFT, 5);
        assertTrue(GameWorld.player.x < x);
    }

    @Test
    public void argumentsAreReadLastWrittenFirst() throws Exception
    {
        Emu.newGame(Emu.START);
        Emu.run("main:\nsetPlayerTo 5 6 true\nsetLabel 4 7\n");
        Emu.frame();
        // Tile 5,6 becomes pixel 88,112, which matches 5*16+8 and 6*16+16.
        assertEquals(88, GameWorld.player.x);
        assertEquals(112, GameWorld.player.y);
        assertEquals(7, LabelStore.labels[4]);
    }

    @Test
    public void aResultSteersTheBranch() throws Exception
    {
        Emu.newGame(Emu.START);
        LabelStore.labels[9] = 0;
        // Label 5 is 7, so the branch jumps to yes and sets label 6 to 2; label 9 is 0, so the
        // second if falls through and sets label 8 to 1.
        Emu.run("main:\nsetLabel 5 7\nif getLabel 5 == 7 goto yes\nsetLabel 6 1\nend\nyes:\nsetLabel 6 2\n"
                + "if getLabel 9 goto no\nsetLabel 8 1\nno:\n");
        Emu.frame();
        assertEquals(2, LabelStore.labels[6]);
        assertEquals(1, LabelStore.labels[8]);
    }

    @Test
    public void aWaitHoldsTheScriptUntilItsRelease() throws Exception
    {
        Emu.newGame(Emu.START);
        LabelStore.labels[21] = 0;
        DataBuffer d = Emu.run("main:\nsetPlayerTo 25 25 true\nsetViewToPlayer true\nsetLabel 21 1\n");
        Emu.frame();
        // setViewToPlayer true keeps the script waiting: after one frame it has not finished and
        // label 21 is unset, and after 60 more it has.
        assertFalse(d.finished);
        assertEquals(0, LabelStore.labels[21]);
        Emu.frames(60);
        assertEquals(1, LabelStore.labels[21]);
        assertEquals(480 - Emu.W, GameWorld.camera.getViewX());
    }
}
