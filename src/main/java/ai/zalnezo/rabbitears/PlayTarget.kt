/*
 * Immutable value holding a URL, user agent and item details, compared by value; seriesId defaults
 * to null and positionMs to zero.
 */
package ai.zalnezo.rabbitears

data class PlayTarget(
    val url: String,
    val userAgent: String,
    val title: String,
    val type: String,
    val id: String,
    val live: Boolean,
    val poster: String?,
    val seriesId: String? = null,
    val positionMs: Long = 0,
)
