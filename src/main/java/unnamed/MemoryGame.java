package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;

public final class MemoryGame extends BaseController {
    private static final int[][] groupSizes = {{1}, {0}, {2},
            unpackArray(36,
            "\u0002\u0004\u0005\u0004\u0007\u0009\u000e\u0003\u0000\u0000\u0000\u0000\u0000\u0002\u0001\u0002\u0005\u0017\u001a\u001d\u001e\u001f\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0005\u0004\u000c\u0013\u0019\u0001\u0004\u0003\u0003\u0003\u0003\u0006\u0016\u0019\u001b\u001d\u001e\u001f\u0000\u0000\u0000\u0004\u0002\u0008\u0010\u0015\u0000\u0000\u0000\u0000\u0000\u0005\u0006\r\u0016\u001b\n\u0000\u0000\u0000\u0004\u0007\u0007\u0007\u0004\u0005\u0006\u0005\u000f\u0014\u0018\u001c\u0011\u0000\u0000\u0000\u0000\u0000\u0004\u0000\u0005\u000b\u0012\u0000\u0000\u0000\u0008\n\u0008\u0006\u0005\u0004\u0003\u0002\u0001\u0008\u0064\u004b\u003c\u0032\u0028\u001e\u0014\n\u000b\u00b4\u0003\u000e\u0003\u0001\u0003\u0003\u0001\u0000\u0003\u0001\u0008\u0078\u0002\u0007\u0002\u0000\u0009\u0002\u0000"),
            {8},
            unpackArray(74,
            "\u0002\u0004\u0005\u0004\u0007\u0009\u000e\u0003\u0000\u0000\u0000\u0000\u0000\u0002\u0001\u0002\u0005\u0017\u001a\u001d\u001e\u001f\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0005\u0004\u000c\u0013\u0019\u0001\u0004\u0003\u0003\u0003\u0003\u0006\u0016\u0019\u001b\u001d\u001e\u001f\u0000\u0000\u0000\u0004\u0002\u0008\u0010\u0015\u0000\u0000\u0000\u0000\u0000\u0005\u0006\r\u0016\u001b\n\u0000\u0000\u0000\u0004\u0007\u0007\u0007\u0004\u0005\u0006\u0005\u000f\u0014\u0018\u001c\u0011\u0000\u0000\u0000\u0000\u0000\u0004\u0000\u0005\u000b\u0012\u0000\u0000\u0000\u0008\n\u0008\u0006\u0005\u0004\u0003\u0002\u0001\u0008\u0064\u004b\u003c\u0032\u0028\u001e\u0014\n\u000b\u00b4\u0003\u000e\u0003\u0001\u0003\u0003\u0001\u0000\u0003\u0001\u0008\u0078\u0002\u0007\u0002\u0000\u0009\u0002\u0000"),
            unpackArray(74,
            "\u0002\u0004\u0005\u0004\u0007\u0009\u000e\u0003\u0000\u0000\u0000\u0000\u0000\u0002\u0001\u0002\u0005\u0017\u001a\u001d\u001e\u001f\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0005\u0004\u000c\u0013\u0019\u0001\u0004\u0003\u0003\u0003\u0003\u0006\u0016\u0019\u001b\u001d\u001e\u001f\u0000\u0000\u0000\u0004\u0002\u0008\u0010\u0015\u0000\u0000\u0000\u0000\u0000\u0005\u0006\r\u0016\u001b\n\u0000\u0000\u0000\u0004\u0007\u0007\u0007\u0004\u0005\u0006\u0005\u000f\u0014\u0018\u001c\u0011\u0000\u0000\u0000\u0000\u0000\u0004\u0000\u0005\u000b\u0012\u0000\u0000\u0000\u0008\n\u0008\u0006\u0005\u0004\u0003\u0002\u0001\u0008\u0064\u004b\u003c\u0032\u0028\u001e\u0014\n\u000b\u00b4\u0003\u000e\u0003\u0001\u0003\u0003\u0001\u0000\u0003\u0001\u0008\u0078\u0002\u0007\u0002\u0000\u0009\u0002\u0000"),
            unpackArray(70,
            "\u0002\u0004\u0005\u0004\u0007\u0009\u000e\u0003\u0000\u0000\u0000\u0000\u0000\u0002\u0001\u0002\u0005\u0017\u001a\u001d\u001e\u001f\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0005\u0004\u000c\u0013\u0019\u0001\u0004\u0003\u0003\u0003\u0003\u0006\u0016\u0019\u001b\u001d\u001e\u001f\u0000\u0000\u0000\u0004\u0002\u0008\u0010\u0015\u0000\u0000\u0000\u0000\u0000\u0005\u0006\r\u0016\u001b\n\u0000\u0000\u0000\u0004\u0007\u0007\u0007\u0004\u0005\u0006\u0005\u000f\u0014\u0018\u001c\u0011\u0000\u0000\u0000\u0000\u0000\u0004\u0000\u0005\u000b\u0012\u0000\u0000\u0000\u0008\n\u0008\u0006\u0005\u0004\u0003\u0002\u0001\u0008\u0064\u004b\u003c\u0032\u0028\u001e\u0014\n\u000b\u00b4\u0003\u000e\u0003\u0001\u0003\u0003\u0001\u0000\u0003\u0001\u0008\u0078\u0002\u0007\u0002\u0000\u0009\u0002\u0000")};

    private static final int[][] levelCars = {{0x10000, 0x20001, 0x30002, 0x40003, 0x50004},
            {0x30000, 0x40001, 0x50002, 0x60003, 0x70004},
            {0x50000, 0x60001, 0x70002, 0x80003, 0x90004},
            {0x60000, 0xa0000, 0x70001, 0xb0001, 0x80002, 0xc0002, 0x90003, 0xd0004},
            {0xa0000, 0xb0001, 0xc0002, 0xd0003, 0xe0004},
            {0xb0000, 0xf0000, 0xc0001, 0x100001, 0xd0002, 0xe0003, 0x110004},
            {0xc0000, 0x100000, 0xd0001, 0x110001, 0xe0002, 0xf0003, 0x110003, 0x100004},
            {0xf0000, 0x100001, 0x110002, 0xd0003, 0xe0004, 0x110004}};

    public static final int[] rankPoints;

    public static final int[][] stageLimits;

    public static final int[][] roundTable = {unpackArray(3,
            "\u0002\u0004\u0005\u0004\u0007\u0009\u000e\u0003\u0000\u0000\u0000\u0000\u0000\u0002\u0001\u0002\u0005\u0017\u001a\u001d\u001e\u001f\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0005\u0004\u000c\u0013\u0019\u0001\u0004\u0003\u0003\u0003\u0003\u0006\u0016\u0019\u001b\u001d\u001e\u001f\u0000\u0000\u0000\u0004\u0002\u0008\u0010\u0015\u0000\u0000\u0000\u0000\u0000\u0005\u0006\r\u0016\u001b\n\u0000\u0000\u0000\u0004\u0007\u0007\u0007\u0004\u0005\u0006\u0005\u000f\u0014\u0018\u001c\u0011\u0000\u0000\u0000\u0000\u0000\u0004\u0000\u0005\u000b\u0012\u0000\u0000\u0000\u0008\n\u0008\u0006\u0005\u0004\u0003\u0002\u0001\u0008\u0064\u004b\u003c\u0032\u0028\u001e\u0014\n\u000b\u00b4\u0003\u000e\u0003\u0001\u0003\u0003\u0001\u0000\u0003\u0001\u0008\u0078\u0002\u0007\u0002\u0000\u0009\u0002\u0000"),
            unpackArray(88,
            "\u0002\u0004\u0005\u0004\u0007\u0009\u000e\u0003\u0000\u0000\u0000\u0000\u0000\u0002\u0001\u0002\u0005\u0017\u001a\u001d\u001e\u001f\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0005\u0004\u000c\u0013\u0019\u0001\u0004\u0003\u0003\u0003\u0003\u0006\u0016\u0019\u001b\u001d\u001e\u001f\u0000\u0000\u0000\u0004\u0002\u0008\u0010\u0015\u0000\u0000\u0000\u0000\u0000\u0005\u0006\r\u0016\u001b\n\u0000\u0000\u0000\u0004\u0007\u0007\u0007\u0004\u0005\u0006\u0005\u000f\u0014\u0018\u001c\u0011\u0000\u0000\u0000\u0000\u0000\u0004\u0000\u0005\u000b\u0012\u0000\u0000\u0000\u0008\n\u0008\u0006\u0005\u0004\u0003\u0002\u0001\u0008\u0064\u004b\u003c\u0032\u0028\u001e\u0014\n\u000b\u00b4\u0003\u000e\u0003\u0001\u0003\u0003\u0001\u0000\u0003\u0001\u0008\u0078\u0002\u0007\u0002\u0000\u0009\u0002\u0000"),
            unpackArray(51,
            "\u0002\u0004\u0005\u0004\u0007\u0009\u000e\u0003\u0000\u0000\u0000\u0000\u0000\u0002\u0001\u0002\u0005\u0017\u001a\u001d\u001e\u001f\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0005\u0004\u000c\u0013\u0019\u0001\u0004\u0003\u0003\u0003\u0003\u0006\u0016\u0019\u001b\u001d\u001e\u001f\u0000\u0000\u0000\u0004\u0002\u0008\u0010\u0015\u0000\u0000\u0000\u0000\u0000\u0005\u0006\r\u0016\u001b\n\u0000\u0000\u0000\u0004\u0007\u0007\u0007\u0004\u0005\u0006\u0005\u000f\u0014\u0018\u001c\u0011\u0000\u0000\u0000\u0000\u0000\u0004\u0000\u0005\u000b\u0012\u0000\u0000\u0000\u0008\n\u0008\u0006\u0005\u0004\u0003\u0002\u0001\u0008\u0064\u004b\u003c\u0032\u0028\u001e\u0014\n\u000b\u00b4\u0003\u000e\u0003\u0001\u0003\u0003\u0001\u0000\u0003\u0001\u0008\u0078\u0002\u0007\u0002\u0000\u0009\u0002\u0000"),
            unpackArray(30,
            "\u0002\u0004\u0005\u0004\u0007\u0009\u000e\u0003\u0000\u0000\u0000\u0000\u0000\u0002\u0001\u0002\u0005\u0017\u001a\u001d\u001e\u001f\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0005\u0004\u000c\u0013\u0019\u0001\u0004\u0003\u0003\u0003\u0003\u0006\u0016\u0019\u001b\u001d\u001e\u001f\u0000\u0000\u0000\u0004\u0002\u0008\u0010\u0015\u0000\u0000\u0000\u0000\u0000\u0005\u0006\r\u0016\u001b\n\u0000\u0000\u0000\u0004\u0007\u0007\u0007\u0004\u0005\u0006\u0005\u000f\u0014\u0018\u001c\u0011\u0000\u0000\u0000\u0000\u0000\u0004\u0000\u0005\u000b\u0012\u0000\u0000\u0000\u0008\n\u0008\u0006\u0005\u0004\u0003\u0002\u0001\u0008\u0064\u004b\u003c\u0032\u0028\u001e\u0014\n\u000b\u00b4\u0003\u000e\u0003\u0001\u0003\u0003\u0001\u0000\u0003\u0001\u0008\u0078\u0002\u0007\u0002\u0000\u0009\u0002\u0000"),
            unpackArray(61,
            "\u0002\u0004\u0005\u0004\u0007\u0009\u000e\u0003\u0000\u0000\u0000\u0000\u0000\u0002\u0001\u0002\u0005\u0017\u001a\u001d\u001e\u001f\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0005\u0004\u000c\u0013\u0019\u0001\u0004\u0003\u0003\u0003\u0003\u0006\u0016\u0019\u001b\u001d\u001e\u001f\u0000\u0000\u0000\u0004\u0002\u0008\u0010\u0015\u0000\u0000\u0000\u0000\u0000\u0005\u0006\r\u0016\u001b\n\u0000\u0000\u0000\u0004\u0007\u0007\u0007\u0004\u0005\u0006\u0005\u000f\u0014\u0018\u001c\u0011\u0000\u0000\u0000\u0000\u0000\u0004\u0000\u0005\u000b\u0012\u0000\u0000\u0000\u0008\n\u0008\u0006\u0005\u0004\u0003\u0002\u0001\u0008\u0064\u004b\u003c\u0032\u0028\u001e\u0014\n\u000b\u00b4\u0003\u000e\u0003\u0001\u0003\u0003\u0001\u0000\u0003\u0001\u0008\u0078\u0002\u0007\u0002\u0000\u0009\u0002\u0000"),
            unpackArray(77,
            "\u0002\u0004\u0005\u0004\u0007\u0009\u000e\u0003\u0000\u0000\u0000\u0000\u0000\u0002\u0001\u0002\u0005\u0017\u001a\u001d\u001e\u001f\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0005\u0004\u000c\u0013\u0019\u0001\u0004\u0003\u0003\u0003\u0003\u0006\u0016\u0019\u001b\u001d\u001e\u001f\u0000\u0000\u0000\u0004\u0002\u0008\u0010\u0015\u0000\u0000\u0000\u0000\u0000\u0005\u0006\r\u0016\u001b\n\u0000\u0000\u0000\u0004\u0007\u0007\u0007\u0004\u0005\u0006\u0005\u000f\u0014\u0018\u001c\u0011\u0000\u0000\u0000\u0000\u0000\u0004\u0000\u0005\u000b\u0012\u0000\u0000\u0000\u0008\n\u0008\u0006\u0005\u0004\u0003\u0002\u0001\u0008\u0064\u004b\u003c\u0032\u0028\u001e\u0014\n\u000b\u00b4\u0003\u000e\u0003\u0001\u0003\u0003\u0001\u0000\u0003\u0001\u0008\u0078\u0002\u0007\u0002\u0000\u0009\u0002\u0000"),
            unpackArray(16,
            "\u0002\u0004\u0005\u0004\u0007\u0009\u000e\u0003\u0000\u0000\u0000\u0000\u0000\u0002\u0001\u0002\u0005\u0017\u001a\u001d\u001e\u001f\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0005\u0004\u000c\u0013\u0019\u0001\u0004\u0003\u0003\u0003\u0003\u0006\u0016\u0019\u001b\u001d\u001e\u001f\u0000\u0000\u0000\u0004\u0002\u0008\u0010\u0015\u0000\u0000\u0000\u0000\u0000\u0005\u0006\r\u0016\u001b\n\u0000\u0000\u0000\u0004\u0007\u0007\u0007\u0004\u0005\u0006\u0005\u000f\u0014\u0018\u001c\u0011\u0000\u0000\u0000\u0000\u0000\u0004\u0000\u0005\u000b\u0012\u0000\u0000\u0000\u0008\n\u0008\u0006\u0005\u0004\u0003\u0002\u0001\u0008\u0064\u004b\u003c\u0032\u0028\u001e\u0014\n\u000b\u00b4\u0003\u000e\u0003\u0001\u0003\u0003\u0001\u0000\u0003\u0001\u0008\u0078\u0002\u0007\u0002\u0000\u0009\u0002\u0000"),
            unpackArray(41,
            "\u0002\u0004\u0005\u0004\u0007\u0009\u000e\u0003\u0000\u0000\u0000\u0000\u0000\u0002\u0001\u0002\u0005\u0017\u001a\u001d\u001e\u001f\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0005\u0004\u000c\u0013\u0019\u0001\u0004\u0003\u0003\u0003\u0003\u0006\u0016\u0019\u001b\u001d\u001e\u001f\u0000\u0000\u0000\u0004\u0002\u0008\u0010\u0015\u0000\u0000\u0000\u0000\u0000\u0005\u0006\r\u0016\u001b\n\u0000\u0000\u0000\u0004\u0007\u0007\u0007\u0004\u0005\u0006\u0005\u000f\u0014\u0018\u001c\u0011\u0000\u0000\u0000\u0000\u0000\u0004\u0000\u0005\u000b\u0012\u0000\u0000\u0000\u0008\n\u0008\u0006\u0005\u0004\u0003\u0002\u0001\u0008\u0064\u004b\u003c\u0032\u0028\u001e\u0014\n\u000b\u00b4\u0003\u000e\u0003\u0001\u0003\u0003\u0001\u0000\u0003\u0001\u0008\u0078\u0002\u0007\u0002\u0000\u0009\u0002\u0000")};

    public static final int[] stagePoints;

    static {
        stageLimits = new int[][]{unpackArray(126,
                "\u0002\u0004\u0005\u0004\u0007\u0009\u000e\u0003\u0000\u0000\u0000\u0000\u0000\u0002\u0001\u0002\u0005\u0017\u001a\u001d\u001e\u001f\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0005\u0004\u000c\u0013\u0019\u0001\u0004\u0003\u0003\u0003\u0003\u0006\u0016\u0019\u001b\u001d\u001e\u001f\u0000\u0000\u0000\u0004\u0002\u0008\u0010\u0015\u0000\u0000\u0000\u0000\u0000\u0005\u0006\r\u0016\u001b\n\u0000\u0000\u0000\u0004\u0007\u0007\u0007\u0004\u0005\u0006\u0005\u000f\u0014\u0018\u001c\u0011\u0000\u0000\u0000\u0000\u0000\u0004\u0000\u0005\u000b\u0012\u0000\u0000\u0000\u0008\n\u0008\u0006\u0005\u0004\u0003\u0002\u0001\u0008\u0064\u004b\u003c\u0032\u0028\u001e\u0014\n\u000b\u00b4\u0003\u000e\u0003\u0001\u0003\u0003\u0001\u0000\u0003\u0001\u0008\u0078\u0002\u0007\u0002\u0000\u0009\u0002\u0000"),
                unpackArray(114,
                "\u0002\u0004\u0005\u0004\u0007\u0009\u000e\u0003\u0000\u0000\u0000\u0000\u0000\u0002\u0001\u0002\u0005\u0017\u001a\u001d\u001e\u001f\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0005\u0004\u000c\u0013\u0019\u0001\u0004\u0003\u0003\u0003\u0003\u0006\u0016\u0019\u001b\u001d\u001e\u001f\u0000\u0000\u0000\u0004\u0002\u0008\u0010\u0015\u0000\u0000\u0000\u0000\u0000\u0005\u0006\r\u0016\u001b\n\u0000\u0000\u0000\u0004\u0007\u0007\u0007\u0004\u0005\u0006\u0005\u000f\u0014\u0018\u001c\u0011\u0000\u0000\u0000\u0000\u0000\u0004\u0000\u0005\u000b\u0012\u0000\u0000\u0000\u0008\n\u0008\u0006\u0005\u0004\u0003\u0002\u0001\u0008\u0064\u004b\u003c\u0032\u0028\u001e\u0014\n\u000b\u00b4\u0003\u000e\u0003\u0001\u0003\u0003\u0001\u0000\u0003\u0001\u0008\u0078\u0002\u0007\u0002\u0000\u0009\u0002\u0000"),
                {180, 3, 5, 3, 1, 11, 3, 2, 18, 3, 2}, {200, 3, 2, 3, 2, 16, 3, 3, 21, 3, 3},
                {260, 4, 4, 3, 3, 12, 3, 4, 19, 3, 4, 22, 3, 4}, {260, 4, 25, 3, 4, 6, 3, 5, 13, 3, 5, 27, 3, 5},
                {300, 4, 20, 3, 5, 24, 3, 6, 28, 3, 7, 31, 3, 7}};
        stagePoints = unpackArray(105,
                "\u0002\u0004\u0005\u0004\u0007\u0009\u000e\u0003\u0000\u0000\u0000\u0000\u0000\u0002\u0001\u0002\u0005\u0017\u001a\u001d\u001e\u001f\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0005\u0004\u000c\u0013\u0019\u0001\u0004\u0003\u0003\u0003\u0003\u0006\u0016\u0019\u001b\u001d\u001e\u001f\u0000\u0000\u0000\u0004\u0002\u0008\u0010\u0015\u0000\u0000\u0000\u0000\u0000\u0005\u0006\r\u0016\u001b\n\u0000\u0000\u0000\u0004\u0007\u0007\u0007\u0004\u0005\u0006\u0005\u000f\u0014\u0018\u001c\u0011\u0000\u0000\u0000\u0000\u0000\u0004\u0000\u0005\u000b\u0012\u0000\u0000\u0000\u0008\n\u0008\u0006\u0005\u0004\u0003\u0002\u0001\u0008\u0064\u004b\u003c\u0032\u0028\u001e\u0014\n\u000b\u00b4\u0003\u000e\u0003\u0001\u0003\u0003\u0001\u0000\u0003\u0001\u0008\u0078\u0002\u0007\u0002\u0000\u0009\u0002\u0000");
        rankPoints = unpackArray(96,
                "\u0002\u0004\u0005\u0004\u0007\u0009\u000e\u0003\u0000\u0000\u0000\u0000\u0000\u0002\u0001\u0002\u0005\u0017\u001a\u001d\u001e\u001f\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0005\u0004\u000c\u0013\u0019\u0001\u0004\u0003\u0003\u0003\u0003\u0006\u0016\u0019\u001b\u001d\u001e\u001f\u0000\u0000\u0000\u0004\u0002\u0008\u0010\u0015\u0000\u0000\u0000\u0000\u0000\u0005\u0006\r\u0016\u001b\n\u0000\u0000\u0000\u0004\u0007\u0007\u0007\u0004\u0005\u0006\u0005\u000f\u0014\u0018\u001c\u0011\u0000\u0000\u0000\u0000\u0000\u0004\u0000\u0005\u000b\u0012\u0000\u0000\u0000\u0008\n\u0008\u0006\u0005\u0004\u0003\u0002\u0001\u0008\u0064\u004b\u003c\u0032\u0028\u001e\u0014\n\u000b\u00b4\u0003\u000e\u0003\u0001\u0003\u0003\u0001\u0000\u0003\u0001\u0008\u0078\u0002\u0007\u0002\u0000\u0009\u0002\u0000");
        int[][] spareTable = {{0},
                unpackArray(13,
                "\u0002\u0004\u0005\u0004\u0007\u0009\u000e\u0003\u0000\u0000\u0000\u0000\u0000\u0002\u0001\u0002\u0005\u0017\u001a\u001d\u001e\u001f\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0005\u0004\u000c\u0013\u0019\u0001\u0004\u0003\u0003\u0003\u0003\u0006\u0016\u0019\u001b\u001d\u001e\u001f\u0000\u0000\u0000\u0004\u0002\u0008\u0010\u0015\u0000\u0000\u0000\u0000\u0000\u0005\u0006\r\u0016\u001b\n\u0000\u0000\u0000\u0004\u0007\u0007\u0007\u0004\u0005\u0006\u0005\u000f\u0014\u0018\u001c\u0011\u0000\u0000\u0000\u0000\u0000\u0004\u0000\u0005\u000b\u0012\u0000\u0000\u0000\u0008\n\u0008\u0006\u0005\u0004\u0003\u0002\u0001\u0008\u0064\u004b\u003c\u0032\u0028\u001e\u0014\n\u000b\u00b4\u0003\u000e\u0003\u0001\u0003\u0003\u0001\u0000\u0003\u0001\u0008\u0078\u0002\u0007\u0002\u0000\u0009\u0002\u0000"),
                {3},
                unpackArray(0,
                "\u0002\u0004\u0005\u0004\u0007\u0009\u000e\u0003\u0000\u0000\u0000\u0000\u0000\u0002\u0001\u0002\u0005\u0017\u001a\u001d\u001e\u001f\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0005\u0004\u000c\u0013\u0019\u0001\u0004\u0003\u0003\u0003\u0003\u0006\u0016\u0019\u001b\u001d\u001e\u001f\u0000\u0000\u0000\u0004\u0002\u0008\u0010\u0015\u0000\u0000\u0000\u0000\u0000\u0005\u0006\r\u0016\u001b\n\u0000\u0000\u0000\u0004\u0007\u0007\u0007\u0004\u0005\u0006\u0005\u000f\u0014\u0018\u001c\u0011\u0000\u0000\u0000\u0000\u0000\u0004\u0000\u0005\u000b\u0012\u0000\u0000\u0000\u0008\n\u0008\u0006\u0005\u0004\u0003\u0002\u0001\u0008\u0064\u004b\u003c\u0032\u0028\u001e\u0014\n\u000b\u00b4\u0003\u000e\u0003\u0001\u0003\u0003\u0001\u0000\u0003\u0001\u0008\u0078\u0002\u0007\u0002\u0000\u0009\u0002\u0000"),
                {6}};
    }

    private boolean cleanedUp;
    private Vec3 targetPos;
    private int[] carCodes;
    private int[] nameIds;
    private Vec3 tmpDir;
    private long[] savedTrack;
    private Vec3 upVector;
    private int[] ranks;
    private Vec3 rightVector;
    private int[] modelIndices;
    private int startIndex;
    private int nearestIndex;
    private int restartDelay;
    private Driver playerDriver;
    private float blendFactor;
    private boolean timeoutFired;
    private Vec3 cameraPoint;
    private float[] cameraMatrix;

    public long[] lapTimes;
    public int currentLevel;
    public int currentTrack;
    public int attemptCount;
    public long[] startTimes;
    public int[] scores;
    public int[][] bestScores;
    public int levelIndex;
    public int[] savedNameIds;
    public int mode;
    public int rivalSlot;
    public int playerCar;
    public int roundIndex;
    public int[] lapCounts;
    public int flagBits;
    public int rankOfPlayer;
    public int playerPosition;
    public int damage;
    public Agent[] agents;
    public int currentStage;
    public CarRecord[] carRecords;
    public long[][] rankTable;
    public long[] finishTimes;

    @Override
    public final int update() {
        switch (SceneRenderer.phase) {
            case 0:
                Game.countdown = Game.countdownEnd - System.currentTimeMillis();
                if (Game.countdown >= 1L) {
                    Vec3 start = new Vec3(SceneRenderer.trackBuilder.tempPaths[1][startIndex - (nearestIndex + 2)]);
                    Vec3 end = new Vec3(SceneRenderer.trackBuilder.tempPaths[1][startIndex - (nearestIndex + 1)]);
                    start.y += 100.0F;
                    end.y += 60.0F;
                    int lapIndex = 0;
                    if (nearestIndex > 1) {
                        lapIndex = nearestIndex - 1;
                    }
                    cameraPoint = TrackBuilder.catmullRom(start, end, SceneRenderer.actorLayer.getCar(carRecords[7].carIndex).position, SceneRenderer.trackBuilder.tempPaths[1][startIndex - lapIndex], blendFactor);
                    if (blendFactor < 1.0F) {
                        blendFactor = 1.0F - Game.countdown / 9000.0F;
                        // Camera matrix looking from the interpolated point towards the player car
                        targetPos.set(SceneRenderer.actorLayer.getCar(carRecords[7].carIndex).position.x, SceneRenderer.actorLayer.getCar(carRecords[7].carIndex).position.y, SceneRenderer.actorLayer.getCar(carRecords[7].carIndex).position.z);
                        tmpDir.set(targetPos.x - cameraPoint.x, targetPos.y - cameraPoint.y, targetPos.z - cameraPoint.z);
                        tmpDir.normalize();
                        cameraMatrix[2] = tmpDir.x;
                        cameraMatrix[6] = tmpDir.y;
                        cameraMatrix[10] = tmpDir.z;
                        upVector.set(0.0F, 1.0F, 0.0F);
                        cameraMatrix[1] = upVector.x;
                        cameraMatrix[5] = upVector.y;
                        cameraMatrix[9] = upVector.z;
                        rightVector.setCross(tmpDir, upVector);
                        cameraMatrix[0] = rightVector.x;
                        cameraMatrix[4] = rightVector.y;
                        cameraMatrix[8] = rightVector.z;
                        cameraMatrix[3] = cameraPoint.x;
                        cameraMatrix[7] = cameraPoint.y;
                        cameraMatrix[11] = cameraPoint.z;
                        cameraMatrix[12] = 0.0F;
                        cameraMatrix[13] = 0.0F;
                        cameraMatrix[14] = 0.0F;
                        cameraMatrix[15] = 1.0F;
                        SceneRenderer.scene.transform.set(cameraMatrix);
                        return 0;
                    }
                    return 0;
                } else {
                    Game.raceStart = System.currentTimeMillis();
                    SceneRenderer.phase = 1;
                    Game.countdownEnd = System.currentTimeMillis() + 1000;
                    Game.countdown = 1000;
                    SceneRenderer.scene.camera.attach(SceneRenderer.actorLayer.getCar(carRecords[7].carIndex));
                    return 0;
                }
            case 1:
                if (Game.countdown > 0L) {
                    Game.countdown = Game.countdownEnd - System.currentTimeMillis();
                }
                SceneRenderer.animationTime = System.currentTimeMillis() - Game.raceStart;
                lapTimes[7] = 0L;
                if (lapCounts[7] > 0) {
                    int playerTrackIndex = ((VehicleController) agents[7]).car.trackIndex;
                    playerPosition = 0;
                    for (int k = 0; k < 7; k++) {
                        if (lapCounts[k] <= lapCounts[7]) {
                            if (lapCounts[k] != lapCounts[7]) {
                                continue;
                            }
                            int otherTrackIndex = ((Driver) agents[k]).car.trackIndex;
                            if (otherTrackIndex <= playerTrackIndex) {
                                if (otherTrackIndex != playerTrackIndex) {
                                    continue;
                                }
                                int wrapped = playerTrackIndex + 2;
                                if (wrapped >= SceneRenderer.trackBuilder.vec3List.length) {
                                    wrapped = 0;
                                }
                                Vec3 mid = new Vec3();
                                Vec3.differenceInto(mid, SceneRenderer.trackBuilder.vec3List[wrapped + 1], SceneRenderer.trackBuilder.vec3List[wrapped]);
                                mid.multiply(0.5F);
                                Vec3.sumInto(mid, mid, SceneRenderer.trackBuilder.vec3List[wrapped]);
                                float dist = Vec3.distance(SceneRenderer.actorLayer.getCar(7).position, mid);
                                if (!(Vec3.distance(SceneRenderer.actorLayer.getCar(k).position, mid) < dist)) {
                                    continue;
                                }
                            }
                        }
                        playerPosition++;
                    }
                }
                if (damage >= 1600) {
                    finishTimes[7] = SceneRenderer.animationTime;
                    damage = 1600;
                    SceneRenderer.phase = 2;
                    return 0;
                }
                return 0;
            case 2:
                if (damage > 1600) {
                    damage = 1600;
                }
                SceneRenderer.animationTime = System.currentTimeMillis() - Game.raceStart;
                if (SceneRenderer.animationTime > finishTimes[7] + 5000 && !timeoutFired) {
                    timeoutFired = true;
                }
                if (!timeoutFired || Game.isBusy()) {
                    return 0;
                }
                timeoutFired = false;
                carRecords[7].detach(playerDriver);
                carRecords[7].attach(agents[7]);
                int i;
                if (damage != 1600) {
                    // Estimate finish times of cars that have not finished yet
                    for (i = 0; i < 7; i++) {
                        if (finishTimes[i] == 0L) {
                            long lapTime = (long) (((float) (SceneRenderer.animationTime - startTimes[i]) / SceneRenderer.actorLayer.getCar(i).trackIndex) * SceneRenderer.trackBuilder.vec3List.length - lapTimes[7]);
                            finishTimes[i] = finishTimes[7] + lapTime;
                        }
                    }
                    for (i = 0; i < 7; i++) {
                        for (int k = 0; k < 7; k++) {
                            if (i != k && finishTimes[i] == finishTimes[k]) {
                                finishTimes[i] += 1L;
                            }
                        }
                    }
                    for (i = 0; i < 8; i++) {
                        ranks[i] = 0;
                        for (int k = 0; k < 8; k++) {
                            if (i != k) {
                                if (finishTimes[k] >= finishTimes[i]) {
                                    if (finishTimes[k] != finishTimes[i]) {
                                        continue;
                                    }
                                    ranks[k]++;
                                } else {
                                    ranks[i]++;
                                }
                            }
                        }
                    }
                    updateRanks();
                    if (mode == 1) {
                        for (i = 0; i < 8; i++) {
                            rankTable[i][1] = rankPoints[i];
                            scores[i] += rankPoints[ranks[i]];
                        }
                    }
                    rankOfPlayer = ranks[7];
                    if (rankOfPlayer < 3) {
                        unlockTrack(currentTrack);
                    }
                    int step;
                    switch (mode) {
                        case 0:
                            step = 55;
                            SceneRenderer.phase = 0;
                            break;
                        case 1:
                            SceneRenderer.phase = 0;
                            SceneRenderer.scene.showScreen(79);
                            release();
                            Game.state = 14;
                            return 0;
                        case 2:
                            step = 91;
                            SceneRenderer.phase = 0;
                            break;
                        default:
                            return 0;
                    }
                    SceneRenderer.scene.showScreen(step);
                    SceneRenderer.scene.applyScreen();
                    return 0;
                } else {
                    SceneRenderer.phase = 0;
                    SceneRenderer.scene.showScreen(100);
                    SceneRenderer.scene.applyScreen();
                    return 0;
                }
            default:
                return 0;
        }
    }


    @Override
    public final int initialize() {
        int i = 0;
        cameraPoint = new Vec3();
        bestScores = new int[7][4];
        rankTable = new long[8][2];
        scores = new int[8];
        savedNameIds = new int[8];
        carRecords = new CarRecord[8];
        agents = new Agent[8];
        modelIndices = new int[8];
        carCodes = new int[8];
        finishTimes = new long[8];
        nameIds = new int[8];
        ranks = new int[8];
        targetPos = new Vec3();
        tmpDir = new Vec3();
        rightVector = new Vec3();
        upVector = new Vec3();
        cameraMatrix = new float[16];
        timeoutFired = false;
        for (; i < 8; i++) {
            carRecords[i] = new CarRecord();
            carRecords[i].init(SceneRenderer.world, null, i);
            SceneRenderer.actorLayer.addCar(carRecords[i]);
            Driver driver;
            if (i == 7) {
                agents[i] = new VehicleController();
                ((VehicleController) agents[i]).attach(SceneRenderer.actorLayer.getCar(carRecords[i].carIndex));
                playerDriver = new Driver();
                driver = playerDriver;
            } else {
                agents[i] = new Driver();
                driver = (Driver) agents[i];
            }
            driver.init(SceneRenderer.actorLayer.getCar(carRecords[i].carIndex));
            carRecords[i].attach(agents[i]);
            HudController hud = new HudController();
            hud.record = carRecords[i];
            carRecords[i].setHud(hud);
            SceneRenderer.gameState.register(carRecords[i]);
        }
        lapCounts = new int[8];
        lapTimes = new long[8];
        startTimes = new long[8];
        SceneRenderer.options = new int[6];
        int stage;
        try {
            // Best scores: 7 x 4 ints, then stage and attempt
            byte[] bs = SceneCache.readRecord(Game.storeNames[0]);
            if (bs != null) {
                ByteArrayInputStream stream = new ByteArrayInputStream(bs);
                DataInputStream input = new DataInputStream(stream);
                for (int i2 = 0; i2 < 7; i2++) {
                    for (int i3 = 0; i3 < 4; i3++) {
                        bestScores[i2][i3] = input.readInt();
                    }
                }
                currentStage = input.readInt();
                attemptCount = input.readInt();
                input.close();
                SceneCache.gcAndPause();
            } else {
                resetAll();
            }
            stage = 0;
        } catch (IOException e1) {
            stage = -1;
        }
        if (stage == 0) {

            int sub;
            try {
                // Order and scores of the 8 cars, then level and round
                byte[] bs = SceneCache.readRecord(Game.storeNames[1]);
                if (bs != null) {
                    ByteArrayInputStream stream = new ByteArrayInputStream(bs);
                    DataInputStream input = new DataInputStream(stream);
                    for (int i3 = 0; i3 < 8; i3++) {
                        savedNameIds[i3] = input.readInt();
                        scores[i3] = input.readInt();
                    }
                    levelIndex = input.readInt();
                    roundIndex = input.readInt();
                    input.close();
                    SceneCache.gcAndPause();
                } else {
                    resetProgress();
                }
                sub = 0;
            } catch (IOException e1) {
                sub = -1;
            }
            if (sub == 0) {
                int flags;
                try {
                    byte[] bs = SceneCache.readRecord(Game.storeNames[2]);
                    if (bs != null) {
                        ByteArrayInputStream stream = new ByteArrayInputStream(bs);
                        DataInputStream input = new DataInputStream(stream);
                        flagBits = input.readInt();
                        input.close();
                        SceneCache.gcAndPause();
                    } else {
                        SceneCache.deleteRecord(Game.storeNames[2]);
                        flagBits = 0;
                        unlockTrack(7);
                        unlockTrack(9);
                        unlockTrack(14);
                    }
                    flags = 0;
                } catch (IOException e1) {
                    flags = -1;
                }
                if (flags == 0) {
                    int res;
                    try {
                        byte[] bs = SceneCache.readRecord(Game.storeNames[3]);
                        if (bs == null) {
                            SceneRenderer.options[0] = 0;
                            SceneRenderer.options[1] = 0;
                            SceneRenderer.options[3] = 1;
                            SceneRenderer.options[2] = 1;
                            SceneRenderer.options[5] = 2;
                        } else {
                            ByteArrayInputStream stream = new ByteArrayInputStream(bs);
                            DataInputStream input = new DataInputStream(stream);
                            for (int i5 = 0; i5 < 6; i5++) {
                                SceneRenderer.options[i5] = input.readInt();
                            }
                            input.close();
                            SceneCache.gcAndPause();
                        }
                        res = 0;
                    } catch (IOException e1) {
                        res = -1;
                    }
                    if (res != 0) {
                        return 0;
                    }
                }
            }
        }
        return 0;
    }


    public final void startRound() {
        Vec3 left = new Vec3(SceneRenderer.trackBuilder.playerCrossZ);
        Vec3 offset = new Vec3(SceneRenderer.trackBuilder.beginDirection);
        float lift;
        if (currentTrack != 22) {
            left.multiply(15.0F);
            lift = -80.0F;
        } else {
            lift = -50.0F;
            left.multiply(22.0F);
        }
        int i = 0;
        offset.multiply(lift);
        Vec3 step = new Vec3();
        while (i < 8) {
            int sideFlag;
            int shapeBits;
            if (i == 7) {
                sideFlag = 1;
                shapeBits = modelIndices[i] | carCodes[i];
            } else {
                sideFlag = 0;
                shapeBits = modelIndices[i] | carCodes[i];
            }
            Group group = buildCar(shapeBits, sideFlag);
            carRecords[i].setModel(group);
            // Grid position: alternating sides, staggered along the track
            step.set(offset);
            step.multiply(i);
            if (i % 2 == 0) {
                step.subtract(left);
            } else {
                step.add(left);
            }
            SceneRenderer.actorLayer.getCar(carRecords[i].carIndex).place(SceneRenderer.trackBuilder.lastTrackSection.x + step.x, SceneRenderer.trackBuilder.lastTrackSection.y + step.y, SceneRenderer.trackBuilder.lastTrackSection.z + step.z, SceneRenderer.trackBuilder.startDirectionYDegrees);
            SceneRenderer.actorLayer.getCar(carRecords[i].carIndex).selectSetup(modelIndices[i]);
            if (i >= 7) {
                ((VehicleController) agents[7]).resetState();
                playerDriver.reset();
                carRecords[7].detach(playerDriver);
                carRecords[7].detach(agents[7]);
                carRecords[7].attach(agents[7]);
            } else {
                ((Driver) agents[i]).reset();
                Driver.setGrip(currentTrack);
            }
            SceneRenderer.actorLayer.getCar(carRecords[i].carIndex).reset();
            i++;
        }
        for (int k = 0; k < 8; k++) {
            lapCounts[k] = 0;
            lapTimes[k] = 0L;
            startTimes[k] = 0L;
        }
        float bestDist = Float.MAX_VALUE;
        damage = 0;
        startIndex = SceneRenderer.trackBuilder.tempPaths[0].length - 1;
        Vec3 diff = new Vec3();
        for (int k = 1; k < 50; k++) {
            diff.setDifference(SceneRenderer.trackBuilder.tempPaths[0][SceneRenderer.trackBuilder.tempPaths[0].length - k], SceneRenderer.actorLayer.getCar(7).position);
            float d2 = diff.length();
            if (d2 < bestDist) {
                nearestIndex = k;
                bestDist = d2;
            }
        }
        SceneRenderer.scene.camera.attach(SceneRenderer.scene.transform);
        float boundsX = SceneRenderer.actorLayer.getCar(7).setup[18];
        SceneRenderer.scene.camera.setTarget(boundsX + 40.0F, SceneRenderer.actorLayer.getCar(7).setup[20] + 7.0F, boundsX + 40.0F);
        SceneRenderer.scene.camera.setEye(0.0F, SceneRenderer.actorLayer.getCar(7).setup[20] + (7.0F - (boundsX + 40.0F) / 12.75F), 0.0F);
        playerPosition = 7;
        SceneRenderer.phase = 0;
        this.restartDelay = 5000;
        Game.countdownEnd = System.currentTimeMillis() + restartDelay;
        Game.bestLapTime = Long.MAX_VALUE;
        SceneRenderer.animationTime = 0L;
    }


    private void saveScores() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(72);
        DataOutputStream output = new DataOutputStream(stream);
        for (int i = 0; i < 8; i++) {
            output.writeInt(nameIds[i]);
            output.writeInt(scores[i]);
        }
        output.writeInt(levelIndex);
        output.writeInt(roundIndex);
        byte[] bs = stream.toByteArray();
        output.close();
        Game.resources.writeRecord(Game.storeNames[1], bs);
    }


    private void updateRanks() {
        for (int i = 0; i < 8; i++) {
            rankTable[ranks[i]][0] = nameIds[i];
            rankTable[ranks[i]][1] = finishTimes[i];
        }
    }

    public final void restoreState() {
        currentLevel = levelIndex;
        int i = 0;
        currentTrack = roundTable[levelIndex][roundIndex];
        while (i < 8) {
            nameIds[i] = savedNameIds[i];
            rankTable[i][0] = savedNameIds[i];
            i++;
        }
        computeRanks();
    }

    public final void setLevel(int level) {
        currentLevel = level;
        if (levelIndex <= 0 && roundIndex <= 0) {
            setDriverNames(level);
            currentTrack = roundTable[currentLevel][0];
            for (int i1 = 0; i1 < 8; i1++) {
                savedNameIds[i1] = nameIds[i1];
                rankTable[i1][0] = nameIds[i1];
                rankTable[i1][1] = 0L;
                scores[i1] = 0;
            }
        } else {
            restoreState();
        }
    }


    public final void unlockAllTracks() {
        flagBits = -1;
    }


    @Override
    public final void enter() {
        cleanedUp = false;
        savedTrack = Game.resources.steps;
        SceneRenderer.trackBuilder.buildSegments(SceneRenderer.trackBuilder.trackCount());
        SceneRenderer.world.addChild(SceneRenderer.trackBuilder.getGroup());
        GameScene.loadBackground(GameScene.frameTables[currentTrack][5]);
        SceneRenderer.world.addChild(SceneRenderer.scene.view.root);
        SceneRenderer.world.setActiveCamera(SceneRenderer.scene.view.camera);
        SceneRenderer.scene.beginRace();
        startRound();
    }

    public final void recordLap(int i) {
        if (i != 7 || lapCounts[7] <= 0 || ((VehicleController) agents[7]).midLap) {
            lapCounts[i]++;
            if (lapCounts[i] >= 2) {
                lapTimes[i] = SceneRenderer.animationTime - startTimes[i];
                startTimes[i] = SceneRenderer.animationTime;
                if (i == 7) {
                    ((VehicleController) agents[7]).midLap = false;
                    if (lapTimes[i] < Game.bestLapTime) {
                        Game.bestLapTime = lapTimes[i];
                    }
                }
                if (lapCounts[i] > SceneRenderer.options[5]) {
                    finishTimes[i] = SceneRenderer.animationTime;
                    if (i == 7) {
                        // The player's car is handed over to the computer driver after finishing
                        carRecords[7].detach(agents[7]);
                        carRecords[7].detach(playerDriver);
                        playerDriver.trackIndex = ((VehicleController) agents[7]).waypointIndex;
                        playerDriver.findNearestWaypoint();
                        playerDriver.resetLimits();
                        carRecords[7].attach(playerDriver);
                        SceneRenderer.phase = 2;
                    }
                }
            }
        }
    }


    public final int loadRace() {
        if (mode == 0) {
            currentLevel = stageLimits[currentStage][2 + 3 * attemptCount + 2];
        }
        int level = currentLevel;
        int car = playerCar;
        int carCount = levelCars[level].length;
        int groupSize = groupSizes[level].length;
        boolean[] taken = new boolean[carCount];
        for (int i2 = 0; i2 < carCount; i2++) {
            taken[i2] = false;
        }
        // Pick three distinct values, each used twice
        int[] pairs = new int[6];
        for (int i2 = 0; i2 < 6; i2 += 2) {
            int pick = Game.random.nextInt(carCount);
            if ((groupSize < 4 || (levelCars[level][pick] & 0xFF) != (car & 0xFF)) && (groupSize >= 4 || levelCars[level][pick] != car) && !taken[pick]) {
                pairs[i2] = levelCars[level][pick];
                pairs[i2 + 1] = pairs[i2];
                if (groupSize >= 4) {
                    for (int i3 = 0; i3 < carCount; i3++) {
                        if ((levelCars[level][i3] & 0xFF) == (pairs[i2] & 0xFF)) {
                            taken[i3] = true;
                        }
                    }
                } else {
                    taken[pick] = true;
                }
            } else {
                i2 -= 2;
            }
        }
        rivalSlot = Game.random.nextInt(7);
        modelIndices[rivalSlot] = car & 0xFF;
        modelIndices[7] = car & 0xFF;
        carCodes[rivalSlot] = car;
        carCodes[7] = car;
        for (int i2 = 0; i2 < 7; i2++) {
            if (i2 != rivalSlot) {
                int pick = Game.random.nextInt(6);
                if (pairs[pick] > 0) {
                    modelIndices[i2] = pairs[pick] & 0xFF;
                    carCodes[i2] = pairs[pick];
                    pairs[pick] = 0;
                } else {
                    i2--;
                }
            }
        }
        if (mode == 2) {
            setDriverNames(currentLevel);
        }
        int track = currentTrack;
        long[] steps = new long[GameScene.frameTables[track].length + GameScene.fallbackIds.length + modelIndices.length + carCodes.length];
        System.arraycopy(GameScene.frameTables[track], 0, steps, 0, GameScene.frameTables[track].length);
        System.arraycopy(GameScene.fallbackIds, 0, steps, GameScene.frameTables[track].length, GameScene.fallbackIds.length);
        int i4 = GameScene.fallbackIds.length + GameScene.frameTables[track].length;
        int i5 = 0;
        while (i4 < steps.length) {
            steps[i4] = (i5 != 7 ? GameScene.levelTables[0] : GameScene.levelTables[1])[modelIndices[i5]];
            int i6 = i4 + 1;
            steps[i6] = GameScene.levelTables[3][carCodes[i5] >> 16];
            i4 = i6 + 1;
            i5++;
        }
        GameScene.skipIntro = false;
        Game.resources.begin(steps);
        return 0;
    }


    public final void release() {
        if (!cleanedUp) {
            SceneRenderer.trackBuilder.deleteTrack();
            SceneRenderer.scene.endRace();
            for (int i = 0; i < 8; i++) {
                finishTimes[i] = 0L;
                lapCounts[i] = 0;
                startTimes[i] = 0L;
                carRecords[i].clear();
            }
            int i = 0;
            SceneRenderer.world.removeChild(SceneRenderer.scene.view.root);
            lapCounts[0] = 1;
            // Keep shared scene resources loaded
            while (i < savedTrack.length) {
                for (int i1 = 0; i1 < GameScene.sceneIds.length; i1++) {
                    if (savedTrack[i] == GameScene.sceneIds[i1]) {
                        savedTrack[i] = 0L;
                    }
                }
                i++;
            }
            Game.resources.removeObjects(savedTrack);
            savedTrack = null;
            SceneCache.gcAndPause();
            cleanedUp = true;
        }
    }


    public final boolean isFinalStage() {
        if (currentStage == 6) {
            return true;
        }
        return false;
    }


    private void unlockTrack(int i) {
        if (i < 32) {
            flagBits |= 1 << i;
        }
    }


    public final void advance() {
        roundIndex++;
        if (roundIndex >= roundTable[levelIndex].length) {
            levelIndex++;
            roundIndex = 0;
            if (levelIndex >= 8) {
                resetProgress();
            }
        }
        currentTrack = roundTrack();
        try {
            saveScores();
            saveFlags();
        } catch (IOException e1) {
        }
    }


    private void saveFlags() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(4);
        DataOutputStream output = new DataOutputStream(stream);
        output.writeInt(flagBits);
        byte[] bs = stream.toByteArray();
        output.close();
        Game.resources.writeRecord(Game.storeNames[2], bs);
    }


    public final int saveAll() {
        try {
            saveBestScores();
            saveScores();
            saveFlags();
            ByteArrayOutputStream stream = new ByteArrayOutputStream(24);
            DataOutputStream output = new DataOutputStream(stream);
            for (int i = 0; i < 6; i++) {
                output.writeInt(SceneRenderer.options[i]);
            }
            byte[] bs = stream.toByteArray();
            output.close();
            Game.resources.writeRecord(Game.storeNames[3], bs);
            SceneCache.gcAndPause();
            return 0;
        } catch (IOException e1) {
            return -1;
        }
    }


    private void saveBestScores() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(120);
        DataOutputStream output = new DataOutputStream(stream);
        for (int i = 0; i < 7; i++) {
            for (int k = 0; k < 4; k++) {
                output.writeInt(bestScores[i][k]);
            }
        }
        output.writeInt(currentStage);
        output.writeInt(attemptCount);
        byte[] bs = stream.toByteArray();
        output.close();
        Game.resources.writeRecord(Game.storeNames[0], bs);
    }

    // Low byte selects the model, bits from 16 up select the appearance
    public static Group buildCar(int car, int kind) {
        Group group;
        Mesh mesh;
        Appearance appearance;
        group = Game.resources.duplicateGroup((kind != 0 ? (kind != 1 ? GameScene.levelTables[2] : GameScene.levelTables[1]) : GameScene.levelTables[0])[car & 0xFF], 1);
        appearance = Game.resources.getAppearance(GameScene.levelTables[3][car >> 16]);
        mesh = (Mesh) group.find(2);
        mesh.setAppearance(0, appearance);
        if (kind > 1) {
            Material material = new Material();
            material.setColor(Material.AMBIENT | Material.DIFFUSE, 0xff808080);
            material.setColor(Material.SPECULAR, 0xffffffff);
            material.setColor(Material.EMISSIVE, 0xff646464);
            material.setShininess(128.0f);
            appearance.setMaterial(material);
            for (int i2 = 0; i2 < group.getChildCount(); i2++) {
                Node child = group.getChild(i2);
                if ((child instanceof Light)) {
                    Light light = (Light) child;
                    if (light.getMode() == Light.SPOT) {
                        light.setIntensity(light.getIntensity() * 100.0F);
                        light.setSpotAngle(10.0F);
                        light.setSpotExponent(120.0F);
                    }
                    if (light.getMode() == Light.AMBIENT) {
                        light.setIntensity(light.getIntensity() * 2.0F);
                    }
                }
            }
        } else if (mesh.getAppearance(0).getMaterial() != null) {
            appearance.setMaterial(null);
        }
        return group;
    }


    public final void resetProgress() {
        SceneCache.deleteRecord(Game.storeNames[1]);
        for (int i = 0; i < 8; i++) {
            scores[i] = 0;
        }
        roundIndex = 0;
        levelIndex = 0;
        setDriverNames(1);
    }

    public final void resetAll() {
        SceneCache.deleteRecord(Game.storeNames[0]);
        for (int i = 0; i < 7; i++) {
            for (int k = 0; k < 4; k++) {
                bestScores[i][k] = -1;
            }
        }
        attemptCount = 0;
        currentStage = 0;
        setDriverNames(0);
    }

    public final boolean recordScore(int rank) {
        int points = stagePoints[rank];
        if (points > bestScores[currentStage][attemptCount]) {
            bestScores[currentStage][attemptCount] = points;
        }
        attemptCount++;
        if (attemptCount >= stageLimits[currentStage][1]) {
            attemptCount = stageLimits[currentStage][1] - 1;
        }
        try {
            saveBestScores();
        } catch (IOException e1) {
        }
        int stage = currentStage;
        for (int i3 = 0; i3 < stageLimits[stage][1]; i3++) {
            if (bestScores[stage][i3] == -1) {
                return false;
            }
        }
        return true;
    }

    public final boolean nextLevel() {
        int i = 0;
        boolean z = true;
        levelIndex++;
        roundIndex = 0;
        for (; i < 8; i++) {
            scores[i] = 0;
        }
        if (levelIndex >= 8) {
            z = false;
            levelIndex--;
        } else {
            setDriverNames(levelIndex);
        }
        try {
            saveScores();
        } catch (IOException e1) {
        }
        return z;
    }


    public final void computeRanks() {
        for (int i = 0; i < 8; i++) {
            ranks[i] = 0;
            for (int k = 0; k < 8; k++) {
                if (i != k) {
                    if (scores[k] <= scores[i]) {
                        if (scores[k] != scores[i]) {
                            continue;
                        }
                        ranks[k]++;
                    } else {
                        ranks[i]++;
                    }
                }
            }
        }
        updateRanks();
        for (int i = 0; i < 8; i++) {
            rankTable[ranks[i]][1] = scores[i];
        }
    }

    public final boolean isMode(int i) {
        if (mode == i) {
            return true;
        }
        return false;
    }


    public final boolean isTrackLocked(int i) {
        if ((flagBits & 1 << i) == 0) {
            return true;
        }
        return false;
    }


    public final boolean isStageComplete(int i) {
        int total = 0;
        for (int k = 0; k < stageLimits[i][1]; k++) {
            if (bestScores[i][k] != -1) {
                total += bestScores[i][k];
            }
        }
        if (total < stageLimits[i][0]) {
            return false;
        }
        return true;
    }


    public final boolean isLeading() {
        for (int i = 0; i < 7; i++) {
            if (scores[i] > scores[7]) {
                roundIndex = 0;
                return false;
            }
        }
        return true;
    }


    public final boolean hasSavedData(int i) {
        switch (i) {
            case 0:
                if (bestScores[0][0] > 0) {
                    return true;
                }
                break;
            case 1:
                if (levelIndex > 0 || roundIndex > 0) {
                    return true;
                }
                break;
            default:
                break;
        }
        return SceneCache.recordExists(Game.storeNames[i]);
    }


    public final boolean isLocked(int i) {
        switch (mode) {
            case 0:
                switch (i) {
                    case 1:
                    case 2:
                        if (!isStageComplete(0)) {
                            return true;
                        }
                        return false;
                    case 3:
                        if (!isStageComplete(1)) {
                            if (isStageComplete(2)) {
                                return false;
                            }
                            return true;
                        }
                        return false;
                    case 4:
                    case 5:
                        if (!isStageComplete(3)) {
                            return true;
                        }
                        return false;
                    case 6:
                        if (!isStageComplete(4) && !isStageComplete(5)) {
                            return true;
                        }
                        return false;
                    default:
                        return false;
                }
            case 1:
                if (levelIndex >= i) {
                    return false;
                }
                break;
            default:
                return false;
        }
        return true;
    }


    public final boolean isCleared(int i) {
        switch (mode) {
            case 0:
                switch (i) {
                    case 0:
                        return isStageComplete(0);
                    case 1:
                    case 2:
                        if (!isStageComplete(1)) {
                            if (isStageComplete(2)) {
                                return true;
                            }
                            return false;
                        }
                        return true;
                    case 3:
                        return isStageComplete(3);
                    case 4:
                    case 5:
                        if (!isStageComplete(4) && !isStageComplete(5)) {
                            return false;
                        }
                        return true;
                    case 6:
                        return isStageComplete(6);
                    default:
                        return true;
                }
            case 1:
                if (levelIndex > i || (levelIndex == i && roundIndex == roundTable[levelIndex].length - 1)) {
                    return true;
                }
            default:
                return false;
        }
    }


    private void setDriverNames(int level) {
        for (int k = 0; k < 7; k++) {
            nameIds[k] = 22 + 8 * level + k;
        }
        nameIds[7] = 21;
    }


    // The char at the offset holds the length; the following chars are the values
    public static int[] unpackArray(int i, String s) {
        int i1 = i + 1;
        char charAt = s.charAt(i);
        int[] is = new int[charAt];
        int i2 = 0;
        while (true) {
            int i3 = i1;
            if (i2 >= charAt) {
                return is;
            }
            i1 = i3 + 1;
            is[i2] = s.charAt(i3);
            i2++;
        }
    }


    public final void loadTableState() {
        currentLevel = stageLimits[currentStage][2 + 3 * attemptCount + 2];
        currentTrack = stageLimits[currentStage][2 + 3 * attemptCount];
        setDriverNames(currentLevel);
    }


    public final void applyTrack() {
        SceneRenderer.trackBuilder.build(GameScene.frameTables[currentTrack]);
        GameScene.skipIntro = true;
    }


    public final int roundTrack() {
        return roundTable[levelIndex][roundIndex];
    }
}
