// STAND-IN host launcher: not part of the app. Robolectric is the app's host here; this does the
// host's part and no more: it starts the stand-in server, points the app's server and update
// settings at it, starts MainActivity, waits for the first screen, saves a screenshot to
// target/start.png and prints the texts on screen. `mvn test` does not run it; README says how.
package dev.ghost.tac.stub

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.ghost.tac.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val ui = createEmptyComposeRule()

    @Test fun start() {
        StandInServer(files = File("target/stand-in-files").apply { mkdirs() }).start().use { server ->
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("tac", Context.MODE_PRIVATE).edit()
                .putString("server2", server.wsUrl).putString("updates", server.filesUrl).commit()
            ActivityScenario.launch(MainActivity::class.java).use {
                ui.waitUntil(10_000) { ui.onAllNodesWithText("Создать комнату").fetchSemanticsNodes().isNotEmpty() }
                val root = ui.onAllNodes(isRoot()).fetchSemanticsNodes().first()
                val view = (root.root as ViewRootForTest).view.rootView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("stand-in: ${server.wsUrl} ${server.relayUrl}; screenshot: target/start.png")
                texts(ui.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().first())
            }
        }
    }

    private fun texts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        node.children.forEach { texts(it) }
    }
}
