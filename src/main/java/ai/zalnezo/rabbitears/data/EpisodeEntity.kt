/*
 * Room row for one series episode, unique per seriesId and id pair, read back in season and
 * episode order.
 */
package ai.zalnezo.rabbitears.data

import androidx.room.Entity

@Entity(tableName = "episodes", primaryKeys = ["seriesId", "id"])
data class EpisodeEntity(
    val seriesId: String,
    val id: String,
    val season: Int,
    val episode: Int,
    val title: String,
    val ext: String?,
    val plot: String?,
)
