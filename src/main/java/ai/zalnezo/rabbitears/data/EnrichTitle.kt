package ai.zalnezo.rabbitears.data

/**
 * Caches the fetched poster, plot and year onto the stored title row.
 */
suspend fun enrichTitle(
    repository: Repository,
    kind: String,
    title: TitleEntity,
    poster: String?,
    plot: String?,
    year: String?,
) {
    // Only kind, id and the three art fields reach the DAO. The other fields of title are not
    // written.
    io<Unit> { repository.dao.updateTitleArt(kind, title.id, poster, plot, year) }
}
