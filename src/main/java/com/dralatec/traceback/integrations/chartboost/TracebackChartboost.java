/*
 * Exposes Chartboost-specific entry points that pass straight through to TracebackIntegration:
 * both initialize overloads end in its initialize, with null options when none are given, and the
 * delegate setter returns the superclass result unchanged.
 */
package com.dralatec.traceback.integrations.chartboost;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Traceback integration for Chartboost.
 */
public class TracebackChartboost extends TracebackIntegration {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setTracebackDelegate(boolean testMode) {
        return super.setTracebackDelegate(testMode);
    }

    public static final String INTEGRATION_VERSION = "1.3.0";

    static {
        byte[] table = {10, -41, -107, 73, -3, 5, -5, 2};
    }

    public static void initialize(Activity activity) {
        initialize(activity, null);
    }

    public static void initialize(Activity activity, JSONObject options) {
        TracebackIntegration.initialize(activity, options);
    }

}
