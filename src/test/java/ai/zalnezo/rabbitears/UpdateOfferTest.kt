/*
 * Tests newerBuild, which takes the installed code, the offered code and the APK URL. It offers an
 * update only for a higher code with an https link to the downloads host that ends in .apk.
 */
package ai.zalnezo.rabbitears

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateOfferTest {
    private val apk = "https://downloads.example/rabbitears-7.apk"

    @Test fun onlyNewerCodes() {
        assertTrue(newerBuild(6, 7, apk))
        assertFalse(newerBuild(7, 7, apk))
        assertFalse(newerBuild(8, 7, apk))
    }

    @Test fun urlMustBeTrustedApk() {
        // A host that only begins with downloads.example fails, and so does plain http. A query
        // after .apk is still accepted.
        assertFalse(newerBuild(6, 7, "https://downloads.example.evil.test/rabbitears-7.apk"))
        assertFalse(newerBuild(6, 7, "http://downloads.example/rabbitears-7.apk"))
        assertTrue(newerBuild(6, 7, "$apk?t=1"))
        assertFalse(newerBuild(6, 7, null))
        assertFalse(newerBuild(6, 7, "https://downloads.example/rabbitears-7.zip"))
    }
}
