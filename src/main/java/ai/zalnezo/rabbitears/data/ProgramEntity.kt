/*
 * One guide entry per channel. With the DAO's REPLACE inserts, a row with the same streamId and
 * startMs overwrites the earlier one.
 */
package ai.zalnezo.rabbitears.data

import androidx.room.Entity

@Entity(tableName = "programs", primaryKeys = ["streamId", "startMs"])
data class ProgramEntity(
    val streamId: String,
    val startMs: Long,
    val stopMs: Long,
    val title: String,
    val description: String?,
)
