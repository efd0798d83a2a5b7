/*
 * Wraps playerListenerEffect as a function object for a DisposableEffectScope. It passes the
 * player, the ended flag, the target, the model, the retry flag and the scope straight through and
 * returns the result.
 */
package ai.zalnezo.rabbitears.ui

import ai.zalnezo.rabbitears.AppModel
import ai.zalnezo.rabbitears.PlayTarget
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class PlayerListenerEffect(
    private val player: ExoPlayer,
    private val ended: MutableState<Boolean>,
    private val target: PlayTarget,
    private val model: AppModel,
    private val triedTs: MutableState<Boolean>
) : (DisposableEffectScope) -> Any? {
    override fun invoke(scope: DisposableEffectScope): Any? {
        return playerListenerEffect(player, ended, target, model, triedTs, scope)
    }
}
