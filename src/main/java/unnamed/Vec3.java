package unnamed;

//Vec3 class, pretty much works like any 3D vector class
//You might wanna pay attention to the W component
public class Vec3 {
    //Constructors
    public Vec3(float tx, float ty, float tz) { //Component constructor
            x = tx;
            y = ty;
            z = tz;
            w = 1.0f;
    }
    public Vec3(Vec3 vec, boolean flag) { //Clone vector
        this(vec);
    }
    public Vec3() { w = 1; } //Empty vector
    public Vec3(Vec3 vec) { //Copy vector, including W
        x = vec.x;
        y = vec.y;
        z = vec.z;
        w = vec.w;
    }
    //Variables
    public float x;
    public float y;
    public float z;
    public float w;
    /**
     * speed is copied by neither set nor the copy constructor.
     */
    public float speed;
    //Methods related to itself
    public final void set(float tx, float ty, float tz) {
            x = tx;
            y = ty;
            z = tz;
    }
    /**
     * Copies only x, y and z, so w and speed keep their values.
     */
    public final void set(Vec3 vec) {
        x = vec.x;
        y = vec.y;
        z = vec.z;
    }
    /**
     * Length, the distances and normalize all ignore w.
     */
    public final float length() {
            return (float) Math.sqrt((x * x) + (y * y) + (z * z));
    }
    //Methods with no side effects
    //Distance, finds distance between two vectors
    public static float distance(Vec3 v1, Vec3 v2) {
        return (float) Math.sqrt(((v2.x - v1.x) * (v2.x - v1.x)) + ((v2.y - v1.y) * (v2.y - v1.y)) + ((v2.z - v1.z) * (v2.z - v1.z)));
    }
    //Distance Squared differs from Distance in that it doesn't square root the result
    public static float distanceSquared(Vec3 v1, Vec3 v2) {
        return ((v2.x - v1.x) * (v2.x - v1.x)) + ((v2.y - v1.y) * (v2.y - v1.y)) + ((v2.z - v1.z) * (v2.z - v1.z));
    }
    //Dot product of two vectors
    public static final float dot(Vec3 v1, Vec3 v2) {
            return (v1.x * v2.x + v1.y * v2.y + v1.z * v2.z);
    }
    //Methods that affect something else
    //Static Cross Product, stores v1 x v2 into the first vector
    public static void crossInto(Vec3 out, Vec3 v1, Vec3 v2) {
        // out must not be v1 or v2, because out.x is overwritten before the y and z terms read it.
        out.x = v1.y*v2.z - v1.z*v2.y;
        out.y = v1.z*v2.x - v1.x*v2.z;
        out.z = v1.x*v2.y - v1.y*v2.x;
    }
    public final void setCross(Vec3 v1, Vec3 v2) {
            // Likewise, this must not be v1 or v2.
            x = v1.y * v2.z - v1.z * v2.y;
            y = v1.z * v2.x - v1.x * v2.z;
            z = v1.x * v2.y - v1.y * v2.x;
    }
    //Substracting into the first vector
    public static final void differenceInto(Vec3 to, Vec3 v1, Vec3 v2) {
        // Each component reads only its own inputs, so to may be v1 or v2; Driver relies on this.
        to.x = v1.x - v2.x;
        to.y = v1.y - v2.y;
        to.z = v1.z - v2.z;
    }
    public final void setDifference(Vec3 v1, Vec3 v2) {
            x = v1.x - v2.x;
            y = v1.y - v2.y;
            z = v1.z - v2.z;
    }
    //Static addition of a vector
    public static final void sumInto(Vec3 to, Vec3 v1, Vec3 v2) {
        to.x = v1.x + v2.x;
        to.y = v1.y + v2.y;
        to.z = v1.z + v2.z;
    }
    public final void setSum(Vec3 v1, Vec3 v2) {
            x = v1.x + v2.x;
            y = v1.y + v2.y;
            z = v1.z + v2.z;
    }
    //Adding another vector to the current Vec3
    public final void add(Vec3 vec) {
            x += vec.x;
            y += vec.y;
            z += vec.z;
    }
    //Substracting another vector to the current Vec3
    public final void subtract(Vec3 vec) {
            x -= vec.x;
            y -= vec.y;
            z -= vec.z;
    }
    //Scaling the vector, by dividing or multiplying all it's components
    public final void divide(float n) {
            x /= n;
            y /= n;
            z /= n;
    }
    public final void multiply(float n) {
            x *= n;
            y *= n;
            z *= n;
    }
    //Normalizing, taking the unit vector
    public final void normalize()
    {
            float mag = (float) Math.sqrt((x * x) + (y * y) + (z * z));
            //Avoid dividing by a near-zero magnitude
            if (mag <= 0.000001f)
                    mag = 1.0f;
            x /= mag;
            y /= mag;
            z /= mag;
    }
}
