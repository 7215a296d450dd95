/*
 * Serves one JSON body with a chosen status over https on the loopback address, and counts the
 * requests it answers. The constructor loads the PKCS12 key store from the test resources and uses
 * it as both key and trust material. It also installs the resulting socket factory as the JVM-wide
 * default for HttpsURLConnection, so connections opened afterwards accept the server's
 * certificate. Tests may change status and body between requests, and close stops the server at
 * once.
 */
package com.cyrilin.a5espells;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * An https server on this machine with the test key store, which the test's connections trust.
 * The hosts file given to the test JVM points the app's own host name here.
 */
final class HttpsFixture implements AutoCloseable {
    private final HttpsServer server;
    final AtomicInteger requests = new AtomicInteger();
    /**
     * These are volatile because the handler runs on the server's threads while the test thread
     * writes them.
     */
    volatile int status = 200;
    volatile String body = "[]";

    HttpsFixture(int port, String path) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = HttpsFixture.class.getResourceAsStream("/test-keystore.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

        // Port 0 lets the system pick a free port, which port() then reports; a backlog of 0 takes
        // the system default.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length is sent ahead, so the body is encoded before the headers go out. A
            // non-200 status such as 404 still carries the body.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
