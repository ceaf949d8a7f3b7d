package app.fenrelin

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.media3.common.util.UnstableApi
import app.fenrelin.model.AppItemModal
import app.fenrelin.model.VideoItemModal
import app.fenrelin.utils.Analytic
import app.fenrelin.utils.Cache
import app.fenrelin.utils.MyApp
import app.fenrelin.utils.MyToast
import app.fenrelin.utils.Utils
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.jakewharton.processphoenix.ProcessPhoenix
import com.onesignal.OneSignal

@UnstableApi
class PlayerActivity : AppCompatActivity() {
    companion object {
        var selectedPositionEpisodeGlobal = -1
            private set
    }

    private lateinit var moreApps: TextView
    private lateinit var refreshPlaylist: AppCompatTextView
    private lateinit var isContinueApp: RelativeLayout
    private lateinit var txtInfoInApp: TextView
    private lateinit var layoutCardActions: RelativeLayout
    private lateinit var layoutCardList: RelativeLayout
    private lateinit var layoutLoading: ConstraintLayout

    private var seasonList: ArrayList<VideoItemModal.VideoItem>? = null
    private var currentAppItem: AppItemModal.AppItem? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Landscape follows the sensor, so the player can rotate between both landscape sides but
        // never into portrait.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // Cleared on every creation so a selection from an earlier instance does not carry over
        // before an episode is chosen here.
        selectedPositionEpisodeGlobal = -1
        setContentView(R.layout.activity_player)

        // Load videos from playlist
        loadPlaylist()

        setAnalyticAndMore()

        // Go back to the apps list if no playlist is available
        if (!(
                seasonList != null
                && MyApp.appContainer?.selectedPlaylist != ""
                && !MyApp.APP_LIST.isNullOrEmpty()
            )
        ) {
            startActivity(Intent(this, AppsListActivity::class.java))
            MyToast.show(this, getString(R.string.select_playlist))
            // Clears this task's activities so Back does not return to a player with no playlist;
            // the return skips all setup below.
            finishAffinity()
            return
        }

        try {
            // Init the player
            initExpoPlayer()
        } catch (exception: Exception) {
            MyToast.show(this, getString(R.string.restarting_force))
            // A failure here restarts the whole process rather than leaving a half-initialised
            // player; the return keeps the unbound views below from being used.
            ProcessPhoenix.triggerRebirth(this)
            finishAffinity()
            return
        }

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

        // Bound to the main looper so every delayed step below touches views on the UI thread.
        val handler = Handler(Looper.getMainLooper())

        // Set the current app
        if (currentAppItem == null
            && MyApp.appContainer?.selectedPlaylist != null
            && MyApp.appContainer?.selectedPlaylist != ""
        ) {
            // The stored playlist id may be the bare appId or the appId with an "_ar" or "_en"
            // suffix; if no item matches, the !! throws.
            currentAppItem = MyApp.APP_LIST?.firstOrNull {
                it.appId == MyApp.appContainer?.selectedPlaylist
                        || (it.appId + "_ar") == MyApp.appContainer?.selectedPlaylist
                        || (it.appId + "_en") == MyApp.appContainer?.selectedPlaylist
            }!!
        }

        // Runs after currentAppItem is resolved above.
        preparePlayer()

        // Fill the seasons one after another
        if (
            seasonList != null
            && MyApp.appContainer?.selectedPlaylist != ""
            && seasonList?.size!! != 0
        ) {
            // Seasons are filled one per tick at i * 100 ms. With 3 seasons they fill at 100, 200
            // and 300 ms; loading hides at 400 ms and the episode is selected at 450 ms.
            for (i in 1..seasonList?.size!!) {
                handler.postDelayed({
                    fillSeason(i - 1)
                    // Only the last season's callback shows the menu, the notes and the card
                    // views, so these run once, after every season is filled.
                    if (i == seasonList?.size!!) {
                        // Show menu
                        if (moreApps.visibility != View.VISIBLE) {
                            moreApps.visibility = View.VISIBLE
                            moreApps.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_bottom))
                        }

                        if (currentAppItem?.continues == true) {
                            isContinueApp.visibility = View.VISIBLE
                            // refreshPlaylist is bound only for continuing apps; in the other
                            // branch it stays uninitialised.
                            refreshPlaylist = findViewById(R.id.refreshPlaylist)
                            refreshPlaylist.setOnClickListener {
                                it.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click))
                                refreshApiJson()
                            }
                        } else {
                            isContinueApp.visibility = View.GONE
                        }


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
                            handler.postDelayed({
                                try {
                                    // Any failure while selecting the episode is ignored, so the
                                    // lists stay visible either way.
                                    setSelectedEpisode { }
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
        Analytic.logScreenView(MyApp.appContainer?.selectedPlaylist!!, MyApp.appContainer?.tubeType!!)
        Analytic.userProperty("tube_type", MyApp.appContainer?.tubeType!!)
        Analytic.userProperty("playlist_latest", MyApp.appContainer?.selectedPlaylist!!)
        Analytic.userProperty("app_package", packageName)

        // Check new version
        try {
            val appUpdateManager = AppUpdateManagerFactory.create(this)
            val appUpdateInfoTask = appUpdateManager.appUpdateInfo
            appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    // An immediate update blocks the app until it completes; 100 is the request
                    // code for the result. Any failure in the update check is ignored.
                    appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.IMMEDIATE,
                        this,
                        100
                    )
                }
            }
        } catch (exception: Exception) {
        }

        // Init OneSignal
        try {
            initOneSignal()
        } catch (exception: Exception) {
        }

        Utils.setGlobalParams(
            this,
            { },
            { },
        )

        // Get FAQ list
        Utils.setFaqList(this)
    }

    private fun initOneSignal() {
        // Values up to 2 skip OneSignal entirely, so notifications are not requested and no tag is
        // sent until a later open.
        if (Cache.getFirstOpen() <= 2) {
            // do not prompt for notifications during the first opens
            return
        }
        try {
            OneSignal.initWithContext(this)
            OneSignal.setAppId(this.getString(R.string.onesignal_id))
            OneSignal.promptForPushNotifications()
            // The tag is sent from a callback, after the advertising id is available.
            Utils.getAdvertisingId(this.applicationContext) { id ->
                OneSignal.sendTag("ADVERTISING_ID", id)
            }
        } catch (exception: Exception) {
        }
    }

}
