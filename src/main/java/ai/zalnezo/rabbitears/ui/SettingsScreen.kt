/*
 * Offers two actions, syncing the lineup and signing out, chosen with Up and Down and run with OK.
 * It also shows the guide link count, sync progress and the model's message, and Back returns to
 * Home.
 */
package ai.zalnezo.rabbitears.ui

import ai.zalnezo.rabbitears.AppModel
import ai.zalnezo.rabbitears.Screen
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.unit.dp

/** Settings: sync the lineup (with its progress and result), the guide's link count, sign out. */
@Composable
fun SettingsScreen(model: AppModel) {
    // 0 is sync and 1 is sign out; Up and Down set it outright rather than stepping, so extra
    // presses stay put.
    var index by remember { mutableIntStateOf(0) }
    var links by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // Counted again when a sync ends.
    LaunchedEffect(model.syncing == null) { links = runCatching { model.repo.linkCount() }.getOrNull() }
    BackHandler { model.screen = Screen.Home }
    Room(onKey = { event ->
        when (event.key) {
            Key.DirectionUp -> { index = 0; true }
            Key.DirectionDown -> { index = 1; true }
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> { if (index == 0) model.sync() else model.signOut(); true }
            else -> false
        }
    }) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("SETTINGS", style = labelStyle)
            listOf("Sync the lineup", "Sign out").forEachIndexed { i, label ->
                Text(label, style = if (i == index) titleStyle.copy(color = copper) else quietStyle.copy(color = ink))
            }
            // The pair reads as (linked, channels), shown for example as "Guide linked 10 of 11".
            links?.let { (linked, channels) -> Text("Guide linked $linked of $channels", style = quietStyle) }
            model.syncing?.let { Text(it, style = quietStyle.copy(color = sage)) }
            model.message?.let { Text(it, style = quietStyle.copy(color = copper), maxLines = 2) }
        }
    }
}
