/*
 * Runs SplashActivity on a first start and through its failure stages. firstStart picks a language
 * in the first-start dialog. It then waits for the splash to load the params, the app list and,
 * when one is selected, the playlist, and to start the next activity. The failure test breaks one
 * stage after another and checks that the support dialog names that stage's code.
 */
package app.fenrelin

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.fenrelin.utils.Cache
import app.fenrelin.utils.MyApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SplashTest : AppTest() {
    private val params get() = server.text("api/v6-60/global_params.json")
    private lateinit var splash: SplashActivity

    private fun select(id: String) {
        Cache.playlistId = id
        MyApp.appContainer!!.selectedPlaylist = id
    }

    /** Starts the splash, picks a language in its first-start dialog, returns what it opens next. */
    private fun firstStart(button: Int, lang: String): Intent {
        // APP_LIST is cleared so it must be reloaded. The cached params say hideAds is true, so
        // reading false afterwards shows the params were fetched again.
        MyApp.APP_LIST = null
        Cache.setGlobalParams(params.replace("\"hideAds\": false", "\"hideAds\": true"))
        splash = start(SplashActivity::class.java).get()
        val dialog = latestDialog() as AlertDialog
        assertEquals(View.GONE, splash.findViewById<View>(R.id.loading).visibility)
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isShown)
        dialog.getButton(button).performClick()
        idle()
        assertEquals(lang, Cache.lang)
        var next: Intent? = null
        // The intent is kept from inside the poll, which ends as soon as one has been started.
        waitFor { next(splash)?.also { next = it } != null }
        assertTrue(splash.isFinishing)
        assertFalse(MyApp.getGlobalParams().hideAds)
        assertEquals(server.text("api/v6-60/apps_list.json").trim(), Cache.getAppsList())
        // The server's app list holds seven apps.
        assertEquals(7, MyApp.APP_LIST!!.size)
        return next!!
    }

    @Test
    fun firstStartAsksTheLanguageThenLoadsAndOpensTheAppsList() {
        val next = firstStart(DialogInterface.BUTTON_NEGATIVE, "en")
        assertEquals(AppsListActivity::class.java.name, next.component!!.className)
        assertEquals("Hikari", MyApp.APP_LIST!![0].title)
    }

    @Test
    fun withAPlaylistSelectedItIsFetchedAndThePlayerOpens() {
        select("north_road")
        Cache.setPlaylistParam("type", "series")
        Cache.setPlaylistParam("title", "North Road")
        Cache.setPlaylistParam("app_lang", "ar")
        val next = firstStart(DialogInterface.BUTTON_POSITIVE, "ar")
        // With Arabic chosen, the title carries the type and title params plus a suffix in that
        // language.
        assertEquals("Series North Road (حلقات مدبلجة)", splash.findViewById<TextView>(R.id.titleText).text.toString())
        assertEquals(PlayerActivity::class.java.name, next.component!!.className)
        assertEquals(server.text("api/v6-60/playlist/north_road.json").trim(), Cache.getPlayList())
        // The playlist's load stamp is stored under a key prefixed with its id.
        assertTrue(Cache.getCacheDataLong("north_road:load_playlist") > 0)
        assertEquals("نور", MyApp.APP_LIST!![0].title)
        assertEquals(1, Cache.getFirstOpen())
    }

    @Test
    fun eachFailingStageShowsTheSupportDialogWithItsCode() {
        Cache.lang = "en"
        fun failsWith(code: String) {
            val splash = start(SplashActivity::class.java).get()
            // Waits until the dialog shows with the code between ": " markers. The idle then makes
            // sure nothing starts afterwards and that loading stays hidden.
            waitFor { dialogText().contains(": $code: ") && latestDialog()!!.isShowing }
            idle(3000)
            assertNull(next(splash))
            assertEquals(View.GONE, splash.findViewById<ProgressBar>(R.id.loading).visibility)
        }
        Cache.setGlobalParams(params.replace("\"checkInstalledSource\": false", "\"checkInstalledSource\": true"))
        // With the source check on and no installer recorded, the splash stops at code 9999.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, null) // installed outside the store
        failsWith("9999")
        assertEquals(0, Cache.getCacheDataLong("load_GlobalParams")) // nothing past the check
        // Replacing the quoted "v6-60" value with "missing" makes the params stage fail with 1110,
        // so its stamp stays 0.
        Cache.setGlobalParams(params.replace("\"v6-60\"", "\"missing\""))
        failsWith("1110")
        assertEquals(0, Cache.getCacheDataLong("load_GlobalParams"))
        Cache.setCacheDataLong("load_GlobalParams", System.currentTimeMillis())
        // A fresh params stamp skips that stage, so the app list, still using the changed params,
        // fails with 1111.
        failsWith("1111")
        Cache.setCacheDataLong("load_APPLIST", System.currentTimeMillis())
        select("hikari")
        // With the app list stamp also fresh and a playlist selected, the playlist stage fails
        // with 1112.
        failsWith("1112")
    }
}
