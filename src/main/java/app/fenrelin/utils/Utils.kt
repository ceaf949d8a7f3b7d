/*
 * Gathers helpers used from activities: install-source and network checks, layout direction,
 * immersive mode, and loaders that fetch the apps list, global parameters, FAQ and a playlist
 * through API.callVolley into Cache. Each loader compares the current time with a timestamp kept
 * in Cache under its own key and skips the request while that stamp is fresh. A failed request
 * resets the stamp to 0 so the next call fetches again. loadAppsList then parses the cached or
 * bundled apps JSON and fills MyApp's filtered and favorite lists.
 */
package app.fenrelin.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import android.view.View
import androidx.core.net.toUri
import androidx.core.text.TextUtilsCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.fenrelin.R
import app.fenrelin.helper.ProgressHelper
import app.fenrelin.model.AppItemModal
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jakewharton.processphoenix.ProcessPhoenix
import java.util.Calendar
import java.util.Locale

abstract class Utils {

    companion object {
        /**
         * Returns true only when the installing package is one of the two names in
         * validInstallers. From Android R it reads installingPackageName, which may be null; older
         * releases use the deprecated getInstallerPackageName.
         */
        fun verifyInstallerId(context: Context): Boolean {

            val validInstallers = listOf("com.android.vending", "com.google.android.feedback")
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val installer = context.packageManager.getInstallSourceInfo(context.packageName)
                    .installingPackageName
                (installer != null && validInstallers.contains(installer))
            } else {
                @Suppress("DEPRECATION")
                validInstallers.contains(
                    context.packageManager.getInstallerPackageName(context.packageName)
                )
            }
        }

        fun getVersionCode():String{
            // Takes the middle dotted field: "global.6.60" splits into [global, 6, 60], size 3, so
            // the result is "6"; fewer than three fields give "-1".
            val checkVersion = "global.6.60".split(".")
            return if(checkVersion.size >=3) checkVersion[1] else "-1"
        }

        /**
         * True for a right-to-left default locale, or whenever Cache.lang is "ar", whatever the
         * system locale.
         */
        fun isRtl(): Boolean {
            return (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL ||
                    Cache.lang=="ar")
        }

        /**
         * Content draws behind the system bars, the bars are hidden, and a swipe shows them
         * briefly; any exception is caught and dropped.
         */
        fun hideSystemUI(act:Activity, root:View) {
            try {
                WindowCompat.setDecorFitsSystemWindows(act.window, false)
                WindowInsetsControllerCompat(act.window, root).let { controller ->
                    controller.hide(WindowInsetsCompat.Type.systemBars())
                    controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } catch (e:Exception){
            }
        }

        /**
         * Checks only the transport type of the active network; a missing network or missing
         * capabilities returns false.
         */
        fun isWifiAvailable(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork ?: return false
            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false

            return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        }

        /**
         * Wi-Fi, cellular or Ethernet count as online; any other transport returns false.
         */
        fun isInternetAvailable(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork ?: return false
            val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false

            return when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true   // Connected to WiFi
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true // Connected to mobile data
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true // Connected to Ethernet
                else -> false // No internet
            }
        }

        /**
         * Refetches at most once per 24 hours unless isForceRefresh is set. Both a cache hit and a
         * successful fetch end in onDone. The stamp is written only after a successful response.
         * Each callback path reports exceptions through MyToast.dialogSupport with its own code.
         */
        fun setAppsList(ctx:Activity,isForceRefresh: Boolean,onDone:()->Unit,onFailed: (failed:String) -> Unit) {

            // Example: a fetch 23 hours ago gives an age of 82,800,000 ms, below 86,400,000, so
            // the request is skipped.
            if (!isForceRefresh && Calendar.getInstance().timeInMillis - Cache.getCacheDataLong("load_APPLIST") < 24 * 60 * 60 * 1000) {
                try {
                    onDone()
                } catch (err: Exception) {
                    MyToast.dialogSupport(ctx,"1231", err.message.toString())
                }
                return
            }
            //load list
            API.callVolley(ctx, Global.GET_APPS_LIST(), {
                Cache.setAppsList(it)
                Cache.setCacheDataLong("load_APPLIST", Calendar.getInstance().timeInMillis)
                try {
                    onDone()
                } catch (err: Exception) {
                    MyToast.dialogSupport(ctx,"1241", err.message.toString())
                }
            },{
                Cache.setCacheDataLong("load_APPLIST",0)
                try {
                    onFailed(it)
                } catch (err: Exception) {
                    MyToast.dialogSupport(ctx,"1251", err.message.toString())
                }
            })

        }

        fun setGlobalParams(ctx: Activity, onDone:()->Unit, onFailed: (failed:String) -> Unit) {
            // Same pattern as setAppsList, with a 45-minute window (2,700,000 ms) and no force
            // option.
            if (Calendar.getInstance().timeInMillis - Cache.getCacheDataLong("load_GlobalParams") < 45 * 60 * 1000) {
                try {
                    onDone()
                } catch (err: Exception) {
                    MyToast.dialogSupport(ctx,"1230", err.message.toString())
                }
                return
            }

            // Stamped before the request, so a second call made while this one is in flight calls
            // onDone at once, before Cache.setGlobalParams has run.
            Cache.setCacheDataLong("load_GlobalParams",Calendar.getInstance().timeInMillis)
            //load list
            API.callVolley(ctx, Global.GET_GLOBAL_PARAMS(), {
                Cache.setGlobalParams(it)
                try {
                    onDone()
                } catch (err: Exception) {
                    MyToast.dialogSupport(ctx,"1230", err.message.toString())
                }
            },{
                Cache.setCacheDataLong("load_GlobalParams",0)
                try {
                    onFailed(it)
                } catch (err: Exception) {
                }
            })
        }

        fun setFaqList(ctx: Activity){
            // Fire-and-forget fetch with no callbacks, at most once every 7 days (604,800,000 ms).
            if (Calendar.getInstance().timeInMillis - Cache.getCacheDataLong("load_FAQLIST_5") < 7 * 24 * 60 * 60 * 1000) {//weekly
                return
            }
            // Stamped before the request; a failed fetch resets the stamp, so the next call tries
            // again.
            Cache.setCacheDataLong("load_FAQLIST_5",Calendar.getInstance().timeInMillis)
            API.callVolley(ctx, Global.GET_FAQ_LIST(), { Cache.setFaqList(it)},{ Cache.setCacheDataLong("load_FAQLIST_5",0) })
        }

        /**
         * Returns true only when a request was started; a missing or empty id, or a cached copy
         * under 24 hours old without force, calls onDone and returns false. The stamp key embeds
         * the id, so each playlist ages separately. A forced load shows a progress dialog and, on
         * success, restarts the process instead of calling onDone. An exception from onDone also
         * triggers a restart.
         */
        fun setPlayList(ctx: Activity, isForceRefresh:Boolean , onDone:()->Unit,onFailed: (failed:String) -> Unit):Boolean{
            val playlistID = Cache.playlistId
            if(playlistID!=null && playlistID!="") {
                if(!isForceRefresh) {
                    if (Calendar.getInstance().timeInMillis - Cache.getCacheDataLong("${playlistID}:load_playlist") < 24 * 60 * 60 * 1000) {
                        try {
                            onDone()
                        } catch (err: Exception) {
                            ProcessPhoenix.triggerRebirth(ctx)
                        }
                        return false
                    }
                } else {
                    ProgressHelper.showDialog(ctx,ctx.getString(R.string.loading_playlist))
                }
                //load playlist
                API.callVolley(ctx, Global.GET_PLAYLIST(playlistID), {
                    // Stored under playlistID from the request, even if the cached id changed
                    // while it was in flight.
                    Cache.setPlayList(playlistID, it)
                    Cache.setCacheDataLong("${playlistID}:load_playlist", Calendar.getInstance().timeInMillis)
                    if(isForceRefresh){
                        Log.d("TAP_STORE","loading playlist from url, restarting app")
                        MyToast.show( ctx,ctx.getString(R.string.restarting))
                        ProgressHelper.dismissDialog()
                        ProcessPhoenix.triggerRebirth(ctx)
                    } else {
                        try {
                            onDone()
                        } catch (err: Exception) {
                            ProcessPhoenix.triggerRebirth(ctx)
                        }
                    }
                },{
                    ProgressHelper.dismissDialog()
                    // Zeroing this playlist's stamp lets the next non-forced call retry.
                    Cache.setCacheDataLong("${playlistID}:load_playlist",0)
                    try {
                        onFailed(it)
                    } catch (err: Exception) {
                        MyToast.dialogSupport(ctx,"1262", err.message.toString())
                    }
                })
                return true
            } else {
                //no playlistID
                try {
                    onDone()
                } catch (err: Exception) {
                    ProcessPhoenix.triggerRebirth(ctx)
                }
                return false
            }
        }

        /**
         * Uses the bundled assets/apps.json when the cached list is null, empty or refresh is
         * true, and otherwise the cached JSON. It returns every parsed item with titles set, while
         * also publishing filtered and favorite lists on MyApp.
         */
        fun loadAppsList(ctx: Activity,refresh:Boolean): ArrayList<AppItemModal.AppItem> {
            val mJson = if(Cache.getAppsList()==null||Cache.getAppsList()==""||refresh) {
                Functions.inputStreamToString(ctx.assets.open("apps.json"))!!
            } else {
                Cache.getAppsList()!!
            }

            val listType = object : TypeToken<List<AppItemModal.AppItem>>() {}.type
            val list: ArrayList<AppItemModal.AppItem> = Gson().fromJson(mJson, listType)

            var appTitle:String?
            @Suppress("LoopToCallChain")
            for(i in 0 until list.size){
                // title_en is used only when lang is "en" and the item has English; any other
                // language falls back to title_ar.
                appTitle = if(Cache.lang=="en" && list[i].haveEnglish==true)
                    list[i].title_en
                else
                    list[i].title_ar
                list[i].title = appTitle
            }

            val listTemp = ArrayList<AppItemModal.AppItem>()
            for (itm in list) {
                // Kept items are active, match the container's tubeType, and in English mode have
                // an English version.
                if( itm.active == true && itm.type == MyApp.appContainer?.tubeType && (Cache.lang != "en" || itm.haveEnglish == true)) {
                    listTemp.add(itm)
                }
            }

            // Replaced on every call, whereas APP_LIST_FAVORITE is only appended to.
            MyApp.APP_LIST_TEMP = listTemp



            val appsFavorite = Cache.getFavorite()
            if(appsFavorite!=null && appsFavorite!="") {
                // A favorite entry matches an item whose appId equals it with or without a "_ar"
                // or "_en" suffix, so "news_en" matches appId "news".
                val favoriteAppsTemp = appsFavorite.split(",")
                if (favoriteAppsTemp.isNotEmpty()) {

                    for (itemFav in favoriteAppsTemp) {
                        val appItemListTemp =
                            list.firstOrNull { it.appId == itemFav || (it.appId + "_ar") == itemFav || (it.appId + "_en") == itemFav }
                        if (appItemListTemp != null) {
                            // Adds a match only if APP_LIST_FAVORITE lacks it, so repeated calls
                            // do not duplicate favorites.
                            val myListTemp = MyApp.APP_LIST_FAVORITE.filter { it.appId == appItemListTemp.appId || (it.appId + "_ar") == appItemListTemp.appId || (it.appId + "_en") == appItemListTemp.appId }
                            if (myListTemp.isEmpty()) {
                                MyApp.APP_LIST_FAVORITE.add(appItemListTemp)
                            }
                        }
                    }
                }
            }

            return list
        }

        fun startNewActivity(context: Activity, packageName: String) {
            var chkApp: Intent? = context.packageManager.getLaunchIntentForPackage(packageName)
            if (chkApp == null) {
                chkApp = Intent(Intent.ACTION_VIEW)
                chkApp.data = "market://details?id=${packageName}".toUri()
            }
            chkApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chkApp)
        }

        /**
         * Runs on a new thread because the lookup blocks. The callback gets the id, or null on any
         * exception, and runs on that thread rather than the main thread.
         */
        fun getAdvertisingId(context: Context, callback: (String?) -> Unit) {
            Thread {
                try {
                    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    callback(adInfo.id)
                } catch (e: Exception) {
                    callback(null)
                }
            }.start()
        }

    }
}
