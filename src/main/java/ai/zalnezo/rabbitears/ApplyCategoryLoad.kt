package ai.zalnezo.rabbitears

import ai.zalnezo.rabbitears.guide.GuideCursor

/**
 * An index past the category list falls back to every channel.
 */
internal suspend fun AppModel.applyCategoryLoad(cursor: GuideCursor) {
    // Index 0 is favorites, 1 is every channel, and the rest are the guide categories offset by two.
    val channels = when {
        cursor.categoryIndex == 0 -> repo.favoriteChannels()
        cursor.categoryIndex == 1 -> repo.channels()
        else -> guideCategories.getOrNull(cursor.categoryIndex - 2)?.let { repo.channelsIn(it.id) } ?: repo.channels()
    }
    guideChannels = channels
    val now = System.currentTimeMillis()
    // Programs span six hours before now to eight hours after, and the cursor keeps its selected
    // channel.
    guide = cursor.withChannels(
        channels.map { it.streamId },
        slots(repo.programs(now - 6 * 60 * 60_000L, now + 8 * 60 * 60_000L)),
        cursor.channelId,
    )
}
