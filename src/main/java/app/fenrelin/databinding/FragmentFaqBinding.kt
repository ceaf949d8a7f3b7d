package app.fenrelin.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import app.fenrelin.R

/**
 * The view binding of res/layout/fragment_faq.xml, written by hand in the form view binding
 * generates, since no build here generates it.
 */
class FragmentFaqBinding private constructor(
    private val rootView: View,
    val fabBack: AppCompatImageButton,
    val recyclerView: RecyclerView
) : ViewBinding {
    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentFaqBinding {
            val root = inflater.inflate(R.layout.fragment_faq, parent, false)
            if (attachToParent) parent?.addView(root)
            return FragmentFaqBinding(root, root.findViewById(R.id.fabBack), root.findViewById(R.id.recyclerView))
        }
    }
}
