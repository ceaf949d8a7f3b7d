/*
 * Once the activity's ExoPlayer reports it is playing, this clears the loading state and stops
 * both the given task and the activity's cache-clear timer.
 */
package app.fenrelin

import java.util.TimerTask

internal class ExoCacheClearRunnable(private val activity: PlayerActivity, private val task: TimerTask) : Runnable {
    override fun run() {
        if (activity.exoPlayer.isPlaying) {
            activity.setLoadingVideo(false)
            task.cancel()
            activity.clearCacheTimer.cancel()
            activity.clearCacheTimer.purge()
        }
    }
}
