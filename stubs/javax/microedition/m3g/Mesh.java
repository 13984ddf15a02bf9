// Stand-in for JSR 184 (M3G) javax.microedition.m3g.Mesh: a vertex buffer with submeshes
// (index buffer + appearance each) (no 3D rendering on this host).
package javax.microedition.m3g;

import java.util.Arrays;
import java.util.List;

public class Mesh extends Node {

    VertexBuffer vertices;
    IndexBuffer[] submeshes;
    Appearance[] appearances;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        if (vertices == null || submesh == null) {
            throw new NullPointerException("vertices or submesh is null");
        }
        this.vertices = vertices;
        this.submeshes = new IndexBuffer[] { submesh };
        this.appearances = new Appearance[] { appearance };
    }

    /** made by the Loader, which fills the fields */
    Mesh() {
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    void references(List<Object3D> out) {
        super.references(out);
        out.add(vertices);
        out.addAll(Arrays.asList(submeshes));
        out.addAll(Arrays.asList(appearances));
    }

    void duplicated() {
        super.duplicated();
        appearances = appearances.clone();
    }
}
