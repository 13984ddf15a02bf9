package unnamed;

//Bearing, holds a direction vector and the dot product of two vectors
public final class Bearing {
    public Vec3 direction = new Vec3(); //Direction vector
    public float dot;
    
    /**
     * Only x and y change; z keeps its previous value.
     */
    public void set(float x, float y) {
        direction.x = x;
        direction.y = y;
    }
    
    public final void compute(Vec3 origin, Vec3 destination) {
        // direction takes destination's x, y and z but not w.
        dot = Vec3.dot(destination, origin);
        direction.set(destination);
    }

    public Bearing(boolean flag) {}

    public Bearing() {
    }
}
