package ai.zalnezo.rabbitears

/** Where focus lands when Home opens: a section, plus which quick jump inside the rail. */
data class HomePlacement(val section: Int, val jumpIndex: Int)
