package com.dralatec.traceback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/** A loopback server that records each event the SDK posts and answers with the status set. */
public class TestServer implements HttpHandler {

    public final HttpServer server;
    public final BlockingQueue<JSONObject> posts = new LinkedBlockingQueue<JSONObject>();
    /** The last POST's raw body and Content-Encoding. */
    public volatile byte[] lastBody;
    public volatile String lastEncoding;
    public volatile int status = 200;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port on the loopback address; url() reads back the
        // one actually bound.
        this(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    public TestServer(HttpServer server) {
        this.server = server;
        server.createContext("/", this);
        server.start();
    }

    public String url() {
        // An HttpsServer is addressed by host name and a plain one by its loopback IP; either way
        // the port is the bound one.
        return (server instanceof com.sun.net.httpserver.HttpsServer ? "https://localhost:" : "http://127.0.0.1:")
                + server.getAddress().getPort();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Read before the post is recorded: a test that sees the post may set the next status.
        int answer = status;
        if (exchange.getRequestMethod().equals("POST")) {
            // The raw bytes are kept before any unpacking, so tests can check exactly what went
            // over the wire.
            lastBody = exchange.getRequestBody().readAllBytes();
            lastEncoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
            InputStream body = new ByteArrayInputStream(lastBody);
            // Only an exact "gzip" encoding is unpacked; a body with any other or no encoding is
            // parsed as plain UTF-8 JSON.
            if ("gzip".equals(lastEncoding)) {
                body = new GZIPInputStream(body);
            }
            try {
                // A body that is not a JSON object throws, so no post is queued and no status is
                // sent for that exchange.
                posts.add(new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        // A length of -1 sends the status with no response body.
        exchange.sendResponseHeaders(answer, -1);
        exchange.close();
    }

    /** The next event posted, waiting while the main looper runs. */
    public JSONObject next() throws InterruptedException {
        // 500 polls of 20 ms give about 10 s of waiting, with the main looper run before each poll
        // so sends posted there can go out.
        for (int i = 0; i < 500; i++) {
            TestSdk.idle();
            JSONObject post = posts.poll(20, TimeUnit.MILLISECONDS);
            if (post != null) {
                return post;
            }
        }
        throw new AssertionError("nothing posted");
    }

    /** The next event's payload. */
    public JSONObject nextPayload() throws InterruptedException {
        // Null when the event has no "postData" object.
        return next().optJSONObject("postData");
    }

    public void stop() {
        server.stop(0);
    }
}
