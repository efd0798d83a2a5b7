package ai.zalnezo.rabbitears.match

/** A live channel as the matcher sees it. */
data class ListedChannel(
    val streamId: String,
    val name: String,
    val categoryName: String,
    val favorite: Boolean = false,
)
