/*
 * Shows the frequently asked questions as a list with a back button. attachBaseContext runs before
 * onCreate and wraps the base context so that resources follow the cached language. onCreate then
 * parses the cached FAQ JSON with Gson into FaqItem objects and hands them to ItemFaqAdapter. When
 * the cache is null or empty, a single placeholder item is shown instead.
 */
package app.fenrelin

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.media3.common.util.UnstableApi
import androidx.recyclerview.widget.RecyclerView
import app.fenrelin.adapter.ItemFaqAdapter
import app.fenrelin.model.FaqItemModal.FaqItem
import app.fenrelin.utils.Cache
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Locale

@OptIn(UnstableApi::class)
class FaqActivity : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var fabBack: AppCompatImageButton

    override fun attachBaseContext(newBase: Context) {
        val c =
            Configuration()
        // A null or empty language leaves the locale unset. setToDefaults runs first and the
        // user's font scale is kept, so the locale is the only field changed.
        if (Cache.lang != null && Cache.lang != "") {
            c.setToDefaults()
            c.fontScale = newBase.resources.configuration.fontScale
            c.setLocale(
                Locale(
                    Cache.lang
                )
            )
        }
        super.attachBaseContext(
            newBase.createConfigurationContext(c)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)

        fabBack = findViewById(R.id.fabBack)
        fabBack.bringToFront()
        // Going through the dispatcher lets any registered back callbacks run before the default
        // finish.
        fabBack.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        recyclerView = findViewById(R.id.recyclerView)

        // load the FAQ list from cache, or show a placeholder entry
        if (Cache.getFaqList() != null && Cache.getFaqList() != "") {
            // The TypeToken keeps the generic List<FaqItem> type, so Gson builds FaqItem elements
            // rather than untyped maps.
            val listType = object : TypeToken<List<FaqItem>>() {}.type
            val faqArray: ArrayList<FaqItem>? =
                Gson().fromJson(
                    Cache.getFaqList(),
                    listType
                )
            // The !! throws if the cached text parses to null, for example when it is the JSON
            // literal null.
            val adapter = ItemFaqAdapter(this, faqArray!!)
            recyclerView.adapter = adapter
        } else {
            val dummyList: ArrayList<FaqItem> = arrayListOf(
                object:FaqItem(){}.apply {
                    title="123"
                    text="456"
                })
            val adapter = ItemFaqAdapter(this, dummyList)
            recyclerView.adapter = adapter
        }

    }
}
