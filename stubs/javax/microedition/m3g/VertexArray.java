// Stand-in for JSR 184 (M3G) javax.microedition.m3g.VertexArray: holds per-vertex components
// of 1 or 2 bytes (no 3D rendering on this host).
package javax.microedition.m3g;

public class VertexArray extends Object3D {

    int vertexCount, componentCount, componentSize;
    /** componentSize 1: byte[], componentSize 2: short[]; vertexCount * componentCount values */
    byte[] bytes;
    short[] shorts;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        if (numVertices < 1 || numVertices > 65535 || numComponents < 2 || numComponents > 4
                || componentSize < 1 || componentSize > 2) {
            throw new IllegalArgumentException("invalid vertex array size");
        }
        this.vertexCount = numVertices;
        this.componentCount = numComponents;
        this.componentSize = componentSize;
        if (componentSize == 1) {
            bytes = new byte[numVertices * numComponents];
        } else {
            shorts = new short[numVertices * numComponents];
        }
    }

    /**
     * This stub has only the 16-bit set, while M3G also has a byte[] overload for 8-bit arrays.
     */
    public void set(int firstVertex, int numVertices, short[] values) {
        if (values == null) {
            throw new NullPointerException("values is null");
        }
        if (componentSize != 2 || numVertices < 0 || values.length < numVertices * componentCount) {
            throw new IllegalArgumentException("not a 16-bit array, or too few values");
        }
        if (firstVertex < 0 || firstVertex + numVertices > vertexCount) {
            throw new IndexOutOfBoundsException("vertex range outside the array");
        }
        System.arraycopy(values, 0, shorts, firstVertex * componentCount, numVertices * componentCount);
    }
}
