package ai.zalnezo.rabbitears.data

/**
 * Data-class equality and hashing cover id, name and kind together.
 */
data class CategoryEntity(val id: String, val name: String, val kind: String)
