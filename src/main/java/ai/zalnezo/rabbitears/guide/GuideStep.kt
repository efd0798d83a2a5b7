package ai.zalnezo.rabbitears.guide

/** The cursor + the (at most one) side effect a move produced. */
data class GuideStep(
    val cursor: GuideCursor,
    val action: GuideAction = GuideAction.None,
)
