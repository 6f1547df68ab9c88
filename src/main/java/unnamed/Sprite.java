package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite: actions made of frames, each frame made of image regions, with collision
 * boxes. Copies share the data and keep their own action, frame and position. Sprites come from
 * SpriteLoader (loadSprite, loadAnimation, copy), which pairs a .sprite file with an image.
 *
 * <p>The .sprite file is UTF-8 text, one record a line, words split by spaces; blank lines and
 * lines starting with '#' are skipped. Frames and actions are numbered from 0 in file order.
 * Offsets are from the sprite's point, the position it is drawn at (an actor's feet: the bottom
 * centre of its frame).
 * <pre>
 * frame                    starts the next frame
 * part sx sy w h dx dy     adds to it the image region (sx, sy, w, h), top-left at (dx, dy)
 * box dx dy w h            adds to it a collision box, top-left at (dx, dy)
 * action f f:t ...         the next action: its frames in order, each shown t ticks (default 1)
 * </pre>
 * Example, a 16x24 figure that bobs while it walks:
 * <pre>
 * frame
 * part 0 0 16 24 -8 -24
 * box -6 -20 12 20
 * frame
 * part 0 0 16 24 -8 -25
 * box -6 -20 12 20
 * action 0
 * action 0:3 1:3
 * </pre>
 */
public final class Sprite
{
    /**
     * Id of the image the sprite is drawn with (see SpriteLoader; map toning shifts it); 0 draws
     * the image it was loaded with.
     */
    public int imageId;

    /** Id of the image the sprite was loaded with. */
    int loaded;

    /** Path of the .sprite file, kept so a save can rebuild the sprite. */
    public String spritePath;

    /** Image name as given to the loader, kept so a save can rebuild the sprite. */
    public String imagePath;

    /** Layer class of an effect sprite, set by the effect's spawner. */
    public byte layer;

    /**
     * When set, an action that has played to its end goes back to the action played before it
     * instead of repeating.
     */
    public boolean actionBack;

    /** [frame][part] = {sx, sy, w, h, dx, dy}. */
    private final short[][][] parts;

    /** [frame][box] = {dx, dy, w, h}. */
    private final short[][][] boxes;

    /** [frame] = {x, y, w, h}, the box around the frame's parts. */
    private final short[][] bounds;

    /** [action] = its frame numbers. */
    private final short[][] frames;

    /** [action] = ticks each of its frames is shown. */
    private final short[][] ticks;

    private int action;
    private int previous;
    private int index;
    private int tick;
    /**
     * True only after the nextFrame call that ended the action; the next call clears it.
     */
    private boolean wrapped;
    private int posX;
    private int posY;

    /**
     * Parses the text of a .sprite file.
     */
    Sprite(byte[] data)
    {
        String[] lines = Db.lines(data);
        Vector partList = new Vector();
        Vector boxList = new Vector();
        Vector actionList = new Vector();
        for (int i = 0; i < lines.length; i++)
        {
            String[] w = SpriteLoader.words(lines[i]);
            if (w.length == 0 || w[0].startsWith("#"))
                continue;
            if (w[0].equals("frame"))
            {
                // Every part and box line must come after a frame line, because lastElement throws
                // on an empty list.
                partList.addElement(new Vector());
                boxList.addElement(new Vector());
            }
            else if (w[0].equals("part"))
                ((Vector)partList.lastElement()).addElement(numbers(w));
            else if (w[0].equals("box"))
                ((Vector)boxList.lastElement()).addElement(numbers(w));
            else if (w[0].equals("action"))
                actionList.addElement(w);
        }
        int n = partList.size();
        parts = new short[n][][];
        boxes = new short[n][][];
        bounds = new short[n][];
        for (int f = 0; f < n; f++)
        {
            Vector v = (Vector)partList.elementAt(f);
            parts[f] = new short[v.size()][];
            v.copyInto(parts[f]);
            v = (Vector)boxList.elementAt(f);
            boxes[f] = new short[v.size()][];
            v.copyInto(boxes[f]);
            // The bounds start from the first part (p == 0), so a frame without parts gets {0, 0,
            // 0, 0}.
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            for (int p = 0; p < parts[f].length; p++)
            {
                short[] r = parts[f][p];
                if (p == 0 || r[4] < left)
                    left = r[4];
                if (p == 0 || r[5] < top)
                    top = r[5];
                if (p == 0 || r[4] + r[2] > right)
                    right = r[4] + r[2];
                if (p == 0 || r[5] + r[3] > bottom)
                    bottom = r[5] + r[3];
            }
            // For the example in the class comment, the single part at (-8, -24) sized 16x24 gives
            // {-8, -24, 16, 24}.
            bounds[f] = new short[] {(short)left, (short)top, (short)(right - left), (short)(bottom - top)};
        }
        n = actionList.size();
        frames = new short[n][];
        ticks = new short[n][];
        for (int a = 0; a < n; a++)
        {
            String[] w = (String[])actionList.elementAt(a);
            // Each word after "action" is one frame. "0:3" is frame 0 shown for three ticks, and
            // "0" alone is shown for one tick.
            frames[a] = new short[w.length - 1];
            ticks[a] = new short[w.length - 1];
            for (int k = 1; k < w.length; k++)
            {
                int colon = w[k].indexOf(':');
                frames[a][k - 1] = Short.parseShort(colon < 0 ? w[k] : w[k].substring(0, colon));
                ticks[a][k - 1] = colon < 0 ? 1 : Short.parseShort(w[k].substring(colon + 1));
            }
        }
    }

    /**
     * A sprite on the same data and image as s, at action 0.
     */
    Sprite(Sprite s)
    {
        // The copy shares the parsed arrays and starts at action 0, frame 0. layer and actionBack
        // are not copied.
        parts = s.parts;
        boxes = s.boxes;
        bounds = s.bounds;
        frames = s.frames;
        ticks = s.ticks;
        imageId = s.imageId;
        loaded = s.loaded;
        spritePath = s.spritePath;
        imagePath = s.imagePath;
    }

    /** The numbers after a record's keyword. */
    private static short[] numbers(String[] w)
    {
        short[] r = new short[w.length - 1];
        for (int i = 1; i < w.length; i++)
            r[i - 1] = Short.parseShort(w[i]);
        return r;
    }

    /**
     * Starts an action at its first frame; the action already playing goes on undisturbed.
     */
    public void playAction(int action)
    {
        // Asking for the action already playing does not restart it. previous keeps the old action
        // for actionBack.
        if (action != this.action)
        {
            previous = this.action;
            this.action = action;
            index = 0;
            tick = 0;
            wrapped = false;
        }
    }

    public int getAction()
    {
        return action;
    }

    public int getActionCount()
    {
        return frames.length;
    }

    /**
     * The number of frames of the current action.
     */
    public int getFrameCount()
    {
        return frames[action].length;
    }

    /**
     * Moves to a frame of the current action (for icon sheets, the icon number).
     */
    public void setFrame(int frame)
    {
        // There is no range check; frame must be below getFrameCount.
        index = frame;
        tick = 0;
    }

    /**
     * The position in the current action, from 0.
     */
    public int getFrame()
    {
        return index;
    }

    /**
     * Advances one tick; after the last tick of the last frame the action starts over (or, with
     * actionBack, the previous action takes over).
     */
    public void nextFrame()
    {
        wrapped = false;
        // A frame with t ticks moves on after t calls. With 0:3, the third call reaches frame 1.
        if (++tick < ticks[action][index])
            return;
        tick = 0;
        if (++index < frames[action].length)
            return;
        index = 0;
        // The previous action resumes at its first frame. previous itself is not changed.
        if (actionBack)
            action = previous;
        wrapped = true;
    }

    /**
     * Whether the action is on its last tick, so it has played once through when nextFrame runs
     * next.
     */
    public boolean isAtEnd()
    {
        // For "action 0:3 1:3", this is true at index 1, tick 2.
        return index == frames[action].length - 1 && tick == ticks[action][index] - 1;
    }

    /**
     * Whether the last nextFrame ended the action and started it over.
     */
    public boolean isCycleEnd()
    {
        return wrapped;
    }

    /**
     * Queues the current frame with its point at (x, y) and z = y.
     */
    public void draw(int x, int y)
    {
        draw(x, y, y);
    }

    /**
     * Moves the sprite to (x, y) and queues its current frame there at z.
     */
    public void draw(int x, int y, int z)
    {
        posX = x;
        posY = y;
        drawAt(null, x, y, z);
    }

    /**
     * Draws the current frame with its point at (x, y) without moving the sprite: queued at z
     * when g is null, at once on g otherwise.
     */
    public void drawAt(Graphics g, int x, int y, int z)
    {
        short[][] p = parts[frames[action][index]];
        // A frame without parts draws nothing and does not load the image.
        if (p.length == 0)
            return;
        // An imageId of 0 falls back to the image the sprite was loaded with.
        Image image = SpriteLoader.loadImage(this.imageId != 0 ? this.imageId : loaded);
        for (int i = 0; i < p.length; i++)
            SpriteLoader.region(g, image, x + p[i][4], y + p[i][5], p[i][0], p[i][1], p[i][2], p[i][3], 0, 0, z);
    }

    public int getX()
    {
        return posX;
    }

    public int getY()
    {
        return posY;
    }

    public void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
    }

    /**
     * Width of the current frame.
     */
    public int getWidth()
    {
        return bounds[frames[action][index]][2];
    }

    /**
     * Height of the current frame.
     */
    public int getHeight()
    {
        return bounds[frames[action][index]][3];
    }

    /**
     * The box around the current frame, {x, y, w, h} from the sprite's point.
     */
    public short[] getSize()
    {
        return bounds[frames[action][index]];
    }

    /**
     * Collision box i of the current frame, {dx, dy, w, h} from the sprite's point; null when the
     * frame has no box i.
     */
    public short[] getCollisionBox(int i)
    {
        short[][] b = boxes[frames[action][index]];
        // Returns null past the last box, including for a frame with no boxes.
        return i < b.length ? b[i] : null;
    }

    /**
     * Whether any collision box of this sprite's current frame overlaps one of other's, each at
     * its sprite's position.
     */
    public boolean collides(Sprite other)
    {
        // Uses the positions from draw or setPosition, not the coordinates given to drawAt.
        short[][] a = boxes[frames[action][index]];
        short[][] b = other.boxes[other.frames[other.action][other.index]];
        for (int i = 0; i < a.length; i++)
            for (int j = 0; j < b.length; j++)
                if (Db.intersects(posX + a[i][0], posY + a[i][1], a[i][2], a[i][3],
                        other.posX + b[j][0], other.posY + b[j][1], b[j][2], b[j][3]))
                    return true;
        return false;
    }
}
