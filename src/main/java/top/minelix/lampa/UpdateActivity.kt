package top.minelix.lampa

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import top.minelix.lampa.helpers.Updater

/** The update prompt: new version and its notes, install with progress, or later. */
class UpdateActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)
        findViewById<TextView>(R.id.update_version).text = getString(R.string.update_version, Updater.getVersion())
        findViewById<TextView>(R.id.update_notes).text = Updater.getOverview()
        val progress = findViewById<ProgressBar>(R.id.update_progress)
        val install = findViewById<Button>(R.id.update_install)
        install.setOnClickListener {
            install.isEnabled = false
            progress.visibility = View.VISIBLE
            CoroutineScope(Dispatchers.IO).launch {
                Updater.installNewVersion { percent -> runOnUiThread { progress.progress = percent } }
                runOnUiThread { install.isEnabled = true }
            }
        }
        findViewById<Button>(R.id.update_later).setOnClickListener {
            Updater.snoozeUpdatePrompt()
            finish()
        }
    }
}
