// Stand-in for MIDP 2.0 (JSR 118 media subset) javax.microedition.media.PlayerListener (no audio output on this host).
package javax.microedition.media;

public interface PlayerListener {

    /** the event posted when a started player reaches the end of its media; the data is the media time, a Long */
    String END_OF_MEDIA = "endOfMedia";

    void playerUpdate(Player player, String event, Object eventData);
}
