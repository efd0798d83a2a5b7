/*
 * Hosts the app's single Compose tree: the activity turns back-style keys into back-dispatcher
 * presses, draws whichever screen the shared AppModel names, and stacks an update offer and an
 * exit confirmation above it. AppModel carries the shared state: its screen picks the composable,
 * updateOffer, updateDismissed and exitPrompt decide the overlays, and LocalOverlay hands the
 * screens a Boolean that is true while either overlay is showing. The exit prompt clears
 * exitPrompt on Stay or finishes the activity on Leave.
 */
package ai.zalnezo.rabbitears

import ai.zalnezo.rabbitears.ui.GuideScreen
import ai.zalnezo.rabbitears.ui.HomeScreen
import ai.zalnezo.rabbitears.ui.LibraryScreen
import ai.zalnezo.rabbitears.ui.LiveScreen
import ai.zalnezo.rabbitears.ui.LocalOverlay
import ai.zalnezo.rabbitears.ui.PairScreen
import ai.zalnezo.rabbitears.ui.PlayerScreen
import ai.zalnezo.rabbitears.ui.SettingsScreen
import ai.zalnezo.rabbitears.ui.SportsScreen
import ai.zalnezo.rabbitears.ui.UpdateScreen
import ai.zalnezo.rabbitears.ui.copper
import ai.zalnezo.rabbitears.ui.ground
import ai.zalnezo.rabbitears.ui.quietStyle
import ai.zalnezo.rabbitears.ui.titleStyle

import android.os.Bundle
import android.view.KeyEvent

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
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
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {

    /** Back, Escape and gamepad B all route to the activity's OnBackPressedDispatcher,
     *  once per press; the key event is consumed either way. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only these three key codes count as back; every other key goes through the default
        // dispatch in super.
        val isBack = when (event.keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_BUTTON_B -> true
            else -> false
        }
        if (!isBack) return super.dispatchKeyEvent(event)
        // A held key sends repeated ACTION_DOWN events with repeatCount 1, 2 and so on, and
        // releasing it sends ACTION_UP; only the first down event triggers a back press.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0)
            onBackPressedDispatcher.onBackPressed()
        // Because super is skipped here, the views and the activity's default key handling never
        // receive these keys.
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // viewModel() keeps returning the same AppModel for this activity across
            // recompositions and configuration changes, so screen state survives rotation.
            val model: AppModel = viewModel()
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(ground),
                contentAlignment = Alignment.TopStart,
            ) {
                val s = model.screen
                // Update offer overlays any screen except the player.
                val offering = model.updateOffer != null && !model.updateDismissed && s !is Screen.Player
                // The screen below is composed knowing whether an overlay sits above it.
                CompositionLocalProvider(LocalOverlay provides (offering || model.exitPrompt)) { when (s) {
                    Screen.Pair -> PairScreen(model)
                    Screen.Home -> HomeScreen(model)
                    Screen.Guide -> GuideScreen(model, drawerOpen = false)
                    Screen.Live -> LiveScreen(model)
                    is Screen.Library -> LibraryScreen(model, s.kind, s.searching)
                    Screen.Sports -> SportsScreen(model)
                    Screen.Settings -> SettingsScreen(model)
                    is Screen.Player -> PlayerScreen(model, s.target)
                } }
                // Children later in the Box draw on top, so the update screen covers the current
                // screen and the exit prompt drawn after it covers both.
                if (offering) UpdateScreen(model)
                // Exit confirm overlays whatever screen is showing.
                if (model.exitPrompt) {
                    // Keying remember on the model keeps the same lambda instance between
                    // recompositions.
                    val dismiss = remember(model) { { model.exitPrompt = false } }
                    val confirm = remember(this@MainActivity) { { finish() } }
                    ExitPrompt(onStay = dismiss, onLeave = confirm)
                }
            }
        }
    }
}

/** Full-screen "Leave Rabbit Ears?" overlay. Left/Up selects Stay, Right/Down selects Leave,
 *  and Center/Enter confirms the current choice. */
@Composable
private fun ExitPrompt(onStay: () -> Unit, onLeave: () -> Unit) {
    var index by remember { mutableIntStateOf(0) } // 0 = Stay (default), 1 = Leave
    val requester = remember { FocusRequester() }
    // Runs once when the prompt enters composition, pulling focus onto the Column so D-pad keys
    // reach its handler without the user navigating to it.
    LaunchedEffect(Unit) { requester.requestFocus() }
    // The most recently added enabled back callback wins, so while the prompt is shown, Back from
    // dispatchKeyEvent dismisses it instead of reaching the screen beneath.
    BackHandler { onStay() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ground.copy(alpha = 0.92f))
            .focusRequester(requester)
            .onPreviewKeyEvent { e ->
                if (e.type == KeyEventType.KeyDown) {
                    // A preview handler sees keys before focused children, and returning true
                    // consumes them; key-up and unlisted keys return false and pass on.
                    when (e.key) {
                        Key.DirectionLeft, Key.DirectionUp -> { index = 0; true }
                        Key.DirectionRight, Key.DirectionDown -> { index = 1; true }
                        Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                            // Enter while Leave is selected calls finish() on the activity.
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
            // The selected choice is drawn in titleStyle, with Stay additionally tinted copper,
            // and the other choice in quietStyle.
            Text("Stay", style = if (index == 0) titleStyle.copy(color = copper) else quietStyle)
            Text("Leave", style = if (index == 1) titleStyle else quietStyle)
        }
    }
}
