/*
 * Exercises the queue that keeps ad-display events in a key-value store and posts them to the test
 * server. The tests cover survival across a simulated restart, delivery order, an unparseable
 * entry left in place, and removal only after a 200 answer. They also cover storage built before
 * the app context exists, a no-connectivity broadcast, and close-together delivery starts that
 * must not post twice. Delivery runs off the test thread, so the tests poll the queue size instead
 * of asserting at once.
 */
package com.dralatec.traceback.net;

import static com.dralatec.traceback.LocalEventConsts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.dralatec.traceback.TestSdk;
import com.dralatec.traceback.TestServer;
import com.dralatec.traceback.device.AppContextHolder;
import com.dralatec.traceback.device.KeyValueStore;
import com.dralatec.traceback.events.JsonRecord;
import com.dralatec.traceback.storage.EventStorage;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventDeliveryTest {

    private TestServer server;

    @Before
    public void setUp() throws Exception {
        TestSdk.reset();
        server = new TestServer();
        TestSdk.start(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Tags each event with n so that payloads arriving at the server can be matched to the order
     * they were sent in.
     */
    private static void display(int n) throws Exception {
        TestSdk.broadcast(EVENT_AD_DISPLAYED, TestSdk.event(1).put("n", n));
    }

    /**
     * Polls up to 250 times at 20 ms each, about 5 seconds, then asserts the exact count, so a
     * queue that never settles fails instead of hanging.
     */
    private static void awaitQueued(int count) throws InterruptedException {
        for (int i = 0; i < 250 && TestSdk.queued().size() != count; i++) {
            Thread.sleep(20);
        }
        assertEquals(count, TestSdk.queued().size());
    }

    @Test
    public void queuedEventsOutlastTheProcessAndComeOutInOrderPastABadEntry() throws Exception {
        for (int n = 1; n <= 3; n++) {
            display(n);
        }
        // This key shares the "event:" prefix used for queued events, but its value cannot be
        // parsed as JSON.
        TestSdk.queue().put("event:bad", "{not json");
        // A count of 4 is the three events plus the bad entry, so nothing has been posted yet.
        awaitQueued(4);

        // A new process finds the queue on the same files.
        TestSdk.reset();
        TestSdk.start(server);
        assertTrue(TestSdk.connectivityChange());
        // The events arrive in insertion order, 1 then 2 then 3.
        for (int n = 1; n <= 3; n++) {
            assertEquals(n, server.nextPayload().getInt("n"));
        }
        // Only the bad entry remains: it neither blocked the entries around it nor was deleted.
        awaitQueued(1);
        assertTrue(TestSdk.queued().containsKey("event:bad"));
    }

    @Test
    public void eventIsRemovedOnlyOnceTheServerAnswers200() throws Exception {
        assertTrue(TestSdk.connectivityChange());
        // With a 500 answer, the event is posted but stays queued.
        server.status = 500;
        display(1);
        assertEquals(1, server.nextPayload().getInt("n"));
        awaitQueued(1);

        server.status = 200;
        display(2);
        // Once the server answers 200, the event that failed earlier is posted again, ahead of the
        // new one.
        assertEquals(1, server.nextPayload().getInt("n"));
        assertEquals(2, server.nextPayload().getInt("n"));
        awaitQueued(0);
    }

    @Test
    public void storageMadeBeforeTheAppContextKeepsEventsAddedAfter() throws Exception {
        KeyValueStore queue = TestSdk.queue();
        // Clearing the holder's singleton by reflection means the storage is built while no app
        // context is set.
        TestSdk.set(AppContextHolder.class, "instance", null);
        EventStorage storage = new EventStorage("test", "event:", queue);
        AppContextHolder.getInstance().setContext(RuntimeEnvironment.getApplication());
        JSONObject payload = TestSdk.event(1).put("name", "ad_displayed").put("ts", 1L).put("en", 0);
        storage.addEvent(new JsonRecord(EventStorage.wrapWithId(payload), false));
        // One entry in the store passed at construction shows it is still the one written to after
        // the context arrives.
        assertEquals(1, TestSdk.queued().size());
    }

    @Test
    public void noConnectivityBroadcastMarksTheNetworkDownAtOnce() throws Exception {
        // Forcing the flag to true makes the broadcast responsible for turning it off.
        TestSdk.set(NetworkChangeReceiver.class, "connected", true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // Idling lets the receiver handle the broadcast before its flag is read.
        TestSdk.idle();
        assertFalse(NetworkChangeReceiver.isConnected());
        display(1);
        awaitQueued(1);
        assertNull(server.posts.poll());
    }

    @Test
    public void serverDownOrAnsweringOtherThan200KeepsTheQueueThenEachEventArrivesOnce() throws Exception {
        // A 503 answer and a stopped server both make connectivityChange report false.
        server.status = 503;
        assertFalse(TestSdk.connectivityChange());
        // The port is kept so the new server listens on the same address the SDK posts to.
        int port = server.server.getAddress().getPort();
        server.stop();
        assertFalse(TestSdk.connectivityChange());
        for (int n = 1; n <= 5; n++) {
            display(n);
        }
        awaitQueued(5);

        server = new TestServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        // Deliveries started close together never overlap: no event is posted twice.
        assertTrue(TestSdk.connectivityChange());
        assertTrue(TestSdk.connectivityChange());
        display(6);
        Set<String> ids = new HashSet<String>();
        for (int n = 1; n <= 6; n++) {
            // HashSet.add returns false on a repeat, so any uuid posted twice fails here.
            assertTrue(ids.add(server.next().getString("uuid")));
        }
        awaitQueued(0);
        // After the queue drains, a short wait checks that no late duplicate post follows.
        Thread.sleep(200);
        assertNull(server.posts.poll());
    }
}
