package unnamed;

/**
 * A map tile cell with a script: it blocks like a wall, and when the player walks into it the
 * script is loaded and run from its "main" label. The mini map marks it.
 */
public final class Area
{
    /**
     * The cell's column and row on the tile map.
     */
    public final int column;
    public final int row;

    /** Path of the script file. */
    public final String script;

    Area(int column, int row, String script)
    {
        this.column = column;
        this.row = row;
        this.script = script;
    }
}
