package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Resources and drawing, all static: reads files from the packed archive /res.pak (every loader
 * goes through readBytes), keeps the caches of images by numeric id and of parsed sprite data,
 * loads sprites and scripts, and holds the z-ordered draw queue.
 *
 * <p>Draw calls that take no Graphics are queued with a z and painted by flush(Graphics), which
 * GameCanvas calls once per frame: lower z first, equal z in call order. z 2000 is the HUD, 2100
 * and 2110 the world map and its labels, 2200 the black bars; actors use their screen y.
 *
 * <p>Anchor codes are bits: 1 right edge, 2 horizontal centre, 4 bottom edge (0 top-left, 6
 * bottom-centre). Transforms are the MIDP Sprite TRANS_* values (0 none, 1 MIRROR_ROT180,
 * 2 MIRROR, 3 ROT180).
 */
public final class SpriteLoader
{
    /** Resource path of the archive the build packs from src/main/res. */
    private static final String ARCHIVE = "/res.pak";

    /** Id of the first image named by a sprite; such ids go in steps of TONES. */
    private static final int NAMED = 1000;

    /**
     * Map toning adds its level (0 to TONES - 1) to an object's image id; every level of a named
     * image reads the same file, since no toned art ships.
     */
    private static final int TONES = 8;

    /** File of each numeric image id the code draws; null where an id is unused. */
    private static final String[] IMAGES = new String[223];

    static
    {
        IMAGES[61] = "/ui/loading.png";
        IMAGES[66] = "/ui/grade.png";
        IMAGES[71] = "/ui/combo.png";
        IMAGES[73] = "/ui/slotnum.png";
        IMAGES[77] = "/ui/border.png";
        IMAGES[81] = "/actor_change.png";
        IMAGES[93] = "/ui/strip.png";
        IMAGES[98] = "/ui/blank16.png";
        IMAGES[100] = "/ui/skills.png";
        IMAGES[112] = "/ui/hp.png";
        IMAGES[113] = "/ui/hp_trail.png";
        IMAGES[114] = "/ui/blank16.png";
        IMAGES[115] = "/ui/blank16.png";
        IMAGES[116] = "/ui/blank16.png";
        IMAGES[117] = "/ui/blank16.png";
        IMAGES[118] = "/ui/blank16.png";
        IMAGES[139] = "/ui/mark_big.png";
        IMAGES[140] = "/ui/mark_small.png";
        IMAGES[143] = "/ui/blank16.png";
        IMAGES[144] = "/ui/mp.png";
        IMAGES[145] = "/ui/mp_trail.png";
        IMAGES[155] = "/ui/digits.png";
        IMAGES[203] = "/ui/slot.png";
        IMAGES[205] = "/ui/blank16.png";
        IMAGES[216] = "/ui/worldmap.png";
        IMAGES[222] = "/ui/blank16.png";
    }

    /** Image files named by sprites and maps, in the order their ids were given. */
    private static final Vector names = new Vector();

    /** Decoded images by Integer id. */
    private static final Hashtable images = new Hashtable();

    /** Parsed sprite data by .sprite path. */
    private static final Hashtable sprites = new Hashtable();

    /** The archive, opened on the first read. */
    private static ResourceArchive archive;

    /** Queued draws in paint order. */
    private static final Vector queue = new Vector();

    /** Clip {x, y, w, h} given to the draws queued from now on; null for none. */
    private static int[] clip;

    private static final int REGION = 0;
    private static final int FILL = 1;
    private static final int OUTLINE = 2;
    private static final int TEXT = 3;
    private static final int LINE = 4;

    private SpriteLoader()
    {
    }

    /**
     * Reads a resource file from the archive, keeping it in ResourceArchive.cache until the map
     * reset clears that.
     *
     * @return the bytes, or null when the archive has no such file
     */
    public static byte[] readBytes(String path)
    {
        // The cache is looked up before the archive, so anything put there under a path is
        // returned in place of the archive's file.
        byte[] data = (byte[])ResourceArchive.cache.get(path);
        if (data == null)
        {
            try
            {
                // The archive is opened on the first miss, and again on the first miss after
                // resetResources.
                if (archive == null)
                    archive = ResourceArchive.open(ARCHIVE);
                data = archive.readEntry(path);
            }
            catch (IOException e)
            {
                // A read error is printed and treated as a missing file: data stays null.
                e.printStackTrace();
            }
            // A missing file is not cached, so every later read of that path asks the archive
            // again.
            if (data != null)
                ResourceArchive.cache.put(path, data);
        }
        return data;
    }

    /**
     * A sprite from a .sprite file drawn with an image; the parsed data is cached and shared.
     * The image may be given as "/x.png", "/x" or "x".
     */
    public static Sprite loadSprite(String file, String image)
    {
        return loadAnimation(file, image, true);
    }

    /**
     * A sprite from a .sprite file drawn with an image; with cache false the data is parsed
     * anew instead of shared through the cache.
     */
    public static Sprite loadAnimation(String file, String image, boolean cache)
    {
        // With cache false the shared cache is neither read nor written.
        Sprite data = cache ? (Sprite)sprites.get(file) : null;
        if (data == null)
        {
            data = new Sprite(readBytes(file));
            if (cache)
                sprites.put(file, data);
        }
        // Each call gets its own Sprite made from the shared data, so animation state is never
        // shared between callers.
        Sprite sprite = new Sprite(data);
        sprite.spritePath = file;
        sprite.imagePath = image;
        sprite.imageId = sprite.loaded = imageId(image);
        return sprite;
    }

    /**
     * A sprite on the same data and image as s, with its own animation state (starting at
     * action 0).
     */
    public static Sprite copy(Sprite s)
    {
        return new Sprite(s);
    }

    /**
     * The script in a file, bound to the handler of its commands; null when the file is missing.
     * It does not run until run(label) is called on it.
     */
    public static DataBuffer loadScript(String path, CommandHandler handler)
    {
        byte[] data = readBytes(path);
        return data == null ? null : new DataBuffer(data, handler);
    }

    /**
     * The id of an image name ("/x.png", "/x" or "x"), given on its first use.
     */
    static int imageId(String image)
    {
        // Normalised so "hero", "/hero" and "/hero.png" all become "/hero.png" and get the same
        // id.
        if (!image.startsWith("/"))
            image = "/" + image;
        if (!image.endsWith(".png"))
            image = image + ".png";
        // names is never shrunk, so an id stays bound to its file for the life of the class.
        int i = names.indexOf(image);
        if (i < 0)
        {
            i = names.size();
            names.addElement(image);
        }
        // Example: the third distinct name (i = 2) gets 1000 + 2 * 8 = 1016; ids 1016 to 1023 are
        // its toning levels.
        return NAMED + i * TONES;
    }

    /**
     * Image id from the cache, read and decoded on first use.
     */
    public static Image loadImage(int id)
    {
        Integer key = new Integer(id);
        Image image = (Image)images.get(key);
        if (image == null)
        {
            // Ids below NAMED index IMAGES. Above it, every toning level reads its name's file:
            // 1019 gives (1019 - 1000) / 8 = 2, the third name. Each level is still cached under
            // its own id.
            byte[] data = readBytes(id < NAMED ? IMAGES[id] : (String)names.elementAt((id - NAMED) / TONES));
            image = Image.createImage(data, 0, data.length);
            images.put(key, image);
        }
        return image;
    }

    /**
     * The image id of the current map's tiles, toning included.
     */
    public static int getLayer()
    {
        return GameWorld.camera.image;
    }

    /**
     * Drops the cached image id; it is read again if drawn later.
     */
    public static void unloadResource(int id)
    {
        // Only this exact id is dropped; other toning levels of the same file stay cached.
        images.remove(new Integer(id));
    }

    /**
     * Drops the cached image of an image name.
     */
    public static void release(String image)
    {
        // imageId gives level 0, so only the untoned image is dropped. An unknown name is
        // registered first.
        unloadResource(imageId(image));
    }

    /**
     * Start of a map load: forgets queued draws and the clip.
     */
    public static void reset()
    {
        // The image, sprite and file caches are kept; resetImages, resetSprites and the map
        // reset's cache clear drop those.
        queue.removeAllElements();
        clip = null;
    }

    /**
     * Drops every cached image.
     */
    public static void resetImages()
    {
        images.clear();
    }

    /**
     * Drops the cached sprite data; sprites already made keep theirs.
     */
    public static void resetSprites()
    {
        sprites.clear();
    }

    /**
     * Closes the archive; the next read opens it again.
     */
    public static void resetResources()
    {
        try
        {
            // archive is set to null even when close fails, so the next read opens it afresh.
            if (archive != null)
                archive.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        archive = null;
    }

    /**
     * Queues a rectangle, filled or as an outline inside it. kind is 1, the only kind the game
     * draws.
     */
    public static void drawRect(byte kind, int x, int y, int w, int h, boolean fill, int anchor, int rgb, int z)
    {
        Entry e = new Entry(fill ? FILL : OUTLINE, z);
        // fillRect and drawRect take no anchor, so it is applied here. The right-edge bit wins
        // over centre. Example: anchor 6 with x 100, w 40, y 50, h 10 gives e.x 80 and e.y 40.
        e.x = (anchor & 1) != 0 ? x - w : (anchor & 2) != 0 ? x - w / 2 : x;
        e.y = (anchor & 4) != 0 ? y - h : y;
        e.w = w;
        e.h = h;
        e.rgb = rgb;
        add(e);
    }

    /**
     * Queues image id whole.
     */
    public static void drawImageById(int id, int x, int y, int anchor, int transform, int z)
    {
        drawImage(loadImage(id), x, y, anchor, transform, z);
    }

    /**
     * Queues image id whole, untransformed, at the HUD's z 2000.
     */
    public static void drawImageDirect(int id, int x, int y, int anchor)
    {
        drawImageById(id, x, y, anchor, 0, 2000);
    }

    /**
     * Queues the region (sx, sy, sw, sh) of image id.
     */
    public static void drawRegion(int id, int x, int y, int sx, int sy, int sw, int sh, int anchor, int transform, int z)
    {
        region(null, loadImage(id), x, y, sx, sy, sw, sh, anchor, transform, z);
    }

    /**
     * Queues an image whole.
     */
    public static void drawImage(Image image, int x, int y, int anchor, int transform, int z)
    {
        region(null, image, x, y, 0, 0, image.getWidth(), image.getHeight(), anchor, transform, z);
    }

    /**
     * An image of one colour with alpha 0-255, for translucent overlays.
     */
    public static Image createImage(int w, int h, int rgb, int alpha)
    {
        int[] argb = new int[w * h];
        // alpha goes to the top byte and rgb is masked to 24 bits, so any alpha byte in rgb is
        // ignored. alpha must be 0-255 or it spills past the top byte. Example: alpha 128, rgb
        // 0xff0000 gives 0x80ff0000.
        int c = alpha << 24 | rgb & 0xffffff;
        for (int i = 0; i < argb.length; i++)
            argb[i] = c;
        // processAlpha true keeps the alpha; with false the image would be opaque.
        return Image.createRGBImage(argb, w, h, true);
    }

    /**
     * Queues one line of text in GameCanvas.font; the anchor's bottom bit puts y at the text's
     * bottom.
     */
    public static void drawString(String s, int x, int y, int anchor, int rgb, int z)
    {
        Entry e = new Entry(TEXT, z);
        e.text = s;
        e.x = x;
        e.y = y;
        e.anchor = anchor(anchor);
        e.rgb = rgb;
        add(e);
    }

    /**
     * Queues a line; style is 0 (solid), the only one the game draws.
     */
    public static void drawLine(int x1, int y1, int x2, int y2, int style, int rgb, int z)
    {
        Entry e = new Entry(LINE, z);
        e.x = x1;
        e.y = y1;
        e.w = x2;
        e.h = y2;
        e.rgb = rgb;
        add(e);
    }

    /**
     * Clips every draw queued from now on until resetClip.
     */
    public static void setClip(int x, int y, int w, int h)
    {
        // A new array each time, so draws queued earlier keep the clip they were given.
        clip = new int[] {x, y, w, h};
    }

    /**
     * Ends the clip set by setClip for the draws queued from now on.
     */
    public static void resetClip()
    {
        clip = null;
    }

    /**
     * Paints everything queued, lower z first, then empties the queue.
     */
    public static void flush(Graphics g)
    {
        // The caller's clip is saved: entries without a clip are painted with it, and g gets it
        // back at the end.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        for (int i = 0, n = queue.size(); i < n; i++)
        {
            Entry e = (Entry)queue.elementAt(i);
            // The clip is set for every entry, so one entry's clip never leaks onto the next.
            if (e.clip == null)
                g.setClip(cx, cy, cw, ch);
            else
                g.setClip(e.clip[0], e.clip[1], e.clip[2], e.clip[3]);
            paint(g, e);
        }
        g.setClip(cx, cy, cw, ch);
        // Only the queue is emptied; a clip set by setClip applies to later frames' draws too,
        // until resetClip.
        queue.removeAllElements();
    }

    /**
     * Paints a region of an image on g at once, or queues it when g is null.
     */
    static void region(Graphics g, Image image, int x, int y, int sx, int sy, int sw, int sh, int anchor, int transform, int z)
    {
        // When painted at once, z is unused and the static clip is not applied; g's current clip
        // is.
        Entry e = new Entry(REGION, z);
        e.image = image;
        e.x = x;
        e.y = y;
        e.sx = sx;
        e.sy = sy;
        e.w = sw;
        e.h = sh;
        e.anchor = anchor(anchor);
        e.transform = transform;
        if (g == null)
            add(e);
        else
            paint(g, e);
    }

    /**
     * The words of a line of a text resource, split at spaces and tabs.
     */
    static String[] words(String line)
    {
        Vector words = new Vector();
        int start = -1;
        // i runs to line.length() so a word ending the line is closed. Runs of spaces give no
        // empty words, and a blank line gives an empty array. Example: " a\t b" gives {"a", "b"}.
        for (int i = 0; i <= line.length(); i++)
        {
            boolean space = i == line.length() || line.charAt(i) == ' ' || line.charAt(i) == '\t';
            if (space && start >= 0)
            {
                words.addElement(line.substring(start, i));
                start = -1;
            }
            else if (!space && start < 0)
                start = i;
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }

    /** MIDP anchor of a custom anchor code. */
    private static int anchor(int a)
    {
        // Right wins over centre, bottom over top: code 0 gives LEFT | TOP, and 6 gives HCENTER |
        // BOTTOM.
        return ((a & 1) != 0 ? Graphics.RIGHT : (a & 2) != 0 ? Graphics.HCENTER : Graphics.LEFT)
                | ((a & 4) != 0 ? Graphics.BOTTOM : Graphics.TOP);
    }

    /** Inserts e after every queued draw of the same or lower z. */
    private static void add(Entry e)
    {
        // The clip is taken at queue time, not at flush.
        e.clip = clip;
        // Binary search for the first entry of higher z. Inserting there keeps equal z in call
        // order. Example: with z values 5, 10, 10, 20, a new 10 goes in at index 3.
        int low = 0;
        int high = queue.size();
        while (low < high)
        {
            // The unsigned shift keeps mid non-negative even if low + high overflows.
            int mid = (low + high) >>> 1;
            if (((Entry)queue.elementAt(mid)).z <= e.z)
                low = mid + 1;
            else
                high = mid;
        }
        queue.insertElementAt(e, low);
    }

    private static void paint(Graphics g, Entry e)
    {
        g.setColor(e.rgb);
        switch (e.kind)
        {
        case REGION:
            g.drawRegion(e.image, e.sx, e.sy, e.w, e.h, e.transform, e.x, e.y, e.anchor);
            break;
        case FILL:
            g.fillRect(e.x, e.y, e.w, e.h);
            break;
        case OUTLINE:
            // MIDP drawRect covers w + 1 by h + 1 pixels, so 1 is taken off to keep the outline
            // inside w x h.
            g.drawRect(e.x, e.y, e.w - 1, e.h - 1);
            break;
        case TEXT:
            // The font is set on every text draw, so text always uses GameCanvas.font whatever g
            // held before.
            g.setFont(GameCanvas.font);
            g.drawString(e.text, e.x, e.y, e.anchor);
            break;
        case LINE:
            g.drawLine(e.x, e.y, e.w, e.h);
            break;
        }
    }

    /**
     * One queued draw. A line keeps its end point in w, h.
     */
    private static final class Entry
    {
        final int kind;
        final int z;
        int[] clip;
        Image image;
        String text;
        int x;
        int y;
        int w;
        int h;
        int sx;
        int sy;
        int anchor;
        int transform;
        int rgb;

        Entry(int kind, int z)
        {
            this.kind = kind;
            this.z = z;
        }
    }
}
