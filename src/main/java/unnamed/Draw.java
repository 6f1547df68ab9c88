package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The name under which several parts of GameWorld load sprites and images and draw through
 * SpriteLoader; each method hands on to SpriteLoader.
 */
public final class Draw
{
    public static Sprite loadSprite(String file, String image)
    {
        return SpriteLoader.loadSprite(file, image);
    }

    public static Sprite loadAnimation(String file, String image, boolean cache)
    {
        return SpriteLoader.loadAnimation(file, image, cache);
    }

    public static Sprite createSprite(String file, String image, boolean cache)
    {
        return SpriteLoader.loadAnimation(file, image, cache);
    }

    public static Image loadImage(int id)
    {
        return SpriteLoader.loadImage(id);
    }

    public static void unloadResource(int id)
    {
        SpriteLoader.unloadResource(id);
    }

    public static void resetImages()
    {
        SpriteLoader.resetImages();
    }

    public static void resetSprites()
    {
        SpriteLoader.resetSprites();
    }

    public static void resetResources()
    {
        SpriteLoader.resetResources();
    }

    public static void drawImage(int id, int x, int y, int anchor, int transform, int z)
    {
        SpriteLoader.drawImageById(id, x, y, anchor, transform, z);
    }

    public static void drawRegion(int id, int x, int y, int sx, int sy, int sw, int sh, int anchor, int transform, int z)
    {
        SpriteLoader.drawRegion(id, x, y, sx, sy, sw, sh, anchor, transform, z);
    }
}
