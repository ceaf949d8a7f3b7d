/*
 * Takes an advertising ID and, only when it is non-null, sets it as the OneSignal external user ID
 * and the Firebase Analytics user ID. It also tags the user with app version, tube type and
 * playlist.
 */
package app.fenrelin

import android.util.Log
import app.fenrelin.utils.MyApp
import app.fenrelin.utils.Utils
import com.onesignal.OneSignal

internal object AdIdCallback : (String?) -> Unit {
    override fun invoke(adId: String?) {
        try {
            Log.d("TAP_STORE", "AD_ID: $adId")
            if (adId != null) {
                OneSignal.setExternalUserId(adId)
                OneSignal.sendTag("app_version", Utils.getVersionCode())
                OneSignal.sendTag("tube_type", MyApp.appContainer?.tubeType)
                OneSignal.sendTag("playlist", MyApp.appContainer?.selectedPlaylist)
                MyApp.firebaseAnalytics?.setUserId(adId)
            }
        } catch (e: Exception) {
        }
    }
}
