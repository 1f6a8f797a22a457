package com.dralatec.traceback.device;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashMap;

/**
 * String entries in a small SQLite table, in the file name under path. The query methods take a
 * GLOB pattern for the keys, such as a prefix followed by "*".
 */
public final class KeyValueStore {

    private static final String TABLE = "entries";
    private static final String WHERE_KEY = "key = ?";
    private static final String WHERE_PATTERN = "key GLOB ?";

    private final SQLiteDatabase db;

    public KeyValueStore(String path, String name) {
        // Creates the file and the table on first use. An existing table is kept as it is.
        db = SQLiteDatabase.openOrCreateDatabase(new File(path, name), null);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (key TEXT PRIMARY KEY, value TEXT)");
    }

    public void put(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // A put on an existing key replaces its value, because key is the primary key.
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void remove(String key) {
        db.delete(TABLE, WHERE_KEY, new String[]{key});
    }

    public long count(String pattern) {
        // GLOB is case-sensitive. "*" matches any run of characters and "?" matches one character.
        return DatabaseUtils.queryNumEntries(db, TABLE, WHERE_PATTERN, new String[]{pattern});
    }

    /** A new map of the entries whose keys match the pattern. */
    public HashMap<String, String> getAll(String pattern) {
        HashMap<String, String> entries = new HashMap<String, String>();
        Cursor cursor = db.query(TABLE, new String[]{"key", "value"}, WHERE_PATTERN,
                new String[]{pattern}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                entries.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return entries;
    }

    /**
     * Same as getAll. The argument is a GLOB pattern too, so a prefix needs its trailing "*".
     */
    public HashMap<String, String> getAllWithPrefix(String pattern) {
        return getAll(pattern);
    }
}
