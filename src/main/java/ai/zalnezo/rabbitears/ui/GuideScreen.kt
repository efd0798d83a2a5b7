/*
 * Draws a TV program guide from the model's guide cursor: a category rail, a heading for the
 * focused slot, a half-hour time ruler, a window of channel rows holding program blocks, and an
 * optional detail drawer. Keys go through guideKeys, which keeps two screen-local values, the Now
 * chip focus and the drawer action index, and passes everything else to the model as named keys.
 * Ruler, ChannelRow and ProgramBlock place things in the same way: the offset from viewStartMs as
 * a fraction of windowMs, times the available width.
 */
package ai.zalnezo.rabbitears.ui

import ai.zalnezo.rabbitears.AppModel
import ai.zalnezo.rabbitears.guide.GuideCursor
import ai.zalnezo.rabbitears.guide.GuideZone
import ai.zalnezo.rabbitears.guide.Slot
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

@Composable
fun GuideScreen(model: AppModel, drawerOpen: Boolean) {
    val guide = model.guide
    // Whether navigation currently rests on the "Now" chip; owned by the screen.
    val onNowChip = remember { mutableStateOf(false) }

    // Resets to "Watch channel" whenever the drawer opens on a different program.
    val drawerAction = remember(guide?.drawer?.let { "${guide.channelId}:${it.startMs}" }) { mutableIntStateOf(0) }
    // Once Now is on the ruler the chip is gone, so focus leaves it.
    // Keyed on the boolean alone.
    LaunchedEffect(guide?.nowOnRuler) { if (guide?.nowOnRuler == true) onNowChip.value = false }

    // Back is always passed to the model as the "back" key, whatever the zone or drawer state.
    BackHandler { model.guideKey("back") }

    // drawerOpen comes from the caller and is separate from guide.drawer, the program detail panel
    // drawn further down.
    Room(
        onKey = { event ->
            guideKeys(model, event, onNowChip.value, drawerAction.intValue, { onNowChip.value = it }, { drawerAction.intValue = it })
        },
        focusEnabled = !drawerOpen,
        dim = if (drawerOpen) 0.86f else 0.84f,
    ) {
        // Until the model has a cursor, only the sync text or a default line is shown, and the
        // return leaves the Room content early.
        if (guide == null) {
            Text(model.syncing ?: "Opening the guide", style = titleStyle)
            return@Room
        }
        // Two fixed entries come first, so categoryIndex 0 is Favorites, 1 is All, and index n
        // from 2 up is guideCategories[n - 2]; the empty-list text below relies on 0 meaning
        // Favorites.
        val categories = listOf("Favorites", "All") + model.guideCategories.map { it.name }
        val channel = model.guideChannels.getOrNull(guide.channelIndex)
        val selected = guide.focused
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // Category rail: the current category and up to three on each side.
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                // Shows at most seven names: with categoryIndex 5 and ten categories, indices 2 to
                // 8 appear.
                categories.indices
                    .filter { abs(it - guide.categoryIndex) <= 3 }
                    .forEach { index ->
                        val focused = index == guide.categoryIndex && guide.zone == GuideZone.Chips && !onNowChip.value
                        Text(categories[index], Modifier, style = if (focused) labelStyle.copy(color = copper) else labelStyle.copy(color = muted))
                    }
                if (!guide.nowOnRuler) {
                    Text("Now", Modifier, style = if (onNowChip.value) labelStyle.copy(color = copper) else labelStyle.copy(color = sage))
                }
            }
            // listOfNotNull drops a missing channel name and the end time of an empty slot, while
            // the title falls back to "No listing", so the heading always has the cursor time and
            // a title.
            val heading = listOfNotNull(clock(guide.cursorMs), channel?.name, selected?.title ?: "No listing", selected?.let { "until ${clock(it.stopMs)}" }).joinToString("   ·   ")
            Text(heading, Modifier, style = titleStyle.copy(fontSize = 28.sp), maxLines = 2)

            if (model.guideChannels.isEmpty()) {
                Text(if (guide.categoryIndex == 0) "No favorites yet. Menu on a channel marks it." else "This category is empty.", Modifier, style = quietStyle)
            } else {
                Ruler(guide.viewStartMs, guide.windowMs, guide.nowMs, guide.nowOnRuler)
                // The rows start two above the focused channel, clamped at 0: channelIndex 0 or 1
                // shows rows 0 to 5, channelIndex 7 shows rows 5 to 10.
                val first = (guide.channelIndex - 2).coerceAtLeast(0)
                model.guideChannels.drop(first).take(6).forEach { entry ->
                    ChannelRow(guide, entry.name, entry.streamId, entry.favorite)
                }
            }

            guide.drawer?.let { drawer ->
                Text(drawer.title, Modifier, style = titleStyle.copy(fontSize = 28.sp))
                Text("${clock(drawer.startMs)}  –  ${clock(drawer.stopMs)}", Modifier, style = quietStyle)
                drawer.description.takeUnless { it.isNullOrBlank() }?.let {
                    Text(it, Modifier, style = quietStyle, maxLines = 2)
                }
                // A program that has already ended gets this note, but both actions are still
                // offered.
                if (drawer.stopMs <= guide.nowMs) {
                    Text("Catch-up is not in this version.", Modifier, style = quietStyle)
                }
                // The two drawer actions; the highlighted one runs on OK.
                Row(horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.Top) {
                    Text("Watch channel", Modifier, style = quietStyle.copy(color = actionColor(drawerAction.intValue == 0)))
                    Text("Stay at this time", Modifier, style = quietStyle.copy(color = actionColor(drawerAction.intValue == 1)))
                }
            }
            model.message?.let { Text(it, Modifier, style = quietStyle.copy(color = copper)) }
        }
    }
}

// Interprets a key on the guide; returns whether it was handled.
private fun guideKeys(
    model: AppModel,
    event: KeyEvent,
    onNowChip: Boolean,
    drawerAction: Int,
    setNowChip: (Boolean) -> Unit,
    setDrawerAction: (Int) -> Unit,
): Boolean {
    // Without a cursor the key is reported as unhandled so it can fall through.
    val guide = model.guide ?: return false
    val key = event.key
    // Menu toggles the favorite in every state, even with the drawer open.
    if (key == Key.Menu) {
        model.toggleGuideFavorite()
        return true
    }
    // With the drawer open, left and right only pick an action; up and down then fall into the
    // branches below that do nothing, but they still return true.
    if (guide.drawer != null) {
        when (key) {
            Key.DirectionLeft -> { setDrawerAction(0); return true }
            Key.DirectionRight -> { setDrawerAction(1); return true }
            else -> Unit
        }
    }
    when (key) {
        Key.DirectionUp -> when {
            guide.drawer != null -> Unit
            // The chip was reached from the category rail, so up just gives focus back to the rail
            // without calling the model.
            onNowChip && guide.zone == GuideZone.Chips -> setNowChip(false)
            // The chip was reached from the top grid row, so up clears it and passes the move on
            // to the model.
            onNowChip -> { setNowChip(false); model.guideKey("up", keySteps(event)) }
            // From the top channel row, up lands on the Now chip.
            !guide.nowOnRuler && guide.zone == GuideZone.Grid && guide.channelIndex == 0 ->
                setNowChip(true)
            else -> model.guideKey("up", keySteps(event))
        }
        // Down mirrors up: from the rail it stops on the chip first, and from a chip reached via
        // the grid it only clears the chip.
        Key.DirectionDown -> when {
            guide.drawer != null -> Unit
            onNowChip && guide.zone == GuideZone.Chips -> {
                setNowChip(false)
                model.guideKey("down", keySteps(event))
            }
            onNowChip -> setNowChip(false)
            guide.zone == GuideZone.Chips && !guide.nowOnRuler -> setNowChip(true)
            else -> model.guideKey("down", keySteps(event))
        }
        // The drawer case has already returned above, so these lines run only with the drawer
        // closed, and each clears the chip.
        Key.DirectionLeft -> { setNowChip(false); model.guideKey("left") }
        Key.DirectionRight -> { setNowChip(false); model.guideKey("right") }
        // OK is resolved in order: a focused chip jumps to now, then drawer action 0 plays, action
        // 1 closes the drawer, and otherwise "ok" goes to the model.
        Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> when {
            onNowChip -> { model.jumpGuideToNow(); setNowChip(false) }
            // With the drawer open, OK runs the highlighted action.
            guide.drawer != null && drawerAction == 0 -> model.playGuideChannel()
            guide.drawer != null -> model.closeDrawer()
            else -> model.guideKey("ok")
        }
        else -> return false
    }
    return true
}

@Composable
private fun Ruler(viewStartMs: Long, windowMs: Long, nowMs: Long, nowOnRuler: Boolean) {
    Row(Modifier.fillMaxWidth().height(28.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // This 280dp spacer has the same width as the channel name column in ChannelRow, so the
        // ticks line up over the program blocks.
        Box(Modifier.width(280.dp))
        BoxWithConstraints(Modifier.weight(1f).fillMaxHeight().clipToBounds()) {
            // Rounds down to a 30-minute boundary (1,800,000 ms); floorMod keeps this right for
            // negative times. With viewStartMs 600,000 ms past a boundary, tick falls 600,000 back
            // and then steps forward 1,800,000 to the next boundary.
            var tick = viewStartMs - Math.floorMod(viewStartMs, 1_800_000L)
            if (tick < viewStartMs) tick += 1_800_000L
            while (tick < viewStartMs + windowMs) {
                // A tick 90 minutes into a 3-hour window sits at half the width.
                val x = maxWidth * ((tick - viewStartMs).toFloat() / windowMs)
                // Only ticks that divide evenly by 3,600,000 ms are labelled; half-hour ticks get
                // empty text.
                Text(if (tick % 3_600_000L == 0L) clock(tick) else "", Modifier.offset(x = x), style = labelStyle.copy(color = muted))
                tick += 1_800_000L
            }
            if (nowOnRuler) {
                // Vertical line at the current time.
                Box(Modifier.offset(x = maxWidth * ((nowMs - viewStartMs).toFloat() / windowMs)).width(2.dp).fillMaxHeight().background(copper))
            }
        }
    }
}

@Composable
private fun ChannelRow(guide: GuideCursor, name: String, streamId: String, favorite: Boolean) {
    // The focused row is found by matching streamId to the cursor's channelId, not by its position
    // in the list.
    val focused = streamId == guide.channelId
    Row(copperEdge(Modifier.fillMaxWidth().height(58.dp).background(if (focused) raised else ground), focused), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The name turns copper only when the Gutter zone is focused, so a focused row in the Grid
        // keeps its name in ink.
        Text((if (favorite) "Fav   " else "") + name, Modifier.width(280.dp).padding(horizontal = 10.dp), style = quietStyle.copy(color = if (focused && guide.zone == GuideZone.Gutter) copper else ink), overflow = TextOverflow.Ellipsis, maxLines = 1)
        BoxWithConstraints(Modifier.weight(1f).fillMaxHeight().clipToBounds()) {
            val viewStart = guide.viewStartMs
            val window = guide.windowMs
            val viewEnd = viewStart + window
            // Keeps programs that overlap the view at all: one that ends exactly at viewStart, or
            // starts exactly at viewEnd, is left out.
            val programs = guide.programs[streamId].orEmpty().filter { it.stopMs > viewStart && it.startMs < viewEnd }
            if (programs.isEmpty()) Text("No listing", Modifier.align(Alignment.CenterStart).padding(start = 8.dp), style = quietStyle)
            programs.forEach { program ->
                val isSelected = focused && guide.zone == GuideZone.Grid && guide.focused?.startMs == program.startMs
                ProgramBlock(program, viewStart, window, maxWidth, isSelected)
            }
            // The now line is drawn again in every row, at the same fraction the Ruler uses.
            if (guide.nowOnRuler) {
                Box(Modifier.offset(x = maxWidth * ((guide.nowMs - viewStart).toFloat() / window)).width(2.dp).fillMaxHeight().background(copper))
            }
        }
    }
}

@Composable
private fun ProgramBlock(program: Slot, viewStartMs: Long, windowMs: Long, width: Dp, selected: Boolean) {
    val left = viewStartMs
    val right = viewStartMs + windowMs
    // Clipping to the view keeps blocks in bounds: in a 2-hour window, a program running from 30
    // minutes before viewStart to 1 hour after it gets x = 0 and blockWidth = 0.5.
    val start = program.startMs.coerceAtLeast(left)
    val stop = program.stopMs.coerceAtMost(right)
    val x = (start - viewStartMs).toFloat() / windowMs
    val blockWidth = (stop - viewStartMs).toFloat() / windowMs - x
    // Blocks under 1% of the window are skipped; in a 2-hour window that means under 72 seconds on
    // screen.
    if (blockWidth < 0.01f) return
    // The selected block is marked with the copper edge.
    Box(copperEdge(Modifier.offset(x = width * x).width(width * blockWidth).fillMaxHeight().padding(2.dp).background(line), selected).padding(horizontal = 8.dp), contentAlignment = Alignment.CenterStart) {
        Text(program.title, Modifier, style = quietStyle.copy(color = ink, fontSize = 16.sp), overflow = TextOverflow.Ellipsis, maxLines = 2)
    }
}
