package ai.zalnezo.rabbitears

internal suspend fun AppModel.saveTitleFavorite(
    on: Boolean,
    type: String,
    id: String,
    title: String,
    poster: String?,
) {
    try {
        // The on flag is the current state, so false adds the favorite and true clears it.
        if (!on) repo.addFavorite(type, id, title, poster) else repo.clearFavorite(type, id)
    } catch (e: Exception) {
        message = e.message ?: "The favorite did not save."
    }
}
