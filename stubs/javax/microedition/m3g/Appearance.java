// Stand-in for JSR 184 (M3G) javax.microedition.m3g.Appearance: holds compositing mode, material
// and textures (no 3D rendering on this host).
package javax.microedition.m3g;

import java.util.Arrays;
import java.util.List;

public class Appearance extends Object3D {

    /** texture units of this stand-in "device" */
    static final int TEXTURE_UNITS = 2;

    int layer;
    CompositingMode compositingMode;
    Material material;
    Texture2D[] textures = new Texture2D[TEXTURE_UNITS];

    public Appearance() {
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    void references(List<Object3D> out) {
        super.references(out);
        out.add(compositingMode);
        out.add(material);
        out.addAll(Arrays.asList(textures));
    }
}
