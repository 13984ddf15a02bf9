package unnamed;

import java.io.IOException;

/** a step of a load plan; the plain one runs once the track's own chunks are all loaded and applies the track. */
public class Action {

    public Action() {
    }

    public Action(boolean unused) {
        this();
    }

    public void run(long lastId) throws IOException {
        SceneRenderer.memoryGame.applyTrack();
    }
}
