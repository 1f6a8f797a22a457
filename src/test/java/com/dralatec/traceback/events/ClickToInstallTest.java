/*
 * Tests how ad clicks on store links are kept and later reported as installs. A click whose click
 * URL names a package not installed is stored under "ad.clicked.package." plus the package name,
 * as JSON with an expiresAt. When the app goes to the background and back, the kept clicks are
 * checked against installed packages. An installed one is posted as "app_installed" with the time
 * from click to install and removed; an expired one is removed unsent. Packages are installed
 * through Robolectric's package manager shadow, and kept clicks are read and counted through
 * KeyValueStore.
 */
package com.dralatec.traceback.events;

import static com.dralatec.traceback.LocalEventConsts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.dralatec.traceback.TestSdk;
import com.dralatec.traceback.TestServer;
import com.dralatec.traceback.device.AppContextHolder;
import com.dralatec.traceback.device.KeyValueStore;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ClickToInstallTest {

    /**
     * Key prefix of kept clicks; with "*" appended it counts all of them.
     */
    private static final String KEPT = "ad.clicked.package.";

    private TestServer server;
    private ActivityController<Activity> controller;

    @Before
    public void setUp() throws Exception {
        TestSdk.reset();
        server = new TestServer();
        controller = TestSdk.start(server);
        assertTrue(TestSdk.connectivityChange());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Broadcasts a type 2 event whose click URL is a market link to the package and returns the
     * click payload the server got.
     */
    private JSONObject click(String action, String packageName) throws Exception {
        TestSdk.broadcast(action, TestSdk.event(2).put(EVENT_KEY_CLICK_URL, "market://details?id=" + packageName));
        return server.nextPayload();
    }

    /**
     * firstInstallTime is what timeAfterClick is measured against; the second test passes 0 as an
     * unknown install time.
     */
    private void install(String packageName, long firstInstallTime) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.firstInstallTime = firstInstallTime;
        shadowOf(controller.get().getPackageManager()).installPackage(info);
    }

    /**
     * Stopping and restarting the only activity is the background-and-foreground round trip on
     * which kept clicks are checked.
     */
    private void toBackgroundAndForeground() {
        controller.pause().stop();
        TestSdk.idle();
        controller.start().resume();
        TestSdk.idle();
    }

    /** When the kept click was stored: seven days before it expires. */
    private static long clickTime(String packageName) throws Exception {
        // The stored value is JSON; its expiresAt minus seven days gives the time the click was
        // stored.
        String kept = storage().getAll(KEPT + packageName).get(KEPT + packageName);
        return new JSONObject(kept).getLong("expiresAt") - TimeUnit.DAYS.toMillis(7);
    }

    private static KeyValueStore storage() {
        return AppContextHolder.getInstance().getStorage();
    }

    @Test
    public void keptClickIsSentAsInstallOnceTheAppShowsUpInstalled() throws Exception {
        long before = System.currentTimeMillis();
        click(EVENT_AD_CLICKED, "com.game.one");
        long clickTime = clickTime("com.game.one");
        assertTrue(clickTime >= before);

        // Before the package is installed, a round trip keeps the click.
        toBackgroundAndForeground();
        assertEquals(1, storage().count(KEPT + "*"));
        // Installed 60000 ms after the click, so timeAfterClick is 60000, the stored expiresAt is
        // not sent, and the kept click is removed.
        install("com.game.one", clickTime + 60000);
        toBackgroundAndForeground();

        JSONObject installed = server.nextPayload();
        assertEquals("app_installed", installed.getString("name"));
        assertEquals("com.game.one", installed.getString(EVENT_KEY_AD_PACKAGE));
        assertEquals(60000, installed.getLong("timeAfterClick"));
        assertFalse(installed.has("expiresAt"));
        assertEquals(0, storage().count(KEPT + "*"));
    }

    @Test
    public void browserAndExtraClicksAreKeptAndUnknownInstallTimeCountsToNow() throws Exception {
        click(EVENT_BROWSER_CLICKED, "com.game.two");
        click(EVENT_CLICK_EXTRA, "com.game.three");
        assertEquals(2, storage().count(KEPT + "*"));
        install("com.game.two", 0);
        long clickTime = clickTime("com.game.two");
        long before = System.currentTimeMillis();
        toBackgroundAndForeground();

        JSONObject installed = server.nextPayload();
        assertEquals("com.game.two", installed.getString(EVENT_KEY_AD_PACKAGE));
        // Without an install time the time runs to now, under a key of its own.
        long timeAfterClick = installed.getLong("timeAfterClick~");
        // The elapsed time lies between before - clickTime and the time after the round trip minus
        // clickTime.
        assertTrue(timeAfterClick >= before - clickTime);
        assertTrue(timeAfterClick <= System.currentTimeMillis() - clickTime);
        // The click for the package still not installed stays kept.
        assertEquals(1, storage().count(KEPT + "com.game.three"));
    }

    @Test
    public void expiredClickIsDroppedAndALiveOneKept() throws Exception {
        click(EVENT_AD_CLICKED, "com.game.old");
        click(EVENT_AD_CLICKED, "com.game.live");
        JSONObject old = new JSONObject(storage().getAll(KEPT + "com.game.old").get(KEPT + "com.game.old"));
        // Moves the stored expiresAt 1 ms into the past so the next round trip drops it.
        storage().put(KEPT + "com.game.old", old.put("expiresAt", System.currentTimeMillis() - 1).toString());

        toBackgroundAndForeground();

        assertEquals(0, storage().count(KEPT + "com.game.old"));
        assertEquals(1, storage().count(KEPT + "com.game.live"));
    }

    @Test
    public void clickOnAnInstalledAppIsMarkedInstalledAndNotKept() throws Exception {
        // A click on an app already installed is sent with installed set to true, and nothing is
        // kept.
        install("com.game.here", 1000);
        JSONObject clicked = click(EVENT_AD_CLICKED, "com.game.here");
        assertTrue(clicked.getBoolean("installed"));
        assertEquals(0, storage().count(KEPT + "*"));
    }
}
