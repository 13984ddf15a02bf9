// Stand-in for JSR 184 (M3G) javax.microedition.m3g.Camera: holds its projection
// (no 3D rendering on this host).
package javax.microedition.m3g;

public class Camera extends Node {

    static final int PERSPECTIVE = 50;

    int projection;
    float fovy, aspectRatio, near, far;

    public Camera() {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (aspectRatio <= 0 || near <= 0 || far <= 0 || near == far || fovy <= 0 || fovy >= 180) {
            throw new IllegalArgumentException("invalid perspective");
        }
        this.projection = PERSPECTIVE;
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
