// Stand-in for the map update server (http://update.mapservice.example/map/v2/ in utils/MapDownloader,
// BASE_URL in utils/MapSDKUtil): a small HTTP server on loopback that serves
// <customer>/<live|testing>/maps.json and the map zips from a folder. Clients reach it through the
// http.proxyHost/http.proxyPort JVM settings, so the code's URLs stay as they are.
package com.prisaza.dm.android.mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

/**
 * Serves the files under a root folder by request path. The request target may be absolute (as sent
 * through a proxy) or a plain path; repeated slashes are collapsed and the {@code /map/v2/} prefix is
 * dropped, so {@code http://update.mapservice.example/map/v2//demo/live/maps.json} is served from
 * {@code <root>/demo/live/maps.json}. Missing files answer 404. JSON is gzipped when the request
 * accepts gzip; map zips, already compressed, are sent as they are, like a web server that compresses
 * only compressible types.
 */
public final class MapServer {
    private static final String PREFIX = "/map/v2/";

    private final File root;
    private final HttpServer server;
    private final ExecutorService executor;
    private volatile int chunkSize;
    private volatile long chunkDelayMillis;

    private MapServer(File root, HttpServer server, ExecutorService executor) {
        this.root = root;
        this.server = server;
        this.executor = executor;
    }

    /**
     * Starts a server on 127.0.0.1 at a free port, serving the files under root.
     */
    public static MapServer start(File root) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ExecutorService executor = Executors.newCachedThreadPool();
        MapServer mapServer = new MapServer(root, http, executor);
        http.createContext("/", mapServer::handle);
        http.setExecutor(executor);
        http.start();
        return mapServer;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Sends response bodies in pieces of bytesPerChunk bytes with delayMillis between them, as a slow
     * link would; zero bytes sends each body at once.
     */
    public void throttle(int bytesPerChunk, long delayMillis) {
        chunkSize = bytesPerChunk;
        chunkDelayMillis = delayMillis;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            File file = resolve(exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            boolean json = file.getName().endsWith(".json");
            exchange.getResponseHeaders().set("Content-Type", json ? "application/json; charset=utf-8"
                    : file.getName().endsWith(".zip") ? "application/zip" : "application/octet-stream");
            String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            if (json && accept != null && accept.contains("gzip")) {
                body = gzip(body);
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            exchange.sendResponseHeaders(200, body.length);
            writeBody(exchange.getResponseBody(), body);
        } catch (IOException e) {
            // the client went away part-way (a paused or cancelled download)
        } finally {
            exchange.close();
        }
    }

    private File resolve(String path) {
        String clean = path.replaceAll("/{2,}", "/");
        if (clean.startsWith(PREFIX)) {
            clean = clean.substring(PREFIX.length());
        }
        return new File(root, clean);
    }

    private void writeBody(OutputStream out, byte[] body) throws IOException {
        int step = chunkSize;
        long delay = chunkDelayMillis;
        if (step <= 0) {
            out.write(body);
            return;
        }
        for (int offset = 0; offset < body.length; offset += step) {
            out.write(body, offset, Math.min(step, body.length - offset));
            out.flush();
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("server stopped", e);
            }
        }
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(data);
        }
        return bytes.toByteArray();
    }
}
