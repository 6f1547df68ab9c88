package unnamed;

/**
 * The name under which the enemy AI and the combo box reach Db's random and number helpers;
 * each method hands on to Db.
 */
public final class MathUtil
{
    public static int randomInt(int n)
    {
        return Db.randomInt(n);
    }

    public static int randomBetween(int low, int high)
    {
        return Db.randomBetween(low, high);
    }

    public static void drawNumber(int image, String digits, int x, int y, int cellWidth, int cellHeight, int z, int gap, int anchor)
    {
        Db.drawNumber(image, digits, x, y, cellWidth, cellHeight, z, gap, anchor);
    }
}
