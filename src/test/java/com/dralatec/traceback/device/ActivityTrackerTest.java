/*
 * Tests ActivityTracker through the local events it relays via DeviceInfo. Each activity lifecycle
 * callback reaches registered LocalEvent receivers with the activity's class name in the JSON. The
 * extra arguments carry the activity and, where Android passes one, its Bundle. The tests also
 * check that background and foreground events fire only when the app really leaves or returns, not
 * on a recreate or for an activity under the ignored name. They check too that the current
 * activity is the last one resumed. Each test resets the SDK and starts a server and a first
 * activity through TestSdk.start.
 */
package com.dralatec.traceback.device;

import static com.dralatec.traceback.LocalEventConsts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.TestSdk;
import com.dralatec.traceback.TestServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {

    /**
     * A second class, so its events can be told from the first activity's by class name.
     */
    public static class SecondActivity extends Activity {
    }

    /** The activity that the tracker leaves out of the foreground and background events. */
    public static class IgnoredActivity extends Activity {
        /**
         * Only the local class name differs; the rotation test shows an activity reporting this
         * name sets off no foreground or background event.
         */
        @Override
        public String getLocalClassName() {
            return "com.unity3d.player.UnityPlayerProxyActivity";
        }
    }

    private TestServer server;
    private ActivityController<Activity> first;
    /**
     * Each entry is {action, json, extra objects}, in the order heard.
     */
    private final List<Object[]> heard = new ArrayList<Object[]>();

    @Before
    public void setUp() throws Exception {
        TestSdk.reset();
        server = new TestServer();
        first = TestSdk.start(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * One receiver per action, each capturing its action so an entry shows which event it came
     * from.
     */
    private void listen(final String... actions) {
        for (final String action : actions) {
            DeviceInfo.registerEventReceiver(RuntimeEnvironment.getApplication(), action, new LocalEvent() {
                @Override
                public void onEvent(JSONObject json, Object... objects) {
                    heard.add(new Object[]{action, json, objects});
                }
            });
        }
    }

    @Test
    public void everyLifecycleEventIsRelayedWithItsActivityAndSavedState() throws Exception {
        listen(EVENT_ACTIVITY_CREATED, EVENT_ACTIVITY_STARTED, EVENT_ACTIVITY_RESUMED, EVENT_ACTIVITY_PAUSED,
                EVENT_ACTIVITY_STOPPED, EVENT_ACTIVITY_SAVE_INSTANCE_STATE, EVENT_ACTIVITY_DESTROYED);
        Bundle state = new Bundle();
        // Created with a known Bundle so the same instance can be checked at the receiver;
        // saveInstanceState gets a fresh one.
        ActivityController<SecondActivity> second = Robolectric.buildActivity(SecondActivity.class)
                .create(state).start().resume().pause().stop().saveInstanceState(new Bundle()).destroy();
        TestSdk.idle();

        String[] expected = {EVENT_ACTIVITY_CREATED, EVENT_ACTIVITY_STARTED, EVENT_ACTIVITY_RESUMED,
                EVENT_ACTIVITY_PAUSED, EVENT_ACTIVITY_STOPPED, EVENT_ACTIVITY_SAVE_INSTANCE_STATE,
                EVENT_ACTIVITY_DESTROYED};
        assertEquals(expected.length, heard.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], heard.get(i)[0]);
            assertEquals(SecondActivity.class.getName(), ((JSONObject) heard.get(i)[1]).getString(EVENT_KEY_ACTIVITY));
            Object[] objects = (Object[]) heard.get(i)[2];
            assertSame(second.get(), objects[0]);
            // Only onCreate (index 0) and onSaveInstanceState (index 5) pass a Bundle, so those
            // carry two objects and the rest one.
            assertEquals(i == 0 || i == 5 ? 2 : 1, objects.length);
        }
        assertSame(state, ((Object[]) heard.get(0)[2])[1]);
    }

    @Test
    public void foregroundAndBackgroundAreToldApartFromARotation() throws Exception {
        listen(EVENT_APP_TO_FOREGROUND, EVENT_APP_TO_BACKGROUND);
        assertTrue(TestSdk.connectivityChange());
        // With the server answering 500, the ad_displayed post fails and the event stays queued,
        // to be sent again later.
        server.status = 500;
        TestSdk.broadcast(EVENT_AD_DISPLAYED, TestSdk.event(1));
        server.next();

        // Neither a recreate nor the ignored activity's full run counts as leaving the foreground,
        // so nothing is heard.
        first.recreate();
        Robolectric.buildActivity(IgnoredActivity.class).setup().pause().stop();
        TestSdk.idle();
        assertEquals(0, heard.size());

        server.status = 200;
        // Stopping the only tracked activity sends the app to the background; the server now
        // answers 200, so the queued event goes through.
        first.pause().stop();
        TestSdk.idle();
        assertEquals(EVENT_APP_TO_BACKGROUND, heard.get(0)[0]);
        assertFalse(ActivityTracker.getInstance(null, null).isInForeground());
        // Going to the background delivers the queue.
        assertEquals("ad_displayed", server.nextPayload().getString("name"));

        // Restarting it brings the app back, giving a second event, the foreground one.
        first.start();
        TestSdk.idle();
        assertEquals(2, heard.size());
        assertEquals(EVENT_APP_TO_FOREGROUND, heard.get(1)[0]);
        assertTrue(ActivityTracker.getInstance(null, null).isInForeground());
    }

    @Test
    public void currentActivityIsTheLastResumed() throws Exception {
        // Null arguments still give the tracker that has followed activities since start, as the
        // first assertion shows.
        ActivityTracker tracker = ActivityTracker.getInstance(null, null);
        assertSame(first.get(), tracker.getCurrentActivity());
        assertEquals(Activity.class.getName(), tracker.getCurrentActivityName());

        ActivityController<SecondActivity> second = Robolectric.buildActivity(SecondActivity.class).setup();
        assertSame(second.get(), tracker.getCurrentActivity());
        assertEquals(SecondActivity.class.getName(), tracker.getCurrentActivityName());

        // With the second activity still started, stopping the first leaves the app in the
        // foreground; only stopping the second moves it to the background.
        first.pause().stop();
        assertTrue(tracker.isInForeground());
        second.pause().stop().destroy();
        assertFalse(tracker.isInForeground());
    }
}
