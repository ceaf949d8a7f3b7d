/*
 * Shows user-facing messages: a plain toast, a small fixed-width snackbar with the ad-alert text,
 * and a support dialog offering a social-profile link. show() and dialogSupport() catch
 * exceptions, so a failed UI call does not reach the caller. adAlert() has no try block and lets
 * any error propagate.
 */
package app.fenrelin.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import app.fenrelin.R

import com.google.android.material.snackbar.Snackbar

abstract class MyToast {
    companion object {
        fun show(ctx: Context, message: CharSequence, long: Boolean = true) {
            try {
                Toast.makeText(ctx, message, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {}
        }


        fun adAlert(act: Activity, v: View) {
            // The duration argument is a custom time in milliseconds, so the snackbar stays up for
            // 1.5 seconds.
            val snack = Snackbar.make(v, act.getString(R.string.ad_alert), 1_500)
            snack.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).apply {
                setTextColor(ContextCompat.getColor(act, R.color.white))
                gravity = Gravity.CENTER
                textSize = 11F
                textAlignment = TextView.TEXT_ALIGNMENT_CENTER
            }
            snack.view.apply {
                (layoutParams as FrameLayout.LayoutParams).apply {
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    width = 300
                    layoutParams = this
                }
                background = ContextCompat.getDrawable(
                    act,
                    R.drawable.card_view_app)
                setBackgroundColor(ContextCompat.getColor(act, R.color.black))
            }
            snack.setBackgroundTint(ContextCompat.getColor(act, R.color.black))
            snack.animationMode = Snackbar.ANIMATION_MODE_FADE
            snack.show()
        }

        fun dialogSupport(activity: Activity, code: String, message: String) {
            try {
                // Returns early when the activity is destroyed or finishing, since a dialog cannot
                // be shown on a window that is going away. An exception from these checks also
                // aborts.
                if (activity.isDestroyed) return
                if (activity.isFinishing) return
            } catch (e: Exception) {
                return
            }
            try {

                val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
                builder.setPositiveButton(
                    activity.getString(R.string.support_instagram)
                ) { dialog, _ ->
                    try {
                        val uri: Uri = Uri.parse("http://instagram.com/_u/example_app")
                        val likeIng: Intent = Intent(Intent.ACTION_VIEW, uri)
                        // Setting the package limits the intent to that app. If it is not
                        // installed, startActivity throws and the catch opens the web address
                        // instead, with any further error ignored.
                        likeIng.setPackage("com.instagram.android")
                        likeIng.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(likeIng)
                    } catch (e: Exception) {
                        try {
                            val intentStore: Intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/go/in"))
                            intentStore.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            activity.startActivity(intentStore)
                        } catch (_: Exception) { }
                    }
                    dialog.dismiss()
                }
                builder.setNeutralButton(activity.getString(R.string.close)) { dialog, _ ->
                    dialog.dismiss()
                }
                // Not cancelable, so back presses and outside taps leave it open; only the two
                // buttons dismiss it.
                builder.setCancelable(false)
                val dialog = builder.create()
                dialog.setTitle(activity.getString(R.string.dialog_support_title))
                // With code "E12" and message "timeout", the last line reads "<support_message_2>:
                // E12: timeout".
                dialog.setMessage(activity.getString(R.string.support_message_1) + "\n" + activity.getString(R.string.support_message_2) + ": " + code + ": " + message)
                dialog.show()
            } catch (throwable: Exception) {
                Log.d("eeee", throwable.message.toString())
            }
        }

    }
}
