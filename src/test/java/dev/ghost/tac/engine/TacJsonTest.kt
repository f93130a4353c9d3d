/*
 * Checks TacJson's wire format in both directions: client actions come back equal after encoding
 * and decoding, cases without fields encode as their key over an empty object, and server messages
 * decode from the same shape, with an unknown key raising IllegalStateException.
 */
package dev.ghost.tac.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TacJsonTest {
    @Test fun actionsRoundTripAndUnitCasesTravelAsEmptyObjects() {
        val seven = Effect.Seven(listOf(Step(1, Pos.Ring(63)), Step(1, Pos.Home(0))))
        for (a in listOf(Action.Play(7, Effect.Tac(seven)), Action.DevilPick(3, Effect.Exit(1)), Action.Play(2, Effect.Jester))) {
            assertEquals(a, TacJson.action(TacJson.encode(a)))
        }
        assertEquals("""{"start":{}}""", TacJson.encode(ClientMessage.Start))
        // Each case is an object under its wire name (Act travels as action), and fields without
        // names are called _0, _1, so Swap(4, 9) becomes {"_0":4,"_1":9} inside play.
        assertEquals("""{"action":{"_0":{"play":{"card":2,"effect":{"swap":{"_0":4,"_1":9}}}}}}""",
            TacJson.encode(ClientMessage.Act(Action.Play(2, Effect.Swap(4, 9)))))
    }

    @Test fun serverMessagesAndTheirErrors() {
        assertEquals(ServerMessage.Error("Комната не найдена"), TacJson.serverMessage("""{"error":{"_0":"Комната не найдена"}}"""))
        assertEquals(ServerMessage.Left, TacJson.serverMessage("""{"left":{}}"""))
        assertEquals(Card(5, CardKind.HIDDEN), TacJson.card(TacJson.parser.parseToJsonElement("""{"id":5,"kind":"joker"}""")))
        assertThrows(IllegalStateException::class.java) { TacJson.serverMessage("""{"bye":{}}""") }
    }
}
