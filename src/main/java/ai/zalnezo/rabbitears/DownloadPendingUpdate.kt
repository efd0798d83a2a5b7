package ai.zalnezo.rabbitears

internal suspend fun AppModel.downloadPendingUpdate() {
    // Throws NullPointerException when no update offer is set.
    downloadUpdate(updateOffer!!)
}
