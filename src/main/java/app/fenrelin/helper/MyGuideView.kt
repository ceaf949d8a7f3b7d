/*
 * Builds a showcase guide that highlights one view with a title and content text, is dismissed by
 * a tap outside, and reports to the given listener.
 */
package app.fenrelin.helper

import android.content.Context
import android.view.View
import smartdevelop.ir.eram.showcaseviewlib.GuideView
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity
import smartdevelop.ir.eram.showcaseviewlib.listener.GuideListener

abstract class MyGuideView {
    companion object {
        fun create(ctx: Context, view: View, title: String, contentText: String?, gravity: Gravity = Gravity.center, guideListener: GuideListener): GuideView.Builder {
            val showView: GuideView.Builder =
                GuideView.Builder(ctx)
                    .setTitle(title)
                    .setContentText(contentText)
                    .setGravity(gravity)
                    .setTargetView(view)
                    .setContentTextSize(12)
                    .setTitleTextSize(15)
                    .setDismissType(DismissType.outside)
                    .setGuideListener(guideListener)
            // The builder is returned unbuilt, so the caller can still change it and must build
            // and show it. Gravity defaults to center.
            return showView
        }
    }
}
