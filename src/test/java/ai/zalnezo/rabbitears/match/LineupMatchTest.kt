/*
 * Tests matchGame and channelMatchesNetwork, which find lineup channels carrying a Bills–Jets game
 * at 20 h. A hit comes from a saved network preference, a channel name matching one of the game's
 * networks, or a guide listing naming both teams near the start. The expected scores show how
 * these sources add up and order the results.
 */
package ai.zalnezo.rabbitears.match

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LineupMatchTest {
    private val h = 3_600_000L
    private fun game(networks: List<String> = emptyList()) =
        GameRef("Buffalo Bills", "New York Jets", "NFL", 20 * h, networks)
    private fun ch(id: String, name: String, cat: String = "", fav: Boolean = false) = ListedChannel(id, name, cat, fav)

    @Test fun moreSpecificNetworkRefused() {
        assertFalse(channelMatchesNetwork("ESPN", "ESPN News HD"))
        assertTrue(channelMatchesNetwork("ESPN", "ESPN HD"))
    }

    @Test fun wholeTokensOnly() {
        assertFalse(channelMatchesNetwork("Fox", "Foxtrot"))
        assertTrue(channelMatchesNetwork("Fox", "US: FOX 5 HD"))
    }

    @Test fun preferredStreamBeatsNetworkMatch() {
        val hits = matchGame(game(listOf("ESPN HD")), listOf(ch("s1", "ESPN"), ch("s2", "Sports 9")),
            emptyList(), mapOf("espn" to "s2"))
        // The preferred stream s2 comes first even though its name matches no network.
        assertEquals(listOf("s2", "s1"), hits.map { it.streamId })
    }

    @Test fun guideOnlyNeedsBothTeamsWithinTwoHours() {
        val local = listOf(ch("s3", "Local 7"))
        fun hits(title: String, at: Long = 21 * h) = matchGame(game(), local, listOf(Listing("s3", at, title)))
        // A guide title naming both teams an hour after the start scores 30, with guide as the
        // source.
        assertEquals(listOf(GameHit("s3", "Local 7", "guide", 30)), hits("Bills at Jets"))
        assertTrue(hits("NFL: Bills Postgame").isEmpty())
        // Just over two hours after the start is too far to count.
        assertTrue(hits("Bills at Jets", 22 * h + 1).isEmpty())
    }

    @Test fun titleAddsToNetworkHit() {
        val hits = matchGame(game(listOf("ESPN")), listOf(ch("s1", "ESPN", "Sports")),
            listOf(Listing("s1", 20 * h, "Jets vs Bills")))
        // The matching title adds 30 to the network hit, which keeps the network as its source.
        assertEquals(listOf(GameHit("s1", "ESPN", "ESPN", 40 + 4 + 30)), hits)
    }

    @Test fun cappedAtFourBestFirst() {
        val channels = listOf(
            ch("a", "ESPN"), ch("b", "ESPN HD"), ch("c", "ESPN", "Sports"),
            ch("d", "ESPN", fav = true), ch("e", "ESPN HD", "Sports", true), ch("f", "ESPN", "Sports", true),
        )
        // Favorites rank above the Sports category, which ranks above plain name matches. Only
        // four of the six come back.
        assertEquals(listOf("e", "f", "d", "c"), matchGame(game(listOf("ESPN")), channels, emptyList()).map { it.streamId })
    }
}
