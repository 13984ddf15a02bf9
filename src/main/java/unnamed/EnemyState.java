package unnamed;

/** the computer drivers' shared state: 2 once set up, 0 once released. */
public final class EnemyState extends BaseController {

    public final void init() {
        this.state = 2;
    }

    public final void release() {
        this.state = 0;
    }
}
