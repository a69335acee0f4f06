package top.minelix.lampa

import android.app.Activity
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import androidx.media3.common.C
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import top.minelix.lampa.TestMedia.idle
import top.minelix.lampa.TestMedia.player
import top.minelix.lampa.TestMedia.playerIntent
import top.minelix.lampa.TestMedia.runUntil

@RunWith(RobolectricTestRunner::class)
class PlaybackErrorTest : PlayerTestBase() {
    /** The players close first: one still running would put the broken decoders back in the cache. */
    @After
    fun forgetBrokenDecoders() {
        TestMedia.closeAll()
        MediaCodecUtil.clearDecoderInfoCache()
    }

    /** A decoder for [mime] that fails on every frame, as a broken device codec does. */
    private fun brokenDecoder(mime: String) {
        val failure = ReflectionHelpers.callConstructor(
            MediaCodec.CodecException::class.java,
            ClassParameter.from(Int::class.javaPrimitiveType, 0),
            ClassParameter.from(Int::class.javaPrimitiveType, 0),
            ClassParameter.from(String::class.java, "decode failed"),
        )
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("broken.$mime").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
                    .apply { if (mime.startsWith("video/")) setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)) }
                    .build(),
            ).build(),
        )
        MediaCodecUtil.clearDecoderInfoCache() // media3 keeps what it found before, in this JVM
        ShadowMediaCodec.addDecoder("broken.$mime", ShadowMediaCodec.CodecConfig(4096, 4096) { _, _ -> throw failure })
    }

    private fun assertToasts(vararg ids: Int) {
        assertEquals(ids.size, ShadowToast.shownToastCount())
        ids.forEach { assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(it))) }
        assertEquals(RuntimeEnvironment.getApplication().getString(ids.last()), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun audioDecoderFailuresWalkTheLadderThenPlayWithoutSound() {
        brokenDecoder(MediaFormat.MIMETYPE_AUDIO_G711_MLAW)
        server.bodies["/a.wav"] = TestMedia.mulaw(60)
        val controller = TestMedia.start(playerIntent(server.url("/a.wav")))
        val activity = controller.get()

        assertTrue(runUntil { ShadowToast.shownToastCount() == 3 && activity.player()?.isPlaying == true })
        idle(2_000) // without its audio renderer, the player meets the broken decoder no more
        assertTrue(activity.player()!!.isPlaying)
        assertToasts(R.string.fork_exo_audio_decoder_retry, R.string.fork_exo_ffmpeg_decoder_retry, R.string.fork_exo_audio_disabled_fallback)
        assertFalse(activity.isFinishing)

        // the next stream starts the ladder afresh, with sound
        controller.newIntent(playerIntent(server.url("/a.wav")))
        assertFalse(activity.player()!!.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO))
    }

    @Test
    fun videoDecoderFailuresStepDownThenSwitchToSoftware() {
        brokenDecoder(MediaFormat.MIMETYPE_VIDEO_MPEG2)
        server.bodies["/v.mkv"] = TestMedia.mkv(60, emptyList(), video = true)
        val activity = TestMedia.start(playerIntent(server.url("/v.mkv"))).get()

        assertTrue(runUntil { ShadowToast.shownToastCount() == 5 && activity.player()?.isPlaying == true })
        assertToasts(
            R.string.fork_exo_ffmpeg_decoder_retry,
            R.string.fork_exo_video_quality_fallback,
            R.string.fork_exo_video_decoder_retry,
            R.string.fork_exo_video_quality_fallback,
            R.string.fork_exo_decoder_software_retry,
        )
        assertEquals(ForkExoPlayerPrefs.DECODER_SOFTWARE, ForkExoPlayerPrefs.getDecoder(activity))
    }

    @Test
    fun otherErrorsCloseWithAToast() {
        val activity = TestMedia.start(playerIntent(server.url("/missing.wav"))).get()
        assertTrue(runUntil { activity.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(1, ShadowToast.shownToastCount())
    }
}
