/*
 * Persists event JSON in a key-value store under a per-instance key prefix and reads it back as
 * pending events. addEvent writes an event's JSON under the prefix plus the event key, and copies
 * it to a secondary store when one exists. getPendingEvents rebuilds JsonRecord objects from
 * stored entries into a priority queue. removeEvent deletes an event from the primary store once
 * it is handled. The enabled flag follows whether stored events exist: a write clears it, and an
 * empty pending lookup sets it.
 */
package com.dralatec.traceback.storage;

import android.text.TextUtils;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.device.AppContextHolder;
import com.dralatec.traceback.device.KeyValueStore;
import com.dralatec.traceback.device.TracebackConfig;
import com.dralatec.traceback.events.JsonRecord;

import java.util.HashMap;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for handling the storage (and retrieval) of the events.
 */
public final class EventStorage {

    /**
     * Only wrapWithId reads this: 232 & 62 gives 40, its first length offset, and 40 | 16 gives 56
     * as the matching position.
     */
    private static int keyMask = 232;

    private KeyValueStore store;
    private KeyValueStore secondaryStore;
    private boolean pendingFlush = false;
    private String sessionId = "";
    private String keyPrefix = "";
    private int maxEvents = 0;
    private boolean enabled;

    /**
     * Constructor
     *
     * @param sessionId used for logging.
     * @param keyPrefix the key prefix for the specific storage.
     * @param store the key-value-store used to store events.
     */
    public EventStorage(String sessionId, String keyPrefix, KeyValueStore store) {
        this.enabled = true;
        this.keyPrefix = keyPrefix;
        // addEvent compares with <=, so a store holding exactly 10000 matching entries still
        // accepts one more.
        this.maxEvents = 10000;
        this.sessionId = sessionId;
        this.store = store;
        // The secondary store is created only when an app context is available, so it stays null
        // otherwise and every later use checks that it exists.
        if (AppContextHolder.getInstance().isAvailable()) {
            this.secondaryStore = new KeyValueStore(TracebackConfig.getInstance().getPath(), decodeString((byte) -encodedTable[144], (short) 122, (byte) encodedTable[124]));
        }

        // Overrides the true set above: a store that already holds pending entries starts
        // disabled.
        this.refreshEnabled();
    }

    private void refreshEnabled() {
        // A count above zero picks 'I' (73) and disables; zero picks 'J', which falls to default
        // and enables.
        switch (this.store.count(this.keyPrefix + decodeString((byte) (encodedTable[125] + 1), (short) encodedTable[125], (byte) encodedTable[23])) > 0 ? 'I' : 'J') {
            case 73:
                indexSlot = (cursor + 11) % 128;
                this.setEnabled(false);
                break;
            default:
                indexSlot = (cursor + 11) % 128;
                this.setEnabled(true);
                break;
        }
    }

    private String logTag() {
        // The session id sits between two decoded fragments, so every log line carries it.
        return decodeString(23, (short) 59, (byte) encodedTable[125]) + sessionId + decodeString((byte) (encodedTable[125] + 1), (short) encodedTable[125], (byte) encodedTable[12]);
    }

    public static JSONObject wrapWithId(JSONObject payload) throws JSONException {
        JSONObject result = new JSONObject();
        byte start = (byte) (keyMask & 62);
        // Each call builds a new envelope with a fresh random UUID string beside the given
        // payload, so identical payloads still get distinct ids; offset 40 makes this key 4
        // characters long.
        result.put(decodeString(start, (short) (start | 16), (byte) -encodedTable[34]), UUID.randomUUID().toString());
        result.put(decodeString((byte) -encodedTable[16], (short) 135, (byte) -encodedTable[38]), payload);
        return result;
    }

    private synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final PriorityQueue getPendingEvents() {
        // Stays null when nothing matches, so callers receive null rather than an empty queue.
        PriorityQueue queue = null;
        HashMap<String, String> pendingJsons = this.store.getAll(this.keyPrefix + decodeString((byte) (encodedTable[125] + 1), (short) encodedTable[125], (byte) encodedTable[23]));
        // '4' (52) when entries exist; an empty map goes to default, which re-enables storage and
        // returns null.
        switch (pendingJsons.size() != 0 ? '4' : '=') {
            case 52:
                queue = new PriorityQueue<>();
                Iterator<String> iterator = pendingJsons.values().iterator();
                indexSlot = (cursor + 45) % 128;

                while (iterator.hasNext()) {
                    String json = iterator.next();

                    // Parsing and queuing share one try, so a malformed entry is logged with its
                    // raw JSON and skipped while the rest still load; the entry itself stays in
                    // the store.
                    try {
                        JSONObject e = new JSONObject(json);
                        JsonRecord event = new JsonRecord(e, true);
                        queue.add(event);
                    } catch (Exception ex) {
                        byte start = (byte) encodedTable[12];
                        byte position = (byte) (start | 79);
                        LogUtils.LogError(this.logTag(), decodeString(start, (short) position, (byte) (encodedTable[60] + 1)) + json);
                    }
                    indexSlot = (cursor + 21) % 128;
                }
                break;
            default:
                this.setEnabled(true);
                break;
        }
        return queue;
    }

    public final void removeEvent(JsonRecord event) {
        // Uses the same prefix-plus-event-key form as addEvent and touches the primary store only.
        this.store.remove(this.keyPrefix + event.getKey());
    }

    public final void addEvent(JsonRecord event) {
        // Only entries matching the prefix and the decoded suffix count toward maxEvents; once the
        // count exceeds it, the event is dropped without a log.
        if (this.store.count(this.keyPrefix + decodeString((byte) (encodedTable[125] + 1), (short) encodedTable[125], (byte) encodedTable[23])) <= this.maxEvents) {
            String json = event.getJson().toString();
            LogUtils.LogDebug(this.logTag(), decodeString((byte) (encodedTable[137] + 1), (short) encodedTable[125], (byte) (encodedTable[60] + 1)) + json);
            String key = this.keyPrefix + event.getKey();

            // '.' (46) for a non-empty key stores the event; an empty key, possible only when the
            // prefix and the event key are both empty, logs an error and writes nothing.
            switch (!TextUtils.isEmpty(key) ? '.' : '\u001a') {
                case 46:
                    this.store.put(key, json);
                    // The secondary store is written only when the constructor created it; the
                    // context may have become available since.
                    if (this.secondaryStore != null) {
                        cursor = (indexSlot + 43) % 128;
                        this.secondaryStore.put(key, json);
                        indexSlot = (cursor + 3) % 128;
                    }

                    // After a write, events are pending, which matches the state refreshEnabled
                    // picks when entries exist.
                    this.setEnabled(false);
                    break;
                default:
                    byte start = (byte) encodedTable[12];
                    byte position = (byte) encodedTable[61];
                    LogUtils.LogError(this.logTag(), decodeString(start, (short) position, (byte) (position & 43)));
            }

        }
    }

    // Builds a string of (44 - lengthOffset) chars from the running differences in encodedTable.
    private static String decodeString(int lengthOffset, short position, short seed) {
        byte[] key = encodedTable;
        // lengthOffset must be below 44: 44 gives an empty array whose first write fails, and
        // larger values give a negative size.
        byte[] ch = new byte[44 - lengthOffset];
        int last = ch.length - 1;
        // The first character is seed + 41; each later one subtracts key[index] + 1 from the
        // previous value, reading the table from position + 5 onward.
        int value = seed + 41;
        int index = position + 4;
        int pos = 0;
        while (true) {
            ch[pos] = (byte) value;
            if (pos == last) {
                // The hibyte constructor with 0 maps each byte to a char in 0..255, and intern
                // returns one shared instance for equal results.
                return new String(ch, 0).intern();
            }
            index++;
            value = value - key[index] - 1;
            pos++;
        }
    }


    /**
     * Call sites also read entries as seeds, positions and offsets, so changing one value alters
     * every string derived from it.
     */
    private static final byte[] encodedTable = new byte[]{49,38,50,-31,-21,-2,-11,82,-74,-11,82,-67,0,-4,66,0,-36
            ,-31,-14,70,-78,83,-72,1,-16,83,-84,-2,4,-4,16,-7,1,68,-76,5,-21,88,-71,-10,-4,81,-70,-18,16,-10,-7,-31,-3,-6,-2,
            -6,6,70,-70,-18,16,-10,-7,57,25,-1,11,4,3,-1,1,0,10,32,-36,-31,-3,-6,2,17,-34,4,-4,16,-7,1,68,-9,-45,-7,8,7,-11,
            70,-78,83,-68,-16,12,3,-20,14,68,-68,1,-3,-6,2,0,67,-70,-18,16,-10,-7,69,13,-84,-2,1,8,-6,6,70,-87,20,-12,-10,15,
            42,25,3,-4,5,-5,-2,-31,32,-3,-64,38,28,-53,47,0,-5,-2,47,-30,-20,18};

    private static int indexSlot = 0;

    private static int cursor = 1;

}
