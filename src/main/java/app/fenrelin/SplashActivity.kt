/*
 * Runs the app's launch screen: it applies the cached language to the base context, refuses to go
 * on when the installer check fails, and shows the selected playlist's title and background image.
 * It then either asks for a language on first start or goes straight to fetchData. fetchData
 * chains three async steps (global params, apps list, playlist), each started only from the
 * previous step's success callback. The result opens AppsListActivity or PlayerActivity after a
 * delay. Cache.lang and MyApp.appContainer.selectedPlaylist are the shared state that decide each
 * branch.
 */
package app.fenrelin

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.media3.common.util.UnstableApi

import app.fenrelin.helper.LanguageHelper
import app.fenrelin.helper.MyDatabase
import app.fenrelin.utils.Cache
import app.fenrelin.utils.Global
import app.fenrelin.utils.MyApp
import app.fenrelin.utils.MyToast
import app.fenrelin.utils.Utils

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import java.util.Locale

@SuppressLint("CustomSplashScreen")
@UnstableApi
class SplashActivity : AppCompatActivity() {

    /**
     * Root layout whose background is replaced by the Glide callback once the splash image
     * arrives.
     */
    private var imgBg: ConstraintLayout? = null

    var loading: ProgressBar? = null

    /**
     * Bound to the main looper so the delayed launch runs on the UI thread and can be cancelled in
     * onDestroy.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var titleText: TextView? = null
    private var titleSub: TextView? = null

    override fun attachBaseContext(newBase: Context) {
        // With a non-empty cached language, the configuration is reset to defaults, the device
        // font scale is carried over and the locale is replaced; otherwise the empty Configuration
        // is passed as is.
        val config = Configuration()

        if (Cache.lang != null && Cache.lang != "") {
            config.setToDefaults()
            // Copied back because setToDefaults would otherwise reset the user's font scale.
            config.fontScale = newBase.resources.configuration.fontScale
            config.setLocale(Locale(Cache.lang))
        }

        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation = SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        // A non-empty app_lang resource overrides the cached language. attachBaseContext has
        // already run, so this only affects contexts created later, and it also means the
        // first-start language dialog below is skipped.
        if (getString(R.string.app_lang).isNotEmpty()) {
            Cache.lang = getString(R.string.app_lang)
        }

        setContentView(R.layout.activity_splash)

        imgBg = findViewById(R.id.imgBg)
        loading = findViewById(R.id.loading)
        titleText = findViewById(R.id.titleText)
        titleSub = findViewById(R.id.titleSub)

        // Check if app is installed from a valid source
        if (
            MyApp.getGlobalParams().checkInstalledSource
            && !Utils.verifyInstallerId(this)
        ) {

            // Not installed from an allowed source, stop here
            titleText?.visibility = View.GONE
            loading?.visibility = View.GONE
            // The early return skips the database, the loading and fetchData, so the splash stays
            // on this dialog and never opens the next screen.
            MyToast.dialogSupport(
                this, "9999",
                getString(R.string.app_not_form_googleplay)
            )
            return
        }

        // The database is opened before any fetch; a failure is swallowed so the splash still
        // continues.
        try {
            // Load database anyways
            MyDatabase.firstOpen(this)
        }catch (e: Exception) {
            // Ignore
        }

        // Handle splash images
        if (MyApp.appContainer?.selectedPlaylist == null
            || MyApp.appContainer?.selectedPlaylist == ""
        ) {
            titleSub?.text = getString(R.string.please_wait)
            titleText?.text = getString(R.string.spash_loading)
        }else {
            // A playlist is selected
            Cache.getFirstOpen(true)

            // Get playlist's title
            if (Cache.getPlaylistParam("title") != null) {
                // "series" is the fallback label, and only the types anime, cartoon and movie
                // replace it. For example, type "movie" with title "X" shows the movie string, a
                // space, then "X".
                var playTitle = getString(R.string.series)
                if (Cache.getPlaylistParam("type") == "anime") {
                    playTitle = getString(R.string.anime)
                }else if (Cache.getPlaylistParam("type") == "cartoon") {
                    playTitle = getString(R.string.cartoon)
                }else if (Cache.getPlaylistParam("type") == "movie") {
                    playTitle = getString(R.string.movie)
                }

                titleText?.text = playTitle + " " +
                        Cache.getPlaylistParam("title")

                // When the playlist's app_lang is "ar", a fixed suffix is appended to the title
                // already shown.
                if (Cache.getPlaylistParam("app_lang") == "ar") {
                    titleText?.text = "${titleText?.text} (حلقات مدبلجة)"
                }
            }
            // Load the splash background unless hidden
            if (!MyApp.getGlobalParams().hideSplashImages) {
                // With DiskCacheStrategy.ALL, later launches can reuse the cached image. The
                // background changes only when loading succeeds, so a failed load leaves the
                // layout's own background.
                Glide.with(this)
                    .load(Global.GET_SPLASH(MyApp.appContainer?.selectedPlaylist))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(object : CustomTarget<Drawable?>() {
                        override fun onResourceReady(
                            resource: Drawable,
                            transition: Transition<in Drawable?>?
                        ) {
                            if (imgBg != null) {
                                imgBg?.background = resource
                            }
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                            // Do nothing
                        }
                    })
            }
        }

        // This is the first start of the app
        // We will show currently supported languages
        if (Cache.lang == "") {
            // Only an empty string reaches this branch; a null Cache.lang goes to the else and
            // fetches directly. Views are hidden while the dialog is shown, and its callback
            // restores them before fetching.
            loading?.visibility = View.GONE
            titleSub?.visibility = View.GONE
            titleText?.visibility = View.GONE

            try {
                LanguageHelper.showDialog(this@SplashActivity,
                    false) {
                    loading?.visibility = View.VISIBLE
                    titleText?.visibility = View.VISIBLE
                    titleSub?.visibility = View.VISIBLE
                    fetchData()
                }
            }catch (e: Exception) {
                // An error has happened
                // The language will be set to Arabic by default
                Cache.lang = "ar"
                // If the dialog cannot be shown, the language falls back to "ar" and loading
                // continues without asking.
                this@SplashActivity.fetchData()
            }
        }else {
            this.fetchData()
        }
    }

    private fun fetchData() {
        // Each failure callback hides the spinner and shows a support dialog with its own code
        // (1110 params, 1111 apps list, 1112 playlist), and no next screen is opened. The splash
        // then stays open on that dialog.
        Utils.setGlobalParams(this, {
            Utils.setAppsList(this@SplashActivity,
                false, {
                    // Load apps list
                    try {
                        // If the fresh load throws, the list is reloaded with the true flag. A
                        // throw from that second call is not caught here.
                        MyApp.APP_LIST = Utils.loadAppsList(this@SplashActivity, false)
                    }catch (e: Exception) {
                        // Ignore and load old data
                        MyApp.APP_LIST = Utils.loadAppsList(this@SplashActivity, true)
                    }

                    // The selection is read again here, after the global params and apps list have
                    // loaded.
                    if (MyApp.appContainer?.selectedPlaylist == null
                        || MyApp.appContainer?.selectedPlaylist == ""
                    ) {
                        // No data is set
                        startMainActivity()
                    }else {
                        // Start fetching the available playlist given its ID
                        Utils.setPlayList(this@SplashActivity,
                            false, {
                                // Start main activity
                                startMainActivity()
                            }, {
                                // Show error
                                loading?.visibility = View.GONE
                                MyToast.dialogSupport(this@SplashActivity,
                                    "1112", it.toString())

                            })
                    }
                }, {
                    // Show error
                    loading?.visibility = View.GONE
                    MyToast.dialogSupport(this@SplashActivity,
                        "1111", it.toString())
                })
        }, {
            // Show error
            loading?.visibility = View.GONE
            MyToast.dialogSupport(this@SplashActivity,
                "1110", it.toString())
        })
    }

    /**
     * Callers in this class use the default value, so the next screen always opens after the 2000
     * ms delay.
     */
    fun startMainActivity(delayed: Boolean = true) {
        val activity: Class<*>
        if (MyApp.appContainer?.selectedPlaylist == null
            || MyApp.appContainer?.selectedPlaylist == ""
        ) {
            // With no selected playlist, the app list screen opens instead of the player.
            activity = AppsListActivity::class.java
        }else {
            activity = PlayerActivity::class.java
        }

        // With true, the next screen opens after 2000 ms and this activity finishes, unless it was
        // destroyed before; with false, it opens at once.
        if (delayed) {
            handler.postDelayed({
                startActivity(Intent(this, activity))
                finish()
            }, 2000)
        }else {
            startActivity(Intent(this, activity))
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a pending delayed launch, so a destroyed splash never opens the next screen.
        handler.removeCallbacksAndMessages(null)
        // Also finishes the activities below this one in the task that share its affinity.
        finishAffinity()
    }

    override fun onStart() {
        super.onStart()
        // Reapplied on every start, in addition to onCreate.
        requestedOrientation = SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }


}
