package dev.ghost.tac

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.ghost.tac.stub.StandInServer
import dev.ghost.tac.ui.AppViewModel
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity as a user starts it, with its settings pointed at the stand-in server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val ui = createEmptyComposeRule()
    val files: File = Files.createTempDirectory("tac-files").toFile()
    val server = StandInServer(files = files).start()
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun stop() {
        scenario?.close()
        server.close()
    }

    val app: Context get() = ApplicationProvider.getApplicationContext()

    fun launch(name: String = "Аня", address: String = server.wsUrl): ActivityScenario<MainActivity> {
        app.getSharedPreferences("tac", Context.MODE_PRIVATE).edit()
            .putString("name", name).putString("server2", address).putString("updates", server.filesUrl).commit()
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    val vm: AppViewModel get() {
        var out: AppViewModel? = null
        scenario!!.onActivity { out = ViewModelProvider(it)[AppViewModel::class.java] }
        return out!!
    }

    fun waitFor(text: String, substring: Boolean = false) = ui.waitUntil(10_000) {
        ui.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }
}
