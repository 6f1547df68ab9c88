package unnamed;

/**
 * The name under which the box commands reach LabelStore's box table; hands on to LabelStore.
 */
public final class BoxStore
{
    public static int getBoxLabel(int index)
    {
        return LabelStore.getBoxLabel(index);
    }

    public static void openBox(int index, int boxLabel)
    {
        LabelStore.openBox(index, boxLabel);
    }
}
