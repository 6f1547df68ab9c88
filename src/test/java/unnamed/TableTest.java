/*
 * Checks Db's table loader and random helpers, builds an item, chest or enemy from each row of the
 * shipped physic, chest and enemy tables, and checks that a save leaves slot labels that were null
 * or empty as they were. The tests share static state through Emu.newGame and GameWorld.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The tables, the random rolls and the slot labels of a save.
 */
public class TableTest
{
    @Test
    public void columnsAreTypedByTheHeaderAndRowsKeepTheirExtraCells() throws Exception
    {
        // The header names each column with its type; the comment line and the blank line are
        // skipped, and the CRLF line end is also read. The first row's fifth cell has no column,
        // yet getRow still returns it.
        Emu.file("/t/types.db", "# comment\nid:short\tn:byte\tv:int\tname:str\r\n\n7\t-2\t70000\t甲\textra\r\n9\t3\t1\t乙\n");
        Table t = Db.loadTable("/t/types.db");
        assertArrayEquals(new short[] {7, 9}, (short[])t.get(0));
        assertArrayEquals(new byte[] {-2, 3}, (byte[])t.get(1));
        assertArrayEquals(new int[] {70000, 1}, (int[])t.get(2));
        assertArrayEquals(new String[] {"甲", "乙"}, (String[])t.get(3));
        // getRow finds a row by its first cell as text; an unknown key gives null.
        assertArrayEquals(new String[] {"7", "-2", "70000", "甲", "extra"}, Db.getRow(t, "7"));
        assertNull(Db.getRow(t, "8"));
        // Item casts the key columns of the shipped tables: int for proName.db, short for attributePoint.db.
        Item.loadProNames();
        Item.loadAttributePoints();
    }

    @Test
    public void randomIntExcludesItsBoundAndRandomBetweenIncludesBothEnds()
    {
        // Four flags cover 0 to 3; randomInt(3) gives 0 to 2 and randomBetween(1, 3) gives 1 to 3,
        // so 2000 draws are expected to reach both 0 and 3.
        boolean[] seen = new boolean[4];
        for (int i = 0; i < 2000; i++)
        {
            int a = Db.randomInt(3);
            int b = Db.randomBetween(1, 3);
            assertTrue(a >= 0 && a < 3);
            assertTrue(b >= 1 && b <= 3);
            seen[a] = true;
            seen[b] = true;
        }
        assertTrue(seen[0] && seen[3]);
        // A bound of 0 or less gives 0, and equal ends give that value.
        assertEquals(0, Db.randomInt(0));
        assertEquals(0, Db.randomInt(-5));
        assertEquals(4, Db.randomBetween(4, 4));
    }

    @Test
    public void everyShippedItemChestAndEnemyRowLoads() throws Exception
    {
        Emu.newGame(Emu.START);
        String[][] rows = Db.loadTable("/gamedb/physic.db").rows;
        for (int i = 0; i < rows.length; i++)
        {
            Item it = Item.create(Integer.parseInt(rows[i][0]));
            assertEquals(rows[i][1], it.name);
            assertEquals(Integer.parseInt(rows[i][4]), it.maxValue);
        }
        rows = Db.loadTable("/gamedb/chest.db").rows;
        for (int i = 0; i < rows.length; i++)
        {
            Item it = new Item();
            it.loadChest(Integer.parseInt(rows[i][0]));
            // Chests of type 6 stay closed and must name a reward that loads a row; the others
            // open into a type 1 item with power above 0.
            if (it.chestType != 6 && !it.opened)
                it.openChest();
            assertNotNull(rows[i][0], it.name);
            assertTrue(rows[i][0], it.chestType == 6 ? Item.loadRow(it.reward) != null : it.type == 1 && it.power > 0);
        }
        rows = Db.loadTable("/gamedb/enemy.db").rows;
        for (int i = 0; i < rows.length; i++)
        {
            Enemy e = new Enemy(GameCanvas.world);
            e.setId(Integer.parseInt(rows[i][0]));
            assertEquals(rows[i][2], e.name);
            assertTrue(e.hp > 0 && e.sprite != null);
        }
    }

    @Test
    public void aSaveKeepsTheSlotLabelsThatAreUnset() throws Exception
    {
        Emu.newGame(Emu.START);
        // Slot 0 is null and slot 3 empty at save time; after the labels are overwritten with "x",
        // loadStrings puts back null, the saved text and the empty string.
        GameWorld.menuLabels[0] = null;
        GameWorld.menuLabels[3] = "";
        GameCanvas.recordText = null;
        Settings.header = null;
        GameWorld.saveRecord(2);
        String saved = GameWorld.menuLabels[2];
        GameWorld.menuLabels[0] = GameWorld.menuLabels[2] = GameWorld.menuLabels[3] = "x";
        GameWorld.loadStrings();
        assertNull(GameWorld.menuLabels[0]);
        assertEquals(saved, GameWorld.menuLabels[2]);
        assertEquals("", GameWorld.menuLabels[3]);
        // Loading the slot succeeds, and Settings.header is still null after the world is running
        // again.
        assertTrue(GameCanvas.world.loadRecord(2));
        for (int i = 0; i < 100 && GameCanvas.world.runState != 1; i++)
            Emu.frame();
        assertEquals(1, GameCanvas.world.runState);
        assertNull(Settings.header);
    }
}
