// Stands in for the OneSignal push SDK (com.onesignal.OneSignal); the push service cannot be reached here.
package com.onesignal;

import android.content.Context;
import android.util.Log;

public final class OneSignal {
    private OneSignal() {}

    public static void initWithContext(Context context) {
        Log.d("OneSignalStub", "initWithContext " + context.getPackageName());
    }

    public static void setAppId(String appId) {
        Log.d("OneSignalStub", "setAppId " + appId);
    }

    /**
     * Only logs here, while OneSignal itself asks the user for notification permission.
     */
    public static void promptForPushNotifications() {
        Log.d("OneSignalStub", "promptForPushNotifications");
    }

    public static void sendTag(String key, String value) {
        Log.d("OneSignalStub", "sendTag " + key + "=" + value);
    }

    public static void setExternalUserId(String externalId) {
        Log.d("OneSignalStub", "setExternalUserId " + externalId);
    }
}
