package ai.zalnezo.rabbitears.match

/** A guide entry for one channel (title + epoch-ms start). */
data class Listing(
    val streamId: String,
    val startMs: Long,
    val title: String,
)
