// Stands in for the AppLovin MAX SDK (com.applovin:applovin-sdk), whose ad network cannot be reached here.
// No ad network answers, so every load ends in onAdLoadFailed, delivered on the main thread, unless a
// test sets fill: a load then succeeds, and showAd shows the ad, which is closed at once.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;

public class MaxInterstitialAd {
    /** Set only by a test, as an ad network with an ad to show. */
    public static boolean fill = false;

    private final String adUnitId;
    private final MaxAd ad;
    private boolean ready;
    private MaxAdListener listener;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
        this.ad = () -> adUnitId;
        Log.d("AppLovinStub", "MaxInterstitialAd " + adUnitId);
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        Log.d("AppLovinStub", "interstitial loadAd " + adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            ready = fill;
            if (ready) listener.onAdLoaded(ad);
            else listener.onAdLoadFailed(adUnitId, new MaxError() {});
        });
    }

    public void showAd(Activity activity) {
        Log.d("AppLovinStub", "interstitial showAd " + adUnitId);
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
