/*
 * Plays a playlist of video episodes in a full-screen landscape screen. The season and episode
 * playlist is rebuilt from cached JSON, and each season is listed as a grid of episodes. onCreate
 * runs these steps in order: loadPlaylist, setAnalyticAndMore, initExoPlayer, setFindViewById and
 * preparePlayer. It then fills the season views on staggered main-thread delays and restores the
 * last watched episode through setSelectedEpisode. selectedVideo is the one path that switches
 * episodes: it refreshes the episode rows, stores the selection in fields and in the companion's
 * global index, and hands a new cache-backed media source to the ExoPlayer. While the screen is
 * resumed, two main-thread handlers repeat: one saves the position and toggles overlays every five
 * seconds, and the other attempts interstitial ads. Player errors and long buffering lead to
 * clearCacheOfExo or fixes1605, which tear down the disk cache and the player.
 */
package app.fenrelin

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.get
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.fenrelin.adapter.ItemEpisodeAdapter
import app.fenrelin.helper.DialogRating
import app.fenrelin.helper.MyDatabase
import app.fenrelin.helper.MyGuideView
import app.fenrelin.helper.OkHttp
import app.fenrelin.helper.ProgressHelper
import app.fenrelin.model.AppItemModal
import app.fenrelin.model.SeasonItemModal.SeasonItem
import app.fenrelin.model.VideoItemModal
import app.fenrelin.model.VideoItemModal.VideoItem
import app.fenrelin.utils.Analytic
import app.fenrelin.utils.Cache
import app.fenrelin.utils.Global
import app.fenrelin.utils.MyApp
import app.fenrelin.utils.MyToast
import app.fenrelin.utils.Utils
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.ismaeldivita.chipnavigation.ChipNavigationBar
import com.jakewharton.processphoenix.ProcessPhoenix
import com.makeramen.roundedimageview.RoundedImageView
import com.onesignal.OneSignal
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.Timer
import kotlin.concurrent.fixedRateTimer
import smartdevelop.ir.eram.showcaseviewlib.GuideView

@UnstableApi
class PlayerActivity : AppCompatActivity() {

    /**
     * App entry for the selected playlist, looked up once in onCreate from MyApp.APP_LIST. It
     * controls whether the refresh row and the info note are shown after the last season is
     * filled.
     */
    private var currentAppItem: AppItemModal.AppItem? = null
    private lateinit var playerView: PlayerView
    private lateinit var exoPlayPause: ImageView
    private lateinit var listSeasonsScroll: NestedScrollView

    /**
     * Created only by clearCacheOfExo, so reading it before that first runs throws
     * UninitializedPropertyAccessException. It is internal so that ExoCacheClearRunnable can reach
     * the running timer.
     */
    internal lateinit var clearCacheTimer: Timer
    /**
     * The last value applied by setLoadingVideo. It starts as null, so the first call always
     * applies. Any later call with the same isLoading value returns at once, whatever force is.
     */
    private var lastIsLoading: Boolean? = null
    private lateinit var exoDuration: TextView

    private lateinit var exoPosition: TextView

    private lateinit var imageForward: ImageView
    private lateinit var imageRewind: ImageView

    private lateinit var exoProgress: DefaultTimeBar

    /**
     * Built in initExoPlayer over the cache-backed data source. selectedVideo uses it for every
     * episode, so it has to be rebuilt together with downloadCache whenever the cache is
     * recreated.
     */
    private lateinit var progressiveMediaSource: ProgressiveMediaSource.Factory

    private lateinit var layoutInfo: LinearLayout

    private lateinit var layoutCardList: RelativeLayout

    private lateinit var layoutLoading: ConstraintLayout

    private lateinit var layoutCardActions: RelativeLayout

    private lateinit var linearLayoutAlertImportant: LinearLayout
    private lateinit var linearLayoutControlTop: RelativeLayout

    private lateinit var linearLayoutCheckInternetStatus: LinearLayout
    private lateinit var linearLayoutControlBottom: LinearLayout

    private lateinit var linearLayoutControlUp: LinearLayout

    private lateinit var linearLayoutControlBuffer: LinearLayout

    private lateinit var linearLayoutWaitingInfo: LinearLayout

    private lateinit var textWaitingInfo: TextView

    private lateinit var chipNavigationBar: ChipNavigationBar

    private lateinit var moreApps: TextView

    private lateinit var appIcon: RoundedImageView

    private lateinit var appName: TextView

    private lateinit var isContinueApp: RelativeLayout

    private lateinit var cardShareAndRate: CardView

    /**
     * Every episode of every season in one flat list, in season order. Its index is the "global"
     * episode position stored in selectedPositionEpisodeGlobal and passed to Cache.setIsDone and
     * the forward and rewind logic.
     */
    private var playlist: java.util.ArrayList<VideoItemModal.VideoItem>? = null

    /**
     * One header item per season (isSeason = true), at index seasonNo - 1. It stays null when
     * loadPlaylist finds no usable cached JSON, and onCreate then leaves the screen.
     */
    private var seasonList: java.util.ArrayList<VideoItemModal.VideoItem>? = null
    private lateinit var textPlaylist: TextView


    private lateinit var exoFfwd: ImageView

    private lateinit var exoRew: ImageView

    private lateinit var refreshPlaylist: AppCompatTextView

    /**
     * SimpleCache over downloadContentDirectory. Only one SimpleCache may hold a folder at a time,
     * so release() must run before initExoPlayer builds another instance on the same folder.
     * Otherwise the constructor throws, and the callers catch that by restarting the process.
     */
    private lateinit var downloadCache: SimpleCache

    /**
     * A subfolder of cacheDir named after the selected playlist id, so each playlist keeps its own
     * cached media.
     */
    private lateinit var downloadContentDirectory: File

    private lateinit var txtInfoInApp: TextView

    private lateinit var textViewTitle: TextView
    private lateinit var textViewSubTitle: TextView

    /**
     * Main-looper handler that runs adsHandlerFunction. It is created in setFindViewById, posted
     * in onResume and cleared in onPause.
     */
    private lateinit var adsHandler: Handler

    /**
     * Main-looper handler that runs seekHandlerFunction. It is created in setFindViewById, posted
     * in onResume and cleared in onPause.
     */
    private lateinit var seekHandler: Handler

    /**
     * When true, onResume starts playback again and clears the flag.
     */
    private var isStoppedByAd = false

    /**
     * Internal so that helper classes can drive it. initExoPlayer replaces it, and selectedVideo
     * attaches whichever instance is current to playerView.
     */
    internal lateinit var exoPlayer: ExoPlayer


    /**
     * Index of the episode inside its season, starting at 0. It is -1 until selectedVideo first
     * runs.
     */
    private var selectedPositionEpisode = -1
    /**
     * Season number, starting at 1, so its episode grid is listEpisode[selectedPositionSeason -
     * 1]. It is -1 before any selection, which makes selectedVideo skip the refresh of a previous
     * row.
     */
    private var selectedPositionSeason = -1

    /**
     * Queue of pending guides. Only the head is built and shown, and each dismissal removes the
     * head and shows the next one.
     */
    private val guideViewArray = ArrayList<GuideView.Builder>()

    /**
     * Parallel lists with one entry per season view slot, at index season - 1. setFindViewById
     * refills them for at most 12 seasons.
     */
    private var layoutSeason = java.util.ArrayList<RelativeLayout>()
    private var textSeason = java.util.ArrayList<TextView>()

    private var imgInfo = java.util.ArrayList<ImageView>()
    private var listEpisode = java.util.ArrayList<RecyclerView>()
    /**
     * Counts network timeouts reported by the player. selectedVideo resets it to 0. The first
     * three timeouts raise it to 3, and the fourth restarts the process.
     */
    private var tempCounterTimeout = 0

    private val onClickMoreApps: View.OnClickListener = View.OnClickListener {
        startActivity(Intent(this@PlayerActivity, AppsListActivity::class.java))
    }

    /**
     * A long press on the apps-list chip refreshes the apps list and the playlist, subject to
     * refreshApiJson's once-per-hour limit.
     */
    private val onLongClickMoreApps: View.OnLongClickListener = View.OnLongClickListener {
        refreshApiJson()
        true
    }

    /**
     * Shares the app name with its store link as plain text. If starting the chooser throws, it
     * tries to open the store page in a browser, and any exception there is swallowed.
     */
    private val onClickShareApp: View.OnClickListener = View.OnClickListener {
        try {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, "${getString(R.string.app_name)}. https://play.google.com/store/apps/details?id=${packageName}")
            sendIntent.type = "text/plain"
            startActivity(sendIntent)
        } catch (ignored: Exception) {
            try {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${packageName}"))
                browserIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(browserIntent)
                }
            } catch (ignoredd: Exception) {
                // App not found!
            }
        }
    }

    private val onClickFaq: View.OnClickListener = View.OnClickListener {
        startActivity(Intent(this@PlayerActivity, FaqActivity::class.java))
    }

    private val onClickRating: View.OnClickListener = View.OnClickListener {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=$packageName")))
        } catch (anfe: android.content.ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + packageName)))
        }
    }

    /**
     * Moves to the next global index. The in-season index becomes selectedPositionEpisode + 1, or
     * 0 when that reaches the next item's numberOfEpisodes. For example, at in-season index 9 with
     * a next item whose numberOfEpisodes is 8, 9 + 1 = 10 >= 8, so index 0 is used. Nothing
     * happens when no episode is selected or the current one is the last in the playlist.
     */
    private val onClickForward: View.OnClickListener = View.OnClickListener {
        it.startAnimation(AnimationUtils.loadAnimation(this@PlayerActivity, R.anim.image_click))
        if (selectedPositionEpisodeGlobal != -1
                && selectedPositionEpisodeGlobal + 1 < playlist!!.size) {

            if (selectedPositionEpisode + 1
                    >= playlist!![selectedPositionEpisodeGlobal + 1].numberOfEpisodes!!) {

                selectedVideo(this@PlayerActivity, playlist!![selectedPositionEpisodeGlobal + 1].seasonNo!!,
                        selectedPositionEpisodeGlobal + 1,
                        0,
                        true)
            } else {
                selectedVideo(this@PlayerActivity, playlist!![selectedPositionEpisodeGlobal + 1].seasonNo!!,
                        selectedPositionEpisodeGlobal + 1,
                        selectedPositionEpisode + 1,
                        true)
            }
        }
    }

    /**
     * Moves to the previous global index. The in-season index becomes selectedPositionEpisode - 1
     * when that is still at least 0. Otherwise it becomes the last index of the previous item's
     * season, numberOfEpisodes - 1; for a season of 12 that is 11. Nothing happens at global index
     * 0 or with no selection.
     */
    private val onClickRewind: View.OnClickListener = View.OnClickListener {
        it.startAnimation(AnimationUtils.loadAnimation(this@PlayerActivity, R.anim.image_click))
        if (selectedPositionEpisodeGlobal != -1
                && selectedPositionEpisodeGlobal - 1 >= 0) {
            if (selectedPositionEpisode - 1 >= 0) {
                selectedVideo(this@PlayerActivity, playlist!![selectedPositionEpisodeGlobal - 1].seasonNo!!,
                        selectedPositionEpisodeGlobal - 1,
                        selectedPositionEpisode - 1,
                        true)
            } else {
                selectedVideo(this@PlayerActivity, playlist!![selectedPositionEpisodeGlobal - 1].seasonNo!!,
                        selectedPositionEpisodeGlobal - 1,
                        playlist!![selectedPositionEpisodeGlobal - 1].numberOfEpisodes!! - 1,
                        true)
            }
        }
    }

    companion object {

        /**
         * Kept in the companion, so it is shared by every instance of this activity. onCreate
         * resets it to -1, and outside code can only read it through the getter below.
         */
        private var selectedPositionEpisodeGlobal: Int = -1


        fun getSelectedPositionEpisodeGlobal() = selectedPositionEpisodeGlobal


    }

    // Loads an interstitial ad every 30 seconds
    private val adsHandlerFunction = object : Runnable {
        override fun run() {
            Log.d("INTERSTITIAL_ADS", "updateTextTask - run")
            // loadApplovinAd has its own time gate, so this 30-second cadence only sets how often
            // that gate is checked.
            loadApplovinAd()
            adsHandler.postDelayed(this, 30000L)
        }
    }

    // Runs every 5 seconds: counts time in app, saves the playback position
    // and toggles the alert and share/rate views
    private val seekHandlerFunction = object : Runnable {
        override fun run() {
            Log.d("PLAYER_FRAGMENT", "updateTextTask - run")
            // The counter rises by one per tick, about every 5 seconds. It counts ticks, not
            // seconds, so thresholds compared with it are in ticks.
            Global.COUNTER_TIME_IN_APP = Global.COUNTER_TIME_IN_APP + 1
            Log.d("PLAYER_FRAGMENT", "COUNTER_TIME_IN_APP - " + Global.COUNTER_TIME_IN_APP)

            // Both overlays are hidden at the start of every tick and shown again below only if
            // their condition still holds. Each showing therefore lasts about one tick unless it
            // is renewed.
            if (cardShareAndRate.visibility == View.VISIBLE) {
                cardShareAndRate.visibility = View.GONE
            }

            if (linearLayoutAlertImportant.visibility == View.VISIBLE) {
                linearLayoutAlertImportant.visibility = View.GONE
            }

            // An illustrative trace, taking ALERT_IMPORTANT_FOR_TIME as 100 and
            // ALERT_IMPORTANT_FOR_TIME_TEMP as 2. Ticks 101, 102 and 103 show the alert and raise
            // the temp counter to 1, 2 and 3. On tick 104, 3 > 2 resets both counters to 0, so the
            // cycle starts over.
            if (Global.COUNTER_TIME_IN_APP_TEMP > Global.ALERT_IMPORTANT_FOR_TIME_TEMP) {
                Global.COUNTER_TIME_IN_APP_TEMP = 0
                Global.COUNTER_TIME_IN_APP = 0
            } else if (Global.COUNTER_TIME_IN_APP > Global.ALERT_IMPORTANT_FOR_TIME) {
                linearLayoutAlertImportant.visibility = View.VISIBLE
                Global.COUNTER_TIME_IN_APP_TEMP = Global.COUNTER_TIME_IN_APP_TEMP + 1
            }

            // The position is saved only while playing and past one second, so a paused or
            // just-started episode does not overwrite the stored resume point with a value near
            // zero.
            if (exoPlayer.currentPosition > 1000 && exoPlayer.isPlaying) {
                Cache.setLastSeek2(selectedPositionSeason, selectedPositionEpisodeGlobal, selectedPositionEpisode, exoPlayer.currentPosition)
            }
            // Past five seconds, the share and rate card appears in the last three minutes, but
            // only when neither the alert nor the buffering notice is showing.
            if (exoPlayer.currentPosition > 5 * 1000) {

                if (linearLayoutAlertImportant.visibility != View.VISIBLE) {
                    if (linearLayoutWaitingInfo.visibility != View.VISIBLE) {
                        if (exoPlayer.currentPosition > exoPlayer.duration - (3 * 60 * 1000)) {
                            cardShareAndRate.visibility = View.VISIBLE
                        } else {
                            cardShareAndRate.visibility = View.GONE
                        }
                    }
                }

                // Applies only to episodes of at least 180000 ms. While the position stays in the
                // final 180000 ms, every 5-second tick calls setIsDone and DialogRating.show
                // again.
                if (exoPlayer.duration >= 3 * 60 * 1000) {
                    if (exoPlayer.duration - (3 * 60 * 1000) <= exoPlayer.currentPosition) {

                        // Within the last 3 minutes: mark the episode as done and ask for a rating
                        Cache.setIsDone(selectedPositionEpisodeGlobal)
                        DialogRating.show(this@PlayerActivity)
                    }
                }
            }
            // The runnable reschedules itself. onPause removes it, so it stops while the screen is
            // not resumed.
            seekHandler.postDelayed(this, 5 * 1000L)
        }
    }

    /**
     * selectedPositionSeason starts at 1 and picks the episode grid. selectedPositionEpisodeGlobal
     * indexes playlist and selects the media. selectedPositionEpisode is the row inside that
     * season. seekPosition is in milliseconds and is applied only when above 0. autoPlay chooses
     * between play() and pause() after the source is set.
     */
    @SuppressLint("DiscouragedApi", "NotifyDataSetChanged", "ResourceType")
    fun selectedVideo(
        act: Activity,
        selectedPositionSeason: Int,
        selectedPositionEpisodeGlobal: Int,
        selectedPositionEpisode: Int,
        autoPlay: Boolean = true,
        seekPosition: Long = 0,
    ) {

        // No season views were created, so there is nothing to highlight. Forcing loading off
        // leaves the controls usable.
        if (listEpisode.size == 0) {
            setLoadingVideo(false, true)
            return
        }

        if (act.isDestroyed || act.isFinishing) {
            return
        }

        // Playlists blocked by the global params show the support dialog and stop here, and
        // tempCounterTimeout keeps its value.
        if (MyApp.getGlobalParams().thisAppIsBlockedGoToDefaultApp) {
            val txt = act.getString(R.string.episode_is_blocked)
            MyToast.dialogSupport(act, "0000", txt)
            return
        } else {
            tempCounterTimeout = 0
        }

        // Refresh the newly selected episode row
        if (selectedPositionSeason - 1 >= 0 && selectedPositionEpisode >= 0) {
            // childCount counts child views currently attached to the RecyclerView, not adapter
            // items. A row index beyond them falls back to a full refresh, because
            // notifyItemChanged is only used for an attached row.
            if (selectedPositionEpisode >= listEpisode[selectedPositionSeason - 1].childCount) {
                listEpisode[selectedPositionSeason - 1].adapter?.notifyDataSetChanged()
            } else {
                listEpisode[selectedPositionSeason - 1].adapter?.notifyItemChanged(
                    selectedPositionEpisode)
            }
        } else if (selectedPositionSeason - 1 >= 0 && selectedPositionEpisode == -1) {
            listEpisode[selectedPositionSeason - 1].adapter?.notifyDataSetChanged()
        }

        // Refresh the previously selected episode row
        if (this.selectedPositionSeason - 1 >= 0) {
            if (this.selectedPositionEpisode >= 0) {
                if (this.selectedPositionEpisode >= listEpisode[this.selectedPositionSeason - 1].childCount) {
                    listEpisode[this.selectedPositionSeason - 1].adapter?.notifyDataSetChanged()
                } else {
                    listEpisode[this.selectedPositionSeason - 1].adapter?.notifyItemChanged(
                        this.selectedPositionEpisode)
                }
            }
        }

        this.selectedPositionSeason = selectedPositionSeason
        this.selectedPositionEpisode = selectedPositionEpisode
        // The companion copy is what getSelectedPositionEpisodeGlobal returns and what the player
        // listener and the forward and rewind listeners read.
        Companion.selectedPositionEpisodeGlobal = selectedPositionEpisodeGlobal

        // Enables or dims the episode buttons from the new global index before any media work, so
        // they are updated even if building the media item fails.
        setButtonsOfForwardAndRewind(selectedPositionEpisodeGlobal)

        // An out-of-range index throws from playlist.get. The exception is swallowed and the
        // previous subtitle text stays.
        try {
            textViewSubTitle.text = playlist?.get(selectedPositionEpisodeGlobal)?.fullTitle
        } catch (e: Exception) {
        }
        textViewSubTitle.visibility = View.VISIBLE

        // The cacheKey is "seasonNo.episodeNo", for example "2.14". It serves as both the media id
        // and the custom cache key, so cached bytes are keyed per episode rather than by URL. A
        // null URL, a null cacheKey or a bad index throws here and ends in the "1801" dialog.
        val mediaItem = try {
            MediaItem.Builder()
                .setUri(Uri.parse(playlist?.get(selectedPositionEpisodeGlobal)?.url))
                .setMediaId(playlist?.get(selectedPositionEpisodeGlobal)?.cacheKey!!)
                .setCustomCacheKey(playlist?.get(selectedPositionEpisodeGlobal)?.cacheKey!!)
                .build()
        } catch (e: Exception) {
            MyToast.dialogSupport(act, "1801", e.message.toString())
            null
        }

        if (mediaItem == null) {
            MyToast.dialogSupport(
                act,
                "1802",
                "mediaItem = null"
            )
            return
        }

        // The source reads through the CacheDataSource built in initExoPlayer, so replayed or
        // resumed episodes can come from disk.
        val mediaSource = progressiveMediaSource.createMediaSource(mediaItem)

        // setMediaSource replaces whatever item was loaded. The seek comes after it, so it targets
        // the new item, and it comes before play() so playback starts at the resume point.
        exoPlayer.setMediaSource(mediaSource)
        if (seekPosition > 0) {
            exoPlayer.seekTo(seekPosition)
        }

        if (autoPlay) {
            exoPlayer.play()
        } else {
            exoPlayer.pause()
        }

        // Reassigning is needed after initExoPlayer has replaced exoPlayer, so that the view
        // renders the current instance.
        playerView.player = exoPlayer
    }

    /**
     * Wraps the base context in the cached app language before any resources are read. When a
     * language is set, the configuration is reset to defaults, the user's fontScale is copied back
     * so the text size is kept, and the locale is applied; for example, "ar" becomes Locale("ar").
     */
    override fun attachBaseContext(newBase: Context) {
        val config = Configuration()
        val appLang = Cache.lang
        // Apply the cached app language, if one is set
        if (appLang != null && appLang != "") {
            config.setToDefaults()
            config.fontScale = newBase.resources.configuration.fontScale
            config.setLocale(Locale(appLang))
        }
        val localizedContext = newBase.createConfigurationContext(config)
        super.attachBaseContext(localizedContext)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Landscape is forced and the shared global index is cleared before anything reads it, so
        // a stale value from an earlier instance cannot drive the first selection.
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        selectedPositionEpisodeGlobal = -1
        setContentView(R.layout.activity_player)

        // Load videos from playlist
        loadPlaylist()

        // loadPlaylist has already run at this point, so seasonList and playlist are set or still
        // null when the check below decides whether to continue.
        setAnalyticAndMore()

        // Go back to the apps list if no playlist is available
        if (!(
                seasonList != null
                && MyApp.appContainer?.selectedPlaylist != ""
                && !MyApp.APP_LIST.isNullOrEmpty()
            )
        ) {
            // Sends the user back to the apps list. finishAffinity closes the activities of this
            // task so that the player is not left behind it.
            startActivity(Intent(this, AppsListActivity::class.java))
            MyToast.show(this, getString(R.string.select_playlist))
            finishAffinity()
            return
        }

        // initExoPlayer must succeed before preparePlayer, which adds listeners to exoPlayer. If
        // building the cache or the player throws, the process is restarted through
        // ProcessPhoenix.
        try {
            // Init the player
            initExoPlayer()
        } catch (exception: Exception) {
            MyToast.show(this, getString(R.string.restarting_force))
            ProcessPhoenix.triggerRebirth(this)
            finishAffinity()
            return
        }

        // setFindViewById reads seasonList to size the season slots and creates both handlers, so
        // it depends on loadPlaylist and must precede onResume's posting.
        try {
            // Set views
            setFindViewById()
        } catch (exception: Exception) {
            MyToast.show(this, getString(R.string.restarting_force))
            ProcessPhoenix.triggerRebirth(this)
            finishAffinity()
            return
        }

        // Set default loading view
        setLoadingVideo(true)

        moreApps.setOnClickListener {
            it.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click))
            startActivity(Intent(this, AppsListActivity::class.java))
        }

        // Shared main-thread handler used to stagger the season fills and the final reveal.
        val handler = Handler(Looper.getMainLooper())

        // Set the current app
        if (currentAppItem == null
            && MyApp.appContainer?.selectedPlaylist != null
            && MyApp.appContainer?.selectedPlaylist != ""
        ) {
            // Matches the selected playlist id either exactly or with an "_ar" or "_en" suffix.
            // For example, "abc_en" matches appId "abc". The !! requires a match.
            currentAppItem = MyApp.APP_LIST?.firstOrNull {
                it.appId == MyApp.appContainer?.selectedPlaylist
                        || (it.appId + "_ar") == MyApp.appContainer?.selectedPlaylist
                        || (it.appId + "_en") == MyApp.appContainer?.selectedPlaylist
            }!!
        }

        // Runs after setFindViewById because its listener and its loading call use views and
        // playerView.
        preparePlayer()

        // Fill the seasons one after another
        if (
            seasonList != null
            && MyApp.appContainer?.selectedPlaylist != ""
            && seasonList?.size!! != 0
        ) {
            // Season i is filled after i * 100 ms, so three seasons fill at 100, 200 and 300 ms.
            // Because the posts run in order on the main looper, the block for i == size runs
            // after every earlier fill.
            for (i in 1..seasonList?.size!!) {
                handler.postDelayed({
                    fillSeason(i - 1)
                    if (i == seasonList?.size!!) {
                        // Show menu
                        if (moreApps.visibility != View.VISIBLE) {
                            moreApps.visibility = View.VISIBLE
                            moreApps.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_bottom))
                        }

                        // Playlists marked as continuing show the refresh row. Its click goes
                        // through refreshApiJson, which allows one refresh per hour.
                        if (currentAppItem?.continues == true) {
                            isContinueApp.visibility = View.VISIBLE
                            refreshPlaylist = findViewById(R.id.refreshPlaylist)
                            refreshPlaylist.setOnClickListener {
                                it.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click))
                                refreshApiJson()
                            }
                        } else {
                            isContinueApp.visibility = View.GONE
                        }


                        // The note is shown only when infoInApp is non-null, prefixed with the
                        // app_note string and a space.
                        if (currentAppItem?.infoInApp != null) {
                            txtInfoInApp.visibility = View.VISIBLE
                            txtInfoInApp.text = getString(R.string.app_note) + " " + currentAppItem?.infoInApp
                        } else {
                            txtInfoInApp.visibility = View.GONE
                        }

                        // Hide loading
                        handler.postDelayed({
                            layoutLoading.visibility = View.GONE
                            layoutCardActions.visibility = View.VISIBLE
                            layoutCardActions.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_right))
                            layoutCardList.visibility = View.VISIBLE
                            layoutCardList.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_slide_in_left))
                            // The saved episode is restored 50 ms after the cards appear.
                            // GuideViewsDelay(this) is passed as the callback that
                            // setSelectedEpisode runs once scrolling has finished or failed, and
                            // any exception here is swallowed.
                            handler.postDelayed({
                                try {
                                    setSelectedEpisode(GuideViewsDelay(this))
                                } catch (exception: Exception) {
                                }
                            }, 50)
                        }, 100)
                    }
                }, i * 100L)
            }
        }
    }

    private fun setAnalyticAndMore() {
        // This runs before onCreate's playlist check, and the !! operators require
        // selectedPlaylist and tubeType to be set on MyApp.appContainer.
        Analytic.logScreenView(MyApp.appContainer?.selectedPlaylist!!, MyApp.appContainer?.tubeType!!)
        Analytic.userProperty("tube_type", MyApp.appContainer?.tubeType!!)
        Analytic.userProperty("playlist_latest", MyApp.appContainer?.selectedPlaylist!!)
        Analytic.userProperty("app_package", packageName)

        // Check new version
        try {
            // The update check is asynchronous. Only its success result reaches AppUpdateHandler,
            // and setup exceptions are swallowed.
            val appUpdateManager = AppUpdateManagerFactory.create(this)
            val appUpdateInfoTask = appUpdateManager.appUpdateInfo
            appUpdateInfoTask.addOnSuccessListener(AppUpdateHandler(appUpdateManager, this))
        } catch (exception: Exception) {
        }

        // Init OneSignal
        try {
            initOneSignal()
        } catch (exception: Exception) {
        }

        // Both callbacks are empty, so nothing on this screen waits for the global params request
        // to finish.
        Utils.setGlobalParams(
            this,
            { },
            { },
        )

        // Get FAQ list
        Utils.setFaqList(this)
    }

    private fun initOneSignal() {
        if (Cache.getFirstOpen() <= 2) {
            // do not prompt for notifications during the first opens
            return
        }
        try {
            OneSignal.initWithContext(this)
            OneSignal.setAppId(this.getString(R.string.onesignal_id))
            OneSignal.promptForPushNotifications()
            // The advertising id arrives through a callback and is sent to OneSignal as a tag once
            // it is available.
            Utils.getAdvertisingId(this.applicationContext) { id ->
                OneSignal.sendTag("ADVERTISING_ID", id)
            }
        } catch (exception: Exception) {
        }
    }

    private fun initExoPlayer() {
        // An initial estimate of Int.MAX_VALUE makes the bandwidth meter report a very high
        // bitrate until real measurements arrive, so adaptive selection starts at the highest
        // quality.
        val bandwidthMeter =
            DefaultBandwidthMeter.Builder(this)
                .setInitialBitrateEstimate(Int.MAX_VALUE.toLong())
                .build()
        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(this@PlayerActivity, videoTrackSelectionFactory)
        // Buffers: min 2000 ms, max Global.MAX_BUFFER_DURATION, 1000 ms to start and 2000 ms after
        // a rebuffer. DefaultLoadControl requires the start and rebuffer values to be at most the
        // min (1000 and 2000 <= 2000) and the max to be at least the min, so MAX_BUFFER_DURATION
        // must be 2000 or more. With the byte target unset and time prioritized, loading goes by
        // duration rather than by size.
        val loadControl: LoadControl = DefaultLoadControl.Builder()
            .setAllocator(DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
            .setBufferDurationsMs(
                2000,
                Global.MAX_BUFFER_DURATION,
                1000, // Buffer duration for playback to start
                2000 // Buffer duration for re-buffering (e.g., after seek)
            )
            .setTargetBufferBytes(C.LENGTH_UNSET)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
        // create a cache
        val evictor = LeastRecentlyUsedCacheEvictor(4 * 1024 * 1024 * 1024L) // 4 GB
        // The evictor removes least recently used spans once the cache passes 4 GB. Because the
        // folder is named after the playlist id, switching playlists starts a separate cache.
        downloadContentDirectory = File(cacheDir, MyApp.appContainer?.selectedPlaylist!!)
        downloadCache = SimpleCache(
            downloadContentDirectory,
            evictor,
            StandaloneDatabaseProvider(this)
        )


        // Without Wi-Fi, video tracks are limited to SD size.
        if (!Utils.isWifiAvailable(this)) {
            trackSelector.setParameters(
                trackSelector
                    .buildUponParameters()
                    .setMaxVideoSizeSd().build()
            )
        }

        // Reads are served from the cache, and misses go to the OkHttp-based factory with a user
        // agent built from the app and the playlist id. FLAG_BLOCK_ON_CACHE waits when another
        // reader holds the cache span instead of bypassing it. FLAG_IGNORE_CACHE_ON_ERROR sends
        // reads to the network after a cache error.
        val dataSourceFactory = CacheDataSource.Factory().apply {
            setCache(downloadCache)
            setUpstreamDataSourceFactory(
                OkHttp.init(
                    Util.getUserAgent(
                        this@PlayerActivity,
                        MyApp.appContainer?.selectedPlaylist!!
                    )
                )
            )
            setFlags(CacheDataSource.FLAG_BLOCK_ON_CACHE or CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        }

        // The same factory serves the player's default source factory and selectedVideo. Lazy
        // preparation defers media preparation until needed, seek back and forward move 5000 ms,
        // and decoder fallback tries another decoder when the first fails to initialise.
        progressiveMediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)

        // initialize exo player
        exoPlayer = ExoPlayer.Builder(this)
            .setMediaSourceFactory(progressiveMediaSource)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .setBandwidthMeter(bandwidthMeter)
            .setUseLazyPreparation(true)
            .setSeekBackIncrementMs(5000L)
            .setSeekForwardIncrementMs(5000L)
            .setRenderersFactory(
                DefaultRenderersFactory(this)
                    .setEnableDecoderFallback(true)
            )
            .build()

    }

    /**
     * position is a slot index starting at 0 and must be below the number of slots setFindViewById
     * created, which is at most 12. The grid shows the episodes whose seasonNo is position + 1.
     */
    private fun fillSeason(position: Int) {
        var selectedSeason: ArrayList<VideoItem>? = null
        if (seasonList!![position].title.isNullOrEmpty()) {
            // hide the textView because there is no season title
            textSeason[position].visibility = View.GONE
        } else {
            if (seasonList!![position].title != "") {
                textSeason[position].text = seasonList!![position].title
                textSeason[position].visibility = View.VISIBLE

                // A continuing season shows the continue icon, and tapping it opens the info
                // dialog. The !! there requires info to be non-null for such seasons.
                if (seasonList!![position].continues == true) {
                    imgInfo[position].visibility = View.VISIBLE
                    imgInfo[position].setImageResource(R.drawable.ic_app_continue)
                    imgInfo[position].setOnClickListener {
                        it.startAnimation(
                            AnimationUtils.loadAnimation(
                                this,
                                R.anim.image_click
                            )
                        )
                        showDialogIfContinuesSeason(seasonList!![position].info!!)
                    }
                } else {
                    // A season with non-empty info shows the alert icon and the same dialog. An
                    // empty or null info hides the icon and removes its click listener.
                    if (seasonList!![position].info != null) {
                        if (seasonList!![position].info != "") {
                            imgInfo[position].visibility = View.VISIBLE
                            imgInfo[position].setImageResource(android.R.drawable.ic_dialog_alert)
                            imgInfo[position].setOnClickListener {
                                it.startAnimation(
                                    AnimationUtils.loadAnimation(
                                        this,
                                        R.anim.image_click
                                    )
                                )
                                showDialogIfContinuesSeason(seasonList!![position].info!!)
                            }
                        } else {
                            imgInfo[position].visibility = View.GONE
                            imgInfo[position].setOnClickListener(null)
                        }
                    } else {
                        imgInfo[position].visibility = View.GONE
                        imgInfo[position].setOnClickListener(null)
                    }
                }

            } else {
                textSeason[position].visibility = View.GONE
            }
        }

        if (playlist != null) {
            // Filters the flat playlist down to this season by seasonNo. When playlist is null,
            // the adapter receives null.
            selectedSeason = playlist?.filter { it.seasonNo == position + 1 } as ArrayList<VideoItem>
        }

        val adapter = ItemEpisodeAdapter(this, selectedSeason)
        // 7 columns in portrait, otherwise 4. With the screen forced to landscape, 4 is the usual
        // case.
        listEpisode[position].layoutManager = GridLayoutManager(this, playlistColumns())
        listEpisode[position].adapter = adapter
        layoutSeason[position].visibility = View.VISIBLE
    }


    /**
     * Restores the saved episode, paused at the saved time, and scrolls the season list to it.
     * function is called after the scroll is posted, when a view lookup fails, or straight away
     * when there is no saved selection.
     */
    private fun setSelectedEpisode(function: () -> Unit) {
        var season: Int
        var position: Int
        var episode: Int
        var currentTime: Long
        if (playlist!!.size == 0) {
            setLoadingVideo(isLoading = false, force = true)
            return
        }

        // The saved values go to selectedVideo as follows: lastSeekSeason as the season,
        // lastSeekEpisode as the global index, lastSeekPosition as the in-season row and
        // lastSeekTime as the seek.
        season = Cache.lastSeekSeason
        position = Cache.lastSeekPosition
        episode = Cache.lastSeekEpisode
        currentTime = Cache.lastSeekTime


        // A saved position of -1 means nothing was stored. The saved global index must also be
        // within the current playlist, which can have shrunk since it was saved.
        if (position != -1 && episode < playlist!!.size) {

            selectedVideo(
                this,
                selectedPositionSeason = season,
                selectedPositionEpisodeGlobal = episode,
                selectedPositionEpisode = position,
                false,
                currentTime
            )

            // Season 1 with row 20 or above scrolls to the first grid's y plus the row view's y.
            // The branch below also adds the season layout's y. fling(0) stops any running fling
            // so that smoothScrollTo starts from rest.
            if (season == 1 && position >= 20) {
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        listEpisode[0].post {
                            try {
                                val to =
                                    listEpisode[0].getY() + listEpisode[0].getChildAt(
                                        position
                                    ).y
                                listSeasonsScroll.post {
                                    listSeasonsScroll.fling(0)
                                    listSeasonsScroll.smoothScrollTo(0, to.toInt())
                                    function()
                                }
                            } catch (e: Exception) {
                                function()
                                Log.d("ddd", "12");
                            }
                        }
                    } catch (e: Exception) {
                        function()
                        Log.d("ddd", "11");
                    }
                }, 100)
            } else {
                // Nested post calls wait until the season layout and its grid have been laid out,
                // so their y values are final before the target is computed. A missing child makes
                // getChildAt return null, and the resulting exception still calls function.
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        layoutSeason[season - 1].post {
                            try {
                                listEpisode[season - 1].post {
                                    try {
                                        val to =
                                            layoutSeason[season - 1].y + listEpisode[season - 1].getY() + listEpisode[season - 1].getChildAt(
                                                position
                                            ).y
                                        listSeasonsScroll.post {
                                            listSeasonsScroll.fling(0)
                                            listSeasonsScroll.smoothScrollTo(0, to.toInt())
                                            function()
                                        }
                                    } catch (e: Exception) {
                                        function()
                                        Log.d("ddd", "1");
                                    }
                                }
                            } catch (e: Exception) {
                                function()
                                Log.d("ddd", "2");
                            }
                        }
                    } catch (e: Exception) {
                        function()
                        Log.d("ddd", "3");
                    }
                }, 100)
            }

        } else {
            // Fallback when nothing valid is saved: the first item of the playlist, global index 0
            // and row 0, paused. function runs immediately because no scroll is needed.
            selectedVideo(
                this,
                playlist!![0].seasonNo!!,
                selectedPositionEpisodeGlobal = 0,
                selectedPositionEpisode = 0,
                false
            )
            function()
        }
    }


    /**
     * The positive button refreshes only the playlist, not the apps list. It shares the
     * "REFRESH_PLAYLIST" timestamp with refreshApiJson, so a refresh through either path blocks
     * both for 3600000 ms. A refresh 59 minutes ago shows the frequency toast, and one 61 minutes
     * ago is allowed.
     */
    private fun showDialogIfContinuesSeason(info: String) {
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.dialog_season_info))
            .setMessage(info)
            .setPositiveButton(getString(R.string.dialog_update_playlist)) { _, _ ->
                val currentTime = Calendar.getInstance().timeInMillis
                val savedTime = Cache.getCacheDataLong("REFRESH_PLAYLIST")
                if (currentTime - savedTime > 60 * 60 * 1000) { // 1 hour
                    Cache.setCacheDataLong("REFRESH_PLAYLIST", currentTime)
                    Utils.setPlayList(
                        this, true, { },
                        { }
                    )
                } else {
                    MyToast.show(this, getString(R.string.refresh_playlist_freq))
                }
            }.show()
    }

    @SuppressLint("SetTextI18n", "DiscouragedApi")
    private fun setFindViewById() {
        // Both handlers are created here, so onResume and onPause depend on this method having
        // completed.
        seekHandler = Handler(Looper.getMainLooper())
        adsHandler = Handler(Looper.getMainLooper())
        playerView = findViewById(R.id.playerView)
        Utils.hideSystemUI(this , playerView)

        layoutCardList = findViewById(R.id.layoutCardList)
        layoutLoading = findViewById(R.id.layoutLoading)
        layoutCardActions = findViewById(R.id.layoutCardActions)

        chipNavigationBar = findViewById(R.id.chipNavigationBar)
        chipNavigationBar.getViewById(R.id.appsList).setOnLongClickListener(onLongClickMoreApps)
        // Each chip selection is delayed 100 ms and then forwarded to the matching click listener,
        // with the chip bar's child at index 0 to 3 as the clicked view.
        chipNavigationBar.setOnItemSelectedListener(object : ChipNavigationBar.OnItemSelectedListener {
            override fun onItemSelected(id: Int) {
                when (id) {
                    R.id.appsList -> Handler(Looper.getMainLooper()).postDelayed(
                        {
                            onClickMoreApps.onClick(chipNavigationBar[0])
                        }, 100
                    )
                    R.id.faq -> Handler(Looper.getMainLooper()).postDelayed(
                        {
                            onClickFaq.onClick(chipNavigationBar[1])
                        }, 100
                    )
                    R.id.share -> Handler(Looper.getMainLooper()).postDelayed(
                        {
                            onClickShareApp.onClick(chipNavigationBar[2])
                        }, 100
                    )
                    R.id.rating -> Handler(Looper.getMainLooper()).postDelayed(
                        {
                            onClickRating.onClick(chipNavigationBar[3])
                        }, 100
                    )
                    else -> R.color.white to ""
                }
            }
        })

        val titleText = layoutLoading.findViewById<TextView>(R.id.titleText)
        val titleSub = layoutLoading.findViewById<TextView>(R.id.titleSub)
        // Unless the global params hide splash images, the playlist's splash is loaded through a
        // custom target and set as the loading layout's background. onLoadCleared leaves the
        // background as it is.
        if (!MyApp.getGlobalParams().hideSplashImages) {
            Glide.with(this).load(Global.GET_SPLASH(MyApp.appContainer?.selectedPlaylist))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(object : CustomTarget<Drawable>() {
                    override fun onResourceReady(
                        resource: Drawable, transition: Transition<in Drawable>?
                    ) {
                        layoutLoading.setBackground(resource)
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        }
        titleText.text = getString(R.string.loading_prayerview)
        titleSub.text = getString(R.string.please_wait)

        listSeasonsScroll = findViewById(R.id.listSeasonsScroll)
        moreApps = findViewById(R.id.moreApps)
        txtInfoInApp = findViewById(R.id.txtInfoInApp)
        isContinueApp = findViewById(R.id.isContinueApp)

        exoFfwd = findViewById(R.id.exo_ffwd)
        exoRew = findViewById(R.id.exo_rew)
        exoPlayPause = findViewById(R.id.exo_play_pause)
        // A long press on play/pause clears and rebuilds the media cache and the player through
        // clearCacheOfExo.
        exoPlayPause.setOnLongClickListener {
            clearCacheOfExo()
            true
        }
        // Initialize season views
        layoutSeason = ArrayList()
        listEpisode = ArrayList()
        textSeason = ArrayList()
        imgInfo = ArrayList()
        // At most 12 slots are looked up, matching the viewSeason1 to viewSeason12 ids. 5 seasons
        // give 5 slots, and 15 seasons give 12.
        val widthSeasons = if (seasonList!!.size < 12) seasonList!!.size else 12
        for (seasonIndex in 1..widthSeasons) {
            // Slot ids are resolved by name, and each slot's children reuse the same ids, so they
            // are found inside their own slot layout.
            val layoutView =
                findViewById<RelativeLayout>(resources.getIdentifier("viewSeason$seasonIndex",
                    "id",
                    packageName))
            layoutSeason.add(layoutView)
            listEpisode.add(layoutView.findViewById(resources.getIdentifier("listEpisode",
                "id",
                packageName)))
            textSeason.add(layoutView.findViewById(resources.getIdentifier("textSeason",
                "id",
                packageName)))
            imgInfo.add(layoutView.findViewById(resources.getIdentifier("imgInfo",
                "id",
                packageName)))
        }
        linearLayoutControlUp = findViewById(R.id.linearLayoutControlUp)
        layoutInfo = findViewById(R.id.layoutInfo)
        linearLayoutControlBuffer = findViewById(R.id.linearLayoutControlBuffer)
        linearLayoutControlBottom = findViewById(R.id.linearLayoutControlBottom)
        linearLayoutControlTop = findViewById(R.id.linearLayoutControlTop)
        textViewSubTitle = findViewById(R.id.textViewSubTitle)
        linearLayoutWaitingInfo = findViewById(R.id.linearLayoutWaitingInfo)
        textWaitingInfo = findViewById(R.id.textWaitingInfo)
        linearLayoutAlertImportant = findViewById(R.id.linearLayoutAlertImportant)
        linearLayoutCheckInternetStatus = findViewById(R.id.linearLayoutCheckInternetStatus)

        appIcon = findViewById(R.id.appIcon)
        appName = findViewById(R.id.appName)
        textPlaylist = findViewById(R.id.textPlaylist)
        textViewTitle = findViewById(R.id.textViewTitle)
        textViewTitle.text = setNameOfAppSeries()

        cardShareAndRate = findViewById(R.id.cardShareAndRate)
        findViewById<LinearLayout>(R.id.layoutRate).setOnClickListener(onClickRating)
        findViewById<LinearLayout>(R.id.layoutShare).setOnClickListener(onClickShareApp)

        // Under RTL the fields are swapped: imageForward holds the exo_epo_rewind view with the
        // rewind action, and imageRewind holds the exo_epo_forward view with the forward action.
        // The icons are swapped to match. setButtonsOfForwardAndRewind and setGuideViews both
        // depend on this swap.
        Utils.isRtl().let {
            if (it) {
                imageForward = findViewById(R.id.exo_epo_rewind)
                imageRewind = findViewById(R.id.exo_epo_forward)
                imageForward.setOnClickListener(onClickRewind)
                imageRewind.setOnClickListener(onClickForward)
                imageForward.setImageResource(R.drawable.ic_forward)
                imageRewind.setImageResource(R.drawable.ic_rewind)
            } else {
                imageForward = findViewById(R.id.exo_epo_forward)
                imageRewind = findViewById(R.id.exo_epo_rewind)
                imageForward.setOnClickListener(onClickForward)
                imageRewind.setOnClickListener(onClickRewind)
            }
        }

        if (Utils.isRtl()) {
            // Under RTL the seek icons are swapped so that each button's picture matches its
            // mirrored place on screen.
            exoFfwd.setImageResource(R.drawable.ic_baseline_replay)
            exoRew.setImageResource(R.drawable.ic_baseline_forward)
        }

        if (Utils.isRtl()) {
            // exoProgress is assigned only here, under RTL. The time bar is rotated 180 degrees so
            // that progress runs from right to left.
            exoProgress = findViewById(R.id.exo_progress)
            exoProgress.rotation = 180f
        }
        exoPosition = findViewById(R.id.exo_position)
        // Position and duration text use the English text locale whatever the app language is.
        exoPosition.setTextLocale(Locale.ENGLISH)
        exoDuration = findViewById(R.id.exo_duration)
        exoDuration.setTextLocale(Locale.ENGLISH)
    }

    private fun setNameOfAppSeries(): CharSequence {
        // The "type" param selects the label: anime, cartoon or movie. Any other value falls to
        // the series label. A space and the playlist title follow, for example the movie label, a
        // space, then the title.
        var str = if (Cache.getPlaylistParam("type") == "anime") {
            getString(R.string.anime)
        } else if (Cache.getPlaylistParam("type") == "cartoon") {
            getString(R.string.cartoon)
        } else if (Cache.getPlaylistParam("type") == "movie") {
            getString(R.string.movie)
        } else {
            getString(R.string.series)
        }
        str += " "
        return str + Cache.getPlaylistParam("title")
    }

    /**
     * Full teardown: release the cache, release the player, delete the cache folder, remove the
     * playlist's resource, then request a playlist refresh. The cache is released before its
     * folder is deleted, and each step's exception is swallowed so that later steps still run. It
     * does not call initExoPlayer.
     */
    private fun fixes1605() {
        try {
            downloadCache.release()
        } catch (_: Exception) {
        }
        try {
            exoPlayer.release()
        } catch (_: Exception) {
        }
        try {
            downloadContentDirectory.deleteRecursively()
        } catch (_: Exception) {
        }
        try {
            downloadCache.removeResource(MyApp.appContainer?.selectedPlaylist!!)
        } catch (_: Exception) {
        }
        refreshApiJson()
    }

    private fun clearCacheOfExo() {
        setLoadingVideo(true)
        // The position is read before the player is released, because a released player no longer
        // reports it.
        val currentPositionAfter = exoPlayer.currentPosition
        try {
            downloadCache.release()
        } catch (_: Exception) {
        }
        try {
            downloadContentDirectory.deleteRecursively()
        } catch (_: Exception) {
        }
        try {
            downloadCache.removeResource(MyApp.appContainer?.selectedPlaylist!!)
        } catch (_: Exception) {
        }
        try {
            exoPlayer.pause()
            exoPlayer.stop()
            exoPlayer.release()
        } catch (_: Exception) {
        }
        // A new cache and player are built on the same folder. Failure restarts the process, and
        // the rest of this method is skipped.
        try {
            initExoPlayer()
        } catch (_: Exception) {
            MyToast.show(this, getString(R.string.restarting_force))
            ProcessPhoenix.triggerRebirth(this)
            return
        }
        setLoadingVideo(true)
        // After 250 ms the saved episode is selected paused at the captured position. After 500 ms
        // a click on play/pause starts playback.
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                selectedVideo(
                    this,
                    Cache.lastSeekSeason,
                    Cache.lastSeekEpisode,
                    Cache.lastSeekPosition,
                    false,
                    currentPositionAfter
                )
            } catch (_: Exception) {
            }
        }, 250)
        Handler(Looper.getMainLooper()).postDelayed({
            exoPlayPause.performClick()
        }, 500)

        try {
            // The first tick comes after 500 ms and then one every 1000 ms, on a non-daemon timer
            // thread. Each tick moves its work to the UI thread, because views and the player are
            // touched there.
            clearCacheTimer = fixedRateTimer("clearCacheTimer", false, 500, 1000) {
                runOnUiThread {
                    val currentPosition: Long = try {
                        exoPlayer.currentPosition
                    } catch (_: Exception) {
                        0L
                    }
                    // Once an episode is selected or playback has a position, ExoCacheClearRunnable
                    // waits for playback, then hides loading and stops this task and its Timer.
                    // Otherwise fall back to the full reset.
                    if (selectedPositionEpisodeGlobal != -1 || currentPosition != 0L) {
                        ExoCacheClearRunnable(this@PlayerActivity, this).run()
                        return@runOnUiThread
                    }
                    fixes1605()
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun refreshApiJson() {
        val nowTimeMillis = Calendar.getInstance().timeInMillis
        // The playlist may be refreshed at most once per hour
        if (nowTimeMillis - Cache.getCacheDataLong("REFRESH_PLAYLIST") > (60 * 60 * 1000)) {
            Cache.setCacheDataLong("REFRESH_PLAYLIST", nowTimeMillis)
            try {
                ProgressHelper.showDialog(this@PlayerActivity, getString(R.string.loading_playlist))
                // The apps list loads first, and only its success starts the playlist load. Every
                // outcome dismisses the progress dialog, and each failure shows its own support
                // code.
                Utils.setAppsList(this, true,
                    {
                        try {
                            Utils.setPlayList(this, true,
                                { ProgressHelper.dismissDialog() },
                                { errorMessage ->
                                    ProgressHelper.dismissDialog()
                                    MyToast.dialogSupport(this, "1211", errorMessage)
                                }
                            )
                        } catch (e: Exception) {
                            ProgressHelper.dismissDialog()
                            MyToast.dialogSupport(this, "1222", e.message.toString())
                        }
                    },
                    { msg: String ->
                        ProgressHelper.dismissDialog()
                        MyToast.dialogSupport(this, "1211", msg)
                    }
                )
            } catch (e: Exception) {
                ProgressHelper.dismissDialog()
                MyToast.dialogSupport(this, "1221", e.message.toString())
            }
        } else {
            MyToast.show(this, getString(R.string.refresh_playlist_freq))
            return
        }
    }

    internal fun setLoadingVideo(isLoading: Boolean = true, force: Boolean = false) {
        // force is used when there is nothing to play: the controls stay up with no buffering row.
        // Because lastIsLoading still becomes isLoading, a call to setLoadingVideo(false, true)
        // followed by the player's setLoadingVideo(false) skips the second call, so the long
        // controller timeout stays.
        if (isDestroyed || isFinishing) return
        if (lastIsLoading == isLoading) return
        lastIsLoading = isLoading
        if (force) {
            playerView.controllerHideOnTouch = false
            playerView.setKeepContentOnPlayerReset(true)
            // 86400000 ms (one day) keeps the controller on screen while loading, and touching the
            // player does not hide it.
            playerView.controllerShowTimeoutMs = 86400000
            linearLayoutControlBuffer.visibility = View.GONE
            linearLayoutControlBottom.visibility = View.VISIBLE
            linearLayoutControlBottom.startAnimation(
                AnimationUtils.loadAnimation(
                    this, R.anim.abc_fade_out
                )
            )
        } else if (isLoading) {
            playerView.showController()
            playerView.controllerHideOnTouch = false
            playerView.setKeepContentOnPlayerReset(true)
            playerView.controllerShowTimeoutMs = 86400000
            linearLayoutControlBuffer.visibility = View.VISIBLE
            linearLayoutControlBottom.visibility = View.INVISIBLE
            linearLayoutControlBottom.startAnimation(
                AnimationUtils.loadAnimation(
                    this,
                    R.anim.abc_fade_out
                )
            )
        } else {
            // The normal playing state: the controller hides on touch or after 5000 ms, the
            // buffering row is hidden and the bottom controls fade in.
            playerView.controllerHideOnTouch = true
            playerView.setKeepContentOnPlayerReset(false)
            playerView.controllerShowTimeoutMs = 5000
            linearLayoutControlBuffer.visibility = View.GONE
            linearLayoutControlBottom.visibility = View.VISIBLE
            linearLayoutControlBottom.startAnimation(AnimationUtils.loadAnimation(this,
                R.anim.abc_fade_in
            ))
        }
    }

    private fun preparePlayer() {
        // The listener is added to the instance that exists now. initExoPlayer later builds a new
        // player, and this method does not run again for it.
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (isDestroyed || isFinishing) return
                // Every state change recomputes the loading look: only STATE_BUFFERING counts as
                // loading, and READY, IDLE and ENDED clear it.
                setLoadingVideo(
                    exoPlayer.playbackState == Player.STATE_BUFFERING
                )
                when (playbackState) {
                    ExoPlayer.STATE_READY -> {
                        linearLayoutWaitingInfo.visibility = View.GONE
                        linearLayoutCheckInternetStatus.visibility = View.GONE
                    }

                    // Every overlay is hidden first, and one of them is then chosen: the waiting
                    // notice when online, the internet banner when offline while loading, and the
                    // waiting notice when not loading.
                    ExoPlayer.STATE_BUFFERING -> {
                        if (cardShareAndRate.isVisible) {
                            cardShareAndRate.visibility = View.GONE
                        }
                        if (linearLayoutAlertImportant.isVisible) {
                            linearLayoutAlertImportant.visibility = View.GONE
                        }
                        if (linearLayoutCheckInternetStatus.isVisible) {
                            linearLayoutCheckInternetStatus.visibility = View.GONE
                        }
                        if (linearLayoutWaitingInfo.isVisible) {
                            linearLayoutWaitingInfo.visibility = View.GONE
                        }
                        if (exoPlayer.isLoading) {
                            if (Utils.isInternetAvailable(this@PlayerActivity)) {
                                linearLayoutCheckInternetStatus.visibility = View.GONE
                                linearLayoutWaitingInfo.visibility = View.VISIBLE

                                // Every third buffering event escalates the message; after the
                                // longest wait a tap on the text resets the player cache.
                                if (Global.BUFFER_VIDEO_COUNTER % 3 == 0) {
                                    if ((Global.BUFFER_VIDEO_COUNTER / 3) >= 2) {
                                        Global.BUFFER_VIDEO_COUNTER = 0

                                        textWaitingInfo.text = getString(R.string.video_wait_buffer_3)
                                        textWaitingInfo.setOnClickListener {
                                            clearCacheOfExo()
                                        }
                                    } else if ((Global.BUFFER_VIDEO_COUNTER / 3) == 1) {
                                        Global.BUFFER_VIDEO_COUNTER++
                                        textWaitingInfo.text = getString(R.string.video_wait_buffer)
                                        textWaitingInfo.setOnClickListener(null)
                                    } else {
                                        Global.BUFFER_VIDEO_COUNTER++
                                        textWaitingInfo.text = getString(R.string.video_wait)
                                        textWaitingInfo.setOnClickListener(null)
                                    }
                                } else {
                                    Global.BUFFER_VIDEO_COUNTER++
                                    textWaitingInfo.text = getString(R.string.video_wait)
                                    textWaitingInfo.setOnClickListener(null)
                                }


                            } else {
                                linearLayoutCheckInternetStatus.visibility = View.VISIBLE
                                linearLayoutWaitingInfo.visibility = View.GONE
                            }
                        } else {
                            linearLayoutWaitingInfo.visibility = View.VISIBLE
                        }
                    }

                    ExoPlayer.STATE_ENDED -> {

                        // For an episode that ran to its end, the position is normally within the
                        // last 180000 ms, so the episode is marked done.
                        if (exoPlayer.duration - (60 * 1000 * 3) <= exoPlayer.currentPosition) {
                            Cache.setIsDone(selectedPositionEpisodeGlobal)
                        }

                        // Auto-advance needs a non-zero position, a current selection and a next
                        // item in the playlist. It moves to global index + 1 and row + 1 with
                        // autoplay.
                        if (exoPlayer.currentPosition != 0L && selectedPositionEpisodeGlobal != -1 && (selectedPositionEpisodeGlobal + 1) < playlist!!.size) {
                            selectedVideo(
                                this@PlayerActivity, playlist!![selectedPositionEpisodeGlobal + 1].seasonNo!!,
                                selectedPositionEpisodeGlobal + 1, selectedPositionEpisode + 1, true
                            )
                        }
                    }
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                super.onIsPlayingChanged(isPlaying)
                if (isDestroyed || isFinishing) return
                when (exoPlayer.playbackState) {
                    Player.STATE_IDLE -> {
                    }

                    Player.STATE_BUFFERING -> {

                    }

                    Player.STATE_READY -> {

                    }

                    Player.STATE_ENDED -> {
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                super.onPlayerError(error)
                Log.e("ExoPlayer", "${error.message}:${error.errorCode}")
                if (isDestroyed || isFinishing) return
                when (error.errorCode) {
                    // Network errors: the first failure of an episode tries a fix, later ones ask for support
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> {
                        linearLayoutCheckInternetStatus.visibility = View.VISIBLE
                        if (Cache.getCacheDataBoolean(
                                "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED_${MyApp.appContainer?.selectedPlaylist}_$selectedPositionEpisodeGlobal",
                                true
                            )
                        ) {
                            Cache.setCacheDataBoolean(
                                "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED_${MyApp.appContainer?.selectedPlaylist}_$selectedPositionEpisodeGlobal",
                                false
                            )
                            fixes1605()
                        } else {
                            MyToast.dialogSupport(
                                this@PlayerActivity,
                                "1605-1",
                                getString(R.string.episode_is_blocked) + " - " + error.errorCode
                            )
                        }

                    }

                    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> {
                        // When offline, only a toast is shown. When online, the same
                        // once-per-episode flag pattern as above is used with its own key.
                        if (!Utils.isInternetAvailable(this@PlayerActivity)) {
                            MyToast.show(
                                this@PlayerActivity,
                                getString(R.string.check_internet_connection),
                                false
                            )
                        } else {
                            if (Cache.getCacheDataBoolean(
                                    "ERROR_CODE_IO_BAD_HTTP_STATUS_${MyApp.appContainer?.selectedPlaylist!!}_$selectedPositionEpisodeGlobal",
                                    true
                                )
                            ) {
                                Cache.setCacheDataBoolean(
                                    "ERROR_CODE_IO_BAD_HTTP_STATUS_${MyApp.appContainer?.selectedPlaylist!!}_$selectedPositionEpisodeGlobal",
                                    false
                                )
                                fixes1605()
                            } else {
                                MyToast.dialogSupport(
                                    this@PlayerActivity,
                                    "1601-1",
                                    getString(R.string.episode_not_founded)
                                )
                            }
                        }
                    }

                    // A missing file goes straight to the support dialog, without any reset
                    // attempt.
                    PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> {
                        MyToast.dialogSupport(
                            this@PlayerActivity,
                            "1600",
                            getString(R.string.episode_not_founded)
                        )
                    }

                    // Malformed containers, out-of-range reads and unspecified IO errors rebuild
                    // the cache and the player, then resume at the captured position.
                    PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
                    PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE,
                    PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                    -> {
                        clearCacheOfExo()
                    }

                    // Compared with tempCounterTimeout, which selectedVideo resets for each newly
                    // selected episode.
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> {
                        // Network timeout
                        if (tempCounterTimeout >= 3) {
                            MyToast.show(
                                this@PlayerActivity,
                                getString(R.string.restarting_force)
                            )
                            ProcessPhoenix.triggerRebirth(this@PlayerActivity)
                        } else {
                            tempCounterTimeout++
                        }
                    }
                }
            }

        })


        // playWhenReady is set before prepare, so playback starts as soon as a media item is ready
        // without a separate play call.
        exoPlayer.playWhenReady = true
        playerView.player = exoPlayer


        exoPlayer.prepare()

        // No argument means isLoading = true, so the screen starts in the loading look until the
        // player reports a state change.
        setLoadingVideo()

        // Visibility changes are deduplicated through the global flagExoControlsLastVisible, so
        // one state does not replay its animations twice. Under RTL the card list slides in and
        // out on the opposite side.
        playerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
            if (isFinishing || isDestroyed) return@ControllerVisibilityListener

            if (visibility == Global.flagExoControlsLastVisible) return@ControllerVisibilityListener

            Global.flagExoControlsLastVisible = visibility
            try {

                if (visibility == View.VISIBLE) {
                    linearLayoutControlUp.startAnimation(
                        AnimationUtils.loadAnimation(this@PlayerActivity, R.anim.abc_fade_in)
                    )

                    layoutInfo.startAnimation(
                        AnimationUtils.loadAnimation(this@PlayerActivity, R.anim.abc_fade_in)
                    )

                    layoutCardList.startAnimation(
                        AnimationUtils.loadAnimation(
                            this@PlayerActivity,
                            if (Utils.isRtl()) R.anim.anim_slide_in_right else R.anim.anim_slide_in_left
                        )
                    )

                    linearLayoutControlBottom.startAnimation(
                        AnimationUtils.loadAnimation(
                            this@PlayerActivity, R.anim.abc_slide_in_bottom
                        )
                    )

                    linearLayoutControlTop.startAnimation(
                        AnimationUtils.loadAnimation(
                            this@PlayerActivity, R.anim.abc_slide_in_top
                        )
                    )
                } else {
                    linearLayoutControlUp.startAnimation(
                        AnimationUtils.loadAnimation(this@PlayerActivity, R.anim.abc_fade_out)
                    )

                    layoutInfo.startAnimation(
                        AnimationUtils.loadAnimation(this@PlayerActivity, R.anim.abc_fade_out)
                    )

                    layoutCardList.startAnimation(
                        AnimationUtils.loadAnimation(
                            this@PlayerActivity,
                            if (Utils.isRtl()) R.anim.anim_slide_out_left else R.anim.anim_slide_out_right
                        )
                    )

                    linearLayoutControlBottom.startAnimation(
                        AnimationUtils.loadAnimation(
                            this@PlayerActivity, R.anim.abc_slide_out_bottom
                        )
                    )

                    linearLayoutControlTop.startAnimation(
                        AnimationUtils.loadAnimation(
                            this@PlayerActivity, R.anim.abc_slide_out_top
                        )
                    )
                }
            } catch (e: Exception) {
            }
        })
    }

    override fun onResume() {
        super.onResume()
        try {
            // Re-applying the current chip id with false deselects it, so returning from the
            // opened screen leaves no chip highlighted. If this throws, the process restarts.
            chipNavigationBar.setItemSelected(chipNavigationBar.selectedItemId, false)
        } catch (ex: Exception) {
            val message: String = this.getString(R.string.restarting_force)
            MyToast.show(
                this,
                message
            )
            ProcessPhoenix.triggerRebirth(this)
            finishAffinity()
            return
        }


        Log.d("PLAYER_FRAGMENT", "updateTextTask - resume")

        try {
            // The position task starts one second after each resume. onPause removes it, so
            // resumes and pauses stay paired and copies of it do not pile up.
            seekHandler.postDelayed(seekHandlerFunction, 1000)
        } catch (ex: Exception) {
            val message: String = this.getString(R.string.restarting_force)
            MyToast.show(
                this,
                message
            )
            ProcessPhoenix.triggerRebirth(this)
            finishAffinity()
            return
        }

        // Playback that was stopped for an ad resumes here, and the flag is cleared so later
        // resumes do not restart playback.
        if (isStoppedByAd) {
            exoPlayer.play()
            isStoppedByAd = false
        }


        Log.d("INTERSTITIAL_ADS", "updateTextTask - resume")

        // The delay before the next interstitial shrinks as the app is opened more often
        if (Global.flagAppOpenLoaded) {
            // An app-open ad loaded earlier pushes the next attempt to 60000 ms and clears its
            // flag. Otherwise getFirstOpen(false) chooses the delay: 1 or less gives 60000 ms, 2
            // or 3 gives 30000 ms, and anything higher gives 15000 ms.
            adsHandler.postDelayed(adsHandlerFunction, 60000)
            Global.flagAppOpenLoaded = false
        } else {
            if (Cache.getFirstOpen(false) <= 1) {
                adsHandler.postDelayed(adsHandlerFunction, 60000)
            } else if (Cache.getFirstOpen(false) <= 3) {
                adsHandler.postDelayed(adsHandlerFunction, 30000)
            } else {
                adsHandler.postDelayed(adsHandlerFunction, 15000)
            }
        }
    }


    override fun onStart() {
        super.onStart()
        // Landscape is requested again on every start, and the controller is shown so that the
        // controls are visible on return.
        @SuppressLint("SourceLockedOrientationActivity")
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        try {
            if (!playerView.isControllerFullyVisible) {
                playerView.showController()
            }
        } catch (_: Exception) {}
    }

    override fun onStop() {
        super.onStop()
        try {
            // The player is stopped but not released here, so onDestroy can still release it.
            exoPlayer.stop()
        } catch (_: Exception) {}
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // The cache is released before the player is stopped and released. Each step's
            // exception is swallowed, because either field may never have been initialised.
            downloadCache.release()
        } catch (_: Exception) {}
        try {
            exoPlayer.stop()
            exoPlayer.release()
        } catch (_: Exception) {}
    }

    override fun onPause() {
        super.onPause()
        Log.d("PLAYER_FRAGMENT", "updateTextTask - pause")
        try {
            // Removes both repeating tasks and pauses, so no saving, overlay toggling or ad
            // attempts run while the screen is not resumed.
            seekHandler.removeCallbacks(seekHandlerFunction)
        } catch (ex: Exception) {
            val message: String = this.getString(R.string.restarting_force)
            MyToast.show(
                this,
                message
            )
            ProcessPhoenix.triggerRebirth(this)
            finishAffinity()
            return
        }
        Log.d("INTERSTITIAL_ADS", "updateTextTask - pause")
        adsHandler.removeCallbacks(adsHandlerFunction)

        try {
            exoPlayer.pause()
        } catch (_: Exception) {}
    }

    private fun loadApplovinAd() {
        if (isFinishing || isDestroyed) {
            Log.d("INTERSTITIAL_ADS", "activity isFinishing or isDestroyed")
            return
        }

        if (MyApp.getGlobalParams().hideAds) {
            Log.d("INTERSTITIAL_ADS", "Apps hidden by global params")
            return
        }

        Log.d("INTERSTITIAL_ADS", "loadAd")

        val nowTs = Calendar.getInstance().timeInMillis
        val lastTs: Long = Cache.getCacheDataLong("INTERSTITIAL_ADS")

        // An ad is tried only when more than Global.INTERSTITIAL_ADS_FREQ_EVERY() ms have passed
        // since the stored timestamp. Storing now - 420000 before loading makes the stored time
        // 420000 ms older than the real attempt, so the gate reopens that much sooner than a full
        // interval.
        if (nowTs - lastTs > Global.INTERSTITIAL_ADS_FREQ_EVERY()) {
            Cache.setCacheDataLong("INTERSTITIAL_ADS", nowTs - 420000L)

            // A new interstitial instance is created for each attempt and shown as soon as it
            // loads, from the listener.
            val applovinAd = MaxInterstitialAd(
                this.getString(R.string.applovin_interstitial_ad),
                this
            )
            applovinAd.setListener(object : MaxAdListener {

                override fun onAdLoaded(ad: MaxAd) {
                    applovinAd.showAd(this@PlayerActivity)
                }

                override fun onAdDisplayed(ad: MaxAd) {
                    // Each display records an impression row for the current playlist id and logs
                    // an analytics event with the tube type and the playlist.
                    MyDatabase.insertAdImpressions(
                        this@PlayerActivity,
                        Cache.playlistId,
                        "applovin"
                    )
                    val params = Bundle()
                    params.putString("tube_type", MyApp.appContainer?.tubeType)
                    params.putString("app_id", MyApp.appContainer?.selectedPlaylist)
                    params.putString("floor", "appodeal")
                    params.putString("ad", "interstitial")
                    Analytic.logEvent("ad_impression", params)

                }

                // Closing the ad stores the real current time, so the next ad waits a full
                // interval from now.
                override fun onAdHidden(ad: MaxAd) {
                    Analytic.logEvent("ad_hidden")
                    Cache.setCacheDataLong(
                        "INTERSTITIAL_ADS",
                        Calendar.getInstance().timeInMillis
                    )
                }

                override fun onAdClicked(ad: MaxAd) {
                    Analytic.logEvent("ad_click")
                }

                // A failure to load or to show stores now - 420000 again, so a retry comes 420000
                // ms earlier than after a shown ad.
                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    Cache.setCacheDataLong(
                        "INTERSTITIAL_ADS",
                        Calendar.getInstance().timeInMillis - 420000L
                    )
                }

                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                    Cache.setCacheDataLong(
                        "INTERSTITIAL_ADS",
                        Calendar.getInstance().timeInMillis - 420000L
                    )
                }
            })
            applovinAd.loadAd()
        } else {
            Log.d("INTERSTITIAL_ADS", "cacheStoppedAd")
        }
    }

    // Queues a guide for every control not yet seen; dismissing one marks it seen and shows the next.
    fun setGuideViews() {
        // Each guide is added only while its cache key is still true, which is the default. Its
        // dismissal sets the key false, drops the head and shows the new head, so each guide
        // appears until it has been dismissed once, in this fixed order.
        if (Cache.getCacheDataBoolean("guide_textViewTitle",true)) guideViewArray.add(MyGuideView.create(this,textViewTitle,getString(R.string.guide_textViewTitle_title),getString(R.string.guide_textViewTitle_subtitle),){
            Cache.setCacheDataBoolean("guide_textViewTitle",false)
            if (guideViewArray.size>0) guideViewArray.removeAt(0)
            if (guideViewArray.size>0) guideViewArray[0].build().show()
        })

        if (Cache.getCacheDataBoolean("guide_textViewSubTitle",true)) guideViewArray.add(MyGuideView.create(this,textViewSubTitle,getString(R.string.guide_textViewSubTitle_title),getString(R.string.guide_textViewSubTitle_subtitle),){
            Cache.setCacheDataBoolean("guide_textViewSubTitle",false)
            if (guideViewArray.size>0) guideViewArray.removeAt(0)
            if (guideViewArray.size>0) guideViewArray[0].build().show()
        })

        if (Cache.getCacheDataBoolean("guide_cardSeason1",true)) guideViewArray.add(MyGuideView.create(this,textPlaylist,getString(R.string.guide_cardSeason_title),getString(R.string.guide_cardSeason_subtitle),){
            Cache.setCacheDataBoolean("guide_cardSeason1",false)
            if (guideViewArray.size>0) guideViewArray.removeAt(0)
            if (guideViewArray.size>0) guideViewArray[0].build().show()
        })

        if (Cache.getCacheDataBoolean("guide_btnMoreApps",true)) guideViewArray.add(MyGuideView.create(this,chipNavigationBar.getViewById(R.id.appsList),getString(R.string.guide_btnMoreApps_title),getString(R.string.guide_btnMoreApps_subtitle),){
            Cache.setCacheDataBoolean("guide_btnMoreApps",false)
            if (guideViewArray.size>0) guideViewArray.removeAt(0)
            if (guideViewArray.size>0) guideViewArray[0].build().show()
        })

        if (Cache.getCacheDataBoolean("guide_btnFaq",true)) guideViewArray.add(MyGuideView.create(this,chipNavigationBar.getViewById(R.id.faq),getString(R.string.guide_btnFaq_title),getString(R.string.guide_btnFaq_subtitle),){
            Cache.setCacheDataBoolean("guide_btnFaq",false)
            if (guideViewArray.size>0) guideViewArray.removeAt(0)
            if (guideViewArray.size>0) guideViewArray[0].build().show()
        })

        if (Cache.getCacheDataBoolean("guide_btnShare",true)) guideViewArray.add(MyGuideView.create(this,chipNavigationBar.getViewById(R.id.share),getString(R.string.guide_btnShare),getString(R.string.guide_tnks),){
            Cache.setCacheDataBoolean("guide_btnShare",false)
            if (guideViewArray.size>0) guideViewArray.removeAt(0)
            if (guideViewArray.size>0) guideViewArray[0].build().show()
        })

        if (Cache.getCacheDataBoolean("guide_btnRating",true)) guideViewArray.add(MyGuideView.create(this,chipNavigationBar.getViewById(R.id.rating),getString(R.string.guide_btnRating),getString(R.string.guide_btnRating_subtitle),){
            Cache.setCacheDataBoolean("guide_btnRating",false)
            if (guideViewArray.size>0) guideViewArray.removeAt(0)
            if (guideViewArray.size>0) guideViewArray[0].build().show()
        })

        // Under RTL this guide points at imageRewind, the view that holds the forward action after
        // setFindViewById swaps the fields.
        if (Cache.getCacheDataBoolean("guide_imageForward",true)) guideViewArray.add(MyGuideView.create(this,if (Utils.isRtl()) imageRewind else imageForward,getString(R.string.guide_imageForward_title),getString(R.string.guide_imageForward_subtitle),){
            Cache.setCacheDataBoolean("guide_imageForward",false)
            if (guideViewArray.size>0) guideViewArray.removeAt(0)
            if (guideViewArray.size>0) guideViewArray[0].build().show()
        })

        if (Cache.getCacheDataBoolean("guide_exo_ffwd",true)) guideViewArray.add(MyGuideView.create(this,exoFfwd,getString(R.string.guide_exo_ffwd_title),getString(R.string.guide_exo_ffwd_subtitle),){
            Cache.setCacheDataBoolean("guide_exo_ffwd",false)
            if (guideViewArray.size>0) guideViewArray.removeAt(0)
            if (guideViewArray.size>0) guideViewArray[0].build().show()
        })

        if (Cache.getCacheDataBoolean("guide_exo_play_pause",true)) guideViewArray.add(MyGuideView.create(this,exoPlayPause,getString(R.string.guide_exo_play_pause_title),getString(R.string.guide_exo_play_pause_subtitle),){
            Cache.setCacheDataBoolean("guide_exo_play_pause",false)
            if (guideViewArray.size>0) guideViewArray.removeAt(0)
            if (guideViewArray.size>0) guideViewArray[0].build().show()
        })

        // The controller is shown first so that the guided controls are on screen. Only the head
        // of the queue is built and shown, and the rest follow through the dismissal callbacks.
        if (guideViewArray.size>0) {
            if (!playerView.isControllerFullyVisible) playerView.showController()
            guideViewArray[0].build().show()
        }
    }

    // Rebuilds the season and episode playlist from the cached JSON and fills in each episode's URL.
    private fun loadPlaylist() {
        var TAPLIST: String? = null
        // Null, empty and unparseable cached JSON all count as "not cached"
        // and show the support dialog instead.
        val cached = Cache.getPlayList()
        if (cached != null && cached != "") {
            try {
                // The parse only checks that the cached text is a JSON array. The actual mapping
                // is done by Gson below.
                JsonParser.parseString(cached).asJsonArray
                TAPLIST = cached
                Log.d("MEDIA_APP", "loading playlist from cache")
            } catch (e: Exception) {
                TAPLIST = null
            }
        } else {
            TAPLIST = null
        }
        if (TAPLIST == null) {
            // Returning leaves seasonList null, so onCreate sends the user back to the apps list
            // after this dialog.
            MyToast.dialogSupport(this, "4444", getString(R.string.contactus_please))
            return
        }
        val type = object : TypeToken<ArrayList<SeasonItem>>() {}.type
        // Maps the cached JSON into SeasonItem entries. Each one yields one season header and one
        // VideoItem per episode number.
        val Playlist = Gson().fromJson<ArrayList<SeasonItem>>(TAPLIST, type)
        seasonList = ArrayList()
        playlist = ArrayList()
        // running position over all seasons, not reset per season
        var ii = 1
        for (s in 1..Playlist.size) {
            val videoItemSeason = object : VideoItem() {}
            if (Playlist[s - 1].title != null) {
                videoItemSeason.title = Playlist[s - 1].title
            } else {
                // A season without a title is named with the season string followed by its 1-based
                // number, for example "Season 3".
                videoItemSeason.title = getString(R.string.season) + ' ' + s
            }
            videoItemSeason.channel = videoItemSeason.title
            videoItemSeason.isSeason = true
            videoItemSeason.continues = Playlist[s - 1].continues
            videoItemSeason.info = Playlist[s - 1].info
            videoItemSeason.source = Playlist[s - 1].source
            seasonList?.add(videoItemSeason)
            var e = 1
            // Episode numbers run from index (or 1 when index is 0) up to episodes, inclusive.
            // With index 5 and episodes 8, items 5 to 8 are created, and each has numberOfEpisodes
            // 8.
            if (Playlist[s - 1].index != 0) {
                e = Playlist[s - 1].index
            }
            while (e <= Playlist[s - 1].episodes) {
                val videoItem = object : VideoItem() {}
                val episodeNumberInt = e
                videoItem.title = episodeNumberInt.toString()
                videoItem.channel = Playlist[s - 1].folder
                videoItem.seasonNo = s
                // For example, with a first season of 10 items, season 2's first episode has ii =
                // 11, so episodeNo is 10 and cacheKey is "2.10".
                videoItem.episodeNo =
                    ii - 1 // position in the whole playlist, starting at 0
                videoItem.cacheKey =
                    videoItem.seasonNo.toString() + "." + videoItem.episodeNo.toString()
                // For example, the season title, " - ", the ep string, " 5" and " (15)", where 5
                // is the number inside the season and 15 is the running count.
                videoItem.fullTitle =
                    seasonList!![s - 1].title + " - " + getString(R.string.ep) + " " + episodeNumberInt + " (" + ii + ")"
                videoItem.numberOfEpisodes = Playlist[s - 1].episodes
                // "cat" and "cb" look up the first arr entry ending in "/" plus the episode
                // number. The entry must split into exactly 3 parts. For example, "1/abc/7"
                // matches episode 7, while "1/abc/17" does not, and FILE_NAME becomes "abc." plus
                // ex.
                if (Playlist[s - 1].source == "cat" || Playlist[s - 1].source == "cb") {
                    if (Playlist[s - 1].arr != null && Playlist[s - 1].arr!!.size > 0) {
                        var n: String? = null
                        if (Playlist[s - 1].arr != null) {
                            for (name: String? in Playlist[s - 1].arr!!) {
                                if (name!!.endsWith("/" + episodeNumberInt)) {
                                    n = name
                                    break
                                }
                            }
                        }
                        if (n != null) {
                            val l = n.split("/").toTypedArray()
                            // Entries that do not split into exactly three parts, like entries
                            // with no match at all, leave url null. selectedVideo then fails to
                            // build the item and shows the support dialog.
                            if (l.size == 3) {
                                // The catbox template must be non-null for "cat" and "cb" seasons
                                // that have a matching entry, because it is used here unchecked.
                                videoItem.url =
                                    Playlist[s - 1].catbox.replace("FILE_NAME", l[1] + "." + Playlist[s - 1].ex)
                            }
                        }
                    }
                } else if (Playlist[s - 1].source == "pixel") {
                    // "pixel" uses the same suffix lookup, and EPISODE_ID in the pixel template is
                    // replaced by the middle part of the matching entry.
                    if (Playlist[s - 1].arr != null && Playlist[s - 1].arr!!.size > 0) {
                        var n: String? = null
                        if (Playlist[s - 1].arr != null) {
                            if (Playlist[s - 1].arr != null) {
                                for (name in Playlist[s - 1].arr!!) {
                                    if (name.endsWith("/" + episodeNumberInt)) {
                                        n = name
                                        break
                                    }
                                }
                            }
                        }
                        if (n != null) {
                            val l = n.split("/").toTypedArray()
                            if (l.size == 3) videoItem.url =
                                Playlist[s - 1].pixel.replace("EPISODE_ID", l[1])
                        }
                    }
                } else if (Playlist[s - 1].source == "dynamic-arr") {
                    // "dynamic-arr" uses the same lookup, but only EPISODE_ID in customurl is
                    // replaced, and FOLDER is left as it is.
                    if (Playlist[s - 1].arr != null && Playlist[s - 1].arr!!.size > 0) {
                        var n: String? = null
                        if (Playlist[s - 1].arr != null) {
                            for (name: String in Playlist[s - 1].arr!!) {
                                if (name.endsWith("/" + episodeNumberInt)) {
                                    n = name
                                    break
                                }
                            }
                        }
                        if (n != null) {
                            val l = n.split("/").toTypedArray()
                            if (l.size == 3) videoItem.url =
                                Playlist[s - 1].customurl?.replace("EPISODE_ID", l[1])
                        }
                    }
                } else if (Playlist[s - 1].source == "archive-arr") {
                    // "archive-arr" replaces FOLDER with the season folder and EPISODE_ID with the
                    // middle part. The !! on folder requires it whenever a match is found.
                    if (Playlist[s - 1].arr != null && Playlist[s - 1].arr!!.size > 0) {
                        var n: String? = null
                        if (Playlist[s - 1].arr != null) {
                            for (name: String? in Playlist[s - 1].arr!!) {
                                if (name!!.endsWith("/" + episodeNumberInt)) {
                                    n = name
                                    break
                                }
                            }
                        }
                        if (n != null) {
                            val l = n.split("/").toTypedArray()
                            if (l.size == 3) videoItem.url =
                                Playlist[s - 1].archiveArr
                                    ?.replace("FOLDER", Playlist[s - 1].folder!!)
                                    ?.replace("EPISODE_ID", l[1])
                        }
                    }
                } else if (Playlist[s - 1].source == "dynamic") {
                    // "dynamic" replaces FOLDER and EPISODE_ID in customurl, like "archive-arr"
                    // but with a different template.
                    if (Playlist[s - 1].arr != null && Playlist[s - 1].arr!!.size > 0) {
                        var n: String? = null
                        if (Playlist[s - 1].arr != null) {
                            for (name: String in Playlist[s - 1].arr!!) {
                                if (name.endsWith("/" + episodeNumberInt)) {
                                    n = name
                                    break
                                }
                            }
                        }
                        if (n != null) {
                            val l = n.split("/").toTypedArray()
                            // {"1","fileName","may change"}
                            if (l.size == 3) videoItem.url =
                                Playlist[s - 1].customurl?.replace("FOLDER", Playlist[s - 1].folder!!)
                                    ?.replace("EPISODE_ID", l[1])
                        }
                    }
                } else if (Playlist[s - 1].source == "oc") {
                    // "oc" needs no arr list. SPACE takes the space value, EPISODE_ID takes the
                    // folder, and FILE_NAME takes the plain episode number plus ex, so episode 7
                    // with ex "mp4" gives "7.mp4".
                    videoItem.url =
                        Playlist[s - 1].oc?.replace("SPACE", Playlist[s - 1].space!!)?.replace("EPISODE_ID", Playlist[s - 1].folder!!)
                            ?.replace("FILE_NAME", e.toString() + "." + Playlist[s - 1].ex)
                } else if (Playlist[s - 1].source == "custom") {
                    // Default logic, but zero‐pad single digits
                    val episodeNumber: String =
                        if (Playlist[s - 1].startWithZero) {
                            // With startWithZero, single digits get one leading zero, so 7 becomes
                            // "07" while 12 stays "12".
                            if (e < 10) "0$e" else e.toString()
                        } else {
                            e.toString()
                        }
                    // EPISODE_ID takes the folder and FILE_NAME takes the padded number plus ex.
                    videoItem.url =
                        Playlist[s - 1].customurl?.replace("EPISODE_ID", Playlist[s - 1].folder!!)
                            ?.replace("FILE_NAME", episodeNumber + "." + Playlist[s - 1].ex)
                } else {
                    if (Playlist[s - 1].baseurl != null) {
                        // _NUMBER_ in baseurl is replaced by the episode number, padded to two
                        // digits under startWithZero. The host is chosen by source, and anything
                        // unlisted uses the default host.
                        val n = Playlist[s - 1].baseurl?.replace("_NUMBER_", if (Playlist[s - 1].startWithZero == true && e < 10) "0" + e else e.toString())
                        videoItem.url = "https://" +
                                when (Playlist[s - 1].source) {
                                    "archive" -> "archive.org/download"
                                    "tapstore-1" -> "mirror-1.example/tube"
                                    "tapstore-2" -> "mirror-2.example/tube"
                                    "tapstore-3" -> "mirror-3.example/tube"
                                    "tapstore-4" -> "mirror-4.example/tube"
                                    "tapstore-5" -> "mirror-5.example/tube"
                                    "tapstore-6" -> "mirror-6.example/tube"
                                    "tapstore-7" -> "mirror-7.example/tube"
                                    "tapstore-8" -> "mirror-8.example/tube"
                                    "tapstore-9" -> "mirror-9.example/tube"
                                    else -> "mirror.example/tube"
                                } + "/" + Playlist[s - 1].folder + "/" + n
                    } else {
                        if (Playlist[s - 1].episodes >= 100) {
                            // Playlists with 100 or more episodes pad to three digits under
                            // startWithZero: 7 becomes "007", 42 becomes "042", and 100 stays
                            // "100".
                            val episodeStr: String = if (Playlist[s - 1].startWithZero == true && e < 10) {
                                "00$e"
                            } else if (Playlist[s - 1].startWithZero == true && e < 100) {
                                "0$e"
                            } else {
                                e.toString()
                            }
                            videoItem.url =
                                "https://" +
                                        when (Playlist[s - 1].source) {
                                            "archive" -> "archive.org/download"
                                            "tapstore-1" -> "mirror-1.example/tube"
                                            "tapstore-2" -> "mirror-2.example/tube"
                                            "tapstore-3" -> "mirror-3.example/tube"
                                            "tapstore-4" -> "mirror-4.example/tube"
                                            "tapstore-5" -> "mirror-5.example/tube"
                                            "tapstore-6" -> "mirror-6.example/tube"
                                            "tapstore-7" -> "mirror-7.example/tube"
                                            "tapstore-8" -> "mirror-8.example/tube"
                                            "tapstore-9" -> "mirror-9.example/tube"
                                            else -> "mirror.example/tube"
                                        } + "/" + Playlist[s - 1].folder + "/" + episodeStr + "." + Playlist[s - 1].ex
                        } else {
                            // Default logic, but zero‐pad single digits
                            val episodeNumber: String =
                                if (Playlist[s - 1].startWithZero) {
                                    if (e < 10) "0$e" else e.toString()
                                } else {
                                    e.toString()
                                }

                            videoItem.url =
                                "https://" +
                                        when (Playlist[s - 1].source) {
                                            "archive" -> "archive.org/download"
                                            "tapstore-1" -> "mirror-1.example/tube"
                                            "tapstore-2" -> "mirror-2.example/tube"
                                            "tapstore-3" -> "mirror-3.example/tube"
                                            "tapstore-4" -> "mirror-4.example/tube"
                                            "tapstore-5" -> "mirror-5.example/tube"
                                            "tapstore-6" -> "mirror-6.example/tube"
                                            "tapstore-7" -> "mirror-7.example/tube"
                                            "tapstore-8" -> "mirror-8.example/tube"
                                            "tapstore-9" -> "mirror-9.example/tube"
                                            else -> "mirror.example/tube"
                                        } + "/" + Playlist[s - 1].folder + "/" + episodeNumber + "." + Playlist[s - 1].ex
                        }
                    }
                }
                // Items are appended in order, so the index in playlist always equals episodeNo,
                // which is ii - 1.
                playlist?.add(videoItem)
                e++
                ii++
            }
        }
    }

    private fun setButtonsOfForwardAndRewind(position: Int) {
        when {
            // Position 0 is tested first, so in a one-item playlist (0 is also the last index)
            // only the rewind action is disabled. Under RTL, imageRewind holds the forward action
            // after the field swap, so it is the one left enabled.
            position == 0 -> {
                if (Utils.isRtl()) {
                    imageRewind.isEnabled = true
                    imageRewind.alpha = 1.0f
                    imageForward.isEnabled = false
                    imageForward.alpha = 0.5f
                } else {
                    imageForward.isEnabled = true
                    imageForward.alpha = 1.0f
                    imageRewind.isEnabled = false
                    imageRewind.alpha = 0.5f
                }
            }

            // At the last index the forward action is disabled. Under RTL that action sits in
            // imageRewind, so imageRewind is dimmed.
            playlist != null && position + 1 == playlist?.size -> {
                if (Utils.isRtl()) {
                    imageRewind.isEnabled = false
                    imageRewind.alpha = 0.5f
                    imageForward.isEnabled = true
                    imageForward.alpha = 1.0f
                } else {
                    imageForward.isEnabled = false
                    imageForward.alpha = 0.5f
                    imageRewind.isEnabled = true
                    imageRewind.alpha = 1.0f
                }
            }

            else -> {
                imageForward.isEnabled = true
                imageForward.alpha = 1.0f
                imageRewind.isEnabled = true
                imageRewind.alpha = 1.0f
            }
        }
    }

    /**
     * 7 grid columns in portrait, otherwise 4.
     */
    private fun playlistColumns(): Int =
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 7 else 4
}
