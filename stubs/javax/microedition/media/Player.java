// Stand-in for MIDP 2.0 (JSR 118 media subset) javax.microedition.media.Player: the members the game calls
// (no audio output on this host).
package javax.microedition.media;

public interface Player extends Controllable {

    int UNREALIZED = 100;
    int REALIZED = 200;
    int PREFETCHED = 300;
    int STARTED = 400;
    int CLOSED = 0;

    void realize() throws MediaException;

    void prefetch() throws MediaException;

    void start() throws MediaException;

    void stop() throws MediaException;

    void close();

    int getState();

    void setLoopCount(int count);

    /** media time in microseconds; returns the time actually set */
    long setMediaTime(long now) throws MediaException;

    void addPlayerListener(PlayerListener listener);
}
