/*
 * Covers the room screen: joining a room another client created by its code, the server's error
 * for an unknown code, taking a seat, filling seats with bots and removing one while Начать партию
 * follows whether every seat is taken, the share chooser carrying the code, and leaving by the
 * Выйти button or by Back.
 */
package dev.ghost.tac.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import dev.ghost.tac.AppTest
import dev.ghost.tac.engine.ClientMessage
import dev.ghost.tac.engine.Variant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RoomTest : AppTest() {
    private fun create() {
        launch()
        waitFor("Сервер на связи")
        ui.onNodeWithText("Создать комнату").performClick()
        ui.waitUntil(10_000) { vm.room != null }
    }

    @Test fun joinsAFriendsRoomByCode() {
        // A second client under another name creates a basic room, and the app joins it by typing
        // the code in lower case, which must still find the room.
        val other = Other("Боря")
        other.send(ClientMessage.Create(Variant.BASIC))
        val code = other.room().room.code
        launch()
        waitFor("Сервер на связи")
        ui.onNodeWithText("Код комнаты").performTextInput(code.lowercase())
        ui.onNodeWithText("Войти").performClick()
        waitFor("Боря")
        waitFor(code)
        // The creator holds seat 0, so the joiner gets the next free seat, 1, and the creator's
        // copy of the room shows the app's name there.
        assertEquals(1, vm.room!!.mySeat)
        assertEquals("Аня", other.room().room.seats[1].name)
    }

    @Test fun unknownCodeShowsTheServersError() {
        launch()
        waitFor("Сервер на связи")
        // No room has been created in this test, so the join fails, and the server's error text
        // stays on screen until OK is pressed.
        ui.onNodeWithText("Код комнаты").performTextInput("ZZZZ")
        ui.onNodeWithText("Войти").performClick()
        waitFor("Комната не найдена")
        ui.onNodeWithText("OK").performClick()
        ui.waitUntil(5_000) { ui.onAllNodesWithText("Комната не найдена").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun seatsBotsStartAndInvite() {
        create()
        val code = vm.room!!.code
        ui.onNodeWithText("Начать партию").assertIsNotEnabled()
        ui.onAllNodesWithText("Сесть").onFirst().performClick()
        ui.waitUntil(5_000) { vm.room!!.mySeat == 2 }
        // Each pass puts a bot on the first offered seat and waits for the bot count to reach it +
        // 1, so three passes fill the seats left around the host.
        repeat(3) {
            ui.onAllNodesWithText("Бот").onFirst().performClick()
            ui.waitUntil(5_000) { vm.room!!.seats.count { it.isBot } == it + 1 }
        }
        ui.onNodeWithText("Начать партию").assertIsEnabled()
        // Removing a bot empties a seat again, so Начать партию turns disabled. StandInServer only
        // accepts RemoveBot before a game starts.
        ui.onAllNodesWithText("Убрать").onFirst().performClick()
        ui.waitUntil(5_000) { vm.room!!.seats.count { it.isBot } == 2 }
        ui.onNodeWithText("Начать партию").assertIsNotEnabled()

        ui.onNodeWithText("Пригласить друзей").performClick()
        // Robolectric records started activities. The share goes out as a chooser whose wrapped
        // intent carries the text, and that text must contain the room code.
        val chooser = shadowOf(app as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains(code))

        // Only one Бот button is left now, so onNodeWithText can find it without onFirst, which it
        // would need if there were several.
        ui.onNodeWithText("Бот").performClick()
        ui.waitUntil(5_000) { vm.room!!.seats.none { it.isEmpty } }
        ui.onNodeWithText("Начать партию").performClick()
        // StandInServer's newGame begins in the Exchange phase, so a started game opens with the
        // partner-card prompt.
        waitFor("Выбери карту для напарника")
    }

    @Test fun leaveAndBackReturnToTheStartScreen() {
        create()
        ui.onNodeWithText("Выйти").performClick()
        waitFor("Создать комнату")
        ui.onNodeWithText("Создать комнату").performClick()
        ui.waitUntil(10_000) { vm.room != null }
        waitFor(vm.room!!.code)
        // Back goes through the activity's back-press dispatcher, and like Выйти it must lead out
        // of the room to the start screen.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("Создать комнату")
    }
}
