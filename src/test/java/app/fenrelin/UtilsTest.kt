/*
 * Tests how Utils and Global load the app list, build request URLs, pick interstitial ad intervals
 * and decide when to refetch cached data, using the api/v6-60 files the test server serves. The
 * fetch tests stamp a cache time just inside a refresh window and expect no fetch, then just
 * outside it and expect a fetch and a new stamp. Three of them then break the API version, so a
 * fetch fails and its stamp is reset to 0. The done and failed callbacks append to calls, and
 * waitFor polls that list because fetched results arrive later.
 */
package app.fenrelin

import app.fenrelin.model.AppItemModal
import app.fenrelin.utils.Cache
import app.fenrelin.utils.Functions
import app.fenrelin.utils.Global
import app.fenrelin.utils.MyApp
import app.fenrelin.utils.Utils
import com.google.gson.Gson
import java.io.ByteArrayInputStream
import java.io.SequenceInputStream
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UtilsTest : AppTest() {
    private val min = 60_000L
    /**
     * 86,400,000 ms. The window tests stamp times one minute inside or outside multiples of this.
     */
    private val day = 24 * 60 * min
    /**
     * Callbacks may append to this list while the test polls it, so it must be safe to share
     * between threads.
     */
    private val calls = CopyOnWriteArrayList<String>()
    private val done: () -> Unit = { calls += "done" }
    private val failed: (String) -> Unit = { calls += "failed" }
    private fun now() = Calendar.getInstance().timeInMillis
    /**
     * Starts a FaqActivity and returns it, to be passed to the Utils calls as the activity.
     */
    private fun host() = start(FaqActivity::class.java).get()
    private fun data(name: String) = server.text("api/v6-60/$name").trim()
    /**
     * Turns every v6-60 in the cached global params into none, so the URLs built from them name a
     * path the data lacks and the next fetch fails.
     */
    private fun breakApiVersion() = Cache.setGlobalParams(data("global_params.json").replace("v6-60", "none"))

    @Test
    fun loadAppsListTitlesByLanguageFiltersAndFavorites() {
        val act = host()
        // MyApp's lists are static and outlive a test, so the favorites are cleared before
        // loading.
        MyApp.APP_LIST_FAVORITE.clear()
        Cache.setAppsList(data("apps_list.json"))
        // The favorites are stored as appId_lang. "gone" matches no app, so only paper_moon and
        // kaze come back at the favorites check below.
        MyApp.mPrefs.edit().putString("favorite_list", "paper_moon_en,kaze_ar,gone").commit()
        Cache.lang = "en"
        val list = Utils.loadAppsList(act, false)
        assertEquals(7, list.size)
        assertEquals(listOf("Hikari", "الريح"), list.take(2).map { it.title })
        assertEquals(listOf("hikari"), MyApp.APP_LIST_TEMP!!.map { it.appId })
        assertEquals(listOf("paper_moon", "kaze"), MyApp.APP_LIST_FAVORITE.map { it.appId })
        // The title follows Cache.lang: with "en", title_en wins over title_ar.
        assertEquals("Hikari", Gson().fromJson("""{"title_ar":"نور","title_en":"Hikari"}""", AppItemModal.AppItem::class.java).title)
        // a stream that reports less than it holds is read whole
        assertEquals("apps", Functions.inputStreamToString(SequenceInputStream(ByteArrayInputStream("ap".toByteArray()), ByteArrayInputStream("ps".toByteArray()))))
        Cache.lang = "ar"
        // With the tube type changed, APP_LIST_TEMP holds north_road instead of hikari.
        MyApp.appContainer!!.tubeType = "series"
        assertEquals("نور", Utils.loadAppsList(act, false)[0].title)
        assertEquals(listOf("north_road"), MyApp.APP_LIST_TEMP!!.map { it.appId })
        // A second load still leaves two favorites, so reloading does not add them again.
        assertEquals(2, MyApp.APP_LIST_FAVORITE.size)
        // With true as the second argument, the same data yields six apps rather than seven.
        assertEquals(6, Utils.loadAppsList(act, true).size)
    }

    @Test
    fun urlBuildersUseJsonPathOnSpacesDomains() {
        val h = "https://" + server.host()
        assertEquals("$h/api/v6-60/apps_list.json", Global.GET_APPS_LIST())
        assertEquals("$h/api/v6-60/playlist/hikari.json", Global.GET_PLAYLIST("hikari"))
        assertEquals("$h/api/v6-60/global_params.json", Global.GET_GLOBAL_PARAMS())
        assertEquals("$h/api/v6-60/faq_list.json", Global.GET_FAQ_LIST())
        assertEquals("$h/api/icons/ic_hikari.png", Global.GET_ICON_URL("hikari"))
        assertEquals("$h/api/splash/hikari.jpg", Global.GET_SPLASH("hikari"))
        // On a digitaloceanspaces apiDomain the JSON path becomes /json/<apiVersion>. An images
        // host that is not on spaces keeps /api/icons.
        Cache.setGlobalParams("""{"apiDomain":"a.digitaloceanspaces.com","apiImages":"i.example","apiVersion":"v7"}""")
        val s = "https://a.digitaloceanspaces.com/json/v7"
        assertEquals("$s/apps_list.json", Global.GET_APPS_LIST())
        assertEquals("$s/playlist/hikari.json", Global.GET_PLAYLIST("hikari"))
        assertEquals("$s/global_params.json", Global.GET_GLOBAL_PARAMS())
        assertEquals("$s/faq_list.json", Global.GET_FAQ_LIST())
        assertEquals("https://i.example/api/icons/ic_k.png", Global.GET_ICON_URL("k"))
        Cache.setGlobalParams("""{"apiImages":"i.digitaloceanspaces.com"}""")
        // On a spaces images host the /api prefix is dropped for icons and splash images.
        assertEquals("https://i.digitaloceanspaces.com/icons/ic_k.png", Global.GET_ICON_URL("k"))
        assertEquals("https://i.digitaloceanspaces.com/splash/k.jpg", Global.GET_SPLASH("k"))
        // With no apiDomain or apiVersion in the params, the URLs fall back to data-server.example
        // and v6-60.
        assertEquals("https://data-server.example/api/v6-60/faq_list.json", Global.GET_FAQ_LIST())
    }

    @Test
    fun interstitialFrequencyFollowsTheTubeTypeRange() {
        Cache.setGlobalParams("""{"minFreqAdsAnime":1,"maxFreqAdsAnime":1,"minFreqAdsCartoon":2,"maxFreqAdsCartoon":2,
            "minFreqAdsSeries":3,"maxFreqAdsSeries":4,"minFreqAdsMovie":5,"maxFreqAdsMovie":5}""")
        // A null tube type and an unknown one both get the anime range.
        for ((type, lo, hi) in listOf(Triple("anime", 1, 1), Triple("cartoon", 2, 2), Triple("series", 3, 4),
                Triple("movie", 5, 5), Triple(null, 1, 1), Triple("other", 1, 1))) {
            MyApp.appContainer!!.tubeType = type
            // Repeated because the interval varies from call to call. For series (3 to 4), each
            // value must lie within 180,000 to 246,000 ms, which allows up to 6,000 ms above the
            // max.
            repeat(30) {
                val ms = Global.INTERSTITIAL_ADS_FREQ_EVERY()
                assertTrue("$type $ms", ms in lo * 60_000..hi * 60_000 + 6_000)
            }
        }
    }

    @Test
    fun appsListFetchesOnlyAfterADayOrWhenForced() {
        val act = host()
        // The stamp is a minute inside the one-day window, so done is called at once and nothing
        // is fetched.
        Cache.setCacheDataLong("load_APPLIST", now() - day + min)
        Utils.setAppsList(act, false, done, failed)
        assertEquals(listOf("done"), calls)
        assertNull(Cache.getAppsList())
        // A minute past the window, so this call fetches.
        Cache.setCacheDataLong("load_APPLIST", now() - day - min)
        val t = now()
        Utils.setAppsList(act, false, done, failed)
        waitFor { calls.size == 2 }
        assertTrue(Cache.getAppsList()!!.contains("\"paper_moon\""))
        assertTrue(Cache.getCacheDataLong("load_APPLIST") >= t)
        breakApiVersion()
        // Forcing fetches regardless of the stamp.
        Utils.setAppsList(act, true, done, failed)
        waitFor { calls.size == 3 }
        assertEquals("failed", calls[2])
        // The failure resets the stamp to 0, so the next call retries.
        assertEquals(0L, Cache.getCacheDataLong("load_APPLIST"))
    }

    @Test
    fun globalParamsFetchOnlyAfter45Minutes() {
        val act = host()
        // hideAds is flipped so that cached params can be told apart from fetched ones.
        val marked = data("global_params.json").replace("\"hideAds\": false", "\"hideAds\": true")
        Cache.setGlobalParams(marked)
        Cache.setCacheDataLong("load_GlobalParams", now() - 44 * min)
        Utils.setGlobalParams(act, done, failed)
        assertEquals(listOf("done"), calls)
        assertTrue(MyApp.getGlobalParams().hideAds)
        Cache.setCacheDataLong("load_GlobalParams", now() - 46 * min)
        val t = now()
        Utils.setGlobalParams(act, done, failed)
        // This is checked before waitFor, so the stamp is set when the request starts, not when it
        // answers.
        assertTrue(Cache.getCacheDataLong("load_GlobalParams") >= t)
        waitFor { calls.size == 2 }
        assertFalse(MyApp.getGlobalParams().hideAds)
        breakApiVersion()
        // A stamp of 0 lies outside any window, so this call fetches even without a force flag.
        Cache.setCacheDataLong("load_GlobalParams", 0)
        Utils.setGlobalParams(act, done, failed)
        waitFor { calls.size == 3 }
        assertEquals("failed", calls[2])
        assertEquals(0L, Cache.getCacheDataLong("load_GlobalParams"))
    }

    @Test
    fun faqListFetchesOnlyAfterAWeek() {
        val act = host()
        val inside = now() - 7 * day + min
        Cache.setCacheDataLong("load_FAQLIST_5", inside)
        Utils.setFaqList(act)
        // A minute inside the seven-day window, so the stamp is left unchanged.
        assertEquals(inside, Cache.getCacheDataLong("load_FAQLIST_5"))
        Cache.setCacheDataLong("load_FAQLIST_5", now() - 7 * day - min)
        val t = now()
        Utils.setFaqList(act)
        assertTrue(Cache.getCacheDataLong("load_FAQLIST_5") >= t)
        waitFor { Cache.getFaqList() != null }
        assertTrue(Cache.getFaqList()!!.contains("How do I get new episodes?"))
    }

    @Test
    fun playListFetchesOnlyAfterADayPerPlaylist() {
        val act = host()
        // No playlistId has been set in this test, so the call returns false and still calls done.
        assertFalse(Utils.setPlayList(act, false, done, failed))
        Cache.playlistId = "hikari"
        // The stamp key is prefixed with the playlist id, so each playlist has its own one-day
        // window.
        Cache.setCacheDataLong("hikari:load_playlist", now() - day + min)
        assertFalse(Utils.setPlayList(act, false, done, failed))
        assertEquals(listOf("done", "done"), calls)
        assertNull(Cache.getPlayList())
        Cache.setCacheDataLong("hikari:load_playlist", now() - day - min)
        val t = now()
        // True is returned when a fetch starts.
        assertTrue(Utils.setPlayList(act, false, done, failed))
        waitFor { calls.size == 3 }
        assertEquals(data("playlist/hikari.json"), Cache.getPlayList())
        assertTrue(Cache.getCacheDataLong("hikari:load_playlist") >= t)
        // No file exists for "gone", so this fetch fails and its stamp is reset.
        Cache.playlistId = "gone"
        Cache.setCacheDataLong("gone:load_playlist", now() - day - min)
        assertTrue(Utils.setPlayList(act, false, done, failed))
        waitFor { calls.size == 4 }
        assertEquals("failed", calls[3])
        assertEquals(0L, Cache.getCacheDataLong("gone:load_playlist"))
    }
}
