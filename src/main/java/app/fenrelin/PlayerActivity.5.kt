package app.fenrelin

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.get
import androidx.core.widget.NestedScrollView
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import app.fenrelin.model.VideoItemModal
import app.fenrelin.utils.Global
import app.fenrelin.utils.MyApp
import app.fenrelin.utils.Utils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.ismaeldivita.chipnavigation.ChipNavigationBar
import com.makeramen.roundedimageview.RoundedImageView
import java.util.Locale

/**
 * Media3 marks PlayerView and DefaultTimeBar as unstable, so this opt-in is required to use them.
 */
@UnstableApi
class PlayerActivity : AppCompatActivity() {

    private var seekHandler: Handler? = null
    private var adsHandler: Handler? = null

    private var seasonList: ArrayList<VideoItemModal.VideoItem>? = null

    private lateinit var playerView: PlayerView

    private lateinit var layoutCardList: RelativeLayout
    private lateinit var layoutCardActions: RelativeLayout
    private lateinit var layoutLoading: ConstraintLayout

    private lateinit var layoutInfo: LinearLayout
    private lateinit var linearLayoutControlUp: LinearLayout
    private lateinit var linearLayoutControlBottom: LinearLayout
    private lateinit var linearLayoutControlBuffer: LinearLayout
    private lateinit var linearLayoutControlTop: RelativeLayout
    private lateinit var linearLayoutWaitingInfo: LinearLayout
    private lateinit var linearLayoutAlertImportant: LinearLayout
    private lateinit var linearLayoutCheckInternetStatus: LinearLayout
    private lateinit var textWaitingInfo: TextView
    private lateinit var textViewTitle: TextView
    private lateinit var textViewSubTitle: TextView

    private lateinit var listSeasonsScroll: NestedScrollView
    private var layoutSeason: ArrayList<RelativeLayout> = ArrayList()
    private var listEpisode: ArrayList<RecyclerView> = ArrayList()
    private var textSeason: ArrayList<TextView> = ArrayList()
    private var imgInfo: ArrayList<ImageView> = ArrayList()

    private val onClickMoreApps: View.OnClickListener
    private val onLongClickMoreApps: View.OnLongClickListener
    private val onClickShareApp: View.OnClickListener
    private val onClickFaq: View.OnClickListener
    private val onClickRating: View.OnClickListener
    private val onClickForward: View.OnClickListener
    private val onClickRewind: View.OnClickListener

    private lateinit var moreApps: TextView
    private lateinit var isContinueApp: RelativeLayout
    private lateinit var txtInfoInApp: TextView

    private lateinit var exoRew: ImageView
    private lateinit var exoFfwd: ImageView
    private lateinit var exoPlayPause: ImageView
    private lateinit var exoPosition: TextView
    private lateinit var exoDuration: TextView
    private lateinit var exoProgress: DefaultTimeBar

    private lateinit var appIcon: RoundedImageView
    private lateinit var appName: TextView
    private lateinit var textPlaylist: TextView
    private lateinit var cardShareAndRate: CardView
    private lateinit var chipNavigationBar: ChipNavigationBar

    private lateinit var imageForward: ImageView
    private lateinit var imageRewind: ImageView

    /**
     * This must run after the content view is set, because every lookup below assumes the player
     * layout is already inflated.
     */
    @SuppressLint("SetTextI18n", "DiscouragedApi")
    private fun setFindViewById() {
        // Both handlers use the main looper, so posted work runs on the UI thread.
        seekHandler = Handler(Looper.getMainLooper())
        adsHandler = Handler(Looper.getMainLooper())
        playerView = findViewById(R.id.playerView)
        Utils.hideSystemUI(this , playerView)

        layoutCardList = findViewById(R.id.layoutCardList)
        layoutLoading = findViewById(R.id.layoutLoading)
        layoutCardActions = findViewById(R.id.layoutCardActions)

        chipNavigationBar = findViewById(R.id.chipNavigationBar)
        // A long press on the apps item has its own listener, separate from the selection below.
        chipNavigationBar.getViewById(R.id.appsList).setOnLongClickListener(onLongClickMoreApps)
        chipNavigationBar.setOnItemSelectedListener(object : ChipNavigationBar.OnItemSelectedListener {
            override fun onItemSelected(id: Int) {
                when (id) {
                    // Each action runs 100 ms after the selection instead of inside the callback.
                    // The child index passed (0 to 3) must match the menu order of appsList, faq,
                    // share and rating.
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

        val tv1 = layoutLoading.findViewById<TextView>(R.id.titleText)
        val tv2 = layoutLoading.findViewById<TextView>(R.id.titleSub)
        // When splash images are not hidden, the loaded image replaces the loading layout's
        // background. onLoadCleared does nothing, so the background stays once it is set.
        if (!MyApp.globalParams.hideSplashImages) {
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
        tv1.text = getString(R.string.loading_prayerview)
        tv2.text = getString(R.string.please_wait)

        listSeasonsScroll = findViewById(R.id.listSeasonsScroll)
        moreApps = findViewById(R.id.moreApps)
        txtInfoInApp = findViewById(R.id.txtInfoInApp)
        isContinueApp = findViewById(R.id.isContinueApp)

        exoFfwd = findViewById(R.id.exo_ffwd)
        exoRew = findViewById(R.id.exo_rew)
        exoPlayPause = findViewById(R.id.exo_play_pause)
        // Returning true consumes the long press, so no click follows it.
        exoPlayPause.setOnLongClickListener {
            clearCacheOfExo()
            true
        }
        // Initialize season views
        layoutSeason = ArrayList()
        listEpisode = ArrayList()
        textSeason = ArrayList()
        imgInfo = ArrayList()
        // seasonList must be assigned before this runs, or the !! throws. At most 12 season blocks
        // are bound, so 15 seasons bind viewSeason1 to viewSeason12, and an empty list binds none
        // because 1..0 is an empty range.
        val widthSeasons = if (seasonList!!.size < 12) seasonList!!.size else 12
        for (seasonIndex in 1..widthSeasons) {
            // Each block is looked up by name, so the layout must define viewSeason1 up to the
            // bound count. A missing name resolves to id 0, findViewById then returns null, and
            // the child lookups below throw.
            val layoutView =
                findViewById<RelativeLayout>(resources.getIdentifier("viewSeason$seasonIndex",
                    "id",
                    packageName))
            layoutSeason.add(layoutView)
            // The child ids are the same in every block and are resolved inside that block's
            // layout, so index i of each list refers to the same season.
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

        // In RTL the two views swap roles, so the view with id exo_epo_rewind becomes imageForward
        // with the rewind action, and the icons are reset to match the mirrored layout.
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
            exoFfwd.setImageResource(R.drawable.ic_baseline_replay)
            exoRew.setImageResource(R.drawable.ic_baseline_forward)
        }

        // exoProgress is assigned only in RTL. Reading it in LTR throws because it is lateinit.
        // The 180° rotation makes the bar fill from right to left.
        if (Utils.isRtl()) {
            exoProgress = findViewById(R.id.exo_progress)
            exoProgress.rotation = 180f
        }
        exoPosition = findViewById(R.id.exo_position)
        // Both time labels use an English text locale whatever the device locale is.
        exoPosition.setTextLocale(Locale.ENGLISH)
        exoDuration = findViewById(R.id.exo_duration)
        exoDuration.setTextLocale(Locale.ENGLISH)
    }

    companion object {
        /**
         * The value is shared by all instances. Other code can read it, but only this class can
         * set it.
         */
        var selectedPositionEpisodeGlobal: Int = 0
            private set
    }
}
