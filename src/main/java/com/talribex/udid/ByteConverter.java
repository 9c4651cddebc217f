package com.talribex.udid;

/**
 * Writes big-endian: 0x01020304 gives {1, 2, 3, 4}. Negative values keep their two's-complement
 * bytes.
 */
public class ByteConverter {
    public static byte[] getBytes(int value) {
        byte[] bytes = new byte[4];
        bytes[3] = (byte) (value % 256);
        value >>= 8;
        bytes[2] = (byte) (value % 256);
        value >>= 8;
        bytes[1] = (byte) (value % 256);
        bytes[0] = (byte) ((value >> 8) % 256);
        return bytes;
    }

    /**
     * Fills the caller's array in place. Returns null unless it has exactly 4 bytes.
     */
    public static byte[] getBytes(byte[] bytes, int value) {
        if (bytes.length != 4) {
            return null;
        }
        bytes[3] = (byte) (value % 256);
        value >>= 8;
        bytes[2] = (byte) (value % 256);
        value >>= 8;
        bytes[1] = (byte) (value % 256);
        bytes[0] = (byte) ((value >> 8) % 256);
        return bytes;
    }
}
