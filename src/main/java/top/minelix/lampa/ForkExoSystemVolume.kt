package top.minelix.lampa

import android.content.Context
import android.media.AudioManager
import kotlin.math.roundToInt

/** The system media stream volume, in percent. */
object ForkExoSystemVolume {

    private fun audio(context: Context): AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun percent(context: Context): Int {
        val am = audio(context)
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        if (max <= 0) return 0
        return (am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f / max).roundToInt().coerceIn(0, 100)
    }

    fun setPercent(context: Context, percent: Int) {
        val am = audio(context)
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val index = (percent.coerceIn(0, 100) * max / 100f).roundToInt()
        am.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0)
    }
}
