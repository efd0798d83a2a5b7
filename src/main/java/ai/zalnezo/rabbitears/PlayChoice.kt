package ai.zalnezo.rabbitears

internal suspend fun AppModel.playChoice(choice: WatchChoice) {
    try {
        val play = repo.play(choice.type, choice.id, choice.ext, if (choice.live) "m3u8" else null)
        // Only live channels are remembered as the last channel.
        if (choice.live) repo.setLastChannel(choice.id)
        // Going from one player to another keeps the earlier return screen.
        returnScreen = if (screen is Screen.Player) returnScreen else screen
        guideOverVideo = false
        screen = Screen.Player(targetFor(choice, play))
    } catch (e: Exception) {
        message = e.message ?: "That did not play."
    }
}
