/*
 * Opens a WebSocket-style channel over a plain TCP socket. send returns a RequestHandle at once
 * and runs a Connection on the shared executor. The Connection connects, writes the upgrade
 * request with a random key and the caller's headers, reads the status line, and skips the
 * response headers. Only a 101 status opens the handle for writing, after which frames are read
 * until a close frame arrives or an error occurs. The listener gets the status, each text or
 * binary payload and a final onComplete or onFailure; a ping is answered with a pong through the
 * handle.
 */
package com.apptimize;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;

/**
 * Opens channel connections over a plain socket: an HTTP upgrade request, then frames both ways
 * (unfragmented text and binary frames, close, ping). Reads each connection on its own thread.
 */
class SocketRequestSender implements RequestSender {
    private static final int CONNECT_TIMEOUT_MS = 10000;

    @Override
    public RequestHandle send(URI requestUri, ResponseListener responseListener, List<Pair<String, String>> headers) {
        // The handle is returned before the socket connects, so a caller can hold it, or close it,
        // while the connection is still being set up.
        RequestHandle handle = new RequestHandle();
        ThreadPools.executor.execute(new Connection(requestUri, responseListener, headers, handle));
        return handle;
    }

    private static class Connection implements Runnable {
        private final URI uri;
        private final ResponseListener listener;
        private final List<Pair<String, String>> headers;
        private final RequestHandle handle;

        Connection(URI uri, ResponseListener listener, List<Pair<String, String>> headers, RequestHandle handle) {
            this.uri = uri;
            this.listener = listener;
            this.headers = headers;
            this.handle = handle;
        }

        @Override
        public void run() {
            try {
                int port = uri.getPort() != -1 ? uri.getPort() : 80;
                handle.socket.connect(new InetSocketAddress(uri.getHost(), port), CONNECT_TIMEOUT_MS);
                OutputStream out = handle.socket.getOutputStream();
                ExactReadStream in = new ExactReadStream(handle.socket.getInputStream());
                out.write(request(port).getBytes(StandardCharsets.UTF_8));
                out.flush();
                // The first line of the reply is the HTTP status line, e.g. "HTTP/1.1 101
                // Switching Protocols".
                StatusLine status = StatusLine.parse(readLine(in));
                // Lines are read and dropped up to the blank line that ends the headers; anything
                // after it is frame data.
                while (!readLine(in).isEmpty()) {
                    // the response headers carry nothing the channel needs
                }
                if (status.statusCode == 101) {
                    // The handle is opened before onStatus, so the listener can already write from
                    // inside that callback.
                    handle.open(out);
                }
                listener.onStatus(status.statusCode, status.reasonPhrase);
                if (status.statusCode != 101) {
                    // Any other status, such as 200 or 403, is reported to the listener and then
                    // ends the connection through the catch below.
                    throw new IOException(status.toString());
                }
                readFrames(in);
            } catch (IOException | RuntimeException ex) {
                // An exception after the handle was closed is treated as a normal end, for example
                // a read that fails because the socket was closed, so the listener gets
                // onComplete. Otherwise the handle is closed and the error goes to onFailure.
                if (handle.isClosed()) {
                    listener.onComplete();
                } else {
                    handle.close();
                    listener.onFailure(ex);
                }
            }
        }

        private String request(int port) throws IOException {
            // The raw path and query are sent as they are; a URI with an empty path gives an empty
            // request target.
            String path = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
            StringBuilder request = new StringBuilder();
            request.append("GET ").append(path).append(" HTTP/1.1\r\n");
            // The port is always written into Host, even the default 80.
            request.append("Host: ").append(uri.getHost()).append(':').append(port).append("\r\n");
            request.append("Upgrade: websocket\r\nConnection: Upgrade\r\n");
            // A new random key is made for each connection.
            request.append("Sec-WebSocket-Key: ").append(newKey()).append("\r\n");
            request.append("Sec-WebSocket-Version: 13\r\n");
            for (Pair<String, String> header : headers) {
                request.append(header.first).append(": ").append(header.second).append("\r\n");
            }
            return request.append("\r\n").toString();
        }

        private static String newKey() throws IOException {
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            Base64OutputStream base64 = new Base64OutputStream(encoded, 1);
            base64.write(key);
            base64.close();
            return new String(encoded.toByteArray(), StandardCharsets.US_ASCII);
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            // Reads single bytes up to a line feed and drops every carriage return, so "HTTP/1.1
            // 101 X\r\n" gives "HTTP/1.1 101 X". End of stream before the line feed throws.
            while ((c = in.read()) != '\n') {
                if (c == -1) {
                    throw new IOException("connection closed");
                }
                if (c != '\r') {
                    line.write(c);
                }
            }
            return new String(line.toByteArray(), StandardCharsets.UTF_8);
        }

        private void readFrames(ExactReadStream in) throws IOException {
            while (true) {
                // Only the low four bits of the first byte, the opcode, are used; the FIN and
                // reserved bits are ignored, so continuation frames are not joined.
                int opcode = in.readUnsignedByte() & 0x0f;
                int second = in.readUnsignedByte();
                // The low seven bits give the length; 126 means a 16-bit length follows and 127
                // means a 64-bit length follows. For example, a second byte of 0x7e followed by
                // 0x01 0x00 gives 256.
                long length = second & 0x7f;
                if (length == 126) {
                    length = in.readUnsignedShort();
                } else if (length == 127) {
                    length = in.readLong();
                }
                // If the top bit of the second byte is set, a 4-byte mask follows, e.g. 0x85 means
                // masked with length 5.
                byte[] mask = (second & 0x80) != 0 ? in.readFully(4) : null;
                byte[] payload = in.readFully((int) length);
                for (int i = 0; mask != null && i < payload.length; i++) {
                    // Each payload byte is XORed with the mask byte at its index mod 4.
                    payload[i] ^= mask[i % 4];
                }
                if (opcode == RequestHandle.TEXT) {
                    listener.onText(new String(payload, StandardCharsets.UTF_8));
                } else if (opcode == 2) {
                    listener.onData(payload);
                } else if (opcode == 9) {
                    // A ping's payload is sent back in a pong.
                    handle.write(RequestHandle.PONG, payload);
                } else if (opcode == RequestHandle.CLOSE) {
                    handle.close();
                    listener.onComplete();
                    // A close frame closes the handle and ends the read loop normally; frames with
                    // other opcodes are read and dropped.
                    return;
                }
            }
        }
    }
}
