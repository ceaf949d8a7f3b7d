/*
 * Reacts to update info from Play Core. When an update is available and the immediate type is
 * allowed, it starts the immediate update flow on the player activity.
 * Global.UPDATE_APP_REQUEST_CODE lets that activity pick out the result among its own activity
 * results.
 */
package app.fenrelin

import app.fenrelin.utils.Global
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

internal class AppUpdateHandler(private val appUpdateManager: AppUpdateManager, private val activity: PlayerActivity) : (AppUpdateInfo) -> Unit {
    override fun invoke(appUpdateInfo: AppUpdateInfo) {
        try {
            // Both checks must pass, so a missing update or one that allows only a flexible update
            // leaves the app as it is.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    activity,
                    Global.UPDATE_APP_REQUEST_CODE
                )
            }
        } catch (e: Exception) {
        }
    }
}
