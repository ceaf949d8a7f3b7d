package app.fenrelin

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import app.fenrelin.utils.Cache
import app.fenrelin.utils.MyApp
import org.junit.Assert.assertEquals
import org.junit.Test

class SplashTest : AppTest() {
    @Test
    fun firstStartAsksTheLanguageThenLoadsAndOpensTheAppsList() {
        val splash = start(SplashActivity::class.java).get()
        val dialog = latestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("en", Cache.lang)
        waitFor { next(splash) != null }
        assertEquals(7, MyApp.APP_LIST!!.size)
    }
}
