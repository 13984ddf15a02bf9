// Stand-in for JSR 184 (M3G) javax.microedition.m3g.Material: holds its colours and shininess
// (no 3D rendering on this host).
package javax.microedition.m3g;

public class Material extends Object3D {

    public static final int AMBIENT = 1024, DIFFUSE = 2048, EMISSIVE = 4096, SPECULAR = 8192;

    int ambient = 0x00333333, diffuse = 0xFFCCCCCC, emissive, specular;
    float shininess;

    public Material() {
    }

    /** sets the ARGB colour of each target named in the AMBIENT | DIFFUSE | EMISSIVE | SPECULAR mask */
    public void setColor(int target, int argb) {
        if (target == 0 || (target & ~(AMBIENT | DIFFUSE | EMISSIVE | SPECULAR)) != 0) {
            throw new IllegalArgumentException("invalid color target " + target);
        }
        if ((target & AMBIENT) != 0) ambient = argb;
        if ((target & DIFFUSE) != 0) diffuse = argb;
        if ((target & EMISSIVE) != 0) emissive = argb;
        if ((target & SPECULAR) != 0) specular = argb;
    }

    public void setShininess(float shininess) {
        if (shininess < 0.0f || shininess > 128.0f) {
            throw new IllegalArgumentException("shininess not in [0, 128]");
        }
        this.shininess = shininess;
    }
}
