// Stand-in for JSR 184 (M3G) javax.microedition.m3g.Light: holds its mode and parameters
// (no 3D rendering on this host).
package javax.microedition.m3g;

public class Light extends Node {

    public static final int AMBIENT = 128, DIRECTIONAL = 129, OMNI = 130, SPOT = 131;

    int mode = DIRECTIONAL;
    float intensity = 1.0f;
    float spotAngle = 45.0f;
    float spotExponent = 0.0f;

    /** the game builds no lights and its data holds none: none is ever made */
    Light() {
    }

    public int getMode() {
        return mode;
    }

    public float getIntensity() {
        return intensity;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public void setSpotAngle(float angle) {
        if (angle < 0.0f || angle > 90.0f) {
            throw new IllegalArgumentException("spot angle not in [0, 90]");
        }
        spotAngle = angle;
    }

    public void setSpotExponent(float exponent) {
        if (exponent < 0.0f || exponent > 128.0f) {
            throw new IllegalArgumentException("spot exponent not in [0, 128]");
        }
        spotExponent = exponent;
    }
}
