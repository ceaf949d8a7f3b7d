package app.fenrelin

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.fenrelin.helper.ProgressHelper
import app.fenrelin.utils.Cache
import app.fenrelin.utils.MyApp
import app.fenrelin.utils.MyToast
import app.fenrelin.utils.Utils
import com.jakewharton.processphoenix.ProcessPhoenix
import java.io.File
import java.util.Calendar
import java.util.Timer
import kotlin.concurrent.fixedRateTimer

@UnstableApi
class PlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView

    private lateinit var exoPlayPause: ImageView

    private lateinit var linearLayoutControlBuffer: LinearLayout

    private lateinit var linearLayoutControlBottom: LinearLayout

    internal lateinit var exoPlayer: ExoPlayer

    private lateinit var downloadCache: SimpleCache

    private lateinit var downloadContentDirectory: File

    private var lastIsLoading: Boolean? = null

    private var clearCacheTimer: Timer? = null

    /**
     * Unknown or missing types fall back to the series label. The result is "<label> <title>".
     */
    private fun setNameOfAppSeries(): CharSequence {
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
     * Each step swallows its own exception so a failure in one does not skip the rest. Ends by
     * refreshing the playlist.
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
        // Read before the player is released, because the reloaded video resumes from this
        // position.
        val currentPositionAfter = exoPlayer.currentPosition
        try {
            downloadCache.release()
        } catch (_: Exception) {
        }
        // The cache is released before its directory is deleted.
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
        // If the player cannot be rebuilt, the whole process is restarted rather than continuing
        // without one.
        try {
            initExpoPlayer()
        } catch (_: Exception) {
            MyToast.show(this, getString(R.string.restarting_force))
            ProcessPhoenix.triggerRebirth(this)
            return
        }
        setLoadingVideo(true)
        val mActivityPlayer = this
        // Reselects the episode 250 ms after the rebuild; the play/pause click follows at 500 ms.
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                selectedVideo(
                    mActivityPlayer,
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
            // Starts after 500 ms and ticks every 1000 ms on a non-daemon thread. Each tick hops
            // to the UI thread, and every tick with neither a selected episode nor a position
            // re-runs the full reset.
            clearCacheTimer = fixedRateTimer("clearCacheTimer", false, 500, 1000) {
                runOnUiThread {
                    val currentPosition: Long = try {
                        exoPlayer.currentPosition
                    } catch (_: Exception) {
                        0L
                    }
                    // Stop polling once playback has a position, otherwise fall back to the full reset
                    if (selectedPositionEpisodeGlobal != -1 || currentPosition != 0L) {
                        // cancel() stops this TimerTask; the Timer itself is cancelled next so its
                        // thread ends too.
                        cancel()
                        clearCacheTimer?.cancel()
                        clearCacheTimer = null
                        return@runOnUiThread
                    }
                    // Repeated ticks are bounded by the hourly limit in refreshApiJson; refresh
                    // attempts within the hour only show a toast.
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
                // The playlist is fetched only after the apps list succeeds; every path dismisses
                // the progress dialog.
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

    private fun setLoadingVideo(isLoading: Boolean = true, force: Boolean = false) {
        if (isDestroyed || isFinishing) return
        // Calls with an unchanged state do nothing, even with force set. Null means no state has
        // been applied yet, so the first call always runs.
        if (lastIsLoading == isLoading) return
        lastIsLoading = isLoading
        if (force) {
            playerView.controllerHideOnTouch = false
            playerView.setKeepContentOnPlayerReset(true)
            // 86,400,000 ms is 24 hours, keeping the controller on screen while loading.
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

    companion object {
        /**
         * -1 means no episode is selected; only this class can change it.
         */
        var selectedPositionEpisodeGlobal: Int = -1
            private set
    }
}
