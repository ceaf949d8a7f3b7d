/*
 * Holds one row of the player's lists. Each field's JSON key is given through Gson's
 * SerializedName and is the same as the field name.
 */
package app.fenrelin.model

import com.google.gson.annotations.SerializedName

/**
 * Has no members of its own; it only wraps VideoItem.
 */
class VideoItemModal {
    /**
     * One row of the player's lists: a season row (isSeason) or an episode row, built in code from
     * the playlist's SeasonItems.
     */
    open class VideoItem {
        @SerializedName("title")
        var title: String? = null

        @SerializedName("subTitle")
        var subTitle: String? = null

        @SerializedName("fullTitle")
        var fullTitle: String? = null

        @SerializedName("channel")
        var channel: String? = null

        @SerializedName("type")
        var type: String? = null

        @SerializedName("url")
        var url: String? = null

        @SerializedName("cacheKey")
        var cacheKey: String? = null

        @SerializedName("info")
        var info: String? = null

        @SerializedName("source")
        var source: String? = null

        /**
         * The only non-nullable field, false unless set.
         */
        @SerializedName("isSeason")
        var isSeason: Boolean = false

        /**
         * Nullable, but it starts false, so it is null only when set that way.
         */
        @SerializedName("continues")
        var continues: Boolean? = false

        @SerializedName("seasonNo")
        var seasonNo: Int? = null

        @SerializedName("episodeNo")
        var episodeNo: Int? = null

        @SerializedName("numberOfEpisodes")
        var numberOfEpisodes: Int? = null
    }
}
