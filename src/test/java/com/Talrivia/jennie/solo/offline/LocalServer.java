/*
 * Starts a JDK HttpServer on a free loopback port as soon as it is constructed. Tests register one
 * canned answer per path with serve, build addresses with url and read request counts with hits,
 * and close stops it at once.
 */
package com.Talrivia.jennie.solo.offline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/** An HTTP server on 127.0.0.1 that answers what a test wrote, and counts the requests. */
final class LocalServer implements AutoCloseable {
    private final HttpServer server;
    final Map<String, Integer> hits = new ConcurrentHashMap<>();

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back later.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /** Answers a path; a non-null gate holds the body back until it opens. */
    LocalServer serve(final String path, final int status, final String type, final byte[] body, final CountDownLatch gate) {
        // HttpServer rejects a path that is already registered, so each path can be served only
        // once per server.
        server.createContext(path, exchange -> {
            // Hits are counted before any byte is sent, so a test can see the request while the
            // gate still blocks; the map is concurrent because the server thread writes it while
            // the test thread reads it.
            hits.merge(path, 1, Integer::sum);
            exchange.getResponseHeaders().add("Content-Type", type);
            // The declared length is the whole body, so a client held at the gate is in a partial
            // transfer, not at the end of the stream.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                if (gate != null) {
                    gate.await();
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag; the second half of the body is then never written.
                Thread.currentThread().interrupt();
            }
        });
        return this;
    }

    LocalServer serve(final String path, final int status, final String type, final String body) {
        return serve(path, status, type, body.getBytes(java.nio.charset.StandardCharsets.UTF_8), null);
    }

    String url(final String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    int hits(final String path) {
        return hits.getOrDefault(path, 0);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
