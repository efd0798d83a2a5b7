package ai.zalnezo.rabbitears.ui

import ai.zalnezo.rabbitears.AppModel
import ai.zalnezo.rabbitears.PlayTarget
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class PlayerScreenKtExternalSyntheticLambda1(
    private val target: PlayTarget,
    private val model: AppModel,
    private val player: ExoPlayer,
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>,
    private val thirdState: MutableState<*>
) : Function0<Any?> {
    /**
     * Forwards the captured target, model, player and three state holders to playerScreenAction
     * and returns its result unchanged.
     */
    override fun invoke(): Any? {
        return playerScreenAction(target, model, player, firstState, secondState, thirdState)
    }
}
