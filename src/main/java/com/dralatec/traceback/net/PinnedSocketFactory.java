package com.dralatec.traceback.net;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSL socket factory whose context trusts the device trust store and the given key store.
 */
public final class PinnedSocketFactory extends SSLSocketFactory {

    private static final byte[] ENCODED_PROTOCOL = {72, -118, 4, -19, -8, 7};
    /**
     * The context is created during field initialization, before the constructor body runs. A
     * missing protocol throws NoSuchAlgorithmException, which the constructor declares.
     */
    private SSLContext sslContext = SSLContext.getInstance(decodeProtocol().intern());

    /** Constructs an SSL socket factory with the provided pinned key store. */
    public PinnedSocketFactory(KeyStore trustStore)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
            UnrecoverableKeyException {
        // The superclass gets no stores or context of its own. Both overridden createSocket
        // methods take their sockets from sslContext instead.
        super(null, null, null, null, null, null);
        // With no key managers, no client certificate is offered. A null SecureRandom makes the
        // context use its default source.
        sslContext.init(null, new TrustManager[]{new CompositeTrustManager(trustStore)}, null);
    }

    /** Decodes the obfuscated protocol name passed to the SSL context. */
    private static String decodeProtocol() {
        byte[] data = ENCODED_PROTOCOL;
        // The output is always three bytes. Only table indexes 4 and 5 are read, and each byte is
        // the previous byte plus the next table entry.
        byte[] out = new byte[3];
        int value = 84;
        int index = 4;
        int pos = 0;
        while (true) {
            out[pos] = (byte) value;
            int next = pos + 1;
            if (pos == 2) {
                // With a high byte of 0, the deprecated String(byte[], int) constructor maps each
                // byte to one char in the range 0 to 255.
                return new String(out, 0);
            }
            value = data[index] + value;
            index++;
            pos = next;
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // The layered socket, which the connection operator makes for every https connection and
        // for a proxy tunnel, is checked against the host name once the handshake has trusted
        // its certificate.
        sslSocket.startHandshake();
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    /**
     * A composite trust manager that accepts a server chain when the device trust store or the
     * given key store accepts it. Client chains are checked against the device trust store only.
     */
    public static final class CompositeTrustManager implements X509TrustManager {
        private ArrayList<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();

        /**
         * Only stores[0] is read. Passing no store makes the array access fail, and that failure
         * is rethrown as a RuntimeException. Any stores after the first are ignored.
         */
        protected CompositeTrustManager(KeyStore... stores) {
            ArrayList<TrustManagerFactory> trustManagerFactories = new ArrayList<TrustManagerFactory>();
            try {
                // TrustManagers are specified in order, so check the device store before the pinned
                // store.
                TrustManagerFactory deviceTrustManagerFactory = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trusted
                // certificates.
                deviceTrustManagerFactory.init((KeyStore)null);
                trustManagerFactories.add(deviceTrustManagerFactory);
                for (int i = 0; i < 1; i++) {
                    KeyStore store = stores[i];
                    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                            TrustManagerFactory.getDefaultAlgorithm());
                    trustManagerFactory.init(store);
                    trustManagerFactories.add(trustManagerFactory);
                }
            } catch (Exception e) {
                // Checked exceptions are wrapped so that the constructor does not have to declare
                // them.
                throw new RuntimeException(e);
            }

            // add all the trust managers in the right order
            for (TrustManagerFactory trustManagerFactory : trustManagerFactories) {
                TrustManager[] managers = trustManagerFactory.getTrustManagers();
                for (TrustManager manager : managers) {
                    if (manager instanceof X509TrustManager) {
                        trustManagers.add((X509TrustManager)manager);
                    }
                }
            }

            // Without at least one X509 manager, every trust check would fail. Construction stops
            // here instead.
            if (trustManagers.size() == 0) {
                // With messageSeed at 3, seed is 0, so decodeMessage builds 35 bytes, starting at
                // value 67 and table index 4.
                byte seed = (byte) (messageSeed - 3);
                throw new RuntimeException(decodeMessage(seed, seed, seed).intern());
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // Client chains are checked only by the first manager, which is the device store.
            trustManagers.get(0).checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // Managers are tried in insertion order, and the first one that accepts the chain ends
            // the check. Rejections from earlier managers are discarded.
            for (X509TrustManager trustManager : trustManagers) {
                try {
                    trustManager.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                    // try the other managers.
                }
            }
            // This is reached only when every manager has rejected the chain. The exception
            // carries no cause.
            throw new CertificateException();
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            ArrayList<X509Certificate> issuers = new ArrayList<X509Certificate>();
            for (X509TrustManager trustManager : trustManagers) {
                issuers.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
            }
            // The result is the union of issuers from all managers. Duplicates are not removed.
            return issuers.toArray(new X509Certificate[issuers.size()]);
        }

        private static int decodeCounter = 0;
        private static int decodeStep = 1;
        private static final byte[] MESSAGE_DATA = {117, 53, 116, -78, 50, 12, -3, -2, 16, -65,
                83, -78, 76, 9, 11, -4, -62, 71, 19, 17, -83, 62, -29, 1, 15,
                33, 36, 9, 4, 7, -33, 26, 19, -7, 12, 4, 19, 7};
        private static int messageSeed = 3;

        /** Decodes an obfuscated message from the message table. */
        private static String decodeMessage(short start, byte lengthKey, byte offset) {
            byte[] data = MESSAGE_DATA;
            // The length is 35 minus three times lengthKey. A lengthKey of 12 or more gives a
            // length of zero or less, and the array allocation or first write fails.
            int length = 35 - lengthKey * 3;
            byte[] out = new byte[length];
            int last = length - 1;
            int value = start * 3 + 67;
            // Each step after the first reads one table byte, starting at offset*2 + 4. The result
            // must not read past the table's 38 entries.
            int index = offset * 2 + 4;
            int pos = 0;
            while (true) {
                out[pos] = (byte) value;
                if (pos == last) {
                    return new String(out, 0);
                }
                byte delta = data[index];
                pos++;
                decodeStep = (decodeCounter + 67) % 128;
                value = value + delta - 6;
                index++;
                decodeCounter = (decodeStep + 73) % 128;
            }
        }
    }
}
