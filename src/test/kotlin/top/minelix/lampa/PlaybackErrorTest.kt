package top.minelix.lampa

import android.app.Activity
import android.media.MediaCodec
import android.media.MediaFormat
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import top.minelix.lampa.TestMedia.player
import top.minelix.lampa.TestMedia.playerIntent
import top.minelix.lampa.TestMedia.runUntil

@RunWith(RobolectricTestRunner::class)
class PlaybackErrorTest {
    private val server = TestMedia.Server()

    @After
    fun tearDown() {
        TestMedia.closeAll()
        MediaCodecUtil.clearDecoderInfoCache()
        server.close()
    }

    @Test
    fun audioDecoderFailuresWalkTheLadderThenPlayWithoutSound() {
        // a decoder for the stream's audio that fails on every frame, as a broken device codec does
        val mime = MediaFormat.MIMETYPE_AUDIO_G711_MLAW
        val failure = ReflectionHelpers.callConstructor(
            MediaCodec.CodecException::class.java,
            ClassParameter.from(Int::class.javaPrimitiveType, 0),
            ClassParameter.from(Int::class.javaPrimitiveType, 0),
            ClassParameter.from(String::class.java, "decode failed"),
        )
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("broken.mlaw.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }).build(),
            ).build(),
        )
        MediaCodecUtil.clearDecoderInfoCache() // media3 keeps what it found before, in this JVM
        ShadowMediaCodec.addDecoder("broken.mlaw.decoder", ShadowMediaCodec.CodecConfig(4096, 4096) { _, _ -> throw failure })
        server.bodies["/a.wav"] = TestMedia.mulaw(60)
        val activity = TestMedia.start(playerIntent(server.url("/a.wav"))).get()

        assertTrue(runUntil { ShadowToast.shownToastCount() == 3 && activity.player()?.isPlaying == true })
        listOf(R.string.fork_exo_audio_decoder_retry, R.string.fork_exo_ffmpeg_decoder_retry, R.string.fork_exo_audio_disabled_fallback)
            .forEach { assertTrue(ShadowToast.showedToast(activity.getString(it))) }
        assertEquals(activity.getString(R.string.fork_exo_audio_disabled_fallback), ShadowToast.getTextOfLatestToast())
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun otherErrorsCloseWithAToast() {
        val activity = TestMedia.start(playerIntent(server.url("/missing.wav"))).get()
        assertTrue(runUntil { activity.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(1, ShadowToast.shownToastCount())
    }
}
