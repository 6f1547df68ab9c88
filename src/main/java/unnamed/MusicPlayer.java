package unnamed;

/**
 * Music state flags. The music volume itself is GameCanvas.musicVolume, left by the music prompt
 * (50 on, 0 off).
 */
public final class MusicPlayer
{

    /** Set by the script loadMap: the new map's music is to be loaded. */
    public static boolean loading;

    /** Set once a scene has finished loading; the map-name banner waits for it. */
    public static boolean ready;
}
