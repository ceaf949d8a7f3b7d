// Stands in for smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener (showcaseview, not served).
package smartdevelop.ir.eram.showcaseviewlib.listener

import android.view.View

/** Called with the guide's target view once the guide is dismissed. */
fun interface GuideListener {
    fun onDismiss(view: View?)
}
