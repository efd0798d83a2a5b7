package ai.zalnezo.rabbitears

/** Sports lines together with the games on now and the one up next. */
internal data class SportsSummary(
    val lines: HomeLines,
    val onNow: List<QuickJump> = emptyList(),
    val upNext: QuickJump? = null,
)
