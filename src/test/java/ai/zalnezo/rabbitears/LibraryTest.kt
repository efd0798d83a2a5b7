/*
 * Drives the Movies screen with remote keys through the Tv harness and checks both what it shows
 * and what reaches the house server object: pins, hides and favorites as stored JSON, search
 * results and playback. A second test checks that enrichTitle adds only what a title lacks.
 */
package ai.zalnezo.rabbitears

import ai.zalnezo.rabbitears.data.TitleEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Movies: shelves, pins and hides, search, favorites, details from /api/enrich. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @Test fun moviesPinHideSearchFavoriteAndPlay() {
        val tv = Tv().home().press("DPAD_RIGHT", "ENTER")
        assertTrue(tv.shows("1 of 4"))                          // New: added in the last fourteen days
        tv.press("DPAD_DOWN", "MENU", "ENTER")                  // Action: Pin
        assertTrue(tv.texts().contains("Pin  Action"))
        tv.press("DPAD_DOWN", "MENU", "DPAD_DOWN", "ENTER")     // Drama: Hide category
        assertFalse(tv.texts().contains("Drama"))
        // Pins and hides are stored on the house side as type:id strings, one each: movie:11 for
        // the pinned Action and movie:12 for the hidden Drama.
        assertEquals("[\"movie:11\"]", tv.house.libraryPrefs.getJSONArray("pinned").toString())
        assertEquals("[\"movie:12\"]", tv.house.libraryPrefs.getJSONArray("hidden").toString())
        tv.press("BACK", "DPAD_RIGHT", "ENTER")                 // reopened, the pin holds
        assertTrue(tv.texts().contains("Pin  Action"))
        // Up moves to search; the single letter s leaves the row empty, and st then finds Steel
        // Harbor.
        tv.press("DPAD_UP").type("s")
        assertTrue(tv.shows("Nothing in this row yet."))
        tv.type("t")
        assertTrue(tv.shows("Steel Harbor"))
        tv.press("MENU", "DPAD_DOWN", "DPAD_DOWN", "ENTER")     // Favorite title
        assertTrue(tv.texts().any { it.endsWith("·   Favorite") })
        // The favorite is checked by its content_type and content_id joined as movie:501.
        assertEquals("movie:501", tv.house.favorites.single().let { "${it.getString("content_type")}:${it.getString("content_id")}" })
        tv.press("ENTER")
        assertEquals("Steel Harbor", tv.playing.title)
        tv.close()
    }

    @Test fun enrichFillsOnlyWhatATitleLacks() {
        val tv = Tv().home().press("DPAD_RIGHT", "ENTER", "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT")
        // "Red Canyon Run [1080p]" came without plot or year.
        assertTrue(tv.shows("Two brothers race across the desert") && tv.shows("2011"))
        val pups = TitleEntity("movie", "508", "Harbor Pups", null, "13", "Family", 0, "Our own plot.", "1999", null, null)
        val filled = runBlocking { tv.model.repo.enrichTitle("movie", pups) }
        // Comparing against pups with only the poster copied in proves that every other field,
        // including the plot and year it already had, came back unchanged.
        assertEquals(pups.copy(poster = filled.poster), filled)
        // The filled poster points at the house server's base URL.
        assertTrue(filled.poster!!.startsWith(tv.house.base))
        tv.close()
    }
}
