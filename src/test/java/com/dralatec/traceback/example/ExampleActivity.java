/*
 * Starts the SDK from onCreate with the server URL taken from a system property, and rethrows a
 * JSONException from building the options as an unchecked exception, so creating the activity
 * fails.
 */
package com.dralatec.traceback.example;

import android.app.Activity;
import android.os.Bundle;

import com.dralatec.traceback.device.TracebackConfig;
import com.dralatec.traceback.integrations.chartboost.TracebackChartboost;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app's activity that starts Traceback, against the server that the setting
 * traceback.serverUrl names.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the property is unset, put with a null value removes the key, so the options
            // carry no server URL.
            JSONObject options = new JSONObject()
                    .put(TracebackConfig.OPTION_SERVER_URL, System.getProperty("traceback.serverUrl"));
            TracebackChartboost.initialize(this, options);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
