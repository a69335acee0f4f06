package top.minelix.lampa

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.Request
import okhttp3.RequestBody
import top.minelix.lampa.net.HttpHelper
import top.minelix.lampa.torrserve.ForkTorrServeManager

/**
 * Torrent stream info for the panel header. For a stream of the configured torrent server
 * (`http://HOST/stream/…?link=…`) it polls that server while the player runs and reports peers or
 * preload state, download speed and the cache as dots.
 */
class ForkExoTorrentMonitor(
    private val context: Context,
    url: String,
    private val onInfo: (Info) -> Unit,
) {
    class Info(val statText: String, val speedText: String, val dotDrawables: IntArray)

    private val uri = Uri.parse(url)
    private val link = uri.getQueryParameter("link").orEmpty()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var executor: ScheduledExecutorService? = null

    fun isTorrentStream(): Boolean =
        uri.scheme == "http" &&
            uri.encodedAuthority == ForkTorrServeManager.configuredHost() &&
            uri.path.orEmpty().startsWith("/stream") &&
            link.isNotBlank()

    fun placeholderInfo(): Info =
        Info("…", "", IntArray(DOT_COUNT) { R.drawable.fork_exo_cache_dot_empty })

    fun start() {
        if (executor != null) return
        executor = Executors.newSingleThreadScheduledExecutor().also {
            it.scheduleWithFixedDelay({ poll() }, 0, POLL_MS, TimeUnit.MILLISECONDS)
        }
    }

    fun stop() {
        executor?.shutdownNow()
        executor = null
    }

    private fun poll() {
        val info = try {
            buildInfo(post("/torrents"), post("/cache"))
        } catch (_: Exception) {
            return
        }
        mainHandler.post { if (executor != null) onInfo(info) }
    }

    private fun post(path: String): JsonObject {
        val body = JsonObject().apply {
            addProperty("action", "get")
            addProperty("hash", link)
        }.toString()
        val request = Request.Builder()
            .url(ForkTorrServeManager.configuredUrl() + path)
            .post(RequestBody.create(ForkTorrServeManager.JSON_MEDIA, body))
            .build()
        http.newCall(request).execute().use { response ->
            return JsonParser.parseString(response.body()?.string().orEmpty()).asJsonObject
        }
    }

    private fun buildInfo(stats: JsonObject, cache: JsonObject): Info {
        val preloaded = stats.long("preloaded_bytes")
        val preloadSize = stats.long("preload_size")
        // While the preload runs it is what the user waits for; then the peers count.
        val statText = if (preloadSize > 0 && preloaded < preloadSize) {
            context.getString(R.string.fork_exo_torrent_preload, (preloaded * 100 / preloadSize).toInt())
        } else {
            context.getString(
                R.string.fork_exo_torrent_peers,
                stats.long("active_peers").toInt(),
                stats.long("total_peers").toInt(),
            )
        }
        return Info(statText, formatSpeed(stats.long("download_speed").toDouble()), cacheDots(cache))
    }

    /**
     * The file's pieces split into DOT_COUNT runs: a run is done when all its pieces are complete,
     * loading when any of them is in the cache, empty otherwise.
     */
    private fun cacheDots(cache: JsonObject): IntArray {
        val count = cache.long("PiecesCount").toInt()
        val pieces = cache.getAsJsonObject("Pieces") ?: JsonObject()
        return IntArray(DOT_COUNT) { dot ->
            val from = count * dot / DOT_COUNT
            val to = (count * (dot + 1) / DOT_COUNT).coerceAtLeast(from + 1)
            val states = (from until to).map { id -> pieces.getAsJsonObject(id.toString()) }
            when {
                count > 0 && states.all { it?.get("Completed")?.asBoolean == true } -> R.drawable.fork_exo_cache_dot_done
                states.any { it != null } -> R.drawable.fork_exo_cache_dot_loading
                else -> R.drawable.fork_exo_cache_dot_empty
            }
        }
    }

    private fun JsonObject.long(name: String): Long = get(name)?.takeIf { it.isJsonPrimitive }?.asLong ?: 0L

    private fun formatSpeed(bytesPerSec: Double): String = when {
        bytesPerSec >= 1024 * 1024 -> String.format(Locale.US, "%.1f MB/s", bytesPerSec / (1024 * 1024))
        else -> String.format(Locale.US, "%.0f KB/s", bytesPerSec / 1024)
    }

    companion object {
        private const val DOT_COUNT = 10
        private const val POLL_MS = 1000L
        private val http = HttpHelper.getOkHttpClient(3000)
    }
}
