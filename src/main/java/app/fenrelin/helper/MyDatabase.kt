/*
 * Sends GET requests to the host named by dbDomain in the global params, and reports the install
 * referrer once. Each insert first checks its switch in MyApp.getGlobalParams and returns without
 * sending anything when the switch is off. Responses are ignored and errors are swallowed. An app
 * click is reported once per app id, through a cached flag that is set only after a successful
 * response. firstOpen connects to the Play Install Referrer service and passes the referrer, as
 * the query of a Play URL, to Analytic.trackInstall.
 */
package app.fenrelin.helper

import android.content.Context
import android.net.Uri
import app.fenrelin.utils.Analytic
import app.fenrelin.utils.Cache
import app.fenrelin.utils.MyApp
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.android.volley.Request
import com.android.volley.Response

abstract class MyDatabase {
    companion object {
        fun insertAdImpressions(ctx: Context, appId: String, floor: String) {
            val PARAM = MyApp.getGlobalParams();
            if (!PARAM.insertAdImpressions)
                return;
            try {
                VolleySingleton.getInstance(ctx).addToRequestQueue(
                    VolleyUTF8EncodingStringRequest(
                        Request.Method.GET,
                        "https://" + PARAM.dbDomain + "/api/insert/ad_impressions.php?appid=" + appId + "&floor=" + floor,
                        Response.Listener<String> {

                        },
                        Response.ErrorListener {}
                    )
                )
            } catch (e: Exception) {
            }
        }

        fun insertAppClick(ctx: Context, appId: String) {
            val PARAM = MyApp.getGlobalParams();
            if (!PARAM.insertAppClick)
                return;
            // The flag is set only in the success listener, so a click whose request failed is
            // sent again next time.
            if (Cache.getCacheDataBoolean("click_${appId}", false))
                return
            try {
                VolleySingleton.getInstance(ctx).addToRequestQueue(
                    VolleyUTF8EncodingStringRequest(
                        Request.Method.GET,
                        "https://" + PARAM.dbDomain + "/api/insert/app_click.php?appid=" + appId,
                        Response.Listener<String> {
                            Cache.setCacheDataBoolean("click_${appId}", true)
                        },
                        Response.ErrorListener {}
                    )
                )
            } catch (e: Exception) {
            }
        }

        /**
         * Shared between firstOpen and its listener, which reads the client when the connection
         * answers.
         */
        private lateinit var referrerClient: InstallReferrerClient
        fun firstOpen(ctx: Context) {
            // The flag is stored as soon as the OK code arrives, even if reading the referrer then
            // fails. Any other response code leaves it unset, so a later launch tries again.
            if (Cache.getCacheDataBoolean("first_opn_2", false))
                return;


            val listener = object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    when (responseCode) {
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            // Connection established.
                            try {
                                Cache.setCacheDataBoolean("first_opn_2", true)
                                val response: ReferrerDetails = referrerClient.installReferrer
                                val url: String = "https://play.google.com?${response.installReferrer}"
                                Analytic.trackInstall(Uri.parse(url));
                            } catch (e: Exception) {

                            }
                        }
                    }
                    // The connection is ended for every response code, after the referrer has been
                    // read.
                    referrerClient.endConnection()
                }

                override fun onInstallReferrerServiceDisconnected() {
                }
            }
            // Assigned before startConnection because the listener reads this field.
            referrerClient = InstallReferrerClient.newBuilder(ctx).build()
            referrerClient.startConnection(listener)


        }
    }
}
