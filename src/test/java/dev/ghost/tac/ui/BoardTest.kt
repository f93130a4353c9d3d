/*
 * Drives the board by touch: after a card is chosen, the player taps a marble and then a target
 * spot, and the Сыграть button appears only once the taps settle on a single move. The first test
 * puts marbles 0, 1 and 2 on ring 20, 40 and 62 with a hand of 5, 7 and 2.
 */
package dev.ghost.tac.ui

import androidx.compose.ui.test.click
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import dev.ghost.tac.AppTest
import dev.ghost.tac.engine.CardKind
import dev.ghost.tac.engine.Pos
import dev.ghost.tac.engine.game
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BoardTest : AppTest() {
    private val bots = listOf(CardKind.TWO, CardKind.THREE, CardKind.FIVE)

    private fun card(title: String) = ui.onNodeWithText(title).performClick().also { ui.waitForIdle() }

    private fun play(turnAfter: Int) {
        ui.onNodeWithText("Сыграть").performClick()
        // Waits until the game is still in the first deal, the hand has shrunk to turnAfter cards
        // and the turn is back at seat 0, so the bots' replies are in before the next assertion.
        ui.waitUntil(10_000) { vm.game!!.dealNumber == 1 && vm.game!!.hands[0].size == turnAfter && vm.game!!.turn == 0 }
    }

    @Test fun cardThenMarbleThenTargetMovesAndSevenSplits() {
        deal = {
            game(listOf(listOf(CardKind.FIVE, CardKind.SEVEN, CardKind.TWO), bots, bots, bots),
                mapOf(0 to Pos.Ring(20), 1 to Pos.Ring(40), 2 to Pos.Ring(62)))
        }
        startGame()
        card("5")
        // beside every target: nothing happens
        ui.onNodeWithTag("board").performTouchInput { click(center) }
        ui.waitForIdle()
        assertTrue(ui.onAllNodesWithText("Сыграть").fetchSemanticsNodes().isEmpty())
        // the marble on 62 has two ways: round to 3 or into home
        tap(Spot.Ring(62))
        assertTrue(ui.onAllNodesWithText("Сыграть").fetchSemanticsNodes().isEmpty())
        tap(Spot.Home(0, 2))
        play(turnAfter = 2)
        assertEquals(Pos.Home(2), vm.game!!.board.marbles[2].pos)

        // The 7 is split over two marbles: 20 moves 3 to 23 and 40 moves 4 to 44, using all seven
        // steps, with each marble tap followed by its target.
        card("7")
        tap(Spot.Ring(20))
        tap(Spot.Ring(23))
        tap(Spot.Ring(40))
        tap(Spot.Ring(44))
        play(turnAfter = 1)
        assertEquals(listOf(Pos.Ring(23), Pos.Ring(44)), vm.game!!.board.marbles.take(2).map { it.pos })
    }
}
