// Stands in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics); the service cannot be reached here.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    public static final class Event {
        public static final String SCREEN_VIEW = "screen_view";
        public static final String APP_OPEN = "app_open";

        private Event() {}
    }

    private FirebaseAnalytics() {}

    /**
     * Returns a new object on each call, unlike Firebase, which returns one shared instance.
     */
    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        Log.d("FirebaseStub", "logEvent " + name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        Log.d("FirebaseStub", "setUserProperty " + name + "=" + value);
    }

    public void setUserId(String id) {
        Log.d("FirebaseStub", "setUserId " + id);
    }
}
