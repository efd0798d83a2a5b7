package ai.zalnezo.rabbitears

import ai.zalnezo.rabbitears.ui.copper
import ai.zalnezo.rabbitears.ui.ground
import ai.zalnezo.rabbitears.ui.quietStyle
import ai.zalnezo.rabbitears.ui.titleStyle
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp

/** Full-screen "Leave Rabbit Ears?" overlay. Left/Up selects Stay, Right/Down selects Leave,
 *  and Center/Enter confirms the current choice. */
@Composable
private fun ExitPrompt(onStay: () -> Unit, onLeave: () -> Unit) {
    // Index is held in remember, so each time the prompt enters composition it reopens on Stay.
    var index by remember { mutableIntStateOf(0) } // 0 = Stay (default), 1 = Leave
    val requester = remember { FocusRequester() }
    // Runs once per composition entry; without focus on this column, onPreviewKeyEvent would
    // receive no keys.
    LaunchedEffect(Unit) { requester.requestFocus() }
    BackHandler(enabled = false) { onStay() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ground.copy(alpha = 0.92f))
            .focusRequester(requester)
            .onPreviewKeyEvent { e ->
                if (e.type == KeyEventType.KeyDown) {
                    // Returning true consumes the key, so arrow presses change the choice instead
                    // of moving focus elsewhere.
                    when (e.key) {
                        Key.DirectionLeft, Key.DirectionUp -> { index = 0; true }
                        Key.DirectionRight, Key.DirectionDown -> { index = 1; true }
                        Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                            // Confirm acts on whichever option is highlighted, so Enter alone
                            // never leaves unless Leave was chosen first.
                            if (index == 0) onStay() else onLeave(); true
                        }
                        else -> false
                    }
                } else false
            }
            .focusable(),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Leave Rabbit Ears?", style = titleStyle)
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
            Text("Stay", style = if (index == 0) titleStyle.copy(color = copper) else quietStyle)
            Text("Leave", style = if (index == 1) titleStyle else quietStyle)
        }
    }
}
