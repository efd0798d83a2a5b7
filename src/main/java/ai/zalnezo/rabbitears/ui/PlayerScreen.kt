/*
 * Builds the full-screen video player: an ExoPlayer is built and prepared for each target URL,
 * shown through a PlayerView with no built-in controller, and covered by a bottom overlay with
 * progress, title, status, hints and the audio, subtitle and fit menu. Separate coroutines poll
 * the player to save VOD progress, refresh the overlay clock, retry a stalled live playlist once,
 * and count down to the next episode after playback ends. The menu, fit, countdown and cancel
 * flags live in remembered MutableState objects that are passed as objects to the key handler, the
 * Back handler and the listener effect, so they all read and write the same state. Most state is
 * keyed on target.url and resets when the URL changes, while the retry flag is keyed on target.id.
 */
package ai.zalnezo.rabbitears.ui

import ai.zalnezo.rabbitears.AppModel
import ai.zalnezo.rabbitears.PlayTarget
import ai.zalnezo.rabbitears.WatchChoice
import androidx.activity.compose.BackHandler
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay

@OptIn(UnstableApi::class)
@Composable
fun PlayerScreen(model: AppModel, target: PlayTarget) {
    val context = LocalContext.current
    // Keyed on target.url, so a new URL builds a new player, and the listener effect keyed on the
    // old player instance is disposed.
    val player = remember(target.url) {
        // Fall back to a VLC user agent when the target has none.
        val mediaSourceFactory = DefaultMediaSourceFactory(
            DefaultHttpDataSource.Factory()
                .setUserAgent(target.userAgent.ifBlank { "VLC/3.0.20 LibVLC/3.0.20" }),
        )
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .build().apply {
                val media = MediaItem.fromUri(target.url)
                // Resume from the saved position, but only for non-live media.
                if (!target.live && target.positionMs > 0) {
                    setMediaItem(media, target.positionMs)
                } else {
                    setMediaItem(media)
                }
                // Set before prepare(), so playback starts as soon as the media is ready, with no
                // separate play call.
                playWhenReady = true
                prepare()
            }
    }
    // Keyed on id, not URL, so the flag stays true after replayAsTransportStream if the replayed
    // target keeps its id, which stops a second retry.
    val triedTs = remember(target.id) { mutableStateOf(false) }
    var triedTransportStream by triedTs
    // Handed to the listener as a MutableState; when it turns true, the next-episode effect below
    // restarts.
    val ended = remember(target.url) { mutableStateOf(false) }
    val finished by ended

    // Listen while this exact player is on screen and let it go afterwards.
    DisposableEffect(player) { playerListenerEffect(player, ended, target, model, triedTs, this) }

    // Save VOD progress periodically. Live progress means nothing.
    LaunchedEffect(player, target.live) {
        // The effect restarts if target.live changes, so a target that turns live stops saving.
        if (target.live) return@LaunchedEffect
        while (true) {
            // The delay comes first, so the first save happens ten seconds in. An unknown duration
            // is negative in Media3 and is saved as 0.
            delay(10_000)
            model.saveProgress(player.currentPosition, player.duration.coerceAtLeast(0))
        }
    }

    // A live `.m3u8` that is still not playing after eight seconds is
    // retried once as a transport stream.
    LaunchedEffect(player, target.url) {
        // The substring check also matches ".m3u8" inside a query string.
        if (!target.live || !target.url.contains(".m3u8")) return@LaunchedEffect
        delay(8_000)
        // Both stalled states count, and a position under 500 ms means almost nothing has played.
        // Example: after eight seconds in STATE_BUFFERING at position 0 with the flag false, the
        // flag is set and the replay is requested; at position 3000 nothing happens.
        if ((player.playbackState == Player.STATE_BUFFERING ||
                player.playbackState == Player.STATE_IDLE) &&
            player.currentPosition < 500 && !triedTransportStream
        ) {
            triedTransportStream = true
            model.replayAsTransportStream(target)
        }
    }

    // Each state object is paired with a read-only delegate for drawing. Writes go through the
    // objects passed to PlayerKeyHandler, playerBack and the listener.
    val fillState = remember(target.url) { mutableStateOf(false) }
    val fill by fillState
    val menuState = remember(target.url) { mutableStateOf(false) }
    val showTracks by menuState
    // Holds "root", "audio" or "text", the page names that menuKey and MenuList both switch on.
    val pageState = remember(target.url) { mutableStateOf("root") }
    val trackPage by pageState
    val indexState = remember(target.url) { mutableIntStateOf(0) }
    val selectedTrack by indexState
    val nextState = remember(target.url) { mutableStateOf<WatchChoice?>(null) }
    var nextEpisode by nextState
    var secondsUntilNext by remember(target.url) { mutableIntStateOf(10) }
    val cancelState = remember(target.url) { mutableStateOf(false) }
    val nextCancelled by cancelState
    // Playback clock shown in the overlay.
    var position by remember(target.url) { mutableLongStateOf(0L) }
    var duration by remember(target.url) { mutableLongStateOf(0L) }
    var playing by remember(target.url) { mutableStateOf(true) }
    // The overlay clock updates at most twice a second. Ended playback counts as not playing, even
    // while playWhenReady stays true.
    LaunchedEffect(player) {
        while (true) {
            position = player.currentPosition.coerceAtLeast(0L)
            duration = player.duration.coerceAtLeast(0L)
            playing = player.playWhenReady && player.playbackState != Player.STATE_ENDED
            delay(500)
        }
    }

    // After an episode ends, count down and then play the next one.
    LaunchedEffect(finished, target.id) {
        // Keyed on finished and target.id, so the effect restarts when ended flips. A cancel made
        // before the end skips the countdown entirely.
        if (!finished || target.live || nextCancelled) return@LaunchedEffect
        val next = model.nextEpisode(target.seriesId, target.id) ?: return@LaunchedEffect
        nextEpisode = next
        // Ten one-second ticks show 10 down to 1. The cancel check runs after each delay, so a
        // Back press during the last second still stops model.watch.
        for (remaining in 10 downTo 1) {
            secondsUntilNext = remaining
            delay(1_000)
            if (nextCancelled) return@LaunchedEffect
        }
        model.watch(next)
    }

    // Disabled while the guide covers the video, so Back goes to the guide instead.
    BackHandler(enabled = !model.guideOverVideo) {
        playerBack(target, model, player, menuState, nextState, cancelState)
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The factory runs once. Update runs on recomposition and reassigns the remembered player
        // after a URL change. ZOOM crops the video to fill the screen; FIT letterboxes it.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    useController = false
                    this.player = player
                }
            },
            update = { view ->
                view.player = player
                view.resizeMode = if (fill) {
                    AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                } else {
                    AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
            },
        )

        // The guide is drawn over this same player view.
        if (model.guideOverVideo) {
            // The guide replaces the overlay and key handler, while the video keeps playing
            // underneath.
            GuideScreen(model, drawerOpen = false)
        } else {

        // Read straight from player.currentTracks, not from Compose state, so the lists only
        // refresh when this part recomposes for another reason.
        val audioTracks = trackChoices(player, C.TRACK_TYPE_AUDIO)
        val textTracks = trackChoices(player, C.TRACK_TYPE_TEXT)

        Room(
            PlayerKeyHandler(audioTracks, textTracks, target, player, model, menuState, pageState, indexState, fillState, nextState, cancelState),
            false,
            0f,
            false,
        ) {
            Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(ground.copy(alpha = 0.82f))
                    .padding(horizontal = 28.dp, vertical = 16.dp),
            ) {
                // Shown only for VOD with a known duration. Example: 30 000 ms of 120 000 ms gives
                // a bar filled to 0.25.
                if (!target.live && duration > 0L) {
                    val progress = (position.toFloat() / duration).coerceIn(0f, 1f)
                    Box(Modifier.fillMaxWidth().height(4.dp).background(line)) {
                        // The fill box is skipped at zero, which avoids drawing a zero-width box.
                        if (progress > 0f) {
                            Box(Modifier.fillMaxWidth(progress).fillMaxHeight().background(copper))
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Text("${mediaClock(position)}    ·    ${mediaClock(duration)}", style = quietStyle)
                }
                Text(
                    target.title,
                    style = titleStyle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (target.live) {
                    Text("LIVE", style = labelStyle.copy(color = billsRed))
                } else if (!playing) {
                    Text("PAUSED", style = labelStyle)
                }
                // The branches are checked in priority order: a pending countdown beats the menu.
                // On the root page the hint repeats the highlighted entry, and getOrElse blanks an
                // index past the four entries.
                Text(
                    when {
                        nextEpisode != null && !nextCancelled -> "Next episode in $secondsUntilNext. OK plays it. Back cancels."
                        showTracks && trackPage == "root" ->
                            listOf("Audio", "Subtitles", if (fill) "Fit" else "Fill", "Close")
                                .getOrElse(selectedTrack) { "" }
                        showTracks -> "OK chooses. Back closes."
                        target.live -> "Up changes channel. Down opens the guide. Menu is audio, subtitles, and fit."
                        else -> "Left and right move ten seconds. Down moves thirty. OK pauses. Menu is audio, subtitles, and fit."
                    },
                    style = quietStyle,
                )
                model.message?.let { Text(it, style = quietStyle.copy(color = copper)) }
                if (showTracks) {
                    MenuList(trackPage, selectedTrack, audioTracks, textTracks, fill)
                }
            }
        }
        }
    }
}

/**
 * Draws the open menu page as lines of text and highlights the entry at index. Page names and
 * entry order must match menuKey, so the highlight and the OK action refer to the same item. An
 * empty audio or subtitle list shows one placeholder line, which menuKey counts as an item but
 * cannot apply.
 */
@Composable
private fun MenuList(
    page: String,
    index: Int,
    audio: List<TrackChoice>,
    text: List<TrackChoice>,
    fill: Boolean,
) {
    val items = when (page) {
        "audio" -> if (audio.isEmpty()) listOf("One audio track") else audio.map { it.label }
        "text" -> if (text.isEmpty()) listOf("No subtitles") else text.map { it.label }
        else -> listOf("Audio", "Subtitles", if (fill) "Fit" else "Fill", "Close")
    }
    items.forEachIndexed { itemIndex, label ->
        Text(
            label,
            style = quietStyle.copy(color = if (itemIndex == index) copper else muted),
        )
    }
}

// Handles a key press while the track menu is open. Every key is consumed.
internal fun menuKey(
    event: KeyEvent,
    page: String,
    index: Int,
    audio: List<TrackChoice>,
    text: List<TrackChoice>,
    setPage: (String) -> Unit,
    setIndex: (Int) -> Unit,
    close: () -> Unit,
    apply: (TrackChoice) -> Unit,
    toggleFit: () -> Unit,
): Boolean {
    // An empty list still counts as one item, matching the single placeholder line MenuList draws.
    // The root page always has four items.
    val itemCount = when (page) {
        "audio" -> audio.size.coerceAtLeast(1)
        "text" -> text.size.coerceAtLeast(1)
        else -> 4
    }
    when (event.key) {
        // The index is clamped at both ends. Example: on an audio page with three tracks, Down at
        // index 2 stays at 2.
        Key.DirectionUp -> setIndex((index - 1).coerceAtLeast(0))
        Key.DirectionDown -> setIndex((index + 1).coerceAtMost(itemCount - 1))
        // On the root page, entries 0 and 1 open a sub-page at its first entry, 2 toggles fit, and
        // any higher index closes the menu.
        Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
            when (page) {
                "root" -> when (index) {
                    0 -> { setPage("audio"); setIndex(0) }
                    1 -> { setPage("text"); setIndex(0) }
                    2 -> toggleFit()
                    else -> close()
                }
                "audio" -> audio.getOrNull(index)?.let { apply(it) }
                else -> text.getOrNull(index)?.let { apply(it) }
            }
        }
    }
    return true
}

/**
 * Flattens the player's current track groups of one type into menu entries, keeping only supported
 * tracks, in group order and then track order. Each label is the format label, then the language
 * code, then a numbered fallback.
 */
private fun trackChoices(player: Player, type: Int): List<TrackChoice> {
    val choices = ArrayList<TrackChoice>()
    if (type == C.TRACK_TYPE_TEXT) {
        // The text list starts with "Off" (no group, disable set), which the numbering skips.
        choices.add(TrackChoice("Off", null, 0, type, true))
    }
    for (group in player.currentTracks.groups) {
        if (group.type != type) continue
        for (i in 0 until group.length) {
            if (!group.isTrackSupported(i)) continue
            val format = group.getTrackFormat(i)
            val label = format.label ?: format.language ?: run {
                // Named tracks also count toward the number. For audio, the first entry becomes
                // "Audio 1" (size 0 plus 1). For text, "Off" already fills slot 0, so the first
                // unnamed subtitle is "Subtitles 1" (size 1).
                val number = choices.size + if (type == C.TRACK_TYPE_TEXT) 0 else 1
                if (type == C.TRACK_TYPE_AUDIO) "Audio $number" else "Subtitles $number"
            }
            choices.add(TrackChoice(label, group, i, type))
        }
    }
    return choices
}

/**
 * Rebuilds the player's track selection parameters for one choice. The "Off" entry disables the
 * type and clears its overrides. Any other entry re-enables the type and forces that track of its
 * group, replacing any earlier override of the same type.
 */
internal fun applyTrack(player: Player, choice: TrackChoice) {
    val builder = player.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(choice.type, choice.disable)
    if (choice.disable) {
        builder.clearOverridesOfType(choice.type)
    } else {
        // A non-disabling choice without a group only re-enables the type and leaves overrides as
        // they were.
        choice.group?.let { group ->
            builder.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, choice.index))
        }
    }
    player.trackSelectionParameters = builder.build()
}

/**
 * Formats milliseconds as m:ss, or as h:mm:ss from one hour up; negative input shows as 0:00.
 * Example: 3 725 000 ms is 3725 s, which gives 1:02:05, and 65 000 ms gives 1:05.
 */
private fun mediaClock(ms: Long): String {
    val totalSeconds = (ms / 1000).coerceAtLeast(0)
    val hours = totalSeconds / 3600
    val minutes = totalSeconds % 3600 / 60
    val seconds = totalSeconds % 60
    return if (hours > 0) {
        "%d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%d:%02d".format(minutes, seconds)
    }
}

// Seeks within the known duration; an unknown duration leaves the end open.
internal fun Player.seekBy(deltaMs: Long) {
    // Zero and the negative unknown-duration value both count as unknown. Example: at position 5
    // 000, a delta of -10 000 clamps to 0.
    val end = duration.takeIf { it > 0 } ?: Long.MAX_VALUE
    seekTo((currentPosition + deltaMs).coerceIn(0, end))
}

/** Listens to [player] through PlayerListener until the effect leaves, then releases the player. */
internal fun playerListenerEffect(
    player: ExoPlayer,
    ended: MutableState<Boolean>,
    target: PlayTarget,
    model: AppModel,
    triedTs: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") scope: DisposableEffectScope,
): DisposableEffectResult {
    // The same ended and triedTs objects the screen reads are passed in, so any writes by the
    // listener reach the countdown and retry effects.
    val listener = PlayerListener(ended, target, model, triedTs)
    player.addListener(listener)
    // Compose disposes this result when the player key changes or the screen leaves composition.
    return PlayerDisposableResult(player, listener)
}

/**
 * The player's Back: closes the menu [menu], then cancels the countdown to [next] ([cancelNext]),
 * and only then leaves.
 */
internal fun playerBack(
    target: PlayTarget,
    model: AppModel,
    player: ExoPlayer,
    menu: MutableState<Boolean>,
    next: MutableState<WatchChoice?>,
    cancelNext: MutableState<Boolean>,
) {
    // Each Back press handles one layer. A second press after cancelling the countdown falls
    // through, because the cancel flag is now true.
    when {
        menu.value -> menu.value = false
        next.value != null && !cancelNext.value -> cancelNext.value = true
        else -> {
            // Live position is not saved, so only VOD progress is stored before leaving.
            if (!target.live) {
                model.saveProgress(player.currentPosition, player.duration.coerceAtLeast(0))
            }
            model.leavePlayer()
        }
    }
}
