// STAND-IN: not the real game server. The plain stand-in's half of the wire format: it reads the
// client messages that TacJson writes and writes the server messages that TacJson reads.
package dev.ghost.tac.stub

import dev.ghost.tac.engine.Board
import dev.ghost.tac.engine.Card
import dev.ghost.tac.engine.CardKind
import dev.ghost.tac.engine.ClientMessage
import dev.ghost.tac.engine.GameState
import dev.ghost.tac.engine.Phase
import dev.ghost.tac.engine.RoomInfo
import dev.ghost.tac.engine.TacJson
import dev.ghost.tac.engine.Variant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object Wire {
    fun client(text: String): ClientMessage {
        val (t, d) = TacJson.parser.parseToJsonElement(text).jsonObject.entries.first()
        val o = d.jsonObject
        fun int(k: String) = o.getValue(k).jsonPrimitive.int
        fun str(k: String) = o.getValue(k).jsonPrimitive.content
        return when (t) {
            "hello" -> ClientMessage.Hello(str("token"), str("name"))
            "create" -> ClientMessage.Create(Variant.of(str("variant")))
            "join" -> ClientMessage.Join(str("code"))
            "sit" -> ClientMessage.Sit(int("seat"))
            "addBot" -> ClientMessage.AddBot(int("seat"))
            "removeBot" -> ClientMessage.RemoveBot(int("seat"))
            "start" -> ClientMessage.Start
            "action" -> ClientMessage.Act(TacJson.action(o.getValue("_0")))
            "leave" -> ClientMessage.Leave
            else -> throw IllegalArgumentException("message $t")
        }
    }

    private fun wrap(name: String, data: JsonElement? = null) =
        JsonObject(mapOf(name to (data?.let { JsonObject(mapOf("_0" to it)) } ?: JsonObject(emptyMap())))).toString()

    fun welcome() = wrap("welcome")
    fun left() = wrap("left")
    fun error(text: String) = wrap("error", JsonPrimitive(text))
    fun room(r: RoomInfo) = wrap("room", buildJsonObject {
        put("code", r.code); put("variant", r.variant.raw)
        put("seats", JsonArray(r.seats.map { s ->
            buildJsonObject { put("name", s.name); put("isBot", s.isBot); put("online", s.online) }
        }))
        put("isHost", r.isHost); put("started", r.started); put("mySeat", r.mySeat)
    })

    /** The game as [seat] sees it: other hands, the deck and others' exchange cards are hidden. */
    fun state(g: GameState, seat: Int?) = wrap("state", game(g, seat))

    private fun card(c: Card, shown: Boolean = true) =
        buildJsonObject { put("id", c.id); put("kind", if (shown) c.kind.raw else CardKind.HIDDEN.raw) }

    private fun board(b: Board) = buildJsonObject {
        put("marbles", JsonArray(b.marbles.map {
            buildJsonObject { put("owner", it.owner); put("pos", TacJson.encode(it.pos)); put("fresh", it.fresh) }
        }))
    }

    private fun phase(p: Phase): JsonObject = when (p) {
        is Phase.DevilPick -> JsonObject(mapOf("devilPick" to buildJsonObject { put("actor", p.actor); put("target", p.target) }))
        Phase.Exchange -> JsonObject(mapOf("exchange" to JsonObject(emptyMap())))
        Phase.Play -> JsonObject(mapOf("play" to JsonObject(emptyMap())))
        is Phase.Finished -> JsonObject(mapOf("finished" to buildJsonObject { put("team", p.team) }))
    }

    private fun game(g: GameState, seat: Int?) = buildJsonObject {
        val devil = g.phase as? Phase.DevilPick
        fun sees(s: Int) = s == seat || (devil != null && devil.actor == seat && devil.target == s)
        put("variant", g.variant.raw)
        put("board", board(g.board))
        put("hands", JsonArray(g.hands.mapIndexed { s, h -> JsonArray(h.map { card(it, sees(s)) }) }))
        put("deck", JsonArray(g.deck.map { card(it, false) }))
        put("discardPile", JsonArray(g.discardPile.map { card(it) }))
        put("dealer", g.dealer); put("dealIndex", g.dealIndex); put("dealNumber", g.dealNumber); put("turn", g.turn)
        put("phase", phase(g.phase))
        put("exchange", JsonArray(g.exchange.mapIndexed { s, c -> c?.let { card(it, s == seat) } ?: JsonNull }))
        put("skips", JsonArray(g.skips.map { JsonPrimitive(it?.raw) }))
        put("history", JsonArray(g.history.map { h ->
            buildJsonObject {
                put("boardBefore", board(h.boardBefore))
                put("skipsBefore", JsonArray(h.skipsBefore.map { JsonPrimitive(it?.raw) }))
                put("pendingWinBefore", h.pendingWinBefore); put("kind", h.kind.raw)
                put("actor", h.actor); put("locked", h.locked)
            }
        }))
        put("pendingWin", g.pendingWin)
        put("canExit", JsonArray(g.canExit.map { JsonPrimitive(it) }))
        put("extraPlay", g.extraPlay)
        put("log", JsonArray(g.log.map { e ->
            buildJsonObject { put("seat", e.seat); e.card?.let { put("card", it.raw) }; put("text", e.text) }
        }))
        put("rng", buildJsonObject { put("state", g.rng.state.toString()) })
    }
}
