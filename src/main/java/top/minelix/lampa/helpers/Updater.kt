/*
 * Checks a self-hosted server for a newer APK, downloads it into the app's external files folder,
 * compares its signing certificates with the installed app's, and hands it to the system
 * installer. check builds a query URL, fetches the reply (following up to five redirects), parses
 * it as JSON, and caches it in forkUpdate only when it describes a newer build with an APK URL.
 * openUpdateScreen, getVersion and installNewVersion run check when nothing is cached; getOverview
 * just yields empty text. A stored timestamp snoozes the prompt for a day, and pendingPrompt is a
 * one-shot flag set by markPendingPrompt and cleared by consumePendingPrompt.
 */
package top.minelix.lampa.helpers

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.Spanned
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.text.HtmlCompat
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import top.minelix.lampa.App
import top.minelix.lampa.R
import top.minelix.lampa.UpdateActivity
import top.minelix.lampa.helpers.Prefs.defPrefs
import top.minelix.lampa.models.ForkUpdateResponse
import top.minelix.lampa.net.TlsSocketFactory

/**
 * Self-hosted APK updater.
 *
 * NOTE: the update check may be redirected (e.g. from http to https); those redirects are
 * followed manually, since HttpURLConnection does not follow redirects across protocols.
 */
object Updater {
  private const val TAG = "ForkUpdater"
  private const val CHECK_URL =
    "https://updates.example/apk/index.php"
  /**
   * Written only by check when an update qualifies; nothing here clears it, so later calls reuse
   * the first qualifying response.
   */
  private var forkUpdate: ForkUpdateResponse? = null
  /**
   * Volatile so a flag written on one thread is seen by reads on another.
   */
  @Volatile
  var pendingPrompt = false
    private set
  /**
   * Lock held for the whole of downloadApk, so two downloads never write the target file at the
   * same time.
   */
  private val download = Object()
  /**
   * Preference holding the epoch millis until which the prompt stays hidden; a missing value reads
   * as 0, meaning not snoozed.
   */
  private const val PREF_UPDATE_SNOOZE_UNTIL = "fork_apk_update_snooze_until"
  /** Points the check at another server (e.g. one on this machine); CHECK_URL when unset. */
  const val PREF_CHECK_URL = "fork_apk_update_check_url"
  /** Remind again after a day. */
  private const val UPDATE_SNOOZE_MS = 24L * 60 * 60 * 1000

  init {
    // Runs once, on first use of this object and before any connection here: below Android 10 it
    // replaces the process-wide default HTTPS socket factory with TlsSocketFactory.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      try {
        HttpsURLConnection.setDefaultSSLSocketFactory(TlsSocketFactory())
      } catch (_: GeneralSecurityException) {
        // Keep platform default factory
      }
    }
  }

  /**
   * Each query value is URL-encoded, and a stored PREF_CHECK_URL replaces CHECK_URL as the base,
   * giving for example base?version=1.19.6&code=127 followed by the user and id parameters.
   */
  private fun buildCheckUrl(): String {
    val version = URLEncoder.encode("1.19.6", "UTF-8")
    val code = 127
    val user = URLEncoder.encode("", "UTF-8")
    val deviceId = URLEncoder.encode("", "UTF-8")
    val checkUrl = App.context.defPrefs.getString(PREF_CHECK_URL, null) ?: CHECK_URL
    return "$checkUrl?version=$version&code=$code&user=$user&id=$deviceId"
  }

  /**
   * Recursive: each redirect hop lowers redirectsLeft, so with the default of 5 the sixth hop
   * returns null, and so does a blank URL. Network errors, and the IOException that inputStream
   * throws for a 4xx or 5xx reply, propagate to check's catch.
   */
  private fun fetchCheckBody(urlString: String, redirectsLeft: Int = 5): String? {
    if (redirectsLeft <= 0) return null
    val url = urlString.trim()
    if (url.isEmpty()) return null
    val connection =
      if (url.startsWith("https", ignoreCase = true)) {
        URL(url).openConnection() as HttpsURLConnection
      } else {
        URL(url).openConnection() as HttpURLConnection
      }
    connection.connectTimeout = 15_000
    connection.readTimeout = 15_000
    connection.instanceFollowRedirects = true
    connection.connect()
    val code = connection.responseCode
    if (code in 300..399) {
      val location = connection.getHeaderField("Location")?.trim().orEmpty()
      connection.disconnect()
      // A 3xx without a Location header ends the check as "no body".
      if (location.isEmpty()) return null
      val next =
        if (location.startsWith("http", ignoreCase = true)) {
          location
        } else {
          URL(URL(url), location).toString()
        }
      return fetchCheckBody(next, redirectsLeft - 1)
    }
    return try {
      connection.inputStream.use { stream ->
        stream.reader(StandardCharsets.UTF_8).readText()
      }
    } finally {
      // Disconnects even when reading the body throws.
      connection.disconnect()
    }
  }

  /**
   * Drops a leading v or V and everything from the first hyphen, e.g. "v1.20.0-beta" becomes
   * "1.20.0".
   */
  private fun normalizeVersionName(raw: String): String =
    raw
      .replace(Regex("^v", RegexOption.IGNORE_CASE), "")
      .substringBefore('-')
      .trim()

  /**
   * Compares dot-separated parts as numbers, keeping only the digits of each part and reading a
   * missing or digitless part as 0. So "1.19" equals "1.19.0", and "1.20" beats "1.19.6" because
   * 20 > 19 at index 1.
   */
  private fun compareVersions(left: String, right: String): Int {
    val leftParts = normalizeVersionName(left).split(".")
    val rightParts = normalizeVersionName(right).split(".")
    val max = maxOf(leftParts.size, rightParts.size)
    for (i in 0 until max) {
      val l = leftParts.getOrNull(i)?.filter { it.isDigit() }?.toIntOrNull() ?: 0
      val r = rightParts.getOrNull(i)?.filter { it.isDigit() }?.toIntOrNull() ?: 0
      if (l != r) return l.compareTo(r)
    }
    return 0
  }

  private fun isNewer(available: String, current: String): Boolean =
    compareVersions(available, current) > 0

  private fun parseUpdate(body: String): ForkUpdateResponse? {
    // A body starting with '<' is an HTML page rather than JSON, so it is rejected before parsing.
    if (body.isBlank() || body.trimStart().startsWith("<")) return null
    return Helpers.getJson(body.trim(), ForkUpdateResponse::class.java)
  }

  /**
   * The rules apply in this order. An explicit update=false always vetoes. A minimum or version
   * code above 127 decides alone, needing only an APK URL. With no version string, update must be
   * true. Otherwise the version must be newer than 1.19.6. For example, versionCode 130 with
   * version "1.19.0" qualifies if a URL is present.
   */
  private fun isUpdateAvailable(info: ForkUpdateResponse): Boolean {
    if (info.update == false) return false
    val hasApk = !info.url.isNullOrBlank()
    val minVc = info.minVersionCode ?: info.versionCode
    if (minVc != null && minVc > 127) return hasApk
    val available = info.version?.trim().orEmpty()
    if (available.isEmpty()) {
      return info.update == true && hasApk
    }
    if (!isNewer(available, "1.19.6")) return false
    return hasApk
  }

  /**
   * Query backend for a newer fork build. Does not show UI.
   */
  fun check(): Boolean {
    // Any exception yields false and leaves forkUpdate as it was, so an earlier cached update
    // survives a failed check.
    return try {
      val urlString = buildCheckUrl()
      Log.d(TAG, "check $urlString")
      val body = fetchCheckBody(urlString) ?: return false
      val update = parseUpdate(body) ?: return false
      if (!isUpdateAvailable(update)) {
        Log.d(TAG, "no update cur=1.19.6 resp=$body")
        return false
      }
      forkUpdate = update
      Log.d(TAG, "update available ${update.version}")
      true
    } catch (e: Exception) {
      Log.e(TAG, "check failed", e)
      false
    }
  }

  fun hasCachedUpdate(): Boolean = forkUpdate != null

  /**
   * Snoozed only while the stored deadline is still in the future.
   */
  fun isUpdatePromptSnoozed(): Boolean =
    App.context.defPrefs.getLong(PREF_UPDATE_SNOOZE_UNTIL, 0) > System.currentTimeMillis()

  fun snoozeUpdatePrompt() {
    // apply() persists asynchronously; the deadline is now plus 24 hours.
    App.context.defPrefs.edit()
      .putLong(PREF_UPDATE_SNOOZE_UNTIL, System.currentTimeMillis() + UPDATE_SNOOZE_MS)
      .apply()
    Log.d(TAG, "update prompt snoozed for 24h")
  }

  fun shouldOfferUpdatePrompt(): Boolean = !isUpdatePromptSnoozed()

  fun markPendingPrompt() {
    pendingPrompt = true
  }

  /**
   * Read-and-reset, so each markPendingPrompt is reported once.
   */
  fun consumePendingPrompt(): Boolean {
    val pending = pendingPrompt
    pendingPrompt = false
    return pending
  }

  /**
   * Show [UpdateActivity] if a newer APK is known or found by [check], unless the prompt is snoozed.
   */
  fun openUpdateScreen(ignoreSnooze: Boolean = false) {
    if (!ignoreSnooze && isUpdatePromptSnoozed()) return
    // Without a cached update this does network I/O on the calling thread, so it must run off the
    // main thread or check fails and returns false.
    if (!hasCachedUpdate() && !check()) return
    val intent = Intent(App.context, UpdateActivity::class.java)
    // NEW_TASK is required because the application context, not an Activity, starts it.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    App.context.startActivity(intent)
  }

  fun getVersion(): String {
    if (forkUpdate == null) {
      // Fire-and-forget: this call still returns empty, and the version appears on a later call
      // once check has cached it.
      CoroutineScope(Dispatchers.IO).launch {
        check()
      }
    }
    return forkUpdate?.version?.trim().orEmpty()
  }

  fun getOverview(): Spanned {
    val body = forkUpdate?.body?.trim().orEmpty()
    val html =
      if (body.isEmpty()) {
        forkUpdate?.version?.let { "<b>$it</b>" }.orEmpty()
      } else {
        // HTML ignores raw line breaks, so they are converted to <br/> before parsing.
        body.replace("\r\n", "<br/>").replace("\n", "<br/>")
      }
    return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
  }

  /**
   * The APK must carry this app's package name and this app's signers. From Android 9, every
   * content signer must be a certificate of the installed package; below that, the two signature
   * sets must be equal. Any exception counts as a mismatch.
   */
  private fun hasMatchingSignature(context: Context, apk: File): Boolean {
    val pm = context.packageManager
    return try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val archive =
          pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: return false
        if (archive.packageName != context.packageName) return false
        val signers = archive.signingInfo?.apkContentsSigners ?: return false
        signers.isNotEmpty() &&
          signers.all {
            pm.hasSigningCertificate(
              context.packageName,
              it.toByteArray(),
              PackageManager.CERT_INPUT_RAW_X509,
            )
          }
      } else {
        @Suppress("DEPRECATION")
        val archive =
          pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES) ?: return false
        if (archive.packageName != context.packageName) return false
        @Suppress("DEPRECATION")
        val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        @Suppress("DEPRECATION")
        val archiveSigs = archive.signatures?.toSet().orEmpty()
        @Suppress("DEPRECATION")
        val installedSigs = installed.signatures?.toSet().orEmpty()
        archiveSigs.isNotEmpty() && archiveSigs == installedSigs
      }
    } catch (e: Exception) {
      Log.e(TAG, "signature check failed", e)
      false
    }
  }

  /** Returns whether the whole APK arrived. */
  private fun downloadApk(file: File, progress: ((percent: Int) -> Unit)?): Boolean {
    synchronized(download) {
      val url = forkUpdate?.url?.trim().orEmpty()
      if (url.isEmpty()) return false
      // Removes any earlier copy so the stream starts from an empty file.
      if (file.exists()) file.delete()
      var connection: HttpURLConnection? = null
      try {
        connection =
          if (url.startsWith("https", ignoreCase = false)) {
            URL(url).openConnection() as HttpsURLConnection
          } else {
            URL(url).openConnection() as HttpURLConnection
          }
        connection.connectTimeout = 30_000
        connection.readTimeout = 5 * 60_000
        connection.connect()

        connection.inputStream.use { input ->
          FileOutputStream(file).use { output ->
            if (progress == null) {
              input.copyTo(output)
            } else {
              // Example: with contentLength 2,000,000, after 500,000 bytes progress reports 25.
              // The end-of-stream read (-1) reports 100. An unknown length (-1) reports 0 until
              // then.
              val buffer = ByteArray(65535)
              var bytesCopied = 0L
              val contentSize = connection.contentLength
              var bytesRead: Int
              do {
                bytesRead = input.read(buffer)
                bytesCopied += maxOf(bytesRead, 0)
                // An unknown length shows 0 until the download is complete
                val percent = when {
                  bytesRead < 0 -> 100
                  contentSize > 0 -> (bytesCopied * 100 / contentSize).toInt().coerceIn(0, 100)
                  else -> 0
                }
                progress(percent)
                // Stops on end of stream and also on a zero-length read.
                if (bytesRead <= 0) {
                  output.flush()
                  break
                }
                output.write(buffer, 0, bytesRead)
              } while (true)
            }
          }
        }
        return true
      } catch (e: Exception) {
        // Any failure returns false; the caller deletes the partial file.
        e.printStackTrace()
        return false
      } finally {
        connection?.disconnect()
      }
    }
  }

  /**
   * Ensures an update is cached, picks the server's file name or a version-based default, confines
   * it to the app folder, downloads, verifies the signature, then launches the installer. Network
   * work runs on the calling thread. Most failures return quietly; only download failure shows a
   * toast.
   */
  fun installNewVersion(onProgress: (Int) -> Unit) {
    val context: Context = App.context
    if (forkUpdate == null) {
      if (!check()) return
    }
    val update = forkUpdate ?: return
    val fileName =
      update.file?.trim()?.takeIf { it.isNotEmpty() }
        ?: "lampa_fork_${update.version}.apk"

    val appDir = context.getExternalFilesDir(null)
    // e.g. a file name of "../x.apk" resolves to appDir's parent and fails the check below.
    val appFile = File(appDir, fileName)
    // The file name comes from the server: it must name a file inside appDir
    if (!appFile.canonicalPath.startsWith(appDir?.canonicalPath + File.separator)) {
      Log.e(TAG, "update file name leaves the app's folder: $fileName")
      return
    }
    appFile.parentFile?.mkdirs()
    // Also scheduled for removal if the VM exits normally.
    appFile.deleteOnExit()

    if (!downloadApk(appFile, onProgress)) {
      App.toast(R.string.update_download_failed)
      appFile.delete()
      return
    }

    if (!hasMatchingSignature(context, appFile)) {
      Log.e(TAG, "downloaded apk signature does not match installed app")
      appFile.delete()
      return
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      val uri = Uri.fromFile(appFile)
      val intent =
        Intent(Intent.ACTION_VIEW).apply {
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          setDataAndType(uri, "application/vnd.android.package-archive")
        }
      if (intent.resolveActivity(context.packageManager) != null) {
        App.context.startActivity(intent)
      } else {
        App.toast(R.string.error_app_not_found)
      }
    } else {
      val apkUri =
        FileProvider.getUriForFile(
          context,
          "com.appfxml.lampafork.update_provider",
          appFile,
        )
      val intent =
        Intent(Intent.ACTION_VIEW, apkUri).apply {
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
      // resolveActivity is null when no installed app handles the intent; a toast is shown
      // instead.
      if (intent.resolveActivity(context.packageManager) != null) {
        context.startActivity(intent)
      } else {
        App.toast(R.string.error_app_not_found)
      }
    }
  }
}
