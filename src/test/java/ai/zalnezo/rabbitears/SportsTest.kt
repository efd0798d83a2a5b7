package ai.zalnezo.rabbitears

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sports: following teams, their games matched to the lineup, the picker, alternates, the guide. */
@RunWith(RobolectricTestRunner::class)
class SportsTest {
    private fun Tv.following() = house.following.map { "${it.getString("league")}:${it.getString("teamId")}" }

    @Test fun followedTeamsGamesPlayWhereTheLineupCarriesThem() {
        val tv = Tv().home().press("DPAD_DOWN", "DPAD_RIGHT", "ENTER")
        assertTrue(tv.shows("Follow a team to see its games."))
        tv.press("ENTER", "ENTER", "DPAD_RIGHT", "ENTER")     // Add a team, NBA, letter N: the Knicks
        assertTrue(tv.shows("New York Knicks   Following"))
        tv.press("ENTER")                                      // OK again unfollows
        assertFalse(tv.shows("Following"))
        tv.press("ENTER", "BACK", "DPAD_DOWN", "ENTER")        // follow again; NFL
        repeat(4) { tv.press("DPAD_RIGHT") }
        tv.press("ENTER", "BACK", "BACK")                      // letter P: the Eagles; back to the board
        assertEquals(listOf("nba:nyk", "nfl:phi"), tv.following())
        // The Knicks' game is on now on ESPN HD, not ESPN News; NBC carries it too.
        assertTrue(tv.texts().contains("On now   New York Knicks at Boston Celtics"))
        assertTrue(tv.texts().contains("ESPN HD") && tv.shows("Right saves NBC for this network."))
        tv.press("DPAD_RIGHT")
        assertEquals(mapOf("espn" to "101"), tv.house.networkPrefs)
        assertTrue(tv.texts().contains("NBC"))
        // No channel is NBC Sports itself: the picker offers NBC Sports Boston, plays and remembers it.
        tv.press("DPAD_DOWN", "ENTER")
        assertTrue(tv.shows("PICK A CHANNEL"))
        tv.press("ENTER")
        assertEquals("204", tv.house.networkPrefs["nbc sports"])
        assertEquals("Philadelphia Eagles at Dallas Cowboys", tv.playing.title)
        tv.press("BACK", "DPAD_DOWN")
        assertTrue(tv.texts().contains("NBC Sports Boston"))
        // Menu on the game opens the guide at its time, tomorrow; Menu on a team unfollows it.
        tv.press("MENU")
        assertEquals(Screen.Guide, tv.model.screen)
        assertTrue(tv.model.guide!!.cursorMs > System.currentTimeMillis() + 20 * 3_600_000L)
        tv.press("BACK", "DPAD_DOWN", "DPAD_DOWN", "MENU")
        assertEquals(listOf("nfl:phi"), tv.following())
        tv.close()
    }

    @Test fun theAddTeamFlowOutlivesAServerThatIsDown() {
        val tv = Tv().home().press("DPAD_DOWN", "DPAD_RIGHT", "ENTER")
        tv.house.outage = "/api/sports/teams"
        tv.press("ENTER", "ENTER")                             // Add a team, NBA
        assertTrue(tv.shows("NBA") && !tv.shows("Boston Celtics"))
        tv.house.outage = "/api/sports/leagues"
        tv.press("BACK", "BACK", "ENTER")                      // out of the flow and in again
        assertTrue(tv.shows("ADD A TEAM") && !tv.shows("NBA"))
        tv.close()
    }
}
