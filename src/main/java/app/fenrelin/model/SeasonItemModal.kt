/*
 * Gson model of a season. It holds a title, an index, an episode count, string and Ids lists, base
 * and custom URLs, and URL templates with uppercase tokens such as EPISODE_ID and FILE_NAME. Every
 * template has a default that is kept when the JSON omits it.
 */
package app.fenrelin.model

import com.google.gson.annotations.SerializedName

class SeasonItemModal {

    /**
     * Gson also builds these from the ids array. Gson does not run Kotlin constructor defaults, so
     * a missing key leaves key null, not empty, despite its String type.
     */
    data class Ids(
        val id: String,
        val key: String = "",
        val ep: Int
    )

    open class SeasonItem {
        @SerializedName("title")
        var title: String? = null

        @SerializedName("index")
        var index: Int = 0

        @SerializedName("startWithZero")
        var startWithZero: Boolean = false

        @SerializedName("baseurl")
        var baseurl: String? = null

        @SerializedName("space")
        var space: String? = null

        @SerializedName("episodes")
        var episodes: Int = 0

        @SerializedName("arr")
        var arr: ArrayList<String>? = null

        @SerializedName("folder")
        var folder: String? = null

        @SerializedName("ex")
        var ex: String? = "mp4"

        @SerializedName("continues")
        var continues: Boolean? = false

        /**
         * Unlike link and source, customurl defaults to an empty string rather than null.
         */
        @SerializedName("customurl")
        var customurl: String? = ""

        @SerializedName("info")
        var info: String = ""

        @SerializedName("link")
        var link: String? = null

        @SerializedName("source")
        var source: String? = null

        /**
         * archiveArr is the Kotlin name for the archive_arr key. This template and the three below
         * use tokens like FOLDER, EPISODE_ID, FILE_NAME and SPACE.
         */
        @SerializedName("archive_arr")
        var archiveArr: String? = "https://archive.org/download/FOLDER/EPISODE_ID"

        @SerializedName("catbox")
        var catbox: String = "https://files.catbox.moe/FILE_NAME"

        @SerializedName("pixel")
        var pixel: String = "https://pixeldrain.com/api/file/EPISODE_ID"

        @SerializedName("oc")
        var oc: String = "https://SPACE.digitaloceanspaces.com/EPISODE_ID/FILE_NAME"

        /**
         * Stays null when the JSON has no ids key.
         */
        @SerializedName("ids")
        var ids: ArrayList<Ids>? = null
    }

}
