/*
 * Checks the name and code fields: with an empty name, create and join stay disabled, and a long
 * name enables create. Join stays off for a three-letter code, shown in capitals, and turns on at
 * four letters. After relaunching with name null, the saved name comes back cut to its first 20
 * characters.
 */
package dev.ghost.tac.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import dev.ghost.tac.AppTest
import org.junit.Test

class StartScreenTest : AppTest() {
    @Test fun nameIsKeptAndCutAndGatesCreateAndJoin() {
        launch(name = "")
        waitFor("Введи имя")
        ui.onNodeWithText("Создать комнату").assertIsNotEnabled()
        ui.onNodeWithText("Войти").assertIsNotEnabled()

        ui.onNodeWithText("Имя").performTextInput("Александра Македонская-Римская")
        ui.onNodeWithText("Создать комнату").assertIsEnabled()
        ui.onNodeWithText("Код комнаты").performTextInput("abc")
        ui.onNodeWithText("Войти").assertIsNotEnabled()
        ui.onNodeWithText("ABC").performTextInput("d")
        ui.onNodeWithText("Войти").assertIsEnabled()

        scenario!!.close()
        launch(name = null)
        waitFor("Александра Македонск")
        ui.onNodeWithText("Создать комнату").assertIsEnabled()
    }
}
