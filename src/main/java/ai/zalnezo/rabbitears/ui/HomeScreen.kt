/*
 * Draws the home screen from model.lines and drives it with the remote through one HomeCursor.
 * When the quick-jump rail has entries, cursor section 0 is the rail and sections 1 to 4 are the
 * four tiles; with no rail, sections 0 to 3 are the tiles. Arrow keys go through moveHome, which
 * returns the next cursor, and OK either plays the focused jump through model.watch or switches
 * model.screen to the tile's screen.
 */
package ai.zalnezo.rabbitears.ui

import ai.zalnezo.rabbitears.AppModel
import ai.zalnezo.rabbitears.HomeCursor
import ai.zalnezo.rabbitears.HomeMove
import ai.zalnezo.rabbitears.Screen
import ai.zalnezo.rabbitears.moveHome
import ai.zalnezo.rabbitears.placeHome
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Home: the quick-jump rail, then the Live, Movies, TV Shows and Sports tiles in two columns. */
@Composable
fun HomeScreen(model: AppModel) {
    // Keyed on Unit, so the lines are asked for once each time the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { model.refreshLines() }
    val lines = model.lines
    val quick = lines.quick
    val hasQuick = quick.isNotEmpty()
    // Placed again when the rail changes, so focus opens on an urgent jump when there is one.
    var cursor by remember(quick) {
        // indexOfFirst gives -1 when no jump is urgent, and takeIf turns that into null, so
        // placeHome puts focus on the first tile; with three jumps and the third urgent, placement
        // is section 0, jump 2.
        val place = placeHome(quick.size, quick.indexOfFirst { it.urgent }.takeIf { it >= 0 })
        mutableStateOf(HomeCursor(place.section, 0, place.jumpIndex))
    }
    val tiles = listOf("Live" to lines.live, "Movies" to lines.movie, "TV Shows" to lines.show, "Sports" to lines.sports)
    val railFocused = hasQuick && cursor.section == 0
    // Maps the cursor to a tile index 0 to 3, or -1 while the rail has focus so no tile is
    // highlighted; with a rail, section 3 is tile 2, TV Shows.
    val tile = if (railFocused) -1 else if (hasQuick) cursor.section - 1 else cursor.section

    // Back never leaves directly; it only raises the exit prompt.
    BackHandler { model.exitPrompt = true }
    Room(onKey = { event ->
        val move = when (event.key) {
            Key.DirectionUp -> HomeMove.Up
            Key.DirectionDown -> HomeMove.Down
            Key.DirectionLeft -> HomeMove.Left
            Key.DirectionRight -> HomeMove.Right
            else -> null
        }
        when {
            // The key's repeat count sets how far the move goes, and moveHome clamps it at the
            // rail ends and the grid edges.
            move != null -> { cursor = moveHome(cursor, move, hasQuick, quick.size, keySteps(event)); true }
            event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter -> {
                // getOrNull keeps a jump index past the end of the rail from throwing; OK then
                // does nothing.
                if (railFocused) quick.getOrNull(cursor.jump)?.let { model.watch(it.choice) }
                else model.screen = listOf(Screen.Live, Screen.Library("movie"), Screen.Library("series"), Screen.Sports)[tile]
                true
            }
            event.key == Key.Menu -> { model.screen = Screen.Settings; true }
            else -> false
        }
    }) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("RABBIT EARS", style = labelStyle)
            if (hasQuick) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The rail shows four jumps, scrolled to keep the focused one in view.
                    val first = (cursor.jump - 3).coerceAtLeast(0)
                    // The window starts at most three places before the focused jump: with jump 5
                    // it shows jumps 2 to 5, and with jump 1 it shows 0 to 3.
                    quick.drop(first).take(4).forEachIndexed { offset, jump ->
                        val focused = railFocused && first + offset == cursor.jump
                        Column(copperEdge(Modifier.width(200.dp).background(raised), focused).padding(10.dp)) {
                            Text(jump.kicker, style = labelStyle.copy(color = if (jump.urgent) sage else muted))
                            Text(jump.title, style = quietStyle.copy(color = ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(jump.detail, style = quietStyle.copy(fontSize = 14.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
            for (row in 0..1) {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    for (col in 0..1) {
                        // Tiles fill row by row: 0 Live and 1 Movies on top, 2 TV Shows and 3
                        // Sports below, the same order as the tiles list and the screen list OK
                        // indexes.
                        val index = row * 2 + col
                        val (name, text) = tiles[index]
                        Column(copperEdge(Modifier.width(380.dp).height(110.dp).background(raised), index == tile).padding(14.dp)) {
                            Text(name, style = titleStyle.copy(fontSize = 28.sp, color = if (index == tile) copper else ink))
                            // Only the Sports tile, index 3, turns its text sage, and only while
                            // lines.sportsOnNow is set.
                            Text(text, style = quietStyle.copy(color = if (index == 3 && lines.sportsOnNow) sage else muted), maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
            Text("OK opens. Menu is settings. Back leaves.", style = quietStyle)
            model.message?.let { Text(it, style = quietStyle.copy(color = copper), maxLines = 2) }
        }
    }
}
