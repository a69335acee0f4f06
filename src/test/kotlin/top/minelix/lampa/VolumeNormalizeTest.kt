/*
 * Checks the volume normalizing processor in two ways. The first is end to end, during playback: a
 * Robolectric audio track listener records the channel count and peak sample of each buffer the
 * player writes. The second is direct: little-endian 16-bit samples are fed into a configured
 * processor and its output is read back. The playback test depends on the preference being set
 * before the player starts, and the listener is removed after every test so it cannot leak into
 * others.
 */
package top.minelix.lampa

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import top.minelix.lampa.TestMedia.choose
import top.minelix.lampa.TestMedia.click
import top.minelix.lampa.TestMedia.latestDialog
import top.minelix.lampa.TestMedia.playerIntent
import top.minelix.lampa.TestMedia.runUntil

@RunWith(RobolectricTestRunner::class)
class VolumeNormalizeTest : PlayerTestBase() {
    /**
     * Written by the listener on the thread that writes audio and polled by runUntil on the test
     * thread, so both fields are volatile.
     */
    @Volatile
    private var channels = 0

    @Volatile
    private var peak = 0
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, format ->
        channels = format.channelCount
        val samples = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // Holds the largest absolute sample of the latest buffer only, not a running maximum, so
        // the value can drop again once the setting is off. An empty buffer gives 0.
        peak = (0 until samples.limit()).maxOfOrNull { Math.abs(samples[it].toInt()) } ?: 0
    }

    @After
    fun removeListener() = ShadowAudioTrack.removeAudioDataListener(listener)

    @Test
    fun settingPutsTheProcessorInThePlayersAudioPathDuringPlayback() {
        server.bodies["/six.wav"] = TestMedia.wav(60, channels = 6)
        server.bodies["/two.wav"] = TestMedia.wav(600, channels = 2, amplitude = 3000)
        ForkExoPlayerPrefs.setVolumeNormalizeEnabled(org.robolectric.RuntimeEnvironment.getApplication(), true)
        ShadowAudioTrack.addAudioDataListener(listener)
        TestMedia.start(playerIntent(server.url("/six.wav")))
        // A six-channel file reaching the audio track with two channels shows the processor sat in
        // the path, since it folds surround down to stereo.
        assertTrue(runUntil { channels == 2 })
        TestMedia.closeAll()

        // a quiet tone: boosted while on, untouched while off
        val activity = TestMedia.start(playerIntent(server.url("/two.wav"))).get()
        // The tone is made at amplitude 3000, so a peak above 3100 can only come from a boost.
        assertTrue(runUntil { peak > 3100 })
        activity.click(R.id.fork_exo_btn_settings)
        latestDialog()!!.choose(3)
        latestDialog()!!.choose(1) // off
        // The range 2900..3000 accepts the tone at its own amplitude with a small margin below it.
        // This shows the gain stops being applied mid-playback, not just on the next start.
        assertTrue(runUntil { peak in 2900..3000 })

        latestDialog()!!.choose(3)
        latestDialog()!!.choose(0) // on again
        assertTrue(runUntil { peak > 3100 })
        // Toggling the setting twice during playback must not close the player.
        assertFalse(activity.isFinishing)
    }

    /**
     * Puts the samples into a direct little-endian buffer and flips it so reading starts at
     * position 0. The processor output is then read back as shorts, and out.remaining() / 2
     * ignores a trailing odd byte.
     */
    private fun process(p: ForkExoVolumeNormalizeProcessor, vararg samples: Short): ShortArray {
        val input = ByteBuffer.allocateDirect(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach { input.putShort(it) }
        input.flip()
        p.queueInput(input)
        val out = p.output.order(ByteOrder.LITTLE_ENDIAN)
        return ShortArray(out.remaining() / 2) { out.short }
    }

    /**
     * Media3 audio processors apply a configured format only after flush, which is why flush
     * follows configure before any input is queued.
     */
    private fun configured(channels: Int, enabled: Boolean = true, encoding: Int = C.ENCODING_PCM_16BIT) =
        ForkExoVolumeNormalizeProcessor().apply {
            this.enabled = enabled
            configure(AudioProcessor.AudioFormat(48_000, channels, encoding))
            flush()
        }

    @Test
    fun onlyEnabled16BitAudioIsProcessedAndSurroundComesOutStereo() {
        // An inactive processor is skipped by the player, so disabled or float audio passes
        // through untouched.
        assertFalse(configured(2, enabled = false).isActive)
        assertFalse(configured(2, encoding = C.ENCODING_PCM_FLOAT).isActive)
        // configure returns the output format: six channels become two, and mono stays one.
        assertEquals(2, ForkExoVolumeNormalizeProcessor().configure(AudioProcessor.AudioFormat(48_000, 6, C.ENCODING_PCM_16BIT)).channelCount)
        assertEquals(1, ForkExoVolumeNormalizeProcessor().configure(AudioProcessor.AudioFormat(48_000, 1, C.ENCODING_PCM_16BIT)).channelCount)
        // one 5.1 frame in, one stereo frame out; a partial frame gives nothing
        assertEquals(2, process(configured(6), 1000, 1000, 1000, 0, 0, 0, 7).size)
    }

    @Test
    fun downmixKeepsSidesApartAndScalesClippingMixesDown() {
        val p = configured(6)
        // front left and center at full scale mix to 1.3 on the left: scaled to 1.0, right to 0.82/1.3
        val (left, right) = process(p, Short.MAX_VALUE, 0, Short.MAX_VALUE, 0, 0, 0).toList()
        assertTrue(left > right)
        assertTrue(right > 0)
    }

    @Test
    fun compressorBoostsQuietAndTamesLoud() {
        // Only the last sample is checked, so the gain may settle over the run. 200 samples of
        // 1000 must end above 1000.
        val quiet = process(configured(1), *ShortArray(200) { 1000 })
        assertTrue(quiet.last() > 1000)
        // A long run at 30,000 must end below 30,000 × 0.7 = 21,000.
        val loud = process(configured(1), *ShortArray(20_000) { 30_000 })
        assertTrue(loud.last() < 30_000 * 0.7)
    }
}
