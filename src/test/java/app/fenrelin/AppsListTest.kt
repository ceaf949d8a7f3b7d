/*
 * Drives the apps list screen against the sample data of the shared data server. open resets the
 * cached language, apps list, favorites and guide item, loads the list, and starts
 * AppsListActivity. Cards are made by binding adapter positions directly instead of laying out the
 * list, so shown lists every item the current filter keeps. The tests cover tab filtering, search,
 * the details dialog's badges, the playlist and reward-ad paths, inactive and blocked apps, and
 * the guide overlays. Results are read from the cache, toasts, started intents and the server's
 * recorded inserts.
 */
package app.fenrelin

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.RecyclerView
import app.fenrelin.utils.Cache
import app.fenrelin.utils.MyApp
import app.fenrelin.utils.Utils
import com.applovin.mediation.ads.MaxRewardedAd
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import smartdevelop.ir.eram.showcaseviewlib.GuideView

class AppsListTest : AppTest() {
    /** The apps list as the splash loads it, then the activity as it opens. */
    private fun open(lang: String = "en", favorites: List<String> = listOf(), apps: String = server.text("api/v6-60/apps_list.json")): AppsListActivity {
        Cache.lang = lang
        Cache.setAppsList(apps)
        // Clears both the in-memory and the cached favorites, so none carry over from an earlier
        // test.
        MyApp.APP_LIST_FAVORITE.clear()
        Cache.resetFavorite()
        AppsListActivity.setGuideItem(null)
        MyApp.APP_LIST = Utils.loadAppsList(Robolectric.buildActivity(Activity::class.java).get(), false)
        // Each favorite id must be in the loaded list, or first throws.
        favorites.forEach { id -> Cache.addAppToFavoriteList(MyApp.APP_LIST!!.first { it.appId == id }) }
        // -1 leaves no remembered tab, so the opening tab is the activity's own choice, which the
        // first test checks.
        MyApp.appContainer!!.lastPositionSelectedInTabs = -1
        return start(AppsListActivity::class.java).get().also { idle() }
    }

    /**
     * Creates and binds a fresh holder for position i without a layout pass, so any position can
     * be read or clicked. The view is never attached to the RecyclerView.
     */
    private fun card(a: Activity, i: Int): View {
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        val ad = rv.adapter!!
        return ad.createViewHolder(rv, ad.getItemViewType(i)).also { ad.bindViewHolder(it, i) }.itemView
    }

    private fun shown(a: Activity) = (0 until a.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        .map { card(a, it).findViewById<TextView>(R.id.appName).text.toString() }

    private fun tab(a: Activity, i: Int) = a.findViewById<TabLayout>(R.id.tabLayout).getTabAt(i)!!.select()

    private fun visible(v: View) = v.visibility == View.VISIBLE

    /** Taps card [i] and returns the details dialog it opened. */
    private fun details(a: Activity, i: Int): Dialog {
        card(a, i).performClick()
        // latestDialog is the last dialog made; the assertion fails if that one is not showing.
        return latestDialog()!!.also { assertTrue(it.isShowing) }
    }

    private fun playerStarted(a: Activity): Intent {
        var next: Intent? = null
        // waitFor runs the looper and network until the activity records a start, and the intent
        // is kept from inside the condition.
        waitFor { next(a)?.also { next = it } != null }
        assertEquals(PlayerActivity::class.java.name, next!!.component!!.className)
        return next!!
    }

    /**
     * The server is shared by every test in this JVM, so tests compare against a count taken
     * first.
     */
    private fun clicks(id: String) = server.inserts().count { it["path"] == "/api/insert/app_click.php" && it["appid"] == id }

    @Test
    fun tabsFilterTheListAndTheFirstTabFollowsTheFavorites() {
        var a = open(favorites = listOf("hikari"))
        val tabs = a.findViewById<TabLayout>(R.id.tabLayout)
        // With only hikari as a favorite, the list opens on tab 1.
        assertEquals(1, tabs.selectedTabPosition)
        // One name list per tab index; tab 2 is empty and shows the empty view.
        val expected = listOf(
            listOf("Hikari"), listOf("Hikari"), listOf(), listOf("North Road", "Iron Tide"), listOf("Paper Moon"),
            listOf("Hikari", "الريح"), listOf("Hikari", "مدينة البرق", "Paper Moon"),
            listOf("Hikari", "مدينة البرق", "الميناء الرمادي"),
        )
        for (i in expected.indices) {
            tab(a, i)
            assertEquals(expected[i], shown(a))
            assertEquals(expected[i].isEmpty(), visible(a.findViewById(R.id.emptyList)))
            // Selecting a tab also stores its index as the last selected tab.
            assertEquals(i, MyApp.appContainer!!.lastPositionSelectedInTabs)
        }
        // an anime card shows its badge row, a cartoon card none
        assertEquals(listOf(true, false), (0..1).map { visible(card(a, it).findViewById(R.id.layoutSmallIcons)) })
        a = open("ar", listOf("north_road", "hikari"))
        // With two favorites in Arabic, the list opens on tab 0.
        assertEquals(0, a.findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition)
        assertEquals(listOf("الطريق الشمالي", "نور"), shown(a))
        tab(a, 1)
        assertEquals(listOf("نور", "الريح"), shown(a))
    }

    @Test
    fun searchMatchesTagTitleAndIdWithUnderscoresAsSpaces() {
        val a = open(apps = """[{"appId":"sky__high_2","type":"anime","active":true,"tags":"Clouds","title_ar":"سماء","title_en":"Up"},
            {"appId":"deep","type":"movie","active":true,"tags":"sea","title_ar":"عمق","title_en":"Blue Deep"}]""")
        // Index 8, after the eight list tabs, is the tab whose search card is visible.
        tab(a, 8)
        assertTrue(visible(a.findViewById(R.id.cardView)))
        val field = a.findViewById<AppCompatEditText>(R.id.searchView)
        // Sets the query, sends the search action, and reads the names shown.
        fun search(q: String): List<String> {
            field.setText(q)
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            return shown(a)
        }
        assertEquals(listOf("سماء"), search("CLOUDS"))
        assertEquals(listOf("عمق"), search("blue"))
        assertEquals(listOf("عمق"), search("عمق"))
        // Both "sky high 2" and "sky__high" reach the id sky__high_2.
        assertEquals(listOf("سماء"), search("sky high 2"))
        assertEquals(listOf("سماء"), search("sky__high"))
        val toasts = ShadowToast.shownToastCount()
        // An empty query clears the list without a toast.
        assertEquals(listOf<String>(), search(""))
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertEquals(listOf<String>(), search("zzz"))
        assertEquals("Nothing found", ShadowToast.getTextOfLatestToast())
        // No match gives a toast instead of the empty-list view.
        assertFalse(visible(a.findViewById(R.id.emptyList)))
    }

    @Test
    fun detailsBadgesFollowTheShowAndRemovingAFavoriteUpdatesTheTab() {
        val a = open("ar", listOf("hikari", "grey_harbor"))
        val ids = intArrayOf(R.id.isDubbed, R.id.isContinue, R.id.isNew, R.id.isFavorite, R.id.isBlocked, R.id.isSoon, R.id.watchVideo, R.id.btnPlaylistAr)
        fun badges(d: Dialog) = ids.map { visible(d.findViewById(it)) }
        // Card 1 is grey_harbor, as the removal below shows; its row of badges is compared against
        // card 0's.
        assertEquals(listOf(true, false, false, true, true, false, false, true), badges(details(a, 1)))
        latestDialog()!!.findViewById<View>(R.id.btnClose).performClick()
        val d = details(a, 0)
        assertTrue(d.findViewById<TextView>(R.id.title).text.endsWith(" نور"))
        assertEquals(listOf(true, true, true, true, false, false, false, true), badges(d))
        // Removing hikari closes the dialog, drops it from tab 0 and from the cached string, and
        // shows a toast.
        d.findViewById<View>(R.id.textAppFavoriteRemove).performClick()
        assertFalse(d.isShowing)
        assertEquals(listOf("الميناء الرمادي"), shown(a))
        assertEquals("grey_harbor", Cache.getFavorite())
        assertEquals(a.getString(R.string.favorinte_app_remove_done), ShadowToast.getTextOfLatestToast())
        tab(a, 1)
        // On tab 1, the second card is no longer a favorite; only the first four badges are
        // compared.
        assertEquals(listOf(false, true, false, false), badges(details(a, 1)).take(4))
    }

    @Test
    fun openingAPlaylistCachesItJoinsTheFavoritesReportsTheClickOnceAndStartsThePlayer() {
        val base = clicks("hikari")
        var a: Activity = open()
        details(a, 0).findViewById<View>(R.id.btnPlaylist).performClick()
        playerStarted(a)
        // The list activity finishes once the player starts.
        assertTrue(a.isFinishing)
        assertEquals("hikari", Cache.playlistId)
        assertEquals("hikari", MyApp.appContainer!!.selectedPlaylist)
        // The cached playlist is the served JSON without trailing whitespace.
        assertEquals(server.text("api/v6-60/playlist/hikari.json").trim(), Cache.getPlayList())
        assertEquals("Hikari", Cache.getPlaylistParam("title"))
        assertEquals("hikari", Cache.getFavorite())
        assertEquals(listOf("hikari"), MyApp.APP_LIST_FAVORITE.map { it.appId })
        // The report is asynchronous; once click_hikari reads true, the server holds exactly one
        // more click.
        waitFor { Cache.getCacheDataBoolean("click_hikari", false) }
        assertEquals(base + 1, clicks("hikari"))
        a = start(AppsListActivity::class.java).get()
        details(a, 0).findViewById<View>(R.id.btnPlaylist).performClick()
        playerStarted(a)
        // A second opening starts the player but reports no new click.
        assertEquals(base + 1, clicks("hikari"))
        assertEquals(2, Cache.clickApp())
    }

    @Test
    fun theRewardGateGoesOnAfterTheAdFailsAndTheDubbedPlaylistErrorShows1401() {
        // With the click counter at 2, the details dialog shows watchVideo.
        Cache.setCacheDataInt("clickApp", 2)
        val base = clicks("hikari_ar")
        // A nonzero load mark for hikari_ar, which the failed load resets to 0.
        Cache.setCacheDataLong("hikari_ar:load_playlist", 1)
        val a = open()
        val d = details(a, 0)
        assertTrue(visible(d.findViewById(R.id.watchVideo)))
        d.findViewById<View>(R.id.btnPlaylistAr).performClick()
        // Waits for the error dialog carrying code 1401, whose text also names the playlist path.
        waitFor { dialogText().contains(": 1401: ") }
        assertTrue(dialogText().contains("/playlist/hikari_ar.json"))
        assertFalse(d.isShowing) // the details dialog closes by itself
        assertEquals(0, Cache.getCacheDataLong("hikari_ar:load_playlist"))
        // The rewarded ad's load shows in the AppLovinStub log; with no fill, the playlist is
        // tried anyway.
        assertTrue(ShadowLog.getLogsForTag("AppLovinStub").any { it.msg.startsWith("rewarded loadAd") })
        waitFor { clicks("hikari_ar") == base + 1 }
        assertEquals(3, Cache.clickApp())
        // The click is still reported, the counter reaches 3, and no playlist id stays cached.
        assertEquals("", Cache.playlistId)
    }

    @Test
    fun aLoadedRewardAdIsShownAndThePlaylistOpensWhenItCloses() {
        Cache.setCacheDataInt("clickApp", 2)
        // fill lets the rewarded ad load; finally restores no-fill for the other tests.
        MaxRewardedAd.fill = true
        try {
            val a = open()
            details(a, 0).findViewById<View>(R.id.btnPlaylist).performClick()
            playerStarted(a)
            // The ad is shown and hidden before the player starts.
            assertEquals(listOf("onAdDisplayed", "onAdHidden"), ShadowLog.getLogsForTag("REWARD_ADS").map { it.msg })
        } finally {
            MaxRewardedAd.fill = false
        }
    }

    @Test
    fun anInactiveCardOnlyToastsAndABlockedAppOpensTheDefaultAppsStorePage() {
        val a = open()
        // On tab 3, card 1 is inactive and card 0 becomes blocked below.
        tab(a, 3)
        val dialogs = ShadowDialog.getShownDialogs().size
        card(a, 1).performClick()
        assertEquals(a.getString(R.string.app_is_soon), ShadowToast.getTextOfLatestToast())
        // The replace only matches the exact spacing in the served file, turning the blocked flag
        // on.
        Cache.setGlobalParams(server.text("api/v6-60/global_params.json")
            .replace("\"thisAppIsBlockedGoToDefaultApp\": false", "\"thisAppIsBlockedGoToDefaultApp\": true"))
        card(a, 0).performClick()
        // The blocked card opens no dialog and starts a view intent to the default app's store
        // page.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        val store = next(a)!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.example.defaultapp", store.data.toString())
    }

    @Test
    fun guidesShowOnceAndDismissingOneShowsTheNext() {
        // The guide is a GuideView added straight to the decor view; more than one, or none, gives
        // null.
        fun guide(a: Activity): GuideView? = (a.window.decorView as ViewGroup).let { d ->
            (0 until d.childCount).map { d.getChildAt(it) }.filterIsInstance<GuideView>().singleOrNull()
        }
        // Touches down near the bottom of the guide's box, just inside or just right of it, and
        // reports whether the guide removed itself.
        fun tap(g: GuideView, inside: Boolean): Boolean {
            val box = g.getChildAt(0)
            val x = if (inside) box.left + 1f else box.right + 1f
            g.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, box.bottom - 1f, 0))
            idle()
            return g.parent == null
        }
        fun title(g: GuideView) = ((g.getChildAt(0) as LinearLayout).getChildAt(0) as TextView).text
        var a: Activity = open()
        val first = guide(a)!!
        assertEquals(a.getString(R.string.guide_appslist_title), title(first))
        assertFalse(tap(first, true))
        // A tap inside keeps the guide; a tap outside dismisses it and turns guide_appslist off.
        assertTrue(tap(first, false))
        assertFalse(Cache.getCacheDataBoolean("guide_appslist", true))
        // Dismissing the first guide brings up the item guide.
        val second = guide(a)!!
        assertEquals(a.getString(R.string.guide_appslist_title_item), title(second))
        assertTrue(tap(second, false))
        assertFalse(Cache.getCacheDataBoolean("guide_appslist_item", true))
        a = open()
        // Both flags are off, so reopening shows no guide.
        assertEquals(null, guide(a))
    }
}
