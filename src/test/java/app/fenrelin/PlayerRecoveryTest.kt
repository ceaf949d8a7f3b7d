/*
 * Drives PlayerActivity's recovery paths by injecting playback errors and buffering events through
 * PlayerBase.emit, and by pointing playlists at URLs that fail or stall. Each test checks what the
 * user sees: a toast, an error dialog ending in its code, the waiting-info text, or a started
 * restart intent. It also checks the cache flags and timestamps that decide whether a recovery
 * step may run again.
 */
package app.fenrelin

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import app.fenrelin.utils.Cache
import app.fenrelin.utils.Global
import app.fenrelin.utils.MyApp
import com.ismaeldivita.chipnavigation.ChipNavigationBar
import com.jakewharton.processphoenix.ProcessPhoenix
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class PlayerRecoveryTest : PlayerBase() {
    /**
     * A restart is recognised by the started intent's component having this class name.
     */
    private val phoenix = ProcessPhoenix::class.java.name
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * A one-show "custom" playlist with two episodes whose customurl is the given url, so each
     * test controls where the first episode loads from.
     */
    private fun playlistOf(url: String) = """[{"title":"S","source":"custom","folder":"x","episodes":2,"customurl":"$url"}]"""
    /**
     * Wraps the error code in a PlaybackException and hands it to every player listener, as if
     * playback had failed.
     */
    private fun fail(code: Int) = emit { it.onPlayerError(PlaybackException("test", null, code)) }

    @Test
    fun missingEpisodeFileRefreshesThePlaylistAndRestarts() {
        online(true)
        open(json = playlistOf("https://${server.host()}/video/missing.mp4"))
        // The file answers 404. The loop polls until an intent has been started and requires it to
        // be the restart.
        waitFor { next(a)?.also { assertEquals(phoenix, it.component!!.className) } != null }
        assertEquals("Restarting…", toast())
        assertTrue(a.exoPlayer.isReleased)
        // Read with a default of true, the per-playlist bad-status flag returns false, so it was
        // written. The cached playlist is now the server's hikari.json, not the injected one.
        assertFalse(Cache.getCacheDataBoolean("ERROR_CODE_IO_BAD_HTTP_STATUS_hikari_0", true))
        assertEquals(server.text("api/v6-60/playlist/hikari.json").trim(), Cache.getPlayList()!!.trim())
    }

    @Test
    fun bufferingMessageEscalatesAndOffersAReloadTap() {
        // Port 0 picks a free port. The socket stays open for the whole block, so the player keeps
        // loading and buffering events can be stepped one at a time.
        ServerSocket(0, 1, InetAddress.getByName("localhost")).use { stall -> // accepts, never answers
            online(true)
            open(json = playlistOf("https://localhost:${stall.localPort}/EPISODE_ID/FILE_NAME"))
            waitFor { a.exoPlayer.isLoading }
            // Global.BUFFER_VIDEO_COUNTER is shared state. Resetting it makes the message sequence
            // start at step one whatever ran before.
            Global.BUFFER_VIDEO_COUNTER = 0
            val info = v<View>(R.id.textWaitingInfo)
            fun buffering(): String {
                emit { it.onPlaybackStateChanged(Player.STATE_BUFFERING) }
                return text(R.id.textWaitingInfo)
            }
            val wait = "Loading the video, please wait"
            // Over seven events, step 4 shows the slow-connection text and step 7 the reload
            // offer; every other step shows the plain wait text.
            val seen = (1..7).map { buffering() }
            assertEquals(listOf(wait, wait, wait, "Slow connection, still loading", wait, wait, "Still stuck? Tap here to reload the video"), seen)
            assertTrue(info.hasOnClickListeners())
            // The eighth event goes back to the plain text and drops the click listener, so the
            // reload tap exists only while the last message shows.
            assertEquals(wait, buffering())
            assertFalse(info.hasOnClickListeners())
            assertEquals(View.VISIBLE, v<View>(R.id.linearLayoutWaitingInfo).visibility)
            // Once offline, a buffering event hides the waiting panel and shows the check-internet
            // panel instead.
            online(false)
            buffering()
            assertEquals(listOf(View.GONE, View.VISIBLE), listOf(R.id.linearLayoutWaitingInfo, R.id.linearLayoutCheckInternetStatus).map { v<View>(it).visibility })
            // The activity is closed inside the use block, while the stalled socket is still open.
            close()
        }
    }

    @Test
    fun eachHandledPlaybackErrorKind() {
        online(true)
        open()
        // File-not-found goes straight to an error dialog with code 1600.
        fail(PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND)
        assertTrue(dialogText().endsWith(": 1600: Episode not found"))
        // Three timeouts start nothing; the restart happens only on the fourth.
        repeat(3) { fail(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) }
        assertNull(next(a))
        fail(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) // the fourth restarts
        assertEquals("Something went wrong, restarting…", toast())
        assertEquals(phoenix, next(a)!!.component!!.className)
        // Per-error flags are keyed by the error name, the playlist id and 0, as written here.
        val badHttp = "ERROR_CODE_IO_BAD_HTTP_STATUS_hikari_0"
        online(false)
        fail(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) // offline: only a toast, the fix stays available
        assertEquals("Check your internet connection", toast())
        // While offline no flag is written, so the bad-status handling can still run once the
        // connection is back.
        assertFalse(MyApp.mPrefs.contains(badHttp))
        online(true)
        Cache.setCacheDataBoolean(badHttp, false) // the fix was tried before
        // With the flag already false, the handler goes to the dialog with code 1601-1.
        fail(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
        assertTrue(dialogText().endsWith(": 1601-1: Episode not found"))
        // The same pattern for a failed connection: the internet panel is shown and the dialog
        // ends with code 1605-1.
        Cache.setCacheDataBoolean("ERROR_CODE_IO_NETWORK_CONNECTION_FAILED_hikari_0", false)
        fail(PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
        assertEquals(View.VISIBLE, v<View>(R.id.linearLayoutCheckInternetStatus).visibility)
        assertTrue(dialogText().endsWith(": 1605-1: This episode is not available - 2001"))
        val old = a.exoPlayer
        fail(PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED) // clears the cache: a new player
        assertTrue(old.isReleased)
        assertNotSame(old, a.exoPlayer)
    }

    @Test
    fun longPressClearsTheCacheAndResumesTheEpisode() {
        open()
        episodes(1).getChildAt(1).performClick()
        waitFor { a.exoPlayer.isPlaying }
        // The position is saved by the periodic tick, so playback must run past one before the
        // cache is read.
        play(5000) // a tick saves the position
        assertEquals(listOf(1, 1, 1), listOf(Cache.lastSeekSeason, Cache.lastSeekEpisode, Cache.lastSeekPosition))
        a.exoPlayer.pause()
        waitFor { !a.exoPlayer.isPlaying }
        val old = a.exoPlayer
        val at = old.currentPosition
        // A long press on play/pause clears the cache. The buffering panel appears at once and the
        // old player is released and replaced.
        v<View>(R.id.exo_play_pause).performLongClick()
        assertEquals(View.VISIBLE, v<View>(R.id.linearLayoutControlBuffer).visibility)
        assertTrue(old.isReleased)
        assertNotSame(old, a.exoPlayer)
        idle(500) // the episode is selected again on the new player, then the play button is pressed
        assertEquals("1.1", item.mediaId)
        // The new player resumes at or after the paused position.
        assertTrue(a.exoPlayer.currentPosition >= at) // not from the start
        assertTrue(a.exoPlayer.playWhenReady)
        assertTrue(a.exoPlayer.playbackState != Player.STATE_IDLE)
        waitFor { v<View>(R.id.linearLayoutControlBuffer).visibility == View.GONE } // loading ends once it plays
        assertTrue(a.exoPlayer.isPlaying)
        assertEquals(View.VISIBLE, v<View>(R.id.linearLayoutControlBottom).visibility)
    }

    @Test
    fun playlistRefreshRunsAtMostOnceAnHour() {
        open()
        val apps = v<ChipNavigationBar>(R.id.chipNavigationBar).getViewById(R.id.appsList)
        // A long press on the apps item refreshes the playlist and restarts, stamping
        // REFRESH_PLAYLIST with a positive time.
        apps.performLongClick()
        waitFor { next(a)?.also { assertEquals(phoenix, it.component!!.className) } != null }
        val stamp = Cache.getCacheDataLong("REFRESH_PLAYLIST")
        assertTrue(stamp > 0)
        // A second try within the hour is refused with a toast and leaves the stamp unchanged.
        apps.performLongClick()
        assertEquals("You can refresh once an hour", toast())
        assertEquals(stamp, Cache.getCacheDataLong("REFRESH_PLAYLIST"))
        // the continuing season's info dialog offers the same refresh, under the same limit
        fun update() {
            season(2).findViewById<View>(R.id.imgInfo).performClick()
            val d = latestDialog() as AlertDialog
            assertEquals("New episodes of this season come every week.", dialogText(d))
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        // Clearing toasts makes the next toast check come from the dialog path, not from the long
        // press above.
        ShadowToast.reset()
        update()
        assertEquals("You can refresh once an hour", toast())
        assertNull(next(a))
        // Moving the stamp two hours back from the first refresh opens the limit. The new stamp
        // must be later than one hour before the old one, which shows it was rewritten.
        Cache.setCacheDataLong("REFRESH_PLAYLIST", stamp - 2 * 60 * 60 * 1000)
        update()
        waitFor { next(a)?.also { assertEquals(phoenix, it.component!!.className) } != null }
        assertTrue(Cache.getCacheDataLong("REFRESH_PLAYLIST") > stamp - 60 * 60 * 1000)
    }
}
