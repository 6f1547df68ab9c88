package unnamed;

/**
 * A kind of 16x16 map tile: its cell in the map's tile image and whether actors can walk on it.
 * MapLayer makes one per key of the map file's legend and shares it between cells.
 */
public final class Tile
{
    /** Cell of the tile image, counted left to right, then top to bottom. */
    final int cell;

    /**
     * Fixed at construction, since MapLayer shares one Tile between every cell of its key.
     */
    private final boolean passable;

    Tile(int cell, boolean passable)
    {
        this.cell = cell;
        this.passable = passable;
    }

    /**
     * Whether actors can walk on the tile; false blocks its cell.
     */
    public boolean isPassable()
    {
        return passable;
    }
}
