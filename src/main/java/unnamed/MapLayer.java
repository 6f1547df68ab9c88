package unnamed;

import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map (GameWorld.camera): layers of 16x16 tiles, the tile cells with scripts (areas), the
 * objects it hands to GameWorld.spawnObject, and the view (the map pixel shown at the screen's
 * top-left, plus a shake offset).
 *
 * <p>The map file is UTF-8 text, one record a line, words split by spaces; blank lines and
 * lines starting with '#' are skipped, except the rows of a layer, which are taken as they are.
 * <pre>
 * size columns rows          the map size in tiles; comes before the layers
 * image /map/tiles.png       the tile image: cell n is its n-th 16x16 square, left to right,
 *                            then top to bottom
 * tile key cell pass|block   a legend entry: the character key stands for a tile showing that
 *                            cell, walkable (pass) or not (block)
 * layer                      a tile layer, drawn over the ones before it: the next `rows`
 *                            lines, one key a column; a character with no tile entry (such as a
 *                            space) leaves the cell empty
 * area column row script     a tile cell that blocks and runs the script when walked into
 * object type frame x y flags params
 *                            handed to GameWorld.spawnObject(type, frame, x, y, params, flags);
 *                            x, y in pixels, flags a decimal int (16777216 = top byte 1: drawn
 *                            on layer 0), params the rest of the line without spaces, may be
 *                            left out (type 2 "id,id", 3 bytes "b,b", 6 "file.sprite,image",
 *                            8 a key of /gamedb/npc.db, 4 none)
 * </pre>
 *
 * <p>Loading: load(file), then setStep 0 (size, image, legend), 1 (layers), 2 (areas), 3 (the
 * object list); a restore adds step 4, which keeps only the type 6 scenery in the list, since
 * the save brings back the rest. setSize(w, h) gives the view size and hands the list to the
 * world.
 */
public final class MapLayer
{
    /** Map size in pixels. */
    public short width;
    public short height;

    /** Screen-shake offset added to the view. */
    public int offsetX;
    public int offsetY;

    /** Image id of the tiles, toning included. */
    int image;

    private int baseImage;
    private GameWorld world;
    private String[] lines;
    private int columns;
    private int rows;
    private final Hashtable legend = new Hashtable();

    /** [layer][row * columns + column], null for an empty cell. */
    private Tile[][] layers = new Tile[0][];

    private Area[] areas = new Area[0];

    /** Object records (their words) not yet handed to the world. */
    private Vector objects = new Vector();

    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;

    /**
     * Sets the world that receives the map's objects.
     */
    public void attach(GameWorld world)
    {
        this.world = world;
    }

    /**
     * Reads the map file; setStep builds the map from it.
     */
    public void load(String file)
    {
        lines = Db.lines(SpriteLoader.readBytes(file));
    }

    /**
     * Runs one stage of the load (see the class comment).
     */
    public void setStep(int step)
    {
        if (step == 4)
        {
            // Walks backwards so removing an element does not skip the one after it. w[0] is
            // "object", so w[1] is the type word.
            for (int i = objects.size() - 1; i >= 0; i--)
                if (!((String[])objects.elementAt(i))[1].equals("6"))
                    objects.removeElementAt(i);
            return;
        }
        Vector list = new Vector();
        for (int i = 0; i < lines.length; i++)
        {
            String[] w = SpriteLoader.words(lines[i]);
            if (w.length == 0 || w[0].startsWith("#"))
                continue;
            if (w[0].equals("layer"))
            {
                if (step == 1)
                    list.addElement(readLayer(i + 1));
                // Layer rows are skipped in every step so their text is never read as records.
                // This uses rows from step 0, which is why the size line must come before any
                // layer.
                i += rows;
            }
            else if (step == 0 && w[0].equals("size"))
            {
                columns = Integer.parseInt(w[1]);
                rows = Integer.parseInt(w[2]);
                // Tiles are 16 pixels square: 40 columns give a width of 640.
                width = (short)(columns << 4);
                height = (short)(rows << 4);
            }
            else if (step == 0 && w[0].equals("image"))
                image = baseImage = SpriteLoader.imageId(w[1]);
            else if (step == 0 && w[0].equals("tile"))
                legend.put(new Character(w[1].charAt(0)), new Tile(Integer.parseInt(w[2]), w[3].equals("pass")));
            else if (step == 2 && w[0].equals("area"))
                list.addElement(new Area(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w[3]));
            else if (step == 3 && w[0].equals("object"))
                objects.addElement(w);
        }
        if (step == 1)
        {
            layers = new Tile[list.size()][];
            list.copyInto(layers);
        }
        else if (step == 2)
        {
            areas = new Area[list.size()];
            list.copyInto(areas);
        }
    }

    /** The cells of the layer whose rows start at line first. */
    private Tile[] readLayer(int first)
    {
        Tile[] cells = new Tile[columns * rows];
        for (int r = 0; r < rows; r++)
        {
            String line = lines[first + r];
            // A row shorter than the map leaves its remaining cells empty; characters past the
            // last column are ignored.
            for (int c = 0; c < columns && c < line.length(); c++)
                cells[r * columns + c] = (Tile)legend.get(new Character(line.charAt(c)));
        }
        return cells;
    }

    /**
     * Sets the view size (the screen) and hands the listed objects to the world, ending the load.
     */
    public void setSize(int w, int h)
    {
        viewWidth = w;
        viewHeight = h;
        for (int i = 0; i < objects.size(); i++)
        {
            String[] o = (String[])objects.elementAt(i);
            // Words are type, frame, x, y, flags, params. Flags are passed last, after params, and
            // missing params become "".
            world.spawnObject(Integer.parseInt(o[1]), Integer.parseInt(o[2]), Integer.parseInt(o[3]),
                    Integer.parseInt(o[4]), o.length > 6 ? o[6] : "", Integer.parseInt(o[5]));
        }
        objects.removeAllElements();
        // The text is dropped, so setStep cannot run again until load is called.
        lines = null;
    }

    /**
     * Map toning: the tiles are drawn with image id base + level.
     */
    public void setLevel(int level)
    {
        // Level 0 gives the untoned base image.
        image = baseImage + level;
    }

    public int getColumns()
    {
        return columns;
    }

    public int getRows()
    {
        return rows;
    }

    public int getLayerCount()
    {
        return layers.length;
    }

    /**
     * The tile of a cell, null when the cell is empty on that layer.
     */
    public Tile getTile(int layer, int column, int row)
    {
        // There is no range check. A column past the right edge reads the first cells of the next
        // row.
        return layers[layer][row * columns + column];
    }

    /**
     * The tile cells with scripts; empty, never null, when there are none.
     */
    public Area[] getAreas()
    {
        return areas;
    }

    /**
     * Left edge of what is drawn: the view plus the shake offset. World x minus this is screen x.
     */
    public int getScrollX()
    {
        return viewX + offsetX;
    }

    /**
     * Top edge of what is drawn: the view plus the shake offset.
     */
    public int getScrollY()
    {
        return viewY + offsetY;
    }

    /**
     * Left edge of the view without the shake (where the camera is aimed).
     */
    public int getViewX()
    {
        return viewX;
    }

    /**
     * Top edge of the view without the shake.
     */
    public int getViewY()
    {
        return viewY;
    }

    /**
     * Puts the view's top-left at map pixel (x, y).
     */
    public void setView(int x, int y)
    {
        viewX = x;
        viewY = y;
    }

    /**
     * Moves the view.
     */
    public void scroll(int dx, int dy)
    {
        viewX += dx;
        viewY += dy;
    }

    /**
     * Clears the view to black and draws the tiles in it, layer by layer.
     */
    public void paint(Graphics g)
    {
        g.setColor(0);
        // The whole view is cleared, so parts beyond the map edge stay black.
        g.fillRect(0, 0, viewWidth, viewHeight);
        Image tiles = SpriteLoader.loadImage(image);
        // This is the number of 16-pixel cells in one row of the tile image. A 128-pixel-wide
        // image gives 8, so cell 10 sits at (32, 16).
        int perRow = tiles.getWidth() >> 4;
        int sx = getScrollX();
        int sy = getScrollY();
        // >> rounds down even for negative scroll (-5 >> 4 is -1); the max keeps the start on the
        // map.
        int c0 = Math.max(0, sx >> 4);
        int r0 = Math.max(0, sy >> 4);
        // Adding 15 rounds up so a partly visible column is drawn. With sx 8 and width 176, (8 +
        // 176 + 15) >> 4 is 12, so columns 0 to 11 are drawn.
        int c1 = Math.min(columns, (sx + viewWidth + 15) >> 4);
        int r1 = Math.min(rows, (sy + viewHeight + 15) >> 4);
        for (int l = 0; l < layers.length; l++)
            for (int r = r0; r < r1; r++)
                for (int c = c0; c < c1; c++)
                {
                    Tile t = layers[l][r * columns + c];
                    if (t != null)
                        g.drawRegion(tiles, t.cell % perRow << 4, t.cell / perRow << 4, 16, 16, 0,
                                (c << 4) - sx, (r << 4) - sy, Graphics.TOP | Graphics.LEFT);
                }
    }

    /**
     * Frees the map: its tiles, areas and tile image.
     */
    public void release()
    {
        // Unloads the image id now in use, which after setLevel is base + level.
        SpriteLoader.unloadResource(image);
        // These become empty arrays rather than null, so paint, getLayerCount and getAreas keep
        // working after a release.
        layers = new Tile[0][];
        areas = new Area[0];
        legend.clear();
        objects.removeAllElements();
        lines = null;
    }
}
