/*
 * Checks the reports the app sends or logs. These are ad impressions and app clicks posted to the
 * server's insert endpoints, one campaign event built from the install referrer, and the timing of
 * interstitial loads. Flags in the cached global params gate the inserts. Stub ad and analytics
 * classes write log lines that the tests count.
 */
package app.fenrelin

import android.app.Activity
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.Bundle
import app.fenrelin.helper.MyDatabase
import app.fenrelin.utils.Cache
import app.fenrelin.utils.MyApp
import app.fenrelin.utils.Utils
import com.applovin.mediation.ads.MaxInterstitialAd
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class ReportsTest : AppTest() {
    /**
     * Caches the server's global params after applying each pair as a literal substring
     * replacement; with no pairs they are cached unchanged.
     */
    private fun params(vararg edits: Pair<String, String>) = Cache.setGlobalParams(
        edits.fold(server.text("api/v6-60/global_params.json")) { s, (k, v) -> s.replace(k, v) })

    /**
     * Counts the server's recorded requests to one insert endpoint for one app id.
     */
    private fun inserts(kind: String, id: String) = server.inserts().count { it["path"] == "/api/insert/$kind.php" && it["appid"] == id }

    private fun logs(tag: String, prefix: String) = ShadowLog.getLogsForTag(tag).count { it.msg.startsWith(prefix) }

    @Test
    fun adImpressionsAndAppClicksReachTheServerOnlyWhenAllowedAndAClickOncePerApp() {
        // With both flags false, calls for r_off must send nothing and leave its click flag unset.
        params("\"insertAdImpressions\": true" to "\"insertAdImpressions\": false", "\"insertAppClick\": true" to "\"insertAppClick\": false")
        MyDatabase.insertAdImpressions(app, "r_off", "applovin")
        MyDatabase.insertAppClick(app, "r_off")
        params()
        MyDatabase.insertAdImpressions(app, "r_on", "applovin")
        MyDatabase.insertAppClick(app, "r_on")
        // Waits for r_on's cached click flag and for exactly one impression insert.
        waitFor { Cache.getCacheDataBoolean("click_r_on", false) && inserts("ad_impressions", "r_on") == 1 }
        // The network name passed to insertAdImpressions arrives in the floor field.
        assertEquals("applovin", server.inserts().last { it["appid"] == "r_on" && it.containsKey("floor") }["floor"])
        // A second click for r_on sends nothing more, while r_two is sent once. That gives counts
        // 0, 0, 1, 1.
        MyDatabase.insertAppClick(app, "r_on")
        MyDatabase.insertAppClick(app, "r_two")
        waitFor { Cache.getCacheDataBoolean("click_r_two", false) }
        assertEquals(listOf(0, 0, 1, 1), listOf(inserts("ad_impressions", "r_off"), inserts("app_click", "r_off"), inserts("app_click", "r_on"), inserts("app_click", "r_two")))
        assertTrue(!Cache.getCacheDataBoolean("click_r_off", false))
    }

    /** The Play Store's referrer service as a bound service answering [referrer]. */
    private fun playStore(referrer: String) {
        val pm = shadowOf(app.packageManager)
        // Installs a package under the store's name, with the referrer service component and its
        // bind intent filter, so that binding finds it.
        pm.installPackage(PackageInfo().apply { packageName = "com.android.vending"; versionCode = 90000000 })
        val service = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        pm.addServiceIfNotPresent(service)
        pm.addIntentFilterForService(service, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        // Only c is overridden: it returns the given referrer string under install_referrer.
        val binder = object : Binder(), IGetInstallReferrerService {
            init { attachInterface(this, IGetInstallReferrerService::class.java.name) }
            override fun c(request: Bundle) = Bundle().apply { putString("install_referrer", referrer) }
            override fun asBinder() = this
        }
        shadowOf(app).setComponentNameAndServiceForBindService(service, binder)
    }

    @Test
    fun theInstallReferrersUtmParametersBecomeOneCampaignEventOnce() {
        // utm_source appears twice; the event must carry source=google, the first value.
        playStore("utm_source=google&utm_medium=cpc&utm_campaign=spring&utm_source=other")
        Cache.lang = "en"
        // Fresh load stamps let the splash skip reloading the params and app list.
        Cache.setCacheDataLong("load_GlobalParams", System.currentTimeMillis())
        Cache.setCacheDataLong("load_APPLIST", System.currentTimeMillis())
        start(SplashActivity::class.java)
        idle(2000)
        // The first start sets first_opn_2 and logs exactly one campaign event.
        assertTrue(Cache.getCacheDataBoolean("first_opn_2", false))
        val events = ShadowLog.getLogsForTag("FirebaseStub").filter { it.msg.startsWith("logEvent campaign_details ") }
        assertEquals(1, events.size)
        listOf("source=google", "medium=cpc", "campaign=spring").forEach { assertTrue(events[0].msg, events[0].msg.contains(it)) }
        // A second start logs no further campaign event.
        start(SplashActivity::class.java)
        idle(2000)
        assertEquals(1, logs("FirebaseStub", "logEvent campaign_details "))
    }

    @Test
    fun theInterstitialStampIsBackdatedAndFollowsTheFrequencyRange() {
        Cache.lang = "en"
        Cache.setAppsList(server.text("api/v6-60/apps_list.json"))
        MyApp.APP_LIST = Utils.loadAppsList(Robolectric.buildActivity(Activity::class.java).get(), false)
        Cache.setPlayList("hikari", server.text("api/v6-60/playlist/hikari.json"))
        Cache.playlistId = "hikari"
        MyApp.appContainer!!.selectedPlaylist = "hikari"
        MyApp.appContainer!!.tubeType = "anime"
        val before = System.currentTimeMillis()
        val player = Robolectric.buildActivity(PlayerActivity::class.java).create().start().resume()
        // A minute of idle is enough for the first load. The stored stamp falls 420 000 ms before
        // a moment inside the test's time window.
        idle(60_000)
        assertEquals(1, logs("AppLovinStub", "interstitial loadAd"))
        assertTrue(Cache.getCacheDataLong("INTERSTITIAL_ADS") in before - 420_000..System.currentTimeMillis() - 420_000)
        // Anime waits 1 to 2 minutes (params) plus at most 6 s.
        Cache.setCacheDataLong("INTERSTITIAL_ADS", System.currentTimeMillis() - 50_000)
        idle(30_000)
        // 50 s ago is still within the wait, so nothing loads. At 130 s ago even 2 minutes plus 6
        // s has passed, so one more load follows.
        assertEquals(1, logs("AppLovinStub", "interstitial loadAd"))
        Cache.setCacheDataLong("INTERSTITIAL_ADS", System.currentTimeMillis() - 130_000)
        idle(30_000)
        assertEquals(2, logs("AppLovinStub", "interstitial loadAd"))
        // A loaded ad is shown: its impression is reported, and closing it stores the real time.
        MaxInterstitialAd.fill = true
        try {
            // A stamp of 0 is past any wait, so the next load comes and the filled ad is shown.
            Cache.setCacheDataLong("INTERSTITIAL_ADS", 0)
            val shown = System.currentTimeMillis()
            idle(30_000)
            assertTrue(Cache.getCacheDataLong("INTERSTITIAL_ADS") >= shown)
            waitFor { inserts("ad_impressions", "hikari") == 1 }
        } finally {
            // fill is static stub state, reset here so later tests get no ads.
            MaxInterstitialAd.fill = false
        }
        player.pause().stop().destroy()
    }
}
