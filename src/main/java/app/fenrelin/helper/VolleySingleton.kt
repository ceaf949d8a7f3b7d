/*
 * Keeps one Volley request queue for the whole process. getInstance builds the holder once under a
 * lock, and addToRequestQueue passes requests to a queue that is only created on the first add.
 */
package app.fenrelin.helper

import android.content.Context

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class VolleySingleton(context: Context) {


    // queue:  Volley RequestQueue
    private val requestQueue: RequestQueue by lazy {
        // applicationContext keeps the queue from holding a reference to an activity.
        Volley.newRequestQueue(context.applicationContext)
    }

    fun addToRequestQueue(req: Request<*>) {
        requestQueue.add(req)
    }

    companion object {
        @Volatile
        private var instance: VolleySingleton? = null

        /**
         * Only the context from the first call is kept, and later callers' contexts are ignored.
         * The second null check inside the lock stops two threads that both saw null from building
         * two instances.
         */
        fun getInstance(context: Context) = instance ?: synchronized(this) {
            instance ?: VolleySingleton(context).also { instance = it }
        }
    }
}
