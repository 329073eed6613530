// Stand-in for the MoPub SDK's error codes (com.mopub.mobileads.MoPubErrorCode).
package com.mopub.mobileads;

/**
 * Why an interstitial failed to load. The stand-in fills every load, so it names no code.
 */
public enum MoPubErrorCode {
}
