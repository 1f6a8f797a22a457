package com.dralatec.traceback.device;

import android.content.Context;

import org.json.JSONObject;

/**
 * The SDK's settings: where it keeps its files and which server it talks to.
 */
public final class TracebackConfig {

    /** The initialize option that names the Traceback server. */
    public static final String OPTION_SERVER_URL = "serverUrl";
    private static final String DEFAULT_SERVER_URL = "https://traceback.dralatec.com";

    private static TracebackConfig instance;

    private String path;
    private String serverUrl = DEFAULT_SERVER_URL;

    public static synchronized TracebackConfig getInstance() {
        if (instance == null) {
            instance = new TracebackConfig();
        }
        return instance;
    }

    /** Takes the app's files folder and the options given to initialize, which may be null. */
    public synchronized void init(Context context, JSONObject options) {
        // The path is null until init, and the stores built from it need that path.
        path = context.getFilesDir().getAbsolutePath();
        if (options != null) {
            // A missing option resets the URL to the default. Null options keep the URL already
            // set.
            serverUrl = options.optString(OPTION_SERVER_URL, DEFAULT_SERVER_URL);
        }
    }

    public synchronized String getPath() {
        return path;
    }

    public synchronized String getServerUrl() {
        return serverUrl;
    }
}
