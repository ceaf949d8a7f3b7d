package app.fenrelin

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.fenrelin.helper.DialogRating
import app.fenrelin.model.VideoItemModal
import app.fenrelin.utils.Cache
import app.fenrelin.utils.Global
import java.util.Locale

@UnstableApi
class PlayerActivity : AppCompatActivity() {

    private var selectedPositionSeason: Int = -1
    private var selectedPositionEpisode: Int = -1
    private lateinit var adsHandler: Handler
    private lateinit var seekHandler: Handler
    private var isStoppedByAd: Boolean = false
    private var playlist: ArrayList<VideoItemModal.VideoItem>? = null

    private lateinit var linearLayoutWaitingInfo: LinearLayout
    private lateinit var linearLayoutAlertImportant: LinearLayout
    private var playerView: PlayerView? = null
    private lateinit var cardShareAndRate: CardView

    private lateinit var exoPlayer: ExoPlayer

    private val onClickMoreApps: View.OnClickListener = View.OnClickListener {
        startActivity(Intent(this@PlayerActivity, AppsListActivity::class.java))
    }

    private val onLongClickMoreApps: View.OnLongClickListener = View.OnLongClickListener {
        refreshApiJson()
        // Returning true consumes the long press, so no click follows it.
        true
    }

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
            // Without a store app, the web listing opens instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + packageName)))
        }
    }

    private val onClickForward: View.OnClickListener = View.OnClickListener {
        it.startAnimation(AnimationUtils.loadAnimation(this@PlayerActivity, R.anim.image_click))
        // At -1, or on the last entry, forward does nothing.
        if (selectedPositionEpisodeGlobal != -1
                && selectedPositionEpisodeGlobal + 1 < playlist!!.size) {

            // If the next item has fewer episodes than the current index, start it from episode 0.
            // For example, at episode 7 moving to an item with numberOfEpisodes = 5, 8 >= 5, so
            // index 0 is used.
            if (selectedPositionEpisode + 1
                    >= playlist!![selectedPositionEpisodeGlobal + 1].numberOfEpisodes!!) {

                // Both branches move to the next playlist entry; only the episode index differs.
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

    private val onClickRewind: View.OnClickListener = View.OnClickListener {
        it.startAnimation(AnimationUtils.loadAnimation(this@PlayerActivity, R.anim.image_click))
        // At -1 (nothing selected), or on the first entry, rewind does nothing.
        if (selectedPositionEpisodeGlobal != -1
                && selectedPositionEpisodeGlobal - 1 >= 0) {
            // Stepping back from episode 0 wraps to the last episode of the previous entry
            // (numberOfEpisodes - 1). For example, 6 episodes gives index 5.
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

    override fun attachBaseContext(newBase: Context) {
        val config = Configuration()
        val appLang = Cache.lang
        // Apply the cached app language, if one is set
        if (appLang != null && appLang != "") {
            config.setToDefaults()
            config.setLocale(Locale(appLang))
        }
        val localizedContext = newBase.createConfigurationContext(config)
        super.attachBaseContext(localizedContext)
    }

    companion object {
        /**
         * The setter is private: only this class changes it. -1 means no entry is selected.
         */
        var selectedPositionEpisodeGlobal = -1
            private set
    }

    // Loads an interstitial ad every 30 seconds
    private val adsHandlerFunction = object : Runnable {
        override fun run() {
            Log.d("INTERSTITIAL_ADS", "updateTextTask - run")
            loadApplovinAd()
            // This reschedules itself every 30 seconds until removed from adsHandler.
            adsHandler.postDelayed(this, 30000L)
        }
    }

    // Runs every 5 seconds: counts time in app, saves the playback position
    // and toggles the alert and share/rate views
    private val seekHandlerFunction = object : Runnable {
        override fun run() {
            Log.d("PLAYER_FRAGMENT", "updateTextTask - run")
            Global.COUNTER_TIME_IN_APP = Global.COUNTER_TIME_IN_APP + 1
            Log.d("PLAYER_FRAGMENT", "COUNTER_TIME_IN_APP - " + Global.COUNTER_TIME_IN_APP)

            // Views are hidden first on every tick, so they stay visible only if this tick shows
            // them again.
            if (cardShareAndRate.visibility == View.VISIBLE) {
                cardShareAndRate.visibility = View.GONE
            }

            if (linearLayoutAlertImportant.visibility == View.VISIBLE) {
                linearLayoutAlertImportant.visibility = View.GONE
            }

            // Each tick counts 5 seconds. Once COUNTER_TIME_IN_APP passes
            // ALERT_IMPORTANT_FOR_TIME, the alert is re-shown on every tick. After
            // ALERT_IMPORTANT_FOR_TIME_TEMP such ticks, both counters reset and the cycle starts
            // again.
            if (Global.COUNTER_TIME_IN_APP_TEMP > Global.ALERT_IMPORTANT_FOR_TIME_TEMP) {
                Global.COUNTER_TIME_IN_APP_TEMP = 0
                Global.COUNTER_TIME_IN_APP = 0
            } else if (Global.COUNTER_TIME_IN_APP > Global.ALERT_IMPORTANT_FOR_TIME) {
                linearLayoutAlertImportant.visibility = View.VISIBLE
                Global.COUNTER_TIME_IN_APP_TEMP = Global.COUNTER_TIME_IN_APP_TEMP + 1
            }

            // The position is saved only while playing and past the first second, so a fresh start
            // does not overwrite a saved seek with 0.
            if (exoPlayer.currentPosition > 1000 && exoPlayer.isPlaying) {
                Cache.setLastSeek2(selectedPositionSeason, selectedPositionEpisodeGlobal, selectedPositionEpisode, exoPlayer.currentPosition)
            }
            if (exoPlayer.currentPosition > 5 * 1000) {

                // The share/rate card never shows while the alert or the waiting info is on
                // screen.
                if (linearLayoutAlertImportant.visibility != View.VISIBLE) {
                    if (linearLayoutWaitingInfo.visibility != View.VISIBLE) {
                        if (exoPlayer.currentPosition > exoPlayer.duration - (3 * 60 * 1000)) {
                            cardShareAndRate.visibility = View.VISIBLE
                        } else {
                            cardShareAndRate.visibility = View.GONE
                        }
                    }
                }

                // Videos shorter than 3 minutes are never marked done here. 180000 ms is the
                // 3-minute tail.
                if (exoPlayer.duration >= 3 * 60 * 1000) {
                    if (exoPlayer.duration - (3 * 60 * 1000) <= exoPlayer.currentPosition) {

                        // Within the last 3 minutes: mark the episode as done and ask for a rating
                        Cache.setIsDone(selectedPositionEpisodeGlobal)
                        // This runs on every 5-second tick inside the tail, so the dialog is
                        // requested repeatedly.
                        DialogRating.show(this@PlayerActivity)
                    }
                }
            }
            // The runnable reschedules itself and keeps running until its callbacks are removed
            // from seekHandler.
            seekHandler.postDelayed(this, 5 * 1000L)
        }
    }
}
