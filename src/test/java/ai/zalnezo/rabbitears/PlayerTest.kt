/*
 * Plays live channels, a movie and an episode through the Tv harness and checks the player's keys,
 * its retry of a failed live stream, its menu and the countdown to the next episode. tv.pass lets
 * a number of seconds go by, so ends, countdowns and seeks can be reached.
 */
package ai.zalnezo.rabbitears

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The player: live keys, the transport-stream retry, VOD keys and menu, the next episode. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @Test fun liveUpWrapsAndDownDrawsTheGuideOverVideo() {
        val tv = Tv().home().press("ENTER")
        repeat(4) { tv.press("DPAD_DOWN") }
        tv.press("ENTER", "ENTER")                 // Movies category: Action Max, first of the lineup
        assertEquals("Action Max", tv.playing.title)
        tv.press("DPAD_UP")                        // the previous channel wraps to the last
        assertEquals("World News 24", tv.playing.title)
        tv.press("DPAD_DOWN")
        // Down on live video opens the guide over it; the first Back closes only the guide, and
        // the second leaves the player.
        assertTrue(tv.model.guideOverVideo && tv.shows("Favorites"))
        tv.press("BACK")
        assertFalse(tv.model.guideOverVideo)
        assertTrue(tv.shows("Up changes channel."))
        tv.press("BACK")
        assertTrue(tv.shows("LIVE TV"))
        tv.close()
    }

    @Test fun failedLiveStreamIsAskedOnceAsTransportStreamThenShowsItsError() {
        val tv = Tv().home().press("ENTER", "DPAD_DOWN", "DPAD_DOWN", "ENTER", "ENTER").pass(20)
        // Exactly two play requests: the first open and one retry, with no third after the retry
        // fails.
        assertEquals(2, tv.house.requests.count { it == "POST /api/play" })
        // The retry asked for channel 102 as .ts instead of .m3u8.
        assertEquals("${tv.house.base}/stream/live/102.ts", tv.playing.url)
        assertTrue(tv.shows("The stream did not open"))
        tv.close()
    }

    @Test fun movieSeeksPausesAndOpensItsMenu() {
        val tv = Tv().home().press("DPAD_RIGHT", "ENTER", "DPAD_RIGHT", "ENTER").pass(1)
        tv.press("DPAD_RIGHT", "DPAD_DOWN").pass(1) // ten seconds on, then thirty
        val clock = tv.texts().first { it.endsWith("1:40:00") }
        // The text before the first colon must be 0 and the next two digits at least 40, the 10 +
        // 30 seconds the two keys moved.
        assertTrue(clock, clock.substringBefore(':').toInt() == 0 && clock.substring(2, 4).toInt() >= 40)
        tv.press("ENTER").pass(1)
        assertTrue(tv.shows("PAUSED"))
        tv.press("MENU")
        assertTrue(tv.texts().containsAll(listOf("Audio", "Subtitles", "Fill", "Close")))
        tv.press("ENTER")
        assertTrue(tv.shows("One audio track"))
        // Back closes the audio list, and Down twice on the reopened menu reaches Fill, which then
        // reads Fit.
        tv.press("BACK", "MENU", "DPAD_DOWN", "DPAD_DOWN", "ENTER")
        assertTrue(tv.texts().contains("Fit"))
        tv.close()
    }

    @Test fun episodeEndCountsDownToTheNextAndBackCancels() {
        val tv = Tv().home().press("DPAD_DOWN", "ENTER", "DPAD_RIGHT", "ENTER")   // TV Shows, the series
        assertTrue(tv.texts().contains("S1 E2   Fog Bell"))
        tv.press("ENTER")
        assertEquals("The New Keeper", tv.playing.title)
        // Six seconds are enough for the first episode to end and the countdown to show; eleven
        // more let it run out.
        tv.pass(6)
        assertTrue(tv.shows("Next episode in"))
        tv.pass(11)
        assertEquals("Fog Bell", tv.playing.title)
        // Fog Bell plays in the same series, 701.
        assertEquals("701", tv.playing.seriesId)
        // Back during the second countdown cancels it, so eleven seconds later Fog Bell is still
        // playing.
        tv.pass(6).press("BACK")
        assertFalse(tv.shows("Next episode in"))
        tv.pass(11)
        assertEquals("Fog Bell", tv.playing.title)
        tv.close()
    }
}
