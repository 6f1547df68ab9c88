package unnamed;

/**
 * Error log used by RouteSprite; the same debug output as GameCanvas.log.
 */
public final class CommonFramework
{

    public static void error(String text)
    {
        GameCanvas.log(text);
    }
}
