package mch.pavel.liedetector

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun launcherOpensTheMainScreen() {
        val main = launch().get()
        assertTrue(main is MainActivity)
        assertEquals(app.getString(R.string.putYourFinger), main.findViewById<TextView>(R.id.tvResult).text)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.adViewScaner).visibility)
    }
}
