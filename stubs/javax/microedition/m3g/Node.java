// Stand-in for JSR 184 (M3G) javax.microedition.m3g.Node: a scene graph node with one parent
// (no 3D rendering on this host).
package javax.microedition.m3g;

public abstract class Node extends Transformable {

    Node parent;

    Node() {
    }

    void duplicated() {
        super.duplicated();
        parent = null;
    }
}
