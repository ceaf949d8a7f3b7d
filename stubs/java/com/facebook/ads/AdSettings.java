// Stands in for Facebook Audience Network's com.facebook.ads.AdSettings; the network cannot be reached here.
package com.facebook.ads;

import android.util.Log;
import java.util.Arrays;

public final class AdSettings {
    private AdSettings() {}

    public static void setDataProcessingOptions(String[] options) {
        Log.d("FacebookAdsStub", "setDataProcessingOptions " + Arrays.toString(options));
    }
}
