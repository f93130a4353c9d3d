/*
 * Converts between the game's wire JSON and its Kotlin model types. Each decoder takes a
 * JsonElement and uses case() to split an externally tagged object into its tag and payload, then
 * builds the matching Pos, Effect, Action, Phase, GameState or RoomInfo from the tag.
 * serverMessage is the entry point for incoming text: it parses the text and hands the payload to
 * game or room. The encoders go the other way, with wrap putting each case under a one-key object,
 * and encode(ClientMessage) turning the result into the outgoing string. An unknown tag fails
 * through error(), and a missing required key fails in getValue.
 */
package dev.ghost.tac.engine

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Hand-written codecs for the wire protocol. Cases are externally tagged
 * (`{"case": data}`); the decoder ignores unknown keys.
 */
object TacJson {
    /**
     * Only serverMessage uses this instance, to turn text into a JsonElement; the readers below
     * look keys up by name, so they never touch any extra keys in an object.
     */
    val parser = Json { ignoreUnknownKeys = true }

    private fun JsonElement.obj(): JsonObject = jsonObject
    /**
     * Throws if the key is absent or its value is not an integer primitive, so every field read
     * with it is required.
     */
    private fun JsonObject.int(k: String): Int = getValue(k).jsonPrimitive.int
    /**
     * An absent key and an explicit JSON null both give null, so {"pendingWin": null} and {}
     * decode the same way.
     */
    private fun JsonObject.intOrNull(k: String): Int? =
        get(k).let { if (it == null || it is JsonNull) null else it.jsonPrimitive.int }
    private fun JsonObject.str(k: String): String = getValue(k).jsonPrimitive.content
    private fun JsonObject.bool(k: String): Boolean = getValue(k).jsonPrimitive.boolean

    /** The first (key, value) of an externally-tagged object like `{"ring": {"_0": 80}}`. */
    private fun JsonObject.case(): Pair<String, JsonObject> {
        // Only the first entry is read and any further keys are ignored; an empty object throws
        // here. The payload must itself be an object, so cases with no data arrive as {"base":
        // {}}.
        val (k, v) = entries.first()
        return k to v.jsonObject
    }

    /**
     * Data-less cases encode as {"name": {}}, the shape that case() needs in order to decode them
     * again.
     */
    private fun empty() = JsonObject(emptyMap())
    private fun wrap(name: String, data: JsonObject = empty()): JsonObject =
        JsonObject(mapOf(name to data))

    // --- leaves ---

    fun pos(e: JsonElement): Pos {
        // For example, {"ring": {"_0": 80}} gives tag "ring" and payload {"_0": 80}, which yields
        // Pos.Ring(80).
        val (t, d) = e.obj().case()
        return when (t) {
            "base" -> Pos.Base
            "ring" -> Pos.Ring(d.int("_0"))
            "home" -> Pos.Home(d.int("_0"))
            else -> error("pos $t")
        }
    }

    fun card(e: JsonElement): Card {
        val o = e.obj()
        return Card(o.int("id"), CardKind.of(o.str("kind")))
    }

    fun board(e: JsonElement): Board =
        Board(e.obj().getValue("marbles").jsonArray.map {
            // Each marble object must carry owner, pos and fresh; pos is decoded as a nested
            // tagged object.
            it.obj().let { m -> Marble(m.int("owner"), pos(m.getValue("pos")), m.bool("fresh")) }
        })

    fun step(e: JsonElement): Step = e.obj().let { Step(it.int("marble"), pos(it.getValue("to"))) }

    fun effect(e: JsonElement): Effect {
        val (t, d) = e.obj().case()
        return when (t) {
            "jester" -> Effect.Jester
            "tac" -> Effect.Tac(effect(d.getValue("_0")))
            "back" -> Effect.Back(d.int("marble"))
            "exit" -> Effect.Exit(d.int("owner"))
            "move" -> Effect.Move(d.int("marble"), pos(d.getValue("to")))
            "none" -> Effect.None
            "skip" -> Effect.Skip
            "swap" -> Effect.Swap(d.int("_0"), d.int("_1"))
            "devil" -> Effect.Devil
            "seven" -> Effect.Seven(d.getValue("_0").jsonArray.map { step(it) })
            "warrior" -> Effect.Warrior(d.int("marble"))
            else -> error("effect $t")
        }
    }

    fun action(e: JsonElement): Action {
        val (t, d) = e.obj().case()
        return when (t) {
            "play" -> Action.Play(d.int("card"), effect(d.getValue("effect")))
            "devilPick" -> Action.DevilPick(d.int("card"), effect(d.getValue("effect")))
            "discard" -> Action.Discard(d.int("card"))
            "exchange" -> Action.Exchange(d.int("card"))
            else -> error("action $t")
        }
    }

    private fun skip(e: JsonElement): SkipReason? =
        if (e is JsonNull) null else SkipReason.entries.first { it.raw == e.jsonPrimitive.content }

    fun phase(e: JsonElement): Phase {
        val (t, d) = e.obj().case()
        return when (t) {
            "finished" -> Phase.Finished(d.int("team"))
            "play" -> Phase.Play
            "devilPick" -> Phase.DevilPick(d.int("actor"), d.int("target"))
            "exchange" -> Phase.Exchange
            else -> error("phase $t")
        }
    }

    /**
     * Reads a plain JSON array of card objects. It is used for each hand, the deck and the discard
     * pile.
     */
    private fun cards(e: JsonElement): List<Card> = e.jsonArray.map { card(it) }

    fun game(e: JsonElement): GameState {
        // Every field is required except pendingWin and the per-entry pendingWinBefore. Hands is
        // an array of card arrays, and exchange entries may be null. The rng state is read as text
        // and converted with toULong, which throws on a value that is not a non-negative integer.
        val o = e.obj()
        return GameState(
            variant = Variant.of(o.str("variant")),
            board = board(o.getValue("board")),
            hands = o.getValue("hands").jsonArray.map { cards(it) }.toMutableList(),
            deck = cards(o.getValue("deck")),
            discardPile = cards(o.getValue("discardPile")),
            dealer = o.int("dealer"),
            dealIndex = o.int("dealIndex"),
            dealNumber = o.int("dealNumber"),
            turn = o.int("turn"),
            phase = phase(o.getValue("phase")),
            exchange = o.getValue("exchange").jsonArray
                .map { if (it is JsonNull) null else card(it) }.toMutableList(),
            skips = o.getValue("skips").jsonArray.map { skip(it) }.toMutableList(),
            history = o.getValue("history").jsonArray.map { h ->
                h.obj().let { entry ->
                    HistoryEntry(
                        board(entry.getValue("boardBefore")),
                        entry.getValue("skipsBefore").jsonArray.map { skip(it) },
                        entry.intOrNull("pendingWinBefore"),
                        CardKind.of(entry.str("kind")),
                        entry.int("actor"),
                        entry.bool("locked"),
                    )
                }
            },
            pendingWin = o.intOrNull("pendingWin"),
            canExit = o.getValue("canExit").jsonArray.map { it.jsonPrimitive.boolean }.toMutableList(),
            extraPlay = o.bool("extraPlay"),
            log = o.getValue("log").jsonArray.map { l ->
                l.obj().let { entry ->
                    LogEntry(entry.intOrNull("seat"), entry["card"]?.let { CardKind.of(it.jsonPrimitive.content) }, entry.str("text"))
                }
            },
            rng = SplitMix64(o.getValue("rng").jsonObject.getValue("state").jsonPrimitive.content.toULong()),
        )
    }

    // --- lobby ---

    fun room(e: JsonElement): RoomInfo {
        val o = e.obj()
        return RoomInfo(
            code = o.str("code"),
            variant = Variant.of(o.str("variant")),
            seats = o.getValue("seats").jsonArray.map { s ->
                val so = s.obj()
                // A missing name key and a null name both give a null name.
                SeatInfo(
                    name = so["name"].let { if (it == null || it is JsonNull) null else it.jsonPrimitive.content },
                    isBot = so.bool("isBot"),
                    online = so.bool("online"),
                )
            },
            isHost = o.bool("isHost"),
            started = o.bool("started"),
            mySeat = o.intOrNull("mySeat"),
        )
    }

    fun serverMessage(text: String): ServerMessage {
        // Parses the whole frame and dispatches on its single tag; both room and state carry their
        // payload under "_0".
        val (t, d) = parser.parseToJsonElement(text).obj().case()
        return when (t) {
            "welcome" -> ServerMessage.Welcome
            "room" -> ServerMessage.Room(room(d.getValue("_0")))
            "state" -> ServerMessage.State(game(d.getValue("_0")))
            "error" -> ServerMessage.Error(d.str("_0"))
            "left" -> ServerMessage.Left
            else -> error("message $t")
        }
    }

    // --- encoding (newtype cases wrap their single field under "_0") ---

    fun encode(p: Pos): JsonObject = when (p) {
        // Mirrors pos(): Base becomes {"base": {}}, and Ring(80) becomes {"ring": {"_0": 80}}.
        Pos.Base -> wrap("base")
        is Pos.Ring -> wrap("ring", buildJsonObject { put("_0", p.cell) })
        is Pos.Home -> wrap("home", buildJsonObject { put("_0", p.index) })
    }

    fun encode(e: Effect): JsonObject = when (e) {
        Effect.Jester -> wrap("jester")
        is Effect.Tac -> wrap("tac", buildJsonObject { put("_0", encode(e.inner)) })
        is Effect.Back -> wrap("back", buildJsonObject { put("marble", e.marble) })
        is Effect.Exit -> wrap("exit", buildJsonObject { put("owner", e.owner) })
        is Effect.Move -> wrap("move", buildJsonObject {
            // The target position is nested as its own tagged object, matching what effect()
            // expects for "move".
            put("marble", e.marble); put("to", encode(e.to))
        })
        Effect.None -> wrap("none")
        Effect.Skip -> wrap("skip")
        is Effect.Swap -> wrap("swap", buildJsonObject { put("_0", e.a); put("_1", e.b) })
        Effect.Devil -> wrap("devil")
        is Effect.Seven -> wrap("seven", buildJsonObject {
            // Each step is written inline as {"marble": m, "to": pos}, the same shape that step()
            // decodes.
            put("_0", JsonArray(e.steps.map { buildJsonObject { put("marble", it.marble); put("to", encode(it.to)) } }))
        })
        is Effect.Warrior -> wrap("warrior", buildJsonObject { put("marble", e.marble) })
    }

    /**
     * Play and DevilPick both nest the encoded effect under "effect"; Discard and Exchange carry
     * only the card id.
     */
    fun encode(a: Action): JsonObject = when (a) {
        is Action.Play -> wrap("play", buildJsonObject { put("card", a.card); put("effect", encode(a.effect)) })
        is Action.Discard -> wrap("discard", buildJsonObject { put("card", a.card) })
        is Action.DevilPick -> wrap("devilPick", buildJsonObject { put("card", a.card); put("effect", encode(a.effect)) })
        is Action.Exchange -> wrap("exchange", buildJsonObject { put("card", a.card) })
    }

    fun encode(m: ClientMessage): String {
        // The Act case is tagged "action" and nests the encoded action under "_0". Start and Leave
        // carry an empty object.
        val j = when (m) {
            is ClientMessage.Hello -> wrap("hello", buildJsonObject { put("token", m.token); put("name", m.name) })
            is ClientMessage.Create -> wrap("create", buildJsonObject { put("variant", m.variant.raw) })
            is ClientMessage.Join -> wrap("join", buildJsonObject { put("code", m.code) })
            is ClientMessage.Sit -> wrap("sit", buildJsonObject { put("seat", m.seat) })
            is ClientMessage.AddBot -> wrap("addBot", buildJsonObject { put("seat", m.seat) })
            is ClientMessage.RemoveBot -> wrap("removeBot", buildJsonObject { put("seat", m.seat) })
            ClientMessage.Start -> wrap("start")
            is ClientMessage.Act -> wrap("action", buildJsonObject { put("_0", encode(m.action)) })
            ClientMessage.Leave -> wrap("leave")
        }
        // toString on a JsonObject gives compact JSON text, ready to send as one frame.
        return j.toString()
    }
}
