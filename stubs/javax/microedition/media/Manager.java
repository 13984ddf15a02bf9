// Stand-in for MIDP 2.0 (JSR 118 media subset) javax.microedition.media.Manager: makes silent players for
// AMR and MIDI data that end after the media's real duration (no audio output on this host).
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class Manager {

    /** AMR-NB storage frame size in bytes (header byte included) by frame type, RFC 4867; 0 = invalid */
    private static final int[] AMR_FRAME_BYTES = { 13, 14, 16, 18, 20, 21, 27, 32, 6, 7, 6, 6, 0, 0, 0, 1 };

    private Manager() {
    }

    /** a player for "audio/amr" or "audio/midi" data; other types, or data that cannot be read: MediaException */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        byte[] data = out.toByteArray();
        long duration;
        if ("audio/amr".equals(type)) {
            duration = amrDuration(data);
        } else if ("audio/midi".equals(type)) {
            duration = midiDuration(new Cursor(data));
        } else {
            throw new MediaException("unsupported content type " + type);
        }
        if (duration <= 0) {
            throw new MediaException("no media in the data");
        }
        return new TimedPlayer(duration);
    }

    /** "#!AMR\n", then frames of 20 ms each, their size given by the frame type in the header byte */
    private static long amrDuration(byte[] data) throws MediaException {
        byte[] magic = { '#', '!', 'A', 'M', 'R', '\n' };
        for (int i = 0; i < magic.length; i++) {
            if (i >= data.length || data[i] != magic[i]) {
                throw new MediaException("not AMR data");
            }
        }
        long frames = 0;
        for (int pos = magic.length; pos < data.length; frames++) {
            int size = AMR_FRAME_BYTES[(data[pos] >> 3) & 0x0F];
            if (size == 0 || pos + size > data.length) {
                throw new MediaException("bad or truncated AMR frame at byte " + pos);
            }
            pos += size;
        }
        return frames * 20000L;
    }

    /** a standard MIDI file's length: the latest track end, in ticks through the tempo map (default 120 bpm) */
    private static long midiDuration(Cursor in) throws MediaException {
        if (in.u32() != 0x4D546864) {                       // "MThd"
            throw new MediaException("not MIDI data");
        }
        int headerLength = in.u32();
        int format = in.u16();
        int tracks = in.u16();
        int division = in.u16();
        if (headerLength < 6 || format > 1) {
            throw new MediaException("unsupported MIDI header or format " + format);
        }
        in.skip(headerLength - 6);
        List<long[]> tempos = new ArrayList<long[]>();     // { tick, microseconds per quarter note }
        long endTick = 0;
        for (int t = 0; t < tracks; ) {
            int chunk = in.u32();
            int length = in.u32();
            if (chunk != 0x4D54726B) {                      // not "MTrk": skip the chunk
                in.skip(length);
                continue;
            }
            int chunkEnd = in.pos + length;
            long tick = 0;
            int running = 0;
            while (in.pos < chunkEnd) {
                tick += in.varLength();
                int status = in.u8();
                if (status == 0xFF) {                       // meta event
                    int metaType = in.u8();
                    int metaLength = in.varLength();
                    if (metaType == 0x51 && metaLength == 3) {
                        tempos.add(new long[] { tick, (in.u8() << 16) | (in.u8() << 8) | in.u8() });
                    } else {
                        in.skip(metaLength);
                    }
                    running = 0;
                    if (metaType == 0x2F) {                 // end of track
                        break;
                    }
                } else if (status == 0xF0 || status == 0xF7) {  // sysex
                    in.skip(in.varLength());
                    running = 0;
                } else if (status >= 0x80 && status < 0xF0) {
                    running = status;
                    in.skip(dataBytes(status));
                } else if (status < 0x80 && running != 0) { // running status: this byte was the first data byte
                    in.skip(dataBytes(running) - 1);
                } else {
                    throw new MediaException("bad MIDI event at byte " + (in.pos - 1));
                }
            }
            if (in.pos > chunkEnd) {
                throw new MediaException("MIDI track overruns its chunk");
            }
            in.pos = chunkEnd;
            endTick = Math.max(endTick, tick);
            t++;
        }
        if ((division & 0x8000) != 0) {                     // SMPTE: frames per second and ticks per frame
            int fps = -(byte) (division >> 8);
            double framesPerSecond = (fps == 29) ? 29.97 : fps;
            return Math.round(endTick * 1e6 / (framesPerSecond * (division & 0xFF)));
        }
        if (division == 0) {
            throw new MediaException("MIDI division is 0");
        }
        tempos.sort((a, b) -> Long.compare(a[0], b[0]));
        double micros = 0;
        long tick = 0;
        long tempo = 500000;
        for (long[] change : tempos) {
            if (change[0] >= endTick) {
                break;
            }
            micros += (change[0] - tick) * (double) tempo / division;
            tick = change[0];
            tempo = change[1];
        }
        micros += (endTick - tick) * (double) tempo / division;
        return Math.round(micros);
    }

    /** data bytes after a channel message's status byte */
    private static int dataBytes(int status) {
        int kind = status & 0xF0;
        return (kind == 0xC0 || kind == 0xD0) ? 1 : 2;
    }

    /** big-endian reading of the MIDI data; reading past the end is a MediaException */
    private static final class Cursor {
        final byte[] data;
        int pos;

        Cursor(byte[] data) {
            this.data = data;
        }

        int u8() throws MediaException {
            if (pos >= data.length) {
                throw new MediaException("truncated MIDI data");
            }
            return data[pos++] & 0xFF;
        }

        int u16() throws MediaException {
            return (u8() << 8) | u8();
        }

        int u32() throws MediaException {
            return (u16() << 16) | u16();
        }

        int varLength() throws MediaException {
            int value = 0;
            for (int i = 0; i < 4; i++) {
                int b = u8();
                value = (value << 7) | (b & 0x7F);
                if (b < 0x80) {
                    return value;
                }
            }
            throw new MediaException("bad MIDI variable-length number");
        }

        void skip(int n) throws MediaException {
            if (n < 0 || n > data.length - pos) {
                throw new MediaException("truncated MIDI data");
            }
            pos += n;
        }
    }
}
