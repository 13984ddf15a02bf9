/*
 * Places a third-person camera relative to a moving transform and hands the result to a SceneView.
 * attach picks the followed transform and a mode, 0 for a car and 1 for a bare transform, and
 * applyMode sets the eye and target offsets and the up vector; setEye and setTarget can override
 * the offsets. Each update reads the followed matrix, builds the look point and the camera
 * location, smooths the location in x and z, calls SceneView.lookAt, and turns the resulting
 * direction into a quantized heading. init must run before attach, and after release nothing works
 * until init runs again.
 */
package unnamed;

import javax.microedition.m3g.Transform;

public final class CameraRig extends Agent {

    private SceneView view;
    private Car car;
    private Transform transform;
    public Vec3 position;
    public float heading;
    private Vec3 forward;
    public Vec3 eyePos;
    private Vec3 eye;
    private Vec3 target;
    public Vec3 smoothTarget;
    private Vec3 up;
    private float[] matrix;
    /**
     * 0 while following a car, which update needs for its speed-scaled smoothing; 1 after
     * attach(Transform).
     */
    private int mode;
    private float yawIndex;
    
    public final void init(SceneView sceneView) {
        this.transform = new Transform();
        this.eyePos = new Vec3();
        this.target = new Vec3(0.0F, 0.0F, 0.0F);
        this.eye = new Vec3(0.0F, 0.0F, 0.0F);
        this.smoothTarget = new Vec3();
        this.position = new Vec3();
        this.forward = new Vec3();
        this.up = new Vec3(0.0F, 1.0F, 0.0F);
        this.matrix = new float[16];
        this.view = sceneView;
        this.heading = 0.0F;
    }

    public final void release() {
        this.matrix = null;
        this.up = null;
        this.forward = null;
        this.position = null;
        this.smoothTarget = null;
        this.eye = null;
        this.target = null;
        this.eyePos = null;
        this.transform = null;
    }

    private void applyMode() {
        switch(0) {
        case 0:
            // In mode 1 only up is reset below, so eye and target keep their earlier values or
            // those given through setEye and setTarget.
            if(this.mode == 0) {
                // With setup[18] at 11 and setup[20] at 2, target becomes (51, 9, 51), height is 7
                // - 51/12.75 = 3, and eye becomes (0, 5, 0).
                this.target.set(this.car.setup[18] + 40.0F, this.car.setup[20] + 7.0F, this.car.setup[18] + 40.0F);
                float height = 7.0F - (this.car.setup[18] + 40.0F) / 12.75F;
                this.eye.set(0.0F, this.car.setup[20] + height, 0.0F);
            }

            this.up.set(0.0F, 1.0F, 0.0F);
            break;
        case 1:
            this.target.set(0.0F, 700.0F, 0.0F);
            this.eye.set(0.0F, 0.0F, 0.0F);
            this.up.set(1.0F, 0.0F, 0.0F);
            break;
        case 2:
            if(this.mode == 0) {
                this.target.set(-this.car.setup[18], this.car.setup[20] / 2.0F, -this.car.setup[18]);
                this.eye.set(42.0F, this.car.setup[20] / 2.0F - 1.5F, 42.0F);
            } else {
                this.target.set(-10.0F, 10.0F, -10.0F);
                this.eye.set(42.0F, 10.0F, 42.0F);
            }

            this.up.set(0.0F, 1.0F, 0.0F);
        }

    }

    public final void attach(Car car) {
        this.car = car;
        // The rig shares the car's own Transform object, so each update sees the car's current
        // pose.
        this.transform = car.transform;
        this.mode = 0;
        this.applyMode();
    }

    public final void attach(Transform transform) {
        this.transform = transform;
        this.mode = 1;
        this.applyMode();
    }

    public final void setEye(float x, float y, float z) {
        this.eye.set(x, y, z);
    }

    public final void setTarget(float x, float y, float z) {
        this.target.set(x, y, z);
    }

    public CameraRig() {
    }

    public final void update() {
        // Transform.get fills the matrix row-major, so indices 3, 7 and 11 hold the translation
        // and 2, 6 and 10 the local z axis.
        this.transform.get(this.matrix);
        // position is the point later passed to lookAt as its target: the followed origin plus
        // eye, with the x and z offsets scaled by the matching z-axis components.
        this.position.x = this.matrix[3] + this.eye.x * this.matrix[2];
        this.position.y = this.matrix[7] + this.eye.y;
        this.position.z = this.matrix[11] + this.eye.z * this.matrix[10];
        // forward has not been refreshed yet, so smoothTarget is built from the previous frame's
        // direction, which lookAt wrote into forward.
        this.smoothTarget.x = this.matrix[3] + this.target.x * this.forward.x;
        this.smoothTarget.y = this.matrix[7] + this.target.y;
        this.smoothTarget.z = this.matrix[11] + this.target.z * this.forward.z;
        this.forward.x = -this.matrix[2];
        this.forward.y = -this.matrix[6];
        this.forward.z = -this.matrix[10];
        // eyePos, the camera location, takes the same offset along the current frame's direction,
        // so its gap from smoothTarget reflects how far the direction turned.
        this.eyePos.x = this.matrix[3] + this.target.x * this.forward.x;
        this.eyePos.y = this.matrix[7] + this.target.y;
        this.eyePos.z = this.matrix[11] + this.target.z * this.forward.z;
        switch(this.mode) {
        case 0:
            if(0 == 0) {
                // The blend factor grows with speed: at speed 10 and alphaLevel 1.0 it is 0.01 +
                // 10 * 0.05 = 0.51.
                this.eyePos.x = Car.lerp(0.01F + this.car.getSpeed() * (SceneRenderer.alphaLevel * 0.05F), this.smoothTarget.x, this.eyePos.x);
                this.eyePos.z = Car.lerp(0.01F + this.car.getSpeed() * (SceneRenderer.alphaLevel * 0.05F), this.smoothTarget.z, this.eyePos.z);
            }
            break;
        default:
            this.eyePos.x = Car.lerp(0.9F, this.smoothTarget.x, this.eyePos.x);
            this.eyePos.z = Car.lerp(0.9F, this.smoothTarget.z, this.eyePos.z);
        }

        // lookAt aims from eyePos toward position and writes the normalized view direction back
        // into forward, which the heading below and the next update read.
        this.view.lookAt(this.eyePos, this.position, this.up, this.forward);
        if(0 != 2) {
            this.heading = (float)Car.atan2(this.forward.x, this.forward.z);
            if(this.heading < 0.0F) {
                // 3.14 + (h + 3.14) is h + 6.28, so an angle of -1.57 becomes 4.71 and the scaling
                // below yields 191.
                this.heading = 3.14F + (this.heading + 3.14F);
            }

            // scale the angle to a 0..256 range
            this.heading = (float)((int)(this.heading * 40.76F));
            this.yawIndex = -this.heading;
        }

    }

    /**
     * Places the camera as update does, but uses the caller's direction in place of the
     * transform's z axis and applies no smoothing.
     */
    public final void followPoint(Vec3 direction) {
        this.transform.get(this.matrix);
        this.position.x = this.matrix[3] + this.eye.x * direction.x;
        this.position.y = this.matrix[7] + this.eye.y;
        this.position.z = this.matrix[11] + this.eye.z * direction.z;
        this.forward.x = -direction.x;
        this.forward.y = -direction.y;
        this.forward.z = -direction.z;
        this.eyePos.x = this.matrix[3] + this.target.x * this.forward.x;
        this.eyePos.y = this.matrix[7] + this.target.y;
        this.eyePos.z = this.matrix[11] + this.target.z * this.forward.z;
        this.view.lookAt(this.eyePos, this.position, this.up, this.forward);
        if(0 != 2) {
            this.heading = (float)Car.atan2(this.forward.x, this.forward.z);
            if(this.heading < 0.0F) {
                this.heading = 3.14F + (this.heading + 3.14F);
            }

            // scale the angle to a 0..256 range
            this.heading = (float)((int)(this.heading * 40.76F));
            this.yawIndex = -this.heading;
        }

    }

    public final int getYawIndex() {
        return (int)this.yawIndex;
    }
}
