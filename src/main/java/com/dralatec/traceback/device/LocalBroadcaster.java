/*
 * Routes intents by action to receivers registered in this process, without the system broadcast
 * service. Registration and lookup share one map guarded by the instance lock. sendBroadcast
 * copies the matching list under that lock and posts one Runnable that calls each receiver in
 * registration order, with the application context.
 */
package com.dralatec.traceback.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Broadcasts inside the app's process only. Receivers run on the main looper, after the sender
 * returns.
 */
public final class LocalBroadcaster {

    private static LocalBroadcaster instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<String, ArrayList<BroadcastReceiver>> receivers =
            new HashMap<String, ArrayList<BroadcastReceiver>>();

    private LocalBroadcaster(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcaster getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcaster(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Receivers are never removed. A receiver registered twice is called twice per broadcast.
     */
    public synchronized void registerReceiver(BroadcastReceiver receiver, String action) {
        ArrayList<BroadcastReceiver> list = receivers.get(action);
        if (list == null) {
            list = new ArrayList<BroadcastReceiver>();
            receivers.put(action, list);
        }
        list.add(receiver);
    }

    public void sendBroadcast(final Intent intent) {
        final ArrayList<BroadcastReceiver> targets;
        synchronized (this) {
            ArrayList<BroadcastReceiver> list = receivers.get(intent.getAction());
            // With no receiver for the action, the intent is dropped and not kept for receivers
            // that register later.
            if (list == null) {
                return;
            }
            // A receiver may register another during delivery without changing the list being
            // iterated. A receiver added after this copy misses this broadcast.
            targets = new ArrayList<BroadcastReceiver>(list);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BroadcastReceiver receiver : targets) {
                    receiver.onReceive(context, intent);
                }
            }
        });
    }
}
