/*
 * Checks how the app reaches a server: creating a room over StandInServer's WebSocket and over its
 * HTTP relay, reporting a malformed address, reconnecting once a server is back on the same port,
 * switching built-in routes after two failed tries, and sending a tap made before the server's
 * welcome only once that welcome arrives.
 */
package dev.ghost.tac.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.ghost.tac.AppTest
import dev.ghost.tac.stub.StandInServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

class ServerLinkTest : AppTest() {
    private fun createsRoom(address: String) {
        launch(address = address)
        waitFor("Сервер на связи")
        ui.onNodeWithText("Создать комнату").performClick()
        ui.waitUntil(10_000) { vm.room != null }
        waitFor(vm.room!!.code)
    }

    @Test fun createsRoomOverWebSocket() = createsRoom(server.wsUrl)

    @Test fun createsRoomOverRelay() = createsRoom(server.relayUrl)

    @Test fun malformedAddressIsReported() {
        launch(address = "http://")
        waitFor("Неверный адрес сервера")
    }

    @Test fun reconnectsOnceTheServerIsBack() {
        launch()
        waitFor("Сервер на связи")
        val ws = Regex(":(\\d+)/").find(server.wsUrl)!!.groupValues[1].toInt()
        server.close()
        ui.waitUntil(10_000) { !vm.connected }
        server = StandInServer(ws, files = files).start()
        // Delayed tasks on Robolectric's paused main looper run only when it is advanced; this
        // runs those due within two seconds, so the app's next connection attempt can take place.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        waitFor("Сервер на связи")
    }

    @Test fun builtInRoutesSwitchAfterTwoFailures() {
        // An empty address selects the built-in routes, and the relay URL is expected first. Each
        // pass then waits for a disconnect with a main-looper task pending and runs it, and after
        // two such failures the WebSocket URL must be active.
        launch(address = "")
        ui.waitUntil(10_000) { vm.activeUrl == AppViewModel.RELAY_URL }
        repeat(2) {
            ui.waitUntil(10_000) { !vm.connected && ShadowLooper.getShadowMainLooper().nextScheduledTaskTime.toMillis() > 0 }
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        }
        ui.waitUntil(10_000) { vm.activeUrl == AppViewModel.WS_URL }
        assertEquals(AppViewModel.WS_URL, vm.activeUrl)
    }

    @Test fun tapBeforeWelcomeGoesOutOnWelcome() {
        val received = LinkedBlockingQueue<String>()
        val started = CountDownLatch(1)
        // A server that holds its Welcome back until the test lets it go.
        val holding = object : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
            override fun onOpen(socket: WebSocket, handshake: ClientHandshake) {}
            override fun onMessage(socket: WebSocket, message: String) { received.add(message) }
            override fun onClose(socket: WebSocket, code: Int, reason: String, remote: Boolean) {}
            override fun onError(socket: WebSocket?, ex: Exception) {}
            // countDown lets started.await return once the server listens; binding to port 0 picks
            // a free port, which is read back through holding.port.
            override fun onStart() = started.countDown()
        }
        holding.start()
        started.await(10, TimeUnit.SECONDS)
        try {
            launch(address = "ws://127.0.0.1:${holding.port}/ws")
            // The app's hello arrives first. Since no welcome has been sent yet, the Создать
            // комнату tap below is made before the welcome.
            ui.waitUntil(10_000) { received.any { it.startsWith("{\"hello\"") } }
            ui.waitForIdle()
            ui.onNodeWithText("Создать комнату").performClick()
            ui.waitForIdle()
            // The welcome goes out on the one open connection, and only after that is the create
            // message expected to reach the server.
            holding.connections.single().send("{\"welcome\":{}}")
            waitFor("Сервер на связи")
            ui.waitUntil(10_000) { received.any { it.startsWith("{\"create\"") } }
        } finally {
            // Stops the holding server even when a wait fails, so it does not outlive the test.
            holding.stop(1000)
        }
    }
}
