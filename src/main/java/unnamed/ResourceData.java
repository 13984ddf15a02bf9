/*
 * An append-only object array that counts its items in count and grows by the increment whenever
 * an add finds it full.
 */
package unnamed;

/** a list that grows by a fixed increment. */
public final class ResourceData {

    private Object[] items;
    private int increment;
    public int count;

    public ResourceData(int capacity, int increment) {
        this.items = new Object[capacity];
        this.increment = increment;
    }

    public ResourceData(boolean unused) {
        this(8, 8);
    }

    public final Object get(int index) {
        return this.items[index];
    }

    public final void add(Object item) {
        // With capacity 8 and increment 8, the ninth add copies the 8 items into a 16-slot array.
        if (this.count == this.items.length) {
            Object[] grown = new Object[this.items.length + this.increment];
            System.arraycopy(this.items, 0, grown, 0, this.count);
            this.items = grown;
        }
        this.items[this.count++] = item;
    }

    public final void clear() {
        // Nulls the used slots so cleared items can be collected; the array keeps its grown size.
        for (int index = 0; index < this.count; ++index) {
            this.items[index] = null;
        }
        this.count = 0;
    }
}
