/*
 * Checks that the Chartboost integration can set its delegate only after the SDK has started, and
 * that a locally broadcast ad-display event reaches the test server exactly once. The posted data
 * must carry the name, placement, ad type and integration tag, with the signature beside it. Each
 * test starts from a reset SDK and a fresh server, which is stopped afterwards.
 */
package com.dralatec.traceback.integrations.chartboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.TestSdk;
import com.dralatec.traceback.TestServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TracebackChartboostTest {

    private TestServer server;

    @Before
    public void setUp() throws Exception {
        TestSdk.reset();
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startedSdkPostsABroadcastDisplay() throws Exception {
        TracebackChartboost integration = new TracebackChartboost();
        // Before any start, setTracebackDelegate has to return false.
        assertFalse(integration.setTracebackDelegate(false));
        TestSdk.start(server);
        // A second start, as on an activity re-creation, registers nothing twice.
        TestSdk.start(server);
        assertTrue(integration.setTracebackDelegate(false));
        // The rest of the test relies on connectivityChange reporting true.
        assertTrue(TestSdk.connectivityChange());

        TestSdk.broadcast(LocalEventConsts.EVENT_AD_DISPLAYED, TestSdk.event(2).put("placement", "home"));

        JSONObject posted = server.next();
        JSONObject payload = posted.getJSONObject("postData");
        assertEquals("ad_displayed", payload.getString("name"));
        assertEquals("home", payload.getString("placement"));
        // The value 2 is the ad type passed to TestSdk.event(2).
        assertEquals(2, payload.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
        assertEquals("test", payload.getJSONObject("extra").getString(LocalEventConsts.EVENT_KEY_INTEGRATION));
        // The "hs" field sits on the outer posted object, not inside postData.
        assertTrue(posted.has("hs"));
        // Waiting and then idling the SDK gives a duplicate post time to arrive before the queue
        // is checked for emptiness.
        Thread.sleep(300);
        TestSdk.idle();
        assertTrue("posted once", server.posts.isEmpty());
    }
}
