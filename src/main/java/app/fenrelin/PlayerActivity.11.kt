package app.fenrelin

import android.content.res.Configuration
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.util.UnstableApi
import app.fenrelin.model.VideoItemModal
import app.fenrelin.utils.Utils

// Player screen: enables and dims the forward and rewind buttons for a given playlist position,
// computes how many list columns to use for the current orientation, and exposes the global
// episode index through a companion.
@UnstableApi
class PlayerActivity : AppCompatActivity() {

    private var playlist: ArrayList<VideoItemModal.VideoItem>? = null
    private lateinit var imageForward: ImageView
    private lateinit var imageRewind: ImageView

    companion object {
        /**
         * Stays -1 until assigned, and only this class can assign it.
         */
        var selectedPositionEpisodeGlobal = -1
            private set
    }

    /**
     * Disabled buttons are dimmed to half opacity, and in RTL layouts the enabled and disabled
     * pair is mirrored.
     */
    private fun setButtonsOfForwardAndRewind(position: Int) {
        when {
            // The first position is checked before the last, so a one-item playlist takes this
            // branch and leaves one button enabled.
            position == 0 -> {
                if (Utils.isRtl()) {
                    imageRewind.isEnabled = true
                    imageRewind.alpha = 1.0f
                    imageForward.isEnabled = false
                    imageForward.alpha = 0.5f
                } else {
                    imageForward.isEnabled = true
                    imageForward.alpha = 1.0f
                    imageRewind.isEnabled = false
                    imageRewind.alpha = 0.5f
                }
            }

            // A null playlist never matches here and falls through to enabling both buttons.
            playlist != null && position + 1 == playlist?.size -> {
                if (Utils.isRtl()) {
                    imageRewind.isEnabled = false
                    imageRewind.alpha = 0.5f
                    imageForward.isEnabled = true
                    imageForward.alpha = 1.0f
                } else {
                    imageForward.isEnabled = false
                    imageForward.alpha = 0.5f
                    imageRewind.isEnabled = true
                    imageRewind.alpha = 1.0f
                }
            }

            else -> {
                imageForward.isEnabled = true
                imageForward.alpha = 1.0f
                imageRewind.isEnabled = true
                imageRewind.alpha = 1.0f
            }
        }
    }

    /**
     * Any orientation other than portrait, including undefined, gets 4 columns.
     */
    private fun platListColumns(): Int =
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 7 else 4
}
