// Stand-in for JSR 184 (M3G) javax.microedition.m3g.Object3D: user id, find and duplicate
// (no 3D rendering on this host).
package javax.microedition.m3g;

import java.util.ArrayList;
import java.util.List;

public abstract class Object3D implements Cloneable {

    int userID;

    Object3D() {
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    /** this object if it has the id, else the first match depth-first among the objects it references */
    public Object3D find(int userID) {
        if (this.userID == userID) {
            return this;
        }
        List<Object3D> refs = new ArrayList<Object3D>();
        references(refs);
        for (Object3D ref : refs) {
            // Lists here may hold nulls, which M3G getReferences never returns; they are skipped.
            Object3D found = (ref == null) ? null : ref.find(userID);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** a copy of this object; a Group's descendants are copied too, other references are shared */
    public Object3D duplicate() {
        try {
            Object3D copy = (Object3D) clone();
            copy.duplicated();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    /** adds the objects this one references (in JSR 184 getReferences order) */
    void references(List<Object3D> out) {
    }

    /** called on a fresh shallow copy: make the state the copy must not share with the original its own */
    void duplicated() {
    }
}
