/*
 * Holds state read once at construction: the tube type comes from the cached playlist "type"
 * parameter, with a string resource as the default, and the selected playlist comes from the
 * cached playlist id.
 */
package app.fenrelin.helper

import android.content.Context
import app.fenrelin.R
import app.fenrelin.utils.Cache

class AppContainer(private val context: Context) {

    var tubeType: String?
    var selectedPlaylist: String?
    var lastPositionSelectedInTabs = -1
    init {
        val tubeTypeDefault = context.getString(R.string.tube_type)
        tubeType = Cache.getPlaylistParam("type", tubeTypeDefault)
        selectedPlaylist = if (Cache.playlistId != "") Cache.playlistId else ""
    }
}
