package unnamed;

/**
 * Key state as bit masks. Bit d+1 is the digit key d, bit 11 is '*', bit 12 is '#', bits 13 to 17
 * are the game actions up, down, left, right and fire, bit 18 is the left soft key and bit 19 the
 * right one. GameCanvas sets the bits from its key events and clears the pressed edges after each
 * frame.
 */
public final class KeyMap
{

    /** Keys that are down now. */
    public static int held;

    /** Keys pressed since the last frame began; cleared at the end of each frame. */
    public static int pressed;

    /**
     * The raw MIDP key code of each bit, indexed by bit number, so a script can press key i with
     * keyPressed(keyCodes[i]). The arrows, fire and soft keys are the usual -1 to -7 codes.
     */
    public static int[] keyCodes = {0, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -1, -2, -3, -4, -5, -6, -7};

    /**
     * True if a key of the mask was pressed this frame.
     */
    public static boolean wasPressed(int mask)
    {
        // Any bit of the mask counts, so one mask can test several keys at once. Bits stay set
        // only until the end of the frame.
        return (pressed & mask) != 0;
    }

    /**
     * True if a key of the mask is down now.
     */
    public static boolean isHeld(int mask)
    {
        // Stays true for every frame the key is down, unlike wasPressed, which is true on the
        // first frame only.
        return (held & mask) != 0;
    }
}
