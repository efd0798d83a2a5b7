/*
 * Handles remote keys in a fixed order of precedence. While the menu is open, every key goes to
 * menuKey, which gets setters for the page, the index, closing, applying a track and toggling
 * fill, and whatever menuKey returns is passed back unchanged. Next, a pending next choice can
 * claim the confirm keys. Last come the playback shortcuts, which act differently for live and
 * non-live targets, and only keys outside that set return false.
 */
package ai.zalnezo.rabbitears.ui

import ai.zalnezo.rabbitears.AppModel
import ai.zalnezo.rabbitears.PlayTarget
import ai.zalnezo.rabbitears.WatchChoice
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.media3.exoplayer.ExoPlayer

/**
 * Remote key handling: menu navigation while the menu is open, otherwise the pending
 * next choice and the player shortcuts (seek, channel surf, guide, menu).
 */
internal class PlayerKeyHandler(
    private val audio: List<TrackChoice>,
    private val text: List<TrackChoice>,
    private val target: PlayTarget,
    private val player: ExoPlayer,
    private val model: AppModel,
    private val menuOpen: MutableState<Boolean>,
    private val menuPage: MutableState<String>,
    private val menuIndex: MutableIntState,
    private val fill: MutableState<Boolean>,
    private val next: MutableState<WatchChoice?>,
    private val cancelNext: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        if (menuOpen.value) {
            return menuKey(
                event,
                menuPage.value,
                menuIndex.intValue,
                audio,
                text,
                { menuPage.value = it },
                { menuIndex.value = it },
                { menuOpen.value = false },
                { applyTrack(player, it) },
                { fill.value = !fill.value },
            )
        }
        // A pending next choice takes center, Enter or NumPadEnter unless cancelled.
        val pending = next.value
        // When cancelNext is set, the confirm keys fall through to the play/pause toggle below.
        if (pending != null && !cancelNext.value &&
            (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter)
        ) {
            model.watch(pending)
            return true
        }
        var handled = true
        when (event.key) {
            // Left and right seek 10 s on non-live targets. On live targets they are still
            // consumed but do nothing.
            Key.DirectionLeft ->
                if (!target.live) player.seekBy(-10_000)
            Key.DirectionRight ->
                if (!target.live) player.seekBy(10_000)
            Key.DirectionUp ->
                if (target.live) model.shiftChannel(-1)
            // Down opens the guide on live targets and seeks forward 30 s otherwise, while Up on a
            // non-live target is consumed with no effect.
            Key.DirectionDown ->
                if (target.live) model.openGuide(true) else player.seekBy(30_000)
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                player.playWhenReady = !player.playWhenReady
            }
            // The menu always reopens on the root page with its first entry selected.
            Key.Menu -> {
                menuOpen.value = true
                menuPage.value = "root"
                menuIndex.intValue = 0
            }
            else -> handled = false
        }
        return handled
    }
}
