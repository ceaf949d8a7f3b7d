/*
 * Sets up process-wide state when the application starts: shared preferences, the dependency
 * container, ad SDK privacy settings and initialisation, and analytics. Its companion exposes that
 * state to the rest of the app. Its getGlobalParams() turns the cached global-parameter JSON into
 * an object on every call, which the URL and ad-interval helpers rely on.
 */
package app.fenrelin.utils

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.media3.common.util.UnstableApi

import app.fenrelin.R
import app.fenrelin.helper.AppContainer
import app.fenrelin.model.AppItemModal
import app.fenrelin.model.GlobalParamItemModal

import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.facebook.ads.AdSettings
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

@UnstableApi
class MyApp : Application() {
    companion object {
        /**
         * Declared lateinit, so reading it before onCreate has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var mPrefs: SharedPreferences
        var appContainer: AppContainer? = null
            private set
        var firebaseAnalytics: FirebaseAnalytics? = null
        var APP_LIST: ArrayList<AppItemModal.AppItem>? = null
        var APP_LIST_TEMP: ArrayList<AppItemModal.AppItem>? = null
        var APP_LIST_FAVORITE: ArrayList<AppItemModal.AppItem> = ArrayList()

        /**
         * Falls back to a default-constructed item when the cache holds null or empty text, or
         * when reading or parsing throws. Callers get defaults instead of an exception.
         */
        fun getGlobalParams(): GlobalParamItemModal.GlobalParamItem {
            try {
                val json: String? = Cache.getGlobalParams()
                return if (!json.isNullOrEmpty()) {
                    val type = object : TypeToken<GlobalParamItemModal.GlobalParamItem>() {}.type
                    Gson().fromJson(json, type)
                } else GlobalParamItemModal.GlobalParamItem()
            } catch (_: Exception) {
                return GlobalParamItemModal.GlobalParamItem()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        mPrefs = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        appContainer = AppContainer(this)

        // Each SDK step has its own try block, so a failure in one still lets the later ones run.
        // Errors are dropped without logging.
        try {
            AdSettings.setDataProcessingOptions(emptyArray())
        } catch (_: Exception) {}

        try {
            // Applovin
            AppLovinPrivacySettings.setHasUserConsent(true, this)
            AppLovinPrivacySettings.setIsAgeRestrictedUser(false, this)
            AppLovinPrivacySettings.setDoNotSell(true, this)
            // The privacy flags are set before initialize() is called. The callback runs when
            // initialisation completes and only logs the reported country code.
            val initConfig: AppLovinSdkInitializationConfiguration =
                AppLovinSdkInitializationConfiguration.builder(
                    getString(R.string.applovin_sdkey), this
                ).setMediationProvider("max").build()
            AppLovinSdk.getInstance(this).initialize(initConfig) {
                Log.d("Applovin", "SDK INIT: ${it.countryCode}")
            }

        } catch (_: Exception) {}

        // If getInstance throws, firebaseAnalytics stays null, and logging is skipped.
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        } catch (_: Exception) {}
    }

}
