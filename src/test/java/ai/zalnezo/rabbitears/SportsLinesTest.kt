/*
 * Unit tests for two sports helpers: teamList, which builds FollowedTeam values from a JSON array,
 * and whenLabel, which labels a game time against now. The time cases build local timestamps with
 * at, so the expected strings come from the same clock formatter the label uses.
 */
package ai.zalnezo.rabbitears

import ai.zalnezo.rabbitears.ui.clock
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

class SportsLinesTest {
    @Test fun teamListNeedsIdAndName() {
        val json = JSONArray(
            """[{"team_id":"1","name":"Bills","league":"NFL","abbreviation":"BUF"},
               {"teamId":"2","name":"Jets"},{"name":"No id"},{"team_id":"3"},"not an object"]"""
        )
        // Entries without an id or a name, and the plain string, are dropped. Both team_id and
        // teamId are read as the id, and a missing league or abbreviation becomes an empty string.
        assertEquals(listOf(FollowedTeam("NFL", "1", "Bills", "BUF"), FollowedTeam("", "2", "Jets", "")), teamList(json))
        // A null array gives an empty list rather than an exception.
        assertEquals(emptyList<FollowedTeam>(), teamList(null))
    }

    // Local times in the default zone, mid-January, away from DST changes.
    private fun at(day: Int, hour: Int) = Calendar.getInstance().apply {
        // clear() zeroes the seconds and milliseconds that getInstance carries, so equal day and
        // hour always give equal millis.
        clear(); set(2025, Calendar.JANUARY, day, hour, 30)
    }.timeInMillis

    @Test fun whenLabelNamesTheDay() {
        val now = at(15, 12)
        // The same day as now reads Tonight and the next day Tomorrow. Three days on, the label
        // falls back to the medium date. Two spaces separate the label from the clock.
        assertEquals("Tonight  ${clock(at(15, 20))}", whenLabel(at(15, 20), now))
        assertEquals("Tomorrow  ${clock(at(16, 20))}", whenLabel(at(16, 20), now))
        val date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(at(18, 20)))
        assertEquals("$date  ${clock(at(18, 20))}", whenLabel(at(18, 20), now))
    }
}
