// Stand-in for JSR 184 (M3G) javax.microedition.m3g.VertexBuffer: holds the position, normal,
// colour and texture coordinate arrays with their scales and biases (no 3D rendering on this host).
package javax.microedition.m3g;

import java.util.Arrays;
import java.util.List;

public class VertexBuffer extends Object3D {

    int defaultColor = 0xFFFFFFFF;
    VertexArray positions, normals, colors;
    float positionScale = 1.0f;
    float[] positionBias = new float[3];
    VertexArray[] texCoords = new VertexArray[Appearance.TEXTURE_UNITS];
    float[] texCoordScale = new float[Appearance.TEXTURE_UNITS];
    float[][] texCoordBias = new float[Appearance.TEXTURE_UNITS][];

    public VertexBuffer() {
    }

    /** positions (3 components) scaled by scale, then offset by bias (null: no offset) */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        if (positions != null && positions.componentCount != 3) {
            throw new IllegalArgumentException("positions must have 3 components");
        }
        if (bias != null && bias.length < 3) {
            throw new IllegalArgumentException("bias.length < 3");
        }
        // Unlike M3G, which throws when the array's vertex count differs from that of the arrays
        // already set, this stub accepts any count.
        this.positions = positions;
        this.positionScale = scale;
        this.positionBias = (bias == null) ? new float[3] : Arrays.copyOf(bias, 3);
    }

    /** texture coordinates (2 or 3 components) of a unit, scaled by scale, then offset by bias (null: none) */
    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        if (index < 0 || index >= this.texCoords.length) {
            throw new IndexOutOfBoundsException("no texture unit " + index);
        }
        int n = (texCoords == null) ? 0 : texCoords.componentCount;
        if (n == 4 || (bias != null && bias.length < n)) {
            throw new IllegalArgumentException("texture coordinates need 2 or 3 components and as many bias values");
        }
        this.texCoords[index] = texCoords;
        this.texCoordScale[index] = scale;
        this.texCoordBias[index] = (bias == null) ? new float[3] : Arrays.copyOf(bias, 3);
    }

    void references(List<Object3D> out) {
        super.references(out);
        out.add(positions);
        out.add(normals);
        out.add(colors);
        out.addAll(Arrays.asList(texCoords));
    }
}
