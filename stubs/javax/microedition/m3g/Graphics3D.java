// Stand-in for JSR 184 (M3G) javax.microedition.m3g.Graphics3D: binds an lcdui Graphics and, on render,
// only clears the viewport to the World's Background colour (no 3D rendering on this host).
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {

    private static Graphics3D instance;

    private Graphics target;
    private int viewportX, viewportY, viewportWidth, viewportHeight;
    private Camera camera;
    private final Transform cameraTransform = new Transform();

    private Graphics3D() {
    }

    public static synchronized Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /** binds a javax.microedition.lcdui.Graphics; the viewport starts as its clip rectangle */
    public synchronized void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (target == null) {
            throw new NullPointerException("target is null");
        }
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        if (!(target instanceof Graphics)) {
            throw new IllegalArgumentException("target is not a Graphics");
        }
        this.target = (Graphics) target;
        setViewport(this.target.getClipX(), this.target.getClipY(),
                Math.max(1, this.target.getClipWidth()), Math.max(1, this.target.getClipHeight()));
    }

    public synchronized void releaseTarget() {
        target = null;
    }

    public synchronized void setViewport(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("viewport width or height <= 0");
        }
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    /** draws nothing of the scene: fills the viewport with the World's Background colour (black without one) */
    public synchronized void render(World world) {
        if (world == null) {
            throw new NullPointerException("world is null");
        }
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
        Background background = world.background;
        int previous = target.getColor();
        target.setColor(background == null ? 0x000000 : background.color & 0xFFFFFF);
        target.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
        target.setColor(previous);
    }

    /** the camera (and its transform) used for immediate-mode rendering */
    public synchronized void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        if (transform == null) {
            cameraTransform.setIdentity();
        } else {
            cameraTransform.set(transform);
        }
    }

    /** this stand-in keeps no immediate-mode lights, so there is nothing to clear */
    public synchronized void resetLights() {
    }
}
