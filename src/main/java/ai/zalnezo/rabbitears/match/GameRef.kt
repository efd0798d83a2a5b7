package ai.zalnezo.rabbitears.match

/** The slice of a game the matcher needs. */
data class GameRef(
    val home: String,
    val away: String,
    /** League name, used as a title hint when only one team is named. */
    val leagueWord: String,
    val startMs: Long,
    /** Broadcaster hints. */
    val networks: List<String>,
)
