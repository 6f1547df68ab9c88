/*
 * Shows one of three screens chosen by the static state: a centred still image held for a count of
 * updates, a sprite animation played until its frame reaches threshold, or a text prompt asking
 * whether to turn music on. Each mode ends by switching to nextScene. update, handleInput and
 * render all branch on the same state value, which nothing in this class assigns.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MusicPrompt extends BaseScene
{
		public static byte state;
    public static Image image;
    public static short x;
    public static short y;
    public static short timer;
    public static Sprite transition;
    public static byte threshold;
    public short bgRed;
    public short bgGreen;
    public short bgBlue;

    public MusicPrompt(int width, int height)
    {
        super(width, height);
    }

		/**
		 * Keys are only read in mode 3. Either choice leaves the scene at once. The two choices
		 * differ only in the musicVolume value they leave behind (50 or 0).
		 */
		public final void handleInput()
	  {
		  if(state == 3)
	   	{
			  if (KeyMap.wasPressed(262144))
	      {
	          GameCanvas.musicVolume = 50;
           	SceneManager.changeScene(nextScene, 0, 0);
           	return;
        }
	      if(KeyMap.wasPressed(524288))
	      {
            GameCanvas.musicVolume = 0;
            SceneManager.changeScene(nextScene, 0, 0);
	          return;
	      }
	    }
    }

		/**
		 * In mode 1 timer counts updates: starting from 3, the scene changes on the fourth call,
		 * when it drops to -1. In mode 2 the frame is advanced before the test, so the update that
		 * reaches threshold triggers the change.
		 */
		public final void update()
	  {
		  if(state == 1)
	    {
	        if(--timer < 0)
	            SceneManager.changeScene(nextScene, 0, 0);
	    } else
	    if(state == 2)
	    {
	        transition.nextFrame();
	        if(transition.getFrame() >= threshold)
	            SceneManager.changeScene(nextScene, 0, 0);
	    }
    }

    public final void reset()
    {
    }

		public final void render(Graphics g)
	  {
		   // The whole screen is filled with the background colour first, so each mode draws on a
		   // cleared frame, and any other state shows only this fill.
		   g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
       g.setColor(bgRed, bgGreen, bgBlue);
       g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Anchor 3 combines HCENTER and VCENTER, so x and y give the image's centre.
        if(state == 1)
       	   g.drawImage(image, x, y, 3);
	    else
	      if(state == 2)
	      {
	           transition.draw(x, y);
	      } 
				else if(state == 3)
			{
				   g.setColor(0xFFFFFF);
				   // The prompt reads "enable music?", with "yes" at the bottom left and "no" at
				   // the bottom right.
				   g.drawString("是否开启音乐",GameCanvas.screenWidth/2,GameCanvas.screenHeight/2,Graphics.HCENTER|Graphics.BASELINE);
				   g.drawString("是", 5, GameCanvas.screenHeight - 5, Graphics.BASELINE|Graphics.LEFT);
				   g.drawString("否", GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5, Graphics.BASELINE|Graphics.RIGHT);
				}
    }
}
