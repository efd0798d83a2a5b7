/*
 * Room row for a category, keyed by kind and id together.
 */
package ai.zalnezo.rabbitears.data

import androidx.room.Entity

@Entity(tableName = "categories", primaryKeys = ["kind", "id"])
data class CategoryEntity(val id: String, val name: String, val kind: String)
