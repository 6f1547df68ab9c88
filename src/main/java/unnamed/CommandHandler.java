package unnamed;

/**
 * Receiver of script commands. The script engine hands every command of a running
 * {@link DataBuffer} to its handlers by name; a handler reads the command's arguments with the
 * buffer's read methods, pushes any result with its write methods and ignores names it does not
 * know.
 */
public interface CommandHandler
{

    /**
     * Every handler gets every command, so a name it does not know must be passed over, not
     * rejected.
     */
    void handleScript(DataBuffer data, String command);
}
