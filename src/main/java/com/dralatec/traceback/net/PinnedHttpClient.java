/*
 * Supplies an HTTP client whose connection manager registers a plain scheme on port 80 and a
 * secure scheme on port 443. The secure scheme is backed by a key store read from a class-path
 * resource. createClientConnectionManager calls loadPinnedFactory, which loads that store with a
 * decoded type, resource name and password and wraps it in PinnedSocketFactory. Scheme names and
 * store settings come from decodePinned over stringData.
 */
package com.dralatec.traceback.net;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

/**
 * An HTTP client whose secure scheme trusts the key store bundled as a class-path resource in
 * addition to the device trust store.
 */
public class PinnedHttpClient extends DefaultHttpClient {
    private static byte[] stringData = null;
    private static int checkValue = 1;

    static {
        // This fills the table before any decodePinned call can read it.
        initStringData();
    }

    /** Decodes an obfuscated string from the string table. */
    private static String decodePinned(byte start, int lengthKey, int offset) {
        int length = lengthKey + 3;
        byte[] data = stringData;
        byte[] out = new byte[length];
        int last = length - 1;
        // The result has lengthKey + 3 bytes: the first is start + 66, and each later one is the
        // previous plus the next table entry minus 1. For example, lengthKey 0 gives 3 bytes from
        // entries 51 - offset and 52 - offset.
        int value = start + 66;
        int index = 50 - offset;
        int pos = 0;
        while (true) {
            index++;
            out[pos] = (byte) value;
            if (pos == last) {
                return new String(out, 0).intern();
            }
            pos++;
            value = value + data[index] - 1;
            if ((checkValue + 33) % 2 != 0) {
                ;
            }
        }
    }

    private static void initStringData() {
        stringData = new byte[]{104, -47, -40, 5, 10, 9, 13, 1, -3, -3, 1, -1, 0, -10, 19, 2, -4, 4, -12, -54, 53, 10, 9, 13, 1, -3, 4, -3, 1, -1, 0, -10, -32, 53, 18, 8, -6, 12, 0, 4, 3, -43, 45, 1, -3, -44, 42, -2, -3, 10, 7, -3, 1, -75, 74, -10, -61, 65, 3, 14, 3};
    }

    /** Builds the SSL socket factory from the key store in the bundled pins resource. */
    private static PinnedSocketFactory loadPinnedFactory() {
        try {
            KeyStore pinnedStore = KeyStore.getInstance(decodePinned((byte) stringData[12],
                    (byte) stringData[12], (byte) (-stringData[1])));
            // If the resource is absent, this returns null, and KeyStore.load with a null stream
            // creates an empty store instead of failing.
            InputStream fin = PinnedHttpClient.class.getClassLoader().getResourceAsStream(
                    decodePinned((byte) 49, (byte) stringData[37], (byte) stringData[46]));
            try {
                pinnedStore.load(fin,
                        decodePinned((byte) 49, (byte) stringData[35], (byte) stringData[12]).toCharArray());
            } finally {
                if (fin != null) {
                    fin.close();
                }
            }
            return new PinnedSocketFactory(pinnedStore);
        } catch (Exception e) {
            // Every failure, checked or not, becomes an AssertionError, which is an Error, so
            // callers catching Exception do not see it.
            throw new AssertionError(e);
        }
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        // DefaultHttpClient calls this the first time the connection manager is needed, so the key
        // store is read then, not at construction.
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme(decodePinned((byte) 38, (byte) stringData[7],
                (byte) stringData[42]),
                PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme(decodePinned((byte) 38, (byte) stringData[15],
                28),
                loadPinnedFactory(), 443));
        // SingleClientConnManager serves one connection at a time, so this client does not run
        // requests in parallel.
        return new SingleClientConnManager(getParams(), registry);
    }
}
