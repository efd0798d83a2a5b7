package ai.zalnezo.rabbitears.data

/**
 * poster, plot and year may be null until enrichTitle fills them by kind and id.
 */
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
    val ext: String?,
)
