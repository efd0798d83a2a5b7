package ai.zalnezo.rabbitears

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home: its tiles, and the lines and quick jump that unfinished watching leaves there. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Test fun unfinishedMovieShowsOnHomeAndItsJumpResumes() {
        val tv = Tv().home()
        tv.press("DPAD_RIGHT", "ENTER", "DPAD_RIGHT", "ENTER")   // Movies, the first new title plays
        val title = tv.playing.title
        tv.pass(1).press("DPAD_RIGHT", "BACK")                     // ten seconds on; Back saves
        val position = tv.house.progress.getValue("movie:505").getLong("positionMs")
        assertTrue(position >= 10_000)
        tv.press("BACK")
        assertTrue(tv.texts().contains("$title    ·    99 min left"))
        // Focus opens on the first tile; Up enters the rail, whose jump resumes the movie there.
        tv.press("DPAD_UP", "ENTER")
        assertEquals(title, tv.playing.title)
        assertEquals(position, tv.playing.positionMs)
        tv.close()
    }

    @Test fun tilesOpenTheirScreens() {
        val tv = Tv().home()
        val tiles = listOf(listOf("ENTER") to "LIVE TV", listOf("DPAD_RIGHT", "ENTER") to "MOVIES",
            listOf("DPAD_DOWN", "ENTER") to "TV SHOWS", listOf("DPAD_DOWN", "DPAD_RIGHT", "ENTER") to "SPORTS")
        for ((keys, label) in tiles) {
            tv.press(*keys.toTypedArray())
            assertTrue(label, tv.shows(label))
            tv.press("BACK")
            assertTrue(tv.shows("RABBIT EARS"))
        }
        tv.close()
    }
}
