package ai.zalnezo.rabbitears.match

/**
 * A candidate stream for a game, with the reason it matched ([via]: the network
 * or "guide") and a relevance score.
 */
data class GameHit(
    val streamId: String,
    val channelName: String,
    val via: String,
    val score: Int,
)
