/*
 * PlayerBase sets up the language, app list, cached playlist and container, then starts
 * PlayerActivity under Robolectric. It adds view lookups, a connectivity switch, stepped playback
 * and direct delivery of events to ExoPlayer's listeners. PlayerTest uses it to check how a cached
 * playlist becomes season and episode lists, and which URL and media id each episode gets. It also
 * covers resume, episode navigation, the periodic tick's effects, the navigation bar's intents and
 * the one-time guides. SeriesBufferTest runs alone in its own sandbox to check the buffer length
 * chosen for a series.
 */
package app.fenrelin

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.ListenerSet
import androidx.recyclerview.widget.RecyclerView
import app.fenrelin.adapter.ItemEpisodeAdapter
import app.fenrelin.model.AppItemModal
import app.fenrelin.model.VideoItemModal.VideoItem
import app.fenrelin.utils.Cache
import app.fenrelin.utils.Global
import app.fenrelin.utils.MyApp
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ismaeldivita.chipnavigation.ChipNavigationBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import smartdevelop.ir.eram.showcaseviewlib.GuideView

/** Opens the player on a cached playlist, as AppsListActivity.switchHelper leaves the app. */
abstract class PlayerBase : AppTest() {
    /**
     * Kept so that close and releasePlayer can drive the lifecycle; a reads the activity through
     * it each time.
     */
    lateinit var ctl: ActivityController<PlayerActivity>
    val a: PlayerActivity get() = ctl.get()
    /**
     * Media ids here are the season and a zero-based index that runs across seasons. With three
     * episodes in season 1, "2.3" is season 2's first, shown as Ep. 4.
     */
    val item: MediaItem get() = a.exoPlayer.currentMediaItem!!
    val uri get() = item.localConfiguration!!.uri.toString()

    /**
     * By default json is the server's copy of the playlist with this id, so passing json swaps in
     * a custom playlist under the same id. All cache and container fields are set before the
     * activity starts.
     */
    fun open(id: String = "hikari", type: String = "anime", json: String = server.text("api/v6-60/playlist/$id.json")) {
        Cache.lang = "en"
        MyApp.APP_LIST = Gson().fromJson(server.text("api/v6-60/apps_list.json"), object : TypeToken<ArrayList<AppItemModal.AppItem>>() {}.type)
        Cache.playlistId = id
        Cache.setPlaylistParam("type", type)
        Cache.setPlaylistParam("title", "Hikari")
        Cache.setPlayList(id, json)
        MyApp.appContainer!!.selectedPlaylist = id
        MyApp.appContainer!!.tubeType = type
        ctl = start(PlayerActivity::class.java)
        idle(600) // seasons fill 100 ms apart, then the episode is selected
    }

    fun close() = ctl.pause().stop().destroy()

    @After
    fun releasePlayer() {
        // A test that never opened the player has nothing to release.
        if (!::ctl.isInitialized) return
        runCatching { a.clearCacheTimer.cancel() } // the cache clear's timer runs on real time
        // Skips the lifecycle calls when a test has already closed the activity.
        if (!a.isDestroyed) close()
    }

    /** Plays on for [ms], in steps that let the player's thread keep up with the clock. */
    fun play(ms: Long) = repeat((ms / 100).toInt()) {
        idle(100)
        Thread.sleep(5)
    }

    fun <T : View> v(id: Int): T = a.findViewById(id)
    fun text(id: Int) = v<TextView>(id).text.toString()
    /**
     * Seasons are found by the resource names viewSeason1, viewSeason2 and so on.
     */
    fun season(n: Int): View = a.findViewById(a.resources.getIdentifier("viewSeason$n", "id", a.packageName))
    fun episodes(n: Int): RecyclerView = season(n).findViewById(R.id.listEpisode)
    /**
     * Expected episode URLs all point at the server's ep.mp4, with a query naming the episode.
     */
    fun url(query: String) = "https://${server.host()}/video/ep.mp4?$query"
    /**
     * The enabled state of the rewind and forward buttons, in that order.
     */
    fun enabled() = listOf(v<View>(R.id.exo_epo_rewind).isEnabled, v<View>(R.id.exo_epo_forward).isEnabled)

    /**
     * On gives the active network Wi-Fi capabilities; off sets them to null, which is what the
     * code under test sees as offline.
     */
    fun online(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, if (on) caps else null)
    }

    /** Delivers [event] to the player's listeners, which ExoPlayer keeps private. */
    fun emit(event: (Player.Listener) -> Unit) {
        // getDeclaredField looks only at the player's concrete class, so that class must declare a
        // field named listeners.
        val f = a.exoPlayer.javaClass.getDeclaredField("listeners").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (f.get(a.exoPlayer) as ListenerSet<Player.Listener>).sendEvent(0) { event(it) }
    }
}

class PlayerTest : PlayerBase() {
    @Test
    fun cachedPlaylistBecomesSeasonsAndEpisodesWithTheirUrls() {
        open()
        assertEquals("Anime Hikari", text(R.id.textViewTitle))
        // Hikari has two seasons, so the third season slot is hidden.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), (1..3).map { season(it).visibility })
        assertEquals(listOf("Season 1", "Season 2"), (1..2).map { season(it).findViewById<TextView>(R.id.textSeason).text.toString() })
        // only the continuing season shows its info icon
        assertEquals(listOf(View.GONE, View.VISIBLE), (1..2).map { season(it).findViewById<View>(R.id.imgInfo).visibility })
        // Titles are read from the laid-out rows of both seasons, in order.
        val titles = (1..2).flatMap { n -> episodes(n).let { r -> (0 until r.childCount).map { r.getChildAt(it).findViewById<TextView>(R.id.epTitle).text.toString() } } }
        assertEquals(listOf("1", "2", "3", "4", "5"), titles)
        // "custom": the folder as EPISODE_ID and a zero-padded FILE_NAME; selected but not played
        assertEquals(url("id=hikari-s1&file=01.mp4"), uri)
        assertEquals("1.0", item.mediaId)
        // The first episode is loaded but not set to play.
        assertFalse(a.exoPlayer.playWhenReady)
        assertEquals("Season 1 - Ep. 1 (1)", text(R.id.textViewSubTitle))
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), listOf(R.id.layoutLoading, R.id.layoutCardList, R.id.isContinueApp).map { v<View>(it).visibility })
        assertEquals("Note: New episodes of season 2 come every week.", text(R.id.txtInfoInApp))
        // a row with no episode number, not the selected one, binds as a plain episode card
        val rows = ItemEpisodeAdapter(a, arrayListOf(object : VideoItem() {}))
        rows.bindViewHolder(rows.createViewHolder(episodes(1), 0), 0)
    }

    @Test
    fun lastSavedPositionResumesAndAnIndexPastThePlaylistStartsTheFirst() {
        Cache.playlistId = "hikari"
        Cache.setLastSeek2(2, 4, 1, 42_000)
        // The cached position is for this playlist id, so playlistId is set before it is written.
        open()
        assertEquals("2.4", item.mediaId)
        assertEquals(url("dir=hikari-s2&id=h2e05"), uri) // "dynamic": FOLDER and the arr entry's id
        assertEquals(42_000L, a.exoPlayer.currentPosition)
        assertFalse(a.exoPlayer.playWhenReady)
        assertEquals("Season 2 - Ep. 5 (5)", text(R.id.textViewSubTitle))
        // At the last episode only rewind stays enabled.
        assertEquals(listOf(true, false), enabled())
        close()
        // north_road has 2 episodes: a cached index of 2 is past its end
        Cache.playlistId = "north_road"
        Cache.setLastSeek2(1, 2, 0, 5_000)
        // Out of range, the player falls back to "1.0" at 0 ms and shows no dialog.
        open("north_road", "series")
        assertEquals("1.0", item.mediaId)
        assertEquals(url("id=nr01"), uri) // "dynamic-arr"
        assertEquals(0L, a.exoPlayer.currentPosition)
        assertNull(latestDialog())
    }

    @Test
    fun tappedEpisodePlaysAndForwardAndRewindCrossTheSeasonBoundary() {
        open()
        assertEquals(listOf(false, true), enabled())
        episodes(1).getChildAt(2).performClick()
        assertEquals("1.2", item.mediaId)
        assertEquals(url("id=hikari-s1&file=03.mp4"), uri)
        // Unlike the initial selection, a tapped episode is set to play.
        assertTrue(a.exoPlayer.playWhenReady)
        assertEquals(listOf(true, true), enabled())
        val forward = v<View>(R.id.exo_epo_forward)
        val rewind = v<View>(R.id.exo_epo_rewind)
        // Forward from index 2, the last of season 1, goes to index 3, season 2's first. Its URL
        // switches to season 2's "dynamic" form.
        forward.performClick()
        assertEquals("2.3", item.mediaId)
        assertEquals(url("dir=hikari-s2&id=h2e04"), uri)
        assertEquals("Season 2 - Ep. 4 (4)", text(R.id.textViewSubTitle))
        forward.performClick()
        forward.performClick() // at the end: stays
        assertEquals("2.4", item.mediaId)
        assertEquals(listOf(true, false), enabled())
        rewind.performClick()
        rewind.performClick() // from the season's first back to the last of season 1
        assertEquals("1.2", item.mediaId)
        // From "1.2" two presses reach "1.0"; the third leaves it there and rewind turns off.
        repeat(3) { rewind.performClick() }
        assertEquals("1.0", item.mediaId)
        assertEquals(listOf(false, true), enabled())
    }

    @Test
    fun tickSavesPositionMarksDoneInTheLastThreeMinutesAndShowsTheShareCard() {
        // Both counters are zeroed so the share card and alert logic start fresh.
        Global.COUNTER_TIME_IN_APP = 0
        Global.COUNTER_TIME_IN_APP_TEMP = 0
        open()
        val card = v<View>(R.id.cardShareAndRate)
        val alert = v<View>(R.id.linearLayoutAlertImportant)
        a.exoPlayer.play()
        waitFor { a.exoPlayer.isPlaying }
        play(5000)
        // After five seconds of play, the tick has saved season 1 and index 0, and a position time
        // between 1001 and 20 000 ms.
        assertEquals(listOf(1, 0, 0), listOf(Cache.lastSeekSeason, Cache.lastSeekEpisode, Cache.lastSeekPosition))
        assertTrue(Cache.lastSeekTime in 1001..20_000)
        assertEquals(View.GONE, card.visibility)
        assertFalse(Cache.getIsDone(0))
        a.exoPlayer.seekTo(25_000) // the 200 s episode's last 3 minutes start at 20 s
        waitFor { a.exoPlayer.isPlaying }
        idle(5000)
        assertEquals(View.VISIBLE, card.visibility)
        // A tick inside the last three minutes marks index 0 done and shows the share card.
        assertTrue(Cache.getIsDone(0))
        assertTrue(Cache.lastSeekTime >= 25_000)
        Global.COUNTER_TIME_IN_APP = Global.ALERT_IMPORTANT_FOR_TIME // the alert is due: it hides the card
        idle(5000)
        // The alert and the card are never shown together: while the alert shows, the card is
        // hidden.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(alert.visibility, card.visibility))
        Global.COUNTER_TIME_IN_APP_TEMP = Global.ALERT_IMPORTANT_FOR_TIME_TEMP + 1 // its cycle ends
        idle(5000)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(alert.visibility, card.visibility))
    }

    @Test
    fun navigationBarItemsOpenAppsListFaqShareAndStore() {
        open()
        val bar = v<ChipNavigationBar>(R.id.chipNavigationBar)
        // Returns the intent the click started, if any, after 100 ms of idle.
        fun tap(id: Int): Intent? {
            bar.getViewById(id).performClick()
            idle(100)
            return next(a)
        }
        assertEquals(AppsListActivity::class.java.name, tap(R.id.appsList)!!.component!!.className)
        assertNull(tap(R.id.appsList)) // still selected
        ctl.pause().resume() // coming back clears the selection
        assertEquals(AppsListActivity::class.java.name, tap(R.id.appsList)!!.component!!.className)
        assertEquals(FaqActivity::class.java.name, tap(R.id.faq)!!.component!!.className)
        val share = tap(R.id.share)!!
        // The share intent sends plain text: the app name and its store listing link.
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain"), listOf(share.action, share.type))
        assertEquals("Fenrelin. https://play.google.com/store/apps/details?id=app.fenrelin", share.getStringExtra(Intent.EXTRA_TEXT))
        val rate = tap(R.id.rating)!!
        assertEquals(listOf(Intent.ACTION_VIEW, "market://details?id=app.fenrelin"), listOf(rate.action, rate.dataString))
    }

    /**
     * Looks only at the decor view's direct children. It returns null if there is no guide, or
     * more than one.
     */
    private fun guide(): GuideView? = (a.window.decorView as ViewGroup).let { d -> (0 until d.childCount).map { d.getChildAt(it) }.filterIsInstance<GuideView>().singleOrNull() }

    /** Dismisses the shown guide with a touch outside its text box; returns its title. */
    private fun dismissGuide(): String {
        val g = guide()!!
        val box = g.getChildAt(0) as ViewGroup
        val title = (box.getChildAt(0) as TextView).text.toString()
        // Touches the top row when the box sits lower down, and the bottom row otherwise, so the
        // touch always lands outside the box.
        val y = if (box.top > 0) 0f else g.height - 1f
        g.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, y, 0))
        idle()
        return title
    }

    @Test
    fun guidesShowOnceEachAndDismissingOneShowsTheNext() {
        open()
        assertEquals("Show", dismissGuide())
        // Closing after two dismissals and reopening continues with the third guide, so a
        // dismissed guide is not shown again.
        assertEquals("Episode", dismissGuide())
        close()
        open()
        // Dismisses guides until none is left, collecting their titles; the sequence stops at the
        // first null.
        val rest = generateSequence { guide()?.let { dismissGuide() } }.toList()
        assertEquals(listOf("Episodes", "More shows", "Questions", "Share the app", "Rate us", "Next episode", "Skip ahead", "Play"), rest)
        close()
        open()
        // With every guide dismissed, a third open shows none.
        assertNull(guide())
    }
}

/** A sandbox of its own, so that Global's companion first initialises here, on a series playlist. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.fenrelin.seriesbuffer"])
class SeriesBufferTest {
    @Test
    fun seriesPlaylistGetsTheLongBuffer() {
        // The type must be cached before anything reads Global, as the value is taken when its
        // companion initialises.
        Cache.setPlaylistParam("type", "series")
        assertEquals(240_000, Global.MAX_BUFFER_DURATION)
    }
}
