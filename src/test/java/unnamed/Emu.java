package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Graphics;

import javax.microedition.lcdui.Font;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: a headless MicroEmulator device (for Image and Font) and an in-memory RecordStore;
 * test files where SpriteLoader.readBytes finds them (they outlive the map reset's cache clear);
 * and the real GameCanvas, its frame loop stepped by the test instead of its thread.
 */
final class Emu
{
    static final int W = 240;
    static final int H = 320;

    /** Phone key codes. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    static GameCanvas canvas;
    private static Graphics graphics;
    private static final Hashtable files = new Hashtable();

    private static boolean ready;

    static synchronized void init() throws Exception
    {
        // Runs once per JVM: the device, record store and cache are shared by every test.
        if (ready)
            return;
        ready = true;
        EmulatorContext context = new EmulatorContext()
        {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Emu.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        DeviceImpl device = DeviceImpl.create(context, Emu.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION,
                J2SEDevice.class);
        ((J2SEDeviceDisplay)device.getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, W, H));
        DeviceFactory.setDevice(device);
        // Saves live in memory, so they last across tests in one JVM and vanish after it.
        final RecordStoreManager rms = new MemoryRecordStoreManager();
        MicroEmulator emulator = new MicroEmulator()
        {
            public RecordStoreManager getRecordStoreManager() { return rms; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String name) { return Emu.class.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext c) { }
            public void destroyMIDletContext(MIDletContext c) { }
            public int checkPermission(String p) { return 1; }
            public boolean platformRequest(String url) { return false; }
        };
        rms.init(emulator);
        MIDletBridge.setMicroEmulator(emulator);
        GameCanvas.screenWidth = W;
        GameCanvas.screenHeight = H;
        GameCanvas.font = Font.getDefaultFont();
        GameCanvas.fontHeight = GameCanvas.font.getHeight();
        // clear puts every test file straight back, so a cleared cache still holds them.
        ResourceArchive.cache = new Hashtable()
        {
            public synchronized void clear()
            {
                super.clear();
                putAll(files);
            }
        };
    }

    /** Puts a test file where SpriteLoader.readBytes looks first. */
    static void file(String path, String text) throws Exception
    {
        init();
        files.put(path, text.getBytes("UTF-8"));
        // Also put into the live cache, so the file reads before the next clear too.
        ResourceArchive.cache.put(path, files.get(path));
    }

    /**
     * A map of cols x rows floor tiles walled all round, with the extra lines (areas, objects).
     */
    static String map(int cols, int rows, String extra)
    {
        // Example: map(4, 3, "") gives the rows WWWW, W..W and WWWW.
        StringBuffer b = new StringBuffer("size " + cols + " " + rows
                + "\nimage /map/tiles.png\ntile . 0 pass\ntile W 1 block\nlayer\n");
        for (int r = 0; r < rows; r++)
        {
            for (int c = 0; c < cols; c++)
                b.append(r == 0 || c == 0 || r == rows - 1 || c == cols - 1 ? 'W' : '.');
            b.append('\n');
        }
        return b.append(extra).toString();
    }

    /**
     * Starts the program as GameCanvas does and takes its frame loop over: the loop's thread is
     * stopped, and frame() steps it from the test.
     */
    static GameCanvas start() throws Exception
    {
        init();
        GameCanvas c = new GameCanvas();
        // A fresh program's title cursor (a static the earlier starts in this JVM moved).
        Field cursor = GameCanvas.class.getDeclaredField("cursor");
        cursor.setAccessible(true);
        cursor.setInt(null, 0);
        GameCanvas.clearMenus();
        GameCanvas.clearMessages();
        // Script state left by earlier starts in this JVM is dropped.
        ScriptHolder.held = null;
        DataBuffer.stopAll();
        // The scene the program starts with is kept, to put back once the loop thread is gone.
        BaseScene prompt = (BaseScene)get(GameCanvas.class, null, "scene");
        final CountDownLatch stopped = new CountDownLatch(1);
        // The loop thread calls updateScene; ThreadDeath ends that thread silently, and the latch
        // tells the test it happened.
        GameCanvas.setScene(new BaseScene(W, H)
        {
            public void updateScene()
            {
                stopped.countDown();
                throw new ThreadDeath();
            }
        });
        stopped.await();
        // Gives the dying thread time to unwind out of the loop.
        Thread.sleep(20);
        GameCanvas.setScene(prompt);
        // Clears keys left from earlier runs, so the first frame sees none.
        KeyMap.held = 0;
        KeyMap.pressed = 0;
        canvas = c;
        // getGraphics is protected in the MIDP GameCanvas, so it is called by reflection.
        Method g = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredMethod("getGraphics", new Class[0]);
        g.setAccessible(true);
        graphics = (Graphics)g.invoke(c, new Object[0]);
        // Steps frames until the starting scene runs (runState 1).
        while (prompt.runState != 1)
            frame();
        return c;
    }

    /** The test start script: a 30x30 walled map, the player at tile (3, 3), then control. */
    static final String START = "main:\nloadMap /t/a.map\nsetPlayerTo 3 3 false\nsetViewToPlayer true\n"
            + "setControl true\nend\n";

    /**
     * Starts the program and a new game as 战士 that runs this start script; returns once the
     * world runs and the player has control.
     */
    static GameWorld newGame(String startScript) throws Exception
    {
        file("/t/a.map", map(30, 30, ""));
        file("/script/start.s", startScript);
        start();
        // These two presses take the title screens to a new game.
        press(SOFT1);
        press(FIRE);
        // At most 300 frames; the error below fires rather than looping forever.
        for (int i = 0; i < 300 && !(GameCanvas.world.runState == 1 && GameWorld.actionPending); i++)
            frame();
        if (!(GameCanvas.world.runState == 1 && GameWorld.actionPending))
            throw new AssertionError("the new game did not start");
        return GameCanvas.world;
    }

    /** Runs a test script from its label main, with the world as its handler. */
    static DataBuffer run(String text) throws Exception
    {
        file("/t/run.s", text);
        DataBuffer d = SpriteLoader.loadScript("/t/run.s", GameCanvas.world);
        d.run("main");
        return d;
    }

    /** One frame of the canvas. */
    static void frame() throws Exception
    {
        Method m = GameCanvas.class.getDeclaredMethod("frame", new Class[] {Graphics.class});
        m.setAccessible(true);
        try
        {
            m.invoke(canvas, new Object[] {graphics});
        }
        catch (InvocationTargetException e)
        {
            // Unwraps the reflection wrapper so a failure shows the game's own exception.
            if (e.getCause() instanceof Exception)
                throw (Exception)e.getCause();
            throw (Error)e.getCause();
        }
    }

    static void frames(int n) throws Exception
    {
        for (int i = 0; i < n; i++)
            frame();
    }

    /** A key pressed for one frame. */
    static void press(int key) throws Exception
    {
        hold(key, 1);
    }

    /** A key held down for n frames. */
    static void hold(int key, int n) throws Exception
    {
        // Pressed before the frames and released after, so each of the n frames sees the key down.
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
    }

    /** The texts of the queued messages, the one showing first. */
    static String messages() throws Exception
    {
        StringBuffer b = new StringBuffer();
        Vector v = GameCanvas.messages;
        for (int i = 0; i < v.size(); i++)
            b.append(get(v.elementAt(i).getClass(), v.elementAt(i), "text")).append('|');
        return b.toString();
    }

    /** A private field. */
    static Object get(Class c, Object o, String name) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Class c, Object o, String name, Object value) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** Calls a private method of GameWorld (the world's own rules, as its loop calls them). */
    static Object call(Object o, String name, Class[] types, Object[] args) throws Exception
    {
        // Only GameWorld methods are looked up; pass null as o for a static one.
        Method m = GameWorld.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        try
        {
            return m.invoke(o, args);
        }
        catch (InvocationTargetException e)
        {
            if (e.getCause() instanceof Exception)
                throw (Exception)e.getCause();
            throw (Error)e.getCause();
        }
    }
}
