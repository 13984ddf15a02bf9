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

    /** stands for the header object (index 1), which other objects may not reference */
    private static final Object HEADER = new Object();

    private final byte[] data;
    private int pos;
    /** end of the part being read: the file, then a section's objects, then an object */
    private int end;
    /** the objects read so far; index 0 is null, index 1 the header */
    private final List<Object> objects = new ArrayList<Object>();
    private final BitSet referenced = new BitSet();
    /** TotalFileSize from the header: the file's length counted from its identifier */
    private int totalFileSize;

    private Loader(byte[] data, int offset) {
        this.data = data;
        this.pos = offset;
        this.end = data.length;
    }

    /**
     * Reads the M3G file that starts at data[offset] (it ends where its header's TotalFileSize says;
     * bytes after it are ignored) and returns its root objects: those no other object references.
     */
    public static Object3D[] load(byte[] data, int offset) throws IOException {
        if (offset < 0 || offset >= data.length) {
            throw new IndexOutOfBoundsException("offset " + offset);
        }
        try {
            return new Loader(data, offset).readFile();
        } catch (IllegalArgumentException e) {      // a value the object refuses, as its setter would
            throw new IOException("invalid M3G data: " + e.getMessage());
        }
    }

    private Object3D[] readFile() throws IOException {
        int start = pos;
        for (byte b : FILE_IDENTIFIER) {
            if (u8() != (b & 0xFF)) {
                throw new IOException("not an M3G file");
            }
        }
        objects.add(null);
        int fileEnd = -1;
        while (fileEnd < 0 || pos < fileEnd) {
            readSection();
            if (fileEnd < 0) {
                if (objects.size() != 2 || objects.get(1) != HEADER) {
                    throw new IOException("the first section must hold the header object only");
                }
                fileEnd = start + totalFileSize;
                if (totalFileSize < 0 || fileEnd > data.length || fileEnd < pos) {
                    throw new IOException("bad TotalFileSize " + totalFileSize);
                }
                end = fileEnd;
            }
        }
        List<Object3D> roots = new ArrayList<Object3D>();
        for (int i = 2; i < objects.size(); i++) {
            if (!referenced.get(i)) {
                roots.add((Object3D) objects.get(i));
            }
        }
        return roots.toArray(new Object3D[roots.size()]);
    }

    /** CompressionScheme, TotalSectionLength, UncompressedLength, Objects, Checksum (Adler-32 of all before it) */
    private void readSection() throws IOException {
        int sectionStart = pos;
        int fileEnd = end;
        if (u8() != 0) {
            throw new IOException("compressed sections are not supported");
        }
        int totalLength = i32();
        int uncompressedLength = i32();
        if (totalLength < 13 || totalLength > fileEnd - sectionStart || uncompressedLength != totalLength - 13) {
            throw new IOException("bad section lengths");
        }
        int objectsEnd = sectionStart + totalLength - 4;
        Adler32 adler = new Adler32();
        adler.update(data, sectionStart, objectsEnd - sectionStart);
        end = objectsEnd + 4;
        pos = objectsEnd;
        if (i32() != (int) adler.getValue()) {
            throw new IOException("section checksum mismatch");
        }
        pos = sectionStart + 9;
        end = objectsEnd;
        while (pos < objectsEnd) {
            int type = u8();
            int length = i32();
            if (length < 0 || length > objectsEnd - pos) {
                throw new IOException("object length past the section end");
            }
            end = pos + length;
            objects.add(readObject(type));
            if (pos != end) {
                throw new IOException("object type " + type + ": length " + length + " but " + (length - (end - pos)) + " bytes read");
            }
            end = objectsEnd;
        }
        pos = objectsEnd + 4;
        end = fileEnd;
    }

    private Object readObject(int type) throws IOException {
        if (type == 0) {
            if (objects.size() != 1) {
                throw new IOException("header object not first");
            }
            readHeader();
            return HEADER;
        }
        if (objects.size() < 2) {
            throw new IOException("the header object must come first");
        }
        switch (type) {
            case 3: return readAppearance();
            case 4: return readBackground();
            case 5: return readCamera();
            case 6: return readCompositingMode();
            case 9: return readGroup(new Group());
            case 10: return readImage2D();
            case 11: return readTriangleStripArray();
            case 12: return readLight();
            case 13: return readMaterial();
            case 14: return readMesh();
            case 17: return readTexture2D();
            case 20: return readVertexArray();
            case 21: return readVertexBuffer();
            case 22: return readWorld();
            default: throw new IOException("unsupported object type " + type);
        }
    }

    /** VersionNumber Byte[2] (1.0), hasExternalReferences, TotalFileSize, ApproximateContentSize, AuthoringField */
    private void readHeader() throws IOException {
        if (u8() != 1 || u8() != 0) {
            throw new IOException("unsupported M3G version");
        }
        if (bool()) {
            throw new IOException("external references are not supported");
        }
        totalFileSize = i32();
        i32();
        while (u8() != 0) {
            // AuthoringField: a null-terminated UTF-8 string
        }
    }

    // ---- Object3D and its abstract subclasses

    private void readObject3D(Object3D o) throws IOException {
        o.userID = readObject3D();
    }

    /** the Object3D fields: userID (returned), no animation tracks, user parameters (skipped) */
    private int readObject3D() throws IOException {
        int userID = i32();
        if (i32() != 0) {
            throw new IOException("animation tracks are not supported");
        }
        int parameters = count(8);
        for (int i = 0; i < parameters; i++) {
            i32();                  // parameterID
            skip(count(1));         // parameterValue Byte[]
        }
        return userID;
    }

    private void readTransformable(Transformable t) throws IOException {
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

    private void readNode(Node n) throws IOException {
        readTransformable(n);
        bool();                     // enableRendering
        bool();                     // enablePicking
        u8();                       // alphaFactor
        i32();                      // scope
        if (bool()) {               // hasAlignment
            u8();                   // zTarget
            u8();                   // yTarget
            ref(Node.class);        // zReference
            ref(Node.class);        // yReference
        }
    }

    // ---- the object types

    private Group readGroup(Group g) throws IOException {
        readNode(g);
        int children = count(4);
        for (int i = 0; i < children; i++) {
            Node child = ref(Node.class);
            if (child == null) {
                throw new IOException("null child");
            }
            g.addChild(child);              // a node that already has a parent: IllegalArgumentException
        }
        return g;
    }

    private World readWorld() throws IOException {
        World w = new World();
        readGroup(w);
        w.activeCamera = ref(Camera.class);
        w.background = ref(Background.class);
        return w;
    }

    private Camera readCamera() throws IOException {
        Camera c = new Camera();
        readNode(c);
        c.projection = u8();
        if (c.projection == Camera.GENERIC) {
            for (int i = 0; i < 16; i++) {
                c.generic[i] = f32();
            }
        } else if (c.projection == Camera.PARALLEL || c.projection == Camera.PERSPECTIVE) {
            c.fovy = f32();
            c.aspectRatio = f32();
            c.near = f32();
            c.far = f32();
        } else {
            throw new IOException("bad camera projection " + c.projection);
        }
        return c;
    }

    private Light readLight() throws IOException {
        Light l = new Light();
        readNode(l);
        l.attenuationConstant = f32();
        l.attenuationLinear = f32();
        l.attenuationQuadratic = f32();
        l.color = rgb();
        l.mode = u8();
        if (l.mode < Light.AMBIENT || l.mode > Light.SPOT) {
            throw new IOException("bad light mode " + l.mode);
        }
        l.setIntensity(f32());
        l.setSpotAngle(f32());
        l.setSpotExponent(f32());
        return l;
    }

    private Mesh readMesh() throws IOException {
        Mesh m = new Mesh();
        readNode(m);
        m.vertices = ref(VertexBuffer.class);
        int submeshes = count(8);
        if (m.vertices == null || submeshes == 0) {
            throw new IOException("mesh without vertex buffer or submeshes");
        }
        m.submeshes = new IndexBuffer[submeshes];
        m.appearances = new Appearance[submeshes];
        for (int i = 0; i < submeshes; i++) {
            m.submeshes[i] = ref(IndexBuffer.class);
            m.appearances[i] = ref(Appearance.class);
            if (m.submeshes[i] == null) {
                throw new IOException("submesh without index buffer");
            }
        }
        return m;
    }

    private Appearance readAppearance() throws IOException {
        Appearance a = new Appearance();
        readObject3D(a);
        a.layer = (byte) u8();
        a.compositingMode = ref(CompositingMode.class);
        if (i32() != 0 || i32() != 0) {
            throw new IOException("fog and polygon mode are not supported");
        }
        a.material = ref(Material.class);
        int textures = count(4);
        if (textures > a.textures.length) {
            throw new IOException(textures + " textures, but " + a.textures.length + " texture units");
        }
        for (int i = 0; i < textures; i++) {
            a.textures[i] = ref(Texture2D.class);
        }
        return a;
    }

    private CompositingMode readCompositingMode() throws IOException {
        CompositingMode c = new CompositingMode();
        readObject3D(c);
        c.depthTest = bool();
        c.depthWrite = bool();
        c.colorWrite = bool();
        c.alphaWrite = bool();
        c.blending = u8();
        if (c.blending < CompositingMode.ALPHA || c.blending > CompositingMode.REPLACE) {
            throw new IOException("bad blending " + c.blending);
        }
        c.alphaThreshold = u8() / 255.0f;
        c.setDepthOffset(f32(), f32());
        return c;
    }

    private Material readMaterial() throws IOException {
        Material m = new Material();
        readObject3D(m);
        m.ambient = rgb();
        m.diffuse = rgba();
        m.emissive = rgb();
        m.specular = rgb();
        m.setShininess(f32());
        m.vertexColorTracking = bool();
        return m;
    }

    private Texture2D readTexture2D() throws IOException {
        Texture2D t = new Texture2D();
        readTransformable(t);
        t.image = ref(Image2D.class);
        if (t.image == null || Integer.bitCount(t.image.width) != 1 || Integer.bitCount(t.image.height) != 1) {
            throw new IOException("texture image missing or its size is not a power of two");
        }
        t.blendColor = rgb();
        t.setBlending(u8());
        t.wrapS = u8();
        t.wrapT = u8();
        if ((t.wrapS != Texture2D.WRAP_CLAMP && t.wrapS != Texture2D.WRAP_REPEAT)
                || (t.wrapT != Texture2D.WRAP_CLAMP && t.wrapT != Texture2D.WRAP_REPEAT)) {
            throw new IOException("bad texture wrapping");
        }
        int levelFilter = u8();
        t.setFiltering(levelFilter, u8());
        return t;
    }

    private Image2D readImage2D() throws IOException {
        Image2D im = new Image2D();
        readObject3D(im);
        im.format = u8();
        if (im.format < Image2D.ALPHA || im.format > Image2D.RGBA) {
            throw new IOException("bad image format " + im.format);
        }
        im.mutable = bool();
        im.width = i32();
        im.height = i32();
        if (im.width <= 0 || im.height <= 0) {
            throw new IOException("bad image size");
        }
        if (!im.mutable) {
            int bpp = Image2D.bytesPerPixel(im.format);
            im.palette = bytes(count(1));
            im.pixels = bytes(count(1));
            boolean paletted = im.palette.length > 0;
            if ((paletted && (im.palette.length % bpp != 0 || im.palette.length > 256 * bpp))
                    || (long) im.pixels.length != (long) im.width * im.height * (paletted ? 1 : bpp)) {
                throw new IOException("image palette or pixel count does not fit format and size");
            }
        }
        return im;
    }

    private Background readBackground() throws IOException {
        Background b = new Background();
        readObject3D(b);
        b.color = rgba();
        b.image = ref(Image2D.class);
        int modeX = u8();
        b.setImageMode(modeX, u8());
        b.cropX = i32();
        b.cropY = i32();
        b.cropWidth = i32();
        b.cropHeight = i32();
        if (b.cropWidth < 0 || b.cropHeight < 0) {
            throw new IOException("negative crop size");
        }
        b.depthClear = bool();
        b.colorClear = bool();
        return b;
    }

    private VertexArray readVertexArray() throws IOException {
        int userID = readObject3D();
        int componentSize = u8();
        int componentCount = u8();
        int encoding = u8();
        int vertexCount = u16();
        if (encoding > 1) {
            throw new IOException("bad vertex array encoding " + encoding);
        }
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

    private VertexBuffer readVertexBuffer() throws IOException {
        VertexBuffer vb = new VertexBuffer();
        readObject3D(vb);
        vb.defaultColor = rgba();
        VertexArray positions = ref(VertexArray.class);
        float[] bias = vector3();
        vb.setPositions(positions, f32(), bias);
        vb.normals = ref(VertexArray.class);
        vb.colors = ref(VertexArray.class);
        if ((vb.normals != null && vb.normals.componentCount != 3)
                || (vb.colors != null && (vb.colors.componentSize != 1 || vb.colors.componentCount < 3))) {
            throw new IOException("bad normal or colour array");
        }
        int arrays = count(20);
        if (arrays > vb.texCoords.length) {
            throw new IOException(arrays + " texture coordinate arrays, but " + vb.texCoords.length + " texture units");
        }
        for (int i = 0; i < arrays; i++) {
            VertexArray texCoords = ref(VertexArray.class);
            bias = vector3();
            vb.setTexCoords(i, texCoords, f32(), bias);
        }
        return vb;
    }

    private TriangleStripArray readTriangleStripArray() throws IOException {
        int userID = readObject3D();
        int encoding = u8();
        int first = 0;
        int[] indices = null;
        switch (encoding) {
            case 0: first = i32(); break;
            case 1: first = u8(); break;
            case 2: first = u16(); break;
            case 128: case 129: case 130:
                indices = new int[count(encoding == 128 ? 4 : encoding == 129 ? 1 : 2)];
                for (int i = 0; i < indices.length; i++) {
                    indices[i] = (encoding == 128) ? i32() : (encoding == 129) ? u8() : u16();
                }
                break;
            default: throw new IOException("bad index encoding " + encoding);
        }
        int[] stripLengths = new int[count(4)];
        for (int i = 0; i < stripLengths.length; i++) {
            stripLengths[i] = i32();
        }
        TriangleStripArray t = (indices == null)
                ? new TriangleStripArray(first, stripLengths)
                : new TriangleStripArray(indices, stripLengths);
        t.userID = userID;
        return t;
    }

    // ---- little-endian primitives, bounded by 'end'

    private void need(int n) throws IOException {
        if (n > end - pos) {
            throw new IOException("unexpected end of M3G data");
        }
    }

    private int u8() throws IOException {
        need(1);
        return data[pos++] & 0xFF;
    }

    private int u16() throws IOException {
        return u8() | (u8() << 8);
    }

    private int i32() throws IOException {
        return u16() | (u16() << 16);
    }

    private float f32() throws IOException {
        return Float.intBitsToFloat(i32());
    }

    private boolean bool() throws IOException {
        int b = u8();
        if (b > 1) {
            throw new IOException("bad boolean " + b);
        }
        return b == 1;
    }

    /** ColorRGB as 0x00RRGGBB */
    private int rgb() throws IOException {
        return (u8() << 16) | (u8() << 8) | u8();
    }

    /** ColorRGBA (R G B A bytes) as 0xAARRGGBB */
    private int rgba() throws IOException {
        int rgb = rgb();
        return (u8() << 24) | rgb;
    }

    private float[] vector3() throws IOException {
        return new float[] { f32(), f32(), f32() };
    }

    /** an array's uint32 element count, checked against the bytes left (each element >= minBytes) */
    private int count(int minBytes) throws IOException {
        int n = i32();
        if (n < 0 || (long) n * minBytes > end - pos) {
            throw new IOException("array count " + (n & 0xFFFFFFFFL) + " past the object end");
        }
        return n;
    }

    private byte[] bytes(int n) throws IOException {
        need(n);
        byte[] b = new byte[n];
        System.arraycopy(data, pos, b, 0, n);
        pos += n;
        return b;
    }

    private void skip(int n) throws IOException {
        need(n);
        pos += n;
    }

    /** an ObjectIndex: 0 is null, else an earlier object (not the header) of the given type */
    private <T> T ref(Class<T> type) throws IOException {
        int index = i32();
        if (index == 0) {
            return null;
        }
        if (index < 0 || index >= objects.size() || objects.get(index) == HEADER || !type.isInstance(objects.get(index))) {
            throw new IOException("object reference " + index + " is not an earlier " + type.getSimpleName());
        }
        referenced.set(index);
        return type.cast(objects.get(index));
    }
}
