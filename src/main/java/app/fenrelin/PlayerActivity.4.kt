package app.fenrelin

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.media3.common.C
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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.fenrelin.adapter.ItemEpisodeAdapter
import app.fenrelin.helper.OkHttp
import app.fenrelin.model.VideoItemModal.VideoItem
import app.fenrelin.utils.Cache
import app.fenrelin.utils.Global
import app.fenrelin.utils.MyApp
import app.fenrelin.utils.MyToast
import app.fenrelin.utils.Utils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.util.Calendar

@UnstableApi
class PlayerActivity : AppCompatActivity() {

    private lateinit var listSeasonsScroll: NestedScrollView
    private lateinit var exoPlayer: ExoPlayer
    private lateinit var progressiveMediaSource: ProgressiveMediaSource.Factory
    private lateinit var downloadCache: SimpleCache
    private var playlist: ArrayList<VideoItem>? = null
    private var seasonList: ArrayList<VideoItem>? = null
    private lateinit var downloadContentDirectory: File
    private val layoutSeason = ArrayList<RelativeLayout>()
    private val textSeason = ArrayList<TextView>()
    private val imgInfo = ArrayList<ImageView>()
    private val listEpisode = ArrayList<RecyclerView>()


    private fun initExpoPlayer() {
        // Starting the estimate at Int.MAX_VALUE makes adaptive selection begin on the
        // highest-bitrate track until real bandwidth samples lower it.
        val bandwidthMeter =
            DefaultBandwidthMeter.Builder(this)
                .setInitialBitrateEstimate(Int.MAX_VALUE.toLong())
                .build()
        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
        val trackSelector = DefaultTrackSelector(this@PlayerActivity, videoTrackSelectionFactory)
        // Playback starts after 1000 ms is buffered, or 2000 ms after a rebuffer. Target bytes are
        // unset and time is prioritised, so the duration limits alone control buffering.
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
        // Each selected playlist gets its own cache folder. Media3 allows only one SimpleCache per
        // folder at a time, so opening a second one on the same folder throws.
        downloadContentDirectory = File(cacheDir, MyApp.appContainer?.selectedPlaylist!!)
        downloadCache = SimpleCache(
            downloadContentDirectory,
            evictor,
            StandaloneDatabaseProvider(this)
        )


        // Off Wi-Fi, video tracks are capped at SD size. On Wi-Fi no size limit is set.
        if (!Utils.isWifiAvailable(this)) {
            trackSelector.setParameters(
                trackSelector
                    .buildUponParameters()
                    .setMaxVideoSizeSd().build()
            )
        }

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
            // With BLOCK_ON_CACHE, a read waits while another reader holds the same cached span.
            // IGNORE_CACHE_ON_ERROR falls back to the network if the cache fails.
            setFlags(CacheDataSource.FLAG_BLOCK_ON_CACHE or CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        }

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
     * Index position is 0-based while seasonNo is 1-based, so row 0 shows the episodes whose
     * seasonNo is 1.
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

                val activity = this

                // A continuing season shows the continue icon. Otherwise the alert icon appears
                // only when info is non-empty.
                if (seasonList!![position].continues == true) {
                    imgInfo[position].visibility = View.VISIBLE
                    imgInfo[position].setImageResource(R.drawable.ic_app_continue)
                    imgInfo[position].setOnClickListener {
                        it.startAnimation(
                            AnimationUtils.loadAnimation(
                                activity,
                                R.anim.image_click
                            )
                        )
                        showDialogIfContinuesSeason(seasonList!![position].info!!)
                    }
                } else {
                    if (seasonList!![position].info != null) {
                        if (seasonList!![position].info != "") {
                            imgInfo[position].visibility = View.VISIBLE
                            imgInfo[position].setImageResource(android.R.drawable.ic_dialog_alert)
                            imgInfo[position].setOnClickListener {
                                it.startAnimation(
                                    AnimationUtils.loadAnimation(
                                        activity,
                                        R.anim.image_click
                                    )
                                )
                                showDialogIfContinuesSeason(seasonList!![position].info!!)
                            }
                        } else {
                            // Clearing the listener stops a handler set by an earlier call for
                            // this index from staying active on a hidden icon.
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
            // If playlist is null, the adapter receives null instead of an empty list.
            selectedSeason = playlist?.filter { it.seasonNo == position + 1 } as ArrayList<VideoItem>
        }

        val adapter = ItemEpisodeAdapter(this, selectedSeason)
        listEpisode[position].layoutManager = GridLayoutManager(this, platListColumns())
        listEpisode[position].adapter = adapter
        layoutSeason[position].visibility = View.VISIBLE
    }


    /**
     * The callback runs exactly once on every path except an empty playlist, which returns without
     * calling it.
     */
    private fun setSelectedEpisode(function: () -> Unit) {
        var season: Int
        var position: Int
        var episode: Int
        var currentTime: Long
        if (playlist!!.size == 0) {
            setLoadingVideo(isLoading = false, dontShowError = true)
            return
        }

        season = Cache.lastSeekSeason
        position = Cache.lastSeekPosition
        episode = Cache.lastSeekEpisode
        currentTime = Cache.lastSeekTime


        // Resume from the cached seek only when a position was stored and the episode index fits
        // the playlist. Otherwise play the first item of the playlist from its own season.
        if (position != -1 && episode <= playlist!!.size) {

            selectedVideo(
                this,
                selectedPositionSeason = season,
                selectedPositionEpisodeGlobal = episode,
                selectedPositionEpisode = position,
                false,
                currentTime
            )

            val activity = this

            // Season 1 needs only the list's own offset and the row's y. Later seasons also add
            // their header layout's y. For season 1 this scroll happens only from row 20 on;
            // earlier rows in season 1 take the generic branch.
            if (season == 1 && position >= 20) {
                // The 100 ms delay plus the nested posts let the lists lay out before child
                // positions are read.
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        activity.listEpisode[0].post {
                            try {
                                val to =
                                    activity.listEpisode[0].getY() + activity.listEpisode[0].getChildAt(
                                        position
                                    ).y
                                activity.listSeasonsScroll.post {
                                    // fling(0) halts any scroll already in motion so
                                    // smoothScrollTo starts from rest.
                                    activity.listSeasonsScroll.fling(0)
                                    activity.listSeasonsScroll.smoothScrollTo(0, to.toInt())
                                    function()
                                }
                            } catch (e: Exception) {
                                // getChildAt returns null for a row not yet laid out. The
                                // resulting exception is caught here, so the callback still runs
                                // without scrolling.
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
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        activity.layoutSeason[season - 1].post {
                            try {
                                activity.listEpisode[season - 1].post {
                                    try {
                                        val to =
                                            activity.layoutSeason[season - 1].y + activity.listEpisode[season - 1].getY() + activity.listEpisode[season - 1].getChildAt(
                                                position
                                            ).y
                                        activity.listSeasonsScroll.post {
                                            activity.listSeasonsScroll.fling(0)
                                            activity.listSeasonsScroll.smoothScrollTo(0, to.toInt())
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


    private fun showDialogIfContinuesSeason(info: String) {
        val activity = this
        MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.dialog_season_info))
            .setMessage(info)
            .setPositiveButton(getString(R.string.dialog_update_playlist)) { _, _ ->
                val currentTime = Calendar.getInstance().timeInMillis
                val savedTime = Cache.getCacheDataLong("REFRESH_PLAYLIST")
                // Manual playlist refresh is allowed at most once per hour. For example, a refresh
                // at 10:00 blocks another until after 11:00, and a tap at 10:30 only shows a
                // toast.
                if (currentTime - savedTime > 60 * 60 * 1000) { // 1 hour
                    // The timestamp is stored before the refresh starts, so rapid repeated taps
                    // cannot start a second refresh.
                    Cache.setCacheDataLong("REFRESH_PLAYLIST", currentTime)
                    Utils.setPlayList(
                        activity, true, { },
                        { }
                    )
                } else {
                    MyToast.show(activity, getString(R.string.refresh_playlist_freq))
                }
            }.show()
    }


    companion object {

        /**
         * A value of -1 means no episode is selected. Being in the companion object, it is shared
         * across activity instances.
         */
        private var selectedPositionEpisodeGlobal: Int = -1


        fun getSelectedPositionEpisodeGlobal() = selectedPositionEpisodeGlobal


    }
}
