/*
 * Holds three global tables of small integers that scripts read and write by command name through
 * handleScript: 200 byte-sized box values, 200 short labels and 50 short saved labels. Each
 * command reads its arguments from the DataBuffer. Getters then write one int result back. Writes
 * at or past a table's length are logged and ignored. Reads past it are logged and return -1, or 0
 * for boxes. Setting a saved label always ends with a call to GameWorld.saveBuyRecord.
 */
package unnamed;

public final class LabelStore implements CommandHandler
{

		public static byte boxes[];
    public static short labels[];
    public static short saveLabels[];

    public LabelStore()
    {
    }

    /**
     * Clears boxes and labels by replacing them with fresh 200-entry arrays; saveLabels keeps its
     * values.
     */
    public static void resetTables()
    {
        boxes = new byte[200];
        labels = new short[200];
    }

    private static int getLabel(int index)
    {
        if(index >= labels.length)
        {
            GameCanvas.log((new StringBuffer()).append("getLabel wrong:").append(index).append(" >=").append(labels.length).toString());
            return -1;
        } else
        {
            return labels[index];
        }
    }

    public static int getSaveLabel(int index)
    {
        if(index >= saveLabels.length)
        {
            GameCanvas.log((new StringBuffer()).append("getSaveLabel wrong:").append(index).append(" >=").append(saveLabels.length).toString());
            return -1;
        } else
        {
            return saveLabels[index];
        }
    }

    /**
     * Out-of-range box reads return 0 rather than -1, so a caller cannot tell them from a box
     * holding 0.
     */
    public static int getBoxLabel(int index)
    {
        if(index >= boxes.length)
        {
            GameCanvas.log((new StringBuffer()).append("getBoxLabel wrong:").append(index).append(" >=").append(boxes.length).toString());
            return 0;
        } else
        {
            return boxes[index];
        }
    }

    public static void openBox(int index, int boxLabel)
    {
        if(index >= boxes.length)
        {
            GameCanvas.log((new StringBuffer()).append("openBox wrong:").append(index).append(" >=").append(boxes.length).toString());
        } else
        {
            // The cast keeps only the low 8 bits: 300 is stored as 44, and 200 as -56.
            boxes[index] = (byte)boxLabel;
            return;
        }
    }

    public final void handleScript(DataBuffer db, String command)
    {
        if(command.equals("getBoxLabel"))
        {
            int boxIndex = db.readInt();
            int boxLabel = getBoxLabel(boxIndex);
            db.writeInt(boxLabel);
        } else
        if(command.equals("getLabel"))
        {
            int index = db.readInt();
            int label = getLabel(index);
            db.writeInt(label);
            // getLabel is called a second time only for this printout; it reads the same entry, so
            // the printed value matches the one written.
            System.out.println((new StringBuffer()).append(index).append(" getLabel  ").append(getLabel(index)).toString());
        } else
        if(command.equals("setLabel"))
        {
            // Setter arguments arrive value first, then index; swapping these reads would store
            // into the wrong slot. The short cast wraps larger values, so 70000 becomes 4464.
            int newLabel = db.readInt();
            int labelIndex = db.readInt();
            if(labelIndex < labels.length)
                labels[labelIndex] = (short)newLabel;
            else
                GameCanvas.log((new StringBuffer()).append("setLabel wrong:").append(labelIndex).append(" >=").append(labels.length).toString());
        } else
        if(command.equals("getSaveLabel"))
        {
            int index = db.readInt();
            int savedLabel = getSaveLabel(index);
            db.writeInt(savedLabel);
        } else
        if(command.equals("setSaveLabel"))
        {
            int labelValue = db.readInt();
            int labelIndex = db.readInt();
            if(labelIndex < saveLabels.length)
                saveLabels[labelIndex] = (short)labelValue;
            else
                GameCanvas.log((new StringBuffer()).append("setSaveLabel wrong:").append(labelIndex).append(" >=").append(saveLabels.length).toString());
            // Runs even when the index was out of range and nothing was stored.
            GameWorld.saveBuyRecord();
        } else
        if(command.equals("setBoxLabel"))
        {
            int labelValue = db.readInt();
            int boxIndex = db.readInt();
            openBox(boxIndex, labelValue);
        }
    }

		/**
		 * Sizes all three tables at class load, so the getters work before resetTables is ever
		 * called.
		 */
		static 
	  {
		  boxes = new byte[200];
      labels = new short[200];
      saveLabels = new short[50];
    }
}
