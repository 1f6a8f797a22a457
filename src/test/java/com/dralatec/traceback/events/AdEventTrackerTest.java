/*
 * Tests the ad event tracker end to end: ad events are broadcast locally as JSON through
 * TestSdk.broadcast and read back from TestServer as posted payloads, in the order they were sent.
 * The checks cover the name each action is posted under and the integration fields moved into
 * "extra". They also cover time since display on fullscreen clicks and closes, and click and
 * video-start counters per ad hash. Further checks are the dropping of repeated fullscreen
 * displays, displays made up in safe mode, advertiser ids taken from URLs, the app's AdListener
 * and the short delay of impression extras. setUp starts the SDK on a fresh server and reports
 * connectivity before each test.
 */
package com.dralatec.traceback.events;

import static com.dralatec.traceback.LocalEventConsts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.TestSdk;
import com.dralatec.traceback.TestServer;
import com.dralatec.traceback.integrations.chartboost.TracebackIntegration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdEventTrackerTest {

    /**
     * Ad type codes as put under EVENT_KEY_AD_TYPE; the AdListener test shows 2 coming back as
     * INTERSTITIAL.
     */
    private static final int BANNER = 1;
    private static final int INTERSTITIAL = 2;
    private static final int NATIVE = 4;

    private TestServer server;

    @Before
    public void setUp() throws Exception {
        TestSdk.reset();
        server = new TestServer();
        TestSdk.start(server);
        assertTrue(TestSdk.connectivityChange());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The hash is what the tracker keeps per-ad state under (display time, click and view counts),
     * as the tests below show.
     */
    private static JSONObject ad(int adType, String hash) throws Exception {
        return TestSdk.event(adType).put(EVENT_KEY_AD_HASH, hash);
    }

    /**
     * An explicit timestamp makes time since display exact: a display at 10000 and a click at
     * 11500 give 1500.
     */
    private static JSONObject at(JSONObject event, long timestamp) throws Exception {
        return event.put(EVENT_KEY_TIMESTAMP, timestamp);
    }

    /**
     * Fails if the next payload has another name, so callers must read payloads in the order they
     * were sent.
     */
    private JSONObject next(String name) throws Exception {
        JSONObject payload = server.nextPayload();
        assertEquals(name, payload.getString("name"));
        return payload;
    }

    @Test
    public void everyBroadcastKindIsSentWithItsFieldsAndIntegration() throws Exception {
        // Each pair is a broadcast action and the name it is posted under; null means nothing is
        // posted, so no payload is read for the display timer start.
        String[][] kinds = {{EVENT_START_DISPLAY_TIMER, null}, {EVENT_AD_DISPLAYED, "ad_displayed"},
                {EVENT_AD_DISPLAYED_CANCEL, "ad_displayed_cancel"}, {EVENT_IMP_EXTRA, "imp_extra"},
                {EVENT_AD_CREDITED, "ad_credited"}, {EVENT_AD_REWARDED, "ad_rewarded"},
                {EVENT_AD_CLICKED, "ad_clicked"}, {EVENT_I_CLICKED, "i_clicked"},
                {EVENT_CLICK_EXTRA, "click_extra"}, {EVENT_AD_CLOSED, "ad_closed"},
                {EVENT_VIDEO_STARTED, "video_started"}, {EVENT_VIDEO_SKIPPED, "video_skipped"},
                {EVENT_VIDEO_COMPLETED, "video_completed"}, {EVENT_BROWSER_DISPLAYED, "iab_displayed"},
                {EVENT_BROWSER_CLICKED, "iab_clicked"}, {EVENT_BROWSER_CLOSED, "iab_closed"}};
        for (String[] kind : kinds) {
            TestSdk.broadcast(kind[0], ad(INTERSTITIAL, "h").put("kind", kind[0]));
            // Lets 5 ms pass for events such as imp_extra that go out only after that delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            if (kind[1] != null) {
                JSONObject payload = next(kind[1]);
                assertEquals(kind[0], payload.getString("kind"));
                assertEquals(INTERSTITIAL, payload.getInt(EVENT_KEY_AD_TYPE));
                // The integration name and version from TestSdk.event arrive inside "extra", and
                // neither the top-level integration key nor the ad hash is sent.
                assertEquals("test", payload.getJSONObject("extra").getString(EVENT_KEY_INTEGRATION));
                assertEquals("1.0", payload.getJSONObject("extra").getString(EVENT_KEY_IV));
                assertFalse(payload.has(EVENT_KEY_INTEGRATION) || payload.has(EVENT_KEY_AD_HASH));
            }
        }
    }

    @Test
    public void fullscreenClicksAndClosesCarryTimeSinceDisplayBannerAndNativeClicksDoNot() throws Exception {
        TestSdk.broadcast(EVENT_AD_DISPLAYED, at(ad(INTERSTITIAL, "i"), 10000));
        next("ad_displayed");
        // Only the interstitial's clicks carry time since display, 11500 - 10000 = 1500; banner
        // and native clicks leave the field out.
        for (String click : new String[]{EVENT_AD_CLICKED, EVENT_I_CLICKED, EVENT_CLICK_EXTRA}) {
            TestSdk.broadcast(click, at(ad(INTERSTITIAL, "i"), 11500));
            assertEquals(1500, server.nextPayload().getLong(EVENT_KEY_TIME_DISPLAYED));
            TestSdk.broadcast(click, at(ad(BANNER, "b"), 11500));
            assertFalse(server.nextPayload().has(EVENT_KEY_TIME_DISPLAYED));
            TestSdk.broadcast(click, at(ad(NATIVE, "n"), 11500));
            assertFalse(server.nextPayload().has(EVENT_KEY_TIME_DISPLAYED));
        }
        // A close at 13000 gives 3000, measured from the display at 10000; the clicks in between
        // do not move it.
        TestSdk.broadcast(EVENT_AD_CLOSED, at(ad(INTERSTITIAL, "i"), 13000));
        assertEquals(3000, next("ad_closed").getLong(EVENT_KEY_TIME_DISPLAYED));
    }

    @Test
    public void secondClickCarriesItsCountAndANewDisplayResetsIt() throws Exception {
        // Everything is broadcast first and read afterwards; payloads wait on the server in send
        // order.
        TestSdk.broadcast(EVENT_AD_DISPLAYED, ad(INTERSTITIAL, "i"));
        TestSdk.broadcast(EVENT_AD_CLICKED, ad(INTERSTITIAL, "i"));
        TestSdk.broadcast(EVENT_AD_CLICKED, ad(INTERSTITIAL, "i"));
        TestSdk.broadcast(EVENT_AD_CLOSED, ad(INTERSTITIAL, "i"));
        TestSdk.broadcast(EVENT_AD_DISPLAYED, ad(INTERSTITIAL, "i"));
        TestSdk.broadcast(EVENT_AD_CLICKED, ad(INTERSTITIAL, "i"));
        next("ad_displayed");
        // The first click has no clickNum and the second has 2; after a close and a new display
        // the count starts over.
        assertFalse(next("ad_clicked").has("clickNum"));
        assertEquals(2, next("ad_clicked").getInt("clickNum"));
        next("ad_closed");
        next("ad_displayed");
        assertFalse(next("ad_clicked").has("clickNum"));
    }

    @Test
    public void repeatedFullscreenDisplayIsDroppedUnlessForcedABannersIsSent() throws Exception {
        // n marks each broadcast: of three interstitial displays under one hash only the first and
        // the forced third are sent, while both banner displays are, so n reads 1, 3, 4, 5; the
        // force flag itself is not sent.
        TestSdk.broadcast(EVENT_AD_DISPLAYED, ad(INTERSTITIAL, "i").put("n", 1));
        TestSdk.broadcast(EVENT_AD_DISPLAYED, ad(INTERSTITIAL, "i").put("n", 2));
        TestSdk.broadcast(EVENT_AD_DISPLAYED, ad(INTERSTITIAL, "i").put("n", 3).put(EVENT_KEY_FORCE_SEND_EVENT, true));
        TestSdk.broadcast(EVENT_AD_DISPLAYED, ad(BANNER, "b").put("n", 4));
        TestSdk.broadcast(EVENT_AD_DISPLAYED, ad(BANNER, "b").put("n", 5));
        for (int n : new int[]{1, 3, 4, 5}) {
            JSONObject payload = next("ad_displayed");
            assertEquals(n, payload.getInt("n"));
            assertFalse(payload.has(EVENT_KEY_FORCE_SEND_EVENT));
        }
    }

    @Test
    public void safeModeClickOrCloseWithoutDisplaySendsTheDisplayFirstUnderTheAdsHash() throws Exception {
        // A safe-mode click with no display before it first posts a display under hash "i"; the
        // second click finds that display and adds no other, and the flag is not sent.
        TestSdk.broadcast(EVENT_AD_CLICKED, ad(INTERSTITIAL, "i").put(EVENT_KEY_USE_SAFE_MODE, true));
        TestSdk.broadcast(EVENT_AD_CLICKED, ad(INTERSTITIAL, "i").put(EVENT_KEY_USE_SAFE_MODE, true));
        next("ad_displayed");
        next("ad_clicked");
        assertFalse(next("ad_clicked").has(EVENT_KEY_USE_SAFE_MODE));

        // A safe-mode close with no display before it likewise posts a display under "v" and then
        // the close.
        TestSdk.broadcast(EVENT_AD_CLOSED, ad(INTERSTITIAL, "v").put(EVENT_KEY_USE_SAFE_MODE, true));
        next("ad_displayed");
        next("ad_closed");
        // The made-up display was kept under "v" and closed with it: a hash-less display is new.
        TestSdk.broadcast(EVENT_AD_DISPLAYED, TestSdk.event(INTERSTITIAL).put("n", 1));
        assertEquals(1, next("ad_displayed").getInt("n"));
    }

    @Test
    public void videoReplaysCarryTheirStartCountAndASkipIsNoStart() throws Exception {
        // viewNum counts starts per hash: the first start and the skip carry none, and the second
        // start and the completion after it carry 2.
        TestSdk.broadcast(EVENT_AD_DISPLAYED, ad(INTERSTITIAL, "v"));
        TestSdk.broadcast(EVENT_VIDEO_STARTED, ad(INTERSTITIAL, "v"));
        TestSdk.broadcast(EVENT_VIDEO_SKIPPED, ad(INTERSTITIAL, "v"));
        TestSdk.broadcast(EVENT_VIDEO_STARTED, ad(INTERSTITIAL, "v"));
        TestSdk.broadcast(EVENT_VIDEO_COMPLETED, ad(INTERSTITIAL, "v"));
        next("ad_displayed");
        assertFalse(next("video_started").has("viewNum"));
        assertFalse(next("video_skipped").has("viewNum"));
        assertEquals(2, next("video_started").getInt("viewNum"));
        assertEquals(2, next("video_completed").getInt("viewNum"));
    }

    @Test
    public void missingAdvertiserIdIsTakenFromTheFinalOrDestinationUrl() throws Exception {
        // Columns are final URL, destination URL, expected advertiser id and id type: an id in the
        // final URL wins; with an empty final URL, an asin parameter gives type 2, a market id
        // type 1, and any other URL its host with type 3.
        String[][] cases = {
                {"https://play.google.com/store/apps/details?id=com.game.one", "amzn://apps/android?asin=B00AAA", "com.game.one", "1"},
                {"", "amzn://apps/android?asin=B00AAA", "B00AAA", "2"},
                {"", "https://www.amazon.com/gp/mas/dl/android?asin=B00BBB", "B00BBB", "2"},
                {"", "market://details?id=com.game.two", "com.game.two", "1"},
                {"", "https://shop.example.com/buy?id=1", "shop.example.com", "3"}};
        for (String[] c : cases) {
            TestSdk.broadcast(EVENT_AD_CLOSED, ad(INTERSTITIAL, "i")
                    .put(EVENT_KEY_FINAL_URL, c[0]).put(EVENT_KEY_DESTINATION_URL, c[1]));
            JSONObject payload = next("ad_closed");
            assertEquals(c[2], payload.getString(EVENT_KEY_ADVERTISER_ID));
            assertEquals(Integer.parseInt(c[3]), payload.getInt(EVENT_KEY_ADVERTISER_ID_TYPE));
        }
        // An advertiser id already in the event is kept even when the final URL would give
        // another.
        TestSdk.broadcast(EVENT_AD_CLOSED, ad(INTERSTITIAL, "i").put(EVENT_KEY_ADVERTISER_ID, "given")
                .put(EVENT_KEY_FINAL_URL, "market://details?id=com.game.two"));
        assertEquals("given", next("ad_closed").getString(EVENT_KEY_ADVERTISER_ID));
    }

    @Test
    public void theAppsAdListenerHearsEachDisplayAndClose() throws Exception {
        final List<String> heard = new ArrayList<String>();
        // heard is checked without reading the server, so both calls have been made by the time
        // the broadcasts return.
        TracebackIntegration.getAdEventTracker().setAdListener(new AdListener() {
            @Override
            public void adDisplayed(String integration, Advertising.AdType adType) {
                heard.add("displayed " + integration + " " + adType);
            }

            @Override
            public void adClosed(String integration, Advertising.AdType adType) {
                heard.add("closed " + integration + " " + adType);
            }
        });
        TestSdk.broadcast(EVENT_AD_DISPLAYED, ad(INTERSTITIAL, "i"));
        TestSdk.broadcast(EVENT_AD_CLOSED, ad(INTERSTITIAL, "i"));
        // The type arrives as the Advertising.AdType enum, code 2 mapping to INTERSTITIAL.
        assertEquals("[displayed test INTERSTITIAL, closed test INTERSTITIAL]", heard.toString());
    }

    @Test
    public void impressionExtraGoesOutAFewMillisecondsAfterItsEvent() throws Exception {
        // imp_extra is held for 5 ms, so the display, though broadcast after it, is posted first,
        // and imp_extra's timestamp reads now + 5.
        long now = System.currentTimeMillis();
        TestSdk.broadcast(EVENT_IMP_EXTRA, at(ad(INTERSTITIAL, "i"), now));
        TestSdk.broadcast(EVENT_AD_DISPLAYED, at(ad(INTERSTITIAL, "i"), now));
        next("ad_displayed");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        assertEquals(now + 5, next("imp_extra").getLong(EVENT_KEY_TIMESTAMP));
    }
}
