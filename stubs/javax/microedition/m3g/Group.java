// Stand-in for JSR 184 (M3G) javax.microedition.m3g.Group: a node holding child nodes
// (no 3D rendering on this host).
package javax.microedition.m3g;

import java.util.ArrayList;
import java.util.List;

public class Group extends Node {

    ArrayList<Node> children = new ArrayList<Node>();

    public Group() {
    }

    /** as JSR 184: the child must not be null, this group, a World, an ancestor of this group, or have a parent */
    public void addChild(Node child) {
        if (child == null) {
            throw new NullPointerException("child is null");
        }
        if (child == this || child instanceof World || child.parent != null) {
            throw new IllegalArgumentException("child is this group, a World, or already has a parent");
        }
        for (Node n = parent; n != null; n = n.parent) {
            if (n == child) {
                throw new IllegalArgumentException("child is an ancestor of this group");
            }
        }
        children.add(child);
        child.parent = this;
    }

    /** removes the child; a node that is not a child of this group (or null) is ignored */
    public void removeChild(Node child) {
        if (child != null && child.parent == this) {
            children.remove(child);
            child.parent = null;
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return children.get(index);
    }

    void references(List<Object3D> out) {
        super.references(out);
        out.addAll(children);
    }

    void duplicated() {
        super.duplicated();
        ArrayList<Node> originals = children;
        children = new ArrayList<Node>();
        for (Node child : originals) {
            Node copy = (Node) child.duplicate();
            copy.parent = this;
            children.add(copy);
        }
    }
}
