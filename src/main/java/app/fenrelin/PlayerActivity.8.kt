package app.fenrelin

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.fenrelin.helper.MyDatabase
import app.fenrelin.utils.Analytic
import app.fenrelin.utils.Cache
import app.fenrelin.utils.Global
import app.fenrelin.utils.MyApp
import app.fenrelin.utils.MyToast
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.ismaeldivita.chipnavigation.ChipNavigationBar
import com.jakewharton.processphoenix.ProcessPhoenix
import java.util.Calendar

@UnstableApi
class PlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var chipNavigationBar: ChipNavigationBar
    lateinit var exoPlayer: ExoPlayer
    private lateinit var downloadCache: SimpleCache

    private lateinit var seekHandler: Handler
    private val seekHandlerFunction = object : Runnable {
        override fun run() {
            // Only reposts itself every second until onPause removes it.
            seekHandler.postDelayed(this, 1000)
        }
    }

    private lateinit var adsHandler: Handler
    private val adsHandlerFunction = object : Runnable {
        override fun run() {
            loadApplovinAd()
        }
    }

    private var isStoppedByAd = false

    companion object {
        fun getSelectedPositionEpisodeGlobal(): Int {
            return selectedPositionEpisodeGlobal
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // If the lateinit fields were never set, this access throws. The process is then
            // restarted and every activity finished, and the early return keeps the rest of
            // onResume from touching those fields.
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

        // onPause always pauses the player, so playback restarts here only when an ad caused the
        // pause.
        if (isStoppedByAd) {
            exoPlayer.play()
            isStoppedByAd = false
        }


        Log.d("INTERSTITIAL_ADS", "updateTextTask - resume")

        // The delay before the next interstitial shrinks as the app is opened more often
        if (Global.flagAppOpenLoaded) {
            // The flag is cleared so only the first resume after an app-open ad gets this longer
            // 60 s wait.
            adsHandler.postDelayed(adsHandlerFunction, 60000)
            Global.flagAppOpenLoaded = false
        } else {
            // At most 1 open waits 60 s, 2 or 3 opens wait 30 s, and more wait 15 s.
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
            exoPlayer.stop()
        } catch (_: Exception) {}
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Exceptions are ignored because the fields may never have been initialized if setup
            // did not complete.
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
        // The ad is built with this activity, and the delayed runnable can still fire after the
        // activity has ended.
        if (isFinishing || isDestroyed) {
            Log.d("INTERSTITIAL_ADS", "activity isFinishing or isDestroyed")
            return
        }

        if (MyApp.globalParams.hideAds) {
            Log.d("INTERSTITIAL_ADS", "Apps hidden by global params")
            return
        }

        Log.d("INTERSTITIAL_ADS", "loadAd")

        val nowTs = Calendar.getInstance().timeInMillis
        val lastTs: Long = Cache.getCacheDataLong("INTERSTITIAL_ADS")

        if (nowTs - lastTs > Global.INTERSTITIAL_ADS_FREQ_EVERY()) {
            // The stored stamp is backdated by 420000 ms (7 minutes) before loading, so the next
            // frequency check counts 7 minutes as already elapsed. Only onAdHidden stores the real
            // time.
            Cache.setCacheDataLong("INTERSTITIAL_ADS", nowTs - 420000L)

            val applovinAd = MaxInterstitialAd(
                this.getString(R.string.applovin_interstitial_ad),
                this
            )
            applovinAd.setListener(object : MaxAdListener {

                override fun onAdLoaded(ad: MaxAd) {
                }

                override fun onAdDisplayed(ad: MaxAd) {
                    MyDatabase.insertAdImpressions(
                        this@PlayerActivity,
                        Cache.getPlaylistId()!!,
                        "applovin"
                    )
                    val params = Bundle()
                    params.putString("tube_type", MyApp.getAppContainer()?.tubeType)
                    params.putString("app_id", MyApp.getAppContainer()?.getSelectedPlaylist())
                    params.putString("floor", "appodeal")
                    params.putString("ad", "interstitial")
                    Analytic.logEvent("ad_impression", params)

                }

                // The real time is stored only after an ad was actually shown and closed, so the
                // full INTERSTITIAL_ADS_FREQ_EVERY interval must pass before the next one.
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

                // A failed load is backdated the same 7 minutes as the pre-load stamp, so a retry
                // comes sooner than after a shown ad.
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
}
