package top.minelix.lampa

import java.util.Locale
import kotlin.math.abs

/** Time labels of the player: "m:ss" or "h:mm:ss". */
object ForkExoTimeFormat {

    fun formatPosition(ms: Long): String {
        val totalSec = ms.coerceAtLeast(0L) / 1000
        val h = totalSec / 3600
        val m = totalSec % 3600 / 60
        val s = totalSec % 60
        return if (h > 0) {
            String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        } else {
            String.format(Locale.US, "%d:%02d", m, s)
        }
    }

    /** Signed, for the seek hint: +0:30, -1:05:00. */
    fun formatDelta(ms: Long): String = (if (ms < 0) "-" else "+") + formatPosition(abs(ms))
}
