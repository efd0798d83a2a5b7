package ai.zalnezo.rabbitears.ui

import ai.zalnezo.rabbitears.AppModel
import ai.zalnezo.rabbitears.PlayTarget
import ai.zalnezo.rabbitears.WatchChoice
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

class PlayerBackAction(
    private val target: PlayTarget,
    private val model: AppModel,
    private val player: ExoPlayer,
    private val menu: MutableState<Boolean>,
    private val next: MutableState<WatchChoice?>,
    private val cancelNext: MutableState<Boolean>
) : () -> Any? {
    /**
     * Forwards the captured target, model, player and three state holders to playerBack and
     * returns its result unchanged.
     */
    override fun invoke(): Any? {
        return playerBack(target, model, player, menu, next, cancelNext)
    }
}
