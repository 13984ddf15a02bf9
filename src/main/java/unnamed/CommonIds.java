package unnamed;

/** load-plan steps that run an action: the high word is SceneCache.noEntry, the low word the action slot. */
public final class CommonIds {

    /** slot 0: the MeshIndexLoader, on the markers chunk just loaded */
    public static final long frameBase = ((long) SceneCache.noEntry << 32) | 0L;
    /** slot 1: the plain Action, once the track's own chunks are in */
    public static final long frameEnd = ((long) SceneCache.noEntry << 32) | 1L;
}
