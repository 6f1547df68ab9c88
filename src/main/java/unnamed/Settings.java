package unnamed;

/**
 * Values kept in each save record.
 */
public final class Settings
{

    /** Header string, written by GameWorld.saveRecord and read back by the restore. */
    public static String header;
}
