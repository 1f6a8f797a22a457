/*
 * Sends a JSON object as a signed POST over the pinned HTTPS client and returns the raw response.
 * postJson adds two fixed headers, stamps the object with the current time, signs its serialized
 * text and splices the signature in before the final brace. setCompressedBody then turns that text
 * into the request body, gzipped when the body is large enough. Every header, key and charset name
 * comes from decodeString over the shared byte table.
 */
package com.dralatec.traceback.net;

import android.net.http.AndroidHttpClient;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.device.AppContextHolder;
import com.dralatec.traceback.device.DeviceInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

public final class HttpPoster {
    /**
     * Each entry is a step between two successive output bytes of decodeString, and some entries
     * are also reused as call arguments, so editing one entry can change several strings.
     */
    private static final byte[] STRING_DATA = {27, 27, -8, 16, 8, 4, 6, 5, 15, 37, -42, -19, -11, 35, -27, 15, 1, -3, -30, 4, 2,
            -7, 0, 75, -20, -37, 15, -8, 15, -1, -1, 11, 14, -66, -7, 85, -20, 28, -16, 7, -9, 17, 73, -83, 22, -9, 17,
            73, -76, 2, 7, 17, -6, 11, -4, -2, 87, -83, 19, 7, -5, 82, -79, 18, -11, 4, 15, -1, 11, 75, -63, -8, 6, 1,
            2, 17, -10, 4, 18, 5, 72, -65, -5, -2, 15, -7, -1, 79, 18, -65, -9, 4, 7, 1, 60, 30, -40, 5, -2, 19, -5, -2,
            75, -20, -37, 15, -8, 15, -1, -1, 11, 5, -11, 4, 8, 7, 10, 6, -15, 15, -2, 5, 67, -55, -5, 8, 5, 55, 31,
            -63, -1, 11, -13, 3, 18, -11, 59, -52, 5, 18, 61, -7, 5, 18, 29, -7, -15, 21, -3, -40, 5, -2, 19, -5, -2,
            75, -67, -1, 13, 15, -87};
    /**
     * This is only read, in the arithmetic of the decode calls, so every call yields the same
     * text; changing it changes each string derived from it.
     */
    private static int keyBase = 54;

    /** Decodes an obfuscated string from the string table. */
    private static String decodeString(byte start, short lengthKey, short offset) {
        byte[] data = STRING_DATA;
        int length = lengthKey + 2;
        byte[] out = new byte[length];
        // The result has lengthKey + 2 bytes: the first is 116 - start, and each later one is the
        // previous minus the next table entry plus 4. For example, lengthKey 1 gives 3 bytes built
        // from entries 160 - offset and 161 - offset, so offset must keep these reads inside the
        // table.
        int index = 159 - offset;
        int value = 116 - start;
        int pos = 0;
        while (true) {
            int next = pos + 1;
            out[pos] = (byte) value;
            index++;
            if (next == length) {
                // This constructor maps each byte to a char from 0 to 255, and intern lets equal
                // results share one instance.
                return new String(out, 0).intern();
            }
            value = value - data[index] + 4;
            pos = next;
        }
    }

    public static HttpResponse postJson(JSONObject data, String url) throws Exception {
        // Each call builds a new client with its own connection manager.
        HttpClient client = new PinnedHttpClient();
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader(decodeString((byte) (keyBase - 5), (byte) STRING_DATA[116], (short) STRING_DATA[31]), decodeString((byte) STRING_DATA[58], (byte) STRING_DATA[144], (short) (keyBase & 0xf8)));
        httpPost.addHeader(decodeString((byte) (keyBase - 3), (byte) STRING_DATA[158], (short) 142), decodeString((byte) STRING_DATA[158], (byte) STRING_DATA[20], (short) STRING_DATA[32]));
        long now = DeviceInfo.getCurrentTimeMillis();
        // The timestamp is added before serializing so that the signature computed next covers it;
        // put replaces any value already under that key.
        data.put(decodeString((byte) STRING_DATA[22], (byte) STRING_DATA[22], (short) (STRING_DATA[22] | 0x31)), now);
        String dataStr = data.toString();
        String signature = DeviceInfo.computeHmac(dataStr);
        // JSONObject.toString ends with the closing brace, so cutting at the last '}' keeps
        // everything before it, and the decoded text built next takes its place.
        String trimmedDataStr = dataStr.substring(0, dataStr.lastIndexOf('}'));
        String sigStr = decodeString((byte) STRING_DATA[80], (byte) STRING_DATA[7], (short) 128);
        sigStr += signature;
        sigStr += decodeString((byte) STRING_DATA[61], (byte) STRING_DATA[22], (short) STRING_DATA[22]);
        String dataWithSigStr = trimmedDataStr + sigStr;
        setCompressedBody(httpPost, dataWithSigStr);

        return client.execute(httpPost);
    }

    private static void setCompressedBody(HttpPost httpPost, String dataStr) {
        try {
            // An unknown charset name throws UnsupportedEncodingException, which is caught below.
            byte[] data = dataStr.getBytes(decodeString((byte) STRING_DATA[128], (byte) STRING_DATA[133], (short) STRING_DATA[63]));
            // Compression is decided by the platform's minimum gzip size for the app's content
            // resolver, on the bytes sent. Small bodies are sent uncompressed, without the extra
            // header.
            boolean doGzip = data.length >= AndroidHttpClient.getMinGzipSize(AppContextHolder.getInstance().getContext().getContentResolver());
            if (doGzip) {
                httpPost.setHeader(decodeString((byte) (keyBase - 5), (byte) STRING_DATA[32], (short) 64), decodeString((byte) STRING_DATA[158], (byte) STRING_DATA[20], (short) STRING_DATA[32]));
            }

            // getCompressedEntity uses the same threshold, so the body is gzipped exactly when the
            // header above was set.
            httpPost.setEntity(AndroidHttpClient.getCompressedEntity(data, AppContextHolder.getInstance().getContext().getContentResolver()));
        } catch (UnsupportedEncodingException e) {
            // Both failures log the same message with the exception text and return without
            // rethrowing.
            LogUtils.LogError(decodeString((byte) 33, (byte) STRING_DATA[158], (short) 156), decodeString((byte) (keyBase & 0xe8), (byte) ((byte) (keyBase & 0xe8) | 0x19), (short) 122) + e.getLocalizedMessage());
        } catch (IOException e) {
            LogUtils.LogError(decodeString((byte) 33, (byte) STRING_DATA[158], (short) 156), decodeString((byte) (keyBase & 0xe8), (byte) ((byte) (keyBase & 0xe8) | 0x19), (short) 122) + e.getLocalizedMessage());
        }
    }
}
