/*
 * Given an error message, this dismisses the shared progress dialog and then shows the message on
 * the player activity through MyToast.dialogSupport.
 */
package app.fenrelin

import app.fenrelin.helper.ProgressHelper
import app.fenrelin.utils.MyToast

internal class RefreshErrorHandler(private val activity: PlayerActivity) : Function1<String, Unit> {
    override fun invoke(msg: String) {
        ProgressHelper.dismissDialog()
        MyToast.dialogSupport(activity, "1212", msg)
    }
}
