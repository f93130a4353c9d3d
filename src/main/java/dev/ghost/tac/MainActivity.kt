/*
 * Hosts the Compose UI driven by one AppViewModel, which viewModels() keeps across configuration
 * changes; each time the activity resumes it asks that model to connect and check for an update.
 */
package dev.ghost.tac

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import dev.ghost.tac.engine.ClientMessage
import dev.ghost.tac.ui.AppViewModel
import dev.ghost.tac.ui.Palette
import dev.ghost.tac.ui.RootScreen

class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // The colour at seat index 1 serves as the primary colour for the whole theme.
            MaterialTheme(colorScheme = lightColorScheme(primary = Palette.seats[1])) {
                // Back leaves a room only while its game hasn't started yet
                BackHandler(vm.room != null) {
                    // Back is consumed whenever a room exists, even a started one, where it then
                    // does nothing; the room is read again here in case it changed.
                    val room = vm.room
                    if (room != null && !room.started) vm.send(ClientMessage.Leave)
                }
                RootScreen(vm)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        vm.connect()
        vm.checkUpdate()
    }
}
