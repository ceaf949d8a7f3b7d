// Stands in for the AppLovin MAX SDK (com.applovin:applovin-sdk), whose ad network cannot be reached here.
// What its full-screen ads share. No ad network answers, so every load ends in onAdLoadFailed,
// delivered on the main thread, unless a test sets the ad's fill: a load then succeeds, and showAd
// shows the ad, which is closed at once.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

abstract class FullscreenAd {
    private final String kind;
    private final String adUnitId;
    private final MaxAd ad;
    private boolean ready;
    MaxAdListener listener;

    FullscreenAd(String kind, String adUnitId) {
        this.kind = kind;
        this.adUnitId = adUnitId;
        this.ad = () -> adUnitId;
    }

    /** Whether a test has the ad network fill this kind of ad. */
    abstract boolean fills();

    public void loadAd() {
        Log.d("AppLovinStub", kind + " loadAd " + adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            ready = fills();
            if (ready) listener.onAdLoaded(ad);
            else listener.onAdLoadFailed(adUnitId, new MaxError() {});
        });
    }

    public void showAd(Activity activity) {
        Log.d("AppLovinStub", kind + " showAd " + adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (!ready) {
                listener.onAdDisplayFailed(ad, new MaxError() {});
                return;
            }
            ready = false;
            listener.onAdDisplayed(ad);
            listener.onAdHidden(ad);
        });
    }
}
