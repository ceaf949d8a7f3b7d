@file:JvmName("ExpandableLayoutKt")

package app.fenrelin.helper

import android.view.View
import android.view.ViewGroup

/**
 * Returns the height the view needs at its parent's current width. The parent must already be
 * measured, and a null parent fails the cast.
 */
fun measureWrapContentHeight(view: ViewGroup): Int {
    val parent = view.parent as View

    view.measure(
        View.MeasureSpec.makeMeasureSpec(
            parent.measuredWidth,
            View.MeasureSpec.EXACTLY
        ),
        View.MeasureSpec.makeMeasureSpec(
            0,
            View.MeasureSpec.UNSPECIFIED
        )
    )
    return view.measuredHeight
}
