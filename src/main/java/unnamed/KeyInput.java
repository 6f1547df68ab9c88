package unnamed;

/**
 * The name under which the world map reads the keys; hands on to KeyMap.
 */
public final class KeyInput
{
    /** Some bit of mask was pressed this frame. */
    public static boolean isPressed(int mask)
    {
        return KeyMap.wasPressed(mask);
    }
}
