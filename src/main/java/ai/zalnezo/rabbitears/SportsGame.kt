package ai.zalnezo.rabbitears

/** A game, with its watch option when one exists. */
data class SportsGame(
    val label: String,
    val whenLine: String,
    val where: String,
    val detail: String,
    val onNow: Boolean,
    val startMs: Long,
    val watch: WatchChoice?,
    val alternates: List<WatchChoice>,
    val network: String?,
    val guideSearch: String?,
    /** The full team names behind [label]. */
    val homeName: String = "",
    val awayName: String = "",
)
