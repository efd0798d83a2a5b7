package ai.zalnezo.rabbitears

/** A strictly newer build the TV may offer to fetch from the house host. */
data class UpdateOffer(val versionCode: Int, val versionName: String, val apkUrl: String)

/**
 * Decide whether a remote build should be offered: it must be newer than the local one
 * and its APK URL (query stripped) must point at an `.apk` under the trusted host.
 */
fun newerBuild(localCode: Int, remoteCode: Int, apkUrl: String?): Boolean {
    /**
     * Equal codes are not newer.
     */
    if (remoteCode <= localCode) return false
    /**
     * Query is dropped so "x.apk?t=1" still ends in ".apk"; null becomes empty and fails.
     */
    val url = apkUrl?.substringBefore('?')?.trim().orEmpty()
    return url.startsWith("https://downloads.example/") && url.endsWith(".apk")
}
