package unnamed;

/** key of the scene cache: a resource id, equal by id. */
public final class CacheKey {

    public int id;

    public CacheKey(int id) {
        this.id = id;
    }

    public final boolean equals(Object other) {
        return other instanceof CacheKey && ((CacheKey) other).id == this.id;
    }

    public final int hashCode() {
        return this.id;
    }
}
