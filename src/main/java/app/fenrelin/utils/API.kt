/*
 * Fetches a URL as text with an HTTP GET and reports the result through a pair of callbacks:
 * onDone gets the body and onFailed gets a message. callVolley queues the request on the shared
 * Volley queue and, on any Volley error, hands the same URL to callOkHttp. OkHttp delivers its
 * callbacks on its own background thread, so callVolley wraps both callbacks in the activity's
 * runOnUiThread before passing them on.
 */
package app.fenrelin.utils

import android.app.Activity
import app.fenrelin.helper.VolleySingleton
import app.fenrelin.helper.VolleyUTF8EncodingStringRequest
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient

abstract class API {
    companion object {
        /**
         * Tries Volley first. Any Volley error, after its own retry, falls through to callOkHttp
         * with the same callbacks, run on the main thread, so onFailed is only ever reported from the
         * OkHttp path.
         */
        fun callVolley(
            ctx: Activity,
            url: String,
            onDone: (result: String) -> Unit,
            onFailed: (message: String) -> Unit
        ) {
            val request = VolleyUTF8EncodingStringRequest(
                Request.Method.GET, url,
                { response ->
                    onDone(String(response.toByteArray()).trim())
                },
                {
                    // Volley failed, retry the same url with OkHttp
                    callOkHttp(url, { ctx.runOnUiThread { onDone(it) } }, { ctx.runOnUiThread { onFailed(it) } })
                })
            // The arguments are a 60000 ms timeout, one retry and a backoff multiplier of 1.0.
            // Volley adds timeout times multiplier after each failure, so the retry waits 120000
            // ms. That makes up to about three minutes before the OkHttp fallback starts.
            request.retryPolicy = DefaultRetryPolicy(
                60000,
                1,
                1.0f
            )
            VolleySingleton.getInstance(ctx).addToRequestQueue(request)
        }

        /**
         * Builds a new client for each call, with a one-minute connect timeout and no response
         * cache. Callers that touch UI must switch threads themselves.
         */
        fun callOkHttp(
            url: String,
            onDone: (result: String) -> Unit,
            onFailed: (message: String) -> Unit
        ) {
            val okHttpClient = OkHttpClient().newBuilder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .cache(null).build()
            val request: okhttp3.Request =
                okhttp3.Request.Builder().url(url).build()

            okHttpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // When the exception has no message, the nullable toString passes the text
                    // "null".
                    onFailed(e.message.toString())
                }

                override fun onResponse(
                    call: Call,
                    response: okhttp3.Response
                ) {
                    // use closes the response once the body has been read or the failure reported.
                    response.use {
                        val responseBody = response.body
                        // A non-2xx status is reported as the response's toString followed by a
                        // period.
                        if (!response.isSuccessful) onFailed("$response.")
                        else responseBody?.let {
                            onDone(it.string())
                        } ?: kotlin.run {
                            onFailed(
                                response.networkResponse.toString()
                            )
                        }
                    }
                }
            })
        }
    }
}
