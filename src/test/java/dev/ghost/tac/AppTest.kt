package dev.ghost.tac

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.ghost.tac.engine.ClientMessage
import dev.ghost.tac.engine.GameState
import dev.ghost.tac.engine.ServerMessage
import dev.ghost.tac.engine.TacJson
import dev.ghost.tac.engine.Variant
import dev.ghost.tac.stub.StandInServer
import dev.ghost.tac.stub.newGame
import dev.ghost.tac.ui.AppViewModel
import dev.ghost.tac.ui.BoardLayout
import dev.ghost.tac.ui.Spot
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity as a user starts it, with its settings pointed at the stand-in server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val ui = createEmptyComposeRule()
    val files: File = Files.createTempDirectory("tac-files").toFile()
    var deal: (Variant) -> GameState = ::newGame
    var server = StandInServer(files = files, deal = { deal(it) }).start()
    var scenario: ActivityScenario<MainActivity>? = null

    @After fun stop() {
        scenario?.close()
        server.close()
    }

    val app: Context get() = ApplicationProvider.getApplicationContext()

    /** Settings left null stay as they are. */
    fun launch(name: String? = "Аня", address: String? = server.wsUrl): ActivityScenario<MainActivity> {
        val prefs = app.getSharedPreferences("tac", Context.MODE_PRIVATE).edit().putString("updates", server.filesUrl)
        name?.let { prefs.putString("name", it) }
        address?.let { prefs.putString("server2", it) }
        prefs.commit()
        // AndroidViewModelFactory keeps the first test's Application in a static field; one process
        // has one Application on a device, but here each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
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

    /** A room of the app's player and three bots, and its game started. */
    fun startGame() {
        launch()
        waitFor("Сервер на связи")
        ui.onNodeWithText("Создать комнату").performClick()
        ui.waitUntil(10_000) { vm.room != null }
        repeat(3) {
            ui.onAllNodesWithText("Бот").onFirst().performClick()
            ui.waitUntil(5_000) { vm.room!!.seats.count { it.isBot } == it + 1 }
        }
        ui.onNodeWithText("Начать партию").performClick()
        ui.waitUntil(10_000) { vm.game != null }
        ui.waitForIdle()
    }

    /** A tap on the board where [spot] is drawn. */
    fun tap(spot: Spot) {
        val board = ui.onNodeWithTag("board")
        val size = board.fetchSemanticsNode().size
        val layout = BoardLayout(Size(size.width.toFloat(), size.height.toFloat()), vm.room!!.mySeat!!)
        board.performTouchInput { click(layout.point(spot)) }
        ui.waitForIdle()
    }

    /** Another player, talking to the stand-in without the app. */
    inner class Other(name: String) {
        val received = LinkedBlockingQueue<ServerMessage>()
        private val socket = OkHttpClient().newWebSocket(Request.Builder().url(server.wsUrl).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { received.add(TacJson.serverMessage(text)) }
        })

        init { send(ClientMessage.Hello("other-$name", name)) }

        fun send(m: ClientMessage) { socket.send(TacJson.encode(m)) }

        fun room(): ServerMessage.Room {
            while (true) (received.poll(10, TimeUnit.SECONDS) ?: error("no room")).let { if (it is ServerMessage.Room) return it }
        }
    }
}
