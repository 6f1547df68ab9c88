/*
 * Drives the game's menus, shop, warehouse, strengthen screen, save pages, dungeon score box and
 * world map popup with simulated key presses through Emu, then reads the static state of
 * GameWorld, Item, Hud and LabelStore to check the result. Before each test, newGame sets the Hud
 * flags and builds a fresh game from Emu.START. The helpers menu, potion and sword move the cursor
 * to a row or build items from the shipped tables. The warehouse test puts warehouseCount back
 * after forcing it, because that count is static and outlives the test.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The game menu, shop, warehouse and strengthen, driven by keys.
 */
public class MenuTest
{
    /**
     * The player taken from GameWorld after each new game, so tests can set its hp and read its
     * attack, x and weapon sprite.
     */
    private Enemy p;

    @Before
    public void newGame() throws Exception
    {
        // The Hud flags are set before Emu.newGame so the new game is built with them.
        Hud.drawMap = Hud.archives = false;
        Hud.saveEnabled = true;
        Emu.newGame(Emu.START);
        p = GameWorld.player;
    }

    /** Opens the main list and picks its row n (0 bag, 1 skills, 2 missions, 3 save, 4 load). */
    private static void menu(int n) throws Exception
    {
        // The n DOWN presses count rows from the top, so menu(3) presses DOWN three times before
        // FIRE.
        Emu.press(Emu.SOFT2);
        for (int i = 0; i < n; i++)
            Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
    }

    private static Item potion()
    {
        // Takes the first row whose third column is "1" and builds the item from the id in column
        // 0; the loop has no bound, so a table without such a row ends in an
        // ArrayIndexOutOfBoundsException.
        String[][] rows = Db.loadTable("/gamedb/physic.db").rows;
        for (int i = 0; ; i++)
            if (rows[i][2].equals("1"))
                return Item.create(Integer.parseInt(rows[i][0]));
    }

    private static Item sword() throws Exception
    {
        // Loads the first chest row, then sets rollSubtype to 1 and rollColor to 0 before
        // openChest, so every call yields the same kind of sword.
        Item it = new Item();
        it.loadChest(Integer.parseInt(Db.loadTable("/gamedb/chest.db").rows[0][0]));
        Emu.set(Item.class, it, "rollSubtype", new Byte((byte)1));
        Emu.set(Item.class, it, "rollColor", new Byte((byte)0));
        it.openChest();
        return it;
    }

    @Test
    public void aPotionFromTheBagHeals() throws Exception
    {
        Item it = potion();
        Item.addToBag(it);
        // With hp at 1 the gain is visible; the expected hp is capped by max hp, so with max 100
        // and amount 50 it is 51, and with amount 200 it is 100.
        p.hp = 1;
        menu(0);
        // The second FIRE uses the first bag row, which holds the potion; using it removes it, so
        // its count drops to 0.
        Emu.press(Emu.FIRE);
        assertEquals(Math.min(p.getMaxHp(), 1 + it.amount), p.hp);
        assertEquals(0, Item.countItems(3, it.itemId));
        assertEquals("恢复:" + it.name + "|", Emu.messages());
    }

    @Test
    public void aSwordFromTheBagIsEquippedAndDrawn() throws Exception
    {
        Item it = sword();
        Item.addToBag(it);
        int attack = p.attack;
        menu(0);
        Emu.press(Emu.FIRE);
        assertSame(it, Item.equipped[0]);
        assertEquals(0, Item.equipCount);
        assertTrue(p.attack > attack);
        assertEquals(it.tip, p.weaponSprite.imagePath);
        // With the bag full the worn sword has nowhere to go, so the next one is not put on.
        Item next = sword();
        Item.addToBag(next);
        // Every empty slot gets a potion, so the bag has no free row when the worn sword would be
        // swapped out.
        for (int i = 0; i < Item.bag.length; i++)
            if (Item.bag[i] == null)
                Item.bag[i] = potion();
        menu(0);
        Emu.press(Emu.FIRE);
        assertSame(it, Item.equipped[0]);
        assertSame(next, Item.bag[0]);
    }

    @Test
    public void aSkillGoesOnAQuickSlot() throws Exception
    {
        int skill = 0;
        // Finds the first skill of type 1; like potion, this scan has no bound.
        while (Hud.skillList[skill].type != 1)
            skill++;
        menu(1);
        for (int i = 0; i < skill; i++)
            Emu.press(Emu.DOWN);
        // FIRE picks the skill, DOWN moves to the second quick slot and FIRE puts it there, so
        // index 1 gets type 2 and the skill's index as its id.
        Emu.press(Emu.FIRE);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals(2, GameWorld.slotTypes[1]);
        assertEquals(skill, GameWorld.slotIds[1]);
    }

    @Test
    public void theShopSellsForGold() throws Exception
    {
        Item it = potion();
        GameCanvas.openShop(1, it.itemId, it.itemId);
        // Gold one short of maxValue gives the not-enough-money message; one more coin makes the
        // exact price, and the purchase leaves money at 0.
        Item.addGold(it.maxValue - 1);
        Emu.press(Emu.FIRE);
        assertEquals("金钱不足|", Emu.messages());
        Item.addGold(1);
        Emu.press(Emu.FIRE);
        assertEquals(0, Item.money);
        assertEquals(1, Item.countItems(3, it.itemId));
    }

    @Test
    public void theWarehouseKeepsAnItemAndGivesItBack() throws Exception
    {
        Item it = potion();
        Item.addToBag(it);
        // The deposited item lands at index kept in the warehouse list, so after RIGHT moves to
        // that list, kept DOWN presses reach it.
        int kept = Item.warehouseCount;
        GameCanvas.openStore();
        Emu.press(Emu.FIRE);
        assertEquals(0, Item.countItems(3, it.itemId));
        assertEquals(kept + 1, Item.warehouseCount);
        Emu.press(Emu.RIGHT);
        for (int i = 0; i < kept; i++)
            Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals(1, Item.countItems(3, it.itemId));
        assertEquals(kept, Item.warehouseCount);
        // Forcing the count to 21 makes the next deposit fail with the warehouse-full message; the
        // old count is restored with a byte cast because the field is a byte.
        Item.warehouseCount = 21;
        Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        assertEquals("仓库已满|", Emu.messages());
        Item.warehouseCount = (byte)kept;
    }

    @Test
    public void strengtheningRaisesTheLevelForItsPrice() throws Exception
    {
        Item it = sword();
        Item.addToBag(it);
        // 25 gold, and one strengthen leaves 15, so the first level costs 10.
        Item.addGold(25);
        GameCanvas.openStrengthen(10);
        Emu.press(Emu.FIRE);
        assertEquals(1, it.upgradeLevel);
        assertEquals(15, Item.money);
        // At level 15 a further FIRE changes neither the level nor the money.
        it.upgradeLevel = 15;
        Emu.press(Emu.FIRE);
        assertEquals(15, it.upgradeLevel);
        assertEquals(15, Item.money);
    }

    @Test
    public void theSavePageSavesASlotAndTheLoadPageRestoresIt() throws Exception
    {
        // DOWN picks save slot 1; saving closes the menu and writes that slot's label, which
        // starts with the player's name.
        menu(3);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertFalse(GameCanvas.hasMenu(GameCanvas.menu));
        assertTrue(GameWorld.menuLabels[1].startsWith("战士"));
        int x = p.x;
        // Walking down moves the player, so the later load must restore x and bring y back to the
        // start value 64.
        Emu.hold(Emu.DOWN, 5);
        menu(4);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        // Runs up to 100 frames until the world's runState is 1 again after the load.
        for (int i = 0; i < 100 && GameCanvas.world.runState != 1; i++)
            Emu.frame();
        assertEquals(x, GameWorld.player.x);
        assertEquals(64, GameWorld.player.y);
    }

    @Test
    public void aDungeonEndsWithItsScoreBoxAndReward() throws Exception
    {
        // The script enters the dungeon of the first copy.db row and sets label 23 only after the
        // dungeon view returns, so the label shows when the script resumes.
        LabelStore.labels[23] = 0;
        Emu.run("main:\n3_initCopyDate " + Db.loadTable("/gamedb/copy.db").rows[0][0] + "\n3_toCopyView\nsetLabel 23 1\n");
        Emu.frame();
        DialogBox box = GameCanvas.world.scoreBox;
        // Frames run until the score box waits for input; the first FIRE moves it to state 1, pays
        // gold and puts its item in the bag.
        for (int i = 0; i < 200 && !box.pending; i++)
            Emu.frame();
        Emu.press(Emu.FIRE);
        assertEquals(1, box.state);
        assertTrue(Item.money > 0);
        assertTrue(java.util.Arrays.asList(Item.bag).contains(box.item));
        // Label 23 is still 0 while the box waits again; only the second FIRE closes the box and
        // lets the script set it.
        for (int i = 0; i < 100 && !box.pending; i++)
            Emu.frame();
        assertEquals(0, LabelStore.labels[23]);
        Emu.press(Emu.FIRE);
        Emu.frame();
        assertNull(GameCanvas.world.scoreBox);
        assertEquals(1, LabelStore.labels[23]);
    }

    @Test
    public void theWorldMapPopupChoosesAPlaceAndItsDifficulty() throws Exception
    {
        // The popup script sets label 24 and closes the map only when the chosen difficulty is 1.
        Emu.file("/t/wm.s", "init:\nend\nmain:\nif 3_getHardSelect == 1 goto ok\nend\nok:\nsetLabel 24 1\n3_closeWorldMap\n");
        LabelStore.labels[24] = 0;
        Emu.run("main:\n3_setWorldSelect 1\n3_toWorldMap /t/wm.s\n");
        Emu.frame();
        // The first FIRE picks place 1 and raises Hud.ready; DOWN and FIRE then choose difficulty
        // 1, and the next frame runs the script, which closes the popup.
        Emu.press(Emu.FIRE);
        assertTrue(Hud.ready);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.frame();
        assertFalse(Hud.ready);
        assertEquals(1, LabelStore.labels[24]);
    }
}
