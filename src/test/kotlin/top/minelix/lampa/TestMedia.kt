package top.minelix.lampa

import android.content.Intent
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Test media made in code, and a loopback HTTP server for it. */
object TestMedia {

    /**
     * 16-bit PCM WAV: a quiet 440 Hz tone on every channel. Robolectric's AudioTrack takes audio
     * as fast as it comes, so playback runs far ahead of the clock: streams that must last are long.
     */
    fun wav(seconds: Int, channels: Int = 1, rate: Int = 4000, amplitude: Int = 3000): ByteArray {
        val frames = seconds * rate
        val data = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until frames) {
            val v = (amplitude * Math.sin(2 * Math.PI * 440 * i / rate)).toInt().toShort()
            repeat(channels) { data.putShort(v) }
        }
        val out = ByteArrayOutputStream()
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(36 + data.capacity()).put("WAVE".toByteArray())
        header.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort())
        header.putInt(rate).putInt(rate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
        header.put("data".toByteArray()).putInt(data.capacity())
        out.write(header.array())
        out.write(data.array())
        return out.toByteArray()
    }

    /** Serves fixed bodies by path on 127.0.0.1 and records each request's headers. */
    class Server : AutoCloseable {
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val bodies = ConcurrentHashMap<String, ByteArray>()
        val requestHeaders = ConcurrentHashMap<String, Map<String, String>>()

        init {
            server.createContext("/") { ex ->
                val path = ex.requestURI.path
                requestHeaders[path] = ex.requestHeaders.mapValues { it.value.first() }
                val body = bodies[path]
                if (body == null) {
                    ex.sendResponseHeaders(404, -1)
                } else {
                    ex.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
                    runCatching { ex.responseBody.use { it.write(body) } }
                }
                ex.close()
            }
            server.start()
        }

        fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

        override fun close() = server.stop(0)
    }

    /** Runs the main looper (and so the player's clock) until [done] or the timeout. */
    fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        while (System.nanoTime() < deadline) {
            if (done()) return true
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(1)
        }
        return done()
    }

    fun playerIntent(url: String): Intent =
        Intent(RuntimeEnvironment.getApplication(), ForkNativePlayerActivity::class.java)
            .putExtra(ForkNativePlayerActivity.EXTRA_URL, url)

    private val launched = mutableListOf<ActivityController<ForkNativePlayerActivity>>()

    fun start(intent: Intent): ActivityController<ForkNativePlayerActivity> =
        Robolectric.buildActivity(ForkNativePlayerActivity::class.java, intent).setup().also { launched += it }

    /** Starts the player screen as Android would and waits until it plays. */
    fun launch(intent: Intent): ForkNativePlayerActivity {
        val activity = start(intent).get()
        runUntil { activity.player()?.isPlaying == true }
        return activity
    }

    /** Destroys the screens a test started, so that no player outlives its test. */
    fun closeAll() {
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        launched.clear()
    }

    fun ForkNativePlayerActivity.player(): Player? = findViewById<PlayerView>(R.id.fork_player_view).player

    fun idle(ms: Long) = runUntil(ms) { false }
}
