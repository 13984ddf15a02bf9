/*
 * Owns an M3G Camera, the Group that carries it, and a list of Agents driven alongside it. init
 * must come before any other call: it creates the group and attaches a perspective camera with
 * near plane 1.0 and far plane 1200. lookAt rebuilds the group's transform from an eye point and a
 * target, so moving the group moves the camera. updateNodes and release walk the agents in
 * insertion order.
 */
package unnamed;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;

public final class SceneView {
   public Group root;
   public Camera camera;
   private Vec3 side;
   private Vec3 scratch;
   private Vec3 upAxis;
   private float[] matrix;
   public Transform transform;
   private float fov;
   private float aspect;
   private float farPlane;
   private ResourceData children;

   public SceneView(boolean unused) {

   }

   public SceneView() {
      this(false);
   }

   public final void init(float aspect, float fov) {
      this.transform = new Transform();
      this.matrix = new float[16];
      this.camera = new Camera();
      this.root = new Group();
      this.side = new Vec3();
      this.scratch = new Vec3();
      this.upAxis = new Vec3();
      this.farPlane = 1200.0F;
      this.aspect = aspect;
      this.fov = fov;
      this.camera.setPerspective(this.fov, this.aspect, 1.0F, this.farPlane);
      ((Transformable)this.root).setTransform(this.transform);
      this.root.addChild(this.camera);
      this.children = new ResourceData(false);
   }

   public final void add(Agent agent) {
      this.children.add(agent);
   }

   public final void lookAt(Vec3 eye, Vec3 target, Vec3 up, Vec3 direction) {
      // The z axis points from target to eye, because an M3G camera looks down its negative z
      // axis.
      Vec3.differenceInto(this.scratch, eye, target);
      this.scratch.normalize();
      // The view axis is written back into the caller's vector, and CameraRig uses it as its
      // forward direction.
      direction.set(this.scratch);
      // The cross product up × z gives side, and z × side gives upAxis, so the three axes form an
      // orthonormal basis.
      Vec3.crossInto(this.side, up, this.scratch);
      this.side.normalize();
      Vec3.crossInto(this.upAxis, this.scratch, this.side);
      // The axes fill the rotation columns and eye fills the translation column of a row-major
      // matrix whose bottom row is 0, 0, 0, 1.
      this.matrix[0] = this.side.x;
      this.matrix[4] = this.side.y;
      this.matrix[8] = this.side.z;
      this.matrix[12] = 0.0F;
      this.matrix[1] = this.upAxis.x;
      this.matrix[5] = this.upAxis.y;
      this.matrix[9] = this.upAxis.z;
      this.matrix[13] = 0.0F;
      this.matrix[2] = this.scratch.x;
      this.matrix[6] = this.scratch.y;
      this.matrix[10] = this.scratch.z;
      this.matrix[14] = 0.0F;
      this.matrix[3] = eye.x;
      this.matrix[7] = eye.y;
      this.matrix[11] = eye.z;
      this.matrix[15] = 1.0F;
      float[] values = this.matrix;
      this.transform.set(values);
      ((Transformable)this.root).setTransform(this.transform);
   }

   public final void release() {
      int count = this.children.count;

      // Agents are released in insertion order before the list itself is cleared and dropped.
      for(int index = 0; index < count; ++index) {
         ((Agent)this.children.get(index)).release();
      }

      this.children.clear();
      this.children = null;
   }

   /**
    * Only the far plane changes; fov, aspect and the 1.0 near plane stay as init set them.
    */
   public final void setFar(float far) {
      this.farPlane = far;
      this.camera.setPerspective(this.fov, this.aspect, 1.0F, this.farPlane);
   }

   public final void updateNodes() {
      int count = this.children.count;

      for(int index = 0; index < count; ++index) {
         ((Agent)this.children.get(index)).update();
      }

   }
}
