/*
 * Serves fixed bodies at paths a test registers, records the Accept header of the last request to
 * such a path and answers 404 for any other path.
 */
package com.sellevel.orgenremix.altamusic;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * An HTTP server on 127.0.0.1, on a free port, that serves what a test gives it; any other path
 * answers 404.
 */
final class LocalServer implements AutoCloseable
{
    final HttpServer server;
    /**
     * Volatile because handler threads write it and the test thread reads it.
     */
    volatile String lastAccept;

    LocalServer() throws IOException
    {
        // Port 0 lets the system pick a free port; url reads the actual one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so one handler that blocks does not
        // hold up others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    String serve(String path, String type, byte[] body)
    {
        server.createContext(path, exchange -> {
            lastAccept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", type);
            // The Content-Length matches the body, so the client sees the whole file and its end.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return url(path);
    }

    @Override
    public void close()
    {
        server.stop(0);
    }
}
