package com.dralatec.traceback.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers on the device: local event receivers, JSON copies, URL parsing, time and signing.
 */
public final class DeviceInfo {

    private static final String TAG = "DeviceInfo";
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    /**
     * Every device signs with this same key, so the same text always gives the same hex.
     */
    private static final byte[] HMAC_KEY = "com.dralatec.traceback".getBytes(StandardCharsets.UTF_8);

    /** App-store links that name an app's package. */
    private static final Pattern[] PACKAGE_PATTERNS = {
            Pattern.compile("^market://details\\?(?:.*&)?id=([\\w.]+)"),
            Pattern.compile("^https?://play\\.google\\.com/store/apps/details\\?(?:.*&)?id=([\\w.]+)"),
    };
    /** Amazon app-store links that name an app's ASIN. */
    private static final Pattern AMAZON_ID_PATTERN = Pattern.compile(
            "^(?:amzn://apps/android|https?://(?:www\\.)?amazon\\.[a-z.]+/gp/mas/dl/android)\\?(?:.*&)?asin=(\\w+)");

    /** Objects sent along with a local event, by id; weakly held, so no activity is kept alive. */
    private static final HashMap<String, WeakReference<Object>> pendingObjects =
            new HashMap<String, WeakReference<Object>>();

    private DeviceInfo() { }

    /** Keeps the object for the receivers of the event and returns the id that the intent carries. */
    public static synchronized String storePendingObject(Object object, String eventType) {
        // Cleared references are purged on each store, so ids of collected objects do not pile up.
        Iterator<WeakReference<Object>> iterator = pendingObjects.values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get() == null) {
                iterator.remove();
            }
        }
        // The event type plus a random UUID, such as "AD_CLICKED/" followed by the UUID, keeps ids
        // unique across events.
        String id = eventType + "/" + UUID.randomUUID();
        pendingObjects.put(id, new WeakReference<Object>(object));
        return id;
    }

    private static synchronized Object getPendingObject(String id) {
        WeakReference<Object> reference = pendingObjects.get(id);
        // Gives null for an unknown id or for an object already collected.
        return reference != null ? reference.get() : null;
    }

    /**
     * Calls the listener with a copy of the event's JSON and its objects whenever the action is
     * broadcast locally.
     */
    public static void registerEventReceiver(Context context, String action, final LocalEvent listener) {
        LocalBroadcaster.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing user_info gives an empty JSON. Text that does not parse is logged, and
                // the listener is not called.
                String userInfo = intent.getStringExtra(LocalEventConsts.EVENT_KEY_USER_INFO);
                JSONObject json;
                try {
                    json = userInfo != null ? new JSONObject(userInfo) : new JSONObject();
                } catch (JSONException e) {
                    LogUtils.LogError(TAG, "Bad event JSON for " + intent.getAction(), e);
                    return;
                }
                ArrayList<Object> objects = new ArrayList<Object>();
                // Indices must run 0, 1, 2 without gaps, because the scan stops at the first
                // missing one.
                for (int i = 0; intent.hasExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID + i); i++) {
                    objects.add(getPendingObject(intent.getStringExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID + i)));
                }
                // Each receiver parses its own JSONObject, so a listener that changes it affects
                // no other listener.
                listener.onEvent(json, objects.toArray());
            }
        }, action);
    }

    /** A deep copy. */
    public static JSONObject cloneJson(JSONObject json) {
        try {
            // Going through the text copies nested objects and arrays as well.
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            // The text of a JSONObject always parses.
            throw new IllegalStateException(e);
        }
    }

    /** The package that an app-store link names, or "". */
    public static String extractPackageName(String url) {
        for (Pattern pattern : PACKAGE_PATTERNS) {
            String match = firstGroup(pattern, url);
            if (match.length() > 0) {
                return match;
            }
        }
        return "";
    }

    /** The app id that an Amazon app-store link names, or "". */
    public static String extractAmazonId(String url) {
        return firstGroup(AMAZON_ID_PATTERN, url);
    }

    private static String firstGroup(Pattern pattern, String url) {
        // A null URL gives "", the same as no match, so callers only test the length.
        if (url == null) {
            return "";
        }
        Matcher matcher = pattern.matcher(url);
        // find, with the ^ anchor, matches at the start of the URL but lets any text follow.
        return matcher.find() ? matcher.group(1) : "";
    }

    /** The URL's host, or "". */
    public static String extractHost(String url) {
        // A text with no host, such as "abc", gives "".
        String host = url != null ? Uri.parse(url).getHost() : null;
        return host != null ? host : "";
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** The text's HMAC-SHA256, in hex. */
    public static String computeHmac(String text) {
        try {
            // A new Mac on each call, since a Mac instance is not safe to share between threads.
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(HMAC_KEY, HMAC_ALGORITHM));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                // Each byte gives two lowercase digits, -1 becoming "ff", so the 32-byte result is
                // 64 characters long.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // HmacSHA256 is on every device.
            throw new IllegalStateException(e);
        }
    }
}
