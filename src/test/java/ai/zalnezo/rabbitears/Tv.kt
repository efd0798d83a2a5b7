package ai.zalnezo.rabbitears

import ai.zalnezo.rabbitears.stubs.HouseApi
import ai.zalnezo.rabbitears.stubs.routeDownloadsHost
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.Choreographer
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/**
 * The host's part: MainActivity under Robolectric, pointed at the house API stand-in on this
 * machine, driven by remote keys, with the app's background work let finish after each.
 */
class Tv(val house: HouseApi = HouseApi().start()) {
    init {
        System.setProperty("rabbitears.api", house.base)
        routeDownloadsHost(house)
        freshUiDispatchers()
        // Lifecycle keeps one view-model factory per process, made with the first test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    // As a TV does, the shown activity's window holds input focus.
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
    val activity: MainActivity get() = controller.get()
    val model: AppModel get() = ViewModelProvider(activity)[AppModel::class.java]

    init { settle() }

    /** Presses keys by KeyEvent name without KEYCODE_ (DPAD_DOWN, ENTER, BACK, MENU, ...). */
    fun press(vararg keys: String): Tv {
        for (name in keys) {
            val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
            require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $name" }
            key(code)
        }
        return this
    }

    /** Types letters, digits and spaces on the remote's keyboard. */
    fun type(text: String): Tv {
        for (ch in text.lowercase()) key(if (ch == ' ') KeyEvent.KEYCODE_SPACE else KeyEvent.keyCodeFromString("KEYCODE_${ch.uppercaseChar()}"))
        return this
    }

    private fun key(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        settle()
    }

    /** Runs the main looper until the screen, the app's threads and the stand-in's request log stay still. */
    fun settle(): Tv {
        var last: Any? = null
        var still = 0
        val end = System.currentTimeMillis() + 20_000
        while (still < 8 && System.currentTimeMillis() < end) {
            // The host's clock moves on with real time, as the app's timers and the player expect.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            val now = texts() to house.requests.size
            if (now == last && !busy()) still++ else still = 0
            last = now
            Thread.sleep(25)
        }
        return this
    }

    /** Whether a coroutine, Room or stand-in thread is running (not parked or waiting). */
    private fun busy() = Thread.getAllStackTraces().keys.any { t ->
        t.state == Thread.State.RUNNABLE && listOf("DefaultDispatcher-worker", "arch_disk_io", "house-api").any { t.name.startsWith(it) }
    }

    /**
     * Lets [seconds] pass for the app, on the host's clock (the player) and in real time (the
     * app's coroutine delays) alike, then settles.
     */
    fun pass(seconds: Int): Tv {
        repeat(seconds * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        return settle()
    }

    /** Every text the screen shows. */
    fun texts(): List<String> = views(activity.window.decorView).filterIsInstance<ViewRootForTest>().flatMap { root ->
        root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
        }
    }.toList()

    fun shows(text: String) = texts().any { text in it }

    /** Pairs with the stand-in's code and waits for the sync to end on Home. */
    fun pair(): Tv = type(house.pairingCode).press("ENTER")

    /** Pairs, then answers the update offer over Home with "Not now". */
    fun home(): Tv = pair().press("DPAD_DOWN", "ENTER")

    /** The target of the player on screen. */
    val playing: PlayTarget get() = (model.screen as Screen.Player).target

    fun savePng(file: File): File {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    fun close() {
        controller.pause().stop().destroy()
        // Runs what the app left queued while the looper still lives (see freshUiDispatchers).
        shadowOf(Looper.getMainLooper()).idle()
        house.stop()
    }

    /**
     * Compose keeps the main thread's UI dispatchers for the whole JVM, holding the Choreographer
     * that Robolectric replaces between tests, and a dispatch that a test left queued marks them
     * busy for good: point them at the current Choreographer and clear those marks.
     */
    private fun freshUiDispatchers() {
        val choreographer = Choreographer.getInstance()
        fun set(target: Any, name: String, value: Any) =
            target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
        for (context in listOf(AndroidUiDispatcher.Main, AndroidUiDispatcher.CurrentThread)) {
            val dispatcher = context[ContinuationInterceptor] as AndroidUiDispatcher
            set(dispatcher, "choreographer", choreographer)
            set(dispatcher.frameClock, "choreographer", choreographer)
            set(dispatcher, "scheduledTrampolineDispatch", false)
            set(dispatcher, "scheduledFrameDispatch", false)
        }
    }

    private fun views(root: View): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }
}
