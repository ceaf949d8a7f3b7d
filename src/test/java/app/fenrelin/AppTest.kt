package app.fenrelin

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import app.fenrelin.utils.Cache
import app.fenrelin.utils.MyApp
import dataserver.DataServer
import java.io.File
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * What the tests share: MyApp as the application, the data server stand-in on the sample data
 * (one per test JVM), its global params seeded in the app's cache, and a clock that runs.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val server: DataServer by lazy { DataServer(File("stubs/data")).start() }
    }

    val app: MyApp get() = RuntimeEnvironment.getApplication() as MyApp

    @Before
    fun seedGlobalParams() {
        Cache.setGlobalParams(server.text("api/v6-60/global_params.json"))
    }

    /** Lets the main looper's clock and the network threads run until [done] holds. */
    fun waitFor(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle(10)
            Thread.sleep(10)
        }
    }

    /** Runs the main looper's clock forward. */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))

    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).setup()

    /** The activity that [from] started last, as the system would start it. */
    fun next(from: Activity): Intent? = shadowOf(from).nextStartedActivity

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    fun dialogText(dialog: Dialog? = latestDialog()): String =
        dialog?.findViewById<TextView>(android.R.id.message)?.text.toString()
}
