// Stand-in for the MoPub SDK's interstitial (com.mopub.mobileads.MoPubInterstitial, in the
// mediating form the app uses): the served SDK misses dependencies, and no ad server is reachable,
// so every load is filled with a plain ad that has no content.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * An interstitial ad slot with no ad server behind it. load reports, on the main thread, the start
 * of a request and then a loaded ad through the listener; the slot is then ready. show uses the ad
 * up: it reports it shown and then dismissed, with nothing drawn.
 */
public class MoPubInterstitial {

    private static final String TAG = "MoPubInterstitial";
    private static final String PLATFORM = "MoPub";

    private final String adUnitId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private boolean ready;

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
        // Every load succeeds with no request, where MoPub's fetches an ad and may report
        // onInterstitialFailed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onInterstitialStartLoad(MoPubInterstitial.this, PLATFORM, adUnitId);
                ready = true;
                Log.i(TAG, "loaded " + adUnitId);
                listener.onInterstitialLoaded(MoPubInterstitial.this);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public boolean show() {
        Log.i(TAG, "show " + adUnitId + (ready ? "" : ": not ready"));
        if (!ready) {
            return false;
        }
        ready = false;
        // Nothing is drawn and no activity starts: shown and dismissed come back to back, whereas
        // MoPub's show opens the ad full screen and reports dismissed when the user closes it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialShown(MoPubInterstitial.this);
                    listener.onInterstitialDismissed(MoPubInterstitial.this);
                }
            }
        });
        return true;
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
        Log.i(TAG, "destroy " + adUnitId);
    }
}
