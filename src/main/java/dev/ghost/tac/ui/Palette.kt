/*
 * Fixed UI colours: a base, dark and light shade for each of four seats, plus a target colour and
 * the background.
 */
package dev.ghost.tac.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object Palette {
    /**
     * Entries at the same index in seats, seatsDark and seatsLight are shades of one hue.
     */
    val seats = listOf(
        Color(0xFFD9333D),
        Color(0xFF296BE0),
        Color(0xFFF59E14),
        Color(0xFF14A199),
    )
    val seatsDark = listOf(
        Color(0xFF8E1720),
        Color(0xFF16408F),
        Color(0xFFA86400),
        Color(0xFF0A6660),
    )
    val seatsLight = listOf(
        Color(0xFFE87A82),
        Color(0xFF759EE8),
        Color(0xFFF8BF66),
        Color(0xFF66BFBA),
    )
    val target = Color(0xFF1ABF4D)
    val background = Color(0xFFF7F2E6)
    /**
     * Runs top to bottom, from a lighter tone to a darker one.
     */
    val backgroundBrush: Brush = Brush.verticalGradient(listOf(Color(0xFFFBF6EA), Color(0xFFEFE3CC)))
}
