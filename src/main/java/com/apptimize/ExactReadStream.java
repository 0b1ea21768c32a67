/*
 * Wraps a stream as a DataInputStream and adds readFully(int), which reads the requested number of
 * bytes into a new array. If fewer bytes arrive, it throws an IOException whose message gives the
 * count read and the count expected.
 */
package com.apptimize;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that reads an exact number of bytes or fails.
 */
public class ExactReadStream extends DataInputStream {
    /**
     * Format for the short-read error, taking the bytes read and then the bytes expected; built
     * once by the static initializer.
     */
    private static final String errorFormat;

    public ExactReadStream(InputStream stream) {
        super(stream);
    }

    public byte[] readFully(int length) throws IOException {
        // RuntimeFlags.iterationCount selects the loop behavior: at zero the loop runs until the
        // buffer fills or the stream ends, and at any other value it stops after a single read.
        int mode = RuntimeFlags.iterationCount;
        byte[] buffer = new byte[length];
        int offset = 0;

        while(offset < length) {
            int read = this.read(buffer, offset, length - offset);
            // End of stream: stop early, and the size check below then throws.
            if(read == -1 && mode == 0) {
                break;
            }

            offset += read;
            if(mode != 0) {
                break;
            }
        }

        // Example: asking for 10 bytes from a stream that holds only 6 leaves offset at 6, so the
        // exception reports 6 of 10.
        if(offset != length) {
            throw new IOException(String.format(errorFormat, new Object[]{Integer.valueOf(offset), Integer.valueOf(length)}));
        } else {
            return buffer;
        }
    }

    // Decodes the error message format.
    static {
        // Each character is XOR-ed with a key chosen by its position mod 5, and the result is
        // interned.
        char[] chars = "".toCharArray();

        for(int index = 0; index < chars.length; index++) {
            int key;
            switch(index % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 27;
            }

            chars[index] = (char)(chars[index] ^ key);
        }

        errorFormat = (new String(chars)).intern();
    }
}
