// Stands in for the AppLovin MAX SDK (com.applovin:applovin-sdk), whose ad network cannot be reached here.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public final class AppLovinPrivacySettings {
    private AppLovinPrivacySettings() {}

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        Log.d("AppLovinStub", "setHasUserConsent " + hasUserConsent);
    }

    public static void setIsAgeRestrictedUser(boolean isAgeRestrictedUser, Context context) {
        Log.d("AppLovinStub", "setIsAgeRestrictedUser " + isAgeRestrictedUser);
    }

    public static void setDoNotSell(boolean doNotSell, Context context) {
        Log.d("AppLovinStub", "setDoNotSell " + doNotSell);
    }
}
