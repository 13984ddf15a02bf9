// Stand-in for MIDP 2.0 (JSR 118 media subset) javax.microedition.media.Control (no audio output on this host).
package javax.microedition.media;

public interface Control {
}
