/*
 * Sealed set of five guide actions, so an exhaustive when over GuideAction must cover every case.
 */
package ai.zalnezo.rabbitears.guide

sealed interface GuideAction {
    data class Drawer(val channelId: String, val slot: Slot) : GuideAction
    data class Play(val channelId: String) : GuideAction
    data object CategoryChanged : GuideAction
    data object Leave : GuideAction
    data object None : GuideAction
}
