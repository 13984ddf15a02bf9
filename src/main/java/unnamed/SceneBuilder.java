package unnamed;

/** runs the agents of the scene view (the chase camera) each frame. */
public final class SceneBuilder {

    private SceneView view;

    public final void init() {
        this.view = null;
    }

    public final void build(SceneView view) {
        this.view = view;
    }

    public final void update() {
        this.view.updateNodes();
    }

    public final void release() {
        this.view.release();
        this.view = null;
    }
}
