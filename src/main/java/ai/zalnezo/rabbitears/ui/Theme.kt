package ai.zalnezo.rabbitears.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Tracks
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

val ground = Color(0xFF14110F)
val raised = Color(0xFF241F1B)
val line = Color(0xFF3A332D)
val ink = Color(0xFFF2EBE3)
val muted = Color(0xFF9C9288)
val copper = Color(0xFFD08A4E)
val sage = Color(0xFF93B28A)
val billsRed = Color(0xFFD2402F)

val titleStyle = TextStyle(color = ink, fontSize = 34.sp, fontWeight = FontWeight.SemiBold)
val quietStyle = TextStyle(color = muted, fontSize = 18.sp)
val labelStyle = TextStyle(color = copper, fontSize = 15.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)

/** True while an overlay (exit prompt, update offer) holds the remote, so the room under it lets go of focus. */
val LocalOverlay = compositionLocalOf { false }

/**
 * The full-screen room every screen draws in: it holds focus and hands key-down events to [onKey].
 * [dim] is the alpha of the ground drawn behind the content (0 lets video show through).
 */
@Composable
fun Room(
    onKey: (KeyEvent) -> Boolean,
    padded: Boolean = true,
    dim: Float = 0f,
    centered: Boolean = false,
    focusEnabled: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    val requester = remember { FocusRequester() }
    val enabled = focusEnabled && !LocalOverlay.current
    // Taken again whenever it becomes enabled, so the room answers the remote after an overlay closes.
    LaunchedEffect(enabled) { if (enabled) requester.requestFocus() }
    Box(
        Modifier
            .fillMaxSize()
            .background(ground.copy(alpha = dim))
            .focusRequester(requester)
            .onKeyEvent { if (it.type == KeyEventType.KeyDown) onKey(it) else false }
            .focusable(enabled)
            .padding(if (padded) 40.dp else 0.dp),
        contentAlignment = if (centered) Alignment.Center else Alignment.TopStart,
        content = content,
    )
}

/** How many places one press moves: one, then more the longer the key is held (auto-repeat). */
fun keySteps(event: KeyEvent): Int = when (event.nativeKeyEvent.repeatCount) {
    0 -> 1
    in 1..9 -> 2
    else -> 5
}

/** Local time of day, e.g. "8:30 PM". */
fun clock(ms: Long): String = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(ms))

/** A copper border on the focused item. */
fun copperEdge(modifier: Modifier, focused: Boolean): Modifier =
    if (focused) modifier.border(2.dp, copper) else modifier

fun actionColor(selected: Boolean): Color = if (selected) copper else muted

/** One entry of the player's audio or subtitle menu; [disable] turns the track type off. */
data class TrackChoice(
    val label: String,
    val group: Tracks.Group?,
    val index: Int,
    val type: Int,
    val disable: Boolean = false,
)
