package top.minelix.lampa.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import top.minelix.lampa.ForkNativePlayerActivity
import top.minelix.lampa.R
import top.minelix.lampa.TestMedia.text
import top.minelix.lampa.UpdateActivity
import top.minelix.lampa.helpers.Prefs.defPrefs
import top.minelix.lampa.helpers.Updater
import top.minelix.lampa.torrserve.ForkTorrServeManager

/**
 * The host's part, done by Robolectric: starts the app's entry points as Android would and prints
 * what they show. Run one with `mvn -B test -Dtest=Start#player -Durl=...` (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private val app = RuntimeEnvironment.getApplication()

    private fun prop(name: String, default: String = "") = System.getProperty(name)?.takeIf { it.isNotBlank() } ?: default

    /** Runs the main looper's clock for [seconds], in step with the wall clock. */
    private fun run(seconds: Double, stop: () -> Boolean = { false }) {
        repeat((seconds * 100).toInt()) {
            if (stop()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    private fun Activity.screen(): String {
        val row = findViewById<ViewGroup>(R.id.fork_exo_controls_row)
        val buttons = mutableListOf<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is ImageButton) buttons += resources.getResourceEntryName(v.id).removePrefix("fork_exo_btn_")
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(row)
        val panel = if (findViewById<View>(R.id.fork_exo_panel_root).isShown) "shown" else "hidden"
        return "title=\"${text(R.id.fork_exo_title)}\" time=${text(R.id.fork_exo_time_now)} / ${text(R.id.fork_exo_time_end)} " +
            "panel=$panel buttons=$buttons info=\"${text(R.id.fork_exo_stat)} ${text(R.id.fork_exo_speed_info)}\""
    }

    private fun Activity.savePng(name: String) {
        try {
            val root = window.decorView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/$name.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("[start] screenshot: ${file.absolutePath}")
        } catch (e: Throwable) {
            println("[start] no screenshot: Robolectric's native graphics can't draw here (${e.message})")
        }
    }

    /** -Durl (required), -Dtitle, -Dposition (ms), -Dplaylist (JSON), -Dindex, -Dseconds (default 10). */
    @Test
    fun player() {
        val intent = android.content.Intent(app, ForkNativePlayerActivity::class.java)
            .putExtra(ForkNativePlayerActivity.EXTRA_URL, prop("url"))
            .putExtra(ForkNativePlayerActivity.EXTRA_TITLE, prop("title"))
            .putExtra(ForkNativePlayerActivity.EXTRA_POSITION_MS, prop("position", "0").toLong())
            .putExtra(ForkNativePlayerActivity.EXTRA_PLAYLIST_JSON, prop("playlist"))
            .putExtra(ForkNativePlayerActivity.EXTRA_PLAYLIST_INDEX, prop("index", "0").toInt())
        val controller = Robolectric.buildActivity(ForkNativePlayerActivity::class.java, intent).setup()
        val activity = controller.get()
        val seconds = prop("seconds", "10").toInt()
        for (second in 1..seconds) {
            if (activity.isFinishing) break
            run(1.0) { activity.isFinishing }
            println("[player] ${second}s ${activity.screen()}")
        }
        if (!activity.isFinishing) {
            activity.savePng("player")
            activity.findViewById<View>(R.id.fork_exo_btn_close).performClick()
        }
        val result = shadowOf(activity).resultIntent
        println(
            "[player] closed: result=${if (shadowOf(activity).resultCode == Activity.RESULT_OK) "RESULT_OK" else "none"} " +
                (result?.extras?.let { e -> e.keySet().sorted().joinToString { "$it=${e.get(it)}" } } ?: ""),
        )
        controller.pause().stop().destroy()
    }

    /** -DcheckUrl: the update server's check address (default: the stand-in on 127.0.0.1:8096). */
    @Test
    fun updater() {
        app.defPrefs.edit().putString(Updater.PREF_CHECK_URL, prop("checkUrl", "http://127.0.0.1:8096/apk/index.php")).commit()
        Updater.openUpdateScreen(ignoreSnooze = true)
        val started = shadowOf(app).nextStartedActivity
        println("[updater] check=${Updater.hasCachedUpdate()} screen opened=${started?.component?.className}")
        if (started == null) return
        val screen = Robolectric.buildActivity(UpdateActivity::class.java, started).setup().get()
        println("[updater] version=\"${screen.text(R.id.update_version)}\" notes=\"${screen.text(R.id.update_notes)}\"")
        screen.findViewById<View>(R.id.update_install).performClick()
        val progress = screen.findViewById<android.widget.ProgressBar>(R.id.update_progress)
        run(30.0) { progress.progress == 100 && screen.findViewById<View>(R.id.update_install).isEnabled }
        println("[updater] download progress=${progress.progress}% installer started=${shadowOf(app).nextStartedActivity?.data}")
    }

    /** -DreleaseJson (default: the stand-in's release JSON on 127.0.0.1:8095), -Dhost (default 127.0.0.1:8090). */
    @Test
    fun torrserve() = runBlocking {
        // on Android 10 and later the binary starts through the device's linker: emulate Android 9
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        app.defPrefs.edit()
            .putString(ForkTorrServeManager.PREF_RELEASE_JSON, prop("releaseJson", "http://127.0.0.1:8095/server_release.json"))
            .putString("fork_torrserve_host", prop("host", "127.0.0.1:8090"))
            .commit()
        println("[torrserve] install: ${ForkTorrServeManager.installBinary()}")
        println("[torrserve] start: ${ForkTorrServeManager.start()}")
        println("[torrserve] status: ${ForkTorrServeManager.statusJsonFast()}")
        ForkTorrServeManager.stop()
        println("[torrserve] stopped: ${ForkTorrServeManager.statusJsonFast()}")
        ForkTorrServeManager.deleteBinary()
        Unit
    }
}
