package ai.zalnezo.rabbitears

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start, pairing, the lineup sync, Settings, sign out and the exit prompt. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @Test fun pairsSyncsStartsHomeAndSignsOut() {
        // An update finds the database of an older version on the TV.
        RuntimeEnvironment.getApplication().openOrCreateDatabase("rabbit-ears.db", Context.MODE_PRIVATE, null).use { it.version = 2 }
        val tv = Tv()
        assertTrue(tv.shows("PAIR THIS TV"))
        // The stand-in's own messages for an empty and a wrong code; the screen stays.
        tv.press("ENTER")
        assertTrue(tv.shows("Type the code shown on the house server."))
        tv.type("WRONG").press("ENTER")
        assertTrue(tv.shows("That code is not valid.") && tv.shows("PAIR THIS TV"))
        repeat(5) { tv.press("DEL") }
        tv.home()
        assertTrue(tv.shows("RABBIT EARS"))
        assertEquals(11, runBlocking { tv.model.repo.channels() }.size)
        // A second start with the token stored opens Home.
        val again = Tv(tv.house)
        assertTrue(again.shows("RABBIT EARS") && !again.shows("PAIR THIS TV"))
        again.controller.pause().stop().destroy()
        tv.press("MENU").press("ENTER")
        // Ten of the eleven channels have an XMLTV id and programmes.
        assertTrue(tv.shows("Lineup synced. Guide linked 10 of 11"))
        tv.press("DPAD_DOWN", "ENTER")
        assertTrue(tv.shows("PAIR THIS TV"))
        assertNull(tv.model.repo.token())
        tv.close()
    }

    @Test fun exitPromptStaysOrLeaves() {
        val tv = Tv().home()
        tv.press("ESCAPE")
        assertTrue(tv.shows("Leave Rabbit Ears?"))
        tv.press("ENTER")
        assertFalse(tv.shows("Leave Rabbit Ears?"))
        // Home answers the remote again.
        tv.press("MENU")
        assertTrue(tv.shows("SETTINGS"))
        // Back on the prompt stays.
        tv.press("BACK", "BUTTON_B", "BACK")
        assertFalse(tv.shows("Leave Rabbit Ears?") || tv.activity.isFinishing)
        tv.press("BUTTON_B", "DPAD_RIGHT", "ENTER")
        assertTrue(tv.activity.isFinishing)
        tv.close()
    }
}
