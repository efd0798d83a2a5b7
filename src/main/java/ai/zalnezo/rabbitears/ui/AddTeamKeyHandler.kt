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
    private val indexDelegate: MutableIntState,
    private val leagueDelegate: MutableState<Pair<String, String>?>,
    private val leaguesDelegate: MutableState<List<Pair<String, String>>>,
    private val findingDelegate: MutableState<Boolean>,
    private val letterDelegate: MutableIntState,
    private val followedDelegate: MutableState<Set<String>>,
    private val queryDelegate: MutableState<String>,
) : (KeyEvent) -> Boolean {

    override fun invoke(keyEvent: KeyEvent): Boolean {
        // The native event supplies the typed character in the fallback branch.
        val event = keyEvent.nativeKeyEvent
        when (keyEvent.key) {
            Key.DirectionDown -> {
                // With no league picked the list is the leagues, otherwise the shown teams.
                val count = (if (leagueDelegate.value == null) leaguesDelegate.value else shown).size
                // Clamped to the last item, or 0 for an empty list; e.g. index 3 plus 5 steps over
                // 6 items gives 5.
                indexDelegate.intValue = (indexDelegate.intValue + keySteps(keyEvent)).coerceAtMost((count - 1).coerceAtLeast(0))
            }
            Key.DirectionUp ->
                indexDelegate.intValue = (indexDelegate.intValue - keySteps(keyEvent)).coerceAtLeast(0)
            Key.DirectionLeft -> {
                // Letters step only inside a league, outside search mode, with letters present;
                // the index resets either way.
                if (leagueDelegate.value != null && !findingDelegate.value && letters.isNotEmpty()) {
                    letterDelegate.intValue = (letterDelegate.intValue - 1).coerceAtLeast(0)
                }
                indexDelegate.intValue = 0
            }
            Key.DirectionRight -> {
                if (leagueDelegate.value != null && !findingDelegate.value && letters.isNotEmpty()) {
                    letterDelegate.intValue = (letterDelegate.intValue + 1).coerceAtMost(letters.size - 1)
                }
                indexDelegate.intValue = 0
            }
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter ->
                if (leagueDelegate.value == null) {
                    // An out-of-range index yields null, which leaves no league picked.
                    val pick = leaguesDelegate.value.getOrNull(indexDelegate.intValue)
                    leagueDelegate.value = pick
                    indexDelegate.intValue = 0
                } else {
                    // Enter with no team at the index is reported as unhandled.
                    val team = shown.getOrNull(indexDelegate.intValue) ?: return false
                    val id = team.optString("teamId")
                    // Followed entries are keyed "league:teamId", e.g. league "nba" and team "12"
                    // give "nba:12".
                    val key = team.optString("league") + ":" + id
                    if (followedDelegate.value.contains(key)) {
                        model.unfollow(team.optString("league"), id)
                        // The local set is updated alongside the model call.
                        followedDelegate.value = followedDelegate.value - key
                    } else {
                        model.follow(team)
                        followedDelegate.value = followedDelegate.value + key
                    }
                }
            Key.Menu -> findingDelegate.value = !findingDelegate.value
            // Backspace trims the query even outside search mode; an empty query stays empty.
            Key.Backspace -> queryDelegate.value = queryDelegate.value.dropLast(1)
            else -> {
                // Only in search mode: letters, digits and space are appended lowercased, and the
                // list returns to the top.
                if (!findingDelegate.value) return false
                val ch = event.unicodeChar.toChar()
                if (!ch.isLetterOrDigit() && ch != ' ') return false
                queryDelegate.value = queryDelegate.value + ch.lowercaseChar()
                indexDelegate.intValue = 0
            }
        }
        return true
    }
}
