package unnamed;

/** something run once a frame for a car record or a view. */
public abstract class Agent {

    public abstract void update();

    public abstract void release();
}
