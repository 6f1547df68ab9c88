package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's HUD and menus. The static side holds the draw helpers the world uses for its panels,
 * frames and cursors, the skill table, the values and flags the save keeps, and the option popup
 * of the world map. An instance is the menu GameCanvas keeps in GameCanvas.menu: the game menu
 * (bag, skills, missions, map, save, load, archives) and the shop, warehouse and strengthen
 * screens. GameCanvas calls update() and paint(g) every running frame, open or not; the menu is
 * open while it is in GameCanvas.menus.
 */
public final class Hud
{

    /** Panel colours (fill, border, text) of the menus, the world map's labels and the score box. */
    static final int FILL = 12103246;
    static final int BORDER = 15788455;
    static final int TEXT = 4006668;

    /** Depth of the menus, above the talk box (2300), below the messages (3000). */
    private static final int Z = 2400;

    private static final int UP = 8200;
    private static final int DOWN = 16896;
    private static final int LEFT = 32800;
    private static final int RIGHT = 65664;
    private static final int FIRE = 131136;
    private static final int BACK = 524288;

    private static final int MAIN = 0;
    private static final int BAG = 1;
    private static final int SKILLS = 2;
    private static final int SLOTS = 3;
    private static final int MISSIONS = 4;
    private static final int MAP = 5;
    private static final int SAVE = 6;
    private static final int LOAD = 7;
    private static final int ARCHIVES = 8;
    /**
     * The order of the page numbers matters: every page from SHOP on is a trade screen, drawn as
     * an inset panel over the dimmed world and closed by the back key, with money shown at the
     * foot.
     */
    private static final int SHOP = 9;
    private static final int STORE = 10;
    private static final int STRENGTHEN = 11;

    /** Title of each page, and its line in the main list. */
    private static final String[] TITLES = {"", "背包", "技能", "技能", "任务", "地图", "存档", "读档", "图鉴", "商店", "仓库", "强化"};

    /** Quick slots 0-4 by the key that casts them (GameWorld's slot keys), and slot 5, the finishing skill. */
    private static final String[] SLOT_NAMES = {"键3", "键7", "键9", "键0", "键#", "终结"};

    /**
     * The skill table. Quick slots of type 2 index it (GameWorld.slotIds); it is saved with the
     * game and rebuilt on a continue.
     */
    public static Skill[] skillList = new Skill[0];

    /** Archive rows, six texts each (the title first); saved with the game when set. */
    public static String[][] entries;

    /** The archive row under the archives page's cursor; setArchives moves it. */
    public static int entryIndex;

    /** Saved with the archive rows. */
    public static boolean entryFlag;

    /** Saved with the game. */
    public static boolean hudFlag;

    /** Saved with the game; set again when a map or a record loads. */
    public static boolean hudVisible;

    /** Set by the script toPropMenu: the menu opens on the bag page in the next frame. */
    public static boolean menuOpen;

    /** The player regains HP and MP every 216 ticks while this is set. */
    public static boolean autoRecover = true;

    /** The game menu offers saving while this is set (scripts setIsSave/getIsSave). */
    public static boolean saveEnabled = true;

    /** The game menu offers the archives page while this is set (script 3_openArchives). */
    public static boolean archives;

    /** The archive points scripts add, read and spend; shown on the archives page. */
    public static int archivesPoint;

    /** The game menu offers the map page while this is set (script 3_setDrawMap). */
    public static boolean drawMap;

    /** The open page lets the dimmed world show around it; when false the world is not drawn. */
    public static boolean shown;

    /** Where the world map's cursor goes (the selected place, set by the world). */
    public static int[] cursorPos = new int[2];

    /** Where the world map's cursor is drawn; it glides to cursorPos, starting at the place it opened on. */
    public static int[] mapData = new int[2];

    /**
     * Numbers the pages show, by kind: 1 the player's power (bag page), 4 the dungeon score (the
     * score box counts up to it), 5 the level strengthening reached.
     */
    public static int[] values = new int[6];

    /** The world map's option popup is open. */
    public static boolean ready;

    /** The popup option under the cursor. */
    public static int selected;

    private static int[] optionIds;
    private static short[] optionWidths;
    private static byte[] optionHeights;

    /** Frames of the world map, for the blinking marks. */
    private static int ticks;

    private int page;
    private int cursor;
    private int top;

    /**
     * The skill being put on a slot (SLOTS page): an active skill (level 1) goes on quick slots
     * 0-4, a finisher (level 3) on slot 5; passive skills (level 2) take no slot.
     */
    private int skill;

    /** What the shop sells: 0 chest.db rows, 1 physic.db rows, from shopFirst on. */
    private int shopKind;
    private int shopFirst;
    private Item[] stock;

    /** Gold a strengthen costs per level the item already has. */
    private int cost;

    /** The warehouse page works on the warehouse side (true) or the bag side. */
    private boolean right;

    private Image mapImage;

    /** The page's rows and the text drawn for each (for items, the text right of the name). */
    private final Vector rows = new Vector();
    private final Vector texts = new Vector();

    /**
     * Opens the game menu; "init", the only state the game uses, is its main list.
     */
    public static void show(String state)
    {
        // The state string is not read.
        GameCanvas.menu.open(MAIN);
    }

    /**
     * Tells the pages that a value they show changed (see values).
     */
    public static void update(int what, int value)
    {
        values[what] = value;
    }

    /**
     * The shop: kind 0 sells the chests, kind 1 the physic.db items with ids first to last.
     */
    public static void openShop(int kind, int first, int last)
    {
        Hud m = GameCanvas.menu;
        m.shopKind = kind;
        m.shopFirst = first;
        // first and last are both included: first 3 and last 5 stock three items.
        m.stock = new Item[last - first + 1];
        for (int i = 0; i < m.stock.length; i++)
        {
            m.stock[i] = stockItem(kind, first + i);
        }
        m.open(SHOP);
    }

    /**
     * The warehouse: items move one at a time between the bag and the warehouse.
     */
    public static void openStore()
    {
        // The warehouse always opens on the bag side.
        GameCanvas.menu.right = false;
        GameCanvas.menu.open(STORE);
    }

    /**
     * The smith: strengthening an item costs gold times one more than its level.
     */
    public static void openStrengthen(int gold)
    {
        GameCanvas.menu.cost = gold;
        GameCanvas.menu.open(STRENGTHEN);
    }

    /**
     * The archives page shows archive row n.
     */
    public static void setArchives(int n)
    {
        entryIndex = n;
    }

    /**
     * Builds the skill table of a new game from /gamedb/skill.db: every row whose job (column 1)
     * is GameWorld.mode or -1, with the saved skill fields from column 2 on in the save's order.
     * Passive skills enter the world's table as on a continue.
     */
    public static void loadSkills()
    {
        String[][] table = Db.loadTable("/gamedb/skill.db").rows;
        Vector list = new Vector();
        for (int i = 0; i < table.length; i++)
        {
            String[] r = table[i];
            // Rows for other jobs are skipped; -1 rows belong to every job.
            int job = Integer.parseInt(r[1]);
            if (job == -1 || job == GameWorld.mode)
            {
                Skill m = new Skill();
                m.kind = (byte) Integer.parseInt(r[2]);
                m.type = (byte) Integer.parseInt(r[3]);
                m.cost = (byte) Integer.parseInt(r[4]);
                m.name = r[5];
                m.description = r[6];
                m.values = r[7];
                m.rate = Integer.parseInt(r[8]);
                m.bonus = Integer.parseInt(r[9]);
                m.buffIcon = (byte) Integer.parseInt(r[10]);
                m.iconImage = (byte) Integer.parseInt(r[11]);
                m.iconColumn = (byte) Integer.parseInt(r[12]);
                m.iconRow = (byte) Integer.parseInt(r[13]);
                m.cooldown = Integer.parseInt(r[14]);
                m.maxCooldown = Integer.parseInt(r[15]);
                list.addElement(m);
            }
        }
        skillList = new Skill[list.size()];
        list.copyInto(skillList);
        // The passive list is cleared first, so skills from an earlier game do not stay in it.
        GameWorld.passiveSkills = null;
        for (int i = 0; i < skillList.length; i++)
        {
            GameWorld.addPassiveSkill(skillList[i]);
        }
    }

    // ---- draw helpers used by the world ----

    /**
     * A panel: filled when fill is set, then a border of thick rings in border colour whose
     * corners are cut by corner pixels.
     */
    public static void drawPanel(int x, int y, int w, int h, int fillRgb, int border, byte thick, byte corner, boolean fill, int z)
    {
        if (fill)
        {
            SpriteLoader.drawRect((byte) 1, x, y, w, h, true, 0, fillRgb, z);
        }
        // Ring i is inset i pixels. Each line stops corner pixels short of the ends, which leaves
        // the corners open.
        for (int i = 0; i < thick; i++)
        {
            SpriteLoader.drawRect((byte) 1, x + corner, y + i, w - 2 * corner, 1, true, 0, border, z);
            SpriteLoader.drawRect((byte) 1, x + corner, y + h - 1 - i, w - 2 * corner, 1, true, 0, border, z);
            SpriteLoader.drawRect((byte) 1, x + i, y + corner, 1, h - 2 * corner, true, 0, border, z);
            SpriteLoader.drawRect((byte) 1, x + w - 1 - i, y + corner, 1, h - 2 * corner, true, 0, border, z);
        }
    }

    /**
     * A box framed by border image id (a 3x3 sheet: corners, edges, centre unused), filled with
     * rgb first when fill is set; queued at the HUD's z 2000.
     */
    public static void drawFrame(int id, int x, int y, int w, int h, boolean fill, int rgb)
    {
        if (fill)
        {
            SpriteLoader.drawRect((byte) 1, x, y, w, h, true, 0, rgb, 2000);
        }
        drawBorder(null, SpriteLoader.loadImage(id), x, y, w, h);
    }

    /**
     * The same frame drawn at once on g with an image in hand.
     */
    public static void drawImage(Graphics g, Image image, int x, int y, int w, int h, boolean fill, int rgb)
    {
        if (fill)
        {
            g.setColor(rgb);
            g.fillRect(x, y, w, h);
        }
        drawBorder(g, image, x, y, w, h);
    }

    /**
     * The 3x3 border sheet around (x, y, w, h), edges repeating their cell; queued at z 2000 when
     * g is null.
     */
    private static void drawBorder(Graphics g, Image image, int x, int y, int w, int h)
    {
        // Each cell is a third of the sheet, so a 48x48 sheet has 16x16 cells.
        int c = image.getWidth() / 3;
        int d = image.getHeight() / 3;
        for (int ex = x + c; ex < x + w - c; ex += c)
        {
            // The last edge piece is cut to the room left before the corner. With w 40 and c 16
            // there is one piece, 8 wide.
            int cw = Math.min(c, x + w - c - ex);
            SpriteLoader.region(g, image, ex, y, c, 0, cw, d, 0, 0, 2000);
            SpriteLoader.region(g, image, ex, y + h - d, c, 2 * d, cw, d, 0, 0, 2000);
        }
        for (int ey = y + d; ey < y + h - d; ey += d)
        {
            int ch = Math.min(d, y + h - d - ey);
            SpriteLoader.region(g, image, x, ey, 0, d, c, ch, 0, 0, 2000);
            SpriteLoader.region(g, image, x + w - c, ey, 2 * c, d, c, ch, 0, 0, 2000);
        }
        // The corners are queued after the edges.
        SpriteLoader.region(g, image, x, y, 0, 0, c, d, 0, 0, 2000);
        SpriteLoader.region(g, image, x + w - c, y, 2 * c, 0, c, d, 0, 0, 2000);
        SpriteLoader.region(g, image, x, y + h - d, 0, 2 * d, c, d, 0, 0, 2000);
        SpriteLoader.region(g, image, x + w - c, y + h - d, 2 * c, 2 * d, c, d, 0, 0, 2000);
    }

    /**
     * Text with a one-pixel outline (the world's pickup messages).
     */
    public static void drawText(String s, int x, int y, int outline, int rgb, int anchor, int z)
    {
        SpriteLoader.drawString(s, x - 1, y, anchor, outline, z);
        SpriteLoader.drawString(s, x + 1, y, anchor, outline, z);
        SpriteLoader.drawString(s, x, y - 1, anchor, outline, z);
        SpriteLoader.drawString(s, x, y + 1, anchor, outline, z);
        SpriteLoader.drawString(s, x, y, anchor, rgb, z);
    }

    /**
     * A skill icon: the 16x16 cell (column, row) of image icon.
     */
    public static void drawItemIcon(int icon, int x, int y, int column, int row)
    {
        SpriteLoader.drawRegion(icon, x, y, column * 16, row * 16, 16, 16, 0, 0, 2000);
    }

    /**
     * One line of the buff list: the name of skill nameId (its index in skillList), the amount
     * it adds and the seconds it has left.
     */
    public static void drawBuffInfo(int nameId, int x, int y, int value, int timer)
    {
        // (timer + 19) / 20 rounds up from ticks to seconds: 21 shows 2, 20 shows 1, 0 shows 0.
        drawText(skillList[nameId].name + " +" + value + "  " + (timer + 19) / 20, x, y, 0, 16777215, 0, 2000);
    }

    /**
     * The small blinking arrow over the world map's place text.
     */
    public static void drawIcon(int x, int y, int z)
    {
        // ticks only counts while drawCursor runs each frame, so the arrow blinks, 4 frames shown
        // and 4 hidden, only while the world map is drawn.
        if (ticks / 4 % 2 == 0)
        {
            for (int i = 0; i < 4; i++)
            {
                // The rows are 7, 5, 3 and 1 pixels wide, each starting one pixel further right,
                // which makes a triangle pointing down.
                SpriteLoader.drawRect((byte) 1, x + i, y + i, 7 - 2 * i, 1, true, 0, BORDER, z);
            }
        }
    }

    /**
     * The world map's cursor, gliding to cursorPos, and the option popup while it is open.
     */
    public static void drawCursor()
    {
        ticks++;
        for (int i = 0; i < 2; i++)
        {
            int d = cursorPos[i] - mapData[i];
            // The cursor covers half the gap each frame, rounded away from zero so that a gap of 1
            // still closes. A gap of 9 moves 5, 2, 1 and 1 and is closed after four frames,
            // whichever its sign.
            mapData[i] += d / 2 + d % 2;
        }
        int x = mapData[0];
        // The cursor bobs one pixel, switching every 3 frames.
        int y = mapData[1] + ticks / 3 % 2;
        for (int i = 0; i < 7; i++)
        {
            // The black copy sits one pixel down and right and is queued before the white one at
            // the same z, so it reads as a shadow.
            SpriteLoader.drawRect((byte) 1, x + 1, y + i + 1, i + 1, 1, true, 0, 0, 2120);
            SpriteLoader.drawRect((byte) 1, x, y + i, i + 1, 1, true, 0, 16777215, 2120);
        }
        if (ready)
        {
            int h = 0;
            int w = 0;
            for (int i = 0; i < optionIds.length; i++)
            {
                h += optionHeights[i];
                w = Math.max(w, optionWidths[i]);
            }
            x = mapData[0] + 12;
            // The popup sits 12 pixels right of the cursor and flips to its left when it would
            // leave the screen. It is centred on the cursor's height and clamped to the screen.
            if (x + w > GameCanvas.screenWidth)
            {
                x = mapData[0] - 12 - w;
            }
            y = Math.max(0, Math.min(GameCanvas.screenHeight - h, mapData[1] - h / 2));
            for (int i = 0; i < optionIds.length; i++)
            {
                // The selected option swaps fill and border colours.
                drawPanel(x, y, optionWidths[i], optionHeights[i], i == selected ? BORDER : FILL, i == selected ? FILL : BORDER, (byte) 1, (byte) 1, true, 2130);
                SpriteLoader.drawString(optionText(optionIds[i]), x + optionWidths[i] / 2, y + (optionHeights[i] - GameCanvas.fontHeight) / 2, 2, TEXT, 2131);
                y += optionHeights[i];
            }
        }
    }

    /**
     * Opens the world map's option popup with these option texts and button sizes; null closes it.
     */
    public static void showMenu(int[] ids, short[] widths, byte[] heights)
    {
        optionIds = ids;
        optionWidths = widths;
        optionHeights = heights;
        selected = 0;
        ready = ids != null;
    }

    /**
     * Moves the popup's cursor: up or left to the previous option, down or right to the next.
     */
    public static void updateMenu()
    {
        int n = optionIds.length;
        if (KeyMap.wasPressed(UP | LEFT))
        {
            // Adding n keeps the sum positive before the modulo, so option 0 wraps to n - 1. This
            // needs at least one option, so it is only called while the popup is open.
            selected = (selected + n - 1) % n;
        } else if (KeyMap.wasPressed(DOWN | RIGHT))
        {
            selected = (selected + 1) % n;
        }
    }

    private static String optionText(int id)
    {
        switch (id)
        {
            case 2:
                return "返回";
            case 15:
                return "简单";
            case 16:
                return "普通";
            case 17:
                return "困难";
            case 18:
                return "进入";
            default:
                return "";
        }
    }

    // ---- the menu ----

    /**
     * Opens the menu again on the page it was on.
     */
    public void show()
    {
        GameCanvas.pushMenu(this);
    }

    public void close()
    {
        // The page is kept, so show() reopens where the menu was.
        GameCanvas.menus.removeElement(this);
    }

    private void open(int p)
    {
        page = p;
        cursor = 0;
        top = 0;
        // Only the trade screens let the world show around them.
        shown = p >= SHOP;
        if (p == BAG)
        {
            // Power is recomputed each time the bag opens, so the footer shows the current value.
            update(1, GameWorld.player.getPower());
        } else if (p == ARCHIVES)
        {
            // The archives page reopens on the row it was left on.
            cursor = entryIndex;
        }
        GameCanvas.pushMenu(this);
    }

    /**
     * Keys: up and down move, fire acts on the row, the right soft key goes back; on the
     * warehouse page left and right change sides.
     */
    public void update()
    {
        // update runs every frame even while the menu is closed. That is where the toPropMenu flag
        // is taken and cleared, so it opens the bag once.
        if (!GameCanvas.hasMenu(this))
        {
            if (menuOpen)
            {
                menuOpen = false;
                open(BAG);
            }
            return;
        }
        // Rows are rebuilt before the keys are read, so the cursor and the row act gets refer to
        // the lists as they are this frame.
        fill();
        int n = rows.size();
        // Only one key is handled per frame; the first match in this chain wins.
        if (KeyMap.wasPressed(UP) && cursor > 0)
        {
            cursor--;
        } else if (KeyMap.wasPressed(DOWN) && cursor < n - 1)
        {
            cursor++;
        } else if (page == STORE && KeyMap.wasPressed(LEFT | RIGHT))
        {
            right = !right;
            cursor = 0;
            top = 0;
        } else if (KeyMap.wasPressed(FIRE) && n > 0)
        {
            act(rows.elementAt(cursor));
        } else if (KeyMap.wasPressed(BACK))
        {
            // Back from a slot choice returns to the skill list. It sets the page directly,
            // without open, so the menu is not pushed again.
            if (page == SLOTS)
            {
                page = SKILLS;
                cursor = 0;
            } else if (page == MAIN || page >= SHOP)
            {
                close();
            } else
            {
                open(MAIN);
            }
        }
        if (page == ARCHIVES)
        {
            // The cursor is mirrored into entryIndex so open(ARCHIVES) can restore it.
            entryIndex = cursor;
        }
    }

    private void act(Object row)
    {
        switch (page)
        {
            case MAIN:
                int p = ((Integer) row).intValue();
                // -1 is the main list's back row.
                if (p < 0)
                {
                    close();
                } else
                {
                    open(p);
                }
                break;
            case BAG:
                use((Item) row);
                break;
            case SKILLS:
                skill = ((Integer) row).intValue();
                // Passive skills (type 2) take no slot, so fire on them does nothing.
                if (skillList[skill].type != 2)
                {
                    page = SLOTS;
                    cursor = 0;
                    top = 0;
                }
                break;
            case SLOTS:
                // Slot type 2 makes slotIds hold this skill's index in skillList.
                GameWorld.assignSlot(((Integer) row).intValue(), 2, skill);
                page = SKILLS;
                cursor = 0;
                top = 0;
                break;
            case SAVE:
                // stage is set before saving so the record carries the slot just chosen.
                GameWorld.stage = (byte) ((Integer) row).intValue();
                GameWorld.saveRecord(GameWorld.stage);
                break;
            case LOAD:
                if (GameCanvas.world.loadRecord(((Integer) row).intValue()))
                {
                    // stage changes only when the load succeeds. A failed load leaves the menu
                    // open.
                    GameWorld.stage = (byte) ((Integer) row).intValue();
                    close();
                }
                break;
            case SHOP:
                buy((Item) row);
                break;
            case STORE:
                move((Item) row);
                break;
            case STRENGTHEN:
                strengthen((Item) row);
                break;
        }
    }

    /**
     * Equips equipment in the slot of its kind (weapons 0, the four other kinds 1-4), opens a
     * chest, or uses a potion.
     */
    private static void use(Item it)
    {
        if (it.type == 1)
        {
            // Weapon subtypes 1 and 2 both go to slot 0, and subtypes 3 to 6 go to slots 1 to 4.
            Item.equip(GameWorld.player, Math.max(0, it.subtype - 2), it, indexOf(Item.bag, it));
        } else if (it.type == 2)
        {
            // Room is checked before the chest leaves the bag, so a full bag keeps the chest.
            String full = Item.getFullMessage(it.chestType == 6 ? 3 : 1);
            if (full != null)
            {
                GameCanvas.showMessage(full, 2000, 0);
                return;
            }
            Item.removeFromBag(indexOf(Item.bag, it));
            Item got = it;
            if (it.chestType == 6)
            {
                got = Item.create(it.reward);
            } else
            {
                it.quantity = 1;
                it.openChest();
            }
            Item.addToBag(got);
            GameCanvas.showMessage("获得:" + got.name, 2000, 0);
        } else if (it.type == 3 && it.subtype != 0 && Item.useItem(GameWorld.player, it))
        {
            Item.removeFromBag(indexOf(Item.bag, it));
            GameCanvas.showMessage((it.subtype == 4 ? "获得:" : "恢复:") + it.name, 2000, 0);
        }
    }

    private void buy(Item it)
    {
        String full = Item.getFullMessage(it.type);
        // Too little money takes the place of a full-bag message.
        if (Item.money < it.maxValue)
        {
            full = "金钱不足";
        }
        if (full != null)
        {
            GameCanvas.showMessage(full, 2000, 0);
            return;
        }
        Item.addToBag(it);
        Item.addGold(-it.maxValue);
        GameCanvas.showMessage("获得:" + it.name, 2000, 0);
        // The sold object is now in the bag, so its stock entry is replaced with a fresh one.
        // Without this, the next purchase would add the same object again.
        stock[cursor] = stockItem(shopKind, shopFirst + cursor);
    }

    private static Item stockItem(int kind, int id)
    {
        if (kind == 0)
        {
            Item it = new Item();
            it.loadChest(id);
            return it;
        }
        return Item.create(id);
    }

    /**
     * Moves one of the item to the other side; from a stack a new item of one moves and the
     * stack keeps the rest.
     */
    private void move(Item it)
    {
        // Moving to the bag checks room for the item's type; moving to the warehouse checks kind
        // 5.
        String full = Item.getFullMessage(right ? it.type : 5);
        if (full != null)
        {
            GameCanvas.showMessage(full, 2000, 0);
            return;
        }
        Item one = it.quantity > 1 ? Item.create(it.itemId) : it;
        if (right)
        {
            Item.removeFromWarehouse(indexOf(Item.warehouse, it));
            one.quantity = 1;
            Item.addToBag(one);
        } else
        {
            Item.removeFromBag(indexOf(Item.bag, it));
            one.quantity = 1;
            Item.addToWarehouse(one);
        }
    }

    /**
     * An equipped item is taken off while it changes, so its stats come off and go back on with
     * the new values.
     */
    private void strengthen(Item it)
    {
        // With cost 100, an item at level 2 costs 300.
        int price = cost * (it.upgradeLevel + 1);
        // Nothing is charged when the chance is 0.
        if (it.getUpgradeChance() <= 0)
        {
            return;
        }
        if (Item.money < price)
        {
            GameCanvas.showMessage("金钱不足", 2000, 0);
            return;
        }
        Item.addGold(-price);
        int slot = indexOf(Item.equipped, it);
        if (slot >= 0)
        {
            Item.equip(GameWorld.player, slot, null, 0);
        }
        boolean ok = it.upgrade();
        if (slot >= 0)
        {
            Item.equip(GameWorld.player, slot, it, indexOf(Item.bag, it));
        }
        // values[5] is read after upgrade, so it shows the level just reached.
        GameCanvas.showMessage(ok ? "强化成功 +" + values[5] : "强化失败", 2000, 0);
    }

    /**
     * The match is by identity, not by item id. -1 means the item is not in the list.
     */
    private static int indexOf(Item[] list, Item it)
    {
        for (int i = 0; i < list.length; i++)
        {
            if (list[i] == it)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * The rows of the page as it is now.
     */
    private void fill()
    {
        rows.removeAllElements();
        texts.removeAllElements();
        switch (page)
        {
            case MAIN:
                // -2 marks a page its flag hides; -1 is the back row.
                int[] pages = {BAG, SKILLS, MISSIONS, drawMap ? MAP : -2, saveEnabled ? SAVE : -2, LOAD, archives ? ARCHIVES : -2, -1};
                for (int i = 0; i < pages.length; i++)
                {
                    if (pages[i] != -2)
                    {
                        add(new Integer(pages[i]), pages[i] < 0 ? "返回" : TITLES[pages[i]]);
                    }
                }
                break;
            case BAG:
                addItems(Item.bag);
                break;
            case SKILLS:
                for (int i = 0; i < skillList.length; i++)
                {
                    if (skillList[i] != null)
                    {
                        add(new Integer(i), skillList[i].name);
                    }
                }
                break;
            case SLOTS:
                for (int i = 0; i < SLOT_NAMES.length; i++)
                {
                    // Slot 5 is listed only for finishers (type 3), and slots 0-4 only for other
                    // skills.
                    if ((i == 5) != (skillList[skill].type == 3))
                    {
                        continue;
                    }
                    String name = SLOT_NAMES[i];
                    // A slot shows a skill name only when it holds a skill (type 2).
                    if (GameWorld.slotTypes[i] == 2 && skillList[GameWorld.slotIds[i]] != null)
                    {
                        name += "  " + skillList[GameWorld.slotIds[i]].name;
                    }
                    add(new Integer(i), name);
                }
                break;
            case MISSIONS:
                for (int i = 0; i < GameWorld.missions.size(); i++)
                {
                    Mission m = (Mission) GameWorld.missions.elementAt(i);
                    add(m, m.title);
                }
                break;
            case SAVE:
            case LOAD:
                for (int i = 0; i < GameWorld.menuLabels.length; i++)
                {
                    add(new Integer(i), (i + 1) + "  " + (GameWorld.menuLabels[i] == null ? "" : GameWorld.menuLabels[i]));
                }
                break;
            case ARCHIVES:
                // With no archive rows set, the page is empty.
                for (int i = 0; entries != null && i < entries.length; i++)
                {
                    add(entries[i], entries[i][0]);
                }
                break;
            case SHOP:
                for (int i = 0; i < stock.length; i++)
                {
                    add(stock[i], "金钱 " + stock[i].maxValue);
                }
                break;
            case STORE:
                addItems(right ? Item.warehouse : Item.bag);
                break;
            case STRENGTHEN:
                for (int i = 0; i < Item.equipped.length; i++)
                {
                    if (Item.equipped[i] != null)
                    {
                        add(Item.equipped[i], "");
                    }
                }
                for (int i = 0; i < Item.bag.length; i++)
                {
                    if (Item.bag[i] != null && Item.bag[i].type == 1)
                    {
                        add(Item.bag[i], "");
                    }
                }
                break;
        }
        // An empty list gives -1 from min, which max raises to 0, so the cursor is never negative.
        cursor = Math.max(0, Math.min(cursor, rows.size() - 1));
    }

    /**
     * Every item of the list but the gold stacks (gold shows as money).
     */
    private void addItems(Item[] list)
    {
        for (int i = 0; i < list.length; i++)
        {
            Item it = list[i];
            // Gold stacks (type 3, subtype 5) are left out.
            if (it != null && !(it.type == 3 && it.subtype == 5))
            {
                // A count shows only for stacks of more than one.
                add(it, it.quantity > 1 ? "x" + it.quantity : "");
            }
        }
    }

    private void add(Object row, String text)
    {
        rows.addElement(row);
        texts.addElement(text);
    }

    /**
     * Queues the open page: the game menu over the whole screen, the trade screens as a panel
     * over the dimmed world; the list, then the selected row's text, then money and values.
     */
    public void paint(Graphics g)
    {
        if (!GameCanvas.hasMenu(this))
        {
            return;
        }
        // The rows are rebuilt again so the drawing matches any change act made after update's
        // fill.
        fill();
        int fh = GameCanvas.fontHeight;
        int x = 0;
        int y = 0;
        int w = GameCanvas.screenWidth;
        int h = GameCanvas.screenHeight;
        if (page >= SHOP)
        {
            // Trade screens are inset 10 pixels at the sides and 20 at the top and bottom.
            x = 10;
            y = 20;
            w -= 20;
            h -= 40;
        }
        drawPanel(x, y, w, h, FILL, BORDER, (byte) 2, (byte) 1, true, Z);
        String title = TITLES[page];
        if (page == STORE && right)
        {
            title = "仓库";
        } else if (page == STORE)
        {
            title = "背包";
        } else if (page == ARCHIVES)
        {
            title += "  " + archivesPoint;
        }
        SpriteLoader.drawString(title, x + w / 2, y + 6, 2, TEXT, Z + 1);
        if (page == MAP)
        {
            if (mapImage == null)
            {
                // The 62x52 image is made once and redrawn every frame, centred on the panel. The
                // map page draws no list.
                mapImage = Image.createImage(62, 52);
            }
            GameCanvas.world.drawMiniMap(mapImage.getGraphics());
            SpriteLoader.drawImage(mapImage, w / 2 - 31, h / 2 - 26, 0, 0, Z + 1);
            return;
        }
        int rowH = fh + 4;
        int listY = y + fh + 14;
        int textH = 3 * (fh + 2);
        // Rows are fh + 4 high between the title and the three-line text box. With fh 12, y 0 and
        // h 320, this gives (320 - 14 - 12 - 42 - 26) / 16 = 14 rows.
        int visible = (y + h - 14 - fh - textH - listY) / rowH;
        // The window scrolls just enough to keep the cursor inside it.
        if (cursor < top)
        {
            top = cursor;
        } else if (cursor >= top + visible)
        {
            top = cursor - visible + 1;
        }
        for (int i = top; i < rows.size() && i < top + visible; i++)
        {
            int ry = listY + (i - top) * rowH;
            if (i == cursor)
            {
                SpriteLoader.drawRect((byte) 1, x + 6, ry, w - 12, rowH, true, 0, BORDER, Z + 1);
            }
            Object row = rows.elementAt(i);
            String text = (String) texts.elementAt(i);
            if (row instanceof Item)
            {
                ((Item) row).drawText(x + 10, ry + 2, false, 0, Z + 2);
                SpriteLoader.drawString(text, x + w - 10, ry + 2, 1, TEXT, Z + 2);
            } else
            {
                SpriteLoader.drawString(text, x + 10, ry + 2, 0, TEXT, Z + 2);
            }
        }
        // The text box sits above the footer line.
        int textY = y + h - 10 - fh - textH;
        if (rows.size() > 0)
        {
            String about = about(rows.elementAt(cursor));
            if (about != null)
            {
                Db.drawWrappedText(about, x + 10, textY, w - 20, textH, 0, BORDER, TEXT, Z + 2);
            }
        }
        int footY = y + h - 6 - fh;
        if (page == BAG || page >= SHOP)
        {
            SpriteLoader.drawString("金钱 " + Item.money, x + w - 10, footY, 1, TEXT, Z + 2);
        }
        if (page == BAG)
        {
            SpriteLoader.drawString("战力 " + values[1], x + 10, footY, 0, TEXT, Z + 2);
        }
    }

    /**
     * The text shown under the list for the selected row.
     */
    private String about(Object row)
    {
        if (row instanceof Item)
        {
            Item it = (Item) row;
            // A weapon's tip is the image name of its blade (GameWorld.updateSwordSprite), so
            // weapons (subtypes 1, 2) show their description instead.
            String text = it.type == 1 && it.subtype > 2 ? it.tip : it.desc;
            if (page == STRENGTHEN)
            {
                // The price uses the same formula as strengthen().
                text = "成功率 " + it.getUpgradeChance() + "%  金钱 " + cost * (it.upgradeLevel + 1) + "\n" + text;
            }
            return text;
        }
        if (row instanceof Mission)
        {
            return ((Mission) row).desc;
        }
        if (row instanceof String[])
        {
            String[] r = (String[]) row;
            // Column 0 is the title shown in the list; columns 1-5 are shown under it, one per
            // line.
            return r[1] + "\n" + r[2] + "\n" + r[3] + "\n" + r[4] + "\n" + r[5];
        }
        if (page == SKILLS)
        {
            return skillList[((Integer) row).intValue()].description;
        }
        if (page == SLOTS)
        {
            return skillList[skill].name;
        }
        return null;
    }
}
