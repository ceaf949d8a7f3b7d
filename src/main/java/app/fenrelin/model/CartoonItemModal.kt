/*
 * Gson holder for one cartoon entry: a url, an ep number and a startWithZero flag. Absent keys
 * keep 0 and false.
 */
package app.fenrelin.model

import com.google.gson.annotations.SerializedName

class CartoonItemModal {
    open class CartoonItem {
        @SerializedName("url")
        var url: String? = null

        @SerializedName("ep")
        var ep: Int = 0

        @SerializedName("startWithZero")
        var startWithZero: Boolean = false
    }
}
