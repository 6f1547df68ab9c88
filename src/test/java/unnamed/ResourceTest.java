/*
 * Checks ResourceArchive against the files under src/main/res, Sprite action timing, and MapLayer
 * parsing of a small map text, then walks a player on a generated map with walls and an area
 * script. The helper onDisk reads a file straight from the source tree, so each archive entry can
 * be compared byte for byte with its source.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/**
 * The packed archive, sprites and maps, and walking on a map.
 */
public class ResourceTest
{
    private static byte[] onDisk(String path) throws Exception
    {
        File f = new File("src/main/res" + path);
        // The file length is cast to int and readFully fills the whole array, so a short file read
        // throws instead of returning partial data.
        byte[] b = new byte[(int)f.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(f));
        in.readFully(b);
        in.close();
        return b;
    }

    @Test
    public void entriesReadBackFromThePackedArchiveInAnyOrder() throws Exception
    {
        ResourceArchive a = ResourceArchive.open("/res.pak");
        // digits.png is read both before and after actor1.sprite, so an entry that comes earlier
        // in the archive is also read after a later one.
        String[] names = {"/ui/digits.png", "/actor1.sprite", "/ui/digits.png"};
        for (int i = 0; i < names.length; i++)
            assertArrayEquals(names[i], onDisk(names[i]), a.readEntry(names[i]));
        // The upper-case name returns the same bytes, so entry lookup ignores case; an unknown
        // name returns null.
        assertArrayEquals(onDisk("/actor1.sprite"), a.readEntry("/ACTOR1.SPRITE"));
        assertNull(a.readEntry("/no/such.file"));
        a.close();
        // A stream that reads and skips at most 64 bytes a call.
        a = ResourceArchive.open("/res.pak");
        InputStream in = (InputStream)Emu.get(ResourceArchive.class, a, "stream");
        Emu.set(ResourceArchive.class, a, "stream", new FilterInputStream(in)
        {
            public int read(byte[] b, int off, int len) throws IOException
            {
                return super.read(b, off, Math.min(len, 64));
            }

            public long skip(long n) throws IOException
            {
                return super.skip(Math.min(n, 64));
            }
        });
        assertArrayEquals(onDisk("/actor1.sprite"), a.readEntry("/actor1.sprite"));
        a.close();
    }

    @Test
    public void anActionEndsOnItsLastTickAndStartsOver() throws Exception
    {
        // Action 1 lists frame 0 and frame 1 with the counts 2 and 3, five ticks in all;
        // playAction starts on the first tick, so four nextFrame calls reach the last tick on
        // frame 1.
        Sprite s = new Sprite(("frame\npart 0 0 8 8 -4 -8\nframe\npart 0 0 8 8 -4 -8\n"
                + "action 0\naction 0:2 1:3\n").getBytes("UTF-8"));
        s.playAction(1);
        for (int i = 0; i < 4; i++)
        {
            assertFalse(s.isAtEnd());
            s.nextFrame();
        }
        assertTrue(s.isAtEnd());
        assertEquals(1, s.getFrame());
        // One more tick wraps the action back to frame 0 and marks the end of a cycle.
        s.nextFrame();
        assertTrue(s.isCycleEnd());
        assertEquals(0, s.getFrame());
        // With actionBack set, running past the end returns the sprite to action 0.
        s.actionBack = true;
        for (int i = 0; i < 5; i++)
            s.nextFrame();
        assertEquals(0, s.getAction());
    }

    @Test
    public void aMapFileGivesItsTilesByLayerAndItsAreas() throws Exception
    {
        // A 3 by 2 map whose size becomes 48 by 32 pixels, so each tile is 16 pixels; the blanks
        // in the second layer give null tiles, and the area names column 2, row 1 and a script.
        Emu.file("/t/m.map", "# two layers\nsize 3 2\nimage /map/tiles.png\ntile . 0 pass\ntile W 1 block\n"
                + "layer\n...\n.W.\nlayer\nW  \n   \narea 2 1 /t/x.s\n");
        MapLayer m = new MapLayer();
        m.load("/t/m.map");
        for (int i = 0; i < 4; i++)
            m.setStep(i);
        assertEquals(48, m.width);
        assertEquals(32, m.height);
        assertEquals(2, m.getLayerCount());
        assertTrue(m.getTile(0, 0, 0).isPassable());
        assertFalse(m.getTile(1, 0, 0).isPassable());
        assertFalse(m.getTile(0, 1, 1).isPassable());
        assertNull(m.getTile(1, 1, 1));
        assertEquals(1, m.getAreas().length);
        assertEquals(2, m.getAreas()[0].column);
        assertEquals(1, m.getAreas()[0].row);
        assertEquals("/t/x.s", m.getAreas()[0].script);
    }

    @Test
    public void wallsBlockTheWalkAndAnAreaRunsItsScript() throws Exception
    {
        Emu.file("/t/area.s", "main:\nsetLabel 22 1\n");
        // A 30 by 30 generated map with an area at column 6, row 3; walking left stops at a wall
        // between x 16 and 40, and five more frames leave x unchanged.
        Emu.file("/t/w.map", Emu.map(30, 30, "area 6 3 /t/area.s\n"));
        Emu.newGame(Emu.START.replace("/t/a.map", "/t/w.map"));
        LabelStore.labels[22] = 0;
        Emu.hold(Emu.LEFT, 20);
        int x = GameWorld.player.x;
        assertTrue(x >= 16 && x < 40);
        Emu.hold(Emu.LEFT, 5);
        assertEquals(x, GameWorld.player.x);
        // Walking right to the area runs its script, which sets label 22, and the player stays
        // left of x 96.
        Emu.hold(Emu.RIGHT, 30);
        Emu.frames(2);
        assertTrue(GameWorld.player.x < 96);
        assertEquals(1, LabelStore.labels[22]);
    }
}
