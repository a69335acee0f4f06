/*
 * Normalizes 16-bit PCM audio in a Media3 processing chain by downmixing layouts above stereo to
 * two channels and passing each output sample through a compressor that tames loud passages and
 * lifts quiet ones. onConfigure fixes the output format and resets state. queueInput then reads
 * each interleaved frame, mixes it with mixToStereo and shapes each side with compress. The
 * envelope persists across buffers until onFlush or onReset clears it.
 */
package top.minelix.lampa

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.max

class ForkExoVolumeNormalizeProcessor : BaseAudioProcessor() {

    private var inputChannels = 0
    private var outputChannels = 0
    /**
     * Smoothed absolute level on a 0..1 scale, updated twice per frame (left then right), even
     * when only one channel is written.
     */
    private var envelope = 0f

    /**
     * Read only in onConfigure, so a change applies at the next configuration; NOT_SET there
     * leaves the processor inactive.
     */
    @Volatile
    var enabled: Boolean = true

    override fun onConfigure(inputAudioFormat: AudioFormat): AudioFormat {
        if (!enabled || inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            return AudioFormat.NOT_SET
        }
        inputChannels = inputAudioFormat.channelCount
        // For example, six input channels yield two, while mono and stereo keep their count.
        outputChannels = if (inputChannels > 2) 2 else inputChannels
        envelope = 0f
        return AudioFormat(inputAudioFormat.sampleRate, outputChannels, C.ENCODING_PCM_16BIT)
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val remaining = inputBuffer.remaining()
        if (remaining <= 0) return

        // Each frame takes two bytes per channel, so six channels in 1200 bytes give 100 frames
        // and a 400-byte stereo output.
        val frames = remaining / (2 * inputChannels)
        val output = replaceOutputBuffer(frames * 2 * outputChannels).order(ByteOrder.LITTLE_ENDIAN)

        repeat(frames) {
            val source = readInputFrame(inputBuffer, inputChannels)
            val stereo = mixToStereo(source)
            val left = compress(stereo.first)
            val right = compress(stereo.second)

            output.putShort(left)
            if (outputChannels > 1) output.putShort(right)
        }

        // Marks all input consumed, including trailing bytes that don't fill a whole frame.
        inputBuffer.position(inputBuffer.limit())
        output.flip()
    }

    override fun onFlush() {
        envelope = 0f
    }

    override fun onReset() {
        envelope = 0f
        inputChannels = 0
        outputChannels = 0
    }

    private fun readInputFrame(buffer: ByteBuffer, channels: Int): IntArray {
        val frame = IntArray(channels)
        repeat(channels) { channel ->
            frame[channel] = buffer.short.toInt()
        }
        return frame
    }

    // Downmixes a multichannel frame to normalized stereo, scaling down if the mix clips.
    private fun mixToStereo(frame: IntArray): Pair<Float, Float> {
        if (frame.size <= 2) {
            val left = frame.getOrElse(0) { 0 } / PCM_SCALE
            // A mono frame copies its one sample to both sides, so 16384 becomes 0.5 left and
            // right.
            val right = frame.getOrElse(1) { frame.getOrElse(0) { 0 } } / PCM_SCALE
            return left to right
        }

        val frontLeft = frame.getOrElse(0) { 0 } / PCM_SCALE
        val frontRight = frame.getOrElse(1) { 0 } / PCM_SCALE
        val center = frame.getOrElse(2) { 0 } / PCM_SCALE
        val sub = frame.getOrElse(3) { 0 } / PCM_SCALE
        val rearLeft = frame.getOrElse(4) { 0 } / PCM_SCALE
        val rearRight = frame.getOrElse(5) { 0 } / PCM_SCALE
        val sideLeft = if (frame.size > 6) frame[6] / PCM_SCALE else 0f
        val sideRight = if (frame.size > 7) frame[7] / PCM_SCALE else 0f

        // With every channel of a six-channel frame at full scale, left sums to
        // 0.48+0.82+0.38+0.22 = 1.9, so both sides are divided by 1.9.
        val left = frontLeft * 0.48f + center * 0.82f + rearLeft * 0.38f + sideLeft * 0.28f + sub * 0.22f
        val right = frontRight * 0.48f + center * 0.82f + rearRight * 0.38f + sideRight * 0.28f + sub * 0.22f
        val peak = max(max(abs(left), abs(right)), 0.001f)
        return if (peak > 1f) {
            (left / peak) to (right / peak)
        } else {
            left to right
        }
    }

    // Envelope follower: compresses loud passages above the threshold and boosts quiet ones.
    private fun compress(sample: Float): Short {
        val level = abs(sample)
        // One-pole smoothing moves the envelope 0.8 percent of the way toward each new level.
        envelope = envelope * ENVELOPE_RELEASE + level * (1f - ENVELOPE_RELEASE)
        val gain = if (envelope > COMPRESS_THRESHOLD) {
            val over = envelope - COMPRESS_THRESHOLD
            val compressed = COMPRESS_THRESHOLD + over / COMPRESS_RATIO
            // At envelope 0.56 the excess 0.28 shrinks to 0.0875, giving a target of 0.3675 and a
            // gain of about 0.66.
            compressed / max(envelope, 0.0001f)
        } else {
            // The boost falls linearly from 1.42 at silence to 1.0 at the threshold.
            1f + (1f - envelope / COMPRESS_THRESHOLD) * QUIET_BOOST
        }
        val normalized = (sample * gain).coerceIn(-1f, 1f)
        // A full-scale 1.0 gives 32768, which clamps to 32767.
        return (normalized * PCM_SCALE).toInt().coerceIn(SHORT_MIN, SHORT_MAX).toShort()
    }

    companion object {
        private const val SHORT_MIN = Short.MIN_VALUE.toInt()
        private const val SHORT_MAX = Short.MAX_VALUE.toInt()
        private const val PCM_SCALE = 32768f
        private const val QUIET_BOOST = 0.42f
        private const val COMPRESS_THRESHOLD = 0.28f
        private const val COMPRESS_RATIO = 3.2f
        private const val ENVELOPE_RELEASE = 0.992f
    }
}
