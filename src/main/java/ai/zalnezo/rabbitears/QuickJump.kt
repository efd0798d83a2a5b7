package ai.zalnezo.rabbitears

/** A watchable entry with its watch choice. */
data class QuickJump(
    val kicker: String,
    val title: String,
    val detail: String,
    val choice: WatchChoice,
    val urgent: Boolean,
)
