/*
 * Downloads an update package from a URL into an "updates" folder under the app cache, on the IO
 * dispatcher, and returns the saved file. Progress is reported through onProgress as it goes.
 * Bytes are written first to a ".part" file, which is size-checked and only then renamed over any
 * earlier download, so a short transfer never replaces the final file.
 */
package ai.zalnezo.rabbitears.data

import ai.zalnezo.rabbitears.newerBuild

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

suspend fun downloadUpdate(
    repository: Repository,
    url: String,
    onProgress: (Long, Long) -> Unit,
): File = io {
    if (!newerBuild(0, 1, url)) {
        throw ApiException("That update is not from this house.")
    }
    val directory = File(repository.appContext.cacheDir, "updates").apply { mkdirs() }
    val destination = File(directory, "rabbit-ears.apk")
    val temp = File(directory, "rabbit-ears.apk.part")
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 30_000
        readTimeout = 120_000
        instanceFollowRedirects = true
        setRequestProperty("Accept", "application/vnd.android.package-archive")
        setRequestProperty("Cache-Control", "no-cache")
    }
    try {
        // Any status of 400 or more fails before the body is read, and the finally block still
        // disconnects.
        if (connection.responseCode >= 400) {
            throw ApiException("The update returned ${connection.responseCode}.")
        }
        // An unknown length is reported as -1, which becomes 0 here and turns off percentage
        // tracking below.
        val total = connection.contentLengthLong.coerceAtLeast(0L)
        connection.inputStream.use { source ->
            FileOutputStream(temp).use { target ->
                val buffer = ByteArray(64 * 1024)
                var read: Int
                var received = 0L
                var lastPercent = -1
                while (source.read(buffer).also { read = it } >= 0) {
                    target.write(buffer, 0, read)
                    received += read
                    // The callback fires only when the whole percent changes, so 5,000,000 of
                    // 50,000,000 bytes reports 10. With an unknown size, percent stays -1, which
                    // equals the starting lastPercent, so no progress is reported.
                    val percent = if (total > 0) ((received * 100) / total).toInt() else -1
                    if (percent != lastPercent) {
                        onProgress(received, total)
                        lastPercent = percent
                    }
                }
            }
        }
    } finally {
        connection.disconnect()
    }
    // Files under 1,000,000 bytes are treated as incomplete and discarded.
    if (temp.length() < 1_000_000L) {
        temp.delete()
        throw ApiException("The update file was incomplete.")
    }
    if (destination.exists() && !destination.delete()) {
        throw ApiException("The update could not be saved.")
    }
    if (!temp.renameTo(destination)) {
        throw ApiException("The update could not be saved.")
    }
    destination
}
