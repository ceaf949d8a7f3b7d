/*
 * Keeps app state in MyApp's shared preferences: the chosen playlist and language, favourite app
 * ids, per-playlist playback progress, cached strings and two counters. Progress keys and
 * getPlayList are prefixed with the current playlistId, so that id must be set before they are
 * used. Favourites live both in the in-memory APP_LIST_FAVORITE list and as the comma-separated
 * "favorite_list" string, and add and remove keep the two in step. Getters use !! and so throw
 * when mPrefs is null, while setters silently skip the write.
 */
package app.fenrelin.utils

import app.fenrelin.model.AppItemModal
import app.fenrelin.utils.MyApp.Companion.APP_LIST_FAVORITE
import app.fenrelin.utils.MyApp.Companion.mPrefs

abstract class Cache {
    companion object {
        /**
         * Changing this switches which playlist's done flags, seek state and cached playlist are
         * read and written.
         */
        var playlistId: String
            get() {
                return mPrefs?.getString("selected_playlist_id", "")!!
            }
            set(value) {
                mPrefs?.edit()?.putString("selected_playlist_id", value)?.apply()
            }

        var lang: String
            get() {
                return mPrefs?.getString("selected_lang", "")!!
            }
            set(value) {
                mPrefs?.edit()?.putString("selected_lang", value)?.apply()
            }

        fun setPlaylistParam(param: String, value: String) {
            mPrefs?.edit()?.putString("selected_playlist_$param", value)?.apply()
        }

        fun getPlaylistParam(param: String, def: String = ""): String {
            return mPrefs?.getString("selected_playlist_$param", def)!!
        }

        fun getFavorite(): String {
            return mPrefs?.getString("favorite_list", "")!!
        }

        fun resetFavorite() {
            mPrefs?.edit()?.putString("favorite_list", "")?.apply()
        }

        fun addAppToFavoriteList(app: AppItemModal.AppItem) {
            // Counts as a duplicate when the ids match exactly or the incoming id is a stored id
            // plus "_ar" or "_en". With "x" stored, adding "x_en" is ignored, but a stored "x_en"
            // does not block adding "x".
            if (
                APP_LIST_FAVORITE.find {
                    (it.appId == app.appId
                            || it.appId + "_ar" == app.appId
                            || it.appId + "_en" == app.appId)
                } != null
            ) return

            val fl: String = getFavorite()
            // The new id is prepended, so adding "a" to "b,c" stores "a,b,c".
            if (fl == "") mPrefs?.edit()?.putString("favorite_list", app.appId)?.apply()
            else
                mPrefs?.edit()
                    ?.putString("favorite_list", app.appId + "," + fl)
                    ?.apply()

            APP_LIST_FAVORITE.add(app)
        }

        fun removeAppToFavoriteList(app: AppItemModal.AppItem) {
            // Uses the same suffix match as the add, so removing "x_en" removes a stored "x".
            val exist = APP_LIST_FAVORITE.find {
                (it.appId == app.appId
                        || it.appId + "_ar" == app.appId
                        || it.appId + "_en" == app.appId)
            }
            exist?.let {
                // The string is rebuilt from the in-memory list, minus the match and in the list's
                // order. When the stored string is empty, prefs are left alone but the entry is
                // still dropped from memory.
                if (getFavorite() != "") {
                    mPrefs?.edit()
                        ?.putString(
                            "favorite_list",
                            APP_LIST_FAVORITE.filter { fav -> fav != it }.map { fav -> fav.appId }.joinToString(",")
                        )
                        ?.apply()
                }
                APP_LIST_FAVORITE.remove(it)
            }
        }

        fun setIsDone(index: Int, loop: Boolean = true) {
            // With playlistId "p1" and index 3, this writes "p1:v_isdone_3".
            mPrefs?.edit()?.putBoolean(playlistId + ":v_isdone_${index}", loop)?.apply()
        }

        fun getIsDone(index: Int): Boolean {
            return mPrefs?.getBoolean(playlistId + ":v_isdone_${index}", false)!!
        }

        fun setLastSeek2(
            season: Int, episode: Int, position: Int, time: Long
        ) {
            // Each field is written by its own apply. The readers below default to -1 for position
            // and 0 for season, episode and time when nothing was saved.
            mPrefs?.edit()?.putLong(playlistId + ":v_seek_time", time)?.apply()
            mPrefs?.edit()?.putInt(playlistId + ":v_seek_position", position)?.apply()
            mPrefs?.edit()?.putInt(playlistId + ":v_seek_season", season)?.apply()
            mPrefs?.edit()?.putInt(playlistId + ":v_seek_episode", episode)?.apply()
        }

        val lastSeekPosition: Int
            get() {
                return mPrefs?.getInt(playlistId + ":v_seek_position", -1)!!
            }
        val lastSeekSeason: Int
            get() {
                return mPrefs?.getInt(playlistId + ":v_seek_season", 0)!!
            }
        val lastSeekEpisode: Int
            get() {
                return mPrefs?.getInt(playlistId + ":v_seek_episode", 0)!!
            }
        val lastSeekTime: Long
            get() {
                return mPrefs?.getLong(playlistId + ":v_seek_time", 0)!!
            }

        fun setCacheDataLong(key: String, value: Long) {
            mPrefs?.edit()?.putLong(key, value)?.apply()
        }

        fun setCacheDataInt(key: String, value: Int) {
            mPrefs?.edit()?.putInt(key, value)?.apply()
        }

        fun setCacheDataBoolean(key: String, value: Boolean) {
            mPrefs?.edit()?.putBoolean(key, value)?.apply()
        }

        fun setAppsList(value: String) {
            mPrefs?.edit()?.putString("apps_list", value)?.apply()
        }

        fun setGlobalParams(value: String) {
            mPrefs?.edit()?.putString("global_params", value)?.apply()
        }

        fun setFaqList(value: String) {
            mPrefs?.edit()?.putString("faq_list", value)?.apply()
        }

        fun getAppsList(): String? {
            return mPrefs?.getString("apps_list", null)
        }

        fun getGlobalParams(): String? {
            return mPrefs?.getString("global_params", null)
        }

        fun getFaqList(): String? {
            return mPrefs?.getString("faq_list", null)
        }

        fun getPlayList(): String? {
            // This reads under the current playlistId, while setPlayList writes under the appId it
            // is given. The two meet only when those ids are equal.
            return mPrefs?.getString(playlistId + ":playlist", null)
        }

        fun setPlayList(appId: String, value: String) {
            mPrefs?.edit()?.putString("$appId:playlist", value)?.apply()
        }

        fun getCacheDataLong(key: String): Long {
            return mPrefs?.getLong(key, 0)!!
        }

        fun getCacheDataInt(key: String, def: Int): Int {
            return mPrefs?.getInt(key, def)!!
        }

        fun getCacheDataBoolean(key: String, def: Boolean): Boolean {
            return mPrefs?.getBoolean(key, def)!!
        }

        fun getFirstOpen(inc: Boolean = false): Int {
            // Returns the value before any increment. The first call with inc returns 0 and stores
            // 1; without inc, the same value is written back.
            var i = mPrefs?.getInt("first_open_2", 0)!!
            mPrefs?.edit()?.putInt("first_open_2", if (inc) i + 1 else i)?.apply()
            return i
        }

        fun clickApp(inc: Boolean = false): Int {
            // Uses the same read-then-optionally-increment pattern as getFirstOpen, under the key
            // "clickApp".
            var i = mPrefs?.getInt("clickApp", 0)!!
            mPrefs?.edit()?.putInt("clickApp", if (inc) i + 1 else i)?.apply()
            return i
        }

    }
}
