package com.dralatec.traceback;

/**
 * The app's callback for the ads that the integrations display and close.
 */
public interface AdListener {
    /**
     * adType uses Advertising.AdType, whose fromInt gives null for any unknown number.
     */
    void adDisplayed(String integration, Advertising.AdType adType);

    void adClosed(String integration, Advertising.AdType adType);
}
