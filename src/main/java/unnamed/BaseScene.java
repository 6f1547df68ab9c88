package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A scene run by GameCanvas. While runState is 0 (loading) the canvas calls only updateScene();
 * the scene asks to move on by setting nextState, which the canvas copies into runState. While
 * runState is 1 (running) the canvas calls handleInput(), update() and render(Graphics).
 */
public abstract class BaseScene
{

    /** View size, the same for every scene (GameWorld reads it from static code). */
    public static int viewWidth;
    public static int viewHeight;

    /** Loading sub-step; the loading bar is step * 10 pixels long. */
    public int step;

    /** State the scene asks for, taken by the canvas at the end of a loading frame; -1 for none. */
    public int nextState = -1;

    /** 0 loading, 1 running. */
    public int runState;

    /** Scene to go to next, set by whoever creates this one. */
    public BaseScene nextScene;

    public BaseScene(int width, int height)
    {
        // Static, so the most recently built scene sets the size for every scene.
        viewWidth = width;
        viewHeight = height;
    }

    public void setState(int state)
    {
        runState = state;
        // A new state drops any pending request and restarts the loading steps.
        step = 0;
        nextState = -1;
    }

    /**
     * Goes back to loading, starting at the given step (clearMemory starts at 2 because it has
     * already done step 1's reset).
     */
    public void switchScene(int firstStep)
    {
        runState = 0;
        // Only the loading state is reset; the scene keeps its other fields.
        step = firstStep;
        nextState = -1;
    }

    /**
     * Runs one input and logic pass at once, e.g. right after a script pressed a key.
     */
    public void refresh()
    {
        // Input before logic, the same order as a running frame.
        handleInput();
        update();
    }

    /** Input, each running frame. */
    public void handleInput()
    {
        // An override that skips super never reaches updateGame.
        updateGame();
    }

    /** Logic, each running frame. */
    public void update()
    {
        tick();
    }

    /** Called when the scene becomes current. */
    public void reset()
    {
    }

    /** Drawing, each running frame. */
    public void render(Graphics g)
    {
    }

    /** Loading, each loading frame; a scene with nothing to load runs at once. */
    public void updateScene()
    {
        // With nothing to load, the first loading frame asks to run.
        nextState = 1;
    }

    /** GameWorld's input hook, reached through handleInput. */
    public void updateGame()
    {
    }

    /** GameWorld's logic hook, reached through update. */
    public void tick()
    {
    }
}
