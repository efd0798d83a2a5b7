package ai.zalnezo.rabbitears

/**
 * One watch target resolved from the server. `type`/`id` are what /api/play is called with.
 */
data class WatchChoice(
    val type: String,
    val id: String,
    val title: String,
    val ext: String? = null,
    val live: Boolean = false,
    val poster: String? = null,
    val seriesId: String? = null,
    /** Resume offset in ms, 0 to start from the beginning. */
    val positionMs: Long = 0,
)
