// Stand-in for MIDP 2.0 (JSR 118 media subset) javax.microedition.media.Controllable (no audio output on this host).
package javax.microedition.media;

public interface Controllable {

    /** the control of the given type ("VolumeControl" means javax.microedition.media.control.VolumeControl), or null */
    Control getControl(String controlType);
}
