package ai.zalnezo.rabbitears

/**
 * The text on the Home tiles.
 */
data class HomeLines(
    val live: String = "No channel yet",
    val movie: String = "Nothing unfinished",
    val show: String = "Nothing unfinished",
    val sports: String = "No team followed yet",
    /** Whether the sports line is about a game on now. */
    val sportsOnNow: Boolean = false,
    /** Quick jumps shown in the rail. */
    val quick: List<QuickJump> = emptyList(),
)
