/*
 * Wraps the Firebase Analytics instance kept on MyApp, so every call does nothing while that
 * instance is null. Besides plain events and user properties, it sends screen views and campaign
 * attribution read from the utm_source, utm_medium and utm_campaign query parameters of a deep
 * link.
 */
package app.fenrelin.utils

import android.net.Uri
import android.os.Bundle
import android.util.Log
import app.fenrelin.utils.MyApp.Companion.firebaseAnalytics
import com.google.firebase.analytics.FirebaseAnalytics

abstract class Analytic {
    companion object {
        fun logEvent(eventName: String) {
            MyApp.firebaseAnalytics?.logEvent(eventName, null)
        }

        fun logEvent(eventName: String, params: Bundle) {
            MyApp.firebaseAnalytics?.logEvent(eventName, params)
        }

        fun userProperty(key: String, value: String) {

            MyApp.firebaseAnalytics?.setUserProperty(key, value)

        }

        fun logScreenView(screenName: String, screenClass: String) {
            firebaseAnalytics?.let {
                val bundle = Bundle()
                bundle.putString("s_name", screenName)
                bundle.putString("s_class", screenClass)
                it.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
            }
        }

        fun trackInstall(deepLink: Uri) {
            val source = deepLink.getQueryParameters("utm_source")
            val medium = deepLink.getQueryParameters("utm_medium")
            val campaign = deepLink.getQueryParameters("utm_campaign")

            val bundle = Bundle()
            // Only the first value of a repeated parameter is kept. For example,
            // ?utm_source=a&utm_source=b records source "a".
            if (source.size > 0) bundle.putString("source", source[0])
            if (medium.size > 0) bundle.putString("medium", medium[0])
            if (campaign.size > 0) bundle.putString("campaign", campaign[0])

            // A link with none of the three parameters logs nothing. Otherwise the same bundle is
            // sent twice, as campaign_details and as app_open.
            if (!bundle.isEmpty) {
                firebaseAnalytics?.logEvent("campaign_details", bundle)
                firebaseAnalytics?.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle)
                Log.d("campaign_details", bundle.toString())
            }
        }
    }
}
