/*
 * A CardView that expands and collapses its content with a one-second animation when its title is
 * tapped. After inflation it takes the title and the content from the first and second views of
 * its first child, and the arrow from arrowImageView. While collapsed, the content's height is 0.
 * One ValueAnimator drives both directions: start() opens the content and reverse() plays the same
 * frames back. Each frame sets the content height to its measured natural height times the
 * progress, and turns the arrow from 0 to 180 degrees.
 */
@file:JvmName("ExpandableLayoutKt")

package app.fenrelin.helper

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.core.view.updateLayoutParams
import app.fenrelin.R

class ExpandableLayout(
    context: Context, attrs: AttributeSet?
) :
    CardView(context, attrs) {
    private var animDuration = 1000L //ms
    private val expandAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = animDuration
        addUpdateListener {
            val progress = it.animatedValue as Float
            // The content is re-measured on every frame, so the target height follows its current
            // content. For example, a natural height of 400 px at progress 0.25 gives 100 px.
            val height = measureWrapContentHeight(contentLayout)
            contentLayout.updateLayoutParams {
                this.height = (height * progress).toInt()
            }
            arrow.rotation = (180 * progress)
        }

        addListener(object :AnimatorListenerAdapter(){
            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                animating = true
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                animating = false
            }
        })
    }
    private lateinit var contentLayout: ViewGroup
    private lateinit var titleView: View
    private lateinit var arrow: View //image
    private var expanded = false
    private var animating = false

    override fun onFinishInflate() {
        super.onFinishInflate()
        val layout = getChildAt(0) as ViewGroup
        titleView = layout.getChildAt(0)

        contentLayout =
            layout.getChildAt(1) as ViewGroup

        arrow = layout.findViewById(R.id.arrowImageView)
        if (expanded) {
            arrow.rotation = 180f
        } else {
            contentLayout.updateLayoutParams {
                height = 0
            }
            arrow.rotation = 0f

        }
        titleView.setOnClickListener {
            // A tap during an animation reverses it from its current progress and flips the flag,
            // so the height and the arrow turn back without jumping.
            when {
                animating -> {
                    expandAnimator.reverse()
                    expanded = !expanded
                }
                expanded -> {
                    expandAnimator.reverse()
                    expanded = false
                }
                else -> {
                    expandAnimator.start()
                    expanded = true
                }
            }
        }
    }
}

/**
 * Measures at the parent's current width with unbounded height, which gives the height the content
 * wants when fully shown. The parent must be a View and already measured.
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
