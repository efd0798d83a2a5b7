package ai.zalnezo.rabbitears.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the block on the IO dispatcher.
internal suspend fun <T> io(block: suspend () -> T): T =
    withContext(Dispatchers.IO) { block() }
