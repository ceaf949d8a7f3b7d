/*
 * Checks two dialog helpers on bare activities. MyToast.dialogSupport shows an alert with an error
 * code and message; only its buttons close it, and one of them opens a contact link.
 * ProgressHelper keeps at most one progress dialog open. Results are read through Robolectric's
 * dialog and activity shadows.
 */
package app.fenrelin

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.fenrelin.helper.ProgressHelper
import app.fenrelin.utils.MyToast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class DialogsTest : AppTest() {
    @Test
    fun theSupportDialogShowsTheCodeAndOnlyItsButtonsCloseIt() {
        val a = start(Activity::class.java).get()
        MyToast.dialogSupport(a, "1234", "boom")
        val d = latestDialog() as AlertDialog
        assertEquals("Support", shadowOf(d).title)
        assertEquals("An error occurred.\nError code: 1234: boom", dialogText(d))
        assertEquals("Contact us", d.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals("Close", d.getButton(DialogInterface.BUTTON_NEUTRAL).text)
        assertFalse(d.getButton(DialogInterface.BUTTON_NEGATIVE).isShown)
        d.onBackPressed()
        // Back does not dismiss it; only its buttons do.
        assertTrue(d.isShowing)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // idle runs the dismissal the click posted.
        idle()
        assertFalse(d.isShowing)
        // The positive button starts a view intent aimed at a set app package and profile link.
        val contact = next(a)!!
        assertEquals(Intent.ACTION_VIEW, contact.action)
        assertEquals("com.instagram.android", contact.`package`)
        assertEquals("http://instagram.com/_u/example_app", contact.data.toString())
        MyToast.dialogSupport(a, "1", "x")
        val d2 = latestDialog() as AlertDialog
        d2.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertFalse(d2.isShowing)
        // Close starts nothing.
        assertNull(next(a))
        a.finish()
        MyToast.dialogSupport(a, "2", "y")
        // On a finishing activity no dialog is made, so the latest is still d2.
        assertEquals(d2, latestDialog())
    }

    @Test
    fun theProgressDialogIsOneAtATime() {
        // Clears any progress dialog left over.
        ProgressHelper.dismissDialog()
        val a = start(Activity::class.java).get()
        val before = ShadowDialog.getShownDialogs().size
        fun texts(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> listOf()
        }
        ProgressHelper.showDialog(a, "first")
        ProgressHelper.showDialog(a, "second")
        // A second showDialog while one is open adds no dialog and keeps the first text.
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size)
        val d = latestDialog()!!
        assertTrue(d.isShowing)
        assertTrue("first" in texts(d.window!!.decorView) && "second" !in texts(d.window!!.decorView))
        assertFalse(shadowOf(d).isCancelable)
        ProgressHelper.dismissDialog()
        assertFalse(d.isShowing)
        ProgressHelper.showDialog(a, "third")
        assertEquals(before + 2, ShadowDialog.getShownDialogs().size)
        // After dismissal, a new dialog is created instead of reusing the old one.
        assertNotSame(d, latestDialog())
        assertTrue("third" in texts(latestDialog()!!.window!!.decorView))
        ProgressHelper.dismissDialog()
    }
}
