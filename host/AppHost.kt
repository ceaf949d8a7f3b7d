// The start command (README, "Start the app"): runs the app as Android would, with Robolectric as
// the host, applies the steps given on the command line and prints each screen. Not a test.
package host

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import app.fenrelin.utils.Cache
import com.jakewharton.processphoenix.ProcessPhoenix
import dataserver.DataServer
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Runs under Runner so the graphics mode is chosen before Robolectric starts, with landscape
 * resources, and with Affinity as Activity's shadow so that settle can see finishAffinity calls.
 */
@RunWith(AppHost.Runner::class)
@Config(qualifiers = "land", shadows = [AppHost.Affinity::class])
class AppHost {
    /** With -Dpng, Robolectric's native graphics, where it has them for this machine. */
    class Runner(c: Class<*>) : RobolectricTestRunner(c.also {
        if (System.getProperty("png") == null) return@also
        /**
         * Maps the OS name to the folder names under native/. For example, "Mac OS X" becomes mac,
         * "Windows 11" becomes windows, and "linux" stays as it is.
         */
        val os = System.getProperty("os.name").lowercase().let { if ("mac" in it) "mac" else if ("win" in it) "windows" else it }
        /**
         * Java reports amd64 where the folder says x86_64, so linux on amd64 looks for
         * native/linux/x86_64/.
         */
        val lib = "native/$os/${System.getProperty("os.arch").replace("amd64", "x86_64")}/"
        /**
         * NATIVE is set only if that folder is on the class path. Setting it inside the superclass
         * constructor's argument puts it in place before the runner itself is built.
         */
        if (c.classLoader.getResource(lib) != null) System.setProperty("robolectric.graphicsMode", "NATIVE")
        else println("No native graphics for Robolectric on this machine ($lib): no PNGs.")
    })

    /** finishAffinity also finishes the activities below, as Android does. */
    @Implements(Activity::class)
    class Affinity : ShadowActivity() {
        // Set once finishAffinity was called on this activity; settle then finishes every activity
        // below it in the stack.
        var all = false
        @Implementation override fun finishAffinity() { all = true; super.finishAffinity() }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Controllers of the live activities, bottom first. launch pushes onto it, settle and restart
     * remove from it, and each controller is closed when removed.
     */
    private val stack = ArrayList<ActivityController<out Activity>>()
    /**
     * Throws on an empty stack, so callers check stack first.
     */
    private val top get() = stack.last().get()
    /**
     * Screenshot folder, kept only when Runner switched on native graphics; null means show prints
     * text alone.
     */
    private val png = System.getProperty("png")?.takeIf { System.getProperty("robolectric.graphicsMode") == "NATIVE" }
    private var screens = 0
    /**
     * Toast count at the last show, so each toast is printed once.
     */
    private var toasts = 0

    @Test
    fun run() {
        // -Ddata picks the folder served, stubs/data by default; the server lives for the whole
        // run.
        val server = DataServer(File(System.getProperty("data") ?: "stubs/data")).start()
        Cache.setGlobalParams(server.text("api/v6-60/global_params.json"))
        // As Android reports for an app installed outside the store: no installing package.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, null)
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        settle()
        show("launch")
        // -Dsteps is a ;-separated list such as "tap:Play; type:search=moon; wait:2; back", and
        // blank entries are dropped.
        for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it != "" }) {
            if (stack.isEmpty()) break
            // The verb is what comes before the first colon and the argument what comes after it,
            // or empty if there is no colon. For example, "type:q=a:b" gives type and "q=a:b".
            val (verb, arg) = step.substringBefore(':') to step.substringAfter(':', "")
            when (verb) {
                "tap" -> find(arg).up { it.isClickable }.takeIf { it.isEnabled }?.performClick()
                "longtap" -> find(arg).up { it.isLongClickable }.takeIf { it.isEnabled }?.performLongClick()
                "type" -> (find(arg.substringBefore('=')) as TextView).run {
                    // The search action reaches the view's editor-action handling, as the
                    // keyboard's search key would.
                    requestFocus(); text = arg.substringAfter('='); onEditorAction(EditorInfo.IME_ACTION_SEARCH)
                }
                "back" -> dialogs().lastOrNull()?.onBackPressed() ?: top.onBackPressed()
                "wait" -> {}
                else -> error("Unknown step: $step")
            }
            // wait:1.5 lets 1500 ms pass; every other step settles for -Dsettle seconds, 5 by
            // default.
            if (verb == "wait") settle((arg.toDouble() * 1000).toLong()) else settle()
            show(step)
        }
        // Lists what the app sent to the data server during the run.
        println("\nServer inserts: ${server.inserts()}")
        server.stop()
    }

    /** Lets the clock run with real time for [ms], following the activities started and finished. */
    private fun settle(ms: Long = (System.getProperty("settle", "5").toDouble() * 1000).toLong()) {
        // t is where the looper's clock stands. Each pass moves it by the real time slept, so
        // timers fire as on a device.
        var t = System.currentTimeMillis()
        val end = t + ms
        while (t < end && stack.isNotEmpty()) {
            Thread.sleep(10)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - t))
            t = now
            // Repeats while a start is pending, since a newly launched activity may itself start
            // or finish others.
            do {
                // As Android does: activities finished below the top go first, then the next starts.
                val i = stack.indexOfLast { Shadow.extract<Affinity>(it.get()).all }
                // With i = 2, the activities at 0 and 1 are finished, and the caller at 2 finishes
                // itself. With -1 or 0, nothing is taken.
                stack.take(maxOf(i, 0)).forEach { it.get().finish() }
                // Finishing activities other than the top are dropped now. The top stays so that
                // the next activity starts above it first.
                stack.dropLast(1).filter { it.get().isFinishing }.forEach { stack.remove(it); it.close() }
                // Robolectric only records started intents; launch builds and pushes the activity.
                val next = shadowOf(app).nextStartedActivity?.also { launch(it) }
                if (stack.isNotEmpty() && top.isFinishing) {
                    stack.removeLast().close()
                    // Restart, resume and focus: the lifecycle an activity gets when it returns to
                    // the top.
                    stack.lastOrNull()?.restart()?.resume()?.windowFocusChanged(true)
                }
            } while (next != null)
        }
    }

    private fun launch(intent: Intent) {
        // A ProcessPhoenix restart goes to restart instead of running its activity.
        if (intent.component?.className == ProcessPhoenix::class.java.name) return restart(intent)
        // Intents with no component, or for another package, are only printed.
        val cls = intent.component?.className?.takeIf { it.startsWith(app.packageName + ".") }
            ?: return println("(not followed: $intent)")
        val previous = stack.lastOrNull()?.pause()?.windowFocusChanged(false)
        @Suppress("UNCHECKED_CAST")
        stack += Robolectric.buildActivity(Class.forName(cls) as Class<Activity>, intent).setup()
        // If the old top finished while the new one started, it is removed and closed; otherwise
        // it is stopped, now hidden below.
        if (previous?.get()?.isFinishing == true) { stack.remove(previous); previous.close() } else previous?.stop()
    }

    /**
     * ProcessPhoenix's restart, as the new process does it: every activity ends, then the intents
     * that the restart carries start. ProcessPhoenix's own activity is not run: it ends the process.
     */
    private fun restart(intent: Intent) {
        println("(restart: ${ProcessPhoenix::class.java.simpleName})")
        // Top first, each activity is finished and its controller closed.
        stack.reversed().forEach { it.get().finish(); it.close() }
        stack.clear()
        @Suppress("DEPRECATION")
        intent.getParcelableArrayListExtra<Intent>("phoenix_restart_intents")!!.forEach { launch(it) }
    }

    /** The dialogs showing on the foreground activity. */
    private fun dialogs() = ShadowDialog.getShownDialogs().filter { it.isShowing && owner(it.context) === top }

    /**
     * Unwraps ContextWrappers, such as a dialog's themed context, down to the owning Activity.
     */
    private fun owner(c: Context): Context = if (c is ContextWrapper && c !is Activity) owner(c.baseContext) else c

    private fun roots() = listOf(top.window.decorView) + dialogs().map { it.window!!.decorView }

    /** The shown view whose id name or text is [key], topmost window first. */
    private fun find(key: String): View {
        // Reversed, so the last window (dialogs come after the activity) is searched first,
        // parents before children.
        val all = roots().reversed().flatMap { views(it) }
        // An exact id name or a case-blind full-text match in any window wins over a substring
        // match. So "play" picks "Play" before "Play all".
        return all.firstOrNull { name(it) == key || text(it).equals(key, true) }
            ?: all.firstOrNull { text(it)?.contains(key, true) == true }
            ?: error("No view '$key' on the screen")
    }

    /**
     * Climbs to the first ancestor passing ok, or to the root, so tapping a label reaches its
     * clickable row.
     */
    private fun View.up(ok: (View) -> Boolean): View = if (ok(this) || parent !is View) this else (parent as View).up(ok)

    private fun views(v: View): List<View> = if (!v.isShown) emptyList()
        else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * NO_ID is -1 and is skipped; an id without a resource name gives null instead of throwing.
     */
    private fun name(v: View) = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null

    private fun text(v: View) = (v as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }

    private fun show(step: String) {
        println("\n== ${++screens}. after $step: ${stack.lastOrNull()?.get()?.javaClass?.simpleName ?: "(app closed)"}")
        // Only the latest toast is printed, even if several were shown since the last screen.
        if (ShadowToast.shownToastCount() > toasts) println("toast: ${ShadowToast.getTextOfLatestToast()}")
        toasts = ShadowToast.shownToastCount()
        if (stack.isEmpty()) return
        roots().forEachIndexed { i, r -> if (i > 0) println("dialog:"); print(r, "  ") }
        if (png == null) return
        val root = top.window.decorView
        // The bitmap has the activity window's size; dialogs are drawn into it at their screen
        // positions.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        roots().forEachIndexed { i, r ->
            if (i > 0) canvas.drawColor(0x99000000.toInt())
            val at = IntArray(2).also { r.getLocationOnScreen(it) }
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); r.draw(canvas); canvas.restore()
        }
        // Screen 3 on MainActivity gives 03-MainActivity.png; missing folders are created.
        val file = File(png, "%02d-%s.png".format(screens, top.javaClass.simpleName)).apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(${file.path})")
    }

    /** The shown views with an id name or a text, indented under their shown parents. */
    private fun print(v: View, indent: String) {
        if (!v.isShown) return
        val line = listOfNotNull(name(v), text(v)?.let { "\"${it.replace("\n", " ")}\"" }).joinToString(" ")
        if (line != "") println(indent + line)
        // Children indent one step deeper only under a printed line, so views with nothing to
        // print add no depth.
        if (v is ViewGroup) for (i in 0 until v.childCount) print(v.getChildAt(i), if (line != "") "$indent  " else indent)
    }
}
