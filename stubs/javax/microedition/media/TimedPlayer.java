// Stand-in helper for MIDP 2.0 (JSR 118 media subset) javax.microedition.media: the Player the stand-in Manager
// makes. It plays nothing, keeps its state, loop count, media time, listeners and volume, and reaches the end of
// its media after the media's duration, as a device would (no audio output on this host).
package javax.microedition.media;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

final class TimedPlayer implements Player {

    /** one daemon thread ends the media of all players and tells their listeners */
    private static final Timer TIMER = new Timer("media stand-in", true);

    /** media duration in microseconds */
    private final long duration;
    private int state = UNREALIZED;
    private int loopCount = 1;
    /** plays left before the media ends for good (-1: forever) */
    private int loopsLeft = 1;
    /** media time in microseconds (while STARTED: the media time at startedAt) */
    private long mediaTime;
    private long startedAt;
    private TimerTask endTask;
    private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();
    private final Volume volume = new Volume();

    TimedPlayer(long duration) {
        this.duration = duration;
    }

    public synchronized void realize() throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    /** plays from the media time (from the start if at the end); a started player is left alone */
    public synchronized void start() throws MediaException {
        prefetch();
        if (state != STARTED) {
            if (mediaTime >= duration) {
                mediaTime = 0;
            }
            state = STARTED;
            scheduleEnd();
        }
    }

    public synchronized void stop() throws MediaException {
        checkNotClosed();
        if (state == STARTED) {
            mediaTime = currentMediaTime();
            cancelEnd();
            state = PREFETCHED;
        }
    }

    public synchronized void close() {
        cancelEnd();
        state = CLOSED;
    }

    public synchronized int getState() {
        return state;
    }

    /** plays the media count times (-1: forever); 0 is not allowed */
    public synchronized void setLoopCount(int count) {
        if (count == 0 || count < -1) {
            throw new IllegalArgumentException("loop count " + count);
        }
        if (state == STARTED || state == CLOSED) {
            throw new IllegalStateException("player started or closed");
        }
        loopCount = count;
        loopsLeft = count;
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        if (state == UNREALIZED || state == CLOSED) {
            throw new IllegalStateException("player unrealized or closed");
        }
        mediaTime = Math.max(0, Math.min(now, duration));
        if (state == STARTED) {
            cancelEnd();
            scheduleEnd();
        }
        return mediaTime;
    }

    public synchronized void addPlayerListener(PlayerListener listener) {
        checkNotClosed();
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public synchronized Control getControl(String controlType) {
        if (controlType == null) {
            throw new IllegalArgumentException("control type is null");
        }
        if (state == UNREALIZED || state == CLOSED) {
            throw new IllegalStateException("player unrealized or closed");
        }
        boolean volumeType = "VolumeControl".equals(controlType)
                || "javax.microedition.media.control.VolumeControl".equals(controlType);
        return volumeType ? volume : null;
    }

    private void checkNotClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("player closed");
        }
    }

    private long currentMediaTime() {
        long played = (System.currentTimeMillis() - startedAt) * 1000L;
        return (state == STARTED) ? Math.min(duration, mediaTime + played) : mediaTime;
    }

    /** from mediaTime, now: the media ends after what is left of it */
    private void scheduleEnd() {
        startedAt = System.currentTimeMillis();
        endTask = new TimerTask() {
            public void run() {
                reachedEnd(this);
            }
        };
        TIMER.schedule(endTask, (duration - mediaTime + 999) / 1000);
    }

    private void cancelEnd() {
        if (endTask != null) {
            endTask.cancel();
            endTask = null;
        }
    }

    /** plays again while the loop count says so, else stops at the end; then tells the listeners */
    private void reachedEnd(TimerTask task) {
        PlayerListener[] targets;
        synchronized (this) {
            if (task != endTask) {
                return;
            }
            endTask = null;
            if (loopsLeft > 0) {
                loopsLeft--;
            }
            if (loopsLeft != 0) {
                mediaTime = 0;
                scheduleEnd();
            } else {
                mediaTime = duration;
                state = PREFETCHED;
                loopsLeft = loopCount;
            }
            targets = listeners.toArray(new PlayerListener[listeners.size()]);
        }
        for (PlayerListener listener : targets) {
            try {
                listener.playerUpdate(this, PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
            } catch (RuntimeException e) {
                // a listener's failure must not stop the timer thread that serves every player
            }
        }
    }

    /** the player's volume: kept, nothing is heard */
    private static final class Volume implements VolumeControl {
        private boolean muted;
        private int level = 100;

        public synchronized void setMute(boolean mute) {
            muted = mute;
        }

        public synchronized int setLevel(int level) {
            this.level = Math.max(0, Math.min(100, level));
            return this.level;
        }
    }
}
