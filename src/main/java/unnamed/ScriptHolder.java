package unnamed;

/**
 * Keeps one running script alive while the game state is replaced: a script that calls
 * clearMemory or loadRMS is held, so the reset at the start of a restore (Db.reset) does not stop
 * it. The hold ends when the load finishes (Db.flush).
 */
public final class ScriptHolder
{

    /** The script that survives the next reset, or null. */
    static DataBuffer held;

    public static void hold(DataBuffer data)
    {
        // Only one script is held; a second call replaces the first.
        held = data;
    }
}
