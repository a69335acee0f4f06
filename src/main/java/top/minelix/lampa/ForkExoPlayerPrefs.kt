/*
 * Reads and writes player settings in a private SharedPreferences file, and checks or clamps
 * values as they are read and written. extensionRendererMode maps the decoder setting to the
 * FFmpeg renderer mode that ForkExoPlayerFactory applies. The speed helpers convert between a
 * float speed and an integer seek-bar progress in steps of 0.1.
 */
package top.minelix.lampa

import android.content.Context
import android.content.SharedPreferences
import androidx.media3.exoplayer.DefaultRenderersFactory

/**
 * Настройки плеера ExoPlayer.
 * Хранятся в SharedPreferences.
 */
object ForkExoPlayerPrefs {

    private const val PREFS = "fork_exo_player"
    const val KEY_DECODER = "decoder"
    const val KEY_RESIZE = "resize"
    const val KEY_SPEED = "speed"

    const val DECODER_HW_PLUS = "hw_plus"
    const val DECODER_HARDWARE = "hardware"
    const val DECODER_SOFTWARE = "software"

    const val RESIZE_FIT = "fit"
    const val RESIZE_FILL = "fill"
    const val RESIZE_ZOOM = "zoom"

    const val MIN_SPEED = 0.5f
    const val MAX_SPEED = 4.0f
    private const val SPEED_STEP = 0.1f
    const val DEFAULT_SPEED = 1.0f
    const val KEY_VOLUME_NORMALIZE = "volume_normalize"
    const val DEFAULT_VOLUME_NORMALIZE = false

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getDecoder(ctx: Context): String {
        // A missing or unknown stored value reads as hw_plus. The stored value itself is not
        // rewritten.
        val raw = prefs(ctx).getString(KEY_DECODER, DECODER_HW_PLUS) ?: DECODER_HW_PLUS
        return when (raw) {
            DECODER_HW_PLUS, DECODER_HARDWARE, DECODER_SOFTWARE -> raw
            else -> DECODER_HW_PLUS
        }
    }

    /**
     * This writes hw_plus only when the key is absent. An existing invalid value stays in storage,
     * and getDecoder maps it to hw_plus when read.
     */
    fun ensureDefaultDecoder(ctx: Context) {
        if (!prefs(ctx).contains(KEY_DECODER)) {
            setDecoder(ctx, DECODER_HW_PLUS)
        }
    }

    /**
     * Any string is stored as given; getDecoder is where the value is checked.
     */
    fun setDecoder(ctx: Context, value: String) {
        prefs(ctx).edit().putString(KEY_DECODER, value).apply()
    }

    fun decoderOptions(): Array<String> =
        arrayOf(DECODER_HW_PLUS, DECODER_HARDWARE, DECODER_SOFTWARE)

    /** Режим FFmpeg для ExoPlayer (NextRenderersFactory). */
    fun extensionRendererMode(decoderMode: String, forceFfmpegPrefer: Boolean): Int =
        if (forceFfmpegPrefer ||
            ForkExoDeviceAudio.shouldPreferFfmpegAudio(decoderMode) ||
            decoderMode == DECODER_SOFTWARE
        ) {
            // PREFER puts the FFmpeg renderers ahead of the platform ones. It is chosen when
            // forced, when shouldPreferFfmpegAudio agrees, or in software mode. Hardware mode
            // alone gets OFF, and hw_plus or any other value gets ON.
            DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
        } else if (decoderMode == DECODER_HARDWARE) {
            DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
        } else {
            DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
        }

    /**
     * Unlike the decoder setting, the resize value is returned unchecked, apart from the null
     * fallback to fit.
     */
    fun getResize(ctx: Context): String =
        prefs(ctx).getString(KEY_RESIZE, RESIZE_FIT) ?: RESIZE_FIT

    fun setResize(ctx: Context, value: String) {
        prefs(ctx).edit().putString(KEY_RESIZE, value).apply()
    }

    fun getSpeed(ctx: Context): Float {
        val raw = prefs(ctx).getFloat(KEY_SPEED, DEFAULT_SPEED)
        // Values are clamped on read too, so a stored 5.0 comes back as 4.0.
        return raw.coerceIn(MIN_SPEED, MAX_SPEED)
    }

    fun setSpeed(ctx: Context, value: Float) {
        prefs(ctx).edit().putFloat(KEY_SPEED, value.coerceIn(MIN_SPEED, MAX_SPEED)).apply()
    }

    /**
     * A speed of 1.0 gives (1.0 − 0.5) / 0.1 = 5, and 4.0 gives 35, so progress runs from 0 to 35.
     * Rounding absorbs float error such as 4.9999.
     */
    fun speedToProgress(speed: Float): Int {
        val clamped = speed.coerceIn(MIN_SPEED, MAX_SPEED)
        return Math.round((clamped - MIN_SPEED) / SPEED_STEP)
    }

    fun progressToSpeed(progress: Int): Float {
        // Progress 7 gives 0.5 + 0.7 = 1.2. Negative progress gives 0.5, and anything above 35
        // clamps to 4.0.
        val raw = MIN_SPEED + progress.coerceAtLeast(0) * SPEED_STEP
        return raw.coerceIn(MIN_SPEED, MAX_SPEED)
    }

    fun isVolumeNormalizeEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean(KEY_VOLUME_NORMALIZE, DEFAULT_VOLUME_NORMALIZE)

    fun setVolumeNormalizeEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_VOLUME_NORMALIZE, enabled).apply()
    }
}
