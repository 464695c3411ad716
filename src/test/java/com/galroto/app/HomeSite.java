/*
 * Test helper: a local stand-in for the home site (src/test/res points galrotoHome at it). It
 * answers each path with the status and body set for it and records the requests it got.
 */
package com.galroto.app;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class HomeSite {

    /**
     * The home address the tests expect is on this port, so the two must change together.
     */
    static final int PORT = 18765;
    /**
     * Each entry is "METHOD path body" in arrival order; a copy-on-write list because the server's
     * handler thread appends while test threads read it.
     */
    static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    /**
     * Maps a path to a {status, body} pair; a later answer for the same path replaces the earlier
     * one, and nothing here clears entries between tests.
     */
    private static final Map<String, Object[]> ANSWERS = new ConcurrentHashMap<>();
    private static HttpServer server;

    private HomeSite() {}

    /**
     * The server is created and started on the first call only; the method is synchronized so two
     * callers cannot both create it, and nothing here stops it.
     */
    static synchronized void answer(String path, int status, byte[] body) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
            server.createContext("/", x -> {
                String body1 = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                REQUESTS.add(x.getRequestMethod() + " " + x.getRequestURI().getPath() + " " + body1);
                // Any path with no answer set gets 404 and an empty body.
                Object[] a = ANSWERS.getOrDefault(x.getRequestURI().getPath(), new Object[]{404, new byte[0]});
                byte[] out = (byte[]) a[1];
                // A length of -1 tells HttpServer that no body follows, so an empty answer writes
                // nothing on the next line.
                x.sendResponseHeaders((Integer) a[0], out.length == 0 ? -1 : out.length);
                x.getResponseBody().write(out);
                x.close();
            });
            server.start();
        }
        ANSWERS.put(path, new Object[]{status, body});
    }

    /**
     * The text body is sent as its UTF-8 bytes.
     */
    static void answer(String path, int status, String body) throws IOException {
        answer(path, status, body.getBytes(StandardCharsets.UTF_8));
    }
}
