package ai.zalnezo.rabbitears

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app: MainActivity under Robolectric against the house API stand-in, then presses the
 * keys given, printing what the screen shows after each and writing target/screenshots/launch-N.png.
 * Not a test (surefire's default includes skip it); run it as the README says:
 *   mvn -q test -Dtest=LaunchApp -Dkeys=type:RABBIT,ENTER,DPAD_RIGHT,ENTER
 * A key is a KeyEvent name without KEYCODE_; type:TEXT types the text; wait:N lets N seconds pass.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test fun launch() {
        val tv = Tv()
        fun show(step: Int, what: String) {
            val png = tv.savePng(File("target/screenshots/launch-$step.png"))
            println("[$step] $what -> ${tv.texts()}  ($png)")
        }
        show(0, "start")
        val keys = System.getProperty("keys", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        keys.forEachIndexed { i, key ->
            when {
                key.startsWith("type:") -> tv.type(key.removePrefix("type:"))
                key.startsWith("wait:") -> tv.pass(key.removePrefix("wait:").toInt())
                else -> tv.press(key)
            }
            show(i + 1, key)
        }
        tv.close()
    }
}
