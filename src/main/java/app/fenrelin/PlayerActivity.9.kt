package app.fenrelin

import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import app.fenrelin.helper.MyGuideView
import app.fenrelin.utils.Cache
import app.fenrelin.utils.Utils
import com.ismaeldivita.chipnavigation.ChipNavigationBar
import smartdevelop.ir.eram.showcaseviewlib.GuideView

@UnstableApi class PlayerActivity : AppCompatActivity() {
    private lateinit var chipNavigationBar: ChipNavigationBar
    private lateinit var exoFfwd: ImageView
    private lateinit var exoPlayPause: ImageView
    private lateinit var imageForward: ImageView
    private lateinit var imageRewind: ImageView
    private lateinit var playerView: PlayerView
    private lateinit var textPlaylist: TextView
    private lateinit var textViewSubTitle: TextView
    private lateinit var textViewTitle: TextView
    /**
     * Holds builders rather than shown guides. Each one is built only when it reaches the head of
     * the queue. Insertion order below is display order.
     */
    private val guideViewArray = arrayListOf<GuideView.Builder>()

    companion object {
        var selectedPositionEpisodeGlobal = 0
            private set
    }

    // Queues a guide for every control not yet seen; dismissing one marks it seen and shows the next.
    fun setGuideViews() {
        // Each flag defaults to true, so on first run every guide is queued. A flag is cleared
        // only when its guide is dismissed, so a guide left open when the activity closes is shown
        // again next time. Calling this again before the guides are dismissed queues them a second
        // time.
        if (Cache.getCacheDataBoolean("guide_textViewTitle",true)) guideViewArray.add(MyGuideView.create(this,textViewTitle,getString(R.string.guide_textViewTitle_title),getString(R.string.guide_textViewTitle_subtitle),){
            Cache.setCacheDataBoolean("guide_textViewTitle",false)
            // The dismissed guide is always the head of the list, because guides are shown
            // strictly from index 0. Removing the head and then building the new head advances the
            // chain. The size checks stop the last dismissal from indexing an empty list.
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

        // In RTL layouts this guide highlights imageRewind instead of imageForward.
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

        // The controller is shown before the first guide so that targets such as exoFfwd and
        // exoPlayPause can be on screen while highlighted. If nothing is queued, nothing is shown.
        if (guideViewArray.size>0) {
            if (!playerView.isControllerFullyVisible) playerView.showController()
            guideViewArray[0].build().show()
        }
    }
}
