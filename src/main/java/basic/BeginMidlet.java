package basic;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet: creates the game canvas once and shows it.
 */
public class BeginMidlet extends MIDlet
{

    /** True while the MIDlet is paused or its canvas hidden; map loading waits meanwhile. */
    public static boolean paused;

    private GameCanvas canvas;

    protected void startApp()
    {
        paused = false;
        // startApp runs again on every resume. The canvas is made only once, so the game goes on
        // where it paused.
        if (canvas == null)
        {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp()
    {
        paused = true;
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
