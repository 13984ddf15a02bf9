// Stand-in for JSR 184 (M3G) javax.microedition.m3g.Loader: reads the uncompressed M3G file format
// (JSR 184 Appendix "File Format") for the object types the game's data uses; no PNG, no external
// references, no compression (no 3D rendering on this host).
package javax.microedition.m3g;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.zip.Adler32;

public class Loader {

    private static final byte[] FILE_IDENTIFIER = {
        (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A };

    private final byte[] data;
    private int pos;
    /** the objects read so far; index 0 is null, index 1 the header (null too) */
    private final List<Object3D> objects = new ArrayList<Object3D>();
    private final BitSet referenced = new BitSet();
    /** TotalFileSize from the header: the file's length counted from its identifier */
    private int totalFileSize;

    private Loader(byte[] data, int offset) {
        this.data = data;
        this.pos = offset;
    }

    /**
     * Reads the M3G file that starts at data[offset] (it ends where its header's TotalFileSize says;
     * bytes after it are ignored) and returns its root objects: those no other object references.
     */
    public static Object3D[] load(byte[] data, int offset) throws IOException {
        return new Loader(data, offset).readFile();
    }

    private Object3D[] readFile() throws IOException {
        int start = pos;
        for (byte b : FILE_IDENTIFIER) {
            if (u8() != (b & 0xFF)) {
                throw new IOException("not an M3G file");
            }
        }
        objects.add(null);
        do {
            readSection();                  // the first section holds the header, which sets totalFileSize
        } while (pos - start < totalFileSize);
        List<Object3D> roots = new ArrayList<Object3D>();
        for (int i = 2; i < objects.size(); i++) {
            if (!referenced.get(i)) {
                roots.add(objects.get(i));
            }
        }
        return roots.toArray(new Object3D[roots.size()]);
    }

    /** CompressionScheme, TotalSectionLength, UncompressedLength, Objects, Checksum (Adler-32 of all before it) */
    private void readSection() throws IOException {
        int sectionStart = pos;
        if (u8() != 0) {
            throw new IOException("compressed sections are not supported");
        }
        int objectsEnd = sectionStart + i32() - 4;
        Adler32 adler = new Adler32();
        adler.update(data, sectionStart, objectsEnd - sectionStart);
        pos = objectsEnd;
        if (i32() != (int) adler.getValue()) {
            throw new IOException("section checksum mismatch");
        }
        pos = sectionStart + 9;             // after UncompressedLength
        while (pos < objectsEnd) {
            int type = u8();
            i32();                          // the object's length
            objects.add(readObject(type));
        }
        pos += 4;                           // Checksum
    }

    private Object3D readObject(int type) throws IOException {
        switch (type) {
            case 0: readHeader(); return null;
            case 3: return readAppearance();
            case 9: return readGroup(new Group());
            case 10: return readImage2D();
            case 11: return readTriangleStripArray();
            case 14: return readMesh();
            case 17: return readTexture2D();
            case 20: return readVertexArray();
            case 21: return readVertexBuffer();
            case 22: return readWorld();
            default: throw new IOException("unsupported object type " + type);
        }
    }

    /** VersionNumber Byte[2], hasExternalReferences, TotalFileSize, ApproximateContentSize, AuthoringField */
    private void readHeader() {
        skip(3);
        totalFileSize = i32();
        i32();
        while (u8() != 0) {
            // AuthoringField: a null-terminated UTF-8 string
        }
    }

    // ---- Object3D and its abstract subclasses

    private void readObject3D(Object3D o) {
        o.userID = readObject3D();
    }

    /** the Object3D fields: userID (returned), animation tracks and user parameters (skipped) */
    private int readObject3D() {
        int userID = i32();
        skip(4 * i32());            // animationTracks ObjectIndex[]
        for (int parameters = i32(); parameters > 0; parameters--) {
            i32();                  // parameterID
            skip(i32());            // parameterValue Byte[]
        }
        return userID;
    }

    private void readTransformable(Transformable t) {
        readObject3D(t);
        if (bool()) {
            t.tx = f32();
            t.ty = f32();
            t.tz = f32();
            t.sx = f32();
            t.sy = f32();
            t.sz = f32();
            float angle = f32();
            float ax = f32(), ay = f32(), az = f32();
            t.orientation.postRotate(angle, ax, ay, az);
        }
        if (bool()) {
            Transform m = new Transform();
            for (int i = 0; i < 16; i++) {
                m.m[i] = f32();
            }
            t.setTransform(m);
        }
    }

    private void readNode(Node n) {
        readTransformable(n);
        skip(7);                    // enableRendering, enablePicking, alphaFactor, scope
        if (bool()) {               // hasAlignment
            skip(2);                // zTarget, yTarget
            ref(Node.class);        // zReference
            ref(Node.class);        // yReference
        }
    }

    // ---- the object types

    private Group readGroup(Group g) {
        readNode(g);
        for (int children = i32(); children > 0; children--) {
            g.addChild(ref(Node.class));
        }
        return g;
    }

    private World readWorld() {
        World w = new World();
        readGroup(w);
        w.activeCamera = ref(Camera.class);
        w.background = ref(Background.class);
        return w;
    }

    private Mesh readMesh() {
        Mesh m = new Mesh();
        readNode(m);
        m.vertices = ref(VertexBuffer.class);
        int submeshes = i32();
        m.submeshes = new IndexBuffer[submeshes];
        m.appearances = new Appearance[submeshes];
        for (int i = 0; i < submeshes; i++) {
            m.submeshes[i] = ref(IndexBuffer.class);
            m.appearances[i] = ref(Appearance.class);
        }
        return m;
    }

    private Appearance readAppearance() {
        Appearance a = new Appearance();
        readObject3D(a);
        a.layer = (byte) u8();
        a.compositingMode = ref(CompositingMode.class);
        i32();                      // fog
        i32();                      // polygonMode
        a.material = ref(Material.class);
        for (int i = 0, textures = i32(); i < textures; i++) {
            a.textures[i] = ref(Texture2D.class);
        }
        return a;
    }

    private Texture2D readTexture2D() {
        Texture2D t = new Texture2D();
        readTransformable(t);
        t.image = ref(Image2D.class);
        t.blendColor = rgb();
        t.blending = u8();
        t.wrapS = u8();
        t.wrapT = u8();
        t.levelFilter = u8();
        t.imageFilter = u8();
        return t;
    }

    private Image2D readImage2D() {
        Image2D im = new Image2D();
        readObject3D(im);
        im.format = u8();
        im.mutable = bool();
        im.width = i32();
        im.height = i32();
        if (!im.mutable) {
            im.palette = bytes(i32());
            im.pixels = bytes(i32());
        }
        return im;
    }

    private VertexArray readVertexArray() {
        int userID = readObject3D();
        int componentSize = u8();
        int componentCount = u8();
        int encoding = u8();
        int vertexCount = u16();
        VertexArray va = new VertexArray(vertexCount, componentCount, componentSize);
        va.userID = userID;
        int[] previous = new int[componentCount];
        for (int i = 0; i < vertexCount * componentCount; i++) {
            int c = i % componentCount;
            int value = (componentSize == 1) ? (byte) u8() : (short) u16();
            if (encoding == 1) {
                value += previous[c];
            }
            previous[c] = value;
            if (componentSize == 1) {
                va.bytes[i] = (byte) value;
            } else {
                va.shorts[i] = (short) value;
            }
        }
        return va;
    }

    private VertexBuffer readVertexBuffer() {
        VertexBuffer vb = new VertexBuffer();
        readObject3D(vb);
        vb.defaultColor = rgba();
        VertexArray positions = ref(VertexArray.class);
        float[] bias = vector3();
        vb.setPositions(positions, f32(), bias);
        vb.normals = ref(VertexArray.class);
        vb.colors = ref(VertexArray.class);
        for (int i = 0, arrays = i32(); i < arrays; i++) {
            VertexArray texCoords = ref(VertexArray.class);
            bias = vector3();
            vb.setTexCoords(i, texCoords, f32(), bias);
        }
        return vb;
    }

    /** implicit indices (encoding 0: a uint32 first index) only, as the game's data has */
    private TriangleStripArray readTriangleStripArray() throws IOException {
        int userID = readObject3D();
        if (u8() != 0) {
            throw new IOException("unsupported index encoding");
        }
        int first = i32();
        int[] stripLengths = new int[i32()];
        for (int i = 0; i < stripLengths.length; i++) {
            stripLengths[i] = i32();
        }
        TriangleStripArray t = new TriangleStripArray(first, stripLengths);
        t.userID = userID;
        return t;
    }

    // ---- little-endian primitives

    private int u8() {
        return data[pos++] & 0xFF;
    }

    private int u16() {
        return u8() | (u8() << 8);
    }

    private int i32() {
        return u16() | (u16() << 16);
    }

    private float f32() {
        return Float.intBitsToFloat(i32());
    }

    /** a colour of 3 bytes R, G, B as 0xRRGGBB */
    private int rgb() {
        return (u8() << 16) | (u8() << 8) | u8();
    }

    /** a colour of 4 bytes R, G, B, A as 0xAARRGGBB */
    private int rgba() {
        int rgb = rgb();
        return (u8() << 24) | rgb;
    }

    private float[] vector3() {
        return new float[]{f32(), f32(), f32()};
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        System.arraycopy(data, pos, b, 0, n);
        pos += n;
        return b;
    }

    private boolean bool() {
        return u8() != 0;
    }

    private void skip(int n) {
        pos += n;
    }

    /** an ObjectIndex: 0 is null, else an earlier object */
    private <T> T ref(Class<T> type) {
        int index = i32();
        if (index == 0) {
            return null;
        }
        referenced.set(index);
        return type.cast(objects.get(index));
    }
}
