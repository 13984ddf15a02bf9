// Stand-in for JSR 184 (M3G) javax.microedition.m3g.Transformable: translation, orientation, scale
// and general transform, composed as T R S M (no 3D rendering on this host).
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

    float tx, ty, tz;
    float sx = 1.0f, sy = 1.0f, sz = 1.0f;
    Transform orientation = new Transform();
    Transform matrix = new Transform();

    Transformable() {
    }

    public void translate(float x, float y, float z) {
        tx += x;
        ty += y;
        tz += z;
    }

    /** orientation = orientation * rotation(angle degrees about the axis) */
    public void postRotate(float angle, float ax, float ay, float az) {
        orientation.postRotate(angle, ax, ay, az);
    }

    /** sets the general transform M (null: identity); a Node's M must have the bottom row 0 0 0 1 */
    public void setTransform(Transform transform) {
        if (transform == null) {
            matrix.setIdentity();
            return;
        }
        float[] m = transform.m;
        if (this instanceof Node && (m[12] != 0.0f || m[13] != 0.0f || m[14] != 0.0f || m[15] != 1.0f)) {
            throw new IllegalArgumentException("bottom row of a Node transform must be 0 0 0 1");
        }
        matrix.set(transform);
    }

    /** transform = T R S M */
    public void getCompositeTransform(Transform transform) {
        Transform c = new Transform();
        c.m[3] = tx;
        c.m[7] = ty;
        c.m[11] = tz;
        c.postMultiply(orientation.m);
        c.postMultiply(new float[] { sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1 });
        c.postMultiply(matrix.m);
        transform.set(c);
    }

    void duplicated() {
        super.duplicated();
        Transform o = new Transform();
        o.set(orientation);
        orientation = o;
        Transform g = new Transform();
        g.set(matrix);
        matrix = g;
    }
}
