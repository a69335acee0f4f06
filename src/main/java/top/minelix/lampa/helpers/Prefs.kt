package top.minelix.lampa.helpers

import android.content.Context
import android.content.SharedPreferences

/** The app's stored settings. */
object Prefs {
    private const val APP_PREFS = "settings"
    /** Where the web app's own settings are stored (values as JSON text, e.g. "\"30\""). */
    private const val STORAGE_PREFS = "storage"
    private const val TORRSERVE_HOST = "fork_torrserve_host"
    private const val TORRSERVE_AUTOSTART = "fork_torrserve_autostart"

    val Context.defPrefs: SharedPreferences
        get() = getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE)

    fun getStoragePrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(STORAGE_PREFS, Context.MODE_PRIVATE)

    fun forkTorrServeHostRaw(context: Context): String =
        context.defPrefs.getString(TORRSERVE_HOST, "").orEmpty()

    fun getForkTorrServeAutostart(context: Context): Boolean =
        context.defPrefs.getBoolean(TORRSERVE_AUTOSTART, false)

    fun setForkTorrServeAutostart(context: Context, enabled: Boolean) {
        context.defPrefs.edit().putBoolean(TORRSERVE_AUTOSTART, enabled).apply()
    }
}
