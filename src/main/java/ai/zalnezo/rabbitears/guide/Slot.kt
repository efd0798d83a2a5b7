package ai.zalnezo.rabbitears.guide

/**
 * A minimal programme view for the cursor — just the time box and the name,
 * in epoch milliseconds.
 */
data class Slot(
    val startMs: Long,
    val stopMs: Long,
    val title: String,
    /** Optional description, shown in the describe drawer. */
    val description: String? = null,
)
