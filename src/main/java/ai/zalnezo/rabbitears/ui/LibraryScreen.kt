/*
 * Renders a remote-driven library browser for one content kind: a column of shelves (Search, New,
 * pinned and remaining categories) beside a panel for the highlighted title with a poster row, or
 * an episode list for a chosen series. Categories, titles and favorite keys load from AppModel
 * when the kind changes. On every recomposition, shelfRows and titlesFor rebuild the shelves and
 * visible titles from that state plus the model's pinned and hidden keys. One key handler routes
 * input by mode in priority order: the options menu, then the episode list via episodeKeys, then
 * shelf or title navigation chosen by the zone value. Pin, hide and favorite keys all take the
 * form kind:id.
 */
package ai.zalnezo.rabbitears.ui

import ai.zalnezo.rabbitears.AppModel
import ai.zalnezo.rabbitears.Screen
import ai.zalnezo.rabbitears.WatchChoice
import ai.zalnezo.rabbitears.data.CategoryEntity
import ai.zalnezo.rabbitears.data.EpisodeEntity
import ai.zalnezo.rabbitears.data.TitleEntity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
fun LibraryScreen(model: AppModel, kind: String, focusTitles: Boolean) {
    var categories by remember { mutableStateOf<List<CategoryEntity>>(emptyList()) }
    var titles by remember { mutableStateOf<List<TitleEntity>>(emptyList()) }
    var favorites by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Row 0 is always Search and row 1 always New, so opening without focusTitles lands on New
    // while the shelf column has focus.
    var shelfIndex by remember { mutableIntStateOf(if (focusTitles) 0 else 1) }
    var titleIndex by remember { mutableIntStateOf(0) }
    var zone by remember { mutableIntStateOf(if (focusTitles) 1 else 0) } // 0 shelves, 1 titles
    var query by remember { mutableStateOf("") }
    var episodes by remember { mutableStateOf<List<EpisodeEntity>>(emptyList()) }
    var episodeIndex by remember { mutableIntStateOf(0) }
    var series by remember { mutableStateOf<TitleEntity?>(null) }
    var menu by remember { mutableStateOf(false) }
    var menuIndex by remember { mutableIntStateOf(0) }

    // Runs again only when kind changes, replacing categories, titles and favorites together; if
    // favoriteKeys throws, favorites falls back to an empty set instead of failing the effect.
    LaunchedEffect(kind) {
        categories = model.categories(kind)
        titles = model.titles(kind)
        model.loadLibraryPrefs()
        favorites = runCatching { model.favoriteKeys() }.getOrDefault(emptySet())
    }
    // Load episodes whenever the selected series changes.
    LaunchedEffect(series?.id) {
        // Clearing series to null runs this effect without reloading, so Back must empty episodes
        // itself; if the loaded list is empty, the episode panel never opens and keys stay in
        // browsing mode.
        val current = series ?: return@LaunchedEffect
        episodes = model.episodes(current.id ?: return@LaunchedEffect)
        episodeIndex = 0
    }

    val shelves = shelfRows(kind, categories, model.libraryPinned, model.libraryHidden)
    // shelfIndex itself is not corrected when rows disappear, so only the lookup is clamped: with
    // shelfIndex 12 and 10 rows, row 9 is used.
    val shelf = shelves.getOrNull(shelfIndex.coerceIn(0, shelves.lastIndex.coerceAtLeast(0)))
    val visibleTitles = titlesFor(shelf, titles, query, model.libraryHidden, kind)
    // On an empty list the range becomes 0..0, so getOrNull(0) yields null and the panel shows the
    // empty-row text.
    val title = visibleTitles.getOrNull(titleIndex.coerceIn(0, visibleTitles.lastIndex.coerceAtLeast(0)))

    // Fill in a missing poster or plot for the highlighted title.
    LaunchedEffect(kind, title?.id) {
        val entity = title ?: return@LaunchedEffect
        // Only titles missing a poster or a plot are fetched; one that has both is left alone.
        if (!entity.poster.isNullOrBlank() && !entity.plot.isNullOrBlank()) return@LaunchedEffect
        // A thrown error or a null result ends the effect quietly, leaving the title as it was.
        val fetched = runCatching { model.enrichTitle(kind, entity) }.getOrNull() ?: return@LaunchedEffect
        if (fetched == entity) return@LaunchedEffect
        // Swapping the entry by id changes titles, so visibleTitles and the hero panel recompose
        // with the new poster and plot.
        titles = titles.map { if (it.id == fetched.id) fetched else it }
    }

    BackHandler {
        // Back unwinds one layer at a time: menu, then episode panel, then title zone back to
        // shelves, and only then the Home screen.
        when {
            menu -> menu = false
            episodes.isNotEmpty() -> {
                episodes = emptyList()
                series = null
            }
            zone != 0 -> zone = 0
            else -> model.screen = Screen.Home
        }
    }

    // Returning true marks the key as handled; the branches that return false leave it unhandled.
    Room(onKey@{ keyEvent ->
        val key = keyEvent.key
        when {
            menu -> {
                when (key) {
                    Key.DirectionUp -> menuIndex = (menuIndex - 1).coerceAtLeast(0)
                    // The cap of 3 matches the four options built for the menu panel below; index
                    // 3, Close, only dismisses the menu.
                    Key.DirectionDown -> menuIndex = (menuIndex + 1).coerceAtMost(3)
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        menu = false
                        // Pin and hide need a category shelf; on Search or New, categoryKey is
                        // null and those choices do nothing.
                        val category = shelf as? ShelfRow.Category
                        val categoryKey = category?.let { "$kind:${it.id}" }
                        when (menuIndex) {
                            0 -> categoryKey?.let { model.pinCategory(it) }
                            1 -> categoryKey?.let { model.hideCategory(it) }
                            2 -> title?.let {
                                val tk = "$kind:${it.id}"
                                val wasFav = favorites.contains(tk)
                                // The previous state is passed in and the local set is flipped
                                // right away, so the Favorite tag updates without reloading
                                // favoriteKeys.
                                model.toggleTitleFavorite(kind, it.id, it.name, it.poster, wasFav)
                                favorites = if (wasFav) favorites - tk else favorites + tk
                            }
                        }
                    }
                }
                true
            }
            episodes.isNotEmpty() -> {
                // While episodes are loaded, every key goes to episodeKeys, and its result decides
                // whether the key counts as handled.
                return@onKey episodeKeys(
                    keyEvent = keyEvent,
                    episodes = episodes,
                    index = episodeIndex,
                    setIndex = { episodeIndex = it },
                    series = series,
                    model = model,
                )
            }
            else -> when (key) {
                Key.DirectionUp -> {
                    if (zone == 0) {
                        // Changing shelf resets titleIndex, since the old position belongs to
                        // another shelf's list.
                        shelfIndex = (shelfIndex - 1).coerceAtLeast(0); titleIndex = 0
                    } else titleIndex = (titleIndex - 7).coerceAtLeast(0)
                }
                Key.DirectionDown -> {
                    if (zone == 0) {
                        shelfIndex = (shelfIndex + 1).coerceAtMost(shelves.lastIndex.coerceAtLeast(0)); titleIndex = 0
                    } else titleIndex = (titleIndex + 7).coerceAtMost(visibleTitles.lastIndex.coerceAtLeast(0))
                }
                Key.DirectionRight -> when {
                    // Right leaves the shelf column only when the shelf has titles, starting at
                    // the first one.
                    zone == 0 && visibleTitles.isNotEmpty() -> { zone = 1; titleIndex = 0 }
                    zone == 1 && visibleTitles.isNotEmpty() -> {
                        titleIndex = (titleIndex + keySteps(keyEvent)).coerceAtMost(visibleTitles.lastIndex)
                    }
                }
                Key.DirectionLeft -> when {
                    // At the first poster, Left returns focus to the shelf column; otherwise it
                    // steps back by keySteps, never below 0.
                    zone == 1 && titleIndex > 0 -> titleIndex = (titleIndex - keySteps(keyEvent)).coerceAtLeast(0)
                    else -> zone = 0
                }
                Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                    if (zone == 0) {
                        if (visibleTitles.isNotEmpty()) { zone = 1; titleIndex = 0 }
                    } else {
                        // For series, Enter only picks the series; the episode effect then loads
                        // its episodes, and nothing plays until an episode is chosen.
                        if (kind == "series") series = title
                        else title?.let {
                            // Every non-series kind is played as a movie choice carrying the
                            // title's ext and poster.
                            model.watch(WatchChoice("movie", it.id, it.name, it.ext, poster = it.poster))
                        }
                    }
                }
                Key.Menu -> {
                    menu = true; menuIndex = 0
                }
                // Backspace edits the query only on the Search shelf; on an empty query, dropLast
                // leaves it empty.
                Key.Backspace -> if (shelf is ShelfRow.Search) query = query.dropLast(1)
                else -> {
                    // Typing while on Search appends letters, digits and spaces.
                    if (shelf is ShelfRow.Search) {
                        // The character comes from the native Android key event, as Compose's key
                        // code does not carry typed text.
                        val ch = keyEvent.nativeKeyEvent.unicodeChar.toChar()
                        if (ch.isLetterOrDigit() || ch == ' ') {
                            // Queries are stored lowercased and matched case-insensitively; typing
                            // also moves focus to the first result.
                            query += ch.lowercaseChar()
                            titleIndex = 0
                            zone = 1
                        } else return@onKey false
                    } else return@onKey false
                }
            }
        }
        true
    }) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Shelves column: a windowed list.
            Column(
                modifier = Modifier.width(280.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(if (kind == "movie") "MOVIES" else "TV SHOWS", style = labelStyle)
                val window = 9
                // The 9-row window tries to center the selection: with 20 shelves and shelfIndex
                // 15, start is 11, clamped to at most 11, so rows 11 to 19 show.
                val start = (shelfIndex - window / 2).coerceIn(0, (shelves.size - window).coerceAtLeast(0))
                shelves.drop(start).take(window).forEachIndexed { i, row ->
                    val selected = (start + i) == shelfIndex && zone == 0
                    Text(
                        text = shelfLabel(row),
                        style = (if (selected) titleStyle.copy(fontSize = 24.sp) else quietStyle)
                            .copy(color = if (selected) copper else ink),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Titles column: details of the highlighted title and a windowed row of posters.
            Column(modifier = Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Search shows the query line above the normal panel, so results appear beneath
                // it.
                if (shelf is ShelfRow.Search) {
                    Text(
                        text = if (query.isBlank()) "Type a title" else query,
                        style = titleStyle.copy(color = copper, fontSize = 28.sp),
                        maxLines = 1,
                    )
                }
                // Episode panel for a chosen series.
                val activeSeries = series
                if (activeSeries != null && episodes.isNotEmpty()) {
                    // episodeIndex is reset to 0 on each load and clamped by episodeKeys, keeping
                    // this lookup within the list.
                    val current = episodes[episodeIndex]
                    Text(activeSeries.name, style = quietStyle, maxLines = 1)
                    val window = 8
                    // The window keeps the selection at the fourth slot where it can: with 20
                    // episodes and index 18, start is 15, clamped to 12, so episodes 12 to 19
                    // show.
                    val start = (episodeIndex - 3).coerceIn(0, (episodes.size - window).coerceAtLeast(0))
                    episodes.drop(start).take(window).forEachIndexed { i, ep ->
                        val selected = (start + i) == episodeIndex
                        Text(
                            text = "S${ep.season} E${ep.episode}   ${ep.title}",
                            style = quietStyle.copy(color = if (selected) copper else ink),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Text(current.plot ?: "OK plays this episode.", style = quietStyle, maxLines = 2)
                } else if (title == null) {
                    // A sync status message from the model replaces the placeholder while one is
                    // set.
                    Text(model.syncing ?: "Nothing in this row yet.", style = titleStyle.copy(fontSize = 28.sp))
                } else {
                    // Hero: poster and metadata.
                    Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                        Poster(title.poster, title.year, modifier = Modifier.width(108.dp).height(150.dp))
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(title.name, style = titleStyle.copy(fontSize = 30.sp), maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Text(
                                listOfNotNull(title.year, title.rating, title.categoryName, if (favorites.contains("$kind:${title.id}")) "Favorite" else null).joinToString("   ·   "),
                                style = quietStyle, maxLines = 1,
                            )
                            Text(title.plot ?: "OK plays this.", style = quietStyle, maxLines = 3)
                            Text("${titleIndex + 1} of ${visibleTitles.size}    ·    left and right move    ·    up and down jump a page", style = quietStyle, maxLines = 1)
                        }
                    }
                    // Poster row.
                    if (visibleTitles.isNotEmpty()) {
                        val window = 7
                        // With 30 titles and titleIndex 28, start is 25, clamped to 23, so posters
                        // 23 to 29 show and the selection sits at slot 5.
                        val start = (titleIndex - 3).coerceIn(0, (visibleTitles.size - window).coerceAtLeast(0))
                        Row(modifier = Modifier.fillMaxWidth().height(116.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            visibleTitles.drop(start).take(window).forEachIndexed { i, item ->
                                val selected = zone == 1 && (start + i) == titleIndex
                                Box(
                                    modifier = Modifier.width(78.dp).fillMaxHeight()
                                        .background(raised)
                                        .border(if (selected) 2.dp else 1.dp, if (selected) copper else line),
                                ) {
                                    Poster(item.poster, item.year, modifier = Modifier.fillMaxSize())
                                }
                            }
                        }
                    }
                }
                if (menu) {
                    val category = shelf as? ShelfRow.Category
                    // A non-category shelf yields null, which is not true, so the label falls back
                    // to Pin.
                    val pinned = category?.let {
                        model.libraryPinned.contains("$kind:${it.id}")
                    } == true
                    val options = listOf(if (pinned) "Unpin" else "Pin", "Hide category", "Favorite title", "Close")
                    options.forEachIndexed { i, label ->
                        Text(label, style = quietStyle.copy(color = if (i == menuIndex) copper else muted))
                    }
                }
                model.message?.let { Text(it, style = quietStyle.copy(color = copper)) }
            }
        }
    }
}

/** Poster artwork for a title, or its year when there is no artwork. */
@Composable
private fun Poster(url: String?, fallbackYear: String?, modifier: Modifier) {
    // A blank URL counts as no artwork, the same as null.
    if (!url.isNullOrBlank()) {
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    } else {
        Box(modifier = modifier.background(raised), contentAlignment = Alignment.Center) {
            // The placeholder box keeps the same size as real artwork so the poster row stays
            // even.
            Text(fallbackYear ?: "No art", style = quietStyle, maxLines = 1)
        }
    }
}

private fun episodeKeys(
    keyEvent: KeyEvent,
    episodes: List<EpisodeEntity>,
    index: Int,
    setIndex: (Int) -> Unit,
    series: TitleEntity?,
    model: AppModel,
): Boolean {
    when (keyEvent.key) {
        // Up and Left share one action, as do Down and Right, each stepping by keySteps and
        // clamped to the list ends.
        Key.DirectionUp, Key.DirectionLeft -> setIndex((index - keySteps(keyEvent)).coerceAtLeast(0))
        Key.DirectionDown, Key.DirectionRight -> setIndex((index + keySteps(keyEvent)).coerceAtMost(episodes.lastIndex))
        Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
            // The index comes from the caller's state, which the movement keys keep inside the
            // list.
            val ep = episodes[index]
            model.watch(
                WatchChoice(
                    "episode", ep.id, ep.title, ep.ext,
                    poster = series?.poster, seriesId = series?.id,
                )
            )
        }
        else -> return false
    }
    return true
}

internal fun shelfRows(
    kind: String,
    categories: List<CategoryEntity>,
    pinned: List<String>,
    hidden: List<String>,
): List<ShelfRow> {
    // Hidden categories are dropped first, so a key that is both pinned and hidden produces no
    // row.
    val visible = categories.filter { !hidden.contains("$kind:${it.id}") }
    // Pinned rows follow the order of the pinned list; keys for another kind are skipped.
    val pinnedRows = pinned.mapNotNull { key ->
        if (!key.startsWith("$kind:")) return@mapNotNull null
        visible.firstOrNull { "$kind:${it.id}" == key }?.let { ShelfRow.Category(it.id, it.name, true) }
    }
    // Remaining categories keep their original order and are marked unpinned, so no category
    // appears twice.
    val rest = visible.filter { !pinned.contains("$kind:${it.id}") }.map { ShelfRow.Category(it.id, it.name, false) }
    // Search and New always lead, keeping them at indices 0 and 1 whatever the categories are.
    return listOf(ShelfRow.Search, ShelfRow.New) + pinnedRows + rest
}

private fun shelfLabel(row: ShelfRow): String = when (row) {
    ShelfRow.Search -> "Search"
    ShelfRow.New -> "New"
    is ShelfRow.Category -> if (row.pinned) "Pin  ${row.name}" else row.name
}

internal fun titlesFor(
    shelf: ShelfRow?,
    titles: List<TitleEntity>,
    query: String,
    hidden: List<String>,
    kind: String,
): List<TitleEntity> {
    // Titles in hidden categories are excluded from every shelf, Search and New included.
    val visible = titles.filter { !hidden.contains("$kind:${it.categoryId}") }
    return when (shelf) {
        ShelfRow.Search -> {
            val q = query.trim()
            // A trimmed query shorter than 2 characters returns nothing, and at most 80 matches
            // are kept.
            if (q.length < 2) emptyList() else visible.filter { it.name.contains(q, ignoreCase = true) }.take(80)
        }
        ShelfRow.New -> {
            // The cutoff is 14 days back, 1,209,600,000 ms; an added value of 0 stays 0 and so
            // never counts as new.
            val cutoff = System.currentTimeMillis() - 14L * 24 * 60 * 60 * 1000
            visible.filter { addedMs(it.added) >= cutoff }.take(80)
        }
        is ShelfRow.Category -> visible.filter { it.categoryId == shelf.id }
        null -> emptyList()
    }
}

/** Values from 1 up to 10^10 are taken as epoch seconds and converted to millis. */
private fun addedMs(added: Long): Long = if (added in 1..9_999_999_999L) added * 1000 else added
