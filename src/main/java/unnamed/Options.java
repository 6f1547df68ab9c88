package unnamed;

/**
 * Display options.
 */
public final class Options
{

    /** Hides the face, the HP and MP globes and the quick slots. */
    public static boolean hudHidden;
}
