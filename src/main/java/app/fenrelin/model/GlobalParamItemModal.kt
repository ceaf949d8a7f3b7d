/*
 * Global settings that Gson parses into a single object. Every field has a default, so keys
 * missing from the JSON keep the values shown. It holds boolean flags, server domain strings, an
 * API version, a default package name, and integer pairs with min and max prefixes for four
 * content kinds plus two reward click counts.
 */
package app.fenrelin.model

import com.google.gson.annotations.SerializedName

class GlobalParamItemModal {
    open class GlobalParamItem {
        @SerializedName("hideAds")
        var hideAds: Boolean = false

        @SerializedName("hideAdsAppOpen")
        var hideAdsAppOpen: Boolean = false

        @SerializedName("hideAdsRewards")
        var hideAdsRewards: Boolean = false

        @SerializedName("hideIcons")
        var hideIcons: Boolean = false

        @SerializedName("thisAppIsBlockedGoToDefaultApp")
        var thisAppIsBlockedGoToDefaultApp: Boolean = false

        /**
         * Gson sets fields by reflection, so an explicit JSON null here would store null in this
         * non-null String. dbDomain and apiDomain share one default, so JSON that sets only one
         * leaves the other at that default.
         */
        @SerializedName("dbDomain")
        var dbDomain: String = "data-server.example"

        @SerializedName("apiDomain")
        var apiDomain: String = "data-server.example"

        @SerializedName("apiImages")
        var apiImages: String = "images-server.example"

        @SerializedName("apiVersion")
        var apiVersion: String = "v6-60"

        /**
         * Unlike most flags here, this one defaults to true.
         */
        @SerializedName("hideSplashImages")
        var hideSplashImages: Boolean = true

        /**
         * Each min and max pair defaults to equal values, 8 and 8 here. Nothing in this class
         * keeps min at or below max once the JSON sets them.
         */
        @SerializedName("minFreqAdsAnime")
        var minFreqAdsAnime: Int = 8

        @SerializedName("maxFreqAdsAnime")
        var maxFreqAdsAnime: Int = 8

        @SerializedName("minFreqAdsCartoon")
        var minFreqAdsCartoon: Int = 7

        @SerializedName("maxFreqAdsCartoon")
        var maxFreqAdsCartoon: Int = 7

        @SerializedName("minFreqAdsSeries")
        var minFreqAdsSeries: Int = 11

        @SerializedName("maxFreqAdsSeries")
        var maxFreqAdsSeries: Int = 11

        @SerializedName("minFreqAdsMovie")
        var minFreqAdsMovie: Int = 6

        @SerializedName("maxFreqAdsMovie")
        var maxFreqAdsMovie: Int = 6

        @SerializedName("firstRewardClickedApp")
        var firstRewardClickedApp: Int = 5

        @SerializedName("freqRewardClickedApp")
        var freqRewardClickedApp: Int = 5

        @SerializedName("defaultAppPackage")
        var defaultAppPackage: String = "com.example.defaultapp"

        /**
         * This flag and the next default to true, so they stay on unless the JSON turns them off.
         */
        @SerializedName("insertAdImpressions")
        var insertAdImpressions: Boolean = true

        @SerializedName("insertAppClick")
        var insertAppClick: Boolean = true

        @SerializedName("checkInstalledSource")
        var checkInstalledSource: Boolean = false
    }
}
