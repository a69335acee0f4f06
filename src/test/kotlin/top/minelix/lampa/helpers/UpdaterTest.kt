/*
 * Tests the app updater against a local HTTP server that serves the version JSON and 200,000 bytes
 * for the APK. setUp clears the static forkUpdate field so a result from an earlier test is not
 * reused. It then points the check URL preference at the server and serves an answer naming
 * version 1.20.0. answer() swaps the JSON between steps, which lets one test walk several cases.
 * The tests cover version comparison, the snooze and pending prompt flags, the update screen,
 * where the download may be written, the failure toast and the installer intent.
 */
package top.minelix.lampa.helpers

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Build
import android.os.Looper
import android.widget.ProgressBar
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import top.minelix.lampa.R
import top.minelix.lampa.TestMedia
import top.minelix.lampa.TestMedia.runUntil
import top.minelix.lampa.TestMedia.text
import top.minelix.lampa.UpdateActivity
import top.minelix.lampa.helpers.Prefs.defPrefs

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val server = TestMedia.Server()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The file name matches the "file" field of the answer, in the app's external files folder.
     */
    private val apk by lazy { File(app.getExternalFilesDir(null), "lampa_fork_1.20.0.apk") }

    private fun answer(json: String) {
        server.bodies["/apk/index.php"] = json.toByteArray()
    }

    /**
     * "URL" is replaced with the server's address before use. The \n is a JSON escape, so the
     * notes come out as two lines, as the check on the notes expects.
     */
    private val newer = """{"update":true,"version":"1.20.0","url":"URL","file":"lampa_fork_1.20.0.apk","body":"Faster\nSmaller"}"""

    @Before
    fun setUp() {
        ReflectionHelpers.setStaticField(Updater::class.java, "forkUpdate", null)
        app.defPrefs.edit().putString(Updater.PREF_CHECK_URL, server.url("/apk/index.php")).commit()
        server.bodies["/apk/lampa.apk"] = ByteArray(200_000) { it.toByte() }
        answer(newer.replace("URL", server.url("/apk/lampa.apk")))
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun checkFindsOnlyANewerVersion() {
        // Each pair is a body and whether check() must report an update. "1.19.10" counting as
        // newer while "1.19.6" does not shows the parts are compared as numbers: as text,
        // "1.19.10" sorts before "1.19.6". A body without url, with update false, empty or HTML
        // gives false.
        for ((body, expected) in listOf(
            """{"version":"1.19.6","url":"u"}""" to false,
            """{"version":"v1.19.5-beta","url":"u"}""" to false,
            """{"version":"1.20.0"}""" to false,
            """{"update":false,"version":"2.0","url":"u"}""" to false,
            """{"minVersionCode":128,"url":"u"}""" to true,
            "" to false,
            "<html><body>502</body></html>" to false,
            """{"version":"1.19.10","url":"u"}""" to true,
        )) {
            answer(body)
            // The body doubles as the assertion message, so a failure names its case.
            assertEquals(body, expected, Updater.check())
        }
        // Server requests are keyed by path, and single() proves every check fetched only the
        // index, never the APK.
        assertEquals("/apk/index.php", server.requestHeaders.keys.single())
    }

    @Test
    fun snoozedPromptOpensNoScreenUnlessIgnored() {
        Updater.snoozeUpdatePrompt()
        // Once snoozed, the prompt is not offered and a plain openUpdateScreen starts nothing;
        // ignoreSnooze overrides this.
        assertFalse(Updater.shouldOfferUpdatePrompt())
        Updater.openUpdateScreen()
        assertNull(shadowOf(app).nextStartedActivity)
        Updater.openUpdateScreen(ignoreSnooze = true)
        assertEquals(UpdateActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        Updater.markPendingPrompt()
        // The pending flag reads true once and is cleared by that read.
        assertTrue(Updater.consumePendingPrompt())
        assertFalse(Updater.consumePendingPrompt())
    }

    @Test
    fun screenShowsTheUpdateAndInstallDropsAnApkSignedByOthers() {
        assertTrue(Updater.check())
        val screen = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        assertEquals("New version 1.20.0", screen.text(R.id.update_version))
        assertEquals("Faster\nSmaller", screen.text(R.id.update_notes))
        screen.findViewById<android.view.View>(R.id.update_install).performClick()
        val progress = screen.findViewById<ProgressBar>(R.id.update_progress)
        // The wait ends only when progress reaches 100 and the install button is enabled again.
        assertTrue(runUntil { progress.progress == 100 && screen.findViewById<android.view.View>(R.id.update_install).isEnabled })
        // The served bytes carry no signature matching the app, so the downloaded file is removed
        // and no installer is started.
        assertFalse(apk.exists())
        assertNull(shadowOf(app).nextStartedActivity)

        // "Later" snoozes the prompt and closes the screen.
        screen.findViewById<android.view.View>(R.id.update_later).performClick()
        assertTrue(Updater.isUpdatePromptSnoozed())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun installKeepsToTheAppFolderAndSaysWhenTheDownloadFails() {
        // The file sits in the parent of the external files folder, and the answer names
        // "../escape.apk". Its content staying "keep" shows the download did not follow the path
        // out of the folder.
        val outside = File(app.getExternalFilesDir(null)!!.parentFile, "escape.apk").apply { writeText("keep") }
        answer(newer.replace("URL", server.url("/apk/lampa.apk")).replace("lampa_fork_1.20.0.apk", "../escape.apk"))
        assertTrue(Updater.check())
        Updater.installNewVersion {}
        assertEquals("keep", outside.readText())

        // Clears the cached update so the earlier answer is not reused, and the next install meets
        // a path the server does not serve.
        ReflectionHelpers.setStaticField(Updater::class.java, "forkUpdate", null)
        answer(newer.replace("URL", server.url("/apk/missing.apk")))
        Updater.installNewVersion {}
        // Running the main looper lets the toast posted there appear.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.update_download_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun installStartsTheInstallerForAnApkSignedLikeTheApp() {
        // Robolectric checks signing certificates only through the pre-Android 9 API: emulate Android 8.1
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 27)
        // SDK_INT is a static field shared by later tests, so finally restores it even when an
        // assertion fails.
        try {
            val signature = Signature("30820122")
            val pm = shadowOf(app.packageManager)
            // The same Signature is set on the installed package and on the archive info at
            // apk.path, so the signature check passes.
            pm.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(signature)
            pm.setPackageArchiveInfo(apk.path, PackageInfo().apply { packageName = app.packageName; signatures = arrayOf(signature) })
            // An activity for ACTION_VIEW with the default category and the content scheme is
            // registered so the installer intent can resolve.
            val installer = ComponentName("android.installer", "android.installer.Install")
            pm.addActivityIfNotPresent(installer)
            pm.addIntentFilterForActivity(installer, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("content")
            })

            var last = 0
            Updater.installNewVersion { last = it }
            assertEquals(100, last)
            val started = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            // The APK is offered through a content URI with a read grant, and the whole 200,000
            // bytes must be on disk.
            assertEquals("content://com.appfxml.lampafork.update_provider/updates/lampa_fork_1.20.0.apk", started.data.toString())
            assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            assertEquals(200_000L, apk.length())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
