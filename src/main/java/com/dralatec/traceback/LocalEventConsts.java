/*
 * Names the actions of the SDK's in-process broadcasts and the keys that their intents and event
 * JSON carry. Senders and receivers meet only through these strings, so both sides must use the
 * same constant. Each action is PREFIX plus a name: EVENT_AD_CLOSED, for example, is
 * "com.dralatec.traceback.AD_CLOSED". The extra and JSON keys carry no prefix.
 */
package com.dralatec.traceback;

/**
 * Actions of the SDK's local broadcasts and the keys of their extras and event JSON.
 */
public final class LocalEventConsts {

    /**
     * Holds only constants, so it is never instantiated.
     */
    private LocalEventConsts() { }

    /**
     * Keeps every action distinct from other action strings in LocalBroadcaster's map, which
     * matches actions by exact string.
     */
    private static final String PREFIX = "com.dralatec.traceback.";

    // Activity lifecycle, relayed by ActivityTracker.
    public static final String EVENT_ACTIVITY_CREATED = PREFIX + "ACTIVITY_CREATED";
    public static final String EVENT_ACTIVITY_STARTED = PREFIX + "ACTIVITY_STARTED";
    public static final String EVENT_ACTIVITY_RESUMED = PREFIX + "ACTIVITY_RESUMED";
    public static final String EVENT_ACTIVITY_PAUSED = PREFIX + "ACTIVITY_PAUSED";
    public static final String EVENT_ACTIVITY_STOPPED = PREFIX + "ACTIVITY_STOPPED";
    public static final String EVENT_ACTIVITY_SAVE_INSTANCE_STATE = PREFIX + "ACTIVITY_SAVE_INSTANCE_STATE";
    public static final String EVENT_ACTIVITY_DESTROYED = PREFIX + "ACTIVITY_DESTROYED";
    /**
     * TracebackIntegration.initialize listens for this action and refreshes the installed-apps
     * list on each foreground.
     */
    public static final String EVENT_APP_TO_FOREGROUND = PREFIX + "APP_TO_FOREGROUND";
    public static final String EVENT_APP_TO_BACKGROUND = PREFIX + "APP_TO_BACKGROUND";

    // Connectivity, sent by NetworkChangeReceiver.
    public static final String EVENT_NETWORK_CONNECTED = PREFIX + "NETWORK_CONNECTED";
    /**
     * Only the connected action starts a delivery, through TracebackIntegration's receiver. After
     * a disconnect, AppContextHolder.send still stores events, and they wait for the next connect.
     */
    public static final String EVENT_NETWORK_DISCONNECTED = PREFIX + "NETWORK_DISCONNECTED";

    // Ad events, broadcast by the ad-network integrations.
    public static final String EVENT_START_DISPLAY_TIMER = PREFIX + "START_DISPLAY_TIMER";
    /**
     * The ad events below are matched only by their action string. Their details travel as JSON
     * text under EVENT_KEY_USER_INFO.
     */
    public static final String EVENT_AD_DISPLAYED = PREFIX + "AD_DISPLAYED";
    public static final String EVENT_AD_DISPLAYED_CANCEL = PREFIX + "AD_DISPLAYED_CANCEL";
    public static final String EVENT_IMP_EXTRA = PREFIX + "IMP_EXTRA";
    public static final String EVENT_AD_CREDITED = PREFIX + "AD_CREDITED";
    public static final String EVENT_AD_REWARDED = PREFIX + "AD_REWARDED";
    public static final String EVENT_AD_CLICKED = PREFIX + "AD_CLICKED";
    public static final String EVENT_I_CLICKED = PREFIX + "I_CLICKED";
    public static final String EVENT_CLICK_EXTRA = PREFIX + "CLICK_EXTRA";
    public static final String EVENT_AD_CLOSED = PREFIX + "AD_CLOSED";
    public static final String EVENT_VIDEO_STARTED = PREFIX + "VIDEO_STARTED";
    public static final String EVENT_VIDEO_SKIPPED = PREFIX + "VIDEO_SKIPPED";
    public static final String EVENT_VIDEO_COMPLETED = PREFIX + "VIDEO_COMPLETED";
    public static final String EVENT_BROWSER_DISPLAYED = PREFIX + "BROWSER_DISPLAYED";
    public static final String EVENT_BROWSER_CLICKED = PREFIX + "BROWSER_CLICKED";
    public static final String EVENT_BROWSER_CLOSED = PREFIX + "BROWSER_CLOSED";

    // Intent extras.
    /** The event's JSON, as a string. */
    public static final String EVENT_KEY_USER_INFO = "user_info";
    /** Followed by the object's index: the id that DeviceInfo.storePendingObject returned. */
    public static final String EVENT_KEY_OBJECT_UUID = "object_uuid_";

    // Keys of the event JSON.
    public static final String EVENT_KEY_ACTIVITY = "activity";
    /**
     * The time of the event, for example from System.currentTimeMillis().
     */
    public static final String EVENT_KEY_TIMESTAMP = "timestamp";
    public static final String EVENT_KEY_INTEGRATION = "integration";
    public static final String EVENT_KEY_IV = "iv";
    /**
     * Holds the number that Advertising.AdType.fromInt maps back to a type, from 1 (BANNER) to 4
     * (NATIVE). Any other number maps to null.
     */
    public static final String EVENT_KEY_AD_TYPE = "ad_type";
    public static final String EVENT_KEY_AD_HASH = "ad_hash";
    public static final String EVENT_KEY_USE_SAFE_MODE = "use_safe_mode";
    public static final String EVENT_KEY_FORCE_SEND_EVENT = "force_send_event";
    /**
     * The safe-mode, force-send and do-not-send keys are flags inside the event JSON, next to the
     * ad's other fields.
     */
    public static final String EVENT_KEY_DO_NOT_SEND_EVENT = "do_not_send_event";
    public static final String EVENT_KEY_TIME_DISPLAYED = "time_displayed";
    public static final String EVENT_KEY_CLICK_URL = "click_url";
    public static final String EVENT_KEY_FINAL_URL = "final_url";
    /**
     * The click, final and destination URLs are separate keys, so each can be set on its own.
     */
    public static final String EVENT_KEY_DESTINATION_URL = "destination_url";
    public static final String EVENT_KEY_AD_PACKAGE = "ad_package";
    public static final String EVENT_KEY_ADVERTISER_ID = "advertiser_id";
    /**
     * Holds Advertising.AdvertiserIdType.getValue(), from 1 (PACKAGE_NAME) to 3 (DOMAIN). It tells
     * the reader how to interpret the advertiser_id value.
     */
    public static final String EVENT_KEY_ADVERTISER_ID_TYPE = "advertiser_id_type";
}
