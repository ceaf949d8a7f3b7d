package app.fenrelin

import android.annotation.SuppressLint
import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import app.fenrelin.model.AppItemModal
import app.fenrelin.model.VideoItemModal
import app.fenrelin.utils.MyApp
import app.fenrelin.utils.MyToast
import com.ismaeldivita.chipnavigation.ChipNavigationBar
import com.makeramen.roundedimageview.RoundedImageView
import java.io.File
import java.util.Timer
import smartdevelop.ir.eram.showcaseviewlib.GuideView

@UnstableApi
class PlayerActivity : AppCompatActivity() {

    private var currentAppItem: AppItemModal.AppItem? = null
    private lateinit var playerView: PlayerView
    private var exoPlayPause: ImageView? = null
    private var listSeasonsScroll: NestedScrollView? = null

    private var clearCacheTimer: Timer? = null
    private var lastIsLoading: Boolean? = null
    private var exoDuration: TextView? = null

    private var exoPosition: TextView? = null

    private var imageForward: ImageView? = null
    private var imageRewind: ImageView? = null

    private var exoProgress: DefaultTimeBar? = null

    private lateinit var progressiveMediaSource: ProgressiveMediaSource.Factory

    private var layoutInfo: LinearLayout? = null

    private var layoutCardList: RelativeLayout? = null

    private var layoutLoading: ConstraintLayout? = null

    private var layoutCardActions: RelativeLayout? = null

    private var linearLayoutAlertImportant: LinearLayout? = null
    private var linearLayoutControlTop: RelativeLayout? = null

    private var linearLayoutCheckInternetStatus: LinearLayout? = null
    private var linearLayoutControlBottom: LinearLayout? = null

    private var linearLayoutControlUp: LinearLayout? = null

    private var linearLayoutControlBuffer: LinearLayout? = null

    private var linearLayoutWaitingInfo: LinearLayout? = null

    private var textWaitingInfo: TextView? = null

    private var chipNavigationBar: ChipNavigationBar? = null

    private var moreApps: TextView? = null

    private var appIcon: RoundedImageView? = null

    private var appName: TextView? = null

    private var isContinueApp: RelativeLayout? = null

    private var cardShareAndRate: CardView? = null

    private var playlist: java.util.ArrayList<VideoItemModal.VideoItem>? = null

    private var seasonList: java.util.ArrayList<VideoItemModal.VideoItem>? = null
    private var textPlaylist: TextView? = null


    private var exoFfwd: ImageView? = null

    private var exoRew: ImageView? = null

    private var refreshPlaylist: AppCompatTextView? = null

    private var downloadCache: SimpleCache? = null

    private var downloadContentDirectory: File? = null

    private var txtInfoInApp: TextView? = null

    private var textViewTitle: TextView? = null
    private lateinit var textViewSubTitle: TextView

    private var adsHandler: Handler? = null

    private var seekHandler: Handler? = null

    private var isStoppedByAd = false

    internal lateinit var exoPlayer: ExoPlayer


    /**
     * -1 means nothing is selected yet. The season value is 1-based.
     */
    private var selectedPositionEpisode = -1
    private var selectedPositionSeason = -1

    private val guideViewArray = ArrayList<GuideView.Builder>()

    private var layoutSeason = java.util.ArrayList<RelativeLayout>()
    private var textSeason = java.util.ArrayList<TextView>()

    private var imgInfo = java.util.ArrayList<ImageView>()
    private var listEpisode = java.util.ArrayList<RecyclerView>()
    private var tempCounterTimeout = 0

    private lateinit var onClickMoreApps: View.OnClickListener
    private lateinit var onLongClickMoreApps: View.OnLongClickListener

    private lateinit var onClickShareApp: View.OnClickListener

    private lateinit var onClickFaq: View.OnClickListener

    private lateinit var onClickRating: View.OnClickListener

    private lateinit var onClickForward: View.OnClickListener

    private lateinit var onClickRewind: View.OnClickListener

    companion object {
        /**
         * Readable anywhere but written only inside this class. It stays -1 until an episode is
         * selected.
         */
        var selectedPositionEpisodeGlobal = -1
            private set
    }


    private lateinit var adsHandlerFunction: Runnable
    private lateinit var seekHandlerFunction: Runnable

    @SuppressLint("DiscouragedApi", "NotifyDataSetChanged", "ResourceType")
    fun selectedVideo(
        act: Activity,
        selectedPositionSeason: Int,
        selectedPositionEpisodeGlobal: Int,
        selectedPositionEpisode: Int,
        autoPlay: Boolean,
        seekPosition: Long,
    ) {

        // With no episode lists there is nothing to select, so the loading state is cleared and
        // nothing else runs.
        if (listEpisode.size == 0) {
            setLoadingVideo(false, true)
            return
        }

        if (act.isDestroyed || act.isFinishing) {
            return
        }

        if (MyApp.globalParams.thisAppIsBlockedGoToDefaultApp) {
            val txt = act.getString(R.string.episode_is_blocked)
            MyToast.dialogSupport(act, "0000", txt)
            return
        } else {
            // The timeout counter is reset only when the episode is allowed to play.
            tempCounterTimeout = 0
        }

        // Refresh the newly selected episode row
        if (selectedPositionSeason - 1 >= 0 && selectedPositionEpisode >= 0) {
            // listEpisode is indexed by season minus one, so seasons count from 1, and 0 or -1
            // selects none. childCount counts only the attached row views, not adapter items, so
            // an episode beyond them gets a full refresh instead of a single-item one.
            if (selectedPositionEpisode >= listEpisode[selectedPositionSeason - 1].childCount) {
                listEpisode[selectedPositionSeason - 1].adapter?.notifyDataSetChanged()
            } else {
                listEpisode[selectedPositionSeason - 1].adapter?.notifyItemChanged(
                    selectedPositionEpisode)
            }
        } else if (selectedPositionSeason - 1 >= 0 && selectedPositionEpisode == -1) {
            // An episode of -1 with a valid season redraws the whole season list.
            listEpisode[selectedPositionSeason - 1].adapter?.notifyDataSetChanged()
        }

        // Refresh the previously selected episode row
        if (this.selectedPositionSeason - 1 >= 0) {
            // The fields still hold the previous selection here, because the parameters shadow
            // their names. That row must be redrawn so its highlight clears.
            if (this.selectedPositionEpisode >= 0) {
                if (this.selectedPositionEpisode >= listEpisode[this.selectedPositionSeason - 1].childCount) {
                    listEpisode[this.selectedPositionSeason - 1].adapter?.notifyDataSetChanged()
                } else {
                    listEpisode[this.selectedPositionSeason - 1].adapter?.notifyItemChanged(
                        this.selectedPositionEpisode)
                }
            }
        }

        // The fields are overwritten only after both redraws, since the old values are needed to
        // find the previous row.
        this.selectedPositionSeason = selectedPositionSeason
        this.selectedPositionEpisode = selectedPositionEpisode
        // The global position indexes the flat playlist across all seasons, unlike the per-season
        // episode position.
        Companion.selectedPositionEpisodeGlobal = selectedPositionEpisodeGlobal

        setButtonsOfForwardAndRewind(selectedPositionEpisodeGlobal)

        // An index outside the playlist throws here. The old subtitle then stays and is still made
        // visible.
        try {
            textViewSubTitle.text = playlist?.get(selectedPositionEpisodeGlobal)?.fullTitle
        } catch (e: Exception) {
        }
        textViewSubTitle.visibility = View.VISIBLE

        // A null cacheKey fails the !! and lands in the catch, so mediaItem becomes null and the
        // check below returns before the player changes. The key also serves as the media id and
        // custom cache key, so cached data follows the key rather than the URL.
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

        val mediaSource = progressiveMediaSource.createMediaSource(mediaItem)

        // This replaces whatever source the player held before.
        exoPlayer.setMediaSource(mediaSource)
        // A position of 0 or less leaves playback at the start of the new source.
        if (seekPosition > 0) {
            exoPlayer.seekTo(seekPosition)
        }

        if (autoPlay) {
            exoPlayer.play()
        } else {
            exoPlayer.pause()
        }

        playerView.player = exoPlayer
    }


}
