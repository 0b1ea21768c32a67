/*
 * Writes WebSocket client frames. Each frame has FIN set, the opcode, and the masked length in
 * 7-bit, 16-bit or 64-bit form. Then come a fresh random four-byte mask and the payload XORed with
 * it. open must supply the stream before any write. write is synchronized, so frames from
 * different threads do not interleave. close sends a close frame, marks the handle closed and
 * closes the socket.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * The sending side of one channel connection: writes masked frames to the socket, and closes it.
 */
class RequestHandle {
    private static final String LOG_TAG = RequestHandle.class.getSimpleName();
    static final int TEXT = 1;
    static final int CLOSE = 8;
    static final int PONG = 10;

    final Socket socket = new Socket();
    private final SecureRandom random = new SecureRandom();
    private OutputStream out;
    private volatile boolean closed;

    synchronized void open(OutputStream out) {
        this.out = out;
    }

    boolean isClosed() {
        return closed;
    }

    void send(String text) {
        try {
            write(TEXT, text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            Logger.logWarningThrowable(LOG_TAG, "send failed", ex);
        }
    }

    synchronized void write(int opcode, byte[] payload) throws IOException {
        if (out == null || closed) {
            throw new IOException("not open");
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        out.write(0x80 | opcode);
        // OutputStream.write keeps only the low eight bits, so writing payload.length >> 8 and
        // then payload.length gives the two length bytes. For example, a 300-byte payload is
        // written as 0xFE, 0x01, 0x2C.
        if (payload.length < 126) {
            out.write(0x80 | payload.length);
        } else if (payload.length < 65536) {
            out.write(0x80 | 126);
            out.write(payload.length >> 8);
            out.write(payload.length);
        } else {
            out.write(0x80 | 127);
            for (int shift = 56; shift >= 0; shift -= 8) {
                out.write((int) ((long) payload.length >> shift));
            }
        }
        out.write(mask);
        byte[] masked = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            // Byte i is XORed with mask byte i mod 4, as the WebSocket protocol requires of frames
            // a client sends.
            masked[i] = (byte) (payload[i] ^ mask[i % 4]);
        }
        out.write(masked);
        out.flush();
    }

    void close() {
        try {
            write(CLOSE, new byte[0]);
        } catch (IOException ignored) {
            // the connection is gone already
        }
        // Set only after the close frame is tried, because write refuses to send once closed is
        // true.
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
            // nothing left to release
        }
    }
}
