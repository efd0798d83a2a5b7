/*
 * Disposal detaches the listener from the player first and then releases the player.
 */
package ai.zalnezo.rabbitears.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerDisposableResult(
    private val player: ExoPlayer,
    private val listener: PlayerListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
    }
}
