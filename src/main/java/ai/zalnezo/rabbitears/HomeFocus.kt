package ai.zalnezo.rabbitears

/**
 * Picks where focus lands when Home opens: the urgent quick jump when it is in the rail, else the
 * first section after the rail, else the first section.
 */
fun placeHome(quickCount: Int, firstUrgent: Int?): HomePlacement =
    when {
        // An urgent index at or past quickCount is ignored; with quickCount 3 and firstUrgent 5,
        // focus lands on section 1.
        firstUrgent != null && quickCount > 0 && firstUrgent < quickCount ->
            HomePlacement(section = 0, jumpIndex = firstUrgent)
        quickCount > 0 -> HomePlacement(section = 1, jumpIndex = 0)
        else -> HomePlacement(section = 0, jumpIndex = 0)
    }

/**
 * Steps a remote press through Home: the quick-jump rail, then tiles laid out in two columns.
 * [steps] lets one press move several places at once.
 */
fun moveHome(
    cursor: HomeCursor,
    move: HomeMove,
    hasQuick: Boolean,
    quickCount: Int,
    steps: Int = 1,
): HomeCursor {
    // Zero or negative steps still move one place.
    val s = steps.coerceAtLeast(1)
    // In the rail, sideways moves walk its jumps and Down leaves for the first tile.
    if (hasQuick && cursor.section == 0) {
        // An empty rail gives last 0, which keeps jump from going negative.
        val last = (quickCount - 1).coerceAtLeast(0)
        return when (move) {
            HomeMove.Left -> cursor.copy(action = 0, jump = (cursor.jump - s).coerceAtLeast(0))
            HomeMove.Right -> cursor.copy(action = 0, jump = (cursor.jump + s).coerceAtMost(last))
            HomeMove.Down -> cursor.copy(section = 1, action = 0)
            HomeMove.Up -> cursor.copy(action = 0)
        }
    }
    // Keeps jump, so climbing back into the rail returns to the last jump.
    fun tile(content: Int): HomeCursor = HomeCursor(section = if (hasQuick) content + 1 else content, action = 0, jump = cursor.jump)
    // Tiles after the rail form a two-by-two grid.
    val i = (if (hasQuick) cursor.section - 1 else cursor.section).coerceIn(0, 3)
    // For example, i 3 is column 1, row 1.
    val col = i % 2
    val row = i / 2
    return when (move) {
        // Left returns from the right column to the left.
        HomeMove.Left -> if (col == 1) tile(i - 1) else cursor.copy(action = 0)
        HomeMove.Right -> if (col == 0) tile(i + 1) else cursor.copy(action = 0)
        HomeMove.Down -> {
            // Only two rows exist, so any step count from row 0 lands on row 1.
            val r = (row + s).coerceAtMost(1)
            val t = r * 2 + col
            if (t == row * 2 + col) cursor.copy(action = 0) else tile(t)
        }
        HomeMove.Up -> {
            val r = (row - s).coerceAtLeast(0)
            if (r == row) {
                // Top of a column continues up into the rail when there is one.
                if (hasQuick) cursor.copy(section = 0, action = 0) else cursor.copy(action = 0)
            } else {
                tile(r * 2 + col)
            }
        }
    }
}
