package com.apptimize;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that Base64-encodes or decodes the bytes written through it, depending on the options.
 */
public class Base64OutputStream extends FilterOutputStream {
    private boolean encode;
    private int position;
    private byte[] buffer;
    private int bufferLength;
    private int lineLength;
    private boolean breakLines;
    private byte[] b4;

    private boolean suspendEncoding;

    private int options;
    private byte[] alphabet;

    /**
     * Constructs a {@link Base64OutputStream} in either encode or decode mode.
     *
     * @param out     the <code>java.io.OutputStream</code> to which data will be written.
     * @param options option flags; 1 selects encoding, 8 breaks encoded output into lines
     */
    public Base64OutputStream(OutputStream out, int options) {
        super(out);
        this.breakLines = (options & 8) != 0;
        this.encode = (options & 1) != 0;
        this.bufferLength = encode ? 3 : 4;
        this.buffer = new byte[bufferLength];
        this.position = 0;
        this.lineLength = 0;
        this.suspendEncoding = false;
        this.b4 = new byte[4];
        this.options = options;
        this.alphabet = Base64.decodingTable(options);
    }

    /**
     * Writes the byte to the output stream after converting to/from Base64 notation. When encoding, bytes are buffered
     * three at a time before the output stream actually gets a write() call. When decoding, bytes are buffered four at a
     * time.
     *
     * @param theByte the byte to write
     * @throws IOException on I/O error
     */
    @Override
    public void write(int theByte)
            throws java.io.IOException {
        if (suspendEncoding) {
            this.out.write(theByte);
            return;
        }

        if (encode) {
            buffer[position++] = (byte) theByte;
            if (position < bufferLength) {
                return;
            }

            out.write(Base64.encodeBlock(b4, buffer, bufferLength, options));
            lineLength += 4;
            if (breakLines && lineLength >= 76) {
                out.write('\n');
                lineLength = 0;
            }
            position = 0;
        }
        // Else, Decoding

        else {
            // Meaningful Base64 character? (-5 marks white space in the decoding table)
            if (alphabet[theByte & 0x7f] > Base64.WHITE_SPACE) {
                buffer[position++] = (byte) theByte;
                if (position < bufferLength) {
                    return;
                }

                int len = Base64.decodeBlock(buffer, 0, b4, 0, options);
                out.write(b4, 0, len);
                position = 0;
            }
            // Else, not white space either.
            else if (alphabet[theByte & 0x7f] != Base64.WHITE_SPACE) {
                throw new IOException(strings[1]);
            }
        }
    }

    /**
     * Calls {@link #write(int)} repeatedly until <var>length</var> bytes are written.
     *
     * @param theBytes byte array from which to read bytes
     * @param offset   offset for array
     * @param length   max number of bytes to read into array
     * @throws IOException on I/O error
     */
    @Override
    public void write(byte[] theBytes, int offset, int length)
            throws IOException {
        // Encoding suspended?
        if (suspendEncoding) {
            this.out.write(theBytes, offset, length);
            return;
        }

        for (int i = 0; i < length; i++) {
            write(theBytes[offset + i]);
        }
    }

    /**
     * Writes out a partly filled encode buffer; in decode mode leftover bytes are an error.
     */
    public void flushBuffer()
            throws IOException {
        if (position > 0) {
            if (encode) {
                out.write(Base64.encodeBlock(b4, buffer, position, options));
                position = 0;
            } else {
                throw new IOException(strings[0]);
            }
        }
    }

    /**
     * Flushes the buffer, then closes the underlying stream.
     */
    @Override
    public void close()
            throws IOException {
        flushBuffer();
        super.close();
        buffer = null;
        out = null;
    }

    private static final String[] strings = new String[]{"", ""};

    static {
        // the string table is stored XOR-encoded and decoded once at class load
        for (int n = 0; n < strings.length; n++) {
            strings[n] = decode(strings[n]);
        }
    }

    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 6;
                    break;
                default:
                    key = 46;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
