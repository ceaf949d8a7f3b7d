/*
 * Builds the HTTPS addresses of the remote JSON feeds and images from the cached global
 * parameters. It also holds shared counters, flags and timing values in a companion object. Every
 * URL builder reads the host and API version through MyApp.getGlobalParams(), which parses the
 * cached JSON again on each call. Each builder then picks a path layout by whether that host
 * contains a fixed marker string. MAX_BUFFER_DURATION and the interstitial interval also read
 * cached playlist or app state.
 */
package app.fenrelin.utils

abstract class Global {
    companion object {
        val UPDATE_APP_REQUEST_CODE = 321
        var flagExoControlsLastVisible: Int? = null
        var BUFFER_VIDEO_COUNTER: Int = 0
        var COUNTER_TIME_IN_APP: Long = 0
        var COUNTER_TIME_IN_APP_TEMP: Long = 0
        val ALERT_IMPORTANT_FOR_TIME: Long = 900
        val ALERT_IMPORTANT_FOR_TIME_TEMP: Long = 180
        var flagAppOpenLoaded: Boolean = false

        fun GET_APPS_LIST(): String {
            return if (MyApp.getGlobalParams().apiDomain.contains("digitaloceanspaces"))
                "https://" + MyApp.getGlobalParams().apiDomain + "/json/" + MyApp.getGlobalParams().apiVersion + "/apps_list.json"
            else
                "https://" + MyApp.getGlobalParams().apiDomain + "/api/" + MyApp.getGlobalParams().apiVersion + "/apps_list.json"
        }

        fun GET_PLAYLIST(appId: String): String {
            return if (MyApp.getGlobalParams().apiDomain.contains("digitaloceanspaces"))
                "https://" + MyApp.getGlobalParams().apiDomain + "/json/" + MyApp.getGlobalParams().apiVersion + "/playlist/" + appId + ".json"
            else
                "https://" + MyApp.getGlobalParams().apiDomain + "/api/" + MyApp.getGlobalParams().apiVersion + "/playlist/" + appId + ".json"
        }

        fun GET_GLOBAL_PARAMS(): String {
            return if (MyApp.getGlobalParams().apiDomain.contains("digitaloceanspaces"))
                "https://" + MyApp.getGlobalParams().apiDomain + "/json/" + MyApp.getGlobalParams().apiVersion + "/global_params.json"
            else
                "https://" + MyApp.getGlobalParams().apiDomain + "/api/" + MyApp.getGlobalParams().apiVersion + "/global_params.json"
        }

        fun GET_FAQ_LIST(): String {
            return if (MyApp.getGlobalParams().apiDomain.contains("digitaloceanspaces"))
                "https://" + MyApp.getGlobalParams().apiDomain + "/json/" + MyApp.getGlobalParams().apiVersion + "/faq_list.json"
            else
                "https://" + MyApp.getGlobalParams().apiDomain + "/api/" + MyApp.getGlobalParams().apiVersion + "/faq_list.json"
        }

        /**
         * Image URLs use apiImages rather than apiDomain and carry no API version. Icon files are
         * named "ic_" plus the id.
         */
        fun GET_ICON_URL(iAppId: String): String {
            return if (MyApp.getGlobalParams().apiImages.contains("digitaloceanspaces"))
                "https://" + MyApp.getGlobalParams().apiImages + "/icons/ic_" + iAppId + ".png"
            else
                "https://" + MyApp.getGlobalParams().apiImages + "/api/icons/ic_" + iAppId + ".png"
        }

        /**
         * A null argument is concatenated as the text "null", giving a ".../splash/null.jpg"
         * address.
         */
        fun GET_SPLASH(s: String?): String {
            return if (MyApp.getGlobalParams().apiImages.contains("digitaloceanspaces"))
                "https://" + MyApp.getGlobalParams().apiImages + "/splash/" + s + ".jpg"
            else
                "https://" + MyApp.getGlobalParams().apiImages + "/api/splash/" + s + ".jpg"
        }

        /**
         * This is fixed once, when the companion is first initialised. A later change to the playlist type
         * does not update it.
         */
        val MAX_BUFFER_DURATION = if (Cache.getPlaylistParam("type") == "series") 240_000 else 15_000

        fun INTERSTITIAL_ADS_FREQ_EVERY(): Int { // milliseconds: random minutes from the range plus a random extra
            // A null or unmatched tubeType falls to the anime range. Each range is inclusive, and
            // shuffled().last() picks one value uniformly. If the minimum exceeds the maximum, the
            // range is empty and last() throws NoSuchElementException. Example: a movie range of
            // 3..5 picking 4 gives 240_000, plus 30 × 100 from the 0..60 extra, for 243_000. The
            // extra adds at most 6_000.
            return when(MyApp.appContainer?.tubeType) {
                "movie" -> (MyApp.getGlobalParams().minFreqAdsMovie..MyApp.getGlobalParams().maxFreqAdsMovie).shuffled().last()
                "series" -> (MyApp.getGlobalParams().minFreqAdsSeries..MyApp.getGlobalParams().maxFreqAdsSeries).shuffled().last()
                "cartoon" -> (MyApp.getGlobalParams().minFreqAdsCartoon..MyApp.getGlobalParams().maxFreqAdsCartoon).shuffled().last()
                else -> (MyApp.getGlobalParams().minFreqAdsAnime..MyApp.getGlobalParams().maxFreqAdsAnime).shuffled().last()
            } * 60_000 + ((0..60).shuffled().last() * 100)
        }

    }
}
