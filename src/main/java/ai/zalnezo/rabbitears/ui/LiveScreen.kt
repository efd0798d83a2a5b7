/*
 * Shows a remote-driven live TV browser with two levels: a group list (guide, favorites, then each
 * category) and the channels of an opened group. One load at first composition fills categories,
 * channels and current titles. `category` picks the level and `index` marks the highlighted row in
 * the shown list. Each level change resets `index` to 0 so it stays inside the new list.
 */
package ai.zalnezo.rabbitears.ui

import ai.zalnezo.rabbitears.AppModel
import ai.zalnezo.rabbitears.Screen
import ai.zalnezo.rabbitears.WatchChoice
import ai.zalnezo.rabbitears.data.CategoryEntity
import ai.zalnezo.rabbitears.data.ChannelEntity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LiveScreen(model: AppModel) {
    var categories by remember { mutableStateOf<List<CategoryEntity>>(emptyList()) }
    var channels by remember { mutableStateOf<List<ChannelEntity>>(emptyList()) }
    // Current titles keyed by stream id; a channel without an entry shows only its name.
    var now by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Null shows the group list; "favorites" or a category id shows that group's channels.
    var category by remember { mutableStateOf<String?>(null) }
    var label by remember { mutableStateOf("") }
    var index by remember { mutableIntStateOf(0) }
    var loaded by remember { mutableStateOf(false) }
    // Each call is wrapped on its own, so a failed title lookup keeps the loaded catalog. `loaded`
    // turns true either way, replacing the opening message.
    LaunchedEffect(Unit) {
        runCatching { model.liveCatalog() }.getOrNull()?.let { result -> categories = result.first; channels = result.second }
        now = runCatching { model.nowTitles() }.getOrDefault(emptyMap())
        loaded = true
    }
    val viewing = category != null
    // Group rows map to index as 0 for the guide, 1 for favorites and n for categories[n - 2].
    val groups = if (viewing) emptyList() else listOf("Guide", "Favorites") + categories.map(CategoryEntity::name)
    val visible = when (category) { null -> emptyList(); "favorites" -> channels.filter(ChannelEntity::favorite); else -> channels.filter { it.categoryId == category } }
    // In channel view the floor of 1 keeps max - 1 at 0 for an empty category, so Down cannot
    // drive index to -1.
    val max = if (viewing) visible.size.coerceAtLeast(1) else groups.size
    BackHandler { if (viewing) { category = null; index = 0 } else model.screen = Screen.Home }
    Room(onKey = { event ->
        val key = event.key
        when {
            key == Key.DirectionDown -> { index = (index + keySteps(event)).coerceAtMost(max - 1); true }
            key == Key.DirectionUp -> { index = (index - keySteps(event)).coerceAtLeast(0); true }
            key == Key.Enter || key == Key.DirectionCenter || key == Key.NumPadEnter -> {
                if (!viewing) when (index) {
                    0 -> { model.openGuide(); true }
                    1 -> { category = "favorites"; label = "Favorites"; index = 0; true }
                    else -> { categories.getOrNull(index - 2)?.let { group -> category = group.id; label = group.name; index = 0 }; true }
                } else visible.getOrNull(index)?.let { channel -> model.watch(WatchChoice("live", channel.streamId, channel.name, live = true, poster = channel.logo)) }; true
            }
            // Returns false when nothing is highlighted, as always happens in the group list where
            // visible is empty. The callback writes the returned flag into the matching channel's
            // copy, so the star and the saved count update without a reload.
            key == Key.Menu -> { visible.getOrNull(index)?.let { channel -> model.toggleListedFavorite(channel.streamId, !channel.favorite) { favorite -> channels = channels.map { if (it.streamId == channel.streamId) it.copy(favorite = favorite) else it } }; true } ?: false }
            else -> false
        }
    }) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(if (viewing) label.uppercase() else "LIVE TV", style = labelStyle)
            Text(when { !loaded -> "Opening the lineup"; !viewing && channels.isEmpty() -> "No channels yet. Menu, then Sync the lineup."; !viewing -> "${categories.size} categories    ·    ${channels.size} channels    ·    OK opens one"; visible.isEmpty() -> "Nothing in this category. Back returns to the list."; else -> "OK plays. Menu favorites. Back returns to categories." }, maxLines = 2, style = quietStyle)
            if (!viewing) {
                // Keeps the highlight about five rows into a nine-row window. With 20 groups,
                // index 10 gives first 6 (rows 6 to 14), and index 18 gives first 11 (rows 11 to
                // 19).
                val first = (index - 4).coerceIn(0, (groups.size - 9).coerceAtLeast(0))
                groups.drop(first).take(9).forEachIndexed { offset, group ->
                    val actual = offset + first
                    // actual is the row's position in groups; it is compared with index and mapped
                    // to categories with the same minus-two offset.
                    val value = when (actual) { 0 -> "Time guide"; 1 -> "${channels.count(ChannelEntity::favorite)} saved"; else -> channels.count { it.categoryId == categories.getOrNull(actual - 2)?.id }.toString() }
                    Text("$group    ·    $value", maxLines = 1, overflow = TextOverflow.Ellipsis, style = if (actual == index) titleStyle.copy(fontSize = 26.sp).copy(color = copper) else quietStyle.copy(color = ink))
                }
            } else {
                val first = (index - 4).coerceIn(0, (visible.size - 8).coerceAtLeast(0))
                // Same window rule with eight rows, clamped so the last page stays full.
                visible.drop(first).take(8).forEachIndexed { offset, channel ->
                    Text(listOfNotNull(channel.name + if (channel.favorite) "  ★" else "", now[channel.streamId]).joinToString("    ·    "), maxLines = 1, overflow = TextOverflow.Ellipsis, style = if (offset + first == index) titleStyle.copy(fontSize = 26.sp).copy(color = copper) else quietStyle.copy(color = ink))
                }
            }
            model.message?.let { Text(it, maxLines = 2, style = quietStyle.copy(color = copper)) }
        }
    }
}
