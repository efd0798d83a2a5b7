/*
 * Top-level destinations as one sealed type, so a `when` over Screen can cover every case; Library
 * and Player carry arguments.
 */
package ai.zalnezo.rabbitears

/** Top-level screens of the app. */
sealed interface Screen {
    data object Home : Screen
    data object Guide : Screen
    /**
     * Leaving out searching gives a non-searching Library.
     */
    data class Library(val kind: String, val searching: Boolean = false) : Screen
    data object Live : Screen
    data class Player(val target: PlayTarget) : Screen
    data object Settings : Screen
    data object Pair : Screen
    data object Sports : Screen
}
