package top.minelix.lampa

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/** The application: holds the app context and shows toasts from any thread. */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context
            private set

        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        fun toast(text: String, long: Boolean) {
            mainHandler.post {
                Toast.makeText(context, text, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
            }
        }

        fun toast(resId: Int) = toast(context.getString(resId), false)
    }
}
