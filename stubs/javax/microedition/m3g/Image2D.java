// Stand-in for JSR 184 (M3G) javax.microedition.m3g.Image2D: holds format, size and the pixels
// (an lcdui Image, or the palette/pixel bytes read by the Loader) (no 3D rendering on this host).
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {

    static final int ALPHA = 96;
    public static final int RGB = 99, RGBA = 100;

    int format;
    int width, height;
    boolean mutable;
    Image image;
    byte[] palette, pixels;

    /** an immutable image with the pixels of the given javax.microedition.lcdui.Image */
    public Image2D(int format, Object image) {
        if (image == null) {
            throw new NullPointerException("image is null");
        }
        if (format < ALPHA || format > RGBA || !(image instanceof Image)) {
            throw new IllegalArgumentException("invalid format or not an Image");
        }
        this.format = format;
        // Keeps the Image itself, where M3G copies its pixels at construction.
        this.image = (Image) image;
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
    }

    /** made by the Loader, which fills the fields */
    Image2D() {
    }
}
