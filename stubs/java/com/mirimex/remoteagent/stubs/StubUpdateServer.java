/*
 * Stand-in for the app's update server (the https hosts of MobileUpdateManager's built-in manifest
 * list): serves the files of one folder, as they are, over http on 127.0.0.1 only. The folder holds
 * latest.json (the manifest) and the APK it names; stubs/update/make-update.sh makes both. Point
 * the app at it with -Dremoteagent.updateManifestUrls=<manifestUrl()>.
 */
package com.mirimex.remoteagent.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class StubUpdateServer {
    private final int requestedPort;
    private final File dir;
    private HttpServer server;

    /** port 0 picks any free port. */
    public StubUpdateServer(int port, File dir) {
        this.requestedPort = port;
        this.dir = dir;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String manifestUrl() {
        return "http://127.0.0.1:" + port() + "/latest.json";
    }

    public void shutdown() {
        if (server != null) server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String name = exchange.getRequestURI().getPath().substring(1);
            File file = new File(dir, name);
            // Only plain files directly in the folder; no paths that could leave it.
            if (!"GET".equals(exchange.getRequestMethod()) || name.isEmpty() || name.contains("/")
                    || name.startsWith(".") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type",
                    name.endsWith(".json") ? "application/json" : "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream body = exchange.getResponseBody()) {
                Files.copy(file.toPath(), body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        StubUpdateServer server = new StubUpdateServer(
                Integer.getInteger("stub.update.port", 8766),
                new File(System.getProperty("stub.update.dir", "stubs/update")));
        server.start();
        System.out.println("Update server on " + server.manifestUrl());
    }
}
