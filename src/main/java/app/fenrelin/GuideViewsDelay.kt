/*
 * Posts setGuideViews on the player activity to the main thread 100 milliseconds after invocation
 * and ignores any exception it throws.
 */
package app.fenrelin

import android.os.Handler
import android.os.Looper

internal class GuideViewsDelay(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            try {
                activity.setGuideViews()
            } catch (e: Exception) {
            }
        }, 100)
    }
}
