/*
 * Plays the meter side of the app's socket. An accept thread takes each connection the app makes,
 * and one reader thread per connection appends its bytes to a single shared buffer. The test reads
 * or clears that buffer and writes lines to the latest connection. close() shuts the server, which
 * ends the accept loop.
 */
package com.melsaro.ssf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The tests' meter: listens where ClientThread connects (ssf.device.host, set by the build), records what the app sends, sends scripted lines. */
class FakeMeter implements AutoCloseable {
    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile Socket socket;

    FakeMeter() throws IOException {
        server = new ServerSocket();
        // Reuse lets the next test bind port 4312 again while the previous test's socket is still
        // closing.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(System.getProperty("ssf.device.host")), 4312));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    // A reconnect replaces the socket, so send() writes to the newest connection.
                    socket = s;
                    new Thread(() -> read(s)).start();
                }
            } catch (IOException closed) {
                // closed by close()
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private void read(Socket s) {
        byte[] buf = new byte[4096];
        try (InputStream in = s.getInputStream()) {
            int n;
            // read() returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                synchronized (received) {
                    received.write(buf, 0, n);
                }
            }
        } catch (IOException closed) {
            // connection ended
        }
    }

    boolean connected() {
        // Stays true once the first connection is accepted, even if that connection later drops.
        return socket != null;
    }

    /** Everything the app has sent, as text. */
    String text() {
        synchronized (received) {
            // ISO-8859-1 maps each byte to one char, so any received bytes decode without loss.
            return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    void clear() {
        synchronized (received) {
            received.reset();
        }
    }

    void send(String line) throws IOException {
        // socket is null until the app connects, so this throws NullPointerException before then;
        // tests wait for connected() first.
        OutputStream out = socket.getOutputStream();
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (socket != null) socket.close();
    }
}
