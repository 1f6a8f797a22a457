/*
 * Tests HttpPoster.postJson directly. The posted body gains a timestamp and an "hs" HMAC computed
 * over the JSON as it stood before "hs" was added, and it is gzipped only past a size threshold.
 * Over HTTPS, a server certificate is refused until the JVM trust-store system properties point at
 * a store that trusts it. Even then, a URL whose host the certificate does not name is refused.
 * Each test first sets the application context.
 */
package com.dralatec.traceback.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dralatec.traceback.TestServer;
import com.dralatec.traceback.device.AppContextHolder;
import com.dralatec.traceback.device.DeviceInfo;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpPosterTest {

    /**
     * The same password opens both server.p12 and trust.p12.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    @Before
    public void setUp() {
        AppContextHolder.getInstance().setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void bodyIsTheTimestampedSignedRecordGzippedPastTheThreshold() throws Exception {
        TestServer server = new TestServer();
        // The 300-character filler pushes the second body past AndroidHttpClient's 256-byte
        // minimum, while the small first record goes unencoded, so the expected encodings are null
        // and then "gzip".
        char[] filler = new char[300];
        Arrays.fill(filler, 'x');
        JSONObject[] records = {new JSONObject().put("a", 1), new JSONObject().put("a", new String(filler))};
        String[] encodings = {null, "gzip"};
        for (int i = 0; i < records.length; i++) {
            long before = System.currentTimeMillis();
            assertEquals(200, HttpPoster.postJson(records[i], server.url()).getStatusLine().getStatusCode());
            JSONObject posted = server.next();
            assertEquals(encodings[i], server.lastEncoding);
            assertEquals(records[i].get("a"), posted.get("a"));
            // A timestamp no earlier than the moment before the call shows that ts is stamped at
            // send time.
            assertTrue(posted.getLong("ts") >= before);
            // The signature covers the object as it was before the signature went in.
            String body = posted.toString();
            // Cutting at the last ",\"hs\"" and closing the brace turns {"a":1,"ts":5,"hs":"…"}
            // into {"a":1,"ts":5}; this depends on "hs" being serialized last.
            String signed = body.substring(0, body.lastIndexOf(",\"hs\"")) + "}";
            assertEquals(DeviceInfo.computeHmac(signed), posted.getString("hs"));
        }
        // ISO-8859-1 maps each byte to one char, so the raw body can be searched; the absence of
        // "xxxx" shows the filler went out compressed.
        assertTrue(new String(server.lastBody, StandardCharsets.ISO_8859_1).indexOf("xxxx") < 0);
        server.stop();
    }

    @Test
    public void httpsServerIsRefusedUntilTheDeviceStoreTrustsIt() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(getClass().getResourceAsStream("/tls/server.p12"), PASSWORD);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        // The context is given no trust managers, so the server only presents its own key.
        context.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        TestServer server = new TestServer(https);
        try {
            HttpPoster.postJson(new JSONObject(), server.url());
            fail("an untrusted server was accepted");
        } catch (SSLException expected) {
            // A failed handshake means no request ever reached the handler.
            assertNull(server.posts.poll());
        }
        System.setProperty("javax.net.ssl.trustStore", getClass().getResource("/tls/trust.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try {
            assertEquals(200, HttpPoster.postJson(new JSONObject(), server.url()).getStatusLine().getStatusCode());
            // The certificate names localhost, not the address.
            try {
                HttpPoster.postJson(new JSONObject(), server.url().replace("localhost", "127.0.0.1"));
                fail("a certificate for another host was accepted");
            } catch (SSLException expected) {
            }
        } finally {
            // Clearing the properties in finally keeps later tests from inheriting this trust
            // store.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            server.stop();
        }
    }
}
