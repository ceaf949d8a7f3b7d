// Stands in for smartdevelop.ir.eram.showcaseviewlib.GuideView (showcaseview, not served): a dimmed
// overlay on the activity with a title and text beside a target view.
package smartdevelop.ir.eram.showcaseviewlib

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener

class GuideView private constructor(context: Context, private val b: Builder) : FrameLayout(context) {
    private val box = LinearLayout(context)

    init {
        // In this stub the whole overlay is dimmed, target included, unlike the showcaseview
        // library, which leaves the target visible through the overlay and draws an indicator to
        // it.
        setBackgroundColor(0x99000000.toInt())
        val pad = (12 * resources.displayMetrics.density).toInt()
        box.orientation = LinearLayout.VERTICAL
        box.setPadding(pad, pad, pad, pad)
        box.setBackgroundColor(Color.WHITE)
        box.addView(text(b.title, b.titleTextSize, Typeface.BOLD))
        b.contentText?.let { box.addView(text(it, b.contentTextSize, Typeface.NORMAL)) }
        addView(box, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    private fun text(s: String?, sp: Int, style: Int) = TextView(context).apply {
        text = s
        setTextColor(Color.BLACK)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp.toFloat())
        setTypeface(typeface, style)
    }

    // The box goes below the target when the target's centre is in the upper half, else above it.
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, bottom: Int) {
        super.onLayout(changed, l, t, r, bottom)
        val target = b.targetView ?: return
        val own = IntArray(2).also { getLocationInWindow(it) }
        val at = IntArray(2).also { target.getLocationInWindow(it) }
        val tx = at[0] - own[0]
        val ty = at[1] - own[1]
        val bw = box.measuredWidth
        val bh = box.measuredHeight
        val x = (if (b.gravity == Gravity.center) tx + (target.width - bw) / 2 else tx)
            .coerceIn(0, maxOf(0, width - bw))
        val y = (if (ty + target.height / 2 < height / 2) ty + target.height else ty - bh)
            .coerceIn(0, maxOf(0, height - bh))
        box.layout(x, y, x + bw, y + bh)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN && b.dismissType == DismissType.outside &&
            (event.x < box.left || event.x >= box.right || event.y < box.top || event.y >= box.bottom)
        ) dismiss()
        return true
    }

    private fun dismiss() {
        (parent as? ViewGroup)?.removeView(this)
        b.guideListener?.onDismiss(b.targetView)
    }

    fun show() {
        val decor = (context as Activity).window.decorView as ViewGroup
        decor.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    class Builder(private val context: Context) {
        internal var title: String? = null
        internal var contentText: String? = null
        internal var gravity = Gravity.auto
        internal var targetView: View? = null
        internal var contentTextSize = 14
        internal var titleTextSize = 16
        internal var dismissType: DismissType? = null
        internal var guideListener: GuideListener? = null

        fun setTitle(title: String?) = apply { this.title = title }
        fun setContentText(text: String?) = apply { contentText = text }
        fun setGravity(gravity: Gravity) = apply { this.gravity = gravity }
        fun setTargetView(view: View?) = apply { targetView = view }
        fun setContentTextSize(sp: Int) = apply { contentTextSize = sp }
        fun setTitleTextSize(sp: Int) = apply { titleTextSize = sp }
        fun setDismissType(type: DismissType?) = apply { dismissType = type }
        fun setGuideListener(listener: GuideListener?) = apply { guideListener = listener }
        fun build() = GuideView(context, this)
    }
}
