package app.fenrelin

import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.view.isVisible
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.fenrelin.model.VideoItemModal
import app.fenrelin.utils.Cache
import app.fenrelin.utils.Global
import app.fenrelin.utils.MyApp
import app.fenrelin.utils.MyToast
import app.fenrelin.utils.Utils
import com.jakewharton.processphoenix.ProcessPhoenix

@UnstableApi
class PlayerActivity : AppCompatActivity() {
    lateinit var exoPlayer: ExoPlayer
    private lateinit var cardShareAndRate: CardView
    private lateinit var layoutCardList: RelativeLayout
    private lateinit var layoutInfo: LinearLayout
    private lateinit var linearLayoutAlertImportant: LinearLayout
    private lateinit var linearLayoutCheckInternetStatus: LinearLayout
    private lateinit var linearLayoutControlBottom: LinearLayout
    private lateinit var linearLayoutControlTop: RelativeLayout
    private lateinit var linearLayoutControlUp: LinearLayout
    private lateinit var linearLayoutWaitingInfo: LinearLayout
    private lateinit var playerView: PlayerView
    private lateinit var textWaitingInfo: TextView
    private var selectedPositionEpisode: Int = -1
    private var playlist: ArrayList<VideoItemModal.VideoItem>? = null

    companion object {
        /**
         * Shared by every instance and writable only inside this class; -1 means no episode is
         * selected.
         */
        var selectedPositionEpisodeGlobal: Int = -1
            private set
    }


    private var tempCounterTimeout = 0

    private fun preparePlayer() {
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Callbacks can arrive while the activity is finishing or destroyed, so no views
                // are touched then.
                if (isDestroyed || isFinishing) return
                setLoadingVideo(
                    exoPlayer.playbackState == Player.STATE_BUFFERING
                )
                when (playbackState) {
                    ExoPlayer.STATE_READY -> {
                        linearLayoutWaitingInfo.visibility = View.GONE
                        linearLayoutCheckInternetStatus.visibility = View.GONE
                    }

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
                        // If the player is not loading, the waiting panel shows but the counter
                        // and message stay unchanged.
                        if (exoPlayer.isLoading) {
                            if (Utils.isInternetAvailable(this@PlayerActivity)) {
                                linearLayoutCheckInternetStatus.visibility = View.GONE
                                linearLayoutWaitingInfo.visibility = View.VISIBLE

                                // Every third buffering event escalates the message; after the
                                // longest wait a tap on the text resets the player cache.
                                if (Global.BUFFER_VIDEO_COUNTER % 3 == 0) {
                                    // One cycle covers counter values 0 to 6. Value 3 shows
                                    // video_wait_buffer, value 6 shows video_wait_buffer_3 and
                                    // enables the tap, and every other value shows video_wait.
                                    if ((Global.BUFFER_VIDEO_COUNTER / 3) >= 2) {
                                        // The counter resets without incrementing, so the next
                                        // buffering event starts the cycle again at 0.
                                        Global.BUFFER_VIDEO_COUNTER = 0

                                        textWaitingInfo.text = getString(R.string.video_wait_buffer_3)
                                        textWaitingInfo.setOnClickListener {
                                            clearCacheOfExo()
                                        }
                                    } else if ((Global.BUFFER_VIDEO_COUNTER / 3) == 1) {
                                        Global.BUFFER_VIDEO_COUNTER++
                                        textWaitingInfo.text = getString(R.string.video_wait_buffer)
                                        // Clears any tap set by the longest-wait message, so only
                                        // that message can clear the cache.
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

                        // An episode counts as done when playback ends within the last 180,000 ms.
                        // For example, a 2,700,000 ms episode qualifies from 2,520,000 ms onward.
                        if (exoPlayer.duration - (60 * 1000 * 3) <= exoPlayer.currentPosition) {
                            Cache.setIsDone(selectedPositionEpisodeGlobal)
                        }

                        // Moves to the next episode only if playback actually advanced, an episode
                        // is selected, and a next item exists. playlist must be non-null here, or
                        // !! throws.
                        if (exoPlayer.currentPosition != 0L && selectedPositionEpisodeGlobal != -1 && (selectedPositionEpisodeGlobal + 1) < playlist!!.size) {
                            // The next item's seasonNo must be non-null. Both the global index and
                            // the local index move forward by one.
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
                // The error is logged before the lifecycle guard, so it is recorded even while the
                // activity is finishing.
                Log.e("ExoPlayer", "${error.message}:${error.errorCode}")
                if (isDestroyed || isFinishing) return
                when (error.errorCode) {
                    // Network errors: the first failure of an episode tries a fix, later ones ask for support
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> {
                        linearLayoutCheckInternetStatus.visibility = View.VISIBLE
                        // The key is scoped to the playlist and the episode, and a missing key
                        // reads as true. The flag is set false before fixes1605 runs, so a repeat
                        // failure of the same episode opens the support dialog instead.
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
                        // When offline, the error only shows a toast and leaves the first-failure
                        // flag untouched, so the fix stays available for later.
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

                    PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> {
                        MyToast.dialogSupport(
                            this@PlayerActivity,
                            "1600",
                            getString(R.string.episode_not_founded)
                        )
                    }

                    // These errors are handled by clearing the player cache.
                    PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
                    PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE,
                    PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
                    -> {
                        clearCacheOfExo()
                    }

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


        // Set before prepare, so playback begins as soon as the player is ready.
        exoPlayer.playWhenReady = true
        playerView.player = exoPlayer


        // Called after the listener is attached, so the first state changes reach it.
        exoPlayer.prepare()

        setLoadingVideo()

        playerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
            if (isFinishing || isDestroyed) return@ControllerVisibilityListener

            // Visibility is remembered in Global, so repeated callbacks with the same value do not
            // replay animations, even in a new activity instance.
            if (visibility == Global.flagExoControlsLastVisible) return@ControllerVisibilityListener

            // Stored before the animations run, so a failed animation still counts as applied.
            Global.flagExoControlsLastVisible = visibility
            // Any exception from loading or starting an animation is swallowed, and the controls
            // keep their visibility without animating.
            try {

                if (visibility == View.VISIBLE) {
                    linearLayoutControlUp.startAnimation(
                        AnimationUtils.loadAnimation(this@PlayerActivity, R.anim.abc_fade_in)
                    )

                    layoutInfo.startAnimation(
                        AnimationUtils.loadAnimation(this@PlayerActivity, R.anim.abc_fade_in)
                    )

                    // The slide direction follows the layout direction from Utils.isRtl.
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

}
