// Stands in for the AppLovin MAX SDK (com.applovin:applovin-sdk), whose ad network cannot be reached here.
// Loads and shows as FullscreenAd does.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.util.Log;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd extends FullscreenAd {
    /** Set only by a test, as an ad network with an ad to show. */
    public static boolean fill = false;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super("interstitial", adUnitId);
        Log.d("AppLovinStub", "MaxInterstitialAd " + adUnitId);
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    @Override
    boolean fills() {
        return fill;
    }
}
