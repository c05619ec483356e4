package net.lorleza.qnotify.ui

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole UI is SchermataQNotify inside the default Material 3 theme.
        setContent {
            MaterialTheme {
                SchermataQNotify()
            }
        }
    }
}
