/*
 * Turns player preference values and the playing ExoPlayer video track into short localized
 * display strings. Decoder and scale labels map known preference constants and give a default
 * label for any other value. Quality labels bucket the selected track's pixel height, and both
 * player helpers share one selected-format lookup.
 */
package top.minelix.lampa

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.exoplayer.ExoPlayer
import java.util.Locale

internal object ForkExoLabels {

    fun decoderLabel(ctx: Context, value: String): String =
        when (value) {
            ForkExoPlayerPrefs.DECODER_SOFTWARE -> ctx.getString(R.string.fork_exo_decoder_software)
            ForkExoPlayerPrefs.DECODER_HARDWARE -> ctx.getString(R.string.fork_exo_decoder_hardware)
            else -> ctx.getString(R.string.fork_exo_decoder_hw_plus)
        }

    fun scaleLabel(ctx: Context, value: String): String =
        when (value) {
            ForkExoPlayerPrefs.RESIZE_FILL -> ctx.getString(R.string.fork_exo_scale_fill)
            ForkExoPlayerPrefs.RESIZE_ZOOM -> ctx.getString(R.string.fork_exo_scale_zoom)
            else -> ctx.getString(R.string.fork_exo_scale_fit)
        }

    fun volumeNormalizeLabel(ctx: Context, enabled: Boolean): String =
        ctx.getString(if (enabled) R.string.fork_exo_on else R.string.fork_exo_off)

    /**
     * Whole speeds print without decimals, so 2.0 gives "2×". Other speeds use two places with
     * trailing zeros and the dot trimmed: 1.5 becomes "1.50", then "1.5×". Locale.US keeps the dot
     * as the separator the trim expects.
     */
    fun speedLabel(speed: Float): String =
        if (speed == speed.toLong().toFloat()) {
            "${speed.toLong()}×"
        } else {
            "${String.format(Locale.US, "%.2f", speed).trimEnd('0').trimEnd('.')}×"
        }

    /**
     * A height of zero or less means no known track and gives the auto label. Thresholds run from
     * largest down, so 1440 gets FHD and 360 gets the pixel label.
     */
    fun qualityShortLabel(ctx: Context, height: Int): String =
        when {
            height <= 0 -> ctx.getString(R.string.fork_exo_quality_auto)
            height >= 2160 -> ctx.getString(R.string.fork_exo_quality_4k)
            height >= 1080 -> ctx.getString(R.string.fork_exo_quality_fhd)
            height >= 720 -> ctx.getString(R.string.fork_exo_quality_hd)
            height >= 480 -> ctx.getString(R.string.fork_exo_quality_sd)
            else -> ctx.getString(R.string.fork_exo_quality_px, height)
        }

    fun qualityFromPlayer(ctx: Context, player: ExoPlayer?): String {
        val format = selectedVideoFormat(player)
        return qualityShortLabel(ctx, format?.height ?: 0)
    }

    /**
     * When the label is blank and the height is zero or less, the joined line is blank and the
     * quality fallback returns the auto label.
     */
    fun selectedVideoLabel(ctx: Context, player: ExoPlayer?): String {
        val format = selectedVideoFormat(player) ?: return ctx.getString(R.string.fork_exo_quality_auto)
        val parts = ArrayList<String>()
        format.label?.takeIf { it.isNotBlank() }?.let { parts.add(it) }
        if (format.height > 0) {
            parts.add(ctx.getString(R.string.fork_exo_quality_px, format.height))
        }
        val line = parts.distinct().joinToString(" · ")
        return line.ifBlank { qualityShortLabel(ctx, format.height) }
    }

    /**
     * Returns the first selected track in the first video group that has one. Returns null if
     * there is no player or no video track is selected.
     */
    private fun selectedVideoFormat(player: ExoPlayer?): Format? {
        if (player == null) return null
        for (group in player.currentTracks.groups) {
            if (group.type != C.TRACK_TYPE_VIDEO) continue
            for (i in 0 until group.length) {
                if (group.isTrackSelected(i)) {
                    return group.getTrackFormat(i)
                }
            }
        }
        return null
    }
}
