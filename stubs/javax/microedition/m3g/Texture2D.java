// Stand-in for JSR 184 (M3G) javax.microedition.m3g.Texture2D: holds its image, blending,
// wrapping and filtering (no 3D rendering on this host).
package javax.microedition.m3g;

import java.util.List;

public class Texture2D extends Transformable {

    public static final int FILTER_BASE_LEVEL = 208, FILTER_LINEAR = 209, FILTER_NEAREST = 210;
    public static final int FUNC_ADD = 224, FUNC_BLEND = 225, FUNC_DECAL = 226, FUNC_MODULATE = 227, FUNC_REPLACE = 228;
    /**
     * Package-private in this stub, unlike M3G, where these wrap constants are public and set
     * through setWrapping, which this stub lacks.
     */
    static final int WRAP_CLAMP = 240, WRAP_REPEAT = 241;

    Image2D image;
    int blendColor;
    int blending = FUNC_MODULATE;
    int wrapS = WRAP_REPEAT, wrapT = WRAP_REPEAT;
    int levelFilter = FILTER_BASE_LEVEL, imageFilter = FILTER_NEAREST;

    /** made by the Loader (the game builds no textures itself) */
    Texture2D() {
    }

    public Image2D getImage() {
        return image;
    }

    public void setFiltering(int levelFilter, int imageFilter) {
        if (levelFilter < FILTER_BASE_LEVEL || levelFilter > FILTER_NEAREST
                || (imageFilter != FILTER_LINEAR && imageFilter != FILTER_NEAREST)) {
            throw new IllegalArgumentException("invalid filtering " + levelFilter + ", " + imageFilter);
        }
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    public void setBlending(int func) {
        if (func < FUNC_ADD || func > FUNC_REPLACE) {
            throw new IllegalArgumentException("invalid blending " + func);
        }
        blending = func;
    }

    void references(List<Object3D> out) {
        super.references(out);
        out.add(image);
    }
}
