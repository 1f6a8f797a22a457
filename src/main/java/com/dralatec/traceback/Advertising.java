package com.dralatec.traceback;

/**
 * The ad and advertiser id types that the integrations report as numbers.
 */
public final class Advertising {

    private Advertising() { }

    public enum AdType {
        BANNER(1),
        INTERSTITIAL(2),
        VIDEO(3),
        NATIVE(4);

        private final int value;

        AdType(int value) {
            this.value = value;
        }

        /** The type with this value, null for any other. */
        public static AdType fromInt(int value) {
            // A linear scan. Any number outside 1 to 4, such as 0 or 5, gives null, so callers
            // must check for null.
            for (AdType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum AdvertiserIdType {
        PACKAGE_NAME(1),
        AMAZON_ID(2),
        DOMAIN(3);

        private final int value;

        AdvertiserIdType(int value) {
            this.value = value;
        }

        /**
         * This is the number reported for the type. Renumbering a constant changes what is
         * reported.
         */
        public int getValue() {
            return value;
        }
    }
}
