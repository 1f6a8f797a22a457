/*
 * Records ad lifecycle callbacks (display, click, close, reward, video and browser steps), adds
 * derived fields to each event and forwards it as a named event through AppContextHolder.send via
 * the shared sendEvent helper. Instance handlers share per-tracker state: a set of displayed ad
 * hashes, per-hash click counts, a display start time and video start counters, so a fullscreen
 * display has to arrive before its clicks, videos and close for their time-displayed and count
 * values to be relative to it. Click events whose advertised package is not installed are saved in
 * device storage with a seven-day expiry. flushInstalledApps later sends the saved events whose
 * package now appears in the installed list, adding the delay from storing to install, and then
 * purges expired entries. registerListeners wires each handler to its local event constant, and
 * the event names, several payload keys and the log texts are rebuilt at run time by decodeString
 * from a byte table.
 */
package com.dralatec.traceback.events;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.text.TextUtils;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.device.AppContextHolder;
import com.dralatec.traceback.device.DeviceInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static members handle the storage-backed click events and stateless forwarding, while each
 * instance holds its own display, click and video state, so events are only correlated when they
 * are delivered to the same instance.
 */
public final class AdEventTracker {
    // Running differences from which decodeString rebuilds this class's strings.
    private static byte[] decodeTable;
    /**
     * Set to 7 by initDecodeTable and mixed by bitwise OR into several decodeString arguments, so
     * changing it changes which strings are produced.
     */
    private static int keyOffset;
    // How long a stored click event is kept before it expires.
    private static final long retentionMillis;
    static {
        // Must run before any decodeString call, since every method reads decodeTable and it stays
        // null until this runs.
        initDecodeTable();
        // Seven days is 604,800,000 ms; storeEvent adds this to the store time to get an expiry,
        // and flushInstalledApps subtracts it again to recover the store time.
        retentionMillis = TimeUnit.DAYS.toMillis(7L);
    }

    /**
     * Builds an interned string of 50 - lengthOffset bytes, where the first byte is seed + 32 and
     * each later byte is derived from the one before it and the next table entry.
     */
    private static String decodeString(final short start, final short seed, final int lengthOffset) {
        final byte[] table = decodeTable;
        // lengthOffset must stay below 50: at exactly 50 the write to index 0 fails on an empty
        // array, and above 50 the array size is negative.
        final int length = 50 - lengthOffset;
        final byte[] out = new byte[length];
        int value = seed + 32;
        int index = start + 4;
        int pos = 0;
        while (true) {
            final int next = pos + 1;
            // The int is narrowed to a byte, so running values outside -128 to 127 wrap around.
            out[pos] = (byte) value;
            if (next == length) {
                // The String(byte[], hibyte) constructor with a high byte of 0 turns each byte
                // into a char equal to the byte masked to the range 0 to 255.
                return new String(out, 0).intern();
            }
            // For a string of length n, n - 1 entries are read, from start + 4 through start + n +
            // 2, and all of them must lie inside the table.
            value = value - table[index] + 1;
            index++;
            pos = next;
        }
    }

    private static void initDecodeTable() {
        decodeTable = new byte[]{39, 68, -83, -105, 11, -3, -8, 4, 7, -7, 7, 2, 12, -3, 9, 37, -36, -13, 16, -12, 48, -40, 4,
                7, -7, -18, 9, 0, 4, -3, -8, -2, -3, 15, 2, -43, -5, 10, 9, -9, 72, -76, 85, -79, -1, 14, -10, 16, -16,
                14, 70, -68, -18, 5, 3, 18, 66, -72, -4, 9, -8, 80, -69, -8, -2, 83, -68, -16, 18, -8, -5, 59, 27, -66,
                -8, 4, 7, -7, 13, -5, -18, 5, 3, 18, -44, 1, 4, -2, 83, -66, -14, 14, 5, -18, 12, -4, 8, 72, -73, -8, 5,
                2, 79, -78, 14, -7, 6, 3, -16, 85, -69, -11, 4, 3, 78, -84, 3, 15, -12, 42, -36, 9, -8, 80, -82, 0, 3,
                10, -4, 8, -11, 58, 27, -16, 2, -44, 1, 4, -2, 83, -66, -14, 14, 5, -18, 12, -4, 8, 72, -73, -8, 5, 2,
                79, -78, 14, -7, 6, 3, -16, 85, -69, -11, 4, 3, 78, -84, 3, 15, -12, 42, -36, 9, -8, 80, -82, 0, 3, 10,
                -4, 8, 46, 27, 12, -3, 9, 37, -36, -13, 16, -12, 48, -40, 4, 7, -7, -16, -6, 8, -10, 2, -2, -1, -2, 6,
                -18, 14, -17, 23, -16, 15, 0, 2, -43, -5, 10, 9, -9, 72, -76, 85, -79, -1, 14, -10, 16, -16, 14, 70,
                -68, -18, 5, 3, 18, 66, -72, -4, 9, -8, 80, -69, -8, -2, 83, -68, -16, 18, -8, -5, 59, 27, -64, -2, 6,
                -3, -8, 4, 7, -7, 7, 2, 14, 6, 0, -9, 17, -3, -11, 3, -2, 5, 8, -14, 16, 2, -2, 6, -3, -8, -2, -3, 15,
                2, -2, 6, -3, -14, 14, 2, -4, -10, 16, 2, -4, -4, 0, 20, -10, 1, 8, 2, -14, 1, 18, -9, -4, -4, 0, 20,
                -10, 1, 8, 2, -44, 1, 4, -2, 83, -64, -2, 1, -4, -4, 8, 72, -79, 16, -1, -7, 11, -5, 3, 70, -77, 14,
                -11, 9, 70, -83, 6, 80, -73, -8, 5, 2, 53, 27, -2, 6, -4, -4, -9, 4, 5, 12, -23, 21, 2, -2, 55, -52, -8,
                4, 7, -7, 7, 2, 55, -65, 16, -1, -7, 11, -5, 3, 56, -8, 4, 7, -7, 30, -38, 9, -18, 9, 8, -8, 14, -13,
                51, -50, -44, 1, 4, -2, 83, -64, -2, 1, -4, -4, 8, 72, -83, 6, 80, -73, -8, 5, 2, 53, 27, 14, 5, -17,
                42, -38, 9, 14, 6, 0, -9, 17, -19, 9, 3, -6, 1, 12, 2, -8, 4, 7, -7, 13, -5, -18, 5, 3, 18, 14, 6, 0,
                -9, 17, -19, 0, 20, -16, -1, 16, 2, -2, 6, -4, -4, -9, 4, 5, 12, -23, 21, 2, 6, -3, 3, -12, 12, -1, -6,
                9, 0, 4, -4, -4, -9, 4, 5, 12, -23, 21, 2, -44, 1, 4, -2, 83, -64, -2, 1, -4, -4, 8, 72, -72, -4, -4, 0,
                20, -10, 1, 8, 2, 69, -69, -2, 5, -6, 9, 69, -83, 6, 80, -73, -8, 5, 2, 53, 27, -44, 1, 4, -2, 83, -64,
                -2, 1, -4, -4, 8, 72, -85, 14, 5, -17, 42, -38, 9, 78, -83, 6, 80, -73, -8, 5, 2, 53, 27, -2, 6, -3, -8,
                4, 7, -7, 7, 2, -44, 1, 4, -2, 83, -64, -2, 1, -4, -4, 8, 72, -79, 16, -1, -7, 11, -5, 3, 70, -77, 14,
                -11, 9, 70, -83, 6, 80, -73, -8, 5, 2, -43, -5, 10, 9, -9, 72, -76, 85, -79, -1, 14, -10, 16, -16, 14,
                70, -68, -16, 18, -8, -5, 85, -72, -4, 9, -8, 80, -69, -8, -2, 83, -68, -16, 18, -8, -5, 59, 27, 9, 0,
                4, -3, -8, 4, 7, -7, 7, 2, -43, -5, 10, 9, -9, 72, -76, 85, -79, -1, 14, -10, 16, -16, 14, 70, -68, -18,
                5, 3, 18, 66, -72, -4, 9, -8, 80, -69, -8, -2, 83, -68, -16, 18, -8, -5, 59, 27, -72, 11, -3, -8, 4, 7,
                -7, 7, 2, -44, 1, 4, -2, 83, -64, -2, 1, -4, -4, 8, 72, -68, -18, 9, 8, -8, 14, -13, 51, -50, 85, -83,
                6, 80, -66, -8, 4, 7, -7, 76, -73, -8, 5, 2, 53, 27};
        keyOffset = 7;
    }

    /**
     * Saved click events are stored under prefixWithKey(packageName), so the same wrapping is
     * needed whenever an entry is looked up or removed.
     */
    private static String prefixWithKey(final String content) {
        return decodeString((short)354, (byte)-decodeTable[368], (byte)(keyOffset | 24)) + content;

    }

    // Sends the stored click events of apps that are now installed, then drops expired ones.
    public static void flushInstalledApps(final List<ApplicationInfo> installedApps) {
        final AppContextHolder appContextHolder = AppContextHolder.getInstance();
        // All saved entries are read once, up front. The map is keyed by full storage keys, which
        // is why each lookup below wraps the package name; entries removed from storage inside the
        // loop stay in this map.
        final Map map = appContextHolder.getStorage().getAllWithPrefix(prefixWithKey(decodeString((short)179, (byte)decodeTable[37], (byte)(decodeTable[20] + 1))));
        for (final ApplicationInfo applicationInfo : installedApps) {
            // Only saved events whose package is in the given list are sent; all others stay
            // stored until they expire.
            if (!map.containsKey(prefixWithKey(applicationInfo.packageName))) {
                continue;
            }

            final String json = (String) map.get(prefixWithKey(applicationInfo.packageName));
            // The entry leaves storage before it is parsed, so an entry that fails to parse is
            // logged and dropped rather than retried on a later flush.
            AppContextHolder.getInstance().getStorage().remove(prefixWithKey(applicationInfo.packageName));
            // A value of zero or less is treated as no known install time, and the current time is
            // used instead.
            final long installTime = appContextHolder.getInstallTime(applicationInfo.packageName);
            try {
                final JSONObject jsonObject = new JSONObject(json);
                if (installTime <= 0L) {
                    final long now = System.currentTimeMillis();
                    final long expiresAt = jsonObject.getLong(decodeString((short)379, (byte)decodeTable[503], (byte)(decodeTable[119] - 1)));
                    // The stored expiry minus the retention period gives back the time the event
                    // was stored, so the value written is the time since storing. Example: stored
                    // at T, the expiry is T + 604,800,000, and a flush at T + 3,600,000 writes
                    // 3,600,000 ms.
                    jsonObject.put(decodeString((short)decodeTable[96], (byte)-decodeTable[115], 35), now - (expiresAt - retentionMillis));
                } else {
                    final long expiresAt = jsonObject.getLong(decodeString((short)379, (byte)decodeTable[503], (byte)(decodeTable[119] - 1)));
                    // Same derivation, but measured to the reported install time: an event stored
                    // at T with an install at T + 90,000 gets 90,000 ms.
                    jsonObject.put(decodeString((short)179, (byte)-decodeTable[115], (byte)(-decodeTable[16])), installTime - (expiresAt - retentionMillis));
                }
                // The expiry is storage bookkeeping and is taken out so it is not sent with the
                // event.
                jsonObject.remove(decodeString((short)379, (byte)decodeTable[503], (byte)(decodeTable[119] - 1)));
                sendEvent(decodeString((short)297, (byte)-decodeTable[368], (byte)decodeTable[15]), jsonObject);
            }
            catch (JSONException e) {
                LogUtils.LogError(decodeString((short)192, (byte)-decodeTable[360], (byte)decodeTable[119]), decodeString((short)131, (byte)decodeTable[15], (byte)decodeTable[85]) + e.getLocalizedMessage());
            }
        }

        // Runs after the send loop on a fresh read of storage, so the entries removed above are
        // not seen again.
        removeExpiredEntries();
    }

    /**
     * Works on a clone, so the caller's object, which browserClicked and onAdClicked go on to
     * send, keeps its own fields.
     */
    private static void storeEvent(final String packageName, final JSONObject jsonObject) {
        final JSONObject cloneJson = DeviceInfo.cloneJson(jsonObject);
        cloneJson.remove(LocalEventConsts.EVENT_KEY_TIMESTAMP);
        // The timestamp key was removed just before, so optLong falls back to the current time and
        // the expiry counts from the moment of storing: stored at T, the entry expires at T +
        // 604,800,000.
        final Long expiresAt = cloneJson.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) + retentionMillis;
        try {
            cloneJson.put(decodeString((short)379, (byte)decodeTable[503], (byte)(decodeTable[119] - 1)), expiresAt);
            // The same fallback applies here, so this field also holds the store time.
            cloneJson.put(decodeString((short)129, (byte)(decodeTable[1] - 1), (byte)(keyOffset | 40)), cloneJson.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()));
        }
        catch (JSONException ex) {
            LogUtils.LogError(decodeString((short)192, (byte)-decodeTable[360], (byte)decodeTable[119]), decodeString((short)680, (byte)decodeTable[15], (byte)decodeTable[12]) + ex.getLocalizedMessage());
        }
        // Runs even when a put above failed, and a later event for the same package is written
        // under the same key.
        AppContextHolder.getInstance().getStorage().put(prefixWithKey(packageName), cloneJson.toString());
    }

    /**
     * Forwards to sendEvent under a fixed name without touching tracker state, so the
     * displayed-hash set of any instance still holds the ad.
     */
    public static void cancelDisplayedAd(final JSONObject jsonObject) {
        sendEvent(decodeString((short)448, (byte)-decodeTable[368], (byte)(keyOffset | 24)), jsonObject);
    }

    /**
     * Mutates the caller's object. The hash and safe-mode flag are dropped so they never reach
     * send, and integration and IV are moved out of the payload into a separate extra object.
     */
    private static void sendEvent(final String name, final JSONObject jsonObject) {
        jsonObject.remove(LocalEventConsts.EVENT_KEY_AD_HASH);
        jsonObject.remove(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE);
        try {
            final JSONObject extra = new JSONObject();
            // JSONObject.remove returns the removed value or null, and put with a null value
            // leaves the key out, so a missing integration or IV only makes extra smaller.
            extra.put(LocalEventConsts.EVENT_KEY_INTEGRATION, jsonObject.remove(LocalEventConsts.EVENT_KEY_INTEGRATION));
            extra.put(LocalEventConsts.EVENT_KEY_IV, jsonObject.remove(LocalEventConsts.EVENT_KEY_IV));
            AppContextHolder.getInstance().send(name, jsonObject, extra);
        }
        catch (JSONException ex) {
            // When this fails nothing is sent, and the logged message ends with the event name.
            LogUtils.LogError(decodeString((short)192, (byte)-decodeTable[360], (byte)decodeTable[119]), decodeString((short)585, (short)35, (byte)decodeTable[4]) + name);
        }
    }

    /**
     * Forwards under a fixed name with no state change.
     */
    public static void creditAd(final JSONObject jsonObject) {
        sendEvent(decodeString((short)(keyOffset | 272), (byte)-decodeTable[368], (byte)decodeTable[0]), jsonObject);
    }

    /**
     * Forwards under a fixed name with no state change.
     */
    public static void browserClosed(final JSONObject jsonObject) {
        sendEvent(decodeString((short)(decodeTable[208] - 1), (byte)-decodeTable[98], (byte)-decodeTable[21]), jsonObject);
    }

    /**
     * Forwards under a fixed name with no state change.
     */
    public static void browserDisplayed(final JSONObject jsonObject) {
        sendEvent(decodeString((short)466, (byte)-decodeTable[98], (byte)decodeTable[15]), jsonObject);
    }

    /**
     * Entries are judged by their stored expiry alone. A missing expiry reads as 0 through
     * optLong, so such an entry is removed on the first pass, while an entry that fails to parse
     * is logged and left in storage.
     */
    private static void removeExpiredEntries() {
        final AppContextHolder appContextHolder = AppContextHolder.getInstance();
        final Map map = appContextHolder.getStorage().getAllWithPrefix(prefixWithKey(decodeString((short)179, (byte)decodeTable[37], (byte)(decodeTable[20] + 1))));
        final Iterator iterator = map.keySet().iterator();
        while (iterator.hasNext()) {
            final String key = (String) iterator.next();
            try {
                final JSONObject jsonObject = new JSONObject((String) map.get(key));
                final long expiresAt = jsonObject.optLong(decodeString((short) 379, (byte) decodeTable[503], (byte) (decodeTable[119] - 1)));
                if (System.currentTimeMillis() > expiresAt) {
                    appContextHolder.getStorage().remove(key);
                }
            }
            catch (JSONException ex) {
                LogUtils.LogError(decodeString((short) 192, (byte) -decodeTable[360], (byte) decodeTable[119]), decodeString((short) decodeTable[61], (byte) decodeTable[15], (byte) decodeTable[27]) + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Advertiser info is filled first, so a package that is not yet installed gets its copy of the
     * event saved before the event is sent.
     */
    public static void browserClicked(final JSONObject jsonObject) {
        fillAdvertiserInfo(jsonObject);
        sendEvent(decodeString((short)(keyOffset | 616), (byte)-decodeTable[98], (byte)decodeTable[0]), jsonObject);
    }

    /**
     * Derives the advertised package from the click URL when no package key is present, or else
     * from the advertiser ID when its type is the package-name type. No package means nothing more
     * is done. An uninstalled package gets a stored copy of the event for flushInstalledApps, and
     * an installed one gets a flag set to true in the event itself.
     */
    private static void fillAdvertiserInfo(final JSONObject jsonObject) {
        // A package value that is already present is never replaced by one derived from the URL.
        if (jsonObject.has(LocalEventConsts.EVENT_KEY_CLICK_URL) && !jsonObject.has(LocalEventConsts.EVENT_KEY_AD_PACKAGE)) {
            try {
                jsonObject.put(LocalEventConsts.EVENT_KEY_AD_PACKAGE, DeviceInfo.extractPackageName(jsonObject.optString(LocalEventConsts.EVENT_KEY_CLICK_URL)));
            }
            catch (JSONException ex) {
                LogUtils.LogError(decodeString((short)192, (byte)-decodeTable[360], (byte)decodeTable[119]), decodeString((short)309, (byte)decodeTable[15], (byte)decodeTable[33]) + ex.getLocalizedMessage());
            }
        }
        String packageName = jsonObject.optString(LocalEventConsts.EVENT_KEY_AD_PACKAGE, null);
        // A missing advertiser ID type reads as -1 and so never matches the package-name type.
        if (TextUtils.isEmpty(packageName) && jsonObject.optInt(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, -1) == Advertising.AdvertiserIdType.PACKAGE_NAME.getValue()) {
            packageName = jsonObject.optString(LocalEventConsts.EVENT_KEY_ADVERTISER_ID);
        }
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        // Events of apps not yet installed are kept until the install shows up.
        if (!AppContextHolder.getInstance().isPackageInstalled(packageName)) {
            storeEvent(packageName, jsonObject);
            return;
        }
        try {
            // The flag is set on the caller's object, so it travels with the event the caller
            // sends next.
            jsonObject.put(decodeString((short)289, (byte)-decodeTable[98], (byte)(decodeTable[119] - 1)), true);
        }
        catch (JSONException ex) {
            LogUtils.LogError(decodeString((short)192, (byte)-decodeTable[360], (byte)decodeTable[119]), decodeString((short)478, (byte)decodeTable[15], (byte)decodeTable[12]) + ex.getLocalizedMessage());
        }
    }

    /**
     * Only runs when no advertiser ID is present. It prefers the final URL over the destination
     * URL, then tries a package name, then an Amazon app id, then the host. The first
     * non-empty match wins, so the order sets the ID type.
     */
    private static void resolveAdvertiserId(final JSONObject jsonObject) {
        if (!jsonObject.has(LocalEventConsts.EVENT_KEY_ADVERTISER_ID)) {
            try {
                final String finalUrl = jsonObject.optString(LocalEventConsts.EVENT_KEY_FINAL_URL);
                // An empty final URL falls back to the destination URL, and a key that is missing
                // reads as an empty string through optString.
                final String url = !TextUtils.isEmpty(finalUrl) ? finalUrl : jsonObject.optString(LocalEventConsts.EVENT_KEY_DESTINATION_URL);
                final String packageName = DeviceInfo.extractPackageName(url);
                if (!TextUtils.isEmpty(packageName)) {
                    jsonObject.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, packageName);
                    jsonObject.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
                    return;
                }
                final String amazonId = DeviceInfo.extractAmazonId(url);
                if (!TextUtils.isEmpty(amazonId)) {
                    jsonObject.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, amazonId);
                    jsonObject.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.AMAZON_ID.getValue());
                    return;
                }
                final String host = DeviceInfo.extractHost(url);
                // If none of the three extractors yields a value, the event is left without an
                // advertiser ID and no type is set.
                if (!TextUtils.isEmpty(host)) {
                    jsonObject.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID, host);
                    jsonObject.put(LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.DOMAIN.getValue());
                }
            }
            catch (final JSONException ex) {
                LogUtils.LogError(decodeString((short)192, (byte)-decodeTable[360], (byte)decodeTable[119]), decodeString((short)553, (byte)decodeTable[15], (byte)decodeTable[265]), ex);
            }
        }
    }

    /**
     * Adds the time since displayStartTime unless that field is already present, measured to the
     * event's own timestamp when it has one. Example: a display started at 1,000,000 and an event
     * stamped 1,004,500 gives 4,500.
     */
    private void putTimeDisplayed(final JSONObject jsonObject) {
        try {
            if (!jsonObject.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED)) {
                jsonObject.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED, jsonObject.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - this.displayStartTime);
            }
        }
        catch (JSONException ex) {
            LogUtils.LogError(decodeString((short)192, (byte)-decodeTable[360], (byte)decodeTable[119]), decodeString((short)387, (byte)decodeTable[15], (byte)decodeTable[15]) + LocalEventConsts.EVENT_KEY_TIME_DISPLAYED + decodeString((short)(keyOffset | 392), (byte)decodeTable[27], (byte)-decodeTable[21]) + ex.getLocalizedMessage());
        }
    }

    /**
     * Optional; only onAdDisplayed and onAdClosed notify it, and both skip the call while it is
     * null.
     */
    private AdListener listener;
    /**
     * Start of the current fullscreen display, set at construction and reset by onAdDisplayed for
     * fullscreen types and by resetDisplayTimer.
     */
    private long displayStartTime = System.currentTimeMillis();
    /**
     * Timestamp of the latest close. Starting at 0 means the 2-second window in onAdClosed cannot
     * hold back the first close.
     */
    private long lastCloseTime = 0L;
    /**
     * Hashes of ads shown and not yet closed: onAdDisplayed adds them and onAdClosed removes them.
     */
    private HashSet displayedHashes = new HashSet();
    /**
     * Click count per ad hash, reset to 0 on each accepted display.
     */
    private HashMap clickCounts = new HashMap();
    /**
     * True once a video start has been seen since the last fullscreen display.
     */
    private boolean videoStarted = false;
    /**
     * Number of video starts since the last fullscreen display, to which onVideoCompleted also
     * adds a completion that had no start.
     */
    private int videoStartCount = 0;
    public final void onAdClosed(final JSONObject jsonObject) {
        // Cloned before the hash is removed, so a display synthesized below is recorded under
        // this ad's hash.
        final JSONObject cloneJson = DeviceInfo.cloneJson(jsonObject);
        final String adHash = jsonObject.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        jsonObject.remove(LocalEventConsts.EVENT_KEY_AD_HASH);
        // In safe mode a close without a known display reports the display first.
        if (jsonObject.optBoolean(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE)
                && !this.displayedHashes.contains(adHash)
                && jsonObject.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - this.lastCloseTime > 2000L) {
            this.onAdDisplayed(cloneJson);
        }
        // Runs after any synthesized display, which for a fullscreen ad resets displayStartTime to
        // this event's timestamp, so the time displayed then comes out as 0 when the event carries
        // a timestamp.
        this.putTimeDisplayed(jsonObject);
        resolveAdvertiserId(jsonObject);
        if (this.listener != null) {
            // The listener hears of the close before the event is sent.
            this.listener.adClosed(jsonObject.optString(LocalEventConsts.EVENT_KEY_INTEGRATION), Advertising.AdType.fromInt(jsonObject.optInt(LocalEventConsts.EVENT_KEY_AD_TYPE)));
        }
        sendEvent(decodeString((short)(keyOffset | 264), (byte)-decodeTable[368], (byte)(decodeTable[119] - 1)), jsonObject);
        // Removing the hash lets a later display of the same ad pass the duplicate check in
        // onAdDisplayed.
        this.displayedHashes.remove(adHash);
        // Uses the event timestamp when present, so the 2-second window compares event times
        // rather than arrival times.
        this.lastCloseTime = jsonObject.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
    }

    public final void onAdClicked(final JSONObject jsonObject) {
        final JSONObject cloneJson = DeviceInfo.cloneJson(jsonObject);
        final String adHash = jsonObject.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        jsonObject.remove(LocalEventConsts.EVENT_KEY_AD_HASH);
        // Events without a hash all share one counter under the empty string, and hashes never
        // displayed start from 0 here.
        Integer clicks = (Integer) this.clickCounts.get(adHash);
        if (clicks == null) {
            clicks = 0;
        }
        // Example: after a display sets the count to 0, the first click stores 1 and adds nothing,
        // and the second stores 2, which then goes into the event below.
        this.clickCounts.put(adHash, ++clicks);
        // Runs before fillAdvertiserInfo, so an ID it derives with the package-name type can feed
        // that method's fallback.
        resolveAdvertiserId(jsonObject);
        fillAdvertiserInfo(jsonObject);
        boolean fullscreen = false;
        try {
            // If the ad type is missing, getInt throws, fullscreen stays false, neither time
            // displayed nor click count is added, and only a fixed message is logged.
            final Advertising.AdType adType = Advertising.AdType.fromInt(jsonObject.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            fullscreen = adType != Advertising.AdType.BANNER && adType != Advertising.AdType.NATIVE;
            if (!jsonObject.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED) && fullscreen) {
                jsonObject.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED, jsonObject.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - this.displayStartTime);
            }
            if ((Integer) this.clickCounts.get(adHash) > 1) {
                jsonObject.put(decodeString((short)372, (byte)(decodeTable[1] - 1), (byte)decodeTable[119]), this.clickCounts.get(adHash));
            }
        }
        catch (JSONException ex) {
            LogUtils.LogError(decodeString((short)192, (byte)-decodeTable[360], (byte)decodeTable[119]), decodeString((short)209, (short)35, (byte)decodeTable[85]));
        }
        // Both branches send the same event; safe mode only adds a synthesized display from the
        // clone, taken while it still held the hash.
        if (!jsonObject.optBoolean(LocalEventConsts.EVENT_KEY_USE_SAFE_MODE)) {
            sendEvent(decodeString((short)544, (byte)-decodeTable[368], (byte)-decodeTable[21]), jsonObject);
            return;
        }
        // In safe mode a click on a fullscreen ad without a known display reports the display first.
        if (fullscreen && !this.displayedHashes.contains(adHash)) {
            this.onAdDisplayed(cloneJson);
        }
        sendEvent(decodeString((short)544, (byte)-decodeTable[368], (byte)-decodeTable[21]), jsonObject);
    }

    /**
     * Adds time displayed for fullscreen types only, and touches neither click counts nor the
     * displayed set; a missing ad type is logged and the event is still sent.
     */
    public final void onClickExtra(final JSONObject jsonObject) {
        fillAdvertiserInfo(jsonObject);
        try {
            final Advertising.AdType adType = Advertising.AdType.fromInt(jsonObject.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            if (!jsonObject.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED) && adType != Advertising.AdType.BANNER && adType != Advertising.AdType.NATIVE) {
                jsonObject.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED, jsonObject.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - this.displayStartTime);
            }
        }
        catch (JSONException ex) {
            final short messageStart = (short)(keyOffset | 24);
            LogUtils.LogError(decodeString((short)192, (byte)-decodeTable[360], (byte)decodeTable[119]), decodeString(messageStart, (byte)(messageStart + 4), (byte)decodeTable[27]));
        }
        sendEvent(decodeString((short)426, (byte)(decodeTable[1] - 1), (byte)decodeTable[0]), jsonObject);
    }

    public final void onAdDisplayed(final JSONObject jsonObject) {
        final String adHash = jsonObject.optString(LocalEventConsts.EVENT_KEY_AD_HASH, "");
        jsonObject.remove(LocalEventConsts.EVENT_KEY_AD_HASH);
        // The force flag and any incoming time displayed are stripped, so neither reaches the sent
        // event.
        final boolean forceSend = jsonObject.optBoolean(LocalEventConsts.EVENT_KEY_FORCE_SEND_EVENT);
        jsonObject.remove(LocalEventConsts.EVENT_KEY_FORCE_SEND_EVENT);
        jsonObject.remove(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED);
        final Advertising.AdType adType = Advertising.AdType.fromInt(jsonObject.optInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
        // A repeat display of an ad already shown is dropped for fullscreen types unless forced,
        // while banner and native displays always pass.
        if (!forceSend && this.displayedHashes.contains(adHash)) {
            if (adType != Advertising.AdType.BANNER && adType != Advertising.AdType.NATIVE) {
                return;
            }
        }
        // Each accepted display restarts the click count for its hash, so counts cover a single
        // display.
        this.clickCounts.put(adHash, 0);
        // Only fullscreen displays move the display timer and reset the video counters, so a
        // banner or native display leaves the running fullscreen timing intact.
        if (adType != Advertising.AdType.BANNER && adType != Advertising.AdType.NATIVE) {
            this.displayStartTime = jsonObject.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis());
            this.videoStartCount = 0;
            this.videoStarted = false;
        }
        this.displayedHashes.add(adHash);
        // Only the presence of the key is checked, so even a false value suppresses the listener
        // call and the send, while the state above is updated either way.
        if (!jsonObject.has(LocalEventConsts.EVENT_KEY_DO_NOT_SEND_EVENT)) {
            if (this.listener != null) {
                this.listener.adDisplayed(jsonObject.optString(LocalEventConsts.EVENT_KEY_INTEGRATION), adType);
            }
            sendEvent(decodeString((short)(keyOffset | 336), (byte)-decodeTable[368], (byte)-decodeTable[381]), jsonObject);
        }
    }

    /**
     * The first start after a display gives a count of 1 and adds nothing; a replay makes it 2,
     * and from then on the count is included.
     */
    public final void onVideoStarted(final JSONObject jsonObject) {
        this.videoStarted = true;
        ++this.videoStartCount;
        if (this.videoStartCount > 1) {
            this.putVideoStartCount(jsonObject);
        }
        this.putTimeDisplayed(jsonObject);
        sendEvent(decodeString((short)436, (byte)(decodeTable[42] + 1), (byte)decodeTable[15]), jsonObject);
    }

    /**
     * Uses the wall clock and is reached through the start-display-timer local event.
     */
    public final void resetDisplayTimer() {
        this.displayStartTime = System.currentTimeMillis();
    }

    public final void setAdListener(final AdListener listener) {
        this.listener = listener;
    }

    /**
     * Adds time displayed since the current fullscreen display, then sends under a fixed name.
     */
    public final void onAdRewarded(final JSONObject jsonObject) {
        this.putTimeDisplayed(jsonObject);
        sendEvent(decodeString((short)(keyOffset | 192), (byte)-decodeTable[368], (byte)decodeTable[0]), jsonObject);
    }

    public final void onVideoCompleted(final JSONObject jsonObject) {
        // Example: after a display resets the counters to 0 and false, a completion with no start
        // raises the count to 1, while a start followed by a completion stays at 1.
        if (!this.videoStarted) {
            ++this.videoStartCount;
        }
        if (this.videoStartCount > 1) {
            this.putVideoStartCount(jsonObject);
        }
        this.putTimeDisplayed(jsonObject);
        resolveAdvertiserId(jsonObject);
        sendEvent(decodeString((short)257, (byte)(decodeTable[42] + 1), 35), jsonObject);
    }

    /**
     * Registers one receiver for each of sixteen local event constants, ignoring the extra
     * arguments. Receivers for cancel, credit and the three browser events call static methods and
     * never use this tracker's state, while the rest call into this instance.
     */
    public final void registerListeners(final Context context) {
        final LocalEvent startDisplayTimerListener = new LocalEvent() {
            @Override
            public final void onEvent(JSONObject jsonObject, Object... object){
                AdEventTracker.this.resetDisplayTimer();
            }
        };
        DeviceInfo.registerEventReceiver(context, LocalEventConsts.EVENT_START_DISPLAY_TIMER, startDisplayTimerListener);
        final LocalEvent adDisplayedListener = new LocalEvent() {
            @Override
            public final void onEvent(JSONObject jsonObject, Object... object) {
                AdEventTracker.this.onAdDisplayed(jsonObject);
            }
        };
        DeviceInfo.registerEventReceiver(context, LocalEventConsts.EVENT_AD_DISPLAYED, adDisplayedListener);
        final LocalEvent adDisplayedCancelListener = new LocalEvent() {
            @Override
            public final void onEvent(JSONObject jsonObject, Object... object) {
                cancelDisplayedAd(jsonObject);
            }
        };
        DeviceInfo.registerEventReceiver(context, LocalEventConsts.EVENT_AD_DISPLAYED_CANCEL, adDisplayedCancelListener);
        final LocalEvent impExtraListener = new LocalEvent() {
            @Override
            public final void onEvent(JSONObject jsonObject, Object... object) {
                AdEventTracker.this.onImpExtra(jsonObject);
            }
        };
        DeviceInfo.registerEventReceiver(context, LocalEventConsts.EVENT_IMP_EXTRA, impExtraListener);
        final LocalEvent adCreditedListener = new LocalEvent() {
            @Override
            public final void onEvent(JSONObject jsonObject, Object... object) {
                creditAd(jsonObject);
            }
        };
        DeviceInfo.registerEventReceiver(context, LocalEventConsts.EVENT_AD_CREDITED, adCreditedListener);
        final LocalEvent adRewardedListener = new LocalEvent() {
            @Override
            public final void onEvent(JSONObject jsonObject, Object... object) {
                AdEventTracker.this.onAdRewarded(jsonObject);
            }
        };
        DeviceInfo.registerEventReceiver(context, LocalEventConsts.EVENT_AD_REWARDED, adRewardedListener);
        final LocalEvent adClickedListener = new LocalEvent() {
            @Override
            public final void onEvent(JSONObject jsonObject, Object... object) {
                AdEventTracker.this.onAdClicked(jsonObject);
            }
        };
        DeviceInfo.registerEventReceiver(context, LocalEventConsts.EVENT_AD_CLICKED, adClickedListener);
        final LocalEvent iClickedListener = new LocalEvent() {
            @Override
            public final void onEvent(JSONObject jsonObject, Object... object) {
                AdEventTracker.this.onIClicked(jsonObject);
            }
        };
        DeviceInfo.registerEventReceiver(context, LocalEventConsts.EVENT_I_CLICKED, iClickedListener);
        final LocalEvent clickExtraListener = new LocalEvent() {
            @Override
            public final void onEvent(JSONObject jsonObject, Object... object) {
                AdEventTracker.this.onClickExtra(jsonObject);
            }
        };
        DeviceInfo.registerEventReceiver(context, LocalEventConsts.EVENT_CLICK_EXTRA, clickExtraListener);
        final LocalEvent adClosedListener = new LocalEvent() {
            @Override
            public final void onEvent(JSONObject jsonObject, Object... object) {
                AdEventTracker.this.onAdClosed(jsonObject);
            }
        };
        DeviceInfo.registerEventReceiver(context, LocalEventConsts.EVENT_AD_CLOSED, adClosedListener);
        final LocalEvent videoStartedListener = new LocalEvent() {
            @Override
            public final void onEvent(JSONObject jsonObject, Object... object) {
                AdEventTracker.this.onVideoStarted(jsonObject);
            }
        };
        DeviceInfo.registerEventReceiver(context, LocalEventConsts.EVENT_VIDEO_STARTED, videoStartedListener);
        final LocalEvent videoSkippedListener = new LocalEvent() {
            @Override
            public final void onEvent(JSONObject jsonObject, Object... object) {
                AdEventTracker.this.onVideoSkipped(jsonObject);
            }
        };
        DeviceInfo.registerEventReceiver(context, LocalEventConsts.EVENT_VIDEO_SKIPPED, videoSkippedListener);
        final LocalEvent videoCompletedListener = new LocalEvent() {
            @Override
            public final void onEvent(JSONObject jsonObject, Object... object) {
                AdEventTracker.this.onVideoCompleted(jsonObject);
            }
        };
        DeviceInfo.registerEventReceiver(context, LocalEventConsts.EVENT_VIDEO_COMPLETED, videoCompletedListener);
        final LocalEvent browserDisplayedListener = new LocalEvent() {
            @Override
            public final void onEvent(JSONObject jsonObject, Object... object) {
                browserDisplayed(jsonObject);
            }
        };
        DeviceInfo.registerEventReceiver(context, LocalEventConsts.EVENT_BROWSER_DISPLAYED, browserDisplayedListener);
        final LocalEvent browserClickedListener = new LocalEvent() {
            @Override
            public final void onEvent(JSONObject jsonObject, Object... object) {
                browserClicked(jsonObject);
            }
        };
        DeviceInfo.registerEventReceiver(context, LocalEventConsts.EVENT_BROWSER_CLICKED, browserClickedListener);
        final LocalEvent browserClosedListener = new LocalEvent() {
            @Override
            public final void onEvent(JSONObject jsonObject, Object... object) {
                browserClosed(jsonObject);
            }
        };
        DeviceInfo.registerEventReceiver(context, LocalEventConsts.EVENT_BROWSER_CLOSED, browserClosedListener);
    }

    public final void onImpExtra(final JSONObject object) {
        this.putTimeDisplayed(object);
        resolveAdvertiserId(object);
        try {
            // The timestamp, if present, moves 5 ms later, the same span as the delay of the post
            // below.
            if (object.has(LocalEventConsts.EVENT_KEY_TIMESTAMP)) {
                object.put(LocalEventConsts.EVENT_KEY_TIMESTAMP, object.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP) + 5L);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, and the send then runs on that thread; the object is sent by reference, so
        // changes the caller makes within the 5 ms are sent too.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            private final byte[] encodedName = {101, 50, -31, 59, -3, -2, 18, -5, -18, 5, 3, 18};

            @Override
            public final void run() {
                // Rebuilds a 9-character event name by the same running-difference scheme as
                // decodeString, reading encodedName from index 4 through index 11.
                final byte[] out = new byte[9];
                int value = 105;
                int index = 3;
                int pos = 0;
                while (true) {
                    out[pos] = (byte) value;
                    pos++;
                    index++;
                    if (pos == 9) {
                        sendEvent(new String(out, 0).intern(), object);
                        return;
                    }
                    value = value - encodedName[index] + 1;
                }
            }
        }, 5L);
    }

    /**
     * Callers only reach this once a video has started more than once, so the count written is
     * always at least 2.
     */
    private void putVideoStartCount(final JSONObject jsonObject) {
        try {
            jsonObject.put(decodeString((short)408, (byte)(decodeTable[42] + 1), (byte)-decodeTable[35]), this.videoStartCount);
        }
        catch (JSONException e) {
            LogUtils.LogError(decodeString((short)192, (byte)-decodeTable[360], (byte)decodeTable[119]), decodeString((short)515, (byte)decodeTable[15], (byte)decodeTable[296]) + e.getLocalizedMessage());
        }
    }

    /**
     * Unlike onVideoCompleted, a skip does not count as a start, so the count is added only after
     * a replay.
     */
    public final void onVideoSkipped(final JSONObject jsonObject) {
        if (this.videoStartCount > 1) {
            this.putVideoStartCount(jsonObject);
        }
        this.putTimeDisplayed(jsonObject);
        sendEvent(decodeString((short)414, (byte)(decodeTable[42] + 1), (byte)decodeTable[15]), jsonObject);
    }

    /**
     * Applies the same fullscreen-only time-displayed rule as onClickExtra and changes no tracker
     * state; a missing ad type is logged and the event is still sent.
     */
    public final void onIClicked(final JSONObject jsonObject) {
        try {
            final Advertising.AdType adType = Advertising.AdType.fromInt(jsonObject.getInt(LocalEventConsts.EVENT_KEY_AD_TYPE));
            if (!jsonObject.has(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED)) {
                if (adType != Advertising.AdType.BANNER) {
                    if (adType != Advertising.AdType.NATIVE) {
                        jsonObject.put(LocalEventConsts.EVENT_KEY_TIME_DISPLAYED, jsonObject.optLong(LocalEventConsts.EVENT_KEY_TIMESTAMP, System.currentTimeMillis()) - this.displayStartTime);
                    }
                }
            }
        }
        catch (JSONException ex) {
            LogUtils.LogError(decodeString((short)192, (byte)-decodeTable[360], (byte)decodeTable[119]), decodeString((short)633, (short)35, (byte)decodeTable[11]));
        }
        sendEvent(decodeString((short)decodeTable[27], (byte)-decodeTable[98], (byte)(decodeTable[119] - 1)), jsonObject);
    }
}
