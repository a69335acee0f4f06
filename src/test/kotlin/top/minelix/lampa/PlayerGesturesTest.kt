/*
 * Sends synthetic touches to the player view and checks what each gesture does: a tap hides the
 * panel, a double tap resumes playback, a two-finger spread switches to fill mode, and vertical
 * swipes on the left and right halves set brightness and volume. touch builds each MotionEvent,
 * and tap and swipeUp are chains of touch calls. Between steps where timing matters, idle moves
 * looper time.
 */
package top.minelix.lampa

import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.minelix.lampa.TestMedia.idle
import top.minelix.lampa.TestMedia.launch
import top.minelix.lampa.TestMedia.player
import top.minelix.lampa.TestMedia.playerIntent
import top.minelix.lampa.TestMedia.text
import top.minelix.lampa.TestMedia.visible

@RunWith(RobolectricTestRunner::class)
class PlayerGesturesTest : PlayerTestBase() {
    /**
     * Each pair becomes one pointer whose id is its index, so pointer ids stay the same across the
     * events of one gesture.
     */
    private fun View.touch(action: Int, vararg points: Pair<Float, Float>) {
        val props = Array(points.size) { i -> MotionEvent.PointerProperties().apply { id = i } }
        val coords = Array(points.size) { i -> MotionEvent.PointerCoords().apply { x = points[i].first; y = points[i].second } }
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, action, points.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        dispatchTouchEvent(event)
        event.recycle()
    }

    private fun View.tap() {
        touch(MotionEvent.ACTION_DOWN, width / 2f to height / 2f)
        touch(MotionEvent.ACTION_UP, width / 2f to height / 2f)
    }

    private fun View.swipeUp(x: Float) {
        // The idle gives the move a later event time than the down, because SystemClock follows
        // the looper under Robolectric; the finger travels half the view's height.
        touch(MotionEvent.ACTION_DOWN, x to height * 0.8f)
        idle(20)
        touch(MotionEvent.ACTION_MOVE, x to height * 0.3f)
        touch(MotionEvent.ACTION_UP, x to height * 0.3f)
    }

    @Test
    fun tapDoubleTapPinchAndSwipes() {
        server.bodies["/a.wav"] = TestMedia.mulaw(60)
        val activity = launch(playerIntent(server.url("/a.wav")))
        val view = activity.findViewById<PlayerView>(R.id.fork_player_view)

        view.tap()
        idle(400)
        assertFalse(activity.visible(R.id.fork_exo_panel_root))
        activity.player()!!.pause()
        // Two taps 100 ms apart on a paused player are expected to count as a double tap that
        // resumes it.
        view.tap()
        idle(100)
        view.tap()
        assertTrue(activity.player()!!.playWhenReady)

        val (cx, cy) = view.width / 2f to view.height / 2f
        view.touch(MotionEvent.ACTION_DOWN, cx - 100 to cy)
        // Pointer index 1 is carried in the action's index bits; the fingers start 200 px apart
        // and spread to 280.
        view.touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 100 to cy, cx + 100 to cy)
        view.touch(MotionEvent.ACTION_MOVE, cx - 120 to cy, cx + 120 to cy)
        view.touch(MotionEvent.ACTION_MOVE, cx - 140 to cy, cx + 140 to cy)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.resizeMode)
        assertEquals("Fill", activity.text(R.id.fork_exo_gesture_value))
        view.touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 140 to cy, cx + 140 to cy)
        view.touch(MotionEvent.ACTION_UP, cx - 140 to cy)
        idle(1000)
        assertFalse(activity.visible(R.id.fork_exo_gesture_hint))

        // 51 of 255 is 0.2, and the half-height swipe is expected to add 0.5, giving 0.7.
        Settings.System.putInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 51)
        view.swipeUp(view.width * 0.25f)
        assertEquals(0.7f, activity.window.attributes.screenBrightness, 0.011f)
        assertEquals("70%", activity.text(R.id.fork_exo_gesture_value))

        ForkExoSystemVolume.setPercent(activity, 20)
        // The volume is read back rather than assumed to be 20, since the expected +50 starts from
        // the stored value; the stored result may differ by up to 6 points.
        val before = ForkExoSystemVolume.percent(activity)
        view.swipeUp(view.width * 0.75f)
        assertEquals(before + 50, activity.text(R.id.fork_exo_gesture_value).removeSuffix("%").toInt())
        assertTrue(ForkExoSystemVolume.percent(activity) in before + 44..before + 56)
    }
}
