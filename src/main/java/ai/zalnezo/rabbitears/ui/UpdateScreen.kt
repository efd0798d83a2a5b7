/*
 * Draws the update offer over a nearly opaque ground and lets the remote choose Download or Not
 * now. Nothing is drawn unless model.updateOffer is set. Not now and Back both set
 * model.updateDismissed, while Download runs model.downloadPendingUpdate in the model's
 * viewModelScope rather than in a scope tied to this composable.
 */
package ai.zalnezo.rabbitears.ui

import ai.zalnezo.rabbitears.AppModel
import ai.zalnezo.rabbitears.downloadPendingUpdate
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** The update offer over the screen: its version and note, "Download" and "Not now". */
@Composable
fun UpdateScreen(model: AppModel) {
    val offer = model.updateOffer ?: return
    // 0 is Download and 1 is Not now; Left and Up pick 0, Right and Down pick 1.
    var index by remember { mutableIntStateOf(0) }
    BackHandler { model.updateDismissed = true }
    Room(onKey = { event ->
        when (event.key) {
            Key.DirectionLeft, Key.DirectionUp -> { index = 0; true }
            Key.DirectionRight, Key.DirectionDown -> { index = 1; true }
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                if (index == 1) model.updateDismissed = true
                else if (model.updateProgress == null) model.viewModelScope.launch { model.downloadPendingUpdate() }
                true
            }
            else -> false
        }
    }, dim = 0.94f, centered = true) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("UPDATE", style = labelStyle)
            Text("Rabbit Ears ${offer.versionName} is ready", style = titleStyle)
            model.updateNote?.let { Text(it, style = quietStyle, maxLines = 3) }
            Row(horizontalArrangement = Arrangement.spacedBy(28.dp)) {
                Text("Download", style = titleStyle.copy(color = actionColor(index == 0)))
                Text("Not now", style = titleStyle.copy(color = actionColor(index == 1)))
            }
            model.updateProgress?.let { Text(it, style = quietStyle.copy(color = sage)) }
            model.message?.let { Text(it, style = quietStyle.copy(color = copper), maxLines = 2) }
        }
    }
}
