/*
 * Builds a pairing code from remote key presses in local state, hands it to model.pair on OK, and
 * shows the code, any sync progress and the model's message.
 */
package ai.zalnezo.rabbitears.ui

import ai.zalnezo.rabbitears.AppModel
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.unit.dp

/** Pairing: the code from the house server is typed with the remote, and OK pairs. */
@Composable
fun PairScreen(model: AppModel) {
    var code by remember { mutableStateOf("") }
    Room(onKey = { event ->
        val ch = event.nativeKeyEvent.unicodeChar.toChar()
        when {
            // OK is checked first and sends the code as it stands, even when empty; the code is
            // not cleared afterwards, so a wrong one can be corrected.
            event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter -> { model.pair(code); true }
            // dropLast on an empty code leaves it empty.
            event.key == Key.Backspace -> { code = code.dropLast(1); true }
            // Any letter or digit the key produces is added in upper case, so typing "wrong" gives
            // WRONG; all other keys return false.
            ch.isLetterOrDigit() -> { code += ch.uppercaseChar(); true }
            else -> false
        }
    }, centered = true) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("PAIR THIS TV", style = labelStyle)
            Text("Type the code the house server shows, then press OK.", style = quietStyle)
            Text(code.ifEmpty { "_" }, style = titleStyle.copy(color = copper))
            model.syncing?.let { Text(it, style = quietStyle.copy(color = sage)) }
            model.message?.let { Text(it, style = quietStyle.copy(color = copper), maxLines = 2) }
        }
    }
}
