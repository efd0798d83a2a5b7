/*
 * Room row for one live channel, keyed by streamId, with a favorite flag that setFavorite updates
 * in place.
 */
package ai.zalnezo.rabbitears.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "channels")
data class ChannelEntity(
    @PrimaryKey val streamId: String,
    val name: String,
    val logo: String?,
    val categoryId: String,
    val categoryName: String,
    val epgChannelId: String?,
    val favorite: Boolean,
)
