package top.minelix.lampa

import android.os.Build

/** Device audio quirks (Samsung). */
internal object ForkExoDeviceAudio {
    /**
     * Compared case-insensitively, so any casing of the manufacturer string matches.
     */
    fun isSamsung(): Boolean = Build.MANUFACTURER.equals("samsung", ignoreCase = true)

    /** Samsung: prefer FFmpeg for audio unless the decoder mode is pure hardware. */
    fun shouldPreferFfmpegAudio(decoderMode: String): Boolean =
        isSamsung() && decoderMode != ForkExoPlayerPrefs.DECODER_HARDWARE
}
