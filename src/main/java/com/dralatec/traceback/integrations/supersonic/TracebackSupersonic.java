package com.dralatec.traceback.integrations.supersonic;

import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class TracebackSupersonic {
    public final static String INTEGRATION_VERSION = "1.2.0";

    // Local byte table built at class load; not referenced afterwards.
    static {
        byte[] bs = {34, 10, -73, 117, -3, 4, -4, 2};
    }

    public static void initialize() {
        // Same as passing null options.
        initialize(null);
    }

    /**
     * Both overloads reach the same call; options is never passed on.
     */
    public static void initialize(JSONObject options) {
        if_.ˊ();
    }
}
