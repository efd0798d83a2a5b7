package ai.zalnezo.rabbitears

internal suspend fun AppModel.shiftChannel(ids: List<String>, target: Screen.Player, delta: Int) {
    val ring = ids.ifEmpty { repo.channels().map { it.streamId } }
    // This also keeps floorMod from dividing by zero.
    if (ring.isEmpty()) return
    if (guideChannels.isEmpty()) guideChannels = repo.channels()
    // A current channel missing from the ring counts as index 0.
    val index = ring.indexOf(target.target.id).coerceAtLeast(0)
    // Wraps both ways: index 0 with delta -1 on five channels picks index 4.
    val next = ring[(index + delta).floorMod(ring.size)]
    watch(
        WatchChoice("live", next, channelName(next), live = true),
    )
}
