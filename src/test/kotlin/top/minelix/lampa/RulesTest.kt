/*
 * Checks plain rules, with Robolectric supplying the application and its preferences. One test
 * covers how the stored decoder is read and mapped to a renderer mode. Another covers how playback
 * speed maps to a seek bar and to labels, and how quality heights get short labels. The last
 * covers how the torrent-server address, stream detection and the update check follow the stored
 * host setting.
 */
package top.minelix.lampa

import androidx.media3.exoplayer.DefaultRenderersFactory
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import top.minelix.lampa.helpers.Prefs.defPrefs
import top.minelix.lampa.torrserve.ForkTorrServeManager

/** The rules the player's settings, labels and the torrent-server address rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun storedDecoderIsNormalizedAndPicksTheExtensionMode() {
        // Mode 0 is MODE_PRIVATE; values are written to the same preferences file the player
        // reads.
        val prefs = app.getSharedPreferences("fork_exo_player", 0)
        prefs.edit().putString(ForkExoPlayerPrefs.KEY_DECODER, "hardware").commit()
        assertEquals("hardware", ForkExoPlayerPrefs.getDecoder(app))
        prefs.edit().putString(ForkExoPlayerPrefs.KEY_DECODER, "bogus").commit()
        // An unknown stored value reads as hw_plus, yet the next line shows the stored text is
        // left unchanged.
        assertEquals("hw_plus", ForkExoPlayerPrefs.getDecoder(app))
        assertEquals("bogus", prefs.getString(ForkExoPlayerPrefs.KEY_DECODER, null))

        // The four cases pin the mapping from a decoder name and a flag to an extension renderer
        // mode.
        assertEquals(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER, ForkExoPlayerPrefs.extensionRendererMode("hw_plus", true))
        assertEquals(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER, ForkExoPlayerPrefs.extensionRendererMode("software", false))
        assertEquals(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF, ForkExoPlayerPrefs.extensionRendererMode("hardware", false))
        assertEquals(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON, ForkExoPlayerPrefs.extensionRendererMode("hw_plus", false))
    }

    @Test
    fun speedsMapToTheBarAndClamp() {
        // The four values fit a bar of 0.1 steps, from 0.5 at progress 0 to 4 at 35, with inputs
        // clamped at both ends.
        assertEquals(5, ForkExoPlayerPrefs.speedToProgress(1f))
        assertEquals(35, ForkExoPlayerPrefs.speedToProgress(9f))
        assertEquals(0.5f, ForkExoPlayerPrefs.progressToSpeed(-3), 0.001f)
        assertEquals(4f, ForkExoPlayerPrefs.progressToSpeed(99), 0.001f)
        app.getSharedPreferences("fork_exo_player", 0).edit().putFloat(ForkExoPlayerPrefs.KEY_SPEED, 9f).commit()
        // A stored speed outside the range is also clamped when it is read.
        assertEquals(4f, ForkExoPlayerPrefs.getSpeed(app), 0.001f)
        assertEquals(listOf("2×", "1.5×", "1.25×"), listOf(2f, 1.5f, 1.25f).map { ForkExoLabels.speedLabel(it) })
        // Height 0 means Auto, and 1440 is labelled FHD rather than getting a name of its own.
        assertEquals(listOf("Auto", "4K", "FHD", "SD", "360p"), listOf(0, 2160, 1440, 480, 360).map { ForkExoLabels.qualityShortLabel(app, it) })
    }

    @Test
    fun torrentServerAddressComesFromTheSetting() {
        assertEquals("http://127.0.0.1:8090", JSONObject(ForkTorrServeManager.statusJsonFast()).getString("url"))
        // Spaces, the scheme and the trailing slash are stripped from the stored host; localhost
        // later binds as 127.0.0.1.
        app.defPrefs.edit().putString("fork_torrserve_host", " https://tv.local:8091/ ").commit()
        assertEquals("tv.local:8091", ForkTorrServeManager.configuredHost())
        assertEquals(8091, ForkTorrServeManager.configuredPort())
        assertEquals("tv.local", ForkTorrServeManager.configuredBindIp())
        app.defPrefs.edit().putString("fork_torrserve_host", "localhost:9000").commit()
        assertEquals("127.0.0.1", ForkTorrServeManager.configuredBindIp())

        // A URL counts as a torrent stream only if it has a link parameter and uses the configured
        // port, 9000 here.
        assertTrue(ForkExoTorrentMonitor(app, "http://localhost:9000/stream/a.mkv?link=abc&index=1", {}).isTorrentStream())
        assertFalse(ForkExoTorrentMonitor(app, "http://localhost:9000/stream/a.mkv?index=1", {}).isTorrentStream())
        assertFalse(ForkExoTorrentMonitor(app, "http://localhost:9001/stream/a.mkv?link=abc", {}).isTorrentStream())
        // An empty second argument gives no update, while two differing versions do.
        assertFalse(ForkTorrServeManager.needsUpdate("MatriX.135", ""))
        assertTrue(ForkTorrServeManager.needsUpdate("MatriX.135", "MatriX.136")) // nothing installed yet
    }
}
