package ai.zalnezo.rabbitears

/** One sports read: games plus followed teams and an optional note. */
data class SportsBoard(
    val games: List<SportsGame>,
    val teams: List<FollowedTeam>,
    val note: String?,
)
