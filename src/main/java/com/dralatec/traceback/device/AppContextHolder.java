/*
 * Process-wide singleton that keeps the application context and two SQLite stores under
 * TracebackConfig's path: one for the SDK's entries and one for the event queue. send stamps each
 * event with its name, the time and a sequence number, persists it, then delivers when online.
 * deliver drains the queue on one background thread. setContext and TracebackConfig.init must run
 * first, since the stores need the config path and package lookups need the context.
 */
package com.dralatec.traceback.device;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.attribution.AttributionHelper;
import com.dralatec.traceback.events.JsonRecord;
import com.dralatec.traceback.net.HttpPoster;
import com.dralatec.traceback.net.NetworkChangeReceiver;
import com.dralatec.traceback.storage.EventStorage;

import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the app's context and the SDK's storage, and queues and delivers the SDK's events.
 */
public final class AppContextHolder {

    private static final String TAG = "AppContextHolder";
    private static final String STORAGE_NAME = "traceback_storage";
    private static final String EVENTS_NAME = "traceback_events";
    /**
     * Passed to EventStorage as the prefix of the queued events' keys.
     */
    private static final String EVENT_KEY_PREFIX = "event:";
    // Payload keys; the name, time and sequence keys are the ones that JsonRecord reads.
    private static final String PAYLOAD_KEY_NAME = "name";
    private static final String PAYLOAD_KEY_TIME = "ts";
    private static final String PAYLOAD_KEY_SEQUENCE = "en";
    private static final String PAYLOAD_KEY_EXTRA = "extra";

    private static AppContextHolder instance;

    private Context context;
    private KeyValueStore storage;
    private EventStorage eventStorage;
    /**
     * Counts sends since the process started and restarts at 0 in each process, so it orders
     * events only within one run.
     */
    private int sequence = 0;
    /** One worker, so deliveries never overlap. */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    /**
     * Lazily created under the class lock, so concurrent first calls still share one instance.
     */
    public static synchronized AppContextHolder getInstance() {
        if (instance == null) {
            instance = new AppContextHolder();
        }
        return instance;
    }

    public synchronized void setContext(Context context) {
        // Keeps the application context rather than the caller's, so a passed activity is not held
        // beyond its life.
        this.context = context.getApplicationContext();
    }

    public synchronized Context getContext() {
        return context;
    }

    public synchronized boolean isAvailable() {
        return context != null;
    }

    /** The SDK's own entries. */
    public synchronized KeyValueStore getStorage() {
        // Opened on first use, so TracebackConfig.init must already have set the path.
        if (storage == null) {
            storage = new KeyValueStore(TracebackConfig.getInstance().getPath(), STORAGE_NAME);
        }
        return storage;
    }

    private synchronized EventStorage getEventStorage() {
        if (eventStorage == null) {
            eventStorage = new EventStorage(UUID.randomUUID().toString(), EVENT_KEY_PREFIX,
                    new KeyValueStore(TracebackConfig.getInstance().getPath(), EVENTS_NAME));
        }
        return eventStorage;
    }

    /**
     * Needs setContext first, or getContext() returns null. NameNotFoundException is the
     * not-installed answer.
     */
    public boolean isPackageInstalled(String packageName) {
        try {
            getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The package's first install time, 0 where unknown. */
    public long getInstallTime(String packageName) {
        try {
            return getContext().getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0L;
        }
    }

    /** Queues the event under its name, with the extra object, and delivers when online. */
    public void send(String name, JSONObject event, JSONObject extra) {
        try {
            // Works on a copy, so the fields added below never change the caller's event.
            JSONObject payload = DeviceInfo.cloneJson(event);
            payload.put(PAYLOAD_KEY_NAME, name);
            payload.put(PAYLOAD_KEY_TIME, DeviceInfo.getCurrentTimeMillis());
            synchronized (this) {
                // sequence++ is a read then a write; the lock keeps two threads from both reading,
                // say, 5 and sending the same number.
                payload.put(PAYLOAD_KEY_SEQUENCE, sequence++);
            }
            // A null extra leaves the key out, since org.json's put with null removes it.
            payload.put(PAYLOAD_KEY_EXTRA, extra);
            // The event is stored before any delivery is tried, so it survives a failed post or
            // the end of the process.
            getEventStorage().addEvent(new JsonRecord(EventStorage.wrapWithId(payload), false));
        } catch (JSONException e) {
            LogUtils.LogError(TAG, "Event not queued: " + name, e);
            return;
        }
        // Offline, the event stays stored; the NETWORK_CONNECTED receiver that
        // TracebackIntegration registers calls deliver later.
        if (NetworkChangeReceiver.isConnected()) {
            deliver();
        }
    }

    /** Keeps the attribution and sends it once, with the AppsFlyer uid. */
    public void storeAttribution(String key, Map map) {
        // An existing entry means the attribution was already sent, so each key is sent once.
        if (getStorage().count(key) > 0) {
            return;
        }
        JSONObject json = new JSONObject(map);
        // The text is stored before the uid is added, so only the sent copy carries the uid.
        getStorage().put(key, json.toString());
        AttributionHelper.addAppsFlyerUid(getContext(), json);
        send(key, json, new JSONObject());
    }

    /**
     * Flushes the queue as the app leaves the foreground, if online.
     */
    public void onAppToBackground() {
        if (NetworkChangeReceiver.isConnected()) {
            deliver();
        }
    }

    /**
     * Posts the queued events in order on the sender's thread. Each one that the server answers
     * with 200 is removed; the others wait for the next delivery.
     */
    public void deliver() {
        // The single worker runs deliveries one after another; a second deliver call waits behind
        // the first.
        sender.execute(new Runnable() {
            @Override
            public void run() {
                PriorityQueue queue = getEventStorage().getPendingEvents();
                if (queue == null) {
                    return;
                }
                // Read on each run, so it is the URL that init set.
                String url = TracebackConfig.getInstance().getServerUrl();
                while (!queue.isEmpty()) {
                    JsonRecord record = (JsonRecord) queue.poll();
                    try {
                        HttpResponse response = HttpPoster.postJson(record.getJson(), url);
                        if (response.getEntity() != null) {
                            response.getEntity().consumeContent();
                        }
                        // Any status other than 200, such as 204 or 500, leaves the record stored
                        // for a later delivery.
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            getEventStorage().removeEvent(record);
                        }
                    } catch (Exception e) {
                        // An exception skips only this record; the loop goes on with the next.
                        LogUtils.LogError(TAG, "Event not delivered: " + record.getKey(), e);
                    }
                }
            }
        });
    }
}
