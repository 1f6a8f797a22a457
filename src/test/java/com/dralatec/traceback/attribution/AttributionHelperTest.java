/*
 * Tests how AttributionHelper gets install attribution from AppsFlyer. In one path, the app's
 * registered conversion listener is replaced by one that still passes data on to the app, while an
 * "af" event is posted to TestServer and stored. In the other, with no callback, it polls what
 * AppsFlyer keeps in the "appsflyer-data" shared preferences, using timed tasks on the main
 * looper. Robolectric's clock is advanced with idleFor, so retries run without real waiting. Retry
 * counts come from AttributionHelper's private static retryCount by reflection.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.TestSdk;
import com.dralatec.traceback.TestServer;
import com.dralatec.traceback.device.AppContextHolder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttributionHelperTest {

    /**
     * The Robolectric application is used both to register the app's listener and to reach
     * AppsFlyer's shared preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        TestSdk.reset();
        // Each test gets a new server on a free loopback port, stopped again in tearDown.
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Takes the first field of AppsFlyerLib's instance typed as a conversion listener and reads it
     * with get(null), which needs the field to be static; after start it holds the listener
     * AppsFlyer will call.
     */
    private static AppsFlyerConversionListener appsFlyersListener() throws Exception {
        Field field = IntegrationUtils.getFirstFieldOfType(AppsFlyerLib.getInstance(), AppsFlyerConversionListener.class);
        field.setAccessible(true);
        return (AppsFlyerConversionListener) field.get(null);
    }

    /**
     * Reads the private static retryCount by name, so renaming that field makes these tests fail
     * with NoSuchFieldException.
     */
    private static int retries() throws Exception {
        Field field = AttributionHelper.class.getDeclaredField("retryCount");
        field.setAccessible(true);
        return field.getInt(null);
    }

    private static void afterSeconds(int seconds) {
        // Runs every main-looper task due within the given seconds by moving Robolectric's clock,
        // not by sleeping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** What AppsFlyer keeps on the device once its server has answered. */
    private void appsFlyerKeeps(JSONObject conversionData) {
        // commit writes synchronously, so the next poll sees the value.
        context.getSharedPreferences("appsflyer-data", 0).edit()
                .putString("attributionId", conversionData.toString()).commit();
    }

    @Test
    public void appsFlyersListenerIsWrappedOnceAndTheAppsOwnStillHearsTheData() throws Exception {
        final List<Map<String, String>> appHeard = new ArrayList<Map<String, String>>();
        AppsFlyerLib.getInstance().registerConversionListener(context, new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> map) {
                appHeard.add(map);
            }

            @Override
            public void onInstallConversionFailure(String message) { }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) { }

            @Override
            public void onAttributionFailure(String message) { }
        });
        TestSdk.start(server);
        assertTrue(TestSdk.connectivityChange());
        // The listener read after start is the SDK's one; calling startAttributionTracking again
        // must leave that same object in place rather than wrap it a second time.
        AppsFlyerConversionListener wrapper = appsFlyersListener();
        AttributionHelper.startAttributionTracking(context);
        TestSdk.idle();
        assertSame(wrapper, appsFlyersListener());

        Map<String, String> data = new HashMap<String, String>();
        data.put("af_status", "Non-organic");
        data.put("media_source", "network");
        // The data arrives twice: the app hears both, but only one "af" event is posted and
        // stored, as the count of 1 and the empty queue below show.
        wrapper.onInstallConversionDataLoaded(data);
        wrapper.onInstallConversionDataLoaded(data);
        assertEquals(2, appHeard.size());

        JSONObject sent = server.nextPayload();
        assertEquals("af", sent.getString("name"));
        assertEquals("network", sent.getString("media_source"));
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(context), sent.getString("afu"));
        assertEquals(1, AppContextHolder.getInstance().getStorage().count("af"));
        // Once data has arrived, ten more seconds of looper time add no retry.
        afterSeconds(10);
        assertEquals(0, retries());
        // A real sleep gives any late HTTP post time to reach the server's queue before checking
        // it is empty.
        Thread.sleep(200);
        assertEquals(0, server.posts.size());
    }

    @Test
    public void pollsWhatAppsFlyerKeepsEveryFiveSecondsUntilItHoldsAStatus() throws Exception {
        TestSdk.start(server);
        assertTrue(TestSdk.connectivityChange());
        // With nothing kept yet, ten seconds of polling make two retries.
        afterSeconds(10);
        assertEquals(2, retries());
        // Kept data without af_status is not enough: the next poll counts as a retry and nothing
        // is stored as "af".
        appsFlyerKeeps(new JSONObject().put("media_source", "network"));
        afterSeconds(5);
        assertEquals(3, retries());
        assertEquals(0, AppContextHolder.getInstance().getStorage().count("af"));

        // With af_status present, that poll sends the data and is the fourth retry; sixty more
        // seconds add none, so polling has stopped.
        appsFlyerKeeps(new JSONObject().put("af_status", "Organic").put("media_source", "organic"));
        afterSeconds(5);
        assertEquals("organic", server.nextPayload().getString("media_source"));
        afterSeconds(60);
        assertEquals(4, retries());
    }

    @Test
    public void pollingStopsAtItsCap() throws Exception {
        TestSdk.start(server);
        // 300 seconds would allow 60 polls at five seconds apart, but the count stops at 20.
        afterSeconds(300);
        assertEquals(20, retries());
    }
}
