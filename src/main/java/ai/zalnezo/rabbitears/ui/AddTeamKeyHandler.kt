/*
 * Turns remote key events into edits of Compose state shared with the team picker, and returns
 * false for keys it leaves alone so they can reach other handlers. While no league is chosen, up,
 * down and confirm move through the leagues and pick one. Once a league is set, the same keys move
 * through the shown teams and follow or unfollow one. Left and right step the letter index only in
 * that mode and only outside search. Menu toggles search, during which typed letters, digits and
 * spaces extend the lowercase query.
 */
package ai.zalnezo.rabbitears.ui

import ai.zalnezo.rabbitears.AppModel
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import org.json.JSONObject

/**
 * The picker's remote: move through the catalogue, step letters, search, and toggle a
 * team in or out of the followed set.
 */
internal class AddTeamKeyHandler(
    private val shown: List<JSONObject>,
    private val letters: List<Char>,
    private val model: AppModel,
    private val selected: MutableIntState,
    private val league: MutableState<Pair<String, String>?>,
    private val leagues: MutableState<List<Pair<String, String>>>,
    private val finding: MutableState<Boolean>,
    private val letter: MutableIntState,
    private val followed: MutableState<Set<String>>,
    private val query: MutableState<String>,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        when (event.key) {
            Key.DirectionDown -> {
                // The bound is the league list before a league is picked and the shown teams
                // after; clamping count - 1 at 0 keeps an empty list from giving -1, so with 0
                // items selected ends at 0.
                val count = (if (league.value == null) leagues.value else shown).size
                selected.intValue = (selected.intValue + keySteps(event)).coerceAtMost((count - 1).coerceAtLeast(0))
            }
            Key.DirectionUp ->
                selected.intValue = (selected.intValue - keySteps(event)).coerceAtLeast(0)
            Key.DirectionLeft -> {
                if (league.value != null && !finding.value && letters.isNotEmpty()) {
                    letter.intValue = (letter.intValue - 1).coerceAtLeast(0)
                }
                // Selection goes back to 0 even when the letter index was already at an end and
                // did not move.
                selected.intValue = 0
            }
            Key.DirectionRight -> {
                if (league.value != null && !finding.value && letters.isNotEmpty()) {
                    letter.intValue = (letter.intValue + 1).coerceAtMost(letters.size - 1)
                }
                selected.intValue = 0
            }
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter ->
                if (league.value == null) {
                    // An out-of-range index yields null, which leaves the picker on the league
                    // list.
                    league.value = leagues.value.getOrNull(selected.intValue)
                    selected.intValue = 0
                } else {
                    // With no team at the index the key is not consumed and the followed set is
                    // left unchanged.
                    val team = shown.getOrNull(selected.intValue) ?: return false
                    val id = team.optString("teamId")
                    // Entries in the followed set use the form league:teamId, such as "nfl:12".
                    // The local set is updated next to the model call so the picker shows the
                    // change straight away.
                    val key = team.optString("league") + ":" + id
                    if (followed.value.contains(key)) {
                        model.unfollow(team.optString("league"), id)
                        followed.value = followed.value - key
                    } else {
                        model.follow(team)
                        followed.value = followed.value + key
                    }
                }
            Key.Menu -> finding.value = !finding.value
            // This runs in or out of search, and an empty query stays empty.
            Key.Backspace -> query.value = query.value.dropLast(1)
            else -> {
                if (!finding.value) return false
                // The native event supplies the typed character.
                val ch = event.nativeKeyEvent.unicodeChar.toChar()
                // Anything else, including the zero value of keys that type no character, is
                // passed on.
                if (!ch.isLetterOrDigit() && ch != ' ') return false
                query.value = query.value + ch.lowercaseChar()
                selected.intValue = 0
            }
        }
        return true
    }
}
