/*
 * Shows one non-cancelable dialog with a spinning indicator and a message, and dismisses it later.
 * The dialog is kept in a shared static field. showDialog does nothing while that field is set, so
 * a second call neither replaces the dialog nor updates its message. dismissDialog clears the
 * field, so the next show builds a fresh dialog.
 */
package app.fenrelin.helper

import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

abstract class ProgressHelper {
    companion object {
        private var dialog: AlertDialog? = null;
        fun showDialog(context: Context?, message: String?) {

            if (dialog == null) {
                val ll = LinearLayout(context)
                ll.orientation = LinearLayout.HORIZONTAL

                ll.setPadding(30, 30, 30, 30)
                ll.gravity = Gravity.CENTER

                var llParam = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                llParam.gravity = Gravity.CENTER
                ll.layoutParams = llParam

                val progressBar = ProgressBar(context)
                progressBar.isIndeterminate = true
                // A right padding of 30 px separates the spinner from the text.
                progressBar.setPadding(0, 0, 30, 0)
                progressBar.layoutParams = llParam
                // A new params object for the text, because the first one is already attached to
                // both the layout and the spinner.
                llParam = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                llParam.gravity = Gravity.CENTER
                val tvText = TextView(context)
                tvText.text = message
                tvText.textSize = 20F
                tvText.layoutParams = llParam
                ll.addView(progressBar)
                ll.addView(tvText)
                val builder = AlertDialog.Builder(context)
                builder.setCancelable(false)
                builder.setView(ll)
                dialog = builder.create()
                dialog!!.show()
                // The window is read after show(). If it is null, the dialog stays shown at its
                // default size.
                val window: Window = dialog!!.window ?: return
                val layoutParams = WindowManager.LayoutParams()
                layoutParams.copyFrom(window.attributes)
                // Sizes the window to wrap its content instead of using the dialog's default
                // width.
                layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
                layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
                window.attributes = layoutParams
            }
        }

        fun dismissDialog() {
            try {
                // The field is cleared only after dismiss returns. Any exception from dismiss is
                // ignored.
                if (dialog != null) {
                    dialog!!.dismiss()
                    dialog = null
                }
            } catch (e: Exception) {
            }
        }
    }
}
