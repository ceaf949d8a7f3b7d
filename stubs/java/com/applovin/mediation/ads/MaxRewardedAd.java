// Stands in for the AppLovin MAX SDK (com.applovin:applovin-sdk), whose ad network cannot be reached here.
// Loads and shows as FullscreenAd does.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.util.Log;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd extends FullscreenAd {
    /** Set only by a test, as an ad network with an ad to show. */
    public static boolean fill = false;

    private MaxRewardedAd(String adUnitId) {
        super("rewarded", adUnitId);
    }

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        Log.d("AppLovinStub", "MaxRewardedAd " + adUnitId);
        return new MaxRewardedAd(adUnitId);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    @Override
    boolean fills() {
        return fill;
    }
}
