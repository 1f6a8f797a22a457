/*
 * Starts the SDK once per process from an activity and reports whether it has started. initialize
 * wires the shared state in order: the context and config first, since the stores and package
 * lookups need them, then activity tracking, the ad tracker with its listeners, attribution,
 * connectivity and two local receivers. A connect delivers queued events, and each foreground
 * refreshes the installed-apps list; the refresh also runs once at startup.
 */
package com.dralatec.traceback.integrations.chartboost;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.attribution.AttributionHelper;
import com.dralatec.traceback.device.ActivityTracker;
import com.dralatec.traceback.device.AppContextHolder;
import com.dralatec.traceback.device.DeviceInfo;
import com.dralatec.traceback.device.TracebackConfig;
import com.dralatec.traceback.events.AdEventTracker;
import com.dralatec.traceback.net.NetworkChangeReceiver;

import org.json.JSONObject;

/**
 * The setup that every Traceback integration shares: it starts the SDK.
 */
public class TracebackIntegration {

    /**
     * Non-null only after initialize, so it doubles as the started flag.
     */
    private static AdEventTracker adEventTracker;

    /**
     * Answers whether Traceback is started.
     */
    public boolean setTracebackDelegate(boolean testMode) {
        // True only once initialize has created the tracker.
        return getAdEventTracker() != null;
    }

    /** The one AdEventTracker, for the app's AdListener; null before initialize. */
    public static synchronized AdEventTracker getAdEventTracker() {
        return adEventTracker;
    }

    /**
     * Starts the SDK once per process from the app's activity; later calls do nothing. The
     * options may name the server under TracebackConfig.OPTION_SERVER_URL.
     */
    public static synchronized void initialize(Activity activity, JSONObject options) {
        // Later calls return here, so no receiver is registered twice.
        if (adEventTracker != null) {
            return;
        }
        final Context context = activity.getApplicationContext();
        AppContextHolder.getInstance().setContext(context);
        // Must run before any store is used, because the stores are built at this path.
        TracebackConfig.getInstance().init(context, options);
        ActivityTracker.getInstance(activity.getApplication(), activity);
        adEventTracker = new AdEventTracker();
        adEventTracker.registerListeners(context);
        AttributionHelper.startAttributionTracking(context);
        context.registerReceiver(new NetworkChangeReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        DeviceInfo.registerEventReceiver(context, LocalEventConsts.EVENT_NETWORK_CONNECTED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject json, Object... objects) {
                AppContextHolder.getInstance().deliver();
            }
        });
        LocalEvent flushInstalledApps = new LocalEvent() {
            @Override
            public void onEvent(JSONObject json, Object... objects) {
                AdEventTracker.flushInstalledApps(context.getPackageManager().getInstalledApplications(0));
            }
        };
        DeviceInfo.registerEventReceiver(context, LocalEventConsts.EVENT_APP_TO_FOREGROUND, flushInstalledApps);
        // Runs the refresh now with null JSON, without waiting for the first foreground; the
        // listener reads neither argument.
        flushInstalledApps.onEvent(null);
    }
}
