/*
 * Runs the full player screen against a loopback server that serves silent µ-law WAV streams,
 * whose playback follows the looper clock. Each test checks one area: result extras on close and
 * at end of stream, request headers, panel buttons and timeline seeking, and rewind runs that add
 * up. Others cover TV remote focus order, the back-press sequence, cinema mode, and one player
 * replacing another. Each test launches through TestMedia, which waits for playback to start, and
 * PlayerTestBase closes the screens and the server afterwards.
 */
package top.minelix.lampa

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import top.minelix.lampa.TestMedia.click
import top.minelix.lampa.TestMedia.focusedId
import top.minelix.lampa.TestMedia.idle
import top.minelix.lampa.TestMedia.key
import top.minelix.lampa.TestMedia.launch
import top.minelix.lampa.TestMedia.player
import top.minelix.lampa.TestMedia.playerIntent
import top.minelix.lampa.TestMedia.runUntil
import top.minelix.lampa.TestMedia.text
import top.minelix.lampa.TestMedia.visible
import top.minelix.lampa.helpers.Prefs

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest : PlayerTestBase() {
    @Test
    fun playsAndClosesWithResult() {
        server.bodies["/a.wav"] = TestMedia.mulaw(600)
        // Headers come as a flat name-value array; the repeated name is expected to keep its last
        // value, and the unpaired trailing name is expected to be dropped. Playback starts at 5 s.
        val activity = launch(
            playerIntent(server.url("/a.wav"))
                .putExtra(ForkNativePlayerActivity.EXTRA_TITLE, "Tone")
                .putExtra(ForkNativePlayerActivity.EXTRA_HEADERS, arrayOf("X-Test", "no", "X-Test", "yes", "Dangling"))
                .putExtra(ForkNativePlayerActivity.EXTRA_POSITION_MS, 5_000L),
        )
        // Starting at 5 s, this waits for at least 2 s of playback; the string comparison orders
        // correctly while both sides have the m:ss shape with a single minute digit.
        assertTrue(runUntil { activity.text(R.id.fork_exo_time_now) >= "0:07" })
        assertEquals("Tone", activity.text(R.id.fork_exo_title))
        // mulaw(600) is 600 s of audio, shown as 10:00.
        assertEquals("10:00", activity.text(R.id.fork_exo_time_end))
        // The JDK server's header map capitalizes only the first letter of a name, so X-Test is
        // looked up as X-test.
        assertEquals("yes", server.requestHeaders["/a.wav"]?.get("X-test"))
        assertFalse(server.requestHeaders["/a.wav"]!!.containsKey("Dangling"))
        activity.click(R.id.fork_exo_btn_close)
        assertTrue(activity.isFinishing)
        val shadow = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        assertEquals(server.url("/a.wav"), shadow.resultIntent.getStringExtra(ForkNativePlayerActivity.RESULT_URL))
        assertTrue(shadow.resultIntent.getIntExtra(ForkNativePlayerActivity.RESULT_POSITION, 0) >= 7_000)
        assertEquals(600_000, shadow.resultIntent.getIntExtra(ForkNativePlayerActivity.RESULT_DURATION, 0))
        // The default of true makes a missing extra fail this check as well.
        assertFalse(shadow.resultIntent.getBooleanExtra(ForkNativePlayerActivity.RESULT_ENDED, true))
    }

    @Test
    fun endOfStreamReturnsEndedAndBlankUrlFinishesAtOnce() {
        // A 3 s stream reaches its end quickly, and the screen is expected to finish on its own
        // with RESULT_ENDED set.
        server.bodies["/a.wav"] = TestMedia.mulaw(3)
        val activity = launch(playerIntent(server.url("/a.wav")))
        assertTrue(runUntil { activity.isFinishing })
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra(ForkNativePlayerActivity.RESULT_ENDED, false))

        // start is used rather than launch, since a URL of only whitespace never plays and the
        // screen is expected to finish during setup.
        val blank = TestMedia.start(playerIntent(" ")).get()
        assertTrue(blank.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(blank).resultCode)
    }

    @Test
    fun panelControlsSeekAndPause() {
        server.bodies["/a.wav"] = TestMedia.mulaw(60)
        val activity = launch(playerIntent(server.url("/a.wav")))
        val p = activity.player()!!
        assertTrue(activity.text(R.id.fork_exo_clock).matches(Regex("\\d\\d:\\d\\d")))

        // The play button toggles: the first click pauses and shows the paused overlay, and the
        // second resumes and hides it.
        activity.click(R.id.fork_exo_btn_play)
        assertFalse(p.isPlaying)
        assertTrue(activity.visible(R.id.fork_exo_paused_overlay))
        activity.click(R.id.fork_exo_btn_play)
        assertTrue(p.isPlaying)
        assertFalse(activity.visible(R.id.fork_exo_paused_overlay))

        val timeline = activity.findViewById<SeekBar>(R.id.fork_exo_timeline)
        // The listener is called by hand through the shadow, in the order a drag produces: start,
        // a change from the user, then stop.
        val listener = shadowOf(timeline).onSeekBarChangeListener
        listener.onStartTrackingTouch(timeline)
        timeline.progress = 500
        listener.onProgressChanged(timeline, 500, true)
        assertTrue(activity.visible(R.id.fork_exo_seek_hint))
        listener.onStopTrackingTouch(timeline)
        // Progress 500 is expected to land near 30 s, half of the 60 s stream, with a second of
        // slack.
        assertTrue(p.currentPosition in 30_000L..31_000L)

        activity.click(R.id.fork_exo_btn_tstart)
        assertTrue(p.currentPosition < 1_000L)

        // the panel hides itself after 6 s of playing
        assertTrue(activity.visible(R.id.fork_exo_panel_root))
        idle(6_500)
        assertFalse(activity.visible(R.id.fork_exo_panel_root))

        // Jumping to the end ends the stream, so the screen finishes with RESULT_ENDED true.
        activity.click(R.id.fork_exo_btn_tend)
        assertTrue(runUntil { activity.isFinishing })
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra(ForkNativePlayerActivity.RESULT_ENDED, false))
    }

    @Test
    fun rewindRunsAddUpWithTheStoredStep() {
        server.bodies["/a.wav"] = TestMedia.mulaw(600)
        val activity = launch(playerIntent(server.url("/a.wav")))
        val p = activity.player()!!
        // compact phone controls: right of play come the right-hand buttons
        activity.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(R.id.fork_exo_btn_volume, activity.focusedId())
        // Pausing holds the position still, so base stays valid and the seek result can be
        // compared exactly.
        activity.click(R.id.fork_exo_btn_play)
        val base = p.currentPosition
        activity.key(KeyEvent.KEYCODE_BACK)
        assertFalse(activity.visible(R.id.fork_exo_panel_root))
        // a hidden panel: the first press shows it; on the timeline the presses add up
        activity.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(activity.visible(R.id.fork_exo_panel_root))
        activity.findViewById<View>(R.id.fork_exo_timeline).requestFocus()
        // Two presses are expected to show +1:00, 30 s each, and after a 1.1 s idle the position
        // is expected to have moved by exactly that.
        repeat(2) { activity.key(KeyEvent.KEYCODE_DPAD_RIGHT) }
        assertEquals("+1:00", activity.text(R.id.fork_exo_seek_hint_delta))
        idle(1_100)
        assertEquals(base + 60_000L, p.currentPosition)

        // the web app stores its settings as JSON text
        Prefs.getStoragePrefs(activity).edit().putString("player_rewind", "\"30\"").commit()
        // With the step stored as 30, two presses back are expected to add up to -1:00.
        activity.findViewById<View>(R.id.fork_exo_btn_rprev).performClick()
        activity.findViewById<View>(R.id.fork_exo_btn_rprev).performClick()
        assertEquals("-1:00", activity.text(R.id.fork_exo_seek_hint_delta))
        // a reversal starts a new run from the current position
        activity.findViewById<View>(R.id.fork_exo_btn_rnext).performClick()
        assertEquals("+0:30", activity.text(R.id.fork_exo_seek_hint_delta))
        // Lets the pending run finish before the next part starts.
        idle(1_100)

        // playing, a reversed run resumes playback after its seek like any other
        activity.click(R.id.fork_exo_btn_play)
        activity.findViewById<View>(R.id.fork_exo_btn_rnext).performClick()
        activity.findViewById<View>(R.id.fork_exo_btn_rprev).performClick()
        idle(1_100)
        assertTrue(p.isPlaying)
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun tvRemoteMovesFocusAndBackClosesInOrder() {
        server.bodies["/a.wav"] = TestMedia.mulaw(600)
        val activity = launch(playerIntent(server.url("/a.wav")))
        // On a television configuration, the screen is expected to request sensor landscape
        // without any launch extra.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        // Moves the clock 50 ms before the initial focus is checked.
        idle(50)
        assertEquals(R.id.fork_exo_btn_play, activity.focusedId())
        // From play, right reaches the next-rewind button and up reaches the close button; two
        // downs then pass through the timeline and back to play.
        activity.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(R.id.fork_exo_btn_rnext, activity.focusedId())
        activity.key(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(R.id.fork_exo_btn_close, activity.focusedId())
        activity.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(R.id.fork_exo_timeline, activity.focusedId())
        activity.key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(R.id.fork_exo_btn_play, activity.focusedId())
        activity.key(KeyEvent.KEYCODE_ENTER)
        assertFalse(activity.player()!!.isPlaying)

        // The first back only hides the panel; the second, sent as a down and up pair, finishes
        // the screen with RESULT_OK.
        activity.key(KeyEvent.KEYCODE_BACK)
        assertFalse(activity.visible(R.id.fork_exo_panel_root))
        assertFalse(activity.isFinishing)
        activity.key(KeyEvent.KEYCODE_BACK)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun cinemaModeLocksLandscapeAndBackLeavesIt() {
        server.bodies["/a.wav"] = TestMedia.mulaw(600)
        // Setting the landscape launch extra to false keeps the screen in sensor portrait until
        // cinema mode is entered.
        val activity = launch(playerIntent(server.url("/a.wav")).putExtra(ForkNativePlayerActivity.EXTRA_LAUNCH_LANDSCAPE, false))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.requestedOrientation)
        activity.click(R.id.fork_exo_btn_fullscreen)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertFalse(activity.visible(R.id.fork_exo_panel_root))
        // Back steps out in order: first it leaves cinema mode (portrait, panel shown), then it
        // hides the panel, then it finishes the screen.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.requestedOrientation)
        assertTrue(activity.visible(R.id.fork_exo_panel_root))
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.visible(R.id.fork_exo_panel_root))
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newPlayerClosesTheOldAndNewIntentReplacesPlayback() {
        server.bodies["/a.wav"] = TestMedia.mulaw(600)
        server.bodies["/b.wav"] = TestMedia.mulaw(600)
        // Launching a second player screen is expected to finish the first.
        val first = launch(playerIntent(server.url("/a.wav")))
        val second = launch(playerIntent(server.url("/b.wav")))
        assertTrue(first.isFinishing)
        assertFalse(second.isFinishing)

        val controller = TestMedia.start(playerIntent(server.url("/a.wav")))
        // A new intent sent to a running screen replaces its URL, title and headers, and the
        // result then reports the new URL.
        controller.newIntent(
            playerIntent(server.url("/b.wav"))
                .putExtra(ForkNativePlayerActivity.EXTRA_TITLE, "B")
                .putExtra(ForkNativePlayerActivity.EXTRA_HEADERS, arrayOf("X-Test", "b")),
        )
        val activity = controller.get()
        assertTrue(runUntil { activity.player()?.isPlaying == true })
        assertEquals("B", activity.text(R.id.fork_exo_title))
        assertEquals("b", server.requestHeaders["/b.wav"]?.get("X-test"))
        activity.click(R.id.fork_exo_btn_close)
        assertEquals(server.url("/b.wav"), shadowOf(activity).resultIntent.getStringExtra(ForkNativePlayerActivity.RESULT_URL))
    }
}
