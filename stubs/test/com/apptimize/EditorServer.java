/*
 * A loopback HTTP and websocket server that answers pairing checks from the codes given to
 * confirm, counts opened and closed channels, queues text frames from clients and sends push text
 * to every open channel.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the pairing and editor-channel server, on 127.0.0.1 with an ephemeral port (no editor):
 * GET /pairing?app=KEY&amp;code=CODE answers 200 for the codes it was told are claimed ({@link #confirm}), else 404;
 * GET /channel/NAME with a websocket upgrade opens a channel: text frames from devices land in {@link #received},
 * and {@link #push} sends a text frame to every open channel.
 */
class EditorServer implements AutoCloseable {
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final ServerSocket server;
    private final Set<String> claimed = ConcurrentHashMap.newKeySet();
    private final List<OutputStream> channels = new CopyOnWriteArrayList<OutputStream>();
    final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    final AtomicInteger opened = new AtomicInteger();
    final AtomicInteger closed = new AtomicInteger();
    final AtomicInteger pairingChecks = new AtomicInteger();

    EditorServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "EditorServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    void confirm(String appKey, String code) {
        claimed.add(appKey + "\n" + code);
    }

    void push(String json) throws IOException {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        for (OutputStream out : channels) {
            synchronized (out) {
                out.write(0x81);
                if (payload.length < 126) {
                    out.write(payload.length);
                } else {
                    out.write(126);
                    out.write(payload.length >> 8);
                    out.write(payload.length);
                }
                out.write(payload);
                out.flush();
            }
        }
    }

    int openChannels() {
        return channels.size();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread handler = new Thread(() -> handle(socket), "EditorServer-connection");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException ex) {
                return;
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String[] request = readLine(in).split(" ");
            String key = null;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (line.substring(0, colon).equalsIgnoreCase("Sec-WebSocket-Key")) {
                    key = line.substring(colon + 1).trim();
                }
            }
            String path = request[1];
            if (path.startsWith("/pairing?")) {
                pairingChecks.incrementAndGet();
                boolean ok = claimed.contains(param(path, "app") + "\n" + param(path, "code"));
                out.write(("HTTP/1.1 " + (ok ? "200 OK" : "404 Not Found") + "\r\nContent-Length: 0\r\n"
                        + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } else if (path.startsWith("/channel/") && key != null) {
                channel(in, out, key);
            } else {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (Exception ex) {
            // a dropped connection ends its handler
        }
    }

    private void channel(DataInputStream in, OutputStream out, String key) throws Exception {
        String accept = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes(StandardCharsets.US_ASCII)));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        channels.add(out);
        opened.incrementAndGet();
        try {
            while (true) {
                int opcode = in.readUnsignedByte() & 0x0f;
                int second = in.readUnsignedByte();
                long length = second & 0x7f;
                if (length == 126) {
                    length = in.readUnsignedShort();
                } else if (length == 127) {
                    length = in.readLong();
                }
                byte[] mask = new byte[4];
                if ((second & 0x80) != 0) {
                    in.readFully(mask);
                }
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                if (opcode == 8) {
                    return;
                }
                if (opcode == 1) {
                    received.add(new String(payload, StandardCharsets.UTF_8));
                }
            }
        } finally {
            channels.remove(out);
            closed.incrementAndGet();
        }
    }

    private static String param(String path, String name) throws IOException {
        for (String pair : path.substring(path.indexOf('?') + 1).split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new IOException("closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
