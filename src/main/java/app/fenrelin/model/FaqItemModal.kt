/*
 * Gson model of an FAQ list under "list". Each entry has a title, a text and an active flag that
 * stays true unless the JSON sets it.
 */
package app.fenrelin.model

import com.google.gson.annotations.SerializedName

class FaqItemModal {
    open class FaqItem {
        @SerializedName("title")
        var title: String? = null

        @SerializedName("text")
        var text: String? = null

        @SerializedName("active")
        var active: Boolean? = true
    }

    @SerializedName("list")
    var list: ArrayList<FaqItem>? = null
}
