package unnamed;

/**
 * Switches the current scene.
 */
public final class SceneManager
{

    /**
     * Makes the scene current in the given run state and step; (0, 0) starts it loading from
     * the beginning.
     */
    public static void changeScene(BaseScene scene, int state, int step)
    {
        scene.setState(state);
        scene.step = step;
        // State and step are set first, so they are already in place when the scene becomes
        // current.
        GameCanvas.setScene(scene);
    }
}
