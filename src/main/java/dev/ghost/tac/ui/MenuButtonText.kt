/*
 * Labels a menu button: "restart" shows «Начать», and any other value shows «Выйти».
 */
package dev.ghost.tac.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.MenuButtonText(what: String) {
    Text(if (what == "restart") "Начать" else "Выйти")
}
