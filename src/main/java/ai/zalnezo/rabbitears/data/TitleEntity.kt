/*
 * A Room row for a stored title, keyed by kind and id together, so the same id can exist under
 * different kinds. The ext field is stored in the containerExt column.
 */
package ai.zalnezo.rabbitears.data

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "titles", primaryKeys = ["kind", "id"])
data class TitleEntity(
    val kind: String,
    val id: String,
    val name: String,
    val poster: String?,
    val categoryId: String,
    val categoryName: String,
    val added: Long,
    val plot: String?,
    val year: String?,
    val rating: String?,
    @ColumnInfo(name = "containerExt") val ext: String?,
)
