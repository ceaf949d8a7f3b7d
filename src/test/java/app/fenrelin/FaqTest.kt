/*
 * Checks the FAQ screen and fragment. Without a cached FAQ list, both show a single placeholder
 * row titled 123. After Utils.setFaqList caches the server's list, rows follow that list, and
 * tapping a row animates its content open and shut. The chosen language is applied while the
 * user's font scale is kept.
 */
package app.fenrelin

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.fenrelin.fragment.FaqFragment
import app.fenrelin.utils.Cache
import app.fenrelin.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class FaqTest : AppTest() {
    private fun rows(rv: RecyclerView): List<View> {
        // A fixed 480 by 3000 layout makes the RecyclerView create its row views; rows below 3000
        // px would be missed.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 3000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun titles(rv: RecyclerView) = rows(rv).map { it.findViewById<TextView>(R.id.title).text.toString() }

    @Test
    fun activityShowsServerFaqAndTapExpandsAnItem() {
        val first = start(FaqActivity::class.java).get()
        assertEquals(listOf("123"), titles(first.findViewById(R.id.recyclerView)))
        Utils.setFaqList(first)
        // setFaqList fetches from the data server asynchronously, so the test waits until the
        // cache has the list.
        waitFor { Cache.getFaqList() != null }
        val faq = start(FaqActivity::class.java).get()
        val row = rows(faq.findViewById(R.id.recyclerView)).also { assertEquals(3, it.size) }[1]
        assertEquals("How do I get new episodes?", row.findViewById<TextView>(R.id.title).text.toString())
        val content = row.findViewById<View>(R.id.text).parent as View
        val arrow = row.findViewById<View>(R.id.arrowImageView)
        // Content starts collapsed at height 0.
        assertEquals(0, content.layoutParams.height)
        (row.findViewById<View>(R.id.title).parent as View).performClick()
        // 1100 ms lets the expand animation run to its end.
        idle(1100)
        assertTrue(content.layoutParams.height > 0)
        // The arrow turns to 180 when open and back to 0 when closed.
        assertEquals(180f, arrow.rotation)
        (row.findViewById<View>(R.id.title).parent as View).performClick()
        idle(1100)
        assertEquals(0, content.layoutParams.height)
        assertEquals(0f, arrow.rotation)
        faq.findViewById<View>(R.id.fabBack).performClick()
        // The back button finishes the activity.
        assertTrue(faq.isFinishing)
    }

    @Test
    fun theChosenLanguageKeepsTheUsersFontScale() {
        RuntimeEnvironment.setFontScale(1.3f)
        Cache.lang = "ar"
        val config = start(FaqActivity::class.java).get().resources.configuration
        assertEquals("ar", config.locales[0].language)
        // Switching to Arabic keeps the 1.3 font scale set before.
        assertEquals(1.3f, config.fontScale)
    }

    @Test
    fun fragmentShowsCachedFaqOrPlaceholder() {
        val act = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Each call commits a new FaqFragment synchronously into the content view, replacing the
        // last.
        fun show(): View = FaqFragment().also {
            act.supportFragmentManager.beginTransaction().replace(android.R.id.content, it).commitNow()
        }.requireView()
        assertEquals(listOf("123"), titles(show().findViewById(R.id.recyclerView)))
        Cache.setFaqList(server.text("api/v6-60/faq_list.json"))
        val view = show()
        // Rows come in the cached list's order, with titles as given.
        assertEquals(listOf("لماذا يتوقف الفيديو؟", "How do I get new episodes?", "Can I watch with English titles?"),
            titles(view.findViewById(R.id.recyclerView)))
        view.findViewById<View>(R.id.fabBack).performClick()
        assertTrue(act.isFinishing)
    }
}
