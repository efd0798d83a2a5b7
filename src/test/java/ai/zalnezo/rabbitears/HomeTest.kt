package ai.zalnezo.rabbitears

import ai.zalnezo.rabbitears.data.EpisodeEntity
import ai.zalnezo.rabbitears.data.ProgressEntity
import kotlinx.coroutines.runBlocking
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

    @Test fun unfinishedEpisodeResumesInItsOwnSeries() {
        val tv = Tv().home()
        // Both series hold an episode 9001; Northbound's was left unfinished.
        runBlocking {
            tv.model.repo.dao.insertEpisodes(listOf(EpisodeEntity("701", "9001", 1, 1, "The New Keeper", "mp4", null),
                EpisodeEntity("702", "9001", 1, 1, "Mile Zero", "mkv", null)))
            tv.model.repo.dao.saveProgress(ProgressEntity("episode", "9001", "Mile Zero", null, null, 60_000, 600_000, 1))
        }
        tv.press("ENTER", "BACK", "DPAD_UP", "ENTER")             // Home shows again and reads it
        assertEquals("702", tv.playing.seriesId)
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
