package unnamed;

import java.io.IOException;

/**
 * A dungeon run's score box, held in GameWorld.scoreBox from the script 3_initCopyDate to the end of
 * the run. During the run it holds the inputs of the rating: kills, best combo, hits taken and
 * combo points, and the combo grade the world's combo panel shows. After 3_toCopyView it draws
 * the rating counting up and the grade reached; the first confirm (GameWorld.updateGame) rolls
 * the reward, which the box then shows row by row; the second confirm closes it.
 */
public final class DialogBox
{

    /**
     * Indexed by index, 0 to 4, the same order as the actions of the grade effect.
     */
    private static final String[] GRADES = {"菜鸟", "老鸟", "精英", "至尊", "神将"};

    /** Depth of the box: above the black bars (2200), below the talk box (2300). */
    private static final int Z = 2250;

    /** The combo count at the last 10-hit mark; each 10 more hits restart the grade countdown. */
    public static int lastComboMark;

    /** The world the box belongs to; the second confirm takes the box out of it. */
    public GameWorld owner;

    /** The rating is showing (set by 3_toCopyView). */
    public boolean active;

    /** The box takes the confirm key. */
    public boolean open;

    /** The box waits for the next confirm. */
    public boolean pending;

    /** 0 while the rating shows, 1 once the reward is rolled. */
    public byte state;

    /** The grade reached, 0 (菜鸟) to 4 (神将): picks the reward list and the missions finished. */
    public byte index;

    /** Reward rows (gold, score, item): frames shown, frame each starts at, frames it slides in. */
    public int[] values;
    public int[] offsets;
    public int[] weights;

    /** Player levels the full reward is meant for; above maxLevel it shrinks. */
    public int minLevel;
    public int maxLevel;

    /** Base of the gold and score reward. */
    public int base;
    public int gold;
    public int score;

    /** Missions of this slot finish with the run. */
    public int slot;

    /** Per grade, a comma list of chest ids the reward is rolled from. */
    public String[] lines;

    /** Per grade, the rating it needs, rising. */
    public String[] thresholds;

    /** The reward chest, and the same once the box shows it. */
    public Item item;
    public Item item2;

    /** The grade sprite while it shows. */
    public Sprite target;

    /** Rating inputs: kills, best combo, hits taken, combo points; the rating and its factors. */
    public int baseValue;
    public int bestCombo;
    public int hitsTaken;
    public int points;
    public int total;
    public int factorA;
    public int factorB;
    public int factorC;

    /** The rating's grade effect (/ui/pjtx.sprite), one action per grade. */
    public Sprite sprite;

    /** Frames the combo grade holds; the grade is 10, 12 or 15 (tenths of points per hit). */
    public int countdown;
    public int grade = 10;

    /** Summons of this dungeon have type 127 plus this. */
    public int stageNumber;

    /** The difficulty the dungeon was entered on (the world map's hardSelect). */
    public int choice;

    private int shownTotal;
    private int timer;
    private int lastCombo;

    /**
     * A box to be filled by load (restoring a saved run).
     */
    public DialogBox(GameWorld world)
    {
        owner = world;
        // The combo mark is static, so every new box resets it.
        lastComboMark = 0;
    }

    /**
     * The box of dungeon id, from its row in /gamedb/copy.db.
     */
    public DialogBox(GameWorld world, int id)
    {
        this(world);
        // The dungeon id must be in the table; a missing row leaves r null and the reads below
        // throw. Columns 10 and 11 are '|' lists with one entry per grade.
        String[] r = Db.getRow(Db.loadTable("/gamedb/copy.db"), "" + id);
        choice = Integer.parseInt(r[1]);
        stageNumber = Integer.parseInt(r[2]);
        minLevel = Integer.parseInt(r[3]);
        maxLevel = Integer.parseInt(r[4]);
        base = Integer.parseInt(r[5]);
        slot = Integer.parseInt(r[6]);
        factorA = Integer.parseInt(r[7]);
        factorB = Integer.parseInt(r[8]);
        factorC = Integer.parseInt(r[9]);
        thresholds = Db.split(r[10], '|');
        lines = Db.split(r[11], '|');
    }

    /**
     * Reads what GameWorld's save writes for the box, in the same order.
     */
    public void load(DataStream in)
    {
        try
        {
            minLevel = in.readInt();
            maxLevel = in.readInt();
            base = in.readInt();
            // Several values are stored as bytes, so choice, stageNumber and grade must stay
            // within -128 to 127. The grades 10, 12 and 15 fit.
            choice = in.readByte();
            factorA = in.readInt();
            factorB = in.readInt();
            factorC = in.readInt();
            slot = in.readInt();
            stageNumber = in.readByte();
            index = in.readByte();
            state = in.readByte();
            grade = in.readByte();
            lines = new String[in.readInt()];
            for (int i = 0; i < lines.length; i++)
            {
                lines[i] = in.readString();
            }
            thresholds = new String[in.readInt()];
            for (int i = 0; i < thresholds.length; i++)
            {
                thresholds[i] = in.readString();
            }
        } catch (IOException e)
        {
            // After a failed read, fields read before the failure keep their new values and the
            // rest keep the values from the constructor.
            e.printStackTrace();
        }
    }

    /**
     * Called every frame the world draws: counts the combo points, and while the rating is
     * active draws the box at (x, y).
     */
    public void draw(int x, int y)
    {
        // Combo points are counted even while the rating is hidden. Each new hit adds grade
        // points: at grade 12 a combo going from 5 to 8 adds 36. When the combo drops to 0,
        // lastCombo follows and no points are taken off.
        if (Enemy.comboCount > lastCombo)
        {
            points += (Enemy.comboCount - lastCombo) * grade;
        }
        lastCombo = Enemy.comboCount;
        if (!active)
        {
            return;
        }
        int w = GameCanvas.screenWidth - 2 * x;
        int rowH = GameCanvas.fontHeight + 4;
        // Six rows: the title, three inputs, the rating and the grade.
        Hud.drawPanel(x, y, w, 6 * rowH + 16, Hud.FILL, Hud.BORDER, (byte) 2, (byte) 1, true, Z);
        SpriteLoader.drawString("评价", x + w / 2, y + 6, 2, Hud.TEXT, Z + 1);
        if (state == 0)
        {
            drawRating(x, y + 8 + rowH, w, rowH);
        } else
        {
            drawReward(x, y + 8 + rowH, w, rowH);
        }
    }

    /**
     * The three rating inputs, the rating counting up to Hud.values[4], then the grade; the box
     * opens for the first confirm 20 frames after the count ends.
     */
    private void drawRating(int x, int y, int w, int rowH)
    {
        String[] names = {"杀敌", "连击", "受伤"};
        // Hits taken are shown negative.
        int[] parts = {baseValue, bestCombo, -hitsTaken};
        for (int i = 0; i < 3; i++)
        {
            SpriteLoader.drawString(names[i], x + 16, y + i * rowH, 0, Hud.TEXT, Z + 1);
            SpriteLoader.drawString("" + parts[i], x + w - 16, y + i * rowH, 1, Hud.TEXT, Z + 1);
        }
        int goal = Hud.values[4];
        if (shownTotal < goal)
        {
            // The step is a twentieth of the goal, at least 1. A goal of 250 rises by 12 and
            // arrives in 21 frames; a goal of 7 rises by 1 per frame. A goal of 0 shows the grade
            // at once.
            shownTotal = Math.min(goal, shownTotal + Math.max(1, goal / 20));
        }
        SpriteLoader.drawString("" + shownTotal, x + w / 2, y + 3 * rowH, 2, Hud.TEXT, Z + 1);
        if (shownTotal >= goal)
        {
            if (target == null)
            {
                // The grade effect is started only once, on the first frame the count is complete.
                target = sprite;
                target.playAction(index);
            }
            SpriteLoader.drawString(GRADES[index], x + w / 2, y + 4 * rowH, 2, Hud.TEXT, Z + 1);
            target.draw(x + w / 2, y + 4 * rowH, Z + 2);
            target.nextFrame();
            // The timer runs only after the count ends. open stays set, so this raises pending
            // only once.
            if (++timer > 20 && !open)
            {
                open = true;
                pending = true;
            }
        }
    }

    /**
     * The reward rows slide in one after the other; when all stand the box waits for the second
     * confirm.
     */
    private void drawReward(int x, int y, int w, int rowH)
    {
        String[] rows = {"金钱 +" + gold, "积分 +" + score, item == null ? "" : "获得:" + item.name};
        boolean done = true;
        for (int i = 0; i < 3; i++)
        {
            // values, offsets and weights must each hold three entries before state becomes 1.
            values[i]++;
            // Frames the row still has to slide. With offset 10 and weight 5, the row appears at
            // frame 10 sixty pixels right (5 * 12) and stands at frame 15.
            int left = offsets[i] + weights[i] - values[i];
            if (left > 0)
            {
                done = false;
            }
            if (values[i] >= offsets[i])
            {
                SpriteLoader.drawString(rows[i], x + 16 + Math.max(0, left) * 12, y + i * rowH, 0, Hud.TEXT, Z + 1);
            }
        }
        if (done)
        {
            // Once all rows stand, pending is raised again on every drawn frame.
            item2 = item;
            pending = true;
        }
        if (item2 != null)
        {
            item2.draw(x + w - 24, y + 3 * rowH, Z + 2);
        }
    }
}
