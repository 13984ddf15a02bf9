// Stand-in for JSR 184 (M3G) javax.microedition.m3g.Transform: a real 4x4 row-major float matrix
// (only the members the game calls, plus what the other stand-ins need).
package javax.microedition.m3g;

public class Transform {

    /** row-major: element (row r, column c) is m[r * 4 + c] */
    final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    public void set(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException("matrix.length < 16");
        }
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void set(Transform transform) {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException("matrix.length < 16");
        }
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    /** replaces this matrix with its inverse (Gauss-Jordan with partial pivoting, in double precision) */
    public void invert() {
        double[] a = new double[16];
        double[] inv = new double[16];
        for (int i = 0; i < 16; i++) {
            a[i] = m[i];
            inv[i] = (i % 5 == 0) ? 1.0 : 0.0;
        }
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int row = col + 1; row < 4; row++) {
                if (Math.abs(a[row * 4 + col]) > Math.abs(a[pivot * 4 + col])) {
                    pivot = row;
                }
            }
            if (a[pivot * 4 + col] == 0.0) {
                throw new ArithmeticException("Transform is not invertible");
            }
            swapRows(a, col, pivot);
            swapRows(inv, col, pivot);
            double p = a[col * 4 + col];
            for (int c = 0; c < 4; c++) {
                a[col * 4 + c] /= p;
                inv[col * 4 + c] /= p;
            }
            for (int row = 0; row < 4; row++) {
                double f = a[row * 4 + col];
                if (row != col && f != 0.0) {
                    for (int c = 0; c < 4; c++) {
                        a[row * 4 + c] -= f * a[col * 4 + c];
                        inv[row * 4 + c] -= f * inv[col * 4 + c];
                    }
                }
            }
        }
        for (int i = 0; i < 16; i++) {
            m[i] = (float) inv[i];
        }
    }

    private static void swapRows(double[] a, int r1, int r2) {
        for (int c = 0; c < 4; c++) {
            double t = a[r1 * 4 + c];
            a[r1 * 4 + c] = a[r2 * 4 + c];
            a[r2 * 4 + c] = t;
        }
    }

    /** this = this * R, R the rotation of angle degrees about (ax, ay, az), counter-clockwise looking down the axis */
    public void postRotate(float angle, float ax, float ay, float az) {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (angle == 0.0f) {
            return;
        }
        if (len == 0.0f) {
            throw new IllegalArgumentException("rotation axis is zero and angle is not");
        }
        float x = ax / len, y = ay / len, z = az / len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad), t = 1.0f - c;
        postMultiply(new float[] {
            x * x * t + c,     x * y * t - z * s, x * z * t + y * s, 0,
            y * x * t + z * s, y * y * t + c,     y * z * t - x * s, 0,
            z * x * t - y * s, z * y * t + x * s, z * z * t + c,     0,
            0,                 0,                 0,                 1 });
    }

    /** multiplies each 4-float vector (x y z w) of the array in place by this matrix: v' = M v */
    public void transform(float[] vectors) {
        if (vectors.length % 4 != 0) {
            throw new IllegalArgumentException("vectors.length is not a multiple of 4");
        }
        for (int i = 0; i < vectors.length; i += 4) {
            float x = vectors[i], y = vectors[i + 1], z = vectors[i + 2], w = vectors[i + 3];
            for (int r = 0; r < 4; r++) {
                vectors[i + r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3] * w;
            }
        }
    }

    /** this = this * b (b row-major) */
    void postMultiply(float[] b) {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                r[row * 4 + col] = m[row * 4] * b[col] + m[row * 4 + 1] * b[4 + col]
                        + m[row * 4 + 2] * b[8 + col] + m[row * 4 + 3] * b[12 + col];
            }
        }
        System.arraycopy(r, 0, m, 0, 16);
    }
}
