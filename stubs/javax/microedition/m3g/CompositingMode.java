// Stand-in for JSR 184 (M3G) javax.microedition.m3g.CompositingMode: holds blending, alpha threshold
// and depth offset (no 3D rendering on this host).
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

    static final int ALPHA = 64, ALPHA_ADD = 65, MODULATE = 66, MODULATE_X2 = 67, REPLACE = 68;

    int blending = REPLACE;
    float alphaThreshold;
    float depthOffsetFactor, depthOffsetUnits;

    public CompositingMode() {
    }

    public void setAlphaThreshold(float threshold) {
        if (threshold < 0.0f || threshold > 1.0f) {
            throw new IllegalArgumentException("alpha threshold not in [0, 1]");
        }
        alphaThreshold = threshold;
    }

    public void setDepthOffset(float factor, float units) {
        depthOffsetFactor = factor;
        depthOffsetUnits = units;
    }
}
