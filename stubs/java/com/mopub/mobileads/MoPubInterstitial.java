// Stand-in for the MoPub SDK's interstitial (com.mopub.mobileads.MoPubInterstitial, in the
// mediating form the app uses): the served SDK misses dependencies, and no ad server is reachable.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * An interstitial ad slot with no ad server behind it. load reports, on the main thread, the start
 * of a request and then no fill through the listener, as a real slot does when no network has an
 * ad. So the slot is never ready and show shows nothing.
 */
public class MoPubInterstitial {

    private static final String TAG = "MoPubInterstitial";
    private static final String PLATFORM = "MoPub";
    /** Code of one network's failure when it has no ad (HTTP "no content"). */
    private static final int NO_FILL_CODE = 204;

    private final String adUnitId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;

    public interface InterstitialAdListener {
        void onInterstitialStartLoad(MoPubInterstitial interstitial, String platform, String code);

        void onInterstitialOneErr(MoPubInterstitial interstitial, int err);

        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
        Log.i(TAG, "created " + adUnitId + " in " + activity.getClass().getSimpleName());
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        Log.i(TAG, "load " + adUnitId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onInterstitialStartLoad(MoPubInterstitial.this, PLATFORM, adUnitId);
                listener.onInterstitialOneErr(MoPubInterstitial.this, NO_FILL_CODE);
                Log.i(TAG, "no fill " + adUnitId);
                listener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NETWORK_NO_FILL);
            }
        });
    }

    public boolean isReady() {
        return false;
    }

    public boolean show() {
        Log.i(TAG, "show " + adUnitId + ": not ready");
        return false;
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
        Log.i(TAG, "destroy " + adUnitId);
    }
}
