// Stand-in for JSR 184 (M3G) javax.microedition.m3g.TriangleStripArray: holds triangle strips,
// with explicit indices or implicit ones from a first index (no 3D rendering on this host).
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {

    /** explicit indices (null when implicit) */
    int[] indices;
    /** first index of implicit strips */
    int firstIndex;
    int[] stripLengths;

    /** strips of explicit indices: the first stripLengths[0] indices make strip 0, and so on */
    public TriangleStripArray(int[] indices, int[] stripLengths) {
        int count = checkStrips(stripLengths);
        if (indices.length < count) {
            throw new IllegalArgumentException("fewer indices than the strips need");
        }
        this.indices = new int[count];
        for (int i = 0; i < count; i++) {
            if (indices[i] < 0 || indices[i] > 65535) {
                throw new IllegalArgumentException("index out of [0, 65535]: " + indices[i]);
            }
            this.indices[i] = indices[i];
        }
        this.stripLengths = stripLengths.clone();
    }

    /** strips of implicit indices firstIndex, firstIndex + 1, ... */
    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        int count = checkStrips(stripLengths);
        if (firstIndex < 0 || firstIndex + count > 65536) {
            throw new IllegalArgumentException("indices out of [0, 65535]");
        }
        this.firstIndex = firstIndex;
        this.stripLengths = stripLengths.clone();
    }

    /** the number of indices the strips take; every strip needs at least 3 */
    private static int checkStrips(int[] stripLengths) {
        if (stripLengths.length == 0) {
            throw new IllegalArgumentException("no strips");
        }
        long count = 0;
        for (int length : stripLengths) {
            if (length < 3) {
                throw new IllegalArgumentException("strip shorter than 3");
            }
            count += length;
        }
        if (count > 65536) {
            throw new IllegalArgumentException("too many indices");
        }
        return (int) count;
    }
}
