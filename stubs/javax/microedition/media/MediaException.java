// Stand-in for MIDP 2.0 (JSR 118 media subset) javax.microedition.media.MediaException (no audio output on this host).
package javax.microedition.media;

public class MediaException extends Exception {

    public MediaException() {
    }

    public MediaException(String reason) {
        super(reason);
    }
}
