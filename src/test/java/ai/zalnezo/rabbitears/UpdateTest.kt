package ai.zalnezo.rabbitears

import ai.zalnezo.rabbitears.stubs.HouseApi
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The update offer: shown over Home, dismissed, or downloaded and handed to the installer. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun offerDownloadsWithProgressAndHandsTheFileToTheInstaller() {
        val tv = Tv().pair()
        assertTrue(tv.shows("Rabbit Ears 1.1 is ready") && tv.shows("Faster guide loading and a new sports board."))
        tv.press("ENTER")
        assertTrue(tv.shows("Downloaded 100%"))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals(1_200_000L, File(app.cacheDir, "updates/rabbit-ears.apk").length())
        tv.close()
    }

    @Test fun notNowHidesTheOfferAndHomeAnswers() {
        // DPAD_DOWN then ENTER picks Not now, as Tv.home does.
        val tv = Tv().pair().press("DPAD_DOWN", "ENTER")
        assertFalse(tv.shows("Rabbit Ears 1.1 is ready"))
        tv.press("MENU")
        assertTrue(tv.shows("SETTINGS"))
        tv.close()
    }

    @Test fun shortFileIsRefusedAsIncomplete() {
        val data = File.createTempFile("house", ".json")
        data.writeText(File("stubs/house.json").readText().replace("\"size\": 1200000", "\"size\": 999999"))
        // ENTER accepts the offer straight after pairing.
        val tv = Tv(HouseApi(data).start()).pair().press("ENTER")
        assertTrue(tv.shows("The update file was incomplete."))
        // No installer activity is started for the short file.
        assertNull(shadowOf(app).nextStartedActivity)
        tv.close()
    }
}
