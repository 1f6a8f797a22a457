/*
 * Stand-in for Android's legacy android.net.http.AndroidHttpClient, which no served package
 * provides for SDK 35: only the two static helpers that HttpPoster calls.
 */
package android.net.http;

import android.content.ContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;

public final class AndroidHttpClient {

    /** Bodies of this many bytes or more are gzipped. */
    public static long DEFAULT_SYNC_MIN_GZIP_BYTES = 256;

    private AndroidHttpClient() { }

    public static long getMinGzipSize(ContentResolver resolver) {
        return DEFAULT_SYNC_MIN_GZIP_BYTES;
    }

    /** The data as an entity, gzipped unless it is shorter than the minimum gzip size. */
    public static AbstractHttpEntity getCompressedEntity(byte[] data, ContentResolver resolver)
            throws IOException {
        if (data.length < getMinGzipSize(resolver)) {
            return new ByteArrayEntity(data);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(data);
        gzip.close();
        // Unlike Android's version, this returns the entity without a gzip Content-Encoding
        // header.
        return new ByteArrayEntity(bytes.toByteArray());
    }
}
