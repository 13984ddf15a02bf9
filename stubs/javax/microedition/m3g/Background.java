// Stand-in for JSR 184 (M3G) javax.microedition.m3g.Background: holds colour, image, image modes
// and crop rectangle (no 3D rendering on this host).
package javax.microedition.m3g;

import java.util.List;

public class Background extends Object3D {

    public static final int BORDER = 32, REPEAT = 33;

    int color;
    Image2D image;
    int modeX = BORDER, modeY = BORDER;
    int cropX, cropY, cropWidth, cropHeight;

    public Background() {
    }

    public void setColor(int argb) {
        color = argb;
    }

    /** sets the image (RGB or RGBA, or null) and resets the crop rectangle to the whole image */
    public void setImage(Image2D image) {
        if (image != null && image.format != Image2D.RGB && image.format != Image2D.RGBA) {
            throw new IllegalArgumentException("background image must be RGB or RGBA");
        }
        this.image = image;
        cropX = 0;
        cropY = 0;
        cropWidth = (image == null) ? 0 : image.width;
        cropHeight = (image == null) ? 0 : image.height;
    }

    public void setImageMode(int modeX, int modeY) {
        if ((modeX != BORDER && modeX != REPEAT) || (modeY != BORDER && modeY != REPEAT)) {
            throw new IllegalArgumentException("invalid image mode");
        }
        this.modeX = modeX;
        this.modeY = modeY;
    }

    public void setCrop(int x, int y, int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("negative crop size");
        }
        cropX = x;
        cropY = y;
        cropWidth = width;
        cropHeight = height;
    }

    public int getCropX() {
        return cropX;
    }

    public int getCropY() {
        return cropY;
    }

    void references(List<Object3D> out) {
        super.references(out);
        out.add(image);
    }
}
