/*
 * Android entry activity that renders the Compose AppRoot as its whole screen.
 */
package dk.mo2.commissioner

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Compose replaces the activity's view hierarchy with AppRoot.
        setContent {
            AppRoot()
        }
    }
}
