/*
 * Tracks whether the app can reach its server and announces each result as a local broadcast.
 * onReceive handles a connectivity broadcast. When the intent reports no connectivity, it
 * broadcasts a disconnect at once. Otherwise a worker thread checks the active network and pings
 * the server, and only the thread started by the latest broadcast publishes its result and sets
 * the shared connected flag. The ping counter and that flag are shared under the class lock. Every
 * literal comes from decodePool over stringData, which the static initializer fills first.
 */
package com.dralatec.traceback.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.device.AppContextHolder;
import com.dralatec.traceback.device.LocalBroadcaster;
import com.dralatec.traceback.device.TracebackConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * This stays null until initStringData runs in the static block; decodePool reads it on every
     * call.
     */
    private static byte[] stringData = null;
    /**
     * This is set to 35 by initStringData and mixed into many decode arguments, including the one
     * for TAG.
     */
    private static int keyOffset;
    private static int flowCounter;
    private static int flowState;
    private static String TAG;
    /**
     * This is read and written only through the synchronized accessors or inside the class lock.
     * It stays false until a ping from the latest broadcast succeeds.
     */
    private static boolean connected;
    /**
     * This is incremented by nextPing and compared by the ping threads, both under the class lock.
     */
    private static int pings;

    static {
        // This must come first, because TAG is decoded from stringData and keyOffset, which
        // initStringData sets.
        initStringData();
        flowCounter = 0;
        flowState = 1;
        TAG = decodePool((byte) (keyOffset | 0x10), 156, (byte) stringData[168]);
        connected = false;
    }

    private static void initStringData() {
        stringData = new byte[]{12, 110, 116, 8, 19, 16, 3, 47, 2, -1, 5, -80, 69, 7, -1, 0, 10, 0, 7, -5, -69, 75, 7, 8, -13,
                15, -2, -7, 17, -82, 69, 14, 1, 2, -7, 0, 19, -9, 8, 1, -62, -12, 71, 15, 2, -1, 5, -54, -24, 22, -1,
                15, -11, -60, 78, -81, 80, 3, -77, 80, -7, 17, 5, -6, 5, -5, -73, 69, 14, 1, 2, -7, 0, 19, -9, 15, -11,
                13, 7, -6, 71, -13, 16, 3, 3, -42, 46, 1, 2, -7, 0, 19, -9, 15, -11, 13, 7, 14, 1, 2, -7, 0, 19, -9, 15,
                -11, 13, 7, 69, 14, 1, 2, -7, 0, 19, -13, 1, -52, -12, 37, 39, -1, 0, 10, 0, 7, -5, -69, 67, 4, 19, 3,
                -18, 13, -74, 75, 7, 8, -13, 15, -2, -7, 17, -82, 69, 14, 1, 2, -7, 0, 19, -9, 15, -11, 13, 7, -73, 11,
                5, 6, -12, -2, 2, 0, 1, -9, -31, 48, 25, 17, 5, -6, 5, -5, -22, 35, -17, 21, -13, -17, 21, 0, 4, 6, 15,
                -15, 15, 32, -12, 15, -67, 22, 40, 0, 11, 8, 46, 1, 2, -7, 0, 19, -9, 15, -11, 13, 7, -87, 69, 7, -1, 0,
                10, -4, 1, -52, -12, 69, 7, -1, 0, 10, 0, 7, -5, -69, 85, 3, -17, 21, 3, 0, -81, 69, 14, -9, 3, -53, 25,
                17, 5, -6, 5, -5, -73, 69, 14, 1, 2, -7, 0, 19, -9, 15, -11, 13, 7, -87, 69, 7, -5, 15, -5, 0, 46, 1, 2,
                -7, 0, 19, -9, 8, 1, 46, 1, 2, -7, 0, 19, -9, 15, -11, 13, 7, -87, 85, 4, -16, 2, 4, 16, 2, -81, 10, 15,
                -8, 16, -1, -4, -3, -52, 66, -7, 17, -68, 55, 14, 1, 2, -62, 23, 14, 1, 2, -7, 0, 19, -9, 15, -11, 13,
                7, 8, -26, 7, -5, 15, -5, 0, 32, -7, -2, 1, -66, 86, -3, -77, 69, 7, -1, 0, 10, -73, 72, 11, 5, -80, 75,
                7, 8, -13, 15, -2, -7, 17, -82, 69, 14, 1, 2, -7, 0, 19, -9, 8, 1, -76, 81, 1, -76, 79, 10, -7, 10, -9,
                9, -2, -5, -67, 85, -8, 13, -13, 16, -67, -12, 40, 29, 10, 5, -1, 7, -5, -68, 25, 17, 5, -6, 5, -5, -73};
        keyOffset = 35;
    }

    /** Decodes an obfuscated string from the string table. */
    private static String decodePool(int start, int offset, short lengthKey) {
        int length = lengthKey + 2;
        byte[] data = stringData;
        byte[] out = new byte[length];
        // The result has lengthKey + 2 bytes: the first is start + 32, and each later one is the
        // previous plus the next table entry minus 2. For example, lengthKey 1 gives 3 bytes from
        // entries offset + 5 and offset + 6. Note that the argument order differs from the other
        // decoders in this package.
        int value = start + 32;
        int index = offset + 4;
        int pos = 0;
        while (true) {
            index++;
            int next = pos + 1;
            out[pos] = (byte) value;
            if (next == length) {
                // Each byte becomes a char from 0 to 255, and the result is interned.
                return new String(out, 0).intern();
            }
            value = data[index] + value - 2;
            flowCounter = (flowState + 77) % 128;
            pos = next;
        }
    }

    private static boolean isServerReachable() {
        try {
            // Ping server to check whether internet connection is alive
            String pingUrl = TracebackConfig.getInstance().getServerUrl() + decodePool((byte) stringData[25], (short) stringData[21], (byte) stringData[6]);
            URL url = new URL(pingUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty(decodePool((byte) -stringData[237], 182, (byte) stringData[3]), decodePool((byte) -stringData[117], (short) stringData[9], (byte) stringData[8]));
            conn.setRequestProperty(decodePool((byte) keyOffset, 259, (byte) stringData[3]), decodePool((byte) stringData[128], 152, (byte) stringData[6]));
            // A connect that takes longer than 1500 ms throws SocketTimeoutException, an
            // IOException, which is caught below and gives false.
            conn.setConnectTimeout(1500);
            conn.connect();
            byte start = (byte) keyOffset;
            short lengthKey = (short) (start | 0x9c);
            LogUtils.LogDebug(TAG, decodePool(start, lengthKey, (byte) (lengthKey & 0x69)));
            // getResponseCode sends the request and waits for the status; only 200 counts as
            // reachable, so a redirect or any other 2xx gives false.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                LogUtils.LogDebug(TAG, decodePool((byte) keyOffset, 268, (byte) (stringData[177] - 1)) + pingUrl + decodePool((byte) stringData[375], (short) -stringData[134], (byte) stringData[15]));
                return true;
            }
            LogUtils.LogError(TAG, decodePool((byte) -stringData[117], 324, (short) 64));
        } catch (IOException e) {
            LogUtils.LogError(TAG, decodePool((byte) stringData[119], (short) stringData[8], (byte) (stringData[192] + 1)) + e.getMessage());
        }
        return false;
    }

    /**
     * This returns the last published result and takes the same lock as the ping threads, so it
     * never sees a half-applied update.
     */
    public static synchronized boolean isConnected() {
        return connected;
    }

    private static synchronized void setConnected(boolean isConnected) {
        connected = isConnected;
    }

    /** Numbers each broadcast, so that a ping started before a later one is not applied. */
    private static synchronized int nextPing() {
        return ++pings;
    }

    /**
     * This blocks on network I/O through isServerReachable, so callers run it off the main thread,
     * as onReceive does. It returns false without a ping when there is no active or connected
     * network.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppContextHolder.getInstance().getContext().getSystemService(decodePool((byte) stringData[128], 92, (byte) stringData[16]));
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) return false; // if the network is not active - there is no need to access it
        flowState = (flowCounter + 107) % 128;
        if (!networkInfo.isConnected()) return false; // If the network is not connected - there is no need to access it either.
        byte start = (byte) stringData[15];
        LogUtils.LogDebug(TAG, decodePool((byte) stringData[86], 389, (byte) stringData[159]) + networkInfo.getTypeName() +
                decodePool(start, (short) (start | 0x67), (byte) stringData[167]));
        return isServerReachable();
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Any broadcast with another action is ignored.
        if (!intent.getAction().equals(decodePool((byte) (stringData[301] - 1), 289, (byte) (keyOffset - 1)))) {
            return;
        }

        flowState = (flowCounter + 57) % 128;
        LogUtils.LogDebug(TAG, decodePool((byte) stringData[86], 233, (byte) stringData[168]));
        // The number is taken before the no-connectivity check. Even a disconnect therefore
        // outdates pings still running, and their later result is dropped.
        final int ping = nextPing();
        // A missing extra counts as false, so the broadcast is treated as possibly connected and
        // leads to a ping.
        boolean noConnectivity = intent.getBooleanExtra(decodePool((byte) stringData[54], (short) stringData[370], (byte) stringData[0]), false);
        if (noConnectivity) {
            LogUtils.LogDebug(TAG, decodePool((byte) -stringData[117], 44, (byte) stringData[387]));
            LocalBroadcaster.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(LocalEventConsts.EVENT_NETWORK_DISCONNECTED));
            setConnected(false);
            return;
        }

        // onReceive runs on the main thread, so the reachability ping is moved to a worker.
        // Several broadcasts in a row start concurrent threads; only the result of the one
        // started by the latest broadcast is applied.
        Thread pingThread = new Thread() {
            @Override
            public void run() {
                boolean connectionAlive = NetworkChangeReceiver.isNetworkAvailable();
                // The slow check runs outside the lock. The staleness test and the publish run
                // inside it, on the same lock as nextPing, so a newer broadcast cannot slip in
                // between them.
                synchronized (NetworkChangeReceiver.class) {
                    if (ping != pings) {
                        return;
                    }
                    if (connectionAlive) {
                        LocalBroadcaster.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(LocalEventConsts.EVENT_NETWORK_CONNECTED));
                        NetworkChangeReceiver.setConnected(true);
                    } else {
                        LocalBroadcaster.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(LocalEventConsts.EVENT_NETWORK_DISCONNECTED));
                        NetworkChangeReceiver.setConnected(false);
                    }
                }

            }
        };
        // Each broadcast that is not a disconnect starts its own thread, with no pooling.
        pingThread.start();
    }
}
