/*
 * Checks Cache through its public calls. Favorites are kept both as a comma-separated id string
 * and as MyApp's favorites list, and ids differing only by a language suffix count as the same
 * app. Seek position and done marks are kept apart for each playlistId, and two counters return
 * their value before counting.
 */
package app.fenrelin

import app.fenrelin.model.AppItemModal
import app.fenrelin.utils.Cache
import app.fenrelin.utils.MyApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CacheTest : AppTest() {
    private fun item(id: String) = AppItemModal.AppItem().apply { appId = id }
    private fun favIds() = MyApp.APP_LIST_FAVORITE.map { it.appId }

    @Test
    fun favoritesPrependMatchLanguageIdsAndRemoveById() {
        MyApp.APP_LIST_FAVORITE.clear()
        Cache.addAppToFavoriteList(item("hikari"))
        Cache.addAppToFavoriteList(item("kaze"))
        // Adding puts the id at the front of the string.
        assertEquals("kaze,hikari", Cache.getFavorite())
        Cache.addAppToFavoriteList(item("hikari_en"))
        Cache.addAppToFavoriteList(item("kaze"))
        // Re-adding kaze, or adding hikari_en, changes nothing.
        assertEquals("kaze,hikari", Cache.getFavorite())
        assertEquals(listOf("hikari", "kaze"), favIds())
        // an equal item from a reloaded apps list, not the stored instance
        Cache.removeAppToFavoriteList(item("hikari"))
        assertEquals("kaze", Cache.getFavorite())
        assertEquals(listOf("kaze"), favIds())
        // Removing an id that is not stored leaves the string as it was.
        Cache.removeAppToFavoriteList(item("bolt_city"))
        assertEquals("kaze", Cache.getFavorite())
    }

    @Test
    fun seekAndDoneAreKeptPerPlaylist() {
        Cache.playlistId = "hikari"
        assertEquals(-1, Cache.lastSeekPosition)
        // Season 2, episode 4, position 3 and 90 000 ms, as the reads below show.
        Cache.setLastSeek2(2, 4, 3, 90_000L)
        Cache.setIsDone(3)
        Cache.playlistId = "north_road"
        // Another playlist reads defaults: position -1, season and episode 0.
        assertEquals(listOf(-1, 0, 0), listOf(Cache.lastSeekPosition, Cache.lastSeekSeason, Cache.lastSeekEpisode))
        assertEquals(0L, Cache.lastSeekTime)
        assertFalse(Cache.getIsDone(3))
        Cache.playlistId = "hikari"
        assertEquals(listOf(3, 2, 4), listOf(Cache.lastSeekPosition, Cache.lastSeekSeason, Cache.lastSeekEpisode))
        assertEquals(90_000L, Cache.lastSeekTime)
        assertTrue(Cache.getIsDone(3))
        assertFalse(Cache.getIsDone(2))
        Cache.setIsDone(3, false)
        assertFalse(Cache.getIsDone(3))
    }

    @Test
    fun countersReturnTheCountBeforeIncrementing() {
        for (count in listOf(Cache.Companion::getFirstOpen, Cache.Companion::clickApp)) {
            // true counts and false only reads, so two counting calls give 0 and 1, then reads of
            // 2.
            assertEquals(listOf(0, 1, 2, 2), listOf(count(true), count(true), count(false), count(false)))
        }
        // The counters live under these cache keys.
        assertEquals(2, Cache.getCacheDataInt("first_open_2", 0))
        assertEquals(2, Cache.getCacheDataInt("clickApp", 0))
    }
}
