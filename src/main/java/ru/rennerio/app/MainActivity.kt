/*
 * Starts the app: on creation it initialises the context holder and then the app store with the
 * application context, and only then sets the Compose content.
 */
package ru.rennerio.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppContextHolder.init(applicationContext)
        AppStore.init(applicationContext)
        setContent { RenneRioApp() }
    }
}
