package top.minelix.lampa

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    private val server = TestMedia.Server()

    @After
    fun tearDown() = server.close()

    private fun intent(url: String) =
        Intent(RuntimeEnvironment.getApplication(), ForkNativePlayerActivity::class.java)
            .putExtra(ForkNativePlayerActivity.EXTRA_URL, url)

    @Test
    fun playsAndClosesWithResult() {
        server.bodies["/a.wav"] = TestMedia.wav(30)
        val intent = intent(server.url("/a.wav"))
            .putExtra(ForkNativePlayerActivity.EXTRA_TITLE, "Tone")
            .putExtra(ForkNativePlayerActivity.EXTRA_HEADERS, arrayOf("X-Test", "yes"))
            .putExtra(ForkNativePlayerActivity.EXTRA_POSITION_MS, 5_000L)
        val activity = Robolectric.buildActivity(ForkNativePlayerActivity::class.java, intent).setup().get()
        val now = activity.findViewById<TextView>(R.id.fork_exo_time_now)
        assertTrue(TestMedia.runUntil { now.text.toString() >= "0:07" })
        assertEquals("Tone", activity.findViewById<TextView>(R.id.fork_exo_title).text.toString())
        assertEquals("0:30", activity.findViewById<TextView>(R.id.fork_exo_time_end).text.toString())
        assertEquals("yes", server.requestHeaders["/a.wav"]?.get("X-test"))
        activity.findViewById<android.view.View>(R.id.fork_exo_btn_close).performClick()
        assertTrue(activity.isFinishing)
        val shadow = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        assertEquals(server.url("/a.wav"), shadow.resultIntent.getStringExtra(ForkNativePlayerActivity.RESULT_URL))
        assertTrue(shadow.resultIntent.getIntExtra(ForkNativePlayerActivity.RESULT_POSITION, 0) >= 7_000)
        assertEquals(30_000, shadow.resultIntent.getIntExtra(ForkNativePlayerActivity.RESULT_DURATION, 0))
    }
}
