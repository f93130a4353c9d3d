package dev.ghost.tac.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.ghost.tac.AppTest
import org.junit.Test

class ServerLinkTest : AppTest() {
    @Test fun createsRoomOverWebSocket() {
        launch()
        waitFor("Сервер на связи")
        ui.onNodeWithText("Создать комнату").performClick()
        ui.waitUntil(10_000) { vm.room != null }
        waitFor(vm.room!!.code)
    }
}
