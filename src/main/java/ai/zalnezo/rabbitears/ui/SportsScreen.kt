/*
 * The sports room lets the viewer browse upcoming games for followed teams and manage those teams.
 * SportsScreen loads a board of games and teams from the model, shows a large panel for the
 * selected slot above a scrolling window, and maps remote keys to playing, jumping, unfollowing or
 * opening the guide. Two sub-flows replace the whole room while they are active: PickChannel, for
 * a game that has no matched channel, and AddTeam, for the add row. PickChannel narrows the full
 * channel list with channelsForNetwork. AddTeam loads leagues and teams as JSON, groups teams by
 * first letter, and passes its state holders to AddTeamKeyHandler.
 */
package ai.zalnezo.rabbitears.ui

import ai.zalnezo.rabbitears.AppModel
import ai.zalnezo.rabbitears.Screen
import ai.zalnezo.rabbitears.SportsBoard
import ai.zalnezo.rabbitears.SportsGame
import ai.zalnezo.rabbitears.WatchChoice
import ai.zalnezo.rabbitears.data.ChannelEntity
import ai.zalnezo.rabbitears.match.normalizeName

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

/** The sports room: upcoming games for followed teams, then a follow-a-team flow. */
@Composable
fun SportsScreen(model: AppModel) {
    // Null until the first load finishes; until then games and teams read as empty, so the only
    // slot is the add row.
    var board by remember { mutableStateOf<SportsBoard?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // One index runs over games, then teams, then the add row. For example, 3 games and 2 teams
    // give games at 0–2, teams at 3–4 and the add row at 5.
    var selected by remember { mutableIntStateOf(0) }
    var adding by remember { mutableStateOf(false) }
    // Non-null while the channel picker is shown for this game.
    var needsChannel by remember { mutableStateOf<SportsGame?>(null) }
    // Read here so the reload effect below is keyed on the current lineup.
    val lines = model.lines

    // Reloads the board whenever the lineup changes, and after the add-team flow. A failed load
    // keeps the previous board on screen and only sets the error line; a load that works clears it.
    LaunchedEffect(lines, adding) {
        try {
            board = model.sportsBoard()
            loadError = null
        } catch (e: Exception) {
            // A null exception message falls back to a fixed line.
            loadError = e.message ?: "Schedule couldn't refresh."
        }
    }
    // Back goes home only while neither sub-flow is shown; each sub-flow registers its own back
    // handler.
    BackHandler(!adding && needsChannel == null) {
        model.screen = Screen.Home
    }

    // Each sub-flow takes the whole screen, so returning early keeps the room from being composed
    // underneath it.
    if (adding) {
        AddTeam(model, onClose = { adding = false })
        return
    }
    needsChannel?.let { game ->
        PickChannel(model, game, onClose = { needsChannel = null })
        return
    }

    val games = board?.games.orEmpty()
    val teams = board?.teams.orEmpty()
    // With 3 games and 2 teams this is 6 slots, so the last valid index is 5.
    val slots = games.size + teams.size + 1             // + the add row
    // The handler is rebuilt when the lists change so its indexes match what is drawn. It reads
    // selected through the state delegate, so it always sees the current value.
    val onKey = remember(slots, games, model, teams) {
        handler@{ event: KeyEvent ->
            val key = event.key
            when {
                // The selection moves by keySteps(event) and stops at the last slot. For example,
                // from 4 of 6 slots a step of 3 stops at 5.
                key == Key.DirectionDown -> { selected = (selected + keySteps(event)).coerceAtMost(slots - 1); true }
                // The selection stops at the first slot.
                key == Key.DirectionUp -> { selected = (selected - keySteps(event)).coerceAtLeast(0); true }
                // Right saves the game's first alternate channel for its network.
                key == Key.DirectionRight -> {
                    // On a team or the add row, the key is not consumed.
                    val game = games.getOrNull(selected) ?: return@handler false
                    val alt = game.alternates.firstOrNull()
                    val network = game.network
                    // Both an alternate and a network are needed. Otherwise the key is passed on
                    // unconsumed.
                    if (alt != null && network != null) {
                        model.preferNetwork(network, alt)
                        true
                    } else false
                }
                key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter -> {
                    // A game with a matched channel plays now; one without opens the picker
                    // instead.
                    if (selected < games.size) {
                        val game = games[selected]
                        if (game.watch != null) openGame(model, game) else needsChannel = game
                        true
                    } else if (selected < games.size + teams.size) {
                        // Teams aren't playable — jump to that team's next game.
                        val team = teams[selected - games.size]
                        // Matches the team name against either side and takes the first game in
                        // board order.
                        val index = games.indexOfFirst {
                            it.homeName == team.name || it.awayName == team.name
                        }
                        if (index >= 0) selected = index
                        else model.message = "No upcoming game for ${team.name}."
                        true
                    } else {
                        // Setting this swaps in AddTeam. When it closes, adding goes back to false
                        // and the effect keyed on it reloads the board.
                        adding = true
                        true
                    }
                }
                key == Key.Menu -> {
                    // This index is negative on a game and past the end on the add row. getOrNull
                    // returns null in both cases, so only a team row unfollows.
                    val teamIndex = selected - games.size
                    val team = teams.getOrNull(teamIndex)
                    if (team != null) {
                        model.unfollow(team.league, team.teamId)
                    } else {
                        // On a game: open the guide at it.
                        games.getOrNull(selected)?.let {
                            // The guide opens at the game's search text, its matched channel if
                            // there is one, and its start time.
                            model.openGuide(search = it.guideSearch, channelId = it.watch?.id, startMs = it.startMs)
                        }
                    }
                    // Menu is consumed on every row, including the add row, where it does nothing.
                    true
                }
                else -> false
            }
        }
    }

    Room(onKey) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxSize()) {
            Text("SPORTS", style = labelStyle)
            board?.note?.let {
                Text(it, style = quietStyle.copy(color = copper),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Shown alongside the last board that loaded, which stays on screen.
            loadError?.let { Text(it, style = quietStyle.copy(color = copper), maxLines = 1) }
            model.message?.let { Text(it, style = quietStyle.copy(color = copper), maxLines = 2) }

            // Large hero area: the selected game, team, or the add prompt.
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.fillMaxWidth().background(raised).padding(16.dp),
            ) {
                if (selected < games.size) {
                    val game = games[selected]
                    // The time line turns sage while the game is on now.
                    Text(game.whenLine, style = labelStyle.copy(color = if (game.onNow) sage else muted))
                    Text(
                        game.label,
                        style = titleStyle.copy(fontSize = 30.sp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The channel line is sage when a channel is matched and copper when the
                    // viewer will have to pick one.
                    Text(
                        game.where,
                        style = quietStyle.copy(color = if (game.watch != null) sage else copper),
                        maxLines = 1,
                    )
                    // The hint shows whenever alternates exist. The Right key itself also needs a
                    // network.
                    if (game.alternates.isNotEmpty()) {
                        Text(
                            "Right saves ${game.alternates.first().title} for this network.",
                            style = quietStyle, maxLines = 1,
                        )
                    }
                    Text(
                        if (game.watch != null) "OK plays this channel."
                        else "OK lists channels on ${game.network ?: "the network"}.",
                        style = quietStyle,
                    )
                } else if (selected < games.size + teams.size) {
                    val team = teams[selected - games.size]
                    Text("YOUR TEAM", style = labelStyle)
                    Text(team.name, style = titleStyle.copy(fontSize = 30.sp),
                        maxLines = 1)
                    Text("${team.abbreviation}    ·    OK jumps to the next game. Menu unfollows.",
                        style = quietStyle)
                } else {
                    Text("ADD A TEAM", style = labelStyle)
                    Text("Leagues", style = titleStyle.copy(fontSize = 30.sp))
                    Text(
                        "OK opens NFL, NBA, MLB, NHL, college, MLS, and the European cups.",
                        style = quietStyle, maxLines = 2,
                    )
                }
            }

            // The list under the hero, a window around the selection.
            val start = (selected - 2).coerceIn(0, (slots - 6).coerceAtLeast(0))
            // The window starts two rows above the selection and is clamped so that it never runs
            // past the last slot. For example, with 10 slots and selection 9, start is 7 clamped
            // to 4, showing 4–9. With 3 slots, start is 0 and all three show.
            for (index in start until minOf(start + 6, slots)) {
                val chosen = index == selected
                val line = when {
                    index < games.size -> "${games[index].whenLine}   ${games[index].label}"
                    index < games.size + teams.size -> teams[index - games.size].name
                    else -> "Add a team"
                }
                Text(
                    line,
                    style = quietStyle.copy(color = if (chosen) copper else ink),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** Pick the channel to play when nothing in the lineup matches the game. */
@Composable
private fun PickChannel(model: AppModel, game: SportsGame, onClose: () -> Unit) {
    // Filled once by the effect below. It stays empty if there is no network or the channel load
    // fails.
    var matches by remember { mutableStateOf<List<ChannelEntity>>(emptyList()) }
    var selected by remember { mutableIntStateOf(0) }
    var ready by remember { mutableStateOf(false) }

    // Runs once per game label. A failed channel load becomes an empty list, which leads to the
    // guide prompt.
    LaunchedEffect(game.label) {
        val network = game.network.orEmpty()
        val channels = runCatching { model.allChannels() }
            .getOrDefault(emptyList())
        // A missing or blank network skips the filter and gives no matches.
        matches = if (network.isBlank()) emptyList() else channels.channelsForNetwork(network)
        // Separates still loading from loaded but empty in the status line.
        ready = true
    }
    BackHandler(onBack = onClose)

    // Matches and selected are read through state, so this remembered lambda sees the loaded list
    // without being rebuilt.
    val onKey = remember(game, model) {
        { event: KeyEvent ->
            val key = event.key
            when {
                // Stops at the last match, or at 0 when there are none.
                key == Key.DirectionDown -> { selected = (selected + keySteps(event)).coerceAtMost((matches.size - 1).coerceAtLeast(0)); true }
                key == Key.DirectionUp -> { selected = (selected - keySteps(event)).coerceAtLeast(0); true }
                key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter -> {
                    // Null when there are no matches, which sends OK to the guide instead.
                    val channel = matches.getOrNull(selected)
                    if (channel != null) {
                        // Remember the pick, and start this game now.
                        game.network?.let { network -> model.preferNetwork(network, WatchChoice("live", channel.streamId, channel.name, live = true, poster = channel.logo)) }
                        // The saved preference carries the channel's name, while the stream
                        // started now is titled with the game label.
                        model.watch(WatchChoice("live", channel.streamId, game.label, live = true, poster = channel.logo))
                    } else {
                        // With no channel chosen, the guide opens at the game's search text and
                        // start time, with no channel id.
                        model.openGuide(search = game.guideSearch, startMs = game.startMs)
                    }
                    true
                }
                else -> false
            }
        }
    }

    Room(onKey) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxSize()) {
            Text("PICK A CHANNEL", style = labelStyle)
            Text(game.label, style = titleStyle.copy(fontSize = 28.sp),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                when {
                    !ready -> "Looking through the lineup"
                    matches.isEmpty() -> "No channel named ${game.network ?: "that network"}. OK opens the guide."
                    else -> "OK plays ${game.network} and remembers it for next time."
                },
                style = quietStyle, maxLines = 2,
            )
            // Eight rows start three above the selection and are clamped to the end. For example,
            // with 20 matches and selection 19, start is 16 clamped to 12, showing 12–19.
            val start = (selected - 3).coerceIn(0, (matches.size - 8).coerceAtLeast(0))
            matches.drop(start).take(8).forEachIndexed { offset, channel ->
                Text(
                    channel.name,
                    style = quietStyle.copy(color = if (offset + start == selected) copper else ink),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** Channels whose name carries the broadcast network, or is carried by it. */
private fun List<ChannelEntity>.channelsForNetwork(network: String): List<ChannelEntity> {
    // Both sides go through normalizeName, so the comparison uses the same form.
    val needle = normalizeName(network)
    // A normalized network shorter than two characters matches nothing.
    if (needle.length < 2) return emptyList()
    return filter { channel ->
        val names = normalizeName(channel.name)
        // A channel matches if its name contains the network, or if its name is at least four
        // characters and is contained in the network name. Results are capped at the first 40 in
        // list order.
        names.contains(needle) || (names.length >= 4 && needle.contains(names))
    }.take(40)
}

/**
 * Plays the matched channel if there is one, and otherwise opens the guide at the game's search
 * text and start time. SportsScreen only calls this when watch is set.
 */
private fun openGame(model: AppModel, game: SportsGame) {
    game.watch?.let { model.watch(it) } ?: model.openGuide(search = game.guideSearch, startMs = game.startMs)
}

/** Browse competitions, then a chosen league's teams — letter by letter, like
 *  searching a contacts list. */
@Composable
private fun AddTeam(model: AppModel, onClose: () -> Unit) {
    // Holders are kept as objects, not just delegates, so they can be handed to AddTeamKeyHandler
    // below.
    val leaguesState = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var leagues by leaguesState
    // Null means the league list is shown; set means that league's teams are shown.
    val leagueState = remember { mutableStateOf<Pair<String, String>?>(null) } // id to name
    var league by leagueState
    var teams by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Keys take the form "league:teamId", built the same way as in the rows below.
    val followedState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var followed by followedState
    val selectedState = remember { mutableIntStateOf(0) }
    var selected by selectedState
    // A league's teams are browsed by first letter, or found by name.
    val letterState = remember { mutableIntStateOf(0) }
    var letter by letterState
    val queryState = remember { mutableStateOf("") }
    val query by queryState
    val findingState = remember { mutableStateOf(false) }
    var finding by findingState

    // Runs once. A failed leagues call gives an empty list, and items missing an id or name are
    // skipped by runCatching.
    LaunchedEffect(Unit) {
        val array = runCatching { model.leagues() }.getOrNull()?.optJSONArray("leagues")
        leagues = buildList {
            for (index in 0 until (array?.length() ?: 0)) {
                val item = array?.optJSONObject(index) ?: continue
                runCatching { add(item.getString("id") to item.getString("name")) }
            }
        }
        // Mark what is already followed.
        followed = runCatching { model.sportsBoard() }
            .getOrNull()?.teams?.map { "${it.league}:${it.teamId}" }?.toSet().orEmpty()
    }
    // Keyed on the league id. Clearing the league returns early and keeps the previous teams list.
    LaunchedEffect(league?.first) {
        val id = league?.first ?: return@LaunchedEffect
        val array = runCatching { model.teams(id) }.getOrNull()?.optJSONArray("teams")
        teams = buildList {
            for (index in 0 until (array?.length() ?: 0)) {
                array?.optJSONObject(index)?.let { add(it) }
            }
        }
        // Reset so that a selection or letter from the previous league does not carry over.
        selected = 0
        letter = 0
    }

    // The first letters this league's team names start with.
    val sections = teams.mapNotNull { it.optString("name").firstOrNull()?.uppercaseChar() }.distinct()
    // Search takes over once finding is on and the query has at least two characters. With no
    // first letters, every team shows; otherwise only the current letter's teams show.
    val visible = when {
        finding && query.length >= 2 -> teams.filter {
            it.optString("name").contains(query, ignoreCase = true)
        }
        sections.isEmpty() -> teams
        else -> {
            // The letter is clamped into range. For example, with sections A, B and C and letter
            // 5, it becomes 2, so C is shown.
            val section = sections[letter.coerceIn(0, sections.lastIndex)]
            teams.filter { it.optString("name").firstOrNull()?.uppercaseChar() == section }
        }
    }
    // Back unwinds one level at a time: first the search, then the league, then the flow itself.
    BackHandler {
        when {
            finding -> finding = false
            league != null -> league = null
            else -> onClose()
        }
    }
    // Rebuilt when the filtered list or the letters change, so the handler indexes what is drawn.
    val onKey = remember(visible, sections, model) {
        AddTeamKeyHandler(visible, sections, model, selectedState, leagueState, leaguesState, findingState, letterState, followedState, queryState)
    }

    Room(onKey) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(league?.second ?: "ADD A TEAM", style = labelStyle)
            if (league == null) {
                leagues.forEachIndexed { index, (_, name) ->
                    Text(name, style = quietStyle.copy(color = if (index == selected) copper else ink))
                }
            } else {
                // An index outside the letters shows an empty letter label here.
                val current = sections.getOrNull(letter)
                Text(
                    when {
                        finding -> "Find  " + query.ifBlank { "type a name" }
                        else -> "Letter  " + (current?.toString() ?: "")
                    },
                    style = titleStyle.copy(color = copper),
                )
                Text(
                    "Left and right change letter. Menu finds by name. OK follows.",
                    style = quietStyle,
                )
                // Nine rows start four above the selection, with no clamp at the end. For example,
                // selection 10 starts at 6 and shows 6–14, or fewer rows near the end of the list.
                val start = (selected - 4).coerceAtLeast(0)
                visible.drop(start).take(9).forEachIndexed { offset, item ->
                    val index = offset + start
                    // Built in the same form as the followed set, so already-followed teams are
                    // marked.
                    val key = "${item.optString("league")}:${item.optString("teamId")}"
                    Text(
                        item.optString("name") + if (key in followed) "   Following" else "",
                        style = quietStyle.copy(color = if (index == selected) copper else ink),
                    )
                }
            }
        }
    }
}
