/*
 * Builds the game's asset bundle and UI text file from id tables that it reads out of the game's
 * Java sources. main cuts named array initialisers out of three comment-stripped source files and
 * gathers every id's offset into the shared offsets set. It then fills the shared recs map with
 * generated PNG images, sprite-sheet fonts, track float arrays, M3G worlds and models, and sounds,
 * going through put, which keeps the first record for each id. bundle() lays each record at its
 * id's offset after checking that it fits before the next known offset. texts() checks the UI
 * strings and packs them, one per input line.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.Adler32;
import javax.imageio.ImageIO;

/**
 * Build-time placeholder-art generator: writes res/M_3D.spg (the asset bundle read by
 * unnamed.SceneCache) and res/cUItext_en.bin (the UI texts read by SceneCache.loadTexts).
 * The ids come from the Java sources; each id is (offset << 32) | key.
 * Usage: java tools/GenData.java DATA_DIR OUT_DIR [JAVA_SRC_DIR]
 */
public class GenData {
    /**
     * Upper bound that budget() uses for the record at the highest offset, so a record placed
     * there cannot run past it.
     */
    static final int BUNDLE_MAX = 595104;   // GameScene: setStreaming(true, 595104)
    static final int TEXT_COUNT = 345;      // GameScene: loadTexts(345)
    static final int TEXT_MAX = 32000;      // SceneCache.scratch

    /**
     * type is the byte written into the record header; what is used only in messages.
     */
    record Rec(int type, byte[] data, String what) {}
    /**
     * Insertion order decides which record survives when two tables share an id, because put keeps
     * the first; bundle() re-sorts by offset.
     */
    static final Map<Long, Rec> recs = new LinkedHashMap<>();
    /**
     * Includes offsets of ids that never get a record, and offset 0 from zero entries or mime
     * indices, so budget() stops before any slot another table points at.
     */
    static final TreeSet<Long> offsets = new TreeSet<>();           // offsets of every id in the tables

    public static void main(String[] args) throws Exception {
        // Lets the AWT drawing in png() and font() run without a display.
        System.setProperty("java.awt.headless", "true");
        Path data = Path.of(args[0]), out = Path.of(args[1]);
        Path java = args.length > 2 ? Path.of(args[2]) : data.resolveSibling("java");
        // Stripping comments first stops block() from matching an array name or brace that appears
        // only inside a comment.
        String scene = strip(Files.readString(java.resolve("unnamed/GameScene.java")));
        String track = strip(Files.readString(java.resolve("unnamed/TrackBuilder.java")));
        String text = strip(Files.readString(java.resolve("unnamed/TextRenderer.java")));
        long[] sceneIds = row(block(scene, "sceneIds")), menuIds = row(block(scene, "menuIds"));
        long[] fallback = row(block(scene, "fallbackIds")), sounds = row(block(scene, "soundIds"));
        long[] splash = row(block(scene, "splashIds")), barriers = row(block(track, "barrierIds"));
        long[][] frames = rows(block(scene, "frameTables")), levels = rows(block(scene, "levelTables"));
        long[] special = row(block(text, "specialChars"));
        // Sound mime indices (0 or 1) also land here and add offset 0, which no record may use
        // anyway since bundle() rejects offsets below 4.
        for (long[] a : List.of(sceneIds, menuIds, fallback, sounds, splash, barriers)) for (long v : a) offsets.add(v >> 32);
        for (long[][] t : List.of(frames, levels)) for (long[] a : t) for (long v : a) offsets.add(v >> 32);

        // images and fonts
        put(20648179427L, 1, png(176, 100, 0x203060, "TOCARD 3"), "title image");
        put(58827341319780L, 1, png(176, 24, 0x404040, null), "footer image");
        put(26319119742619L, 11, font(special, 6, 8, 8), "font 0 (small)");
        put(39736601269407L, 11, font(special, 8, 12, 12), "font 1 (large)");
        int[] splashRgb = {0x802020, 0x208020, 0x202080};
        // Splash colours cycle red, green, blue by index.
        for (int i = 0; i < splash.length; i++) put(splash[i], 1, png(176, 208, splashRgb[i % 3], "SPLASH " + (i + 1)), "splash image");
        for (long id : menuIds) put(id, 1, png(16, 16, 0xC0C040, null), "menu image");

        // tracks: one shape for every slot, written into each slot's budget
        Track t = new Track();
        // Each row of frameTables is one track slot, indexed by column; column 2 gets no record
        // here.
        for (long[] f : frames) {
            put(f[0], 7, floats(t.centre), "track centre line");
            put(f[1], 7, floats(t.markers(barriers)), "track markers");
            put(f[3], 7, floats(t.lane(25)), "lane 0");
            put(f[4], 7, floats(t.lane(-25)), "lane 1");
            // The speed list is cut to the space left before the next id, so different slots can
            // get lists of different lengths.
            put(f[7], 7, floats(t.speeds(budget(f[7]))), "lane 0 speeds");
            put(f[8], 7, floats(t.speeds(budget(f[8]))), "lane 1 speeds");
            put(f[5], 12, appearanceWorld(0x6090E0), "appearance (column 5)");
            put(f[6], 12, appearanceWorld(0x505050), "road appearance (column 6)");
            put(f[9], 12, appearanceWorld(0xE02020), "marker appearance (column 9)");
            put(f[10], 12, appearanceWorld(0xF0F0F0), "marker appearance (column 10)");
            put(f[11], 12, appearanceWorld(0xF0C000), "marker appearance (column 11)");
        }
        // Only the first two fallback ids get appearances; the rest receive 16 zero bytes.
        put(fallback[0], 12, appearanceWorld(0xFFFFFF), "board appearance");
        put(fallback[1], 12, appearanceWorld(0x202020), "barrier appearance");
        for (int i = 2; i < fallback.length; i++) put(fallback[i], 7, new byte[16], "unused fallback");

        // cars: appearances first (one id is both a car appearance and an unused car model)
        for (int i = 0; i < levels[3].length; i++) put(levels[3][i], 12, appearanceWorld(Color.HSBtoRGB(i / 18f, 0.8f, 0.9f) & 0xFFFFFF), "car appearance");
        for (int r = 0; r < 3; r++) for (long id : levels[r]) put(id, 5, model(true), "car model");
        for (long id : barriers) put(id, 5, model(false), "barrier model");

        // sounds: soundIds = {id, mime index, ...}, mime index 1 = audio/midi, 0 = audio/amr
        for (int i = 0; i + 1 < sounds.length; i += 2) put(sounds[i], 7, sounds[i + 1] == 1 ? midi() : amr(10), "sound");
        for (int r = 4; r < levels.length; r++) for (long id : levels[r]) put(id, 5, model(true), "unused car model");
        // The containsKey check skips ids already filled, so put prints no type-mismatch note for
        // them.
        for (long id : sceneIds) if (!recs.containsKey(id)) put(id, 1, png(16, 16, 0x40C0C0, null), "UI image");

        // any other literal id in the sources that got no record
        try (Stream<Path> files = Files.walk(java)) {
            for (Path p : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                Matcher m = Pattern.compile("\\b(\\d{9,})L\\b").matcher(Files.readString(p));
                while (m.find()) if (!recs.containsKey(Long.parseLong(m.group(1))))
                    System.err.println("GenData: WARNING no record for id " + m.group(1) + " in " + p.getFileName());
            }
        }

        Files.createDirectories(out);
        // The bundle is written before texts() runs, so a text error still leaves a fresh M_3D.spg
        // behind.
        Files.write(out.resolve("M_3D.spg"), bundle());
        Files.write(out.resolve("cUItext_en.bin"), texts(data.resolve("cUItext_en.txt"), special));
    }

    // ---- source parsing ----

    static String strip(String s) {
        // Non-greedy block comments are removed first, then line comments; a "//" inside a string
        // literal is cut as well.
        return s.replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("//[^\n]*", "");
    }

    /** the text inside the outermost braces of the initialiser of array 'name' */
    static String block(String src, String name) {
        // Matches the name, any [] pairs, '=', then anything except '{' or ';' up to the first
        // brace, so "= new long[][] {" is accepted.
        Matcher m = Pattern.compile("\\b" + name + "\\s*(\\[\\s*\\])*\\s*=[^{;]*\\{").matcher(src);
        if (!m.find()) throw new IllegalStateException("array " + name + " not found");
        // start is the opening brace; the scan counts nesting and returns the text between it and
        // its matching brace.
        int start = m.end() - 1, depth = 0;
        for (int i = start; ; i++) {
            char c = src.charAt(i);
            if (c == '{') depth++;
            else if (c == '}' && --depth == 0) return src.substring(start + 1, i);
        }
    }

    /** numbers of a comma list; anything not a literal (e.g. CommonIds.frameBase) gives 0 */
    static long[] row(String s) {
        // Example: "0L, 12884901888L, CommonIds.frameBase" gives {0, 12884901888, 0}; hex or
        // negative literals also give 0.
        String[] t = s.split(",");
        List<Long> v = new ArrayList<>();
        for (String x : t) {
            x = x.trim();
            if (x.isEmpty()) continue;
            v.add(x.matches("\\d+L?") ? Long.parseLong(x.replace("L", "")) : 0L);
        }
        return v.stream().mapToLong(Long::longValue).toArray();
    }

    static long[][] rows(String s) {
        // Matches only innermost brace groups, so each inner initialiser of a two-level array
        // becomes one row.
        Matcher m = Pattern.compile("\\{([^{}]*)\\}").matcher(s);
        List<long[]> r = new ArrayList<>();
        while (m.find()) r.add(row(m.group(1)));
        return r.toArray(new long[0][]);
    }

    static void put(long id, int type, byte[] data, String what) {
        // Ids 0 and 1 never get a record.
        if (id <= 1) return;                                    // 0 = none, 1 = mime index
        Rec old = recs.get(id);
        // A repeated id with the same type is dropped silently; one with a different type only
        // prints a note.
        if (old == null) recs.put(id, new Rec(type, data, what));
        else if (old.type != type) System.err.println("GenData: note: id " + id + " is both " + old.what + " and " + what + "; kept " + old.what);
    }

    /** data bytes available to the record of id: up to the next id's offset in any table (or the bundle end) */
    static int budget(long id) {
        // 9 is the record header bundle() writes: 4-byte length, 4-byte key, 1 type byte. Example:
        // offset 1000 with the next offset at 1500 leaves 1500 - 1000 - 9 = 491 data bytes.
        Long next = offsets.higher(id >> 32);
        return (int) ((next == null ? BUNDLE_MAX : next) - (id >> 32) - 9);
    }

    // ---- bundle ----

    static byte[] bundle() {
        List<Long> ids = new ArrayList<>(recs.keySet());
        // Sorted by offset, so after the loop size is the end of the last record.
        ids.sort((a, b) -> Long.compare(a >>> 32, b >>> 32));
        int size = 0;
        for (long id : ids) {
            int off = (int) (id >>> 32), need = recs.get(id).data.length;
            // Records must start at offset 4 or later, which leaves the first four bytes zero.
            if (off < 4 || need > budget(id))
                throw new IllegalStateException("record " + id + " (" + recs.get(id).what + ") needs " + (need + 9)
                        + " bytes at offset " + off + ", only " + (budget(id) + 9) + " free before the next id");
            size = off + 9 + need;
        }
        ByteBuffer b = ByteBuffer.allocate(size);               // big-endian, gaps are zero
        for (long id : ids) {
            Rec r = recs.get(id);
            b.position((int) (id >>> 32));
            // The header holds the data length, then the low 32 bits of the id (its key), then the
            // type byte.
            b.putInt(r.data.length).putInt((int) id).put((byte) r.type).put(r.data);
        }
        System.out.println("GenData: M_3D.spg " + size + " bytes, " + ids.size() + " records");
        return b.array();
    }

    /**
     * Big-endian, since ByteBuffer's default order is never changed here.
     */
    static byte[] floats(float[] v) {
        ByteBuffer b = ByteBuffer.allocate(v.length * 4);
        for (float f : v) b.putFloat(f);
        return b.array();
    }

    // ---- texts ----

    static byte[] texts(Path file, long[] special) throws Exception {
        // Line n of the file is text entry n, so the line count must match exactly.
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        if (lines.size() != TEXT_COUNT) throw new IllegalStateException(file + ": " + lines.size() + " lines, need " + TEXT_COUNT);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int n = 0; n < lines.size(); n++) {
            String s = lines.get(n);
            for (char c : s.toCharArray()) {
                // Allows space through '_' (no lower case), '|' and the chars listed in
                // specialChars.
                boolean ok = (c >= 32 && c < 96) || c == '|';
                for (long sc : special) ok |= c == sc;
                if (!ok) throw new IllegalStateException(file + ": line " + (n + 1) + " (entry " + n + "): character '" + c + "' has no glyph (use 32..95 or " + "the accented capitals of TextRenderer.specialChars)");
            }
            // Each entry is a two-byte little-endian length and then one Latin-1 byte per char;
            // "OK" becomes 02 00 'O' 'K'.
            byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
            o.write(b.length & 0xFF);
            o.write(b.length >> 8);
            o.write(b);
        }
        // The whole file must stay below TEXT_MAX bytes.
        if (o.size() >= TEXT_MAX) throw new IllegalStateException("cUItext_en.bin is " + o.size() + " bytes, must stay under " + TEXT_MAX);
        return o.toByteArray();
    }

    // ---- images ----

    static byte[] png(int w, int h, int rgb, String label) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        if (label != null) {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
            g.setColor(Color.WHITE);
            FontMetrics fm = g.getFontMetrics();
            // Centres the label: x = (w - text width) / 2, baseline = (h + ascent - descent) / 2.
            g.drawString(label, (w - fm.stringWidth(label)) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
        }
        g.dispose();
        return encode(img);
    }

    static byte[] encode(BufferedImage img) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return o.toByteArray();
    }

    /** sprite sheet: int tableBytes, shorts {frameCount, then srcX, srcY, w, h, anchorX, anchorY per frame}, PNG atlas.
     *  Frames 0..63 are chars 32..95, 64.. the special chars, and one last blank frame for any other char. */
    static byte[] font(long[] special, int cw, int ch, int size) throws Exception {
        // One extra blank frame follows the specials; with 6 specials, count = 71 and rows = (71 +
        // 15) / 16 = 5.
        int count = 64 + special.length + 1, cols = 16, rowsN = (count + cols - 1) / cols;
        byte[] r = {0, (byte) 255, 0, 0}, a = {0, (byte) 255, (byte) 255, 0};
        BufferedImage img = new BufferedImage(cols * cw, rowsN * ch, BufferedImage.TYPE_BYTE_BINARY,
                new IndexColorModel(2, 4, r, r, r, a));      // 0 transparent, 1 white, 2 black shadow
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, size));
        // Cap height is the distance from the baseline to the top of 'H', the negated y of its
        // pixel bounds.
        int cap = -g.getFont().createGlyphVector(g.getFontRenderContext(), "H").getPixelBounds(null, 0, 0).y;
        // Example with ch = 12 and cap = 9: base = 11 - (11 - 9) / 2 = 10.
        int base = ch - 1 - (ch - 1 - cap) / 2;              // caps centred in the cell, leaving a row for the shadow
        // The leading int holds the byte length of the short table that follows it: one count plus
        // six shorts per frame.
        ByteBuffer t = ByteBuffer.allocate(4 + 2 * (1 + 6 * count));
        t.putInt(2 * (1 + 6 * count)).putShort((short) count);
        for (int f = 0; f < count; f++) {
            int x = f % cols * cw, y = f / cols * ch;
            // Frames 0..63 map to chars 32..95, then the special chars, then a space for the final
            // frame.
            char c = f < 64 ? (char) (32 + f) : f < 64 + special.length ? (char) special[f - 64] : ' ';
            Graphics2D cg = (Graphics2D) g.create(x, y, cw, ch);
            cg.setColor(Color.BLACK);
            if (ch > 8) cg.drawString(String.valueOf(c), 1, base + 1);   // no room for a shadow in the small font
            cg.setColor(Color.WHITE);
            cg.drawString(String.valueOf(c), 0, base);
            cg.dispose();
            // Every frame is a full cell with anchor (0, 0).
            t.putShort((short) x).putShort((short) y).putShort((short) cw).putShort((short) ch).putShort((short) 0).putShort((short) 0);
        }
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(t.array());
        o.write(encode(img));
        return o.toByteArray();
    }

    // ---- sounds ----

    static byte[] midi() {
        // Builds a single-track Standard MIDI File with the track bytes in trk.
        ByteArrayOutputStream trk = new ByteArrayOutputStream();
        trk.writeBytes(new byte[] {0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0, (byte) 0xC0, 30});
        for (int note : new int[] {60, 64, 67, 72, 67, 64}) trk.writeBytes(new byte[] {0, (byte) 0x90, (byte) note, 100, 0x60, (byte) 0x80, (byte) note, 64});
        trk.writeBytes(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        // 22 bytes = 14 for the MThd chunk plus 8 for the MTrk chunk header.
        ByteBuffer b = ByteBuffer.allocate(22 + trk.size());
        // Header: length 6, format 0, one track, 96 ticks per quarter note.
        b.put("MThd".getBytes()).putInt(6).putShort((short) 0).putShort((short) 1).putShort((short) 96);
        b.put("MTrk".getBytes()).putInt(trk.size()).put(trk.toByteArray());
        return b.array();
    }

    static byte[] amr(int frames) {
        // amr(10) gives 6 + 320 = 326 bytes.
        ByteBuffer b = ByteBuffer.allocate(6 + 32 * frames);
        b.put("#!AMR\n".getBytes());
        for (int i = 0; i < frames; i++) b.put(6 + 32 * i, (byte) 0x3C);   // 12.2 kbit/s frame header, zero payload
        return b.array();
    }

    // ---- track: a stadium loop at y = 0, straights along z at x = +-850, 12 Catmull-Rom control points ----

    static final class Track {
        /**
         * y stays 0 for every point; only x and z are set.
         */
        final float[] centre = new float[36];               // x, y, z per control point

        Track() {
            // point 0 at (850, 300): 1200 units of straight behind it (points 10, 11, 0 and 1 on a line);
            // straight B is points 5 -> 6; each bend has 3 points on a circle of radius 700 centred 150
            // beyond the straights' ends, which keeps the spline's radius above 650 everywhere
            float[] xz = {850, 300, 850, 900, 0, 0, 0, 0, 0, 0, -850, 900, -850, -900, 0, 0, 0, 0, 0, 0, 850, -900, 850, -300};
            // Bend points 2..4 sit at 45, 90 and 135 degrees around (0, 1050); points 7..9 are
            // their mirror through the origin. Example k = 1: point 3 = (0, 1750), point 8 = (0,
            // -1750).
            for (int k = 0; k < 3; k++) {
                double a = Math.toRadians(45 + 45 * k);
                xz[4 + 2 * k] = (float) (700 * Math.cos(a));
                xz[5 + 2 * k] = (float) (1050 + 700 * Math.sin(a));
                xz[14 + 2 * k] = -xz[4 + 2 * k];
                xz[15 + 2 * k] = -xz[5 + 2 * k];
            }
            for (int i = 0; i < 12; i++) {
                centre[3 * i] = xz[2 * i];
                centre[3 * i + 2] = xz[2 * i + 1];
            }
        }

        /** unit normal (x, z) of the spline at control point i, pointing out of the loop: the spline's
         *  tangent there is along point[i+1] - point[i-1] */
        float[] normal(int i) {
            // Neighbour indices wrap, so point 0 uses points 11 and 1.
            int a = 3 * ((i + 11) % 12), b = 3 * ((i + 1) % 12);
            float tx = centre[b] - centre[a], tz = centre[b + 2] - centre[a + 2], l = (float) Math.hypot(tx, tz);
            // At point 0 the tangent is (0, 1200) from (850, -300) to (850, 900), so the normal is
            // (1, 0), out of the loop.
            return new float[] {tz / l, -tx / l};
        }

        float[] lane(float out) {
            // Positive out moves a point outward, negative inward; main uses +25 and -25 for the
            // two lanes.
            float[] p = centre.clone();
            for (int i = 0; i < 12; i++) {
                float[] n = normal(i);
                p[3 * i] += out * n[0];
                p[3 * i + 2] += out * n[1];
            }
            return p;
        }

        /** 6 markers 130 units outside the road, their board's front (+z) turned to face it;
         *  barrier index + 1 of a non-zero barrierIds entry */
        float[] markers(long[] barriers) {
            // Each marker is 7 floats: barrier index + 1, x, y, z, then three angles of which only
            // the middle one is non-zero.
            int[] at = {0, 3, 5, 6, 8, 11};
            float[] m = new float[7 * at.length];
            int b = 0;
            for (int k = 0; k < at.length; k++) {
                while (barriers[b] == 0) b++;
                float[] n = normal(at[k]);
                float[] v = {b + 1, centre[3 * at[k]] + 130 * n[0], 0, centre[3 * at[k] + 2] + 130 * n[1],
                             0, (float) Math.toDegrees(Math.atan2(-n[0], -n[1])), 0};
                System.arraycopy(v, 0, m, 7 * k, 7);
                b++;
            }
            return m;
        }

        /** (control point, mph) pairs: no limit on the straights, 80 mph through the bends (points 1 to 5
         *  and 6 to 10). An odd prefix that fits the budget, so a slow-down is always lifted. */
        float[] speeds(int budget) {
            float[] all = {0, 200, 1, 80, 5, 200, 6, 80, 10, 200};
            // Each pair is 8 bytes. Budget 30 gives 3 pairs (24 bytes), budget 20 gives 2, reduced
            // to 1. Below 8 the length goes negative and copyOf throws.
            int n = Math.min(5, budget / 8);
            if (n % 2 == 0) n--;
            return java.util.Arrays.copyOf(all, 2 * n);
        }
    }

    // ---- M3G (JSR 184 file format, little-endian) ----

    static final class M3G {
        /**
         * Objects are appended in order; count is the index of the latest object, and later
         * objects refer to earlier ones by that index.
         */
        final ByteArrayOutputStream objs = new ByteArrayOutputStream();
        int count = 1;                                      // the header is object 1

        /**
         * Each object is its type byte, a little-endian data length, then the data.
         */
        int add(int type, LE d) {
            objs.write(type);
            new LE(objs).i(d.o.size());
            objs.writeBytes(d.o.toByteArray());
            return ++count;
        }

        byte[] file() {
            LE header = new LE().b(1).b(0).b(0);
            // Header section is 13 bytes of section framing, 5 of object framing and 12 header
            // data bytes; total adds the 12-byte identifier.
            int headerSection = 13 + 5 + 12, objSection = 13 + objs.size(), total = 12 + headerSection + objSection;
            // Both header ints carry the same total.
            header.i(total).i(total).b(0);
            ByteArrayOutputStream h = new ByteArrayOutputStream();
            new LE(h).b(0).i(header.o.size()).raw(header.o.toByteArray());
            LE f = new LE().raw(new byte[] {(byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A});
            f.raw(section(h.toByteArray())).raw(section(objs.toByteArray()));
            // Checks that the bytes written agree with the precomputed total that the header
            // declares.
            if (f.o.size() != total) throw new IllegalStateException("M3G size");
            return f.o.toByteArray();
        }

        static byte[] section(byte[] objects) {
            // 13 = compression byte + two length ints + trailing checksum; the Adler32 covers
            // every section byte before it.
            LE s = new LE().b(0).i(objects.length + 13).i(objects.length).raw(objects);
            Adler32 a = new Adler32();
            a.update(s.o.toByteArray());
            return s.i((int) a.getValue()).o.toByteArray();
        }
    }

    /** little-endian writer */
    static final class LE {
        final ByteArrayOutputStream o;
        LE() { this(new ByteArrayOutputStream()); }
        LE(ByteArrayOutputStream o) { this.o = o; }
        /**
         * b writes only the low 8 bits; s and i build larger values from it low byte first.
         */
        LE b(int v) { o.write(v); return this; }
        LE s(int v) { return b(v).b(v >> 8); }
        LE i(int v) { return s(v).s(v >> 16); }
        LE f(float v) { return i(Float.floatToIntBits(v)); }
        LE raw(byte[] v) { o.writeBytes(v); return this; }
        LE obj(int userId) { return i(userId).i(0).i(0); }                      // Object3D
        LE node(int userId) { return obj(userId).b(0).b(0).b(1).b(1).b(255).i(-1).b(0); } // Transformable + Node
    }

    /** VertexArray of byte components */
    static int bytes(M3G m, int comps, int[] v) {
        // Vertex count is v.length / comps; each value is written as one byte, so only its low 8
        // bits survive.
        LE d = new LE().obj(0).b(1).b(comps).b(0).s(v.length / comps);
        for (int x : v) d.b(x);
        return m.add(20, d);
    }

    static int strip(M3G m, int length) {
        // One strip of length vertices.
        return m.add(11, new LE().obj(0).b(0).i(0).i(1).i(length));
    }

    static int vertexBuffer(M3G m, int pos, int tex, int argb) {
        // Colour goes out as red, green, blue, then alpha; tex == 0 writes no texture-coordinate
        // array.
        LE d = new LE().obj(0).b(argb >> 16).b(argb >> 8).b(argb).b(argb >>> 24).i(pos).f(0).f(0).f(0).f(1).i(0).i(0).i(tex == 0 ? 0 : 1);
        if (tex != 0) d.i(tex).f(0).f(0).f(0).f(1);
        return m.add(21, d);
    }

    /** type 12: a World (user id 0) whose first child is a Mesh whose appearance 0 has a 2x2 flat texture */
    static byte[] appearanceWorld(int rgb) {
        // Objects go in reference order: image, texture, appearance, vertex arrays, vertex buffer,
        // strip, mesh, world.
        M3G m = new M3G();
        // The 2x2 image carries 12 data bytes: four pixels of three colour bytes each.
        LE px = new LE().obj(100).b(99).b(0).i(2).i(2).i(0).i(12);
        for (int k = 0; k < 4; k++) px.b(rgb >> 16).b(rgb >> 8).b(rgb);
        int image = m.add(10, px);
        int texture = m.add(17, new LE().obj(100).b(0).b(0).i(image).b(255).b(255).b(255).b(227).b(241).b(241).b(208).b(210));
        int app = m.add(3, new LE().obj(100).b(0).i(0).i(0).i(0).i(0).i(1).i(texture));
        int pos = bytes(m, 3, new int[] {0, 0, 0, 1, 0, 0, 0, 0, 1});
        int tex = bytes(m, 2, new int[] {0, 0, 1, 0, 0, 1});
        int vb = vertexBuffer(m, pos, tex, -1);
        int tsa = strip(m, 3);
        // The mesh gets user id 100, and the world (user id 0) lists it as its only child.
        int mesh = m.add(14, new LE().node(100).i(vb).i(1).i(tsa).i(app));
        m.add(22, new LE().node(0).i(1).i(mesh).i(0).i(0));
        return m.file();
    }

    /** type 5: root Group (0) > Group (1) > Mesh (2). Cars: a 20 x 17 x 48 box (14-vertex strip) with an
     *  appearance and texture coordinates; barriers: a 40 x 30 board (4-vertex strip), no appearance. */
    static byte[] model(boolean car) {
        M3G m = new M3G();
        int mesh;
        if (car) {
            // Fourteen corners of a unit cube in strip order, three coordinates each.
            int[] box = {-1, 1, 1, 1, 1, 1, -1, -1, 1, 1, -1, 1, 1, -1, -1, 1, 1, 1, 1, 1, -1,
                         -1, 1, 1, -1, 1, -1, -1, -1, 1, -1, -1, -1, 1, -1, -1, -1, 1, -1, 1, 1, -1};
            int[] p = new int[box.length];
            for (int i = 0; i < box.length; i += 3) {
                // Scaled to x = +-10, y = 0 or 17, z = +-24, which makes the 20 x 17 x 48 box.
                p[i] = -box[i] * 10;                        // mirrored: every face counter-clockwise from outside
                p[i + 1] = box[i + 1] > 0 ? 17 : 0;
                p[i + 2] = box[i + 2] * 24;
            }
            int pos = bytes(m, 3, p);
            // 28 zeros: two texture coordinates for each of the 14 vertices.
            int tex = bytes(m, 2, new int[28]);
            int vb = vertexBuffer(m, pos, tex, -1);
            int tsa = strip(m, 14);
            int app = m.add(3, new LE().obj(0).b(0).i(0).i(0).i(0).i(0).i(0));
            mesh = m.add(14, new LE().node(2).i(vb).i(1).i(tsa).i(app));
        } else {
            // Four corners of a 40 x 30 board in the z = 0 plane.
            int pos = bytes(m, 3, new int[] {-20, 0, 0, 20, 0, 0, -20, 30, 0, 20, 30, 0});
            int vb = vertexBuffer(m, pos, 0, 0xFFC0C0C0);
            mesh = m.add(14, new LE().node(2).i(vb).i(1).i(strip(m, 4)).i(0));
        }
        // Outer group has user id 0, inner group 1, mesh 2; each group lists one child.
        int inner = m.add(9, new LE().node(1).i(1).i(mesh));
        m.add(9, new LE().node(0).i(1).i(inner));
        return m.file();
    }
}
