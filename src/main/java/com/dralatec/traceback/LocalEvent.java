package com.dralatec.traceback;

import org.json.JSONObject;

/**
 * Callback for a local broadcast event: the event's JSON and the objects sent along with it.
 */
public interface LocalEvent {
    /**
     * The objects come in index order. Any object already collected is null in its place.
     */
    void onEvent(JSONObject json, Object... objects);
}
