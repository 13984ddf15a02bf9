/*
 * Each update finds the car at record.carIndex in SceneRenderer.actorLayer and passes its
 * transform to record.apply.
 */
package unnamed;

public final class HudController extends Agent {

    public CarRecord record;

    public final void update() {
        Car car = SceneRenderer.actorLayer.getCar(this.record.carIndex);
        this.record.apply(car.transform);
    }

    public final void release() {
    }
}
