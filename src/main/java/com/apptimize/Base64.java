/*
 * Encodes and decodes single Base64 blocks with the standard alphabet. A static table maps each
 * ASCII byte to its 6-bit value, or to a marker for padding, whitespace or invalid input. The
 * options arguments are not read by either method.
 */
package com.apptimize;

import java.util.Arrays;

/**
 * Base64 blocks (the standard alphabet) for {@link Base64OutputStream}.
 */
final class Base64 {
    static final byte WHITE_SPACE = -5;
    static final byte PADDING = -1;
    private static final byte INVALID = -9;
    private static final byte[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
    /**
     * The table has 128 entries, indexed directly by source bytes, so decodeBlock expects ASCII
     * characters.
     */
    private static final byte[] DECODABET = new byte[128];

    static {
        Arrays.fill(DECODABET, INVALID);
        for (int i = 0; i < ALPHABET.length; i++) {
            DECODABET[ALPHABET[i]] = (byte) i;
        }
        DECODABET['='] = PADDING;
        DECODABET[' '] = WHITE_SPACE;
        DECODABET['\t'] = WHITE_SPACE;
        DECODABET['\n'] = WHITE_SPACE;
        DECODABET['\r'] = WHITE_SPACE;
    }

    private Base64() {
    }

    static byte[] decodingTable(int options) {
        return DECODABET;
    }

    /** Encodes 1 to 3 bytes of source into the 4 bytes of b4, padded with '='. */
    static byte[] encodeBlock(byte[] b4, byte[] source, int numBytes, int options) {
        // Packs up to three bytes into a 24-bit number. For example, "Ma" (0x4D, 0x61) gives
        // 0x4D6100; the indexes 19, 22 and 4 give 'T', 'W', 'E', and the missing third byte gives
        // '=', so the block is "TWE=".
        int bits = (source[0] & 0xff) << 16;
        if (numBytes > 1) {
            bits |= (source[1] & 0xff) << 8;
        }
        if (numBytes > 2) {
            bits |= source[2] & 0xff;
        }
        b4[0] = ALPHABET[bits >>> 18];
        b4[1] = ALPHABET[(bits >>> 12) & 0x3f];
        b4[2] = numBytes > 1 ? ALPHABET[(bits >>> 6) & 0x3f] : (byte) '=';
        b4[3] = numBytes > 2 ? ALPHABET[bits & 0x3f] : (byte) '=';
        return b4;
    }

    /** Decodes 4 Base64 characters of source into destination; returns the number of bytes written. */
    static int decodeBlock(byte[] source, int srcOffset, byte[] destination, int destOffset, int options) {
        // Each table entry is masked to six bits before shifting. For example, 'T' (19) and 'W'
        // (22) put 0x4D in the top byte, which becomes the first output byte.
        int bits = (DECODABET[source[srcOffset]] & 0x3f) << 18 | (DECODABET[source[srcOffset + 1]] & 0x3f) << 12;
        destination[destOffset] = (byte) (bits >>> 16);
        // Padding in the third position means one byte and in the fourth means two. So "TWE="
        // writes 0x4D and 0x61 and returns 2.
        if (source[srcOffset + 2] == '=') {
            return 1;
        }
        bits |= (DECODABET[source[srcOffset + 2]] & 0x3f) << 6;
        destination[destOffset + 1] = (byte) (bits >>> 8);
        if (source[srcOffset + 3] == '=') {
            return 2;
        }
        bits |= DECODABET[source[srcOffset + 3]] & 0x3f;
        destination[destOffset + 2] = (byte) bits;
        return 3;
    }
}
