/*
 * Saved playback position per kind and id. saveProgress replaces the row, and continueWatching
 * reads the most recently updated rows first.
 */
package ai.zalnezo.rabbitears.data

import androidx.room.Entity

@Entity(tableName = "progress", primaryKeys = ["kind", "id"])
data class ProgressEntity(
    val kind: String,
    val id: String,
    val title: String,
    val subtitle: String?,
    val poster: String?,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
)
