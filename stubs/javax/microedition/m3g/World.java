// Stand-in for JSR 184 (M3G) javax.microedition.m3g.World: the scene root with its active camera
// and background (no 3D rendering on this host).
package javax.microedition.m3g;

import java.util.List;

public class World extends Group {

    Camera activeCamera;
    Background background;

    public World() {
    }

    public void setActiveCamera(Camera camera) {
        if (camera == null) {
            throw new NullPointerException("camera is null");
        }
        activeCamera = camera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    void references(List<Object3D> out) {
        super.references(out);
        out.add(activeCamera);
        out.add(background);
    }
}
