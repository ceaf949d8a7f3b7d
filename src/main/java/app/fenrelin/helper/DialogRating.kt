/*
 * Asks the Play in-app review API for review info and launches the review flow, but only once the
 * value from Cache.getFirstOpen exceeds 15.
 */
package app.fenrelin.helper

import android.app.Activity
import android.util.Log
import app.fenrelin.utils.Cache
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory

abstract class DialogRating {
    companion object {
        fun show(activity: Activity) {
            // A value of 15 or less returns before any review request is made; 16 goes on.
            if (Cache.getFirstOpen() <= 15) {
                return
            }

            val manager = ReviewManagerFactory.create(activity)
            val request: Task<ReviewInfo> = manager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val reviewInfo = task.result

                    val post = manager.launchReviewFlow(activity, reviewInfo)
                    post.addOnCompleteListener {

                    }

                } else {
                    // A failed request is only logged, and nothing is retried.
                    Log.d("Error: ", task.exception.toString())
                }
            }
        }
    }
}
