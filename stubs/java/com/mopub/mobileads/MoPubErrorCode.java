// Stand-in for the MoPub SDK's error codes (com.mopub.mobileads.MoPubErrorCode).
package com.mopub.mobileads;

/**
 * Why an interstitial failed to load. The stand-in has no ad server, so every load ends in no
 * fill.
 */
public enum MoPubErrorCode {
    NETWORK_NO_FILL("No ad was available to show.");

    private final String message;

    MoPubErrorCode(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
