/*
 * Collects install-attribution data and passes it to AppContextHolder, either when AppsFlyer
 * delivers conversion data or by polling. startAttributionTracking first wraps AppsFlyer's
 * conversion listener in a ForwardingListener through reflection. It then retries
 * loadAttributionMap and saveAttributionMap every five seconds until data is saved or 20 attempts
 * have run. loadAttributionMap prefers the AppsFlyer referrer, parsed by buildReferrerParams, and
 * falls back to JSON kept in SharedPreferences. These paths share the static flags and retry
 * counter, and the keys, separators, date pattern and default values they use are built at run
 * time by decodeString.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.dralatec.traceback.IntegrationUtils;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.device.AppContextHolder;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AttributionHelper {

    /**
     * Both are set only by initStringTable; decodeKey is masked at call sites to produce
     * decodeString start values.
     */
    private static int decodeKey;
    private static byte[] stringTable;
    // Running counters updated along the code paths; they do not affect any result.
    private static int sequenceCounter;
    private static int sequenceState;
    /**
     * Set once saveAttributionMap hands a map to AppContextHolder and never reset, so later
     * polling runs do nothing.
     */
    private static boolean attributionSent = false;
    /**
     * Set by registerConversionListener even when the listener was already wrapped; polling runs
     * only after this is true.
     */
    private static boolean listenerRegistered = false;
    /**
     * Counts polling attempts; it is incremented before each attempt, so at most 20 attempts run.
     */
    private static int retryCount = 0;

    static {
        initStringTable();
        sequenceCounter = 0;
        sequenceState = 1;
    }

    /**
     * The referrer wins only when it is non-empty and contains a marker string; otherwise a
     * non-empty stored JSON string is used. Throwing RuntimeException when neither exists is what
     * makes the polling runnable try again.
     */
    static HashMap loadAttributionMap(Context context) throws RuntimeException {
        String prefsName = decodeString((byte) (decodeKey & 0x38), (byte) -stringTable[110], (short) stringTable[4]);
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String referrer = AppsFlyerProperties.getInstance().getReferrer(context);
        if (referrer != null && referrer.length() > 0) {
            sequenceCounter = (sequenceState + 75) % 128;
            if (referrer.contains(decodeString((byte) (decodeKey & 0x38), (byte) stringTable[198], 167))) {
                sequenceState = (sequenceCounter + 93) % 128;
                return buildReferrerParams(context, referrer);
            }
        }
        String storedJson = sharedPreferences.getString(decodeString((byte) (decodeKey & 0x38), (byte) stringTable[11], (short) (stringTable[11] | 0xa3)), null);
        if (storedJson != null) {
            sequenceState = (sequenceCounter + 49) % 128;
            if (storedJson.length() > 0) {
                sequenceCounter = (sequenceState + 69) % 128;
                // jsonToMap returns null on malformed JSON; saveAttributionMap then fails with
                // NullPointerException, which the poller also treats as retryable.
                return jsonToMap(storedJson);
            }
        }
        // No referrer data and nothing stored yet
        throw new RuntimeException();
    }

    /**
     * Copies every top-level JSON entry as a string except one excluded key, and returns null
     * rather than a partial map if parsing fails.
     */
    private static HashMap jsonToMap(String data) {
        HashMap result;
        try {
            JSONObject json = new JSONObject(data);
            Iterator<String> keys = json.keys();
            int step = sequenceState + 19;
            sequenceCounter = step % 128;
            result = new HashMap();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!Arrays.asList(new String[]{decodeString((byte) stringTable[34], (byte) stringTable[83], 198)}).contains(key)) {
                    String value = json.getString(key);
                    result.put(key, value);
                }
                int nextStep = sequenceCounter + 99;
                sequenceState = nextStep % 128;
            }
        } catch (JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * Splits the referrer into parts and each part into key and value at the first separator; a
     * LinkedHashMap keeps the referrer's order.
     */
    private static LinkedHashMap buildReferrerParams(Context context, String referrer) {
        LinkedHashMap params = new LinkedHashMap();
        String[] parts = referrer.split(decodeString((byte) stringTable[73], (byte) stringTable[156], (short) stringTable[14]));
        boolean removeMappedKey = false;
        int length = parts.length;
        for (int index = 0; index < length; index++) {
            String part = parts[index];
            int indexOf = part.indexOf(decodeString((short) 60, (byte) stringTable[156], (short) stringTable[4]));
            String key;
            // A separator at index 0 fails this test, so such a part is kept whole as the key and
            // gets a null value.
            if (indexOf > 0) {
                key = part.substring(0, indexOf);
                sequenceState = (sequenceCounter + 41) % 128;
            } else {
                sequenceCounter = (sequenceState + 19) % 128;
                key = part;
            }
            // Renaming is checked only for keys not yet in the map. For a repeated key, the later
            // part's value overwrites the earlier one.
            if (!params.containsKey(key)) {
                // Some keys are stored under another name
                if (key.equals(decodeString((byte) (decodeKey & 0x37), (byte) stringTable[156], (short) (stringTable[156] | 0x51)))) {
                    key = decodeString((byte) (decodeKey & 0x37), (byte) stringTable[83], (short) (decodeKey & 0x1eb));
                } else if (key.equals(decodeString((byte) stringTable[0], (byte) stringTable[8], 196))) {
                    key = decodeString((byte) stringTable[11], (byte) stringTable[76], (short) stringTable[2]);
                } else if (key.equals(decodeString((byte) (decodeKey & 0x38), (byte) stringTable[41], (short) -stringTable[78]))) {
                    // Remembers this key so that the key produced by the second rename is removed
                    // after the loop.
                    removeMappedKey = true;
                    key = decodeString((byte) (decodeKey & 0x38), (byte) stringTable[41], (short) (stringTable[41] | 0xba));
                }
                params.put(key, new String());
                sequenceState = (sequenceCounter + 29) % 128;
            }
            String value = null;
            // A value needs at least one character after the separator. For a two-character part
            // with the separator at index 1, length 2 is not greater than 2, so the value stays
            // null.
            if (indexOf > 0 && part.length() > indexOf + 1) {
                value = part.substring(indexOf + 1);
                sequenceState = (sequenceCounter + 67) % 128;
            }
            params.put(key, value);
        }
        // Adds the first-install time, formatted with a pattern from the table, only when the
        // referrer lacked that key. A missing package or bad pattern is silently skipped.
        try {
            if (!params.containsKey(decodeString((byte) stringTable[34], (byte) stringTable[76], 156))) {
                long firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
                SimpleDateFormat format = new SimpleDateFormat(decodeString((byte) stringTable[156], (byte) stringTable[48], (short) stringTable[0]));
                params.put(decodeString((byte) stringTable[34], (byte) stringTable[76], 156), format.format(new Date(firstInstallTime)));
            }
        } catch (Exception e) {
        }
        // Guarantees the key that saveAttributionMap reads, with a default value when the referrer
        // did not supply it.
        if (!params.containsKey(decodeString((byte) (decodeKey & 0x38), (byte) stringTable[198], 148))) {
            sequenceState = (sequenceCounter + 35) % 128;
            params.put(decodeString((byte) (decodeKey & 0x38), (byte) stringTable[198], 148), decodeString((byte) -stringTable[112], (byte) stringTable[145], (short) stringTable[14]));
            sequenceCounter = (sequenceState + 17) % 128;
        }
        if (removeMappedKey) {
            int step = sequenceState + 85;
            sequenceCounter = step % 128;
            params.remove(decodeString((byte) stringTable[11], (byte) stringTable[76], (short) stringTable[2]));
            if (step % 2 == 0) {
                sequenceCounter = (sequenceState + 81) % 128;
            }
        }
        return params;
    }

    /**
     * The map must hold the checked key with a non-null value, or NullPointerException is thrown
     * before anything is stored. A value equal, ignoring case, to the table string is dropped and
     * attributionSent stays false.
     */
    static void saveAttributionMap(Map map) {
        String value = (String) map.get(decodeString((byte) (decodeKey & 0x38), (byte) stringTable[198], 148));
        if (!value.equalsIgnoreCase(decodeString((byte) stringTable[168], (byte) stringTable[32], 187))) {
            AppContextHolder.getInstance().storeAttribution(decodeString((byte) (decodeKey & 0x38), (byte) stringTable[35], (short) (stringTable[35] | 0xcc)), map);
            attributionSent = true;
        }
    }

    /**
     * Registration is posted to the main thread right away, and the first poll runs 5 s later on
     * the same thread.
     */
    public static void startAttributionTracking(final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                AttributionHelper.registerConversionListener(context);
            }
        });
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                // If the listener is not registered by the first poll, the runnable ends without
                // rescheduling itself.
                if (AttributionHelper.listenerRegistered && !AttributionHelper.attributionSent) {
                    try {
                        AttributionHelper.retryCount++;
                        AttributionHelper.saveAttributionMap(AttributionHelper.loadAttributionMap(context));
                    } catch (Exception e) {
                        if ((e instanceof RuntimeException) && AttributionHelper.retryCount < 20) {
                            // new Handler() binds to the current looper; this runs on the main
                            // thread, so retries stay there. Attempt 20 fails the check, ending
                            // polling about 100 s after the first poll.
                            new Handler().postDelayed(this, 5000L);
                        }
                    }
                }
            }
        }, 5000L);
    }

    /**
     * Reads AppsFlyerLib's current listener from its first field of the listener type and
     * registers a ForwardingListener around it. The instanceof check prevents wrapping a wrapper,
     * which would save each conversion twice.
     */
    static void registerConversionListener(Context context) {
        try {
            Field field = IntegrationUtils.getFirstFieldOfType(AppsFlyerLib.getInstance(), AppsFlyerConversionListener.class);
            field.setAccessible(true);
            AppsFlyerConversionListener current = (AppsFlyerConversionListener) field.get(AppsFlyerLib.getInstance());
            if (!(current instanceof ForwardingListener)) {
                AppsFlyerLib.getInstance().registerConversionListener(context, new ForwardingListener(current));
                sequenceState = (sequenceCounter + 93) % 128;
            }
            listenerRegistered = true;
        } catch (Throwable throwable) {
            LogUtils.LogDebug(decodeString((byte) -stringTable[190], (byte) stringTable[191], 120), decodeString((byte) -stringTable[29], 29, (short) (stringTable[64] - 1)) + throwable.getLocalizedMessage());
        }
    }

    /**
     * Adds the AppsFlyer UID under a table key. Any Throwable is logged instead of propagating to
     * the caller.
     */
    public static void addAppsFlyerUid(Context context, JSONObject json) {
        try {
            json.put(decodeString((byte) (decodeKey & 0x38), (byte) stringTable[8], (short) (stringTable[8] | 0x90)), AppsFlyerLib.getInstance().getAppsFlyerUID(context));
        } catch (Throwable throwable) {
            LogUtils.LogDebug(decodeString((byte) -stringTable[190], (byte) stringTable[191], 120), decodeString((byte) -stringTable[29], (byte) (decodeKey & 0x3d), 81) + throwable.getLocalizedMessage());
        }
    }

    /**
     * Runs from the static initializer, so the table is filled before any decodeString call.
     */
    private static void initStringTable() {
        stringTable = new byte[]{9, -51, 109, 100, 32, -2, -66, 65, 2, -12, -7, 12, -6, -7, -1, -1, -1, -77, 31, -1, -33, 54, -1, -69, 71, -1, -47, 50, -1, -52, 56, -1, 4, -8, 16, 1, 1, 14, -1, 2, -14, 5, 12, -21, 12, -70, 54, -4, 18, -20, 44, -1, -4, 2, -83, 70, -3, 14, -1, -12, 4, -8, -72, 32, 46, -1, 2, -46, 37, 12, -21, 12, -83, 83, -20, 5, 11, -58, -27, -3, 11, 2, -16, 7, -3, 6, 44, -1, -4, 2, -83, 70, -3, 14, -1, -12, 4, -8, -72, 32, 46, -1, 2, -46, 37, 12, -21, 12, -83, 84, -13, -6, -43, -27, -9, -2, 4, -9, -3, 19, -5, 5, -4, -16, 1, -5, -1, -3, -2, -12, -34, 32, 46, -1, 2, -46, 37, 12, -21, 12, -42, 36, 5, -16, 1, 10, -18, 18, -12, 5, -2, 4, 14, 4, -8, 19, 0, -20, 18, 0, -3, 4, 4, 0, -20, 10, -1, -14, 20, -12, 3, -9, 4, -8, 20, -3, -18, 12, -6, -6, 18, -1, -3, -10, -8, 18, -2, -12, 5, -2, -38, 26, 12, -1, -4, 2, 5, -3, 8, -12, 21, -8, -6, 9, -21, 3, -3, 1, 4, -4, 4};
        decodeKey = 94;
    }

    // Decodes a string of length + 1 chars from the table, starting after the given offset.
    private static String decodeString(short start, int length, int offset) {
        // The first byte is 121 minus start. Each later byte is the previous one plus the next
        // table byte plus one, reading table indices offset+5 through offset+4+length. For
        // example, with start 0 and a next table byte of -1, both bytes are 121. Sums wrap when
        // cast to byte, and new String(out, 0) maps each byte to a char from 0 to 255.
        byte[] table = stringTable;
        byte[] out = new byte[(length + 1)];
        int position = 0;
        int lastIndex = length;
        int tableIndex = offset + 4;
        int value = 121 - start;
        while (true) {
            tableIndex++;
            out[position] = (byte) value;
            if (position == lastIndex) {
                return new String(out, 0).intern();
            }
            position++;
            byte b = table[tableIndex];
            sequenceState = (sequenceCounter + 57) % 128;
            value = value + b + 1;
        }
    }

    /**
     * Only installation conversion data is saved. Saving runs before forwarding, so an exception
     * from saveAttributionMap keeps the wrapped listener from seeing the data. The wrapped
     * listener may be null, in which case the callbacks only save or do nothing.
     */
    static final class ForwardingListener implements AppsFlyerConversionListener {
        private AppsFlyerConversionListener listener;

        ForwardingListener(AppsFlyerConversionListener listener) {
            this.listener = listener;
        }

        @Override
        public final void onInstallConversionDataLoaded(Map<String, String> map) {
            AttributionHelper.saveAttributionMap(map);
            if (this.listener != null) {
                this.listener.onInstallConversionDataLoaded(map);
            }
        }

        @Override
        public final void onInstallConversionFailure(String message) {
            if (this.listener != null) {
                this.listener.onInstallConversionFailure(message);
            }
        }

        @Override
        public final void onAppOpenAttribution(Map<String, String> map) {
            if (this.listener != null) {
                this.listener.onAppOpenAttribution(map);
            }
        }

        @Override
        public final void onAttributionFailure(String message) {
            if (this.listener != null) {
                this.listener.onAttributionFailure(message);
            }
        }
    }
}
