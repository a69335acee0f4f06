/*
 * Installs, configures and runs a local torrent server executable on Android, and reports its
 * status as JSON. installBinary reads a release manifest, downloads the executable for the
 * device's architecture into codeCacheDir and marks it executable. start migrates old copies,
 * rewrites settings.json, installs or updates the binary when needed, spawns the process under
 * lock and polls its /echo endpoint until it answers. Volatile cached fields hold the running
 * flag, echo text, versions and install progress; background coroutines update them and
 * statusJsonFast reads them without any network call. installLock lets concurrent installs share
 * one download, while lock serializes process start and stop.
 */
package top.minelix.lampa.torrserve

import android.os.Build
import android.system.Os
import android.system.OsConstants
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.topjohnwu.superuser.Shell

import java.io.File
import java.io.InputStream
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

import top.minelix.lampa.App
import top.minelix.lampa.helpers.Prefs
import top.minelix.lampa.helpers.Prefs.defPrefs
import top.minelix.lampa.net.HttpHelper

object ForkTorrServeManager {
    private const val TAG = "ForkTorrServe"
    private const val RELEASE_JSON = "https://releases.yourok.ru/torr/server_release.json"
    /** Points the release JSON at another server (e.g. one on this machine); RELEASE_JSON when unset. */
    const val PREF_RELEASE_JSON = "fork_torrserve_release_json"
    /** ~72 MB, used for download progress when Content-Length is missing. */
    private const val ESTIMATED_BINARY_BYTES = 75_497_472L
    /**
     * Written into settings.json on every ensureSettings call, replacing whatever value the file
     * held.
     */
    private const val TORR_CACHE_SIZE_BYTES = 67_108_864L
    /**
     * PreloadCache percentage, also forced on every ensureSettings call.
     */
    private const val TORR_PRELOAD_CACHE_PERCENT = 50
    /**
     * UploadRateLimit value written both into settings.json and through the running server's
     * settings API, at top level and inside BitTorr.
     */
    private const val TORR_UPLOAD_RATE_LIMIT_KB = 1

    /**
     * Shared client; pingInternal builds short-timeout variants from it with newBuilder.
     */
    private val http = HttpHelper.getOkHttpClient(8000)
    /**
     * SupervisorJob keeps one failed background refresh from cancelling the others launched in
     * this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards torrProcess and every start or stop of the process.
     */
    private val lock = Any()
    /**
     * Guards installDeferred and the installRunning flag while a download is claimed or released.
     */
    private val installLock = Any()

    /**
     * Non-null while a download is in flight; installBinary callers that find it incomplete await
     * it instead of starting another download.
     */
    @Volatile
    private var installDeferred: CompletableDeferred<Result<String>>? = null

    /**
     * True from the moment installBinary claims the download until it completes;
     * effectiveInstallProgress uses it to tell a live download from leftover progress.
     */
    @Volatile
    private var installRunning = false

    /**
     * Set by refreshStatusAsync, start and stop; read by statusJsonFast.
     */
    @Volatile
    private var cachedRunning: Boolean = false

    /**
     * Trimmed /echo body from the last successful ping; empty means the server did not answer. It
     * also serves as the local version label.
     */
    @Volatile
    private var cachedPing: String = ""

    @Volatile
    private var cachedRemoteVersion: String = ""

    /**
     * Last version seen from an echo or a finished install; unlike cachedPing it survives failed
     * pings.
     */
    @Volatile
    private var cachedLocalVersion: String = ""

    /**
     * -1 means nothing to show; otherwise 0 while reading the release JSON, 5..95 while
     * downloading, and 100 once done.
     */
    @Volatile
    private var installProgress: Int = -1

    @Volatile
    private var installMessage: String = ""

    /**
     * Only touched while holding lock; null when this object has no spawned process, even if a
     * server answers on the port.
     */
    private var torrProcess: Process? = null

    private const val execBinaryName = "libfork_torrserver.so"

    internal fun getBinaryFile(): File = File(App.context.codeCacheDir, execBinaryName)

    /**
     * Older locations: migration copies from them, and both install and delete remove them.
     */
    private fun legacyBinaryFiles(): List<File> = listOf(
        File(App.context.filesDir, "torrserver"),
        File(App.context.codeCacheDir, "torrserver")
    )

    /** Moves the binary from legacy locations into codeCacheDir. */
    internal fun migrateBinaryToExecDirIfNeeded() {
        // If the target already has content, only its permissions are refreshed and no legacy copy
        // is touched.
        val dst = getBinaryFile()
        if (dst.exists() && dst.length() > 0) {
            markExecutable(dst)
            return
        }
        // The first non-empty legacy file that copies without error wins; an exception on one
        // falls through to the next candidate.
        for (src in legacyBinaryFiles()) {
            if (!src.exists() || src.length() <= 0) continue
            try {
                App.context.codeCacheDir.mkdirs()
                src.copyTo(dst, overwrite = true)
                markExecutable(dst)
                // Keeps the just-copied file when both paths name the same file.
                if (src.absolutePath != dst.absolutePath) {
                    src.delete()
                }
                debug("migrateBinary: ${src.name} -> $execBinaryName")
                return
            } catch (e: Exception) {
                Log.e(TAG, "migrateBinary", e)
            }
        }
    }

    private fun torrServerCommand(port: Int, bindIp: String, logPath: String): Array<String> {
        val tail = arrayOf(
            "-k",
            "-p", port.toString(),
            "-i", bindIp,
            "--path", dataDir.absolutePath,
            "--logpath", logPath
        )
        val bin = getBinaryFile().absolutePath
        // From Android 10 the binary is started as an argument to the system dynamic linker
        // instead of being executed directly.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // linker64 is present only on 64-bit systems; otherwise the 32-bit linker is used.
            val linker = if (File("/system/bin/linker64").exists()) {
                "/system/bin/linker64"
            } else {
                "/system/bin/linker"
            }
            arrayOf(linker, bin, *tail)
        } else {
            arrayOf(bin, *tail)
        }
    }

    /**
     * Sets flags through the File API first, then chmod to owner read/write/execute; if chmod
     * throws, only the File API flags remain and the error is just logged.
     */
    private fun markExecutable(file: File) {
        file.setReadable(true, false)
        file.setWritable(true, true)
        file.setExecutable(true, false)
        try {
            Os.chmod(file.absolutePath, OsConstants.S_IRWXU)
        } catch (e: Exception) {
            debug("markExecutable chmod: ${e.message}")
        }
    }

    /**
     * The getter creates the directory on each access, so callers can write into it right away.
     */
    private val dataDir: File
        get() = File(App.context.filesDir, "torrserve_data").apply { mkdirs() }

    private val settingsFile: File
        get() = File(dataDir, "settings.json")

    internal fun getLogFile(): File = File(App.context.filesDir, "torrserver.log")

    /**
     * Read-modify-write of settings.json: existing keys are kept, RetrackersMode and
     * RemoveCacheOnDrop are added only when absent, while the timeout, cache, preload and upload
     * fields are overwritten every time. Parse or IO errors are logged and the file is left
     * unchanged.
     */
    internal fun ensureSettings() {
        try {
            val obj = if (settingsFile.exists()) {
                // Gson returns null for an empty file, hence the fallback to a new object.
                Gson().fromJson(settingsFile.readText(), JsonObject::class.java) ?: JsonObject()
            } else {
                JsonObject()
            }
            if (!obj.has("RetrackersMode")) {
                obj.addProperty("RetrackersMode", 1)
            }
            if (!obj.has("RemoveCacheOnDrop")) {
                obj.addProperty("RemoveCacheOnDrop", false)
            }
            obj.addProperty("TorrentDisconnectTimeout", 120)
            obj.addProperty("CacheSize", TORR_CACHE_SIZE_BYTES)
            obj.addProperty("PreloadCache", TORR_PRELOAD_CACHE_PERCENT)
            applyUploadLimitFields(obj)
            settingsFile.writeText(obj.toString())
            debug(
                "ensureSettings: timeout=120 preload=${TORR_PRELOAD_CACHE_PERCENT}% " +
                    "cache=${TORR_CACHE_SIZE_BYTES} upload=off " +
                    "limit=${TORR_UPLOAD_RATE_LIMIT_KB}KB/s"
            )
        } catch (e: Exception) {
            Log.e(TAG, "ensureSettings", e)
        }
    }

    fun configuredHost(): String {
        val raw = Prefs.forkTorrServeHostRaw(App.context).trim()
            .removePrefix("http://")
            .removePrefix("https://")
            .trimEnd('/')
        return raw.ifEmpty { "127.0.0.1:8090" }
    }

    fun configuredUrl(): String = "http://${configuredHost()}"

    internal fun configuredPort(): Int {
        // substringAfterLast returns "8090" when there is no colon; "host:abc" fails toIntOrNull
        // and also gives 8090, and "host:70000" is clamped to 65535.
        val port = configuredHost().substringAfterLast(':', "8090").toIntOrNull() ?: 8090
        return port.coerceIn(1, 65535)
    }

    /** Bind address passed to `torrserver` via `-i`. */
    internal fun configuredBindIp(): String {
        val host = configuredHost()
        if (!host.contains(':')) return "127.0.0.1"
        val ip = host.substringBeforeLast(':').trim()
        if (ip.isEmpty() || ip.equals("localhost", ignoreCase = true)) return "127.0.0.1"
        return ip
    }

    fun isAutostart(): Boolean = Prefs.getForkTorrServeAutostart(App.context)

    fun setAutostart(enabled: Boolean) {
        Prefs.setForkTorrServeAutostart(App.context, enabled)
        debug("setAutostart($enabled)")
    }

    /**
     * A zero-length file counts as not installed.
     */
    fun isBinaryInstalled(): Boolean = getBinaryFile().exists() && getBinaryFile().length() > 0

    /** Clears stale progress UI when binary is already on disk. */
    private fun effectiveInstallProgress(): Int {
        if (installProgress >= 100 && isBinaryInstalled()) {
            installProgress = -1
            installMessage = ""
            return -1
        }
        if (installProgress >= 0 && installProgress < 100) {
            if (isBinaryInstalled() && !installRunning) {
                installProgress = -1
                installMessage = ""
                return -1
            }
            return installProgress
        }
        return installProgress
    }

    /** Builds the status JSON without network access. */
    fun statusJsonFast(): String {
        return JsonObject().apply {
            addProperty("autostart", isAutostart())
            addProperty("enabled", isAutostart())
            addProperty("installed", isBinaryInstalled())
            addProperty("running", cachedRunning)
            addProperty("ping", cachedPing)
            addProperty("url", configuredUrl())
            addProperty("arch", archKey())
            addProperty("localVersion", localVersionLabel())
            addProperty("remoteVersion", cachedRemoteVersion)
            // Must come before installMessage below, since effectiveInstallProgress may clear the
            // message while reading.
            addProperty("installProgress", effectiveInstallProgress())
            addProperty("installMessage", installMessage)
            addProperty("installing", installRunning)
        }.toString()
    }

    /**
     * Preference order: live echo, last known version, the placeholder "installed", then empty;
     * needsUpdate treats the placeholder as an unknown version.
     */
    internal fun localVersionLabel(): String {
        if (cachedPing.isNotEmpty()) return cachedPing
        if (cachedLocalVersion.isNotEmpty()) return cachedLocalVersion
        return if (isBinaryInstalled()) "installed" else ""
    }

    /** Cached echo from last health check (no network on caller thread). */
    fun pingCached(): String = cachedPing

    /**
     * cachedLocalVersion is updated only on a successful ping, so a failed ping keeps the last
     * known version.
     */
    fun refreshStatusAsync() {
        scope.launch {
            val echo = pingInternal(1500)
            cachedPing = echo
            cachedRunning = echo.isNotEmpty()
            if (echo.isNotEmpty()) {
                cachedLocalVersion = echo
            }
            debug("refreshStatus ping='$echo' running=$cachedRunning")
        }
    }

    /**
     * A failed fetch stores "", which needsUpdate treats as no update.
     */
    fun refreshRemoteVersionAsync() {
        scope.launch {
            cachedRemoteVersion = fetchRemoteVersionLabel()
        }
    }

    /**
     * Uses the device's first, preferred ABI; unknown ABIs fall back to the arm7 key. The result
     * is also the key looked up in the manifest's links object.
     */
    private fun archKey(): String {
        return when (Build.SUPPORTED_ABIS[0]) {
            "arm64-v8a" -> "android-arm64"
            "armeabi-v7a" -> "android-arm7"
            "x86_64" -> "android-amd64"
            "x86" -> "android-386"
            else -> "android-arm7"
        }
    }

    private fun releaseJsonUrl(): String = App.context.defPrefs.getString(PREF_RELEASE_JSON, null) ?: RELEASE_JSON

    /**
     * Any network or parse error, or a missing version field, yields "".
     */
    internal suspend fun fetchRemoteVersionLabel(): String = withContext(Dispatchers.IO) {
        try {
            val raw = http.newCall(Request.Builder().url(releaseJsonUrl()).build()).execute()
                .body()?.string() ?: return@withContext ""
            val meta = Gson().fromJson(raw, JsonObject::class.java)
            meta.get("version")?.asString ?: ""
        } catch (e: Exception) {
            debug("fetchRemoteVersion: ${e.message}")
            ""
        }
    }

    /**
     * Takes every run of digits: "MatriX.135.2" gives [135, 2]; a run too long for Int becomes 0.
     */
    private fun versionParts(v: String): List<Int> =
        Regex("\\d+").findAll(v).map { it.value.toIntOrNull() ?: 0 }.toList()

    /**
     * The shorter list is padded with zeros, so "1.2" equals "1.2.0", and "134" is older than
     * "135.1" (returns -1).
     */
    private fun compareVersions(a: String, b: String): Int {
        val pa = versionParts(a)
        val pb = versionParts(b)
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val va = pa.getOrElse(i) { 0 }
            val vb = pb.getOrElse(i) { 0 }
            if (va > vb) return 1
            if (va < vb) return -1
        }
        return 0
    }

    private fun resolvedLocalVersion(local: String): String = when {
        local.isNotEmpty() && local != "installed" -> local
        cachedLocalVersion.isNotEmpty() -> cachedLocalVersion
        else -> local
    }

    /**
     * No remote version means no update; no binary means update; an installed binary of unknown
     * version is never re-downloaded.
     */
    fun needsUpdate(local: String, remote: String): Boolean {
        if (remote.isEmpty()) return false
        if (!isBinaryInstalled()) return true
        val cur = resolvedLocalVersion(local)
        if (cur.isEmpty() || cur == "installed") return false
        return compareVersions(cur, remote) < 0
    }

    /**
     * Downloads binary if missing or outdated.
     * Concurrent callers share one download; [force] still reuses an in-flight job.
     */
    suspend fun installBinary(force: Boolean = false): Result<String> = withContext(Dispatchers.IO) {
        val myDeferred = CompletableDeferred<Result<String>>()
        // The first check awaits a live download; the second, under the lock, claims the slot. If
        // another caller claimed it between the two checks, the loop retries and then awaits that
        // caller's job.
        while (true) {
            val existing = synchronized(installLock) {
                installDeferred?.takeUnless { it.isCompleted }
            }
            if (existing != null) {
                debug("installBinary: await existing download")
                // This caller's force flag is ignored; it receives whatever result the running job
                // produces.
                return@withContext existing.await()
            }
            val claimed = synchronized(installLock) {
                val still = installDeferred?.takeUnless { it.isCompleted }
                if (still != null) {
                    false
                } else {
                    installDeferred = myDeferred
                    installRunning = true
                    true
                }
            }
            if (claimed) break
        }
        // Exceptions become a failed Result, so waiters on myDeferred are always completed.
        val result = try {
            installBinaryLocked(force)
        } catch (e: Exception) {
            Log.e(TAG, "installBinary", e)
            Result.failure(e)
        }
        // Clearing the flag, completing the deferred and dropping the reference happen under
        // installLock, so they cannot interleave with another caller's claim.
        synchronized(installLock) {
            installRunning = false
            if (installProgress in 0..99 && isBinaryInstalled()) {
                installProgress = -1
                installMessage = ""
            }
            myDeferred.complete(result)
            // Identity check so a deferred published by a later caller is never cleared.
            if (installDeferred === myDeferred) {
                installDeferred = null
            }
        }
        result
    }

    private suspend fun installBinaryLocked(force: Boolean): Result<String> {
        if (isBinaryInstalled()) {
            // Uses the cached remote version when present and fetches it only when empty.
            val remote = cachedRemoteVersion.ifEmpty { fetchRemoteVersionLabel() }
            cachedRemoteVersion = remote
            val local = localVersionLabel()
            if (!needsUpdate(local, remote)) {
                installProgress = -1
                installMessage = ""
                debug("installBinary: up to date local=$local remote=$remote")
                return Result.success(local)
            }
            // force does not bypass the up-to-date return above; both branches continue to the
            // download, and force only affects this log line.
            if (!force) {
                debug("installBinary: update available local=$local remote=$remote")
            }
        }

        installProgress = 0
        installMessage = "release.json"
        try {
            debug("installBinary: download start arch=${archKey()}")
            // The manifest is fetched again here even when the version is cached, because the
            // download link comes only from it.
            val raw = http.newCall(Request.Builder().url(releaseJsonUrl()).build()).execute().body()?.string()
                ?: return failInstall("empty release json")
            val meta = Gson().fromJson(raw, JsonObject::class.java)
            // A missing links object throws, and the catch below turns that into failInstall with
            // the exception message.
            val url = meta.getAsJsonObject("links").get(archKey())?.asString
                ?: return failInstall("no binary for ${archKey()}")
            val remoteVersion = meta.get("version")?.asString ?: "unknown"
            cachedRemoteVersion = remoteVersion

            // Checked again against the freshly read version, since the cached one may have been
            // stale.
            if (isBinaryInstalled() && !needsUpdate(localVersionLabel(), remoteVersion)) {
                installProgress = -1
                installMessage = ""
                debug("installBinary: already latest after release.json local=${localVersionLabel()} remote=$remoteVersion")
                return Result.success(localVersionLabel())
            }

            installMessage = "download"
            installProgress = 5
            val response = http.newCall(Request.Builder().url(url).build()).execute()
            if (!response.isSuccessful) {
                response.close()
                return failInstall("download HTTP ${response.code()}")
            }
            // Downloads to a temporary file, so the existing binary stays in place until the
            // download finishes.
            val tmp = File(App.context.filesDir, "torrserver_download")
            val body = response.body() ?: return failInstall("empty download")
            val totalBytes = body.contentLength()
            body.byteStream().use { input ->
                tmp.outputStream().use { output ->
                    val buf = ByteArray(8192)
                    var read = 0L
                    var n: Int
                    while (input.read(buf).also { n = it } > 0) {
                        output.write(buf, 0, n)
                        read += n.toLong()
                        // Example: with Content-Length 60,000,000 and 30,000,000 bytes read,
                        // progress is 5 + 30,000,000*90/60,000,000 = 50. Without a length the
                        // estimate is used, and reads past it stay clamped at 95.
                        val denom = when {
                            totalBytes > 0L -> totalBytes
                            else -> ESTIMATED_BINARY_BYTES
                        }.coerceAtLeast(1L)
                        installProgress = (5 + (read * 90 / denom)).toInt().coerceIn(5, 95)
                    }
                }
            }
            App.context.codeCacheDir.mkdirs()
            // The target is deleted first so renameTo can succeed; legacy copies go too.
            legacyBinaryFiles().forEach { if (it.exists()) it.delete() }
            getBinaryFile().takeIf { it.exists() }?.delete()
            // If rename fails, the file is copied and the temporary file deleted.
            if (!tmp.renameTo(getBinaryFile())) {
                tmp.copyTo(getBinaryFile(), overwrite = true)
                tmp.delete()
            }
            markExecutable(getBinaryFile())
            if (!getBinaryFile().canExecute()) {
                return failInstall("chmod failed")
            }
            cachedLocalVersion = remoteVersion
            installProgress = 100
            installMessage = "ok"
            debug("installBinary: ok version=$remoteVersion size=${getBinaryFile().length()}")
            // Progress shows 100 for about 1.5 seconds before being cleared, unless
            // effectiveInstallProgress clears it first.
            scope.launch {
                delay(1500)
                installProgress = -1
                installMessage = ""
            }
            return Result.success(remoteVersion)
        } catch (e: Exception) {
            Log.e(TAG, "installBinary", e)
            return failInstall(e.message ?: "error")
        }
    }

    /**
     * Progress goes to -1 but the message is kept, so statusJsonFast can report the error.
     */
    private fun failInstall(msg: String): Result<String> {
        installProgress = -1
        installMessage = msg
        return Result.failure(Exception(msg))
    }

    suspend fun ensureBinary(): Result<String> = installBinary(force = false)

    /**
     * Stops the server first; an exception from stop or a failed delete returns a failure, and the
     * caches are cleared only on success.
     */
    suspend fun deleteBinary(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            stop()
            legacyBinaryFiles().forEach { if (it.exists()) it.delete() }
            if (getBinaryFile().exists() && !getBinaryFile().delete()) {
                return@withContext Result.failure(Exception("delete failed"))
            }
            cachedLocalVersion = ""
            cachedPing = ""
            cachedRunning = false
            debug("deleteBinary: ok")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "deleteBinary", e)
            Result.failure(e)
        }
    }

    /**
     * Recurses into a nested BitTorr object, so the fields are set whether they sit at top level
     * or under that key.
     */
    private fun applyUploadLimitFields(obj: JsonObject) {
        obj.addProperty("DisableUpload", true)
        obj.addProperty("UploadRateLimit", TORR_UPLOAD_RATE_LIMIT_KB)
        if (obj.has("BitTorr") && obj.get("BitTorr").isJsonObject) {
            applyUploadLimitFields(obj.getAsJsonObject("BitTorr"))
        }
    }

    /**
     * Get-modify-set over POST /settings, with "get" and "set" actions in the body. Failures are
     * only logged and never thrown, so start's result does not depend on this step.
     */
    internal fun applyUploadLimitsViaApi() {
        try {
            val baseUrl = configuredUrl()
            val getReq = Request.Builder()
                .url("$baseUrl/settings")
                .post(RequestBody.create(JSON_MEDIA, """{"action":"get"}"""))
                .build()
            http.newCall(getReq).execute().use { response ->
                if (!response.isSuccessful) {
                    debug("applyUploadLimitsViaApi: get HTTP ${response.code()}")
                    return
                }
                val raw = response.body()?.string().orEmpty()
                if (raw.isBlank()) {
                    debug("applyUploadLimitsViaApi: empty get response")
                    return
                }
                val settings = Gson().fromJson(raw, JsonObject::class.java) ?: JsonObject()
                applyUploadLimitFields(settings)
                val setReq = Request.Builder()
                    .url("$baseUrl/settings")
                    .post(
                        RequestBody.create(
                            JSON_MEDIA,
                            JsonObject().apply {
                                addProperty("action", "set")
                                add("sets", settings)
                            }.toString()
                        )
                    )
                    .build()
                http.newCall(setReq).execute().use { setResp ->
                    if (!setResp.isSuccessful) {
                        debug("applyUploadLimitsViaApi: set HTTP ${setResp.code()}")
                    } else {
                        debug("applyUploadLimitsViaApi: ok")
                    }
                }
            }
        } catch (e: Exception) {
            debug("applyUploadLimitsViaApi: ${e.message}")
        }
    }

    /**
     * Builds a client with the given connect and read timeouts for each call; any exception
     * returns "", and an empty body also counts as not running.
     */
    private fun pingInternal(timeoutMs: Long): String {
        return try {
            http.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build()
                .newCall(Request.Builder().url("${configuredUrl()}/echo").build())
                .execute()
                .body()
                ?.string()
                ?.trim()
                .orEmpty()
        } catch (e: Exception) {
            debug("ping failed: ${e.message}")
            ""
        }
    }

    /**
     * Order: migrate, rewrite settings, reuse a server that already answers, install or update the
     * binary, spawn under lock, then poll /echo. Install errors abort the start even when an older
     * binary is present.
     */
    suspend fun start(): Result<String> = withContext(Dispatchers.IO) {
        debug("start: begin")
        migrateBinaryToExecDirIfNeeded()
        ensureSettings()

        // A server that already answers is reused without spawning, and the upload limits are
        // still pushed to it.
        pingInternal(800).takeIf { it.isNotEmpty() }?.let { echo ->
            cachedPing = echo
            cachedRunning = true
            applyUploadLimitsViaApi()
            debug("start: already running echo=$echo")
            return@withContext Result.success(echo)
        }

        if (isBinaryInstalled()) {
            val remote = cachedRemoteVersion.ifEmpty { fetchRemoteVersionLabel() }
            cachedRemoteVersion = remote
            if (needsUpdate(localVersionLabel(), remote)) {
                ensureBinary().onFailure {
                    debug("start: binary error ${it.message}")
                    return@withContext Result.failure(it)
                }
            }
        } else {
            ensureBinary().onFailure {
                debug("start: binary error ${it.message}")
                return@withContext Result.failure(it)
            }
            // Guards against an install that reports success but leaves no file.
            if (!isBinaryInstalled()) {
                debug("start: binary missing after install")
                return@withContext Result.failure(Exception("binary not installed"))
            }
        }

        // A tracked process that answers is reused; otherwise any leftover process is killed
        // before a new one is spawned.
        synchronized(lock) {
            if (torrProcess != null && pingInternal(800).isNotEmpty()) {
                val echo = pingInternal(800)
                cachedPing = echo
                cachedRunning = true
                applyUploadLimitsViaApi()
                return@withContext Result.success(echo)
            }
            stopProcessLocked()

            val port = configuredPort()
            val bindIp = configuredBindIp()
            val logPath = getLogFile().absolutePath
            debug("start: ProcessBuilder port=$port bind=$bindIp")

            try {
                val cmd = torrServerCommand(port, bindIp, logPath)
                debug("start: cmd=${cmd.take(3).joinToString(" ")}...")
                // GODEBUG is read by the Go runtime; madvdontneed=1 makes it return freed memory
                // with MADV_DONTNEED.
                val env = hashMapOf("GODEBUG" to "madvdontneed=1")
                val workDir = App.context.codeCacheDir.apply { mkdirs() }
                // API 26+ appends merged stdout and stderr to the log file; older releases use
                // exec and must drain both pipes, or the child can block once a pipe buffer fills.
                torrProcess = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ProcessBuilder(*cmd)
                        .directory(workDir)
                        .apply {
                            environment().putAll(env)
                            redirectErrorStream(true)
                            redirectOutput(ProcessBuilder.Redirect.appendTo(getLogFile()))
                        }
                        .start()
                } else {
                    val envArr = env.map { (k, v) -> "$k=$v" }.toTypedArray()
                    @Suppress("DEPRECATION")
                    Runtime.getRuntime().exec(cmd, envArr, workDir).also { drainProcessStreams(it) }
                }
            } catch (e: Exception) {
                Log.e(TAG, "start: exec failed", e)
                return@withContext Result.failure(e)
            }
        }

        // Polls up to 15 times with 500 ms sleeps, at least 7.5 seconds plus the ping timeouts; on
        // timeout the spawned process stays in torrProcess.
        repeat(15) {
            Thread.sleep(500)
            pingInternal(1500).takeIf { it.isNotEmpty() }?.let { echo ->
                cachedPing = echo
                cachedRunning = true
                applyUploadLimitsViaApi()
                debug("start: ok echo=$echo")
                return@withContext Result.success(echo)
            }
        }
        cachedRunning = false
        cachedPing = ""
        debug("start: timeout")
        return@withContext Result.failure(Exception("timeout waiting for ${configuredUrl()}"))
    }

    /**
     * Clears the cached running state even when no process was tracked.
     */
    suspend fun stop() {
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                stopProcessLocked()
            }
            cachedRunning = false
            cachedPing = ""
            debug("stop: done")
        }
    }

    /**
     * Caller must hold lock. The process gets destroy, then up to 2 seconds of exitValue polling;
     * after that pkill -9 runs regardless, also matching processes this object did not spawn.
     */
    private fun stopProcessLocked() {
        torrProcess?.let { proc ->
            try {
                proc.destroy()
                val deadline = System.currentTimeMillis() + 2000
                while (System.currentTimeMillis() < deadline) {
                    try {
                        proc.exitValue()
                        break
                    } catch (_: IllegalThreadStateException) {
                        Thread.sleep(100)
                    }
                }
            } catch (e: Exception) {
                debug("stopProcess: ${e.message}")
            }
        }
        torrProcess = null
        try {
            // Matches the binary's path, whether it runs itself or through the linker
            Shell.sh("pkill -9 -f ${getBinaryFile().absolutePath}").exec()
        } catch (_: Exception) {
        }
    }

    /**
     * Stops under lock and pauses 400 ms on the calling thread; start then repeats every check,
     * including the reuse of a server that still answers.
     */
    suspend fun restart(): Result<String> {
        synchronized(lock) {
            stopProcessLocked()
        }
        Thread.sleep(400)
        return start()
    }

    /** Discards process output on a background thread so the pipe buffer does not fill up. */
    private fun drainStream(stream: InputStream) {
        Thread {
            try {
                val buf = ByteArray(4096)
                while (stream.read(buf) != -1) { /* discard */ }
            } catch (_: Exception) {
            } finally {
                try {
                    stream.close()
                } catch (_: Exception) {
                }
            }
        }.start()
    }

    /**
     * Both streams are drained because exec does not merge stdout and stderr.
     */
    private fun drainProcessStreams(proc: Process) {
        drainStream(proc.inputStream)
        drainStream(proc.errorStream)
    }

    /** Debug logging is turned off. */
    private fun debug(msg: String) {}

    /**
     * parse returns null only for malformed strings, and this constant string is well formed.
     */
    internal val JSON_MEDIA: MediaType = MediaType.parse("application/json; charset=utf-8")!!
}
