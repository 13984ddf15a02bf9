/*
 * Keeps the scene's cars in one ResourceData list and drives them as a group. init must run first:
 * addCar builds each car from its record and appends it, and scaleActors steps every non-null car.
 * release calls releaseRefs on each car, then clears and drops the list. actorCount counts
 * additions and is reset to zero on release.
 */
package unnamed;

public final class ActorLayer extends BaseController {

    private ResourceData store;
    public static int actorCount;

    public final int init(int capacity, int increment) {
        this.store = new ResourceData(capacity, increment);
        return 0;
    }

    public final int release() {
        int count = this.store.count;

        Car car;
        for (int index = 0; index < count; ++index) {
            // Slots may hold null, so each entry is checked before use.
            if ((car = (Car) this.store.get(index)) != null) {
                car.releaseRefs();
            }
        }

        this.store.clear();
        actorCount = 0;
        this.store = null;
        return 0;
    }

    public final int addCar(CarRecord record) {
        Car car;
        (car = new Car()).init(record);
        this.store.add(car);
        ++actorCount;
        return 0;
    }

    public final int scaleActors() {
        // Every car gets half of alphaLevel; at alphaLevel 1.0 each car steps by 0.5.
        float factor = SceneRenderer.alphaLevel / 2.0F;
        int count = this.store.count;

        Car car;
        for (int index = 0; index < count; ++index) {
            if ((car = (Car) this.store.get(index)) != null) {
                car.step(factor);
            }
        }

        return 0;
    }

    public final Car getCar(int index) {
        return (Car) this.store.get(index);
    }
}
