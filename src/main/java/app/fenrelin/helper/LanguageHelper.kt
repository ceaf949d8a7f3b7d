/*
 * Shows a dialog for choosing between Arabic and English, stores the choice in Cache.lang and then
 * calls onDone.
 */
package app.fenrelin.helper

import android.app.Activity
import app.fenrelin.R
import app.fenrelin.utils.Cache
import com.google.android.material.dialog.MaterialAlertDialogBuilder

abstract class LanguageHelper {
    companion object {
        fun showDialog(activity: Activity, cancelable: Boolean, onDone: () -> Unit) {
            val builder = MaterialAlertDialogBuilder(activity)
                .setTitle(activity.getString(R.string.dialog_lang_title))
                .setMessage(activity.getString(R.string.dialog_lang_message))
                .setCancelable(cancelable)
                .setPositiveButton(activity.getString(R.string.lang_ar)) { _, _ ->
                    Cache.lang = "ar"
                    onDone()
                }
                .setNegativeButton(activity.getString(R.string.lang_en)) { _, _ ->
                    Cache.lang = "en"
                    onDone()
                }
            // Only a cancelable dialog gets a close button. Closing it leaves Cache.lang unchanged
            // and does not call onDone.
            if (cancelable) {
                builder.setNeutralButton(activity.getString(R.string.close)) { dialog, _ ->
                    dialog.dismiss()
                }
            }
            // If show throws, Arabic is stored and onDone still runs, so the caller continues
            // either way.
            try {
                builder.show()
            } catch (e: Exception) {
                // The dialog couldn't be shown — fall back to Arabic.
                Cache.lang = "ar"
                onDone()
            }
        }
    }
}
