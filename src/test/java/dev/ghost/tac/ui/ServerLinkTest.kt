package dev.ghost.tac.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.ghost.tac.AppTest
import dev.ghost.tac.stub.StandInServer
import java.util.concurrent.TimeUnit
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
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        waitFor("Сервер на связи")
    }

    @Test fun builtInRoutesSwitchAfterTwoFailures() {
        launch(address = "")
        ui.waitUntil(10_000) { vm.activeUrl == AppViewModel.RELAY_URL }
        repeat(2) {
            ui.waitUntil(10_000) { !vm.connected && ShadowLooper.getShadowMainLooper().nextScheduledTaskTime.toMillis() > 0 }
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        }
        ui.waitUntil(10_000) { vm.activeUrl == AppViewModel.WS_URL }
        assertEquals(AppViewModel.WS_URL, vm.activeUrl)
    }
}
