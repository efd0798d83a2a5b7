/*
 * Home focus position: moveHome resets action to zero and keeps jump while moving between tiles.
 */
package ai.zalnezo.rabbitears

data class HomeCursor(val section: Int, val action: Int, val jump: Int)
