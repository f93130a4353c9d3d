package dev.ghost.tac.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GameStateTest {
    private val filler = listOf(CardKind.TWO, CardKind.THREE)
    private fun GameState.plays(seat: Int, card: Int) =
        legalActions(seat).filterIsInstance<Action.Play>().filter { it.card == card }.map { it.effect }
    private fun GameState.pos(m: Int) = board.marbles[m].pos
    private fun error(block: () -> Unit): String? = try { block(); null } catch (e: GameError) { e.message }

    @Test fun decksHoldWhatTheVariantsDeal() {
        for (v in Variant.entries) {
            val deck = v.makeDeck()
            assertEquals(v.deckSize, deck.size)
            assertEquals(v.deckSize, v.dealSizes.sum() * 4)
            assertEquals(deck.indices.toList(), deck.map { it.id })
        }
        assertEquals(9, Variant.BASIC.makeDeck().count { it.kind == CardKind.ONE })
        assertEquals(listOf(CardKind.ANGEL, CardKind.DEVIL, CardKind.WARRIOR, CardKind.JESTER),
            Variant.MASTER.makeDeck().drop(100).map { it.kind })
    }

    @Test fun exitAndMovesWithBlockingKnockingAndHomeEntry() {
        val g = game(
            listOf(listOf(CardKind.ONE, CardKind.FIVE, CardKind.TWO), filler, filler, filler),
            mapOf(1 to Pos.Ring(10), 4 to Pos.Ring(12), 2 to Pos.Ring(62)),
        )
        assertEquals(setOf(Effect.Exit(0), Effect.Move(1, Pos.Ring(11)), Effect.Move(2, Pos.Ring(63))), g.plays(0, 0).toSet())
        // the 5 may not jump seat 1's marble, but the marble on 62 goes round its start into home
        assertEquals(setOf(Effect.Move(2, Pos.Ring(3)), Effect.Move(2, Pos.Home(2))), g.plays(0, 1).toSet())
        g.apply(Action.Play(2, Effect.Move(1, Pos.Ring(12))), 0)
        assertEquals(Pos.Ring(12), g.pos(1))
        assertEquals(Pos.Base, g.pos(4))
        assertEquals(1, g.turn)
        assertTrue(g.log.last().text.contains("выбит @1"))
    }

    @Test fun aFreshMarbleGoesRoundBeforeHome() {
        val g = game(listOf(listOf(CardKind.TWO), filler, filler, filler), mapOf(0 to Pos.Ring(0)), fresh = setOf(0))
        assertEquals(listOf(Effect.Move(0, Pos.Ring(2))), g.plays(0, 0))
    }

    @Test fun fourGoesBackUnlessACellOnTheWayIsTaken() {
        val g = game(listOf(listOf(CardKind.FOUR), filler, filler, filler), mapOf(0 to Pos.Ring(2), 1 to Pos.Ring(30), 4 to Pos.Ring(28)))
        assertEquals(listOf(Effect.Back(0)), g.plays(0, 0))
        g.apply(Action.Play(0, Effect.Back(0)), 0)
        assertEquals(Pos.Ring(62), g.pos(0))
    }

    @Test fun sevenSplitsOverMarblesAndKnocksWhatItPasses() {
        val g = game(listOf(listOf(CardKind.SEVEN), filler, filler, filler), mapOf(0 to Pos.Ring(20), 1 to Pos.Ring(30), 4 to Pos.Ring(32)))
        val steps = (31..33).map { Step(1, Pos.Ring(it)) } + (21..24).map { Step(0, Pos.Ring(it)) }
        assertEquals("Так этой картой ходить нельзя", error { g.copy().apply(Action.Play(0, Effect.Seven(steps.dropLast(1))), 0) })
        g.apply(Action.Play(0, Effect.Seven(steps)), 0)
        assertEquals(listOf(Pos.Ring(24), Pos.Ring(33)), listOf(g.pos(0), g.pos(1)))
        assertEquals(Pos.Base, g.pos(4))
    }

    @Test fun eightFreezesTheNextSeatToDiscardsAndTac() {
        val g = game(listOf(listOf(CardKind.EIGHT, CardKind.TWO), listOf(CardKind.TWO, CardKind.FIVE), filler, filler),
            mapOf(0 to Pos.Ring(5), 4 to Pos.Ring(20)))
        assertTrue(Effect.Skip in g.plays(0, 0))
        g.apply(Action.Play(0, Effect.Skip), 0)
        assertEquals(SkipReason.EIGHT, g.skips[1])
        assertTrue(g.legalActions(1).all { it is Action.Discard })
        assertEquals("Можно только сбросить карту или сыграть TAC", error { g.apply(Action.Play(10, Effect.Move(4, Pos.Ring(22))), 1) })
        g.apply(Action.Discard(10), 1)
        assertNull(g.skips[1])
        assertEquals(2, g.turn)
    }

    @Test fun discardOnlyWhenNothingMoves() {
        val blocked = game(listOf(listOf(CardKind.FIVE), filler, filler, filler))
        assertEquals(listOf(Action.Discard(0)), blocked.legalActions(0))
        val free = game(listOf(listOf(CardKind.FIVE), filler, filler, filler), mapOf(0 to Pos.Ring(5)))
        assertEquals("Ходить обязательно: есть возможный ход", error { free.apply(Action.Discard(0), 0) })
    }

    @Test fun masterCardsAndTrickster() {
        val hands = listOf(
            listOf(CardKind.TRICKSTER, CardKind.ANGEL, CardKind.WARRIOR, CardKind.JESTER), filler, filler, filler,
        )
        val g = game(hands, mapOf(1 to Pos.Ring(10), 8 to Pos.Ring(15)))
        assertEquals(listOf(Effect.Swap(1, 8)), g.plays(0, 0))
        // the Angel brings out the next seat's marble; the Warrior takes the place of the marble ahead
        assertEquals(listOf(Effect.Exit(1)), g.plays(0, 1))
        assertEquals(listOf(Effect.Warrior(1)), g.plays(0, 2))
        g.copy().apply { apply(Action.Play(0, Effect.Swap(1, 8)), 0) }.let { assertEquals(listOf(Pos.Ring(15), Pos.Ring(10)), listOf(it.pos(1), it.pos(8))) }
        g.copy().apply { apply(Action.Play(1, Effect.Exit(1)), 0) }.let { assertEquals(Pos.Ring(16), it.pos(4)) }
        g.copy().apply { apply(Action.Play(2, Effect.Warrior(1)), 0) }.let { assertEquals(listOf(Pos.Ring(15), Pos.Base), listOf(it.pos(1), it.pos(8))) }
        // the Jester passes every hand on and leaves its player another card
        g.apply(Action.Play(3, Effect.Jester), 0)
        assertEquals(filler, g.hands[0].map { it.kind })
        assertEquals(listOf(CardKind.TRICKSTER, CardKind.ANGEL, CardKind.WARRIOR), g.hands[3].map { it.kind })
        assertEquals(0, g.turn)
    }

    @Test fun devilPlaysACardOfTheNextSeatWhoThenSitsOut() {
        val g = game(listOf(listOf(CardKind.DEVIL, CardKind.TWO), listOf(CardKind.ONE, CardKind.FOUR), filler, filler))
        g.apply(Action.Play(0, Effect.Devil), 0)
        assertEquals(Phase.DevilPick(0, 1), g.phase)
        assertEquals(setOf(Action.DevilPick(10, Effect.Exit(1)), Action.DevilPick(11, Effect.None)), g.legalActions(0).toSet())
        assertEquals("Сейчас не выбор Дьявола", error { g.copy().apply(Action.DevilPick(10, Effect.Exit(1)), 1) })
        g.apply(Action.DevilPick(10, Effect.Exit(1)), 0)
        assertEquals(Pos.Ring(16), g.pos(4))
        assertEquals(listOf(CardKind.FOUR), g.hands[1].map { it.kind })
        assertEquals(Phase.Play, g.phase)
        // a TAC now replays the picked card, not the one before the Devil
        assertEquals(CardKind.ONE to 1, g.history.last().let { it.kind to it.actor })
        assertEquals(2, g.turn)
        assertTrue(g.log.last().text.contains("пропускает ход"))
    }

    @Test fun tacReplaysTheLastCardForItsPlayer() {
        val g = game(listOf(listOf(CardKind.FIVE, CardKind.TWO), listOf(CardKind.TAC, CardKind.TWO), filler, filler),
            mapOf(0 to Pos.Ring(10), 4 to Pos.Ring(20)))
        assertTrue(g.effects(CardKind.TAC, 1).isEmpty())
        g.apply(Action.Play(0, Effect.Move(0, Pos.Ring(15))), 0)
        assertEquals(listOf(Effect.Tac(Effect.Move(4, Pos.Ring(25)))), g.plays(1, 10))
        g.apply(Action.Play(10, Effect.Tac(Effect.Move(4, Pos.Ring(25)))), 1)
        assertEquals(listOf(Pos.Ring(10), Pos.Ring(25)), listOf(g.pos(0), g.pos(4)))
    }

    /** Seat 0 is one step from bringing its team home. */
    private fun nearWin(seat1: List<CardKind>, seat2: List<CardKind> = filler) = game(
        listOf(listOf(CardKind.ONE, CardKind.TWO), seat1, seat2, filler),
        (0..2).associateWith { Pos.Home(it + 1) } + (8..11).associateWith { Pos.Home(it - 8) } + mapOf(3 to Pos.Ring(0), 4 to Pos.Ring(20)),
    )

    @Test fun aDeclaredWinStandsUnlessTheNextOpponentAnswersWithTac() {
        val won = nearWin(filler)
        won.apply(Action.Play(0, Effect.Move(3, Pos.Home(0))), 0)
        assertEquals(Phase.Finished(0), won.phase)

        val answered = nearWin(listOf(CardKind.TAC, CardKind.TWO), listOf(CardKind.TAC, CardKind.TWO))
        answered.apply(Action.Play(0, Effect.Move(3, Pos.Home(0))), 0)
        assertEquals(0, answered.pendingWin)
        assertEquals(1, answered.turn)
        assertTrue(answered.legalActions(1).all { it is Action.Play && it.effect is Effect.Tac })
        answered.apply(Action.Play(10, Effect.Tac(Effect.Move(4, Pos.Ring(21)))), 1)
        assertNull(answered.pendingWin)
        assertEquals(Phase.Play, answered.phase)
        assertEquals(Pos.Ring(0), answered.pos(3))
        // the TAC that saved the game is locked: no TAC can undo it
        assertTrue(answered.plays(2, 20).isEmpty())
    }

    @Test fun exchangeHandsACardToEachPartner() {
        val g = game(List(4) { s -> listOf(CardKind.entries[s], CardKind.NINE) }, phase = Phase.Exchange)
        for (s in 0..3) g.apply(Action.Exchange(s * 10), s)
        assertEquals(Phase.Play, g.phase)
        assertEquals(listOf(CardKind.NINE, CardKind.THREE), g.hands[0].map { it.kind })
        assertEquals(listOf(CardKind.NINE, CardKind.FOUR), g.hands[1].map { it.kind })
        assertEquals(0, g.turn)
    }

    @Test fun applyRejectsWhatTheRulesDoNot() {
        val g = game(listOf(listOf(CardKind.TWO), filler, filler, filler), mapOf(0 to Pos.Ring(5)))
        assertEquals("Сейчас не твой ход", error { g.apply(Action.Play(10, Effect.None), 1) })
        assertEquals("Нет такой карты", error { g.apply(Action.Play(10, Effect.None), 0) })
        assertEquals("Так этой картой ходить нельзя", error { g.apply(Action.Play(0, Effect.Move(0, Pos.Ring(8))), 0) })
        assertEquals("Сейчас не обмен", error { g.apply(Action.Exchange(0), 0) })
        assertNull(g.preview(Action.Play(0, Effect.Move(0, Pos.Ring(8))), 0))
        assertEquals(Pos.Ring(7), g.preview(Action.Play(0, Effect.Move(0, Pos.Ring(7))), 0)!!.pos(0))
        assertEquals(Pos.Ring(5), g.pos(0))
        val exchange = game(List(4) { listOf(CardKind.TWO) }, phase = Phase.Exchange)
        exchange.apply(Action.Exchange(0), 0)
        assertEquals("Сейчас не обмен", error { exchange.apply(Action.Exchange(0), 0) })
        assertFalse(exchange.isFinished)
    }
}
