package unnamed;

/** a box with its three axes, its centre and its half extents along them. */
public final class OrientedBox {

    public Vec3[] axes = new Vec3[]{new Vec3(), new Vec3(), new Vec3()};
    public Vec3 center = new Vec3();
    public Vec3 halfExtents = new Vec3();
}
