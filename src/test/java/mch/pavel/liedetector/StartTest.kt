/*
 * Checks that the launcher activity resolved from the manifest is MainActivity, showing the
 * putYourFinger prompt and its main controls.
 */
package mch.pavel.liedetector

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun launcherOpensTheMainScreen() {
        val main = launch().get()
        assertTrue(main is MainActivity)
        assertEquals(app.getString(R.string.putYourFinger), main.findViewById<TextView>(R.id.tvResult).text)
        // findViewById gives null for an id absent from the layout.
        for (id in listOf(R.id.mact, R.id.progress, R.id.tvLine, R.id.tvFinger, R.id.refresh, R.id.setting, R.id.noAd)) {
            assertNotNull(main.findViewById<View>(id))
        }
    }
}
