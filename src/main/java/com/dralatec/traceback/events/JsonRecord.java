/*
 * Wraps a JSON event so events can be validated, ordered and compared for equality. The
 * constructor runs validate, which requires a nested payload object with a string field and a
 * nonzero long time, plus a top-level string key; every field name comes from decodeString, not
 * from literals. compareTo orders records by payload time, then by payload sequence. equals and
 * hashCode depend only on the top-level key, so two records can be equal yet compare as non-zero,
 * or compare as zero yet not be equal.
 */
package com.dralatec.traceback.events;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonRecord implements Comparable {

    /**
     * Validation runs before any field is assigned, so failing input leaves no partly built
     * record: null input throws NullPointerException and bad content throws JSONException.
     */
    public JsonRecord(JSONObject json, boolean isEncrypted) throws JSONException {
        validate(json);

        this.json = json;
        this.isEncrypted = isEncrypted;
    }

    @Override
    public final int compareTo(Object another) {
        // Throws ClassCastException when another is not a JsonRecord. Example: times 5 and 5 with
        // sequences 2 and 3 give -1, while times 7 and 5 give 1 without reading the sequences.
        JsonRecord anotherEntry = (JsonRecord) another;
        long anotherTs = anotherEntry.getTime();
        long localTs = this.getTime();

        // if this ts is smaller then return -1 (this goes before that)
        if (localTs < anotherTs) {
            return -1;
        }

        // if ts is equals then compare sequences
        if (localTs == anotherTs) {
            anotherTs = anotherEntry.getSequence();
            localTs = this.getSequence();

            return (localTs < anotherTs ? -1 : (localTs == anotherTs ? 0 : 1));
        }

        return 1;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        JsonRecord that = (JsonRecord) o;

        // optString turns a missing key into an empty string, so two records that both lack the
        // key are equal.
        return getJson().optString(decodeString((byte) (salt >>> 2), (short) (salt | 0x2c), (byte) encodedBytes[22])).
                equals(that.getJson().optString(decodeString((byte) (salt >>> 2), (short) (salt | 0x2c), (byte) encodedBytes[22])));
    }

    @Override
    public final int hashCode() {
        // Hashes the same field that equals compares, so equal records hash alike.
        return getJson() != null ? getKey().hashCode() : 0;
    }

    @Override
    public final String toString() {
        return getJson().toString();
    }

    // PRIVATE METHODS

    private static void validate(JSONObject json) throws JSONException {
        if (json == null) {
            index = (counter + 1) % 128;
            throw new NullPointerException(decodeString((byte) encodedBytes[4], (short) (encodedBytes[4] | 0x6a), 22));
        }

        // org.json's getJSONObject, getString and getLong throw JSONException when a key is absent
        // or has the wrong type, so those inputs fail here before any explicit branch is reached.
        if (json.getJSONObject(decodeString((byte) encodedBytes[9], 50, (byte) -encodedBytes[11])) == null) {
            index = (counter + 75) % 128;
            throw new JSONException(decodeString((byte) encodedBytes[9], (short) encodedBytes[83], 30));
        }

        if (json.getJSONObject(decodeString((byte) encodedBytes[9], 50, (byte) -encodedBytes[11])).
                getString(decodeString((byte) encodedBytes[12], (short) encodedBytes[4], (byte) encodedBytes[22])) == null) {
            counter = (index + 3) % 128;
            throw new JSONException(decodeString((byte) encodedBytes[12], 23, 22));
        }

        // A time of 0 is rejected, so getTime's default of 0 never appears for a constructed
        // record.
        if (json.getJSONObject(decodeString((byte) encodedBytes[9], 50, (byte) -encodedBytes[11])).
                getLong(decodeString((byte) encodedBytes[3], (short) -encodedBytes[20], (byte) encodedBytes[4])) == 0L) {
            index = (counter + 23) % 128;
            throw new JSONException(decodeString((byte) encodedBytes[3], (short) (encodedBytes[34] + 1), (byte) encodedBytes[59]));
        }

        // The top-level key read here is the same field that equals, hashCode and getKey use.
        if (json.getString(decodeString((byte) (salt >>> 2), (short) (salt | 0x2c), (byte) encodedBytes[22])) == null) {
            counter = (index + 121) % 128;
            throw new JSONException(decodeString((byte) (salt >>> 2), 132, 22));
        }
    }

    // Decodes a string from encodedBytes: starts at start + 101 and subtracts successive bytes
    private static String decodeString(byte start, int offset, int length) {
        // Builds length + 2 bytes: the first byte is start + 101, and each later byte subtracts
        // the next table entry, starting at index 136 - offset. A length of 22 therefore reads 23
        // consecutive entries.
        int pos = -1;
        byte[] source = encodedBytes;
        int sourceIndex = 135 - offset;
        int size = length + 2;
        int value = start + 101;
        byte[] result = new byte[size];
        int last = size - 1;
        while (true) {
            pos++;
            sourceIndex++;
            result[pos] = (byte) value;
            if (pos == last) {
                // new String(bytes, 0) maps each byte to a char whose high byte is 0, and intern
                // returns the shared canonical instance.
                return new String(result, 0).intern();
            }
            byte delta = source[sourceIndex];
            index = (counter + 35) % 128;
            value -= delta;
        }
    }

    // GETTERS

    private long getSequence() {
        // optInt counts a missing or non-numeric sequence as 0. The value is read as an int and
        // then widened to long.
        return getJson().optJSONObject(decodeString((byte) encodedBytes[9], 50, (byte) -encodedBytes[11])).
                optInt(decodeString((byte) encodedBytes[4], (short) (encodedBytes[4] | 0x34), (byte) encodedBytes[4]));
    }

    private long getTime() {
        return getJson().optJSONObject(decodeString((byte) encodedBytes[9], 50, (byte) -encodedBytes[11])).
                optLong(decodeString((byte) encodedBytes[3], (short) -encodedBytes[20], (byte) encodedBytes[4]));
    }

    public final JSONObject getPayload() {
        // Returns the nested object that validate required when the record was built.
        return getJson().optJSONObject(decodeString((byte) encodedBytes[9], 50, (byte) -encodedBytes[11]));
    }

    public final String getKey() {
        return getJson().optString(decodeString((byte) (salt >>> 2), (short) (salt | 0x2c), (byte) encodedBytes[22]));
    }

    public final synchronized JSONObject getJson() {
        return json;
    }

    private JSONObject json;
    private boolean isEncrypted;
    /**
     * Shared delta table read by decodeString. Each call reads length + 1 consecutive entries.
     */
    private static final byte[] encodedBytes = new byte[]{20, -11, 99, 15, 0, 12, 5, 68, -83, 11, -7, -6, 9, 8, 68, -66, -3, 69, -65, 65,
            -51, -33, 2, 9, -5, 7, 70, 0, 12, 5, -17, 17, -9, -6, 42, -9, 4, 1, 46, -67, 2, -13, 71, -77, 84, -66, -3,
            69, -78, -7, 9, 0, 75, 1, -4, -1, 48, -29, -19, 19, 65, -83, 11, -7, -6, 9, 8, 68, -66, -3, 69, -65, 65,
            -42, -9, 4, 1, -1, -19, -8, 5, 2, -17, 83, -9, 1, 1, -4, -1, 48, -29, -19, 19, 1, 83, -83, 11, -7, -6, 9, 8,
            68, -66, -3, 69, -80, -2, 13, -14, 14, -9, -6, 83, 13, -12, 8, 69, -83, 11, -7, -6, 9, 8, 68, -66, -3, 69,
            -65, 65, -51, -33, 2, 9, -5, 7, 70, 13, -12, 8};
    /**
     * It is only read, shifted or or-ed to form decodeString arguments for the top-level key name.
     */
    private static int salt = 65;
    // State updated by the decoder and validation branches; it does not affect any result
    private static int counter = 0;
    private static int index = 1;
}
