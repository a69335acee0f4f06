/*
 * Exercises ForkTorrServeManager's install, start, status, stop and delete steps, and the torrent
 * statistics the player shows. A throttled local server publishes a release JSON whose download
 * link for every architecture key points at a Python script served as the binary. Preferences
 * point the manager at that JSON and at a free local port. setUp lowers SDK_INT to 28. tearDown
 * closes activities, deletes the binary and restores SDK_INT, so each test starts with nothing
 * installed.
 */
package top.minelix.lampa.torrserve

import android.os.Build
import android.view.View
import android.widget.LinearLayout
import java.io.File
import java.net.ServerSocket
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import top.minelix.lampa.R
import top.minelix.lampa.TestMedia
import top.minelix.lampa.TestMedia.launch
import top.minelix.lampa.TestMedia.playerIntent
import top.minelix.lampa.TestMedia.runUntil
import top.minelix.lampa.TestMedia.text
import top.minelix.lampa.TestMedia.visible
import top.minelix.lampa.helpers.Prefs.defPrefs

/**
 * The manager against the stand-in server of stubs/torrserver, all on 127.0.0.1. On Android 10
 * and later the binary starts through the device's linker, so the runs emulate Android 9.
 */
@RunWith(RobolectricTestRunner::class)
class TorrServeTest {
    /**
     * At 20,000 bytes per second the download lasts long enough for the progress loop to see
     * values between start and end.
     */
    private val releases = TestMedia.Server(bytesPerSecond = 20_000) // the download takes a while
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A free port is taken and released at once, so the server started later can bind it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val sdk = Build.VERSION.SDK_INT

    private fun release(version: String) {
        val link = releases.url("/torrserver")
        val links = JSONObject().apply {
            // Every architecture key gets the same link, so whichever one the manager picks
            // downloads the same script.
            listOf("android-arm64", "android-arm7", "android-amd64", "android-386").forEach { put(it, link) }
        }
        releases.bodies["/server_release.json"] = JSONObject().put("version", version).put("links", links).toString().toByteArray()
    }

    @Before
    fun setUp() {
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        // The path is resolved against the test's working directory.
        releases.bodies["/torrserver"] = File("stubs/torrserver/torrserver.py").readBytes()
        release("MatriX.135")
        app.defPrefs.edit()
            .putString(ForkTorrServeManager.PREF_RELEASE_JSON, releases.url("/server_release.json"))
            .putString("fork_torrserve_host", "127.0.0.1:$port")
            .commit()
    }

    @After
    fun tearDown() {
        TestMedia.closeAll()
        // deleteBinary is a suspend function, hence runBlocking.
        runBlocking { ForkTorrServeManager.deleteBinary() }
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        releases.close()
    }

    private fun status() = JSONObject(ForkTorrServeManager.statusJsonFast())

    @Test
    fun installStartStatusStopAndDelete() = runBlocking {
        assertFalse(status().getBoolean("installed"))
        val install = async(Dispatchers.IO) { ForkTorrServeManager.installBinary() }
        val progress = mutableSetOf<Int>()
        // Busy-polls the status while the install runs on the IO dispatcher. The set keeps each
        // progress value once.
        while (!install.isCompleted) progress += status().getInt("installProgress")
        assertEquals("MatriX.135", install.await().getOrThrow())
        // A value in 6..95 proves a midway progress value was observed, not only the start and the
        // end.
        assertTrue(progress.any { it in 6..95 })
        assertTrue(status().getBoolean("installed"))
        assertEquals("MatriX.135", status().getString("remoteVersion"))
        // needsUpdate is false for the same release and true for a higher one.
        assertFalse(ForkTorrServeManager.needsUpdate(status().getString("localVersion"), "MatriX.135"))
        assertTrue(ForkTorrServeManager.needsUpdate(status().getString("localVersion"), "MatriX.136"))

        assertEquals("MatriX.135", ForkTorrServeManager.start().getOrThrow())
        assertTrue(status().getBoolean("running"))
        assertEquals("http://127.0.0.1:$port", status().getString("url"))
        // Starting writes settings.json under torrserve_data with PreloadCache at 50 and uploads
        // disabled.
        val settings = JSONObject(File(app.filesDir, "torrserve_data/settings.json").readText())
        assertEquals(50, settings.getInt("PreloadCache"))
        assertTrue(settings.getBoolean("DisableUpload"))
        // the upload limits went through the server's API too
        assertEquals(2, File(app.filesDir, "torrserver.log").readLines().count { "POST /settings" in it })

        ForkTorrServeManager.stop()
        assertFalse(status().getBoolean("running"))
        // The refresh runs in the background, so the test sleeps two seconds before reading the
        // cached ping. It must be empty once the server is stopped.
        ForkTorrServeManager.refreshStatusAsync()
        Thread.sleep(2000)
        assertEquals("", ForkTorrServeManager.pingCached())

        assertTrue(ForkTorrServeManager.deleteBinary().isSuccess)
        assertFalse(ForkTorrServeManager.isBinaryInstalled())
    }

    @Test
    fun aNewerReleaseIsInstalledOverTheOld() = runBlocking {
        ForkTorrServeManager.installBinary().getOrThrow()
        release("MatriX.136")
        // The remote version is refreshed asynchronously, so the status is polled until it shows
        // the new release.
        ForkTorrServeManager.refreshRemoteVersionAsync()
        assertTrue(runUntil { status().getString("remoteVersion") == "MatriX.136" })
        assertEquals("MatriX.136", ForkTorrServeManager.installBinary().getOrThrow())
    }

    @Test
    fun playerShowsTheTorrentStreamsStatsSpeedAndCache() {
        val media = File(app.filesDir, "movie.wav").apply { writeBytes(TestMedia.mulaw(600)) }
        runBlocking { ForkTorrServeManager.start().getOrThrow() }
        // The link points at a local file, which the script streams as file index 1.
        val stream = "http://127.0.0.1:$port/stream/movie.wav?link=${media.absolutePath}&index=1&play"
        val activity = launch(playerIntent(stream))
        val pieces = activity.findViewById<LinearLayout>(R.id.fork_exo_pieces)
        // Each cache dot is identified by the drawable resource its background was created from.
        fun dots() = (0 until pieces.childCount).map { shadowOf(pieces.getChildAt(it).background).createdFromResId }

        assertTrue(runUntil { activity.text(R.id.fork_exo_speed_info).endsWith("/s") })
        // The stat line shows either a peer count or a preload percentage, depending on what the
        // server reports.
        assertTrue(activity.text(R.id.fork_exo_stat).matches(Regex("(Peers \\d+/\\d+|Preload \\d+%)")))
        // The cache display has ten dots.
        assertEquals(10, dots().size)
        assertTrue(runUntil { dots().first() != R.drawable.fork_exo_cache_dot_empty }) // what the player read
        // refreshed while it plays, from what the server really served: another reader takes the end
        URL(stream).openConnection().apply { setRequestProperty("Range", "bytes=${media.length() * 9 / 10}-") }
            .getInputStream().use { it.readBytes() }
        // Reading from 90% of the file onward must mark the last dot done. readBytes drains the
        // whole range, so the server really serves it.
        assertTrue(runUntil { dots().last() == R.drawable.fork_exo_cache_dot_done })
        runBlocking { ForkTorrServeManager.stop() }
        TestMedia.closeAll()

        // any other stream shows no torrent info
        val server = TestMedia.Server()
        server.bodies["/a.wav"] = TestMedia.mulaw(60)
        val plain = launch(playerIntent(server.url("/a.wav")))
        // A stream not served by the torrent server hides the stat line and the speed, and creates
        // no cache dots.
        assertFalse(plain.visible(R.id.fork_exo_stat))
        assertEquals(0, plain.findViewById<LinearLayout>(R.id.fork_exo_pieces).childCount)
        assertNotEquals(View.VISIBLE, plain.findViewById<View>(R.id.fork_exo_speed_info).visibility)
        server.close()
    }
}
