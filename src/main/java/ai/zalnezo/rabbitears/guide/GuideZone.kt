package ai.zalnezo.rabbitears.guide

/** Where D-pad focus sits: the category chips, the channel gutter, or the program grid. */
enum class GuideZone { Chips, Gutter, Grid }
