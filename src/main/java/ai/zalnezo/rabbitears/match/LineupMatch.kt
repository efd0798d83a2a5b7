package ai.zalnezo.rabbitears.match

import kotlin.math.abs

/**
 * Pure logic for "what to watch" — matching a game's broadcaster to provider
 * channels and scoring candidate streams against guide titles. No android types,
 * no I/O.
 */

fun normalizeName(value: String): String =
    value.lowercase()
        .replace("&", " and ")
        .replace(Regex("[^a-z0-9]+"), " ")
        .replace(Regex("\\b(hd|fhd|sd|uhd|4k)\\b"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()

/** Whole-token phrase match on normalized (space-separated) strings. */
fun containsPhrase(haystack: String, phrase: String): Boolean {
    if (phrase.isBlank()) return false
    // Spaces or string ends must surround the phrase, so "fox" does not match inside "foxtrot".
    // This relies on normalized input with single spaces.
    return Regex("(^| )${Regex.escape(phrase)}( |$)").containsMatchIn(haystack)
}

/**
 * True when [channelName] is plausibly the same network as [network].
 * Whole-token match, but refuses when the channel names a *different* more
 * specific network (so "espn" does not match "ESPN News" or "ESPN Deportes").
 */
fun channelMatchesNetwork(network: String, channelName: String): Boolean {
    val net = normalizeName(network)
    val ch = normalizeName(channelName)
    if (!containsPhrase(ch, net)) return false
    for (other in longerFirst) {
        // A longer listed network that contains net and is also named by the channel means the
        // channel is that more specific network. For "espn" and channel "ESPN News HD", the other
        // is "espn news", so this returns false. The length check stops net from rejecting itself.
        if (other.length > net.length && containsPhrase(other, net) && containsPhrase(ch, other)) {
            return false
        }
    }
    return true
}

/**
 * Longer/more-specific networks the shorter names must not shadow.
 */
private val longerFirst: List<String> = listOf(
    "espn news", "espn deportes",
    "espn u", "espn 2", "espn2",
    "nbc sports bay area", "nbc sports boston", "nbc sports",
    "nfl network", "nba tv", "mlb network", "cbs sports network",
    "fox sports 1", "fox sports 2", "fs1", "fs2",
    "sec network", "acc network", "big ten network", "nhl network",
    "tnt", "tbs", "tru tv", "abc", "cbs", "nbc", "fox", "espn",
)

fun matchGame(
    game: GameRef,
    channels: List<ListedChannel>,
    listings: List<Listing>,
    preferredStreamByNetwork: Map<String, String> = emptyMap(),
): List<GameHit> {
    val best = LinkedHashMap<String, GameHit>()
    fun offer(ch: ListedChannel, via: String, score: Int) {
        val cur = best[ch.streamId]
        // The strict greater-than keeps the first offer on a tie.
        if (cur == null || score > cur.score) {
            best[ch.streamId] = GameHit(ch.streamId, ch.name, via, score)
        }
    }

    // Broadcaster lineup: network match (+paired preference) with a guide-title bonus.
    for (network in game.networks) {
        // Preference keys must be normalized network names.
        val preferred = preferredStreamByNetwork[normalizeName(network)]
        for (ch in channels) {
            val onNetwork = channelMatchesNetwork(network, ch.name)
            val preferredHit = ch.streamId == preferred
            if (!onNetwork && !preferredHit) continue
            var score = 0
            // For example, a network match on a favorite sports channel whose guide names both
            // teams scores 40 + 8 + 4 + 30 = 82.
            if (onNetwork) score += 40
            if (preferredHit) score += 100
            score += rankBoost(ch)
            val tScore = titleScore(listings, ch.streamId, game)
            if (tScore > 0) score += tScore
            if (score > 0) offer(ch, network, score)
        }
    }

    // Guide-only: a nearby listing that names both teams.
    for (ch in channels) {
        val tScore = titleScore(listings, ch.streamId, game)
        // 30 is only reached when both teams are named, so a single-team or league-only title
        // never adds a guide-only hit.
        if (tScore >= 30) offer(ch, via = "guide", score = tScore + rankBoost(ch))
    }

    // The sort is stable, so tied hits keep the order they were first offered in.
    return best.values.sortedByDescending { it.score }.take(4)
}

private fun rankBoost(ch: ListedChannel): Int {
    var s = 0
    if (ch.favorite) s += 8
    if (ch.categoryName.contains("sport", ignoreCase = true)) s += 4
    if (ch.name.contains("hd", ignoreCase = true)) s += 1
    return s
}

private fun titleScore(listings: List<Listing>, streamId: String, game: GameRef): Int {
    // The window is 2 h = 7,200,000 ms either side, and the closest listing wins.
    val listing = listings
        .filter { it.streamId == streamId && abs(it.startMs - game.startMs) <= 2 * 60 * 60 * 1000L }
        .minByOrNull { abs(it.startMs - game.startMs) } ?: return 0
    val t = normalizeName(listing.title)
    val homeIn = teamInTitle(t, game.home)
    val awayIn = teamInTitle(t, game.away)
    val leagueIn = containsPhrase(t, normalizeName(game.leagueWord))
    return when {
        homeIn && awayIn -> 30
        (homeIn || awayIn) && leagueIn -> 15
        else -> 0
    }
}

/**
 * Phrase match of a team by its last token, or by the whole name when that
 * token is a generic club word or shorter than 4 chars. So "LA Galaxy" →
 * "galaxy", "FC Dallas" → "dallas", "Leeds United" → "leeds united".
 */
private fun teamInTitle(title: String, team: String): Boolean {
    val tokens = normalizeName(team).split(" ").filter { it.isNotBlank() }
    if (tokens.isEmpty()) return false
    val generic = setOf("fc", "afc", "united", "city", "town", "athletic", "club", "real")
    val significant = tokens.last()
    val phrase = if (significant in generic || significant.length < 4) tokens.joinToString(" ") else significant
    return containsPhrase(title, phrase)
}
