package com.dralatec.traceback.device;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible not only for holding a reference to the current activity,
 * but also for relaying activity lifecycle events through the local broadcaster.
 * When running in SDK 14+ it will be {@link LifecycleActivityTracker}, otherwise it
 * will be {@link LegacyActivityTracker}.
 */
public abstract class ActivityTracker {

    /**
     * Set on every stop and read on the next start, so a stop/start pair caused by a configuration
     * change sends neither a background nor a foreground event.
     */
    boolean changingConfigurations = false;

    private static ActivityTracker instance;

    /**
     * Only the first call creates the tracker, so the application and activity passed on later
     * calls are ignored.
     */
    public static ActivityTracker getInstance(Application application, Activity currentActivity) {
        if (instance == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                instance = new LegacyActivityTracker();
                LogUtils.LogDebug(decode(encodedStrings[14], encodedStrings[14], encodedStrings[14]).intern(),
                        decode(encodedStrings[31], encodedStrings[31], encodedStrings[31]).intern());
            } else {
                instance = new LifecycleActivityTracker(application, currentActivity);
            }
        }

        return instance;
    }

    public abstract String getCurrentActivityName();
    public abstract boolean isInForeground();

    public abstract Activity getCurrentActivity();

    // Implementation for devices with SDK API < 14 (no ActivityLifecycleCallbacks):

    final static class LegacyActivityTracker extends ActivityTracker {

        private static final byte[] encodedBytes = {102, -99, -90, 125, 0, -15, 13, -11, 15, -9, -3};

        private LegacyActivityTracker() { }

        @Override
        public final String getCurrentActivityName() {
            // Without lifecycle callbacks no activity is tracked, so the name is always empty.
            return "";
        }

        @Override
        public final boolean isInForeground() {
            // Stays false unless a foreground process with this package's name is found, including
            // when the process list is null.
            boolean inForeground = false;

            Context context = AppContextHolder.getInstance().getContext();

            // Decode the system service name:
            byte seed = encodedBytes[4];
            // The length comes from encodedBytes[4]; with that byte at 0 the buffer holds 8 bytes
            // and reading starts at index 4.
            int length = 8 - seed * 3;
            byte[] bytes = new byte[length];
            int last = length - 1;
            int value = 97 - seed * 3;
            int index = seed * 2 + 4;
            for (int i = 0; ; i++) {
                bytes[i] = (byte) value;
                if (i == last) {
                    break;
                }
                // Each byte is derived from the previous one, so the order of the table entries
                // matters.
                value = value - encodedBytes[index] + 2;
                index++;
            }

            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(new String(bytes, 0).intern());

            List<ActivityManager.RunningAppProcessInfo> processes
                    = activityManager.getRunningAppProcesses();

            if(processes != null) {
                String packageName = AppContextHolder.getInstance().getContext().getPackageName();
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    // The loop does not stop at the first match; any matching foreground process
                    // sets the flag.
                    if ((process.importance ==
                            ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) &&
                            (process.processName.equals(packageName))) {
                        inForeground = true;
                    }
                }
            }

            return inForeground;
        }

        @Override
        public final Activity getCurrentActivity() {
            // No activity reference is kept on this path, so callers must handle null.
            return null;
        }
    }

    // Implementation for devices with SDK API >= 14 (using ActivityLifecycleCallbacks):

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    final static class LifecycleActivityTracker extends ActivityTracker
            implements Application.ActivityLifecycleCallbacks {

        // Started activities are tracked by their toString() values, since Java has no weak set:
        private HashSet startedActivities = new HashSet();

        private WeakReference<Activity> currentActivityRef;

        private String currentActivityName = "";

        public LifecycleActivityTracker(Application application, Activity currentActivity) {
            // Callbacks are registered before seeding, so every lifecycle event after construction
            // reaches this tracker.
            application.registerActivityLifecycleCallbacks(this);
            if (currentActivity != null) {
                setCurrentActivity(currentActivity);
                // The seed activity is added to the started set so that its first stop can be
                // counted as the app going to background.
                startedActivities.add(currentActivity.toString());
            }
        }

        /**
         * The stored name is the class of newActivity, so getCurrentActivityName reports the
         * current activity. Only a weak reference is kept, so a destroyed activity can still be
         * collected.
         */
        private void setCurrentActivity(Activity newActivity) {
            currentActivityName = newActivity.getClass().getName();

            currentActivityRef = new WeakReference<Activity>(newActivity);
        }

        private static void sendLifecycleIntent(Activity activity, String eventType,
                                                Bundle savedInstanceState) {

            LogUtils.LogDebug(decodeString(encodedStrings2[23], encodedStrings2[124], encodedStrings2[13]),
                    decodeString(encodedStrings2[23], encodedStrings2[20], (short) 88) + eventType
                    + decodeString(83, (byte) 38, (short) (decodeKey & 0x3ea)) + activity);
            try {
                // Broadcast the event:
                Intent event = new Intent(eventType).
                        putExtra(LocalEventConsts.EVENT_KEY_USER_INFO,
                                new JSONObject().
                                        put(LocalEventConsts.EVENT_KEY_ACTIVITY, activity.getClass().getName()).
                                        toString()).
                        putExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID + "0",
                                // Store the activity object and pass the returned id along:
                                DeviceInfo.storePendingObject(activity, eventType));
                // Extra "0" always carries the activity. Extra "1" is added only when a saved
                // state bundle exists.
                if (savedInstanceState != null) {
                    event.putExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID + "1",
                            // Store the saved instance state object and pass the returned id along:
                            DeviceInfo.storePendingObject(savedInstanceState, eventType));
                }
                // The event is broadcast only if the JSON payload was built. On a JSONException it
                // is logged and dropped.
                LocalBroadcaster.getInstance(activity.getApplicationContext()).sendBroadcast(event);
            } catch (JSONException e) {
                LogUtils.LogError(decodeString(encodedStrings2[23], encodedStrings2[124], encodedStrings2[13]),
                        decodeString(encodedStrings2[22], encodedStrings2[121], (short) 110) + e.getLocalizedMessage());
            }
        }

        @Override
        public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Locks on the class and calls notifyAll so that threads waiting on
            // ActivityTracker.class for a first activity are woken once it is known.
            synchronized (ActivityTracker.class) {
                if (currentActivityRef == null) {
                    setCurrentActivity(activity);
                    ActivityTracker.class.notifyAll();
                }
            }

            sendLifecycleIntent(activity, LocalEventConsts.EVENT_ACTIVITY_CREATED, savedInstanceState);
        }

        @Override
        public final void onActivityDestroyed(Activity activity) {
            sendLifecycleIntent(activity, LocalEventConsts.EVENT_ACTIVITY_DESTROYED, null);
        }

        @Override
        public final void onActivityPaused(Activity activity) {
            sendLifecycleIntent(activity, LocalEventConsts.EVENT_ACTIVITY_PAUSED, null);
        }

        @Override
        public final void onActivityResumed(Activity activity) {
            // Every resume replaces the current activity. Create and start only set it when none
            // is stored yet.
            setCurrentActivity(activity);
            sendLifecycleIntent(activity, LocalEventConsts.EVENT_ACTIVITY_RESUMED, null);
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            sendLifecycleIntent(activity, LocalEventConsts.EVENT_ACTIVITY_SAVE_INSTANCE_STATE, bundle);
        }

        @Override
        public final void onActivityStarted(Activity activity) {

            if (currentActivityRef == null) {
                setCurrentActivity(activity);
            }
            // Activities are keyed by toString(), so a repeated start of the same instance does
            // not grow the set.
            startedActivities.add(activity.toString());

            // The lifecycle event is sent before the ignore check, so the ignored activity still
            // produces a started event.
            sendLifecycleIntent(activity, LocalEventConsts.EVENT_ACTIVITY_STARTED, null);

            // The activity with this local class name is ignored, stop processing:
            if (activity.getLocalClassName().equals(
                    decodeString(encodedStrings2[36], encodedStrings2[8], encodedStrings2[81]))) {
                return;
            }

            // This is the only activity after a period where there were no activities.
            // Basically checks if app is coming to foreground:
            // i.e there is only 1 activity (this is the first activity)
            if (startedActivities.size() == 1) {
                // On a configuration change (e.g. screen rotation) the app did not come to foreground.
                if (!changingConfigurations) {
                    // Only a start that brings the set from empty to one entry, outside a
                    // configuration change, counts as coming to foreground.
                    LocalBroadcaster.getInstance(activity.getApplicationContext()).
                            sendBroadcast(new Intent(LocalEventConsts.EVENT_APP_TO_FOREGROUND));
                    LogUtils.LogDebug(decodeString(encodedStrings2[23], encodedStrings2[124], encodedStrings2[13]),
                            decodeString((byte) (decodeKey & 0x79), encodedStrings2[124], encodedStrings2[100]));
                } else {
                    // Skip reporting this app transition to foreground:
                    LogUtils.LogDebug(decodeString(encodedStrings2[23], encodedStrings2[124], encodedStrings2[13]),
                            decodeString(encodedStrings2[8], (byte) -encodedStrings2[33], encodedStrings2[34]));
                }
            } else {
                // Skip reporting this app transition to foreground:
                LogUtils.LogDebug(decodeString(encodedStrings2[23], encodedStrings2[124], encodedStrings2[13]),
                        decodeString(encodedStrings2[8], (byte) -encodedStrings2[33], encodedStrings2[34]));
            }
        }

        @Override
        public final void onActivityStopped(Activity activity) {
            sendLifecycleIntent(activity, LocalEventConsts.EVENT_ACTIVITY_STOPPED, null);

            // Stored before the early returns, so untracked and ignored activities still update
            // the flag read by the next start.
            changingConfigurations = activity.isChangingConfigurations();

            // Activity is not running, stop processing:
            if (!startedActivities.contains(activity.toString())) {
                return;
            }

            // Removal happens before the ignore check, as the start adds before it, so an ignored
            // activity leaves the set when it stops.
            startedActivities.remove(activity.toString());

            // The activity with this local class name is ignored, stop processing:
            if (activity.getLocalClassName().equals(
                    decodeString(encodedStrings2[36], encodedStrings2[8], encodedStrings2[81]))) {
                return;
            }

            // This is the only activity before a period where there will be no activities.
            // Basically checks if app is going to background:
            // i.e there are no activities (this was the last activity)
            if (startedActivities.size() == 0) {
                // On a configuration change (e.g. screen rotation) the app did not go to background.
                if (!changingConfigurations) {
                    // The broadcast is sent before AppContextHolder is told about the background
                    // transition.
                    LocalBroadcaster.getInstance(activity.getApplicationContext()).
                            sendBroadcast(new Intent(LocalEventConsts.EVENT_APP_TO_BACKGROUND));
                    AppContextHolder.getInstance().onAppToBackground();
                    LogUtils.LogDebug(decodeString(encodedStrings2[23], encodedStrings2[124], encodedStrings2[13]),
                            decodeString((byte) (decodeKey & 0x79), encodedStrings2[124], (short) (decodeKey & 0x3ee)));
                } else {
                    // Skip reporting this app transition to background:
                    LogUtils.LogDebug(decodeString(encodedStrings2[23], encodedStrings2[124], encodedStrings2[13]),
                            decodeString(encodedStrings2[8], (byte) -encodedStrings2[33], encodedStrings2[34]));
                }
            } else {
                // Skip reporting this app transition to background:
                LogUtils.LogDebug(decodeString(encodedStrings2[23], encodedStrings2[124], encodedStrings2[13]),
                        decodeString(encodedStrings2[8], (byte) -encodedStrings2[33], encodedStrings2[34]));
            }
        }

        @Override
        public final String getCurrentActivityName() {
            return this.currentActivityName;
        }

        @Override
        public final boolean isInForeground() {
            // The app counts as in foreground while any started activity has not yet been stopped.
            return startedActivities.size() > 0;
        }

        @Override
        public final Activity getCurrentActivity() {
            return currentActivityRef != null ? currentActivityRef.get() : null;
        }
    }

    private static final byte[] encodedStrings = {
        79, 115, -42, 10, 6, 2, 4, 3, 13, 35, -36, -39, -1, 15, 0, -9, 5, -4, 9, 12, -28,
        11, 6, 3, 70, -82, 7, 81, -71, -3, -3, 1, 21, -11, -4, 13, 10, -17, 17, 71, -36,
        -39, -1, 15, 0, -9, 5, -4, 9, 12, 23, -27, 10
    };
    private static final byte[] encodedStrings2 = {
        28, -65, -47, -63, 19, 5, -56, 78, 0, 2, 18, 12, -63, 56, -47, 73, 3, -4, 31, -13,
        20, -61, 46, 32, 2, 18, 12, -34, 35, -4, 31, -13, 20, -27, 41, 4, 16, 8, -49, 41,
        24, -4, 20, -6, 18, 12, 8, -4, 10, 7, -69, 77, 16, 10, -6, 9, 18, 4, 13, 0, -3, 3,
        7, 5, 6, -4, -26, 45, 48, 10, -6, 9, 18, 4, 13, 0, -3, 10, 5, 5, 19, -1, -62, 77,
        16, 10, -6, 9, 18, 4, 13, 0, -3, 25, 16, -3, 12, 12, 0, -64, 72, 9, 24, -4, 20,
        -6, 18, 12, -82, 76, 24, -10, 16, 13, -77, 52, 7, 4, 10, -75, 74, 22, -6, 3, 26,
        -4, 12, 0, -64, 81, 16, 3, 6, -45, -19, 77, 16, 10, -75, 10, 5, 5, 19, -1, -62, 73,
        6, 9, 15, 3, 18, 4, 13, 0, -3
    };
    private static int decodeKey;

    static {
        decodeKey = 151;
    }

    // Decodes a string from encodedStrings2; each byte is derived from the previous one.
    private static String decodeString(int seed, byte lengthOffset, short position) {
        byte[] encoded = encodedStrings2;
        // The output length is 43 minus lengthOffset; for example, a lengthOffset of 38 gives 5
        // bytes.
        int length = 43 - lengthOffset;
        byte[] bytes = new byte[length];
        int value = 115 - seed;
        // Reading starts at position + 5, because index is incremented before the first table byte
        // is used.
        int index = position + 4;
        int i = 0;
        while (true) {
            bytes[i] = (byte) value;
            index++;
            // Returns as soon as length bytes are filled, so the table entry after the last byte
            // used is never read.
            if (++i == length) {
                return new String(bytes, 0).intern();
            }
            // Each byte is the previous one plus the table entry minus 7, so a single wrong entry
            // corrupts every byte after it.
            value = value + encoded[index] - 7;
        }
    }

    private static int decodeState;
    private static int decodeStep;

    static {
        decodeState = 0;
        decodeStep = 1;
    }

    private static String decode(short seed, int offset, short lengthFactor) {
        // The buffer holds 17 * (lengthFactor + 1) bytes; for example, a lengthFactor of 1 gives
        // 34.
        byte[] bytes = new byte[lengthFactor * 17 + 17];
        byte[] encodedString = encodedStrings;
        int prev = seed + 83;
        // The table is read from offset * 16 + 4, one entry per output byte after the first.
        int index = offset * 16 + 4;
        for (int i = 0; ; ++i) {
            bytes[i] = (byte) prev;
            if (i == bytes.length - 1) break;
            decodeState = (decodeStep + 95) % 128;
            // Each byte is the previous one minus the table entry plus 2, so the order of the
            // entries matters.
            prev = prev + -encodedString[index++] + 2;
            decodeStep = (decodeState + 33) % 128;
        }
        return new String(bytes, 0);
    }
}
