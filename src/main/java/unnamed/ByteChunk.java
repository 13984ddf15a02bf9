package unnamed;

/** a slice of a byte array: one raw record of the bundle. */
public final class ByteChunk {

    public byte[] data;
    public int offset;
    public int length;

    public final void setData(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }
}
