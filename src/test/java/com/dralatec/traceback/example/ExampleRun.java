/*
 * Drives ExampleActivity end to end. After a connectivity broadcast, three interstitial events
 * share one hash and are sent through LocalBroadcaster, each followed by a looper run and a short
 * sleep. Then the SDK's event store is polled until no "event:*" keys remain; after 300 rounds the
 * test fails, naming the configured server URL.
 */
package com.dralatec.traceback.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.device.KeyValueStore;
import com.dralatec.traceback.device.LocalBroadcaster;
import com.dralatec.traceback.device.TracebackConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs ExampleActivity under Robolectric, the SDK's host here, and plays the host's and the ad
 * network's part: the network comes up, and an interstitial is displayed, clicked and closed.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Sends the system connectivity broadcast, which plays the network coming up.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        String[] actions = {LocalEventConsts.EVENT_AD_DISPLAYED, LocalEventConsts.EVENT_AD_CLICKED,
                LocalEventConsts.EVENT_AD_CLOSED};
        for (String action : actions) {
            JSONObject event = new JSONObject()
                    .put(LocalEventConsts.EVENT_KEY_INTEGRATION, "chartboost")
                    .put(LocalEventConsts.EVENT_KEY_IV, "1.3.0")
                    .put(LocalEventConsts.EVENT_KEY_AD_TYPE, 2)
                    .put(LocalEventConsts.EVENT_KEY_AD_HASH, "interstitial-1")
                    .put(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis())
                    .put(LocalEventConsts.EVENT_KEY_CLICK_URL, "market://details?id=com.example.game");
            // Each event goes as JSON text in the user-info extra.
            LocalBroadcaster.getInstance(activity).sendBroadcast(
                    new Intent(action).putExtra(LocalEventConsts.EVENT_KEY_USER_INFO, event.toString()));
            // Runs pending main-looper work, then sleeps 100 ms of real time so work off that
            // thread can go on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        // Waits until the SDK's queue is delivered.
        KeyValueStore queue = new KeyValueStore(TracebackConfig.getInstance().getPath(), "traceback_events");
        for (int i = 0; queue.count("event:*") > 0; i++) {
            // 300 rounds of about 100 ms give delivery roughly 30 seconds.
            if (i == 300) {
                throw new AssertionError("Not delivered: is the stand-in server running at "
                        + TracebackConfig.getInstance().getServerUrl() + "?");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("Delivered to " + TracebackConfig.getInstance().getServerUrl());
    }
}
