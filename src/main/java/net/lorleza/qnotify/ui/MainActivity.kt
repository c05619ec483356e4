/*
 * Shows the app's single Compose screen inside the Material theme, first asking for permission to
 * post notifications on Android 13 and later.
 */
package net.lorleza.qnotify.ui

import android.Manifest
import android.os.Build
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Da Android 13 le notifiche degli avvisi vanno permesse dall'utente.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        // The permission request does not block, so the screen is drawn straight away whatever the
        // user answers.
        setContent {
            MaterialTheme {
                SchermataQNotify()
            }
        }
    }
}
