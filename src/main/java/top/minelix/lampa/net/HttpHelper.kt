package top.minelix.lampa.net

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

object HttpHelper {
    fun getOkHttpClient(timeoutMs: Long): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .build()
}
