package top.minelix.lampa

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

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

    /**
     * A µ-law WAV (8 kHz mono) of silence. No decoder for it exists here, so no audio renderer runs
     * and playback follows the looper's clock, as a stream without playable audio does on a device.
     */
    fun mulaw(seconds: Int): ByteArray {
        val size = seconds * 8000
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(36 + size).put("WAVE".toByteArray())
        header.put("fmt ".toByteArray()).putInt(16).putShort(7).putShort(1)
        header.putInt(8000).putInt(8000).putShort(1).putShort(8)
        header.put("data".toByteArray()).putInt(size)
        return header.array() + ByteArray(size) { 0xFF.toByte() }
    }

    /**
     * Serves fixed bodies by path on 127.0.0.1 (byte ranges too) and records each request's
     * headers; [bytesPerSecond] throttles the bodies.
     */
    class Server(private val bytesPerSecond: Int = 0) : AutoCloseable {
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val bodies = ConcurrentHashMap<String, ByteArray>()
        val requestHeaders = ConcurrentHashMap<String, Map<String, String>>()

        init {
            server.createContext("/") { ex ->
                val path = ex.requestURI.path
                requestHeaders[path] = ex.requestHeaders.mapValues { it.value.first() }
                val body = bodies[path]
                val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
                if (body == null) {
                    ex.sendResponseHeaders(404, -1)
                } else {
                    if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
                    ex.sendResponseHeaders(if (from > 0) 206 else 200, if (body.size == from) -1 else (body.size - from).toLong())
                    runCatching {
                        ex.responseBody.use { out ->
                            val step = if (bytesPerSecond > 0) bytesPerSecond / 20 else body.size
                            for (i in from until body.size step step.coerceAtLeast(1)) {
                                out.write(body, i, minOf(step, body.size - i))
                                if (bytesPerSecond > 0) Thread.sleep(50)
                            }
                        }
                    }
                }
                ex.close()
            }
            server.executor = Executors.newCachedThreadPool() // a stalled stream must not block others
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

    /** Moves the main looper's clock by [ms], in the same steps as [runUntil]. */
    fun idle(ms: Long) = repeat((ms / 10).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(1)
    }

    /** Runs what is due on the main looper (dismiss listeners, posts), without moving the clock. */
    fun flush() = shadowOf(Looper.getMainLooper()).idle()

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** A key press; Robolectric's getCurrentFocus() reports only what a test sets, so it is set first. */
    fun Activity.key(code: Int): Boolean {
        shadowOf(this).setCurrentFocus(window.currentFocus)
        return dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    }

    fun Activity.focusedId() = window.currentFocus?.id

    fun latestDialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    /** The labels of a list dialog, and a click on one of them. */
    fun AlertDialog.labels(): List<String> =
        (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }

    fun AlertDialog.choose(position: Int) {
        listView.performItemClick(listView.adapter.getView(position, null, listView), position, position.toLong())
        flush()
    }

    /**
     * A Matroska file: one 16-bit PCM track per language (mono, 4 kHz), then a subtitle track
     * (S_TEXT/UTF8) when [subtitle] is given, an MPEG-2 video track (one frame a second) with
     * [video], in one-second clusters. [audioCodec] swaps the audio
     * tracks' codec (its frames are then the same bytes).
     */
    fun mkv(seconds: Int, languages: List<String>, subtitle: String? = null, audioCodec: String = "A_PCM/INT/LIT", video: Boolean = false): ByteArray {
        val rate = 4000
        val tracks = languages.mapIndexed { i, lang ->
            el(0xAE, uint(0xD7, i + 1L), uint(0x73C5, i + 1L), uint(0x83, 2), str(0x86, audioCodec), str(0x22B59C, lang),
                el(0xE1, float(0xB5, rate.toDouble()), uint(0x9F, 1), uint(0x6264, 16)))
        } + listOfNotNull(subtitle?.let {
            el(0xAE, uint(0xD7, languages.size + 1L), uint(0x73C5, 99), uint(0x83, 0x11), str(0x86, "S_TEXT/UTF8"), str(0x22B59C, "eng"))
        }) + listOfNotNull(video.takeIf { it }?.let {
            el(0xAE, uint(0xD7, 9), uint(0x73C5, 9), uint(0x83, 1), str(0x86, "V_MPEG2"))
        })
        val pcm = wav(1, rate = rate).copyOfRange(44, 44 + rate * 2)
        val clusters = (0 until seconds).map { sec ->
            val blocks = languages.indices.map { el(0xA3, byteArrayOf((0x81 + it).toByte(), 0, 0, 0x80.toByte()) + pcm) } +
                listOfNotNull(video.takeIf { it }?.let { el(0xA3, byteArrayOf(0x89.toByte(), 0, 0, 0x80.toByte()) + ByteArray(1000)) }) +
                listOfNotNull(subtitle?.takeIf { sec == 0 }?.let {
                    el(0xA0, el(0xA1, byteArrayOf((0x81 + languages.size).toByte(), 0, 0, 0) + it.toByteArray()), uint(0x9B, 5000))
                })
            el(0x1F43B675, uint(0xE7, sec * 1000L), *blocks.toTypedArray())
        }
        val header = el(0x1A45DFA3, uint(0x4286, 1), uint(0x42F7, 1), uint(0x42F2, 4), uint(0x42F3, 8),
            str(0x4282, "matroska"), uint(0x4287, 4), uint(0x4285, 2))
        val info = el(0x1549A966, uint(0x2AD7B1, 1_000_000), float(0x4489, seconds * 1000.0))
        return header + el(0x18538067, info, el(0x1654AE6B, *tracks.toTypedArray()), *clusters.toTypedArray())
    }

    private fun el(id: Long, vararg children: ByteArray): ByteArray {
        val body = children.fold(ByteArray(0)) { acc, b -> acc + b }
        val idBytes = BigInteger.valueOf(id).toByteArray().dropWhile { it == 0.toByte() }.toByteArray()
        val size = ByteBuffer.allocate(8).putLong(body.size.toLong() or (1L shl 56)).array()
        return idBytes + size + body
    }

    private fun el(id: Int, vararg children: ByteArray) = el(id.toLong(), *children)

    private fun uint(id: Int, v: Long) = el(id, ByteBuffer.allocate(8).putLong(v).array())

    private fun str(id: Int, v: String) = el(id, v.toByteArray())

    private fun float(id: Int, v: Double) = el(id, ByteBuffer.allocate(8).putDouble(v).array())
}
