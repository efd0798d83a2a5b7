package ai.zalnezo.rabbitears.ui

import ai.zalnezo.rabbitears.AppModel
import ai.zalnezo.rabbitears.PlayTarget
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/**
 * Tracks the end of playback and, when a live HLS stream fails to open, retries it once
 * as a transport stream before reporting the error.
 */
class PlayerListener(
    private val ended: MutableState<Boolean>,
    private val target: PlayTarget,
    private val model: AppModel,
    private val triedTs: MutableState<Boolean>
) : Player.Listener {

    override fun onPlaybackStateChanged(state: Int) {
        // Any state other than ended clears the flag, so playback resuming after the end hides the
        // ended state.
        ended.value = state == Player.STATE_ENDED
    }

    override fun onPlayerError(error: PlaybackException) {
        // Reports instead when the target isn't live, the URL lacks ".m3u8", or the transport
        // retry already ran.
        if (!target.live || triedTs.value || !target.url.contains(".m3u8")) {
            model.message = "The stream did not open (" + error.errorCodeName + ")."
            return
        }
        // Set before replaying, so a failure of the retried stream is reported rather than retried
        // again.
        triedTs.value = true
        model.replayAsTransportStream(target)
    }
}
