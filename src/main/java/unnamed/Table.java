package unnamed;

/**
 * One parsed game table (see Db for the file format): the rows as text for Db.getRow and every
 * column as a typed array.
 */
public final class Table
{

    /** Every row, every cell as text; cell 0 is the key. */
    final String[][] rows;

    /**
     * One typed array per column, in the same column order as each row's cells.
     */
    private final Object[] columns;

    Table(String[][] rows, Object[] columns)
    {
        this.rows = rows;
        this.columns = columns;
    }

    /**
     * Column values in row order, typed by the header: int[], short[], byte[] or String[].
     * Column 0 is the key column.
     */
    public Object get(int column)
    {
        // The table's own array is returned, not a copy, so writes to it change the table.
        return columns[column];
    }
}
