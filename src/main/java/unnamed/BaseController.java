package unnamed;

/** base of the game's controllers: a state code and the steps a controller may take. */
public abstract class BaseController {

    public int state;

    public int update() {
        return 0;
    }

    public int initialize() {
        return 0;
    }

    public void enter() {
    }
}
