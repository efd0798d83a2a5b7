package ai.zalnezo.rabbitears

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Live TV's lists and favorites, and the time guide over them. */
@RunWith(RobolectricTestRunner::class)
class LiveGuideTest {
    private fun Tv.favorites() = house.favorites.map { "${it.getString("content_type")}:${it.getString("content_id")}" }

    @Test fun liveListsCategoriesMarksFavoritesAndPlays() {
        val tv = Tv().home().press("ENTER")
        assertTrue(tv.shows("3 categories    ·    11 channels"))
        assertTrue(tv.texts().containsAll(listOf("News    ·    4", "Sports    ·    4")))
        tv.press("DPAD_DOWN", "DPAD_DOWN", "ENTER")
        // Local 5's weak XMLTV guide was filled, so what is on now is a real title.
        val local = tv.texts().first { it.startsWith("Local 5") }.substringAfter("    ·    ")
        assertTrue(local, local.startsWith("Local 5 ") || local in listOf("Five on Your Side", "Community Calendar"))
        tv.press("MENU")
        assertTrue(tv.shows("Local 5  ★"))
        assertEquals(listOf("live:102"), tv.favorites())
        tv.press("ENTER")
        assertTrue(tv.shows("LIVE"))
        assertEquals("Local 5", tv.playing.title)
        assertEquals("${tv.house.base}/stream/live/102.m3u8", tv.playing.url)
        tv.close()
    }

    @Test fun guideMovesWithChipsNowAndDrawer() {
        val tv = Tv().home().press("ENTER", "ENTER")   // Live, row 0 opens the guide
        assertEquals(1, tv.model.guide!!.categoryIndex)  // All, as nothing is a favorite yet
        assertEquals(11, tv.model.guide!!.channelIds.size)
        tv.press("DPAD_DOWN")
        repeat(3) { if (tv.model.guide!!.nowOnRuler) tv.press("DPAD_RIGHT") }
        // OK on a programme that is not on now opens its drawer; "Stay at this time" closes it.
        tv.press("ENTER")
        assertTrue(tv.shows("Watch channel") && tv.shows("Stay at this time"))
        tv.press("DPAD_RIGHT", "ENTER")
        assertNull(tv.model.guide!!.drawer)
        assertEquals(Screen.Guide, tv.model.screen)
        // Up to row 0, Up onto the Now chip, OK returns to now.
        tv.press("DPAD_UP", "DPAD_UP", "ENTER")
        assertTrue(tv.model.guide!!.nowOnRuler)
        // Up to the chips: Left is Favorites; each change drops focus into its rows, so Up again,
        // Right is All, and once more News.
        tv.press("DPAD_UP", "DPAD_LEFT")
        assertTrue(tv.shows("No favorites yet. Menu on a channel marks it."))
        tv.press("DPAD_UP", "DPAD_RIGHT", "DPAD_UP", "DPAD_RIGHT")
        assertEquals(listOf("Local 5", "NBC", "Weather Now", "World News 24"), tv.model.guideChannels.map { it.name })
        tv.press("MENU")
        assertEquals(listOf("live:102"), tv.favorites())
        tv.press("BACK")
        assertTrue(tv.shows("LIVE TV"))
        assertFalse(tv.shows("Watch channel"))
        tv.close()
    }
}
