package ai.zalnezo.rabbitears

import ai.zalnezo.rabbitears.ui.GuideScreen
import ai.zalnezo.rabbitears.ui.HomeScreen
import ai.zalnezo.rabbitears.ui.LibraryScreen
import ai.zalnezo.rabbitears.ui.LiveScreen
import ai.zalnezo.rabbitears.ui.PairScreen
import ai.zalnezo.rabbitears.ui.PlayerScreen
import ai.zalnezo.rabbitears.ui.SettingsScreen
import ai.zalnezo.rabbitears.ui.SportsScreen
import ai.zalnezo.rabbitears.ui.UpdateScreen
import ai.zalnezo.rabbitears.ui.ground

import android.os.Bundle
import android.view.KeyEvent

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {

    /** Back, Escape and gamepad B all route to the activity's OnBackPressedDispatcher,
     *  once per press; the key event is consumed either way. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val isBack = when (event.keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_BUTTON_B -> true
            else -> false
        }
        if (!isBack) return super.dispatchKeyEvent(event)
        // Only the first down event fires back, so holding the key doesn't pop several screens
        // from auto-repeat.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0)
            onBackPressedDispatcher.onBackPressed()
        // Up and repeat events are consumed too, so the framework never runs its own back handling
        // on top.
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Activity-scoped, so the same model and its screen survive configuration changes.
            val model: AppModel = viewModel()
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(ground),
                contentAlignment = Alignment.TopStart,
            ) {
                // Copied to a local so the `is` branches can smart-cast it and read kind,
                // searching and target; a property read can't be smart-cast.
                val s = model.screen
                when (s) {
                    Screen.Pair -> PairScreen(model)
                    Screen.Home -> HomeScreen(model)
                    Screen.Guide -> GuideScreen(model, showAll = false)
                    Screen.Live -> LiveScreen(model)
                    is Screen.Library -> LibraryScreen(model, s.kind, s.searching)
                    Screen.Sports -> SportsScreen(model)
                    Screen.Settings -> SettingsScreen(model)
                    is Screen.Player -> PlayerScreen(model, s.target)
                }
                // Update offer overlays any screen except the player.
                if (model.updateOffer != null && !model.updateDismissed &&
                    model.screen !is Screen.Player) {
                    UpdateScreen(model)
                }
                // Exit confirm overlays whatever screen is showing.
                if (model.exitPrompt) {
                    // Keyed on model, so recompositions reuse the same lambda while the model is
                    // unchanged.
                    val dismiss = remember(model) { { model.exitPrompt = false } }
                    val confirm = remember(this@MainActivity) { { finish() } }
                    // Declared after the update offer, so the Box draws this prompt above it.
                    ExitPrompt(onDismiss = dismiss, onConfirm = confirm)
                }
            }
        }
    }
}
