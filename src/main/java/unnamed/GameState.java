/*
 * Holds the race's car records and updates each one per refresh; setup must come before every
 * other call, including after release.
 */
package unnamed;

/** the car records of the race, run each frame. */
public final class GameState {

    private ResourceData records;

    public final void setup(int capacity, int increment) {
        this.records = new ResourceData(capacity, increment);
    }

    public final void register(CarRecord record) {
        this.records.add(record);
    }

    public final void refresh() {
        // Bounded by count, not capacity, so empty trailing slots are never touched.
        for (int index = 0; index < this.records.count; ++index) {
            ((CarRecord) this.records.get(index)).update();
        }
    }

    public final void release() {
        this.records.clear();
        this.records = null;
    }
}
