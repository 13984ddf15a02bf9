// Stand-in for JSR 184 (M3G) javax.microedition.m3g.IndexBuffer: the base of TriangleStripArray
// (no 3D rendering on this host).
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {

    IndexBuffer() {
    }
}
