package unnamed;

import basic.BeginMidlet;

import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas and its frame loop. It holds the screen metrics, the current scene and
 * world, the key state (through KeyMap), the on-screen messages and the stack of open menus.
 * Each frame a loading scene gets updateScene() only; a running scene gets the open menu, input
 * and logic. The scripts are then stepped in either case, the running scene and the menu draw,
 * the messages and the SpriteLoader draw queue are drawn, and the key edges are cleared. Until
 * the player picks a new game or a saved slot, the world waits behind the title choice.
 */
public class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable
{

    /** Milliseconds per frame. */
    private static final int FRAME_TIME = 50;

    /** Script a new game runs, at label "main", with the world as its handler. */
    private static final String START_SCRIPT = "/script/start.s";

    /** Canvas state while a menu is open over the world. */
    public static final int overlayState = 1;

    public static short screenWidth;
    public static short screenHeight;
    public static Font font;
    public static int fontHeight;

    /** The live world. */
    public static GameWorld world;

    /** Handler for scripts that static code starts: the world. */
    public static CommandHandler resourcePack;

    /** The game menu. It is open while it is in menus. */
    public static Hud menu;

    /** Open menus, the last one on top. */
    public static Vector menus = new Vector();

    /** Queued timed messages; the first one shows. */
    public static Vector messages = new Vector();

    /** Sticky status text, kept in the save record; shows while no timed message does. */
    public static String recordText;

    /** When set, a save stores globalFlag instead of GameWorld.active. */
    public static boolean useGlobalFlag;
    public static boolean globalFlag;

    /** Music volume chosen at the music prompt: 50 on, 0 off. */
    public static int musicVolume;

    /** In tutorial mode real key presses are ignored unless keyInput is set. */
    public static boolean teachFlag;
    public static boolean keyInput;

    /** Start value of each reward roll in the dungeon score box. */
    public static int defaultValue;

    private static GameCanvas instance;
    private static BaseScene scene;
    private static boolean refresh = true;

    /** Lines of the title choice while it is open, else null. */
    private static String[] title;
    private static int cursor;

    /**
     * A timed message; time and delay count frames.
     */
    private static final class Message
    {
        String text;
        int time;
        int delay;
    }

    /**
     * Sets the screen metrics before anything touches GameWorld (its static block reads them),
     * loads the tables a world needs, creates the world and the menu, opens the music prompt
     * with the world behind it, and starts the frame loop.
     */
    public GameCanvas()
    {
        // Passing false keeps key events coming, so keyPressed and keyReleased still feed KeyMap.
        super(false);
        setFullScreenMode(true);
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        font = Font.getDefaultFont();
        fontHeight = font.getHeight();
        instance = this;
        Item.loadProNames();
        Item.loadAttributePoints();
        GameWorld.loadStrings();
        GameWorld.loadBuyRecord();
        world = new GameWorld(screenWidth, screenHeight);
        resourcePack = world;
        menu = new Hud();
        // The title is opened before the first frame, so the world shows the choice as soon as the
        // prompt hands over to it.
        showTitle();
        MusicPrompt prompt = new MusicPrompt(screenWidth, screenHeight);
        MusicPrompt.state = 3;
        // The world becomes the scene once the music prompt is done.
        prompt.nextScene = world;
        scene = prompt;
        // The thread starts last, so the first frame already sees the scene, world and menu set.
        new Thread(this).start();
    }

    /**
     * Opens the title choice over the world: at the start, and when a saved record cannot be read.
     */
    public static void showTitle()
    {
        title = new String[2 + GameWorld.menuLabels.length];
        title[0] = "新游戏  战士";
        title[1] = "新游戏  魔统士";
        for (int i = 0; i < GameWorld.menuLabels.length; i++)
        {
            title[2 + i] = "继续" + (i + 1) + "  " + GameWorld.menuLabels[i];
        }
    }

    public static GameCanvas getScreen()
    {
        return instance;
    }

    public void run()
    {
        Graphics g = getGraphics();
        while (true)
        {
            long start = System.currentTimeMillis();
            frame(g);
            // A frame that took 20 ms sleeps 30 ms. One that took 50 ms or more does not sleep,
            // and the lost time is not made up.
            long wait = FRAME_TIME - (System.currentTimeMillis() - start);
            if (wait > 0)
            {
                try
                {
                    Thread.sleep(wait);
                } catch (InterruptedException e)
                {
                }
            }
        }
    }

    private void frame(Graphics g)
    {
        BaseScene s = scene;
        if (s.runState == 0)
        {
            // The step is kept so the step 9 hold is released only if the step was 9 both before
            // and after this frame's work.
            int before = s.step;
            // The title is handled only while the world is the scene, so the music prompt runs
            // without it.
            if (title != null && s == world)
            {
                updateTitle();
                // If updateTitle closed the title this frame, it is not drawn.
                if (title != null)
                {
                    drawTitle(g);
                }
            } else
            {
                s.updateScene();
            }
            DataBuffer.updateAll();
            // A fresh map load waits at step 9 for the script that called loadMap (released at
            // step 5) to place the map's actors; updateAll has just run it until it stopped.
            if (before == 9 && s.step == 9 && !BeginMidlet.paused)
            {
                s.step = 10;
            }
            // A nextState of -1 means no change is pending. Turning refresh back on lets the
            // running part of the frame go again after a load.
            if (s.nextState >= 0)
            {
                s.runState = s.nextState;
                s.nextState = -1;
                setRefresh(true);
                MusicPlayer.ready = true;
            }
        } else if (refresh)
        {
            // The world stands still while a menu is open, and also in the frame a menu closes,
            // so the key that closed it does not reach the world.
            boolean free = menus.size() == 0;
            // menu.update may close the last menu, which is why free was read before this call.
            menu.update();
            if (free && menus.size() == 0)
            {
                s.handleInput();
                s.update();
            }
            DataBuffer.updateAll();
            // Only runState 1 draws the scene. The menu is drawn in any running state.
            if (s.runState == 1)
            {
                s.render(g);
            }
            menu.paint(g);
        }
        drawMessages();
        SpriteLoader.flush(g);
        flushGraphics();
        // Pressed bits last exactly one frame, so wasPressed sees each press once. Held bits stay
        // until the key is released.
        KeyMap.pressed = 0;
    }

    private static void updateTitle()
    {
        if (KeyMap.wasPressed(8200))
        {
            // Adding length - 1 instead of subtracting 1 keeps the value non-negative. With 5
            // lines, 0 goes to 4.
            cursor = (cursor + title.length - 1) % title.length;
        } else if (KeyMap.wasPressed(16896))
        {
            cursor = (cursor + 1) % title.length;
        } else if (KeyMap.wasPressed(131136 | 262144))
        {
            // The first two lines are the new-game choices, and the cursor is used directly as
            // GameWorld.mode (0 or 1).
            if (cursor < 2)
            {
                GameWorld.mode = (byte) cursor;
                // The tables and storage are reset before the player is made. Skills load after
                // the player exists, and the start script runs last with everything in place.
                LabelStore.resetTables();
                Item.resetStorage();
                world.createPlayer(false);
                Hud.loadSkills();
                SpriteLoader.loadScript(START_SCRIPT, world).run("main");
                title = null;
            } else if (world.loadRecord(cursor - 2))
            {
                // Later saves from scripts (saveRMS) go back to the slot that was continued.
                GameWorld.stage = (byte) (cursor - 2);
                title = null;
            }
        }
    }

    private static void drawTitle(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        // This centres the block of lines, each fontHeight + 6 high. For example, 4 lines with a
        // font height of 16 on a 320-pixel screen give top = (320 - 88) / 2 = 116.
        int top = (screenHeight - title.length * (fontHeight + 6)) / 2;
        for (int i = 0; i < title.length; i++)
        {
            g.setColor(i == cursor ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(title[i], screenWidth / 2, top + i * (fontHeight + 6), Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Queues the first timed message, or else the sticky recordText, in a box at a third of the
     * screen height.
     */
    private static void drawMessages()
    {
        String text = recordText;
        // Only the first message counts down; the ones behind it wait their turn.
        if (messages.size() > 0)
        {
            Message m = (Message) messages.elementAt(0);
            // While the delay runs, recordText shows in its place.
            if (m.delay > 0)
            {
                m.delay--;
            } else
            {
                text = m.text;
                // The text is shown before the count is tested, so a message with time 0 still
                // shows for one frame.
                if (--m.time <= 0)
                {
                    messages.removeElementAt(0);
                }
            }
        }
        // A null or empty text draws no box.
        if (text != null && text.length() > 0)
        {
            // 10 pixels of width and 6 of height pad the text, and it is drawn 3 pixels below the
            // box top.
            int w = font.stringWidth(text) + 10;
            int h = fontHeight + 6;
            int x = (screenWidth - w) / 2;
            int y = screenHeight / 3;
            // The fill goes first and the outline over it, both at depth 3000.
            SpriteLoader.drawRect((byte) 1, x, y, w, h, true, 0, 0x202020, 3000);
            SpriteLoader.drawRect((byte) 1, x, y, w, h, false, 0, 0xFFFFFF, 3000);
            SpriteLoader.drawString(text, screenWidth / 2, y + 3, 2, 0xFFFFFF, 3000);
        }
    }

    /**
     * Maps a raw key code to its KeyMap bit: the codes of KeyMap.keyCodes first, then the game
     * actions of other arrow and fire keys.
     */
    private int maskOf(int code)
    {
        // The first matching code wins, and its index in keyCodes is the bit.
        for (int i = 0; i < KeyMap.keyCodes.length; i++)
        {
            if (KeyMap.keyCodes[i] == code)
            {
                return 1 << i;
            }
        }
        // Other keys fall back to bits 13 to 17 by game action. A key matching neither gives 0 and
        // sets no bit.
        switch (getGameAction(code))
        {
            case UP:
                return 1 << 13;
            case DOWN:
                return 1 << 14;
            case LEFT:
                return 1 << 15;
            case RIGHT:
                return 1 << 16;
            case FIRE:
                return 1 << 17;
        }
        return 0;
    }

    protected void keyPressed(int code)
    {
        // Presses are dropped in tutorial mode. Releases are not, so held bits still clear.
        if (teachFlag && !keyInput)
        {
            return;
        }
        int mask = maskOf(code);
        KeyMap.pressed |= mask;
        KeyMap.held |= mask;
    }

    protected void keyReleased(int code)
    {
        KeyMap.held &= ~maskOf(code);
    }

    protected void hideNotify()
    {
        // While paused, the step 9 hold of a map load is not released.
        BeginMidlet.paused = true;
    }

    protected void showNotify()
    {
        BeginMidlet.paused = false;
    }

    /** Debug log of the "... wrong:" diagnostics. */
    public static void log(String text)
    {
        System.out.println(text);
    }

    public static void showMessage(String text)
    {
        showMessage(text, 2000, 0);
    }

    /**
     * A time of -1 makes the text the sticky recordText instead of a timed message.
     */
    public static void showMessage(String text, int time)
    {
        // Any negative time makes the text sticky, and it stays until recordText is set again.
        if (time < 0)
        {
            recordText = text;
        } else
        {
            showMessage(text, time, 0);
        }
    }

    /**
     * Queues a message that waits delay milliseconds and then shows for time milliseconds.
     */
    public static void showMessage(String text, int time, int delay)
    {
        Message m = new Message();
        m.text = text;
        // Milliseconds become frames: 2000 gives 40. Anything under 50 gives 0.
        m.time = time / FRAME_TIME;
        m.delay = delay / FRAME_TIME;
        messages.addElement(m);
    }

    public static void clearMessages()
    {
        messages.removeAllElements();
    }

    /**
     * Makes the world live and current.
     */
    public static void setWorld(GameWorld w)
    {
        world = w;
        setScene(w);
    }

    /**
     * Drops what the canvas holds of the old map: messages, open menus and keys.
     */
    public static void resetWorld()
    {
        messages.removeAllElements();
        menus.removeAllElements();
        KeyMap.held = 0;
        KeyMap.pressed = 0;
    }

    /**
     * Makes the scene current as it is; the caller has set its state.
     */
    public static void setScene(BaseScene s)
    {
        scene = s;
        // The scene is reset each time it becomes current.
        s.reset();
    }

    /**
     * A saved record starts loading: menus close and messages go.
     */
    public static void showLoading()
    {
        menus.removeAllElements();
        messages.removeAllElements();
    }

    /**
     * The record has been written: menus close and play goes on.
     */
    public static void onSaved()
    {
        clearMenus();
    }

    public static boolean hasMenu(Hud m)
    {
        return menus.contains(m);
    }

    /**
     * Opens the menu on top of the others, once.
     */
    public static void pushMenu(Hud m)
    {
        // A menu that is already open is not added again and is not moved to the top.
        if (!menus.contains(m))
        {
            menus.addElement(m);
        }
    }

    /**
     * Closes every menu and goes back to the game.
     */
    public static void clearMenus()
    {
        menus.removeAllElements();
    }

    public static void openShop(int kind, int first, int last)
    {
        Hud.openShop(kind, first, last);
    }

    public static void openStore()
    {
        Hud.openStore();
    }

    public static void openStrengthen(int x)
    {
        Hud.openStrengthen(x);
    }

    /**
     * True while the canvas is in the given state: overlayState while a menu is open, else 0.
     */
    public static boolean checkState(int state)
    {
        // The state is worked out from the menu stack, so it changes as soon as a menu is pushed
        // or the stack is cleared.
        return state == (menus.size() > 0 ? overlayState : 0);
    }

    /**
     * While false the running part of a frame is skipped; a load turns it off and the canvas
     * turns it on again when the scene starts running.
     */
    public static void setRefresh(boolean on)
    {
        refresh = on;
    }

    /**
     * Closes the menus over the world so a black-screen fade is seen.
     */
    public static void resetView()
    {
        menus.removeAllElements();
    }

    /**
     * The black-screen fade has ended: keys pressed during it are dropped.
     */
    public static void afterFade()
    {
        KeyMap.held = 0;
        KeyMap.pressed = 0;
    }

    /**
     * Background of the map-name banner.
     */
    public static void drawBanner(int x, int y, int w, int h, int z)
    {
        SpriteLoader.drawRect((byte) 1, x, y, w, h, true, 0, 0, z);
        SpriteLoader.drawRect((byte) 1, x, y, w, h, false, 0, 0xFFFFFF, z);
    }
}
