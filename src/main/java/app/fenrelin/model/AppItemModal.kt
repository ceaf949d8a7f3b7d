/*
 * Gson model of a JSON object whose "list" key holds app entries. Each entry carries ids, boolean
 * flags, tags and titles in two languages. Its title getter falls back to one of the two titles,
 * chosen by Cache.lang.
 */
package app.fenrelin.model

import androidx.media3.common.util.UnstableApi

import app.fenrelin.utils.Cache

import com.google.gson.annotations.SerializedName

@UnstableApi
class AppItemModal {
    class AppItem {
        @SerializedName("appId")
        var appId: String? = null

        @SerializedName("source")
        var source: String? = null

        @SerializedName("type")
        var type: String? = null

        /**
         * The false defaults on this and the other nullable flags hold only when the key is
         * absent. An explicit JSON null sets the field to null, so readers must handle null.
         */
        @SerializedName("active")
        var active: Boolean? = false

        @SerializedName("continues")
        var continues: Boolean? = false

        @SerializedName("isNew")
        var isNew: Boolean? = false

        @SerializedName("isDubbed")
        var isDubbed: Boolean? = false

        @SerializedName("blocked")
        var blocked: Boolean? = false

        @SerializedName("haveEnglish")
        var haveEnglish: Boolean? = false

        @SerializedName("tags")
        var tags: String? = null

        /**
         * The title getter returns title_ar for any Cache.lang other than "en", including null.
         * For example, "ar" or an unset language both give the Arabic title.
         */
        @SerializedName("title_ar")
        var title_ar: String? = null

        @SerializedName("title_en")
        var title_en: String? = null

        /**
         * Until a title is set, for example by a "title" key in the JSON, it reads title_en or
         * title_ar by Cache.lang, after Gson has set them.
         */
        @SerializedName("title")
        var title: String? = null
            get() = field ?: if (Cache.lang == "en") title_en else title_ar

        @SerializedName("infoInApp")
        var infoInApp: String? = null
    }

    /**
     * Stays null when the JSON has no "list" key, so callers must check it before iterating.
     */
    @SerializedName("list")
    var list: ArrayList<AppItem>? = null
}
