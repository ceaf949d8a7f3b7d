package app.fenrelin

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.util.UnstableApi
import app.fenrelin.model.SeasonItemModal.SeasonItem
import app.fenrelin.model.VideoItemModal.VideoItem
import app.fenrelin.utils.Cache
import app.fenrelin.utils.MyToast
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

// Rebuilds the season and episode playlist from the cached JSON and fills in each episode's URL.

@UnstableApi
class PlayerActivity : AppCompatActivity() {

    /**
     * One entry per episode across all seasons, in season order.
     */
    private var playlist: ArrayList<VideoItem>? = null
    /**
     * One entry per season, in the same order as the cached array.
     */
    private var seasonList: ArrayList<VideoItem>? = null

    private fun loadPlaylist() {
        var TAPLIST: String? = null
        // Null, empty and unparseable cached JSON all count as "not cached"
        // and show the support dialog instead.
        val cached = Cache.getPlayList()
        if (cached != null && cached != "") {
            try {
                // The parsed array is thrown away. Parsing only checks that the cache holds a JSON
                // array; an object or any other root throws and counts as "not cached".
                JsonParser.parseString(cached).asJsonArray
                TAPLIST = cached
                Log.d("MEDIA_APP", "loading playlist from cache")
            } catch (e: Exception) {
                TAPLIST = null
            }
        } else {
            TAPLIST = null
        }
        if (TAPLIST == null) {
            MyToast.dialogSupport(this, "4444", getString(R.string.contactus_please))
            return
        }
        // The TypeToken keeps the generic element type, which the plain class literal would lose,
        // so Gson builds SeasonItem objects.
        val type = object : TypeToken<ArrayList<SeasonItem>>() {}.type
        val Playlist = Gson().fromJson<ArrayList<SeasonItem>>(TAPLIST, type)
        // Both lists are recreated on every call, so a reload replaces earlier contents instead of
        // appending.
        seasonList = ArrayList()
        playlist = ArrayList()
        // running position over all seasons, not reset per season
        var ii = 1
        for (s in 1..Playlist.size) {
            val videoItemSeason = object : VideoItem() {}
            if (Playlist[s - 1].title != null) {
                videoItemSeason.title = Playlist[s - 1].title
            } else {
                // An untitled season is named from the season string plus its 1-based position,
                // for example "<season> 3".
                videoItemSeason.title = getString(R.string.season) + ' ' + s
            }
            // Season rows use their own title as channel, while episode rows use the season
            // folder.
            videoItemSeason.channel = videoItemSeason.title
            videoItemSeason.isSeason = true
            videoItemSeason.continues = Playlist[s - 1].continues
            videoItemSeason.info = Playlist[s - 1].info
            videoItemSeason.source = Playlist[s - 1].source
            seasonList?.add(videoItemSeason)
            var e = 1
            // A non-zero index sets the first episode number, and `episodes` is the last one,
            // inclusive. For example, index 5 with episodes 8 gives episodes 5, 6, 7 and 8. If
            // index is above episodes, the season is still listed but adds no episodes.
            if (Playlist[s - 1].index != 0) {
                e = Playlist[s - 1].index
            }
            while (e <= Playlist[s - 1].episodes) {
                val videoItem = object : VideoItem() {}
                val episodeNumberInt = e
                videoItem.title = episodeNumberInt.toString()
                videoItem.channel = Playlist[s - 1].folder
                // seasonNo is 1-based, so seasonList[seasonNo - 1] is this episode's season row.
                videoItem.seasonNo = s
                videoItem.episodeNo =
                    ii - 1 // position in the whole playlist, starting at 0
                // For example, seasonNo 2 and episodeNo 13 give "2.13". Keys stay unique because
                // episodeNo never resets between seasons.
                videoItem.cacheKey =
                    videoItem.seasonNo.toString() + "." + videoItem.episodeNo.toString()
                videoItem.fullTitle =
                    seasonList!![s - 1].title + " - " + getString(R.string.ep) + " " + episodeNumberInt + " (" + ii + ")"
                videoItem.numberOfEpisodes = Playlist[s - 1].episodes
                // A null or unrecognised source reaches the final else branch, which builds the
                // url from baseurl or folder.
                if (Playlist[s - 1].source == "cat" || Playlist[s - 1].source == "cb") {
                    if (Playlist[s - 1].arr != null && Playlist[s - 1].arr!!.size > 0) {
                        var n: String? = null
                        if (Playlist[s - 1].arr != null) {
                            for (name: String? in Playlist[s - 1].arr!!) {
                                // Matches only a whole last segment: "a/b/11" ends with "/11" but
                                // not with "/1". The first matching entry wins.
                                if (name!!.endsWith("/" + episodeNumberInt)) {
                                    n = name
                                    break
                                }
                            }
                        }
                        if (n != null) {
                            val l = n.split("/").toTypedArray()
                            // Only entries with exactly three "/"-separated parts are used, and
                            // the middle part becomes the file id. Any other shape leaves the
                            // episode's url unset.
                            if (l.size == 3) {
                                // The catbox template must be non-null for "cat" and "cb" seasons
                                // that have a matching entry, because it is force-unwrapped here.
                                videoItem.url =
                                    Playlist[s - 1].catbox!!.replace("FILE_NAME", l[1] + "." + Playlist[s - 1].ex)
                            }
                        }
                    }
                } else if (Playlist[s - 1].source == "pixel") {
                    if (Playlist[s - 1].arr != null && Playlist[s - 1].arr!!.size > 0) {
                        var n: String? = null
                        if (Playlist[s - 1].arr != null) {
                            if (Playlist[s - 1].arr != null) {
                                for (name in Playlist[s - 1].arr!!) {
                                    if (name.endsWith("/" + episodeNumberInt)) {
                                        n = name
                                        break
                                    }
                                }
                            }
                        }
                        if (n != null) {
                            val l = n.split("/").toTypedArray()
                            if (l.size == 3) videoItem.url =
                                Playlist[s - 1].pixel.replace("EPISODE_ID", l[1]!!)
                        }
                    }
                } else if (Playlist[s - 1].source == "dynamic-arr") {
                    if (Playlist[s - 1].arr != null && Playlist[s - 1].arr!!.size > 0) {
                        var n: String? = null
                        if (Playlist[s - 1].arr != null) {
                            for (name: String in Playlist[s - 1].arr!!) {
                                if (name.endsWith("/" + episodeNumberInt)) {
                                    n = name
                                    break
                                }
                            }
                        }
                        if (n != null) {
                            val l = n.split("/").toTypedArray()
                            if (l.size == 3) videoItem.url =
                                Playlist[s - 1].customurl?.replace("EPISODE_ID", l[1]!!)
                        }
                    }
                } else if (Playlist[s - 1].source == "archive-arr") {
                    if (Playlist[s - 1].arr != null && Playlist[s - 1].arr!!.size > 0) {
                        var n: String? = null
                        if (Playlist[s - 1].arr != null) {
                            for (name: String? in Playlist[s - 1].arr!!) {
                                if (name!!.endsWith("/" + episodeNumberInt)) {
                                    n = name
                                    break
                                }
                            }
                        }
                        if (n != null) {
                            val l = n.split("/").toTypedArray()
                            if (l.size == 3) videoItem.url =
                                Playlist[s - 1].archiveArr
                                    ?.replace("FOLDER", Playlist[s - 1].folder!!)
                                    ?.replace("EPISODE_ID", l[1]!!)
                        }
                    }
                } else if (Playlist[s - 1].source == "dynamic") {
                    if (Playlist[s - 1].arr != null && Playlist[s - 1].arr!!.size > 0) {
                        var n: String? = null
                        if (Playlist[s - 1].arr != null) {
                            for (name: String in Playlist[s - 1].arr!!) {
                                if (name.endsWith("/" + episodeNumberInt)) {
                                    n = name
                                    break
                                }
                            }
                        }
                        if (n != null) {
                            val l = n.split("/").toTypedArray()
                            // {"1","fileName","may change"}
                            if (l.size == 3) videoItem.url =
                                Playlist[s - 1].customurl?.replace("FOLDER", Playlist[s - 1].folder!!)
                                    ?.replace("EPISODE_ID", l[1]!!)
                        }
                    }
                } else if (Playlist[s - 1].source == "oc") {
                    // This source takes its file name from the episode number itself, not from
                    // arr.
                    videoItem.url =
                        Playlist[s - 1].oc?.replace("SPACE", Playlist[s - 1].space!!)?.replace("EPISODE_ID", Playlist[s - 1].folder!!)
                            ?.replace("FILE_NAME", e.toString() + "." + Playlist[s - 1].ex)
                } else if (Playlist[s - 1].source == "custom") {
                    // Default logic, but zero‐pad single digits
                    val episodeNumber: String =
                        if (Playlist[s - 1].startWithZero) {
                            // Pads to two digits only: 7 becomes "07", while 123 stays "123".
                            if (e < 10) "0$e" else e.toString()
                        } else {
                            e.toString()
                        }
                    videoItem.url =
                        Playlist[s - 1].customurl?.replace("EPISODE_ID", Playlist[s - 1].folder!!)
                            ?.replace("FILE_NAME", episodeNumber + "." + Playlist[s - 1].ex)
                } else {
                    if (Playlist[s - 1].baseurl != null) {
                        // Fills the _NUMBER_ placeholder in baseurl, padded to two digits when
                        // startWithZero is set.
                        val n = Playlist[s - 1].baseurl?.replace("_NUMBER_", if (Playlist[s - 1].startWithZero == true && e < 10) "0" + e else e.toString())
                        // The host depends on source, and any unlisted source falls back to the
                        // default mirror. The folder and the filled baseurl are appended after the
                        // host.
                        videoItem.url = "https://" +
                                when (Playlist[s - 1].source) {
                                    "archive" -> "archive.org/download"
                                    "tapstore-1" -> "mirror-1.example/tube"
                                    "tapstore-2" -> "mirror-2.example/tube"
                                    "tapstore-3" -> "mirror-3.example/tube"
                                    "tapstore-4" -> "mirror-4.example/tube"
                                    "tapstore-5" -> "mirror-5.example/tube"
                                    "tapstore-6" -> "mirror-6.example/tube"
                                    "tapstore-7" -> "mirror-7.example/tube"
                                    "tapstore-8" -> "mirror-8.example/tube"
                                    "tapstore-9" -> "mirror-9.example/tube"
                                    else -> "mirror.example/tube"
                                } + "/" + Playlist[s - 1].folder + "/" + n
                    } else {
                        // With 100 or more episodes, startWithZero pads to three digits: 7 becomes
                        // "007", 42 becomes "042", and 120 stays "120".
                        if (Playlist[s - 1].episodes >= 100) {
                            val episodeStr: String = if (Playlist[s - 1].startWithZero == true && e < 10) {
                                "00$e"
                            } else if (Playlist[s - 1].startWithZero == true && e < 100) {
                                "0$e"
                            } else {
                                e.toString()
                            }
                            videoItem.url =
                                "https://" +
                                        when (Playlist[s - 1].source) {
                                            "archive" -> "archive.org/download"
                                            "tapstore-1" -> "mirror-1.example/tube"
                                            "tapstore-2" -> "mirror-2.example/tube"
                                            "tapstore-3" -> "mirror-3.example/tube"
                                            "tapstore-4" -> "mirror-4.example/tube"
                                            "tapstore-5" -> "mirror-5.example/tube"
                                            "tapstore-6" -> "mirror-6.example/tube"
                                            "tapstore-7" -> "mirror-7.example/tube"
                                            "tapstore-8" -> "mirror-8.example/tube"
                                            "tapstore-9" -> "mirror-9.example/tube"
                                            else -> "mirror.example/tube"
                                        } + "/" + Playlist[s - 1].folder + "/" + episodeStr + "." + Playlist[s - 1].ex
                        } else {
                            // Default logic, but zero‐pad single digits
                            val episodeNumber: String =
                                if (Playlist[s - 1].startWithZero) {
                                    if (e < 10) "0$e" else e.toString()
                                } else {
                                    e.toString()
                                }

                            videoItem.url =
                                "https://" +
                                        when (Playlist[s - 1].source) {
                                            "archive" -> "archive.org/download"
                                            "tapstore-1" -> "mirror-1.example/tube"
                                            "tapstore-2" -> "mirror-2.example/tube"
                                            "tapstore-3" -> "mirror-3.example/tube"
                                            "tapstore-4" -> "mirror-4.example/tube"
                                            "tapstore-5" -> "mirror-5.example/tube"
                                            "tapstore-6" -> "mirror-6.example/tube"
                                            "tapstore-7" -> "mirror-7.example/tube"
                                            "tapstore-8" -> "mirror-8.example/tube"
                                            "tapstore-9" -> "mirror-9.example/tube"
                                            else -> "mirror.example/tube"
                                        } + "/" + Playlist[s - 1].folder + "/" + episodeNumber + "." + Playlist[s - 1].ex
                        }
                    }
                }
                // Episodes are added even when no url could be built, so url may be null
                // downstream.
                playlist?.add(videoItem)
                e++
                ii++
            }
        }
    }

}
