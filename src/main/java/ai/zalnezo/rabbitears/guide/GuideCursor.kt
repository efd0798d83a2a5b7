package ai.zalnezo.rabbitears.guide

/**
 * The focus + scroll model for the TV guide grid, reduced to a pure state machine.
 *
 * Every input takes the cursor and returns the next one plus an optional [GuideAction]
 * for the host to handle; nothing here reads a clock or outside state — data and
 * `nowMs` are passed in.
 *
 * ### Geometry
 * [windowMs] of time are visible at once (2 h 30 m by default). Moving onto a
 * program starts the view [SLIVER_MS] before it. The channel gutter at the left
 * edge is its own zone: Left from the first program of a channel enters it
 * ([GuideZone.Gutter]).
 *
 * ### Movement is category-aware
 * Up/Down walk only the current category's [channelIds]; off the top of the grid
 * lands on the category **chips**, and category changes clamp to the ends of the
 * [categoryCount] categories.
 */
data class GuideCursor(
    val channelIds: List<String>,
    val programs: Map<String, List<Slot>>,
    val categoryCount: Int,
    val categoryIndex: Int,
    val channelIndex: Int,
    val cursorMs: Long,
    val viewStartMs: Long,
    val zone: GuideZone,
    val nowMs: Long,
    val windowMs: Long = 9_000_000L,
    val drawer: Slot? = null,
) {
    /** The focused channel row, or null when there is none. */
    val channelId: String? get() = channelIds.getOrNull(channelIndex)

    /** Which program sits under the highlight (drives cell focus + the drawer). */
    val focused: Slot? get() = channelId?.let { slotAt(it, cursorMs) }

    /** Whether "now" is visibly on the ruler — false once the view scrolls past it. */
    val nowOnRuler: Boolean get() = nowMs in viewStartMs until viewStartMs + windowMs

    /** Moves up [steps] rows; off the top row lands on the category chips. */
    fun up(steps: Int = 1): GuideStep = when (zone) {
        GuideZone.Chips -> GuideStep(this) // top edge
        GuideZone.Gutter, GuideZone.Grid -> {
            val target = channelIndex - steps
            // channelIndex is kept, so Down from the chips returns to the same row.
            if (target < 0) GuideStep(copy(zone = GuideZone.Chips))
            else GuideStep(copy(channelIndex = target, zone = GuideZone.Grid))
        }
    }

    fun down(steps: Int = 1): GuideStep = when {
        channelIds.isEmpty() -> GuideStep(this)
        // Clamped in case the channel list shrank while focus was on the chips.
        zone == GuideZone.Chips ->
            GuideStep(copy(channelIndex = channelIndex.coerceIn(0, channelIds.lastIndex), zone = GuideZone.Grid))
        else ->
            GuideStep(copy(channelIndex = (channelIndex + steps).coerceAtMost(channelIds.lastIndex), zone = GuideZone.Grid))
    }

    fun left(): GuideStep = when (zone) {
        GuideZone.Chips -> shiftCategory(-1)
        GuideZone.Gutter -> GuideStep(this) // edge
        GuideZone.Grid -> {
            val id = channelId ?: return GuideStep(this)
            val current = slotAt(id, cursorMs)
            // Searching from the current slot's start skips that slot itself; in a gap the search
            // runs from the cursor instead.
            val previous = previousSlot(id, current?.startMs ?: cursorMs)
            // The view starts SLIVER_MS (8 min) early: a program at 20:00 puts viewStartMs at
            // 19:52.
            if (previous == null) GuideStep(copy(zone = GuideZone.Gutter)) // reserved channel area
            else GuideStep(copy(cursorMs = previous.startMs, viewStartMs = previous.startMs - SLIVER_MS))
        }
    }

    fun right(): GuideStep = when (zone) {
        GuideZone.Chips -> shiftCategory(+1)
        GuideZone.Gutter -> GuideStep(copy(zone = GuideZone.Grid))
        GuideZone.Grid -> {
            val id = channelId ?: return GuideStep(this)
            val current = slotAt(id, cursorMs)
            // In a gap, searching from cursorMs + 1 only finds slots that start after the cursor.
            val next = nextSlot(id, current?.stopMs ?: (cursorMs + 1))
            if (next == null) GuideStep(this) // never scroll into emptiness
            else GuideStep(copy(cursorMs = next.startMs, viewStartMs = next.startMs - SLIVER_MS))
        }
    }

    fun ok(): GuideStep {
        // An open describe drawer closes first.
        if (drawer != null) return GuideStep(clearDrawer())
        val id = channelId
        return when (zone) {
            GuideZone.Chips -> GuideStep(copy(zone = GuideZone.Grid))
            // Play fires from the gutter as well as from the grid; a programme that is not on now
            // opens its describe drawer instead.
            GuideZone.Gutter, GuideZone.Grid -> {
                val slot = focused
                if (id == null) GuideStep(this)
                else if (zone == GuideZone.Grid && slot != null && nowMs !in slot.startMs until slot.stopMs) GuideStep(this, GuideAction.Drawer(id, slot))
                else GuideStep(this, GuideAction.Play(id))
            }
        }
    }

    fun back(): GuideStep {
        if (drawer != null) return GuideStep(clearDrawer())
        // With no drawer open, the cursor is unchanged and the host gets Leave.
        return GuideStep(this, GuideAction.Leave)
    }

    /** Re-scope to fresh channel and program data, keeping [keepId] focused when it is still present. */
    fun withChannels(ids: List<String>, programs: Map<String, List<Slot>>, keepId: String?): GuideCursor {
        // indexOf gives -1 for a missing id, which falls back to the first row.
        val index = keepId?.let { ids.indexOf(it).coerceAtLeast(0) } ?: 0
        // With an empty list, lastIndex is -1, so the index is held at 0 and channelId becomes
        // null.
        return copy(
            channelIds = ids,
            programs = programs,
            channelIndex = index.coerceAtMost(ids.lastIndex.coerceAtLeast(0)),
            zone = GuideZone.Grid,
        )
    }

    private fun shiftCategory(delta: Int): GuideStep {
        // A categoryCount of zero or below counts as one, because coerceIn throws when its range
        // is inverted.
        val size = categoryCount.coerceAtLeast(1)
        val next = (categoryIndex + delta).coerceIn(0, size - 1)
        // Clamped at either end, nothing changes and no CategoryChanged is emitted.
        return if (next == categoryIndex) GuideStep(this)
        else GuideStep(copy(categoryIndex = next), GuideAction.CategoryChanged)
    }

    fun snapToNow(): GuideCursor = copy(
        cursorMs = nowMs,
        viewStartMs = nowMs - LEAD_MS,
        zone = GuideZone.Grid,
        drawer = null,
    )

    private fun clearDrawer(): GuideCursor = copy(drawer = null)

    /**
     * Start is inclusive and stop exclusive, so at an instant where one slot ends and the next
     * begins, the later slot owns it.
     */
    private fun slotAt(channelId: String, atMs: Long): Slot? =
        programs[channelId].orEmpty().firstOrNull { it.startMs <= atMs && atMs < it.stopMs }

    private fun previousSlot(channelId: String, beforeMs: Long): Slot? =
        programs[channelId].orEmpty().lastOrNull { it.startMs < beforeMs }

    private fun nextSlot(channelId: String, afterMs: Long): Slot? =
        programs[channelId].orEmpty().firstOrNull { it.startMs >= afterMs }

    companion object {
        /** A fresh cursor opens on "now", with the view starting [LEAD_MS] before it. */
        fun open(
            channelIds: List<String>,
            programs: Map<String, List<Slot>>,
            categoryCount: Int,
            nowMs: Long,
            channelId: String? = null,
        ): GuideCursor {
            // An unknown channelId falls back to row 0, as in withChannels.
            val index = channelId?.let { channelIds.indexOf(it).coerceAtLeast(0) } ?: 0
            return GuideCursor(
                channelIds = channelIds,
                programs = programs,
                categoryCount = categoryCount,
                categoryIndex = 0,
                channelIndex = index,
                cursorMs = nowMs,
                viewStartMs = nowMs - LEAD_MS,
                zone = GuideZone.Grid,
                nowMs = nowMs,
            )
        }

        /** How far before "now" a freshly opened view starts. */
        const val LEAD_MS = 20 * 60_000L
        /** How far before a newly focused program the view starts. */
        const val SLIVER_MS = 8 * 60_000L
    }
}
