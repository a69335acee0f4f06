package top.minelix.lampa

import android.content.Context
import android.media.AudioManager
import android.view.KeyEvent
import android.widget.SeekBar
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.minelix.lampa.TestMedia.choose
import top.minelix.lampa.TestMedia.click
import top.minelix.lampa.TestMedia.key
import top.minelix.lampa.TestMedia.labels
import top.minelix.lampa.TestMedia.latestDialog
import top.minelix.lampa.TestMedia.launch
import top.minelix.lampa.TestMedia.player
import top.minelix.lampa.TestMedia.playerIntent
import top.minelix.lampa.TestMedia.runUntil
import top.minelix.lampa.TestMedia.text
import top.minelix.lampa.TestMedia.visible

@RunWith(RobolectricTestRunner::class)
class PlayerDialogsTest : PlayerTestBase() {
    @Test
    fun playlistNavigatesAndItsDialogSwitchesItems() {
        listOf("a", "b", "c").forEach { server.bodies["/$it.wav"] = TestMedia.mulaw(600) }
        val json = """[
            {"url":"${server.url("/a.wav")}","title":"A","timeline":{"time":150,"duration":600}},
            "not an item", {"url":" ","title":"blank"},
            {"url":"${server.url("/b.wav")}","title":"B"},
            {"url":"${server.url("/c.wav")}","title":"C","timeline":{"percent":90}}]"""
        val activity = launch(
            playerIntent(server.url("/b.wav"))
                .putExtra(ForkNativePlayerActivity.EXTRA_PLAYLIST_JSON, json)
                .putExtra(ForkNativePlayerActivity.EXTRA_PLAYLIST_INDEX, 1),
        )
        assertTrue(activity.visible(R.id.fork_exo_btn_prev) && activity.visible(R.id.fork_exo_btn_playlist))
        activity.click(R.id.fork_exo_btn_next)
        assertEquals("C", activity.text(R.id.fork_exo_title))
        assertFalse(activity.findViewById<android.view.View>(R.id.fork_exo_btn_next).isEnabled)
        assertTrue(runUntil { activity.player()?.isPlaying == true })
        activity.click(R.id.fork_exo_btn_play)

        activity.click(R.id.fork_exo_btn_playlist)
        val dialog = latestDialog()!!
        assertEquals(listOf("A · 25%", "B", "C"), dialog.labels()) // the current item shows its live progress
        assertEquals(2, dialog.listView.checkedItemPosition)
        dialog.choose(0)
        assertEquals("A", activity.text(R.id.fork_exo_title))
        assertTrue(runUntil { activity.player()?.currentMediaItem?.localConfiguration?.uri.toString() == server.url("/a.wav") })
        // the stored position of the item is where it starts
        assertTrue(activity.player()!!.currentPosition >= 150_000L)
    }

    @Test
    fun trackDialogsPickAudioAndTurnSubtitlesOff() {
        server.bodies["/a.mkv"] = TestMedia.mkv(600, listOf("eng", "rus"), subtitle = "Hello")
        val activity = launch(playerIntent(server.url("/a.mkv")))
        val p = activity.player()!!
        activity.click(R.id.fork_exo_btn_play)
        assertTrue(activity.visible(R.id.fork_exo_btn_audio))
        assertTrue(activity.visible(R.id.fork_exo_btn_subs))
        assertFalse(activity.visible(R.id.fork_exo_btn_quality))

        activity.click(R.id.fork_exo_btn_audio)
        val audio = latestDialog()!!
        assertEquals(listOf("English · 1ch", "Russian · 1ch"), audio.labels())
        audio.choose(1)
        assertTrue(runUntil { p.currentTracks.groups.any { it.type == C.TRACK_TYPE_AUDIO && it.isSelected && it.getTrackFormat(0).language == "ru" } })

        activity.click(R.id.fork_exo_btn_subs)
        val subs = latestDialog()!!
        assertEquals("Off", subs.labels()[0])
        subs.choose(0)
        assertTrue(p.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT))

        // the tracks change under an open dialog: its pick still means the track it listed
        activity.click(R.id.fork_exo_btn_audio)
        val stale = latestDialog()!!
        server.bodies["/b.wav"] = TestMedia.mulaw(600)
        p.setMediaItem(MediaItem.fromUri(server.url("/b.wav")))
        assertTrue(runUntil { p.currentTracks.groups.size == 1 })
        stale.choose(1)
        assertEquals("ru", p.trackSelectionParameters.overrides.keys.single().getFormat(0).language)
    }

    @Test
    fun settingsMenuChangesDecoderScaleSpeedAndNormalization() {
        server.bodies["/a.wav"] = TestMedia.mulaw(600)
        val activity = launch(playerIntent(server.url("/a.wav")))
        val first = activity.player()!!
        activity.click(R.id.fork_exo_btn_settings)
        assertEquals(4, latestDialog()!!.listView.adapter.count)

        latestDialog()!!.choose(0)
        latestDialog()!!.choose(2)
        assertEquals(ForkExoPlayerPrefs.DECODER_SOFTWARE, ForkExoPlayerPrefs.getDecoder(activity))
        assertNotSame(first, activity.player())
        // the menu comes back after each submenu
        latestDialog()!!.choose(1)
        latestDialog()!!.choose(2)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, activity.findViewById<PlayerView>(R.id.fork_player_view).resizeMode)

        latestDialog()!!.choose(2)
        val seek = latestDialog()!!.findViewById<SeekBar>(R.id.fork_exo_speed_seek)!!
        seek.progress = 35
        shadowOf(seek).onSeekBarChangeListener.onProgressChanged(seek, 35, true)
        assertEquals("4×", latestDialog()!!.findViewById<android.widget.TextView>(R.id.fork_exo_speed_value)!!.text.toString())
        assertEquals(4f, activity.player()!!.playbackParameters.speed)
        latestDialog()!!.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        TestMedia.flush()
        assertEquals(4f, ForkExoPlayerPrefs.getSpeed(activity))

        latestDialog()!!.choose(3)
        latestDialog()!!.choose(0)
        assertTrue(ForkExoPlayerPrefs.isVolumeNormalizeEnabled(activity))
    }

    @Test
    fun volumeDialogStepsTheSystemVolumeByFive() {
        server.bodies["/a.wav"] = TestMedia.mulaw(600)
        val audio = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0)
        val activity = launch(playerIntent(server.url("/a.wav")))
        activity.click(R.id.fork_exo_btn_volume)
        val dialog = latestDialog()!!
        val value = dialog.findViewById<android.widget.TextView>(R.id.fork_exo_volume_value)!!
        val start = ForkExoSystemVolume.percent(activity)
        assertEquals("$start%", value.text.toString())
        activity.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        activity.key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        assertEquals("${start + 10}%", value.text.toString())
        assertEquals(Math.round((start + 10) * max / 100f), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        activity.key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals("${start + 5}%", value.text.toString())
        activity.key(KeyEvent.KEYCODE_ENTER)
        assertFalse(dialog.isShowing)
    }
}
