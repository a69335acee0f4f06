package top.minelix.lampa

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer

/**
 * Joins [ForkExoVolumeNormalizeProcessor] to the player: [ForkExoPlayerFactory] puts one processor
 * in the audio sink of each player it builds, and the setting turns it on or off.
 */
object ForkExoVolumeNormalizer {

    @Volatile
    private var processor: ForkExoVolumeNormalizeProcessor? = null

    /** The processor for the player being built; it starts with the stored setting. */
    fun createProcessor(context: Context): ForkExoVolumeNormalizeProcessor =
        ForkExoVolumeNormalizeProcessor().apply {
            enabled = ForkExoPlayerPrefs.isVolumeNormalizeEnabled(context)
            processor = this
        }

    fun apply(player: ExoPlayer?, enabled: Boolean) {
        val p = processor ?: return
        if (player == null || p.enabled == enabled) return
        p.enabled = enabled
        // The processor reads the flag only when the sink configures it: prepared again, the player
        // configures its renderers anew, at the same position.
        player.stop()
        player.prepare()
    }

    fun release() {
        processor = null
    }
}
