package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Static helpers for the game tables, random rolls, overlap tests and text/number drawing.
 *
 * <p>Table file format ({@code /gamedb/*.db}): UTF-8 text, one line per row ('\r' is ignored),
 * cells separated by TAB. Blank lines and lines starting with '#' are skipped. The first other
 * line is the header: one {@code name:type} cell per column, type {@code int}, {@code short},
 * {@code byte} or {@code str}. Column 0 is the key. A row may have more cells than the header
 * (trailing lists); those cells are only reached through {@link #getRow}.
 * <pre>
 * # consumables (cells are TAB-separated)
 * id:int	name:str	price:int
 * 1	小还丹	20
 * </pre>
 */
public final class Db
{

    /** MP is checked and charged for skills only while this is set. */
    public static boolean ready = true;

    /** Damage to the player is applied only while this is set. */
    public static boolean damageEnabled = true;

    private static final Random random = new Random();

    /** Parsed tables by path, dropped by clearCache. */
    private static final Hashtable tables = new Hashtable();

    private Db()
    {
    }

    /**
     * The table at path, parsed on first use; null when the file is missing.
     */
    public static Table loadTable(String path)
    {
        // A hit returns the same Table object to every caller until clearCache empties the map;
        // after that the file is read and parsed again.
        Table table = (Table)tables.get(path);
        if (table != null)
            return table;
        byte[] data = SpriteLoader.readBytes(path);
        if (data == null)
            return null;
        String[] lines = lines(data);
        String[] header = null;
        Vector rows = new Vector();
        for (int i = 0; i < lines.length; i++)
        {
            // The '#' test runs on the untrimmed line, so a '#' after leading spaces starts an
            // ordinary row.
            if (lines[i].trim().length() == 0 || lines[i].startsWith("#"))
                continue;
            String[] cells = split(lines[i], '\t');
            for (int j = 0; j < cells.length; j++)
                cells[j] = cells[j].trim();
            // The first line that is neither blank nor a '#' line becomes the header. A file with
            // no such line leaves header null, so header.length below throws.
            if (header == null)
                header = cells;
            else
                rows.addElement(cells);
        }
        String[][] cells = new String[rows.size()][];
        rows.copyInto(cells);
        Object[] columns = new Object[header.length];
        for (int c = 0; c < header.length; c++)
        {
            // Without a ':' indexOf gives -1 and the whole cell is the type. Any type other than
            // int, short or byte, unknown ones included, gives a string column.
            String type = header[c].substring(header[c].indexOf(':') + 1);
            int n = cells.length;
            if (type.equals("int"))
            {
                int[] col = new int[n];
                for (int r = 0; r < n; r++)
                    col[r] = Integer.parseInt(cell(cells[r], c));
                columns[c] = col;
            } else
            if (type.equals("short"))
            {
                short[] col = new short[n];
                for (int r = 0; r < n; r++)
                    col[r] = Short.parseShort(cell(cells[r], c));
                columns[c] = col;
            } else
            if (type.equals("byte"))
            {
                byte[] col = new byte[n];
                for (int r = 0; r < n; r++)
                    col[r] = Byte.parseByte(cell(cells[r], c));
                columns[c] = col;
            } else
            {
                String[] col = new String[n];
                for (int r = 0; r < n; r++)
                    col[r] = cell(cells[r], c);
                columns[c] = col;
            }
        }
        table = new Table(cells, columns);
        // The table is cached only after every column has parsed, so a load that throws caches
        // nothing and the next call tries again.
        tables.put(path, table);
        return table;
    }

    private static String cell(String[] row, int column)
    {
        return column < row.length ? row[column] : "";
    }

    /**
     * The row whose key (column 0) equals key, every cell as a string; null when there is none.
     */
    public static String[] getRow(Table table, String key)
    {
        // Linear scan; with a duplicate key the first row wins. Keys compare as exact strings of
        // the trimmed cells, so "01" does not find "1".
        for (int i = 0; i < table.rows.length; i++)
            if (table.rows[i][0].equals(key))
                return table.rows[i];
        return null;
    }

    /**
     * Splits s at every sep; n separators give n + 1 parts, so "" gives one empty part.
     */
    public static String[] split(String s, char sep)
    {
        Vector parts = new Vector();
        int start = 0;
        int at;
        while ((at = s.indexOf(sep, start)) >= 0)
        {
            // Empty parts are kept: "a\t\tb" gives "a", "", "b".
            parts.addElement(s.substring(start, at));
            start = at + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * The lines of a UTF-8 text file, without '\r'.
     */
    static String[] lines(byte[] data)
    {
        String text;
        try
        {
            text = new String(data, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            text = new String(data);
        }
        String[] lines = split(text, '\n');
        for (int i = 0; i < lines.length; i++)
            if (lines[i].endsWith("\r"))
                lines[i] = lines[i].substring(0, lines[i].length() - 1);
        return lines;
    }

    /**
     * A random value from 0 to n - 1; 0 when n is 0 or less.
     */
    public static int randomInt(int n)
    {
        // Random.nextInt needs a positive bound, hence the guard.
        return n <= 0 ? 0 : random.nextInt(n);
    }

    /**
     * A random value from low to high, both included.
     */
    public static int randomBetween(int low, int high)
    {
        // randomBetween(-24, 24) calls randomInt(49), which gives -24 to 24. When high < low the
        // result is always low.
        return low + randomInt(high - low + 1);
    }

    /**
     * Whether two rectangles (x, y, width, height) overlap; touching edges do not.
     */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        // The comparisons are strict, so boxes at x 0, width 10 and x 10 do not overlap. A zero
        // width or height never overlaps anything.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * Whether collision box boxA of sprite a overlaps box boxB of sprite b in their current
     * frames; false when either box is missing.
     */
    public static boolean spritesOverlap(Sprite a, Sprite b, int boxA, int boxB)
    {
        short[] ra = a.getCollisionBox(boxA);
        short[] rb = b.getCollisionBox(boxB);
        // A box is four shorts, x, y, width and height, offset from the sprite's position.
        return ra != null && rb != null
                && intersects(a.getX() + ra[0], a.getY() + ra[1], ra[2], ra[3], b.getX() + rb[0], b.getY() + rb[1], rb[2], rb[3]);
    }

    /**
     * Draws the digits of a string from a number strip image (digit d at d * cellWidth), cells
     * gap pixels apart. Anchor bits: 1 right, 2 horizontal centre, 4 bottom.
     */
    public static void drawNumber(int image, String digits, int x, int y, int cellWidth, int cellHeight, int z, int gap, int anchor)
    {
        // Example: three digits, cellWidth 8, gap 1 give 3 * 9 - 1 = 26 pixels. The gap appears
        // only between cells.
        int width = digits.length() * (cellWidth + gap) - gap;
        if ((anchor & 1) != 0)
            x -= width;
        else if ((anchor & 2) != 0)
            x -= width / 2;
        if ((anchor & 4) != 0)
            y -= cellHeight;
        for (int i = 0; i < digits.length(); i++)
        {
            int d = digits.charAt(i) - '0';
            // A non-digit is not drawn but still takes its cell.
            if (d >= 0 && d <= 9)
                SpriteLoader.drawRegion(image, x + i * (cellWidth + gap), y, d * cellWidth, 0, cellWidth, cellHeight, 0, 0, z);
        }
    }

    /**
     * Draws text wrapped to width, one line under the other.
     */
    public static void drawString(String text, int x, int y, int width, int anchor, int rgb, int z)
    {
        Vector lines = wrap(text, width);
        for (int i = 0; i < lines.size(); i++)
            SpriteLoader.drawString((String)lines.elementAt(i), x, y + i * (GameCanvas.fontHeight + 2), anchor, rgb, z);
    }

    /**
     * Draws text wrapped to width, as many lines as fit in height, each with a one-pixel shadow
     * in shadowRgb under the text in rgb.
     */
    public static void drawWrappedText(String text, int x, int y, int width, int height, int anchor, int shadowRgb, int rgb, int z)
    {
        Vector lines = wrap(text, width);
        int lineHeight = GameCanvas.fontHeight + 2;
        // A line fits when (i + 1) * lineHeight <= height + 2. With fontHeight 12 (lineHeight 14)
        // and height 40, the checks are 14, 28 and 42 against 42, so three lines are drawn.
        for (int i = 0; i < lines.size() && (i + 1) * lineHeight <= height + 2; i++)
        {
            String line = (String)lines.elementAt(i);
            // The shadow is drawn first at the same depth, one pixel right and down.
            SpriteLoader.drawString(line, x + 1, y + i * lineHeight + 1, anchor, shadowRgb, z);
            SpriteLoader.drawString(line, x, y + i * lineHeight, anchor, rgb, z);
        }
    }

    /**
     * Breaks text into lines no wider than width, at '\n' and wherever the next character would
     * not fit (Chinese text has no spaces to break at).
     */
    private static Vector wrap(String text, int width)
    {
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) == '\n')
            {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else
            if (i > start && GameCanvas.font.substringWidth(text, start, i + 1 - start) > width)
            {
                lines.addElement(text.substring(start, i));
                // The character that did not fit starts the next line.
                start = i;
            }
        }
        // The tail is always added, so "" gives one empty line and a text ending in '\n' gives an
        // empty last line.
        lines.addElement(text.substring(start));
        return lines;
    }

    /**
     * Drops the parsed tables to free memory.
     */
    public static void clearCache()
    {
        tables.clear();
    }

    /**
     * Start of a restore: drops the tables and stops every running script but the held one.
     */
    public static void reset()
    {
        clearCache();
        DataBuffer.stopAll();
    }

    /**
     * End of a load: the script held across it is no longer special.
     */
    public static void flush()
    {
        ScriptHolder.held = null;
    }
}
