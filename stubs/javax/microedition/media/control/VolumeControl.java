// Stand-in for MIDP 2.0 (JSR 118 media subset) javax.microedition.media.control.VolumeControl (no audio output on this host).
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VolumeControl extends Control {

    void setMute(boolean mute);

    /** sets the level, clamped to 0..100, and returns it */
    int setLevel(int level);
}
