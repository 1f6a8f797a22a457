package com.dralatec.traceback;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.dralatec.traceback.attribution.AttributionHelper;
import com.dralatec.traceback.device.ActivityTracker;
import com.dralatec.traceback.device.AppContextHolder;
import com.dralatec.traceback.device.DeviceInfo;
import com.dralatec.traceback.device.KeyValueStore;
import com.dralatec.traceback.device.LocalBroadcaster;
import com.dralatec.traceback.device.TracebackConfig;
import com.dralatec.traceback.integrations.chartboost.TracebackChartboost;
import com.dralatec.traceback.integrations.chartboost.TracebackIntegration;
import com.dralatec.traceback.net.NetworkChangeReceiver;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the SDK as an app does, and plays the ad network's and the device's part. */
public final class TestSdk {

    private TestSdk() { }

    /** Clears the SDK's singletons and AppsFlyer's listener, as a new process starts with none. */
    public static void reset() throws Exception {
        set(ActivityTracker.class, "instance", null);
        set(AppContextHolder.class, "instance", null);
        set(LocalBroadcaster.class, "instance", null);
        set(TracebackConfig.class, "instance", null);
        set(TracebackIntegration.class, "adEventTracker", null);
        set(NetworkChangeReceiver.class, "connected", false);
        set(AttributionHelper.class, "attributionSent", false);
        set(AttributionHelper.class, "listenerRegistered", false);
        set(AttributionHelper.class, "retryCount", 0);
        // The first field of AppsFlyerLib's class whose type is exactly the listener type. A set
        // with a null target reaches it only as a static field.
        Field listener = IntegrationUtils.getFirstFieldOfType(AppsFlyerLib.getInstance(), AppsFlyerConversionListener.class);
        listener.setAccessible(true);
        listener.set(null, null);
    }

    public static void set(Class type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null target means only static fields can be set.
        field.set(null, value);
    }

    /** A started activity from which the SDK is initialized against the server. */
    public static ActivityController<Activity> start(TestServer server) throws Exception {
        // setup runs create, start, resume and visible, so the activity is live when the SDK
        // starts.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        TracebackChartboost.initialize(controller.get(),
                new JSONObject().put(TracebackConfig.OPTION_SERVER_URL, server.url()));
        return controller;
    }

    /** Broadcasts an ad event as an ad-network integration does, and lets the receivers run. */
    public static void broadcast(String action, JSONObject event) {
        LocalBroadcaster.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent(action).putExtra(LocalEventConsts.EVENT_KEY_USER_INFO, event.toString()));
        // Receivers run only when the main looper is idled, because LocalBroadcaster posts to it.
        idle();
    }

    /** An ad event of the test integration, as it broadcasts one. */
    public static JSONObject event(int adType) throws Exception {
        return new JSONObject().put(LocalEventConsts.EVENT_KEY_INTEGRATION, "test")
                .put(LocalEventConsts.EVENT_KEY_IV, "1.0")
                .put(LocalEventConsts.EVENT_KEY_AD_TYPE, adType)
                .put(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
    }

    /**
     * Reports a connectivity change and returns the SDK's verdict, connected or not, once the
     * delivery that a connection starts is done.
     */
    public static boolean connectivityChange() throws Exception {
        // The receivers run on the main looper, and this queue carries their verdict to the test's
        // thread.
        final BlockingQueue<Boolean> verdict = new LinkedBlockingQueue<Boolean>();
        Context app = RuntimeEnvironment.getApplication();
        DeviceInfo.registerEventReceiver(app, LocalEventConsts.EVENT_NETWORK_CONNECTED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject json, Object... objects) {
                verdict.add(true);
            }
        });
        DeviceInfo.registerEventReceiver(app, LocalEventConsts.EVENT_NETWORK_DISCONNECTED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject json, Object... objects) {
                verdict.add(false);
            }
        });
        // Sent as a system broadcast, so it reaches the receiver that initialize registered.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Up to 500 rounds of idle plus a 20 ms wait, about ten seconds, before giving up.
        for (int i = 0; i < 500; i++) {
            idle();
            Boolean connected = verdict.poll(20, TimeUnit.MILLISECONDS);
            // The receiver sets its flag just after it broadcasts the verdict.
            while (connected != null && NetworkChangeReceiver.isConnected() != connected) {
                Thread.sleep(5);
            }
            if (connected != null) {
                Field sender = AppContextHolder.class.getDeclaredField("sender");
                sender.setAccessible(true);
                ((ExecutorService) sender.get(AppContextHolder.getInstance())).submit(new Runnable() {
                    @Override
                    public void run() {
                    }
                }).get();
                return connected;
            }
        }
        throw new AssertionError("no connectivity verdict");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The store that holds the SDK's event queue. */
    public static KeyValueStore queue() {
        // Opens the same file as AppContextHolder, so this name must match its EVENTS_NAME.
        return new KeyValueStore(TracebackConfig.getInstance().getPath(), "traceback_events");
    }

    /** The events queued on the device, by key. */
    public static Map<String, String> queued() {
        // The pattern matches AppContextHolder's "event:" key prefix.
        return queue().getAll("event:*");
    }
}
