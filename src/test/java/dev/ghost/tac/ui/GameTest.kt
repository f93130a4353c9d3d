/*
 * Plays whole turns through the UI against bots. act turns an engine Action into the card, marble,
 * target and button taps a player would make, and exchange gives the first card in hand to the
 * partner so the game leaves the exchange phase. The tests then check that a bot answers the
 * player's move, that the menu's rules, restart and leave entries work, and that a won game offers
 * another game or the lobby.
 */
package dev.ghost.tac.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import dev.ghost.tac.AppTest
import dev.ghost.tac.engine.Action
import dev.ghost.tac.engine.CardKind
import dev.ghost.tac.engine.Effect
import dev.ghost.tac.engine.Phase
import dev.ghost.tac.engine.Pos
import dev.ghost.tac.engine.game
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GameTest : AppTest() {
    private fun click(text: String) {
        ui.onNodeWithText(text).performClick()
        ui.waitForIdle()
    }

    /** A card by its id: the Devil's pick row comes before the own hand. */
    private fun card(id: Int) {
        // Every hand is searched because the card may be one offered for a Devil's pick. Only the
        // title is matched, so when two cards share a title, the first clickable one on screen is
        // tapped.
        val title = vm.game!!.hands.flatten().first { it.id == id }.kind.title
        ui.onAllNodes(hasClickAction() and hasText(title)).onFirst().performClick()
        ui.waitForIdle()
    }

    /**
     * Effects played by a button alone. act looks them up with getValue, which throws for any
     * effect missing here.
     */
    private val buttons = mapOf(
        Effect.Jester to "Сыграть Шута", Effect.Skip to "Пропуск хода соседа",
        Effect.Devil to "Сыграть Дьявола", Effect.None to "Сыграть без эффекта",
    )

    /** What the player can do with taps and buttons alone; null for a discard. */
    private fun effectOf(a: Action): Effect? = when (a) {
        is Action.Play -> a.effect.takeIf { it !is Effect.Tac } ?: (a.effect as Effect.Tac).inner.takeIf { it !is Effect.Move }
        is Action.DevilPick -> a.effect
        else -> null
    }

    private fun act(a: Action) {
        // Only Discard, Play and DevilPick carry a card; any other action makes the last cast
        // throw.
        val card = (a as? Action.Discard)?.card ?: (a as? Action.Play)?.card ?: (a as Action.DevilPick).card
        card(card)
        when (val e = effectOf(a)) {
            null -> click("Сбросить")
            is Effect.Exit -> click("Вывести шарик")
            is Effect.Move -> {
                tap(spotOf(vm.game!!.board, e.marble))
                // If the first tap already settles the move, Сыграть is shown and no target tap is
                // needed; otherwise the target spot is worked out from the move's end and the
                // owner of the marble.
                if (ui.onAllNodesWithText("Сыграть").fetchSemanticsNodes().isEmpty()) tap(Spot.of(e.to, vm.game!!.board.marbles[e.marble].owner)!!)
            }
            else -> click(buttons.getValue(e))
        }
        // A discard taps Сбросить twice, once in the branch above and once here; every other
        // action ends with Сыграть.
        click(if (a is Action.Discard) "Сбросить" else "Сыграть")
    }

    private fun exchange() {
        waitFor("Выбери карту для напарника")
        card(vm.game!!.hands[0].first().id)
        click("Отдать напарнику")
        ui.waitUntil(10_000) { vm.game!!.phase != Phase.Exchange }
    }

    @Test fun playsWithBotsUntilTheyAnswer() {
        startGame()
        exchange()
        // play until a bot has answered the player's last card
        var mine = -1
        // mine holds the log size from just before the player's action, and starts at -1 so at
        // least one turn is played. The loop stops once an entry after that point comes from a
        // seat other than 0; entries without a seat are ignored.
        while (mine < 0 || vm.game!!.log.drop(mine).none { it.seat != 0 && it.seat != null }) {
            // Waits until seat 0 is among those the game waits for and vm.sending is false.
            ui.waitUntil(10_000) { 0 in vm.game!!.waitingFor && !vm.sending }
            mine = vm.game!!.log.size
            // Picks the first legal action these helpers can perform: a discard, an exit, a move,
            // or an effect with a button. A Tac play counts as its inner effect, but a Tac whose
            // inner effect is a Move yields a null effect and is never picked, because it is not a
            // Discard.
            act(vm.game!!.legalActions(0).first { it is Action.Discard || effectOf(it).let { e -> e is Effect.Exit || e is Effect.Move || e in buttons } })
            ui.waitUntil(10_000) { vm.game!!.log.size > mine }
        }
        // The last entry from another seat after the player's move must belong to a bot, and the
        // newest log line, passed through vm.render, must be on screen.
        val answer = vm.game!!.log.drop(mine).last { it.seat != 0 && it.seat != null }
        assertTrue(vm.room!!.seats[answer.seat!!].isBot)
        waitFor(vm.render(vm.game!!.log.last().text))
    }

    @Test fun menuShowsRulesRestartsAndLeaves() {
        startGame()
        exchange()
        click("⋯")
        click("📖 Правила")
        // performScrollToNode fails when no node matches, so this checks that every rules section
        // title is present.
        for (title in listOf("Цель", "Ход", "Без прыжков", "1 и 13", "4", "7", "8", "Плут", "TAC", "Ангел", "Дьявол", "Воин", "Шут")) {
            ui.onNode(hasScrollAction()).performScrollToNode(hasText(title))
        }
        click("Готово")
        click("⋯")
        click("🔄 Начать заново")
        waitFor("Начать заново?")
        click("Начать заново")
        ui.waitUntil(10_000) { vm.game!!.phase == Phase.Exchange }
        click("⋯")
        click("🚪 Выйти из комнаты")
        click("Выйти")
        waitFor("Создать комнату")
    }

    @Test fun aWonGameOffersAnotherOrTheLobby() {
        // Marbles 0 to 2 sit in home slots 1 to 3 and marble 3 on ring 0, while marbles 8 to 11
        // already fill home slots 0 to 3. Moving marble 3 from ring 0 into home slot 0 with the 1
        // ends the game, which is won by Аня and the bot named Бот 3.
        val home = (0..2).associateWith { Pos.Home(it + 1) } + (8..11).associateWith { Pos.Home(it - 8) } + mapOf(3 to Pos.Ring(0))
        deal = { game(listOf(listOf(CardKind.ONE, CardKind.TWO), listOf(CardKind.TWO), listOf(CardKind.TWO), listOf(CardKind.TWO)), home) }
        startGame()
        // The same taps run twice, so the game started by Сыграть ещё must open in the same
        // prepared position; the second pass leaves for the lobby instead.
        for (next in listOf("Сыграть ещё", "В лобби")) {
            ui.waitUntil(10_000) { vm.game?.phase == Phase.Play }
            ui.onNodeWithText("1").performClick()
            tap(Spot.Ring(0))
            tap(Spot.Home(0, 0))
            click("Сыграть")
            waitFor("Победа! 🎉")
            waitFor("Выиграли Аня и Бот 3")
            click(next)
        }
        waitFor("Создать комнату")
    }
}
