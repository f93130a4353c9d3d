// STAND-IN: not the real game server, which is not part of this code. A plain stand-in that lets
// the app's code run on this machine, on 127.0.0.1 only: the wire protocol of TacJson over a
// WebSocket (for WsLink) and over the HTTP relay (for RelayLink), rooms, bots that play the first
// legal action, games run on the project's own GameState, and plain file serving for the update
// check. Start it with `main` (ports and folder) or in-process from tests.
package dev.ghost.tac.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import dev.ghost.tac.engine.Board
import dev.ghost.tac.engine.ClientMessage
import dev.ghost.tac.engine.GameError
import dev.ghost.tac.engine.GameState
import dev.ghost.tac.engine.Phase
import dev.ghost.tac.engine.RoomInfo
import dev.ghost.tac.engine.SeatInfo
import dev.ghost.tac.engine.SplitMix64
import dev.ghost.tac.engine.TacJson
import dev.ghost.tac.engine.Variant
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/** [deal] makes each new game; tests may hand in a prepared one. */
class StandInServer(
    wsPort: Int = 0,
    httpPort: Int = 0,
    private val files: File? = null,
    private val deal: (Variant) -> GameState = ::newGame,
) : AutoCloseable {
    /** One client's link: a WebSocket or a relay session. */
    private class Conn(val send: (String) -> Unit) { var player: Player? = null }
    private class Player(var name: String) { var conn: Conn? = null; var room: Room? = null }
    private class Room(val code: String, val variant: Variant, var host: Player) {
        val members = mutableListOf<Player>()
        val seats = arrayOfNulls<Player>(4)
        val bots = BooleanArray(4)
        var game: GameState? = null
    }

    private val lock = Any()
    private val players = HashMap<String, Player>()
    private val rooms = HashMap<String, Room>()
    private val sessions = HashMap<String, Pair<Conn, MutableList<String>>>()
    private val wsStarted = CountDownLatch(1)

    private val ws = object : WebSocketServer(InetSocketAddress("127.0.0.1", wsPort)) {
        override fun onOpen(socket: WebSocket, handshake: ClientHandshake) {
            socket.setAttachment(Conn { if (socket.isOpen) socket.send(it) })
        }
        override fun onMessage(socket: WebSocket, message: String) = receive(socket.getAttachment(), message)
        override fun onClose(socket: WebSocket, code: Int, reason: String, remote: Boolean) = gone(socket.getAttachment())
        override fun onError(socket: WebSocket?, ex: Exception) { if (socket == null) ex.printStackTrace() }
        override fun onStart() = wsStarted.countDown()
    }.apply { isReuseAddr = true }

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", httpPort), 0).apply {
        createContext("/rpc.php") { ex -> ex.use { relay(it) } }
        createContext("/files/") { ex -> ex.use { file(it) } }
    }

    val wsUrl get() = "ws://127.0.0.1:${ws.port}/ws"
    val relayUrl get() = "http://127.0.0.1:${http.address.port}/rpc.php"
    val filesUrl get() = "http://127.0.0.1:${http.address.port}/files/"

    fun start(): StandInServer {
        ws.start()
        http.start()
        wsStarted.await(10, TimeUnit.SECONDS)
        return this
    }

    override fun close() {
        ws.stop(1000)
        http.stop(0)
    }

    // ---- links ---------------------------------------------------------------

    /** Relay: `{"session", "texts"}` in, `{"texts"}` out — what was made for the session since its last POST. */
    private fun relay(ex: HttpExchange) {
        val o = TacJson.parser.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
        val session = o.getValue("session").jsonPrimitive.content
        val reply = synchronized(lock) {
            val (conn, outbox) = sessions.getOrPut(session) {
                val box = mutableListOf<String>()
                Conn { synchronized(lock) { box.add(it) } } to box
            }
            for (t in o.getValue("texts").jsonArray) receive(conn, t.jsonPrimitive.content)
            val out = outbox.toList().also { outbox.clear() }
            buildJsonObject { put("texts", JsonArray(out.map { JsonPrimitive(it) })) }.toString()
        }
        send(ex, 200, reply.encodeToByteArray())
    }

    private fun file(ex: HttpExchange) {
        val f = files?.resolve(ex.requestURI.path.removePrefix("/files/"))
        if (f == null || !f.isFile) send(ex, 404, "нет такого файла".encodeToByteArray())
        else send(ex, 200, f.readBytes())
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }

    private fun receive(conn: Conn, text: String) = synchronized(lock) {
        try {
            handle(conn, Wire.client(text))
        } catch (e: GameError) {
            conn.send(Wire.error(e.message ?: "Ошибка"))
        } catch (e: Exception) {
            conn.send(Wire.error("Непонятный запрос"))
        }
    }

    private fun gone(conn: Conn) = synchronized(lock) {
        val p = conn.player ?: return@synchronized
        if (p.conn === conn) {
            p.conn = null
            p.room?.let { roomChanged(it) }
        }
    }

    // ---- rooms ---------------------------------------------------------------

    private fun handle(conn: Conn, msg: ClientMessage) {
        if (msg is ClientMessage.Hello) {
            val p = players.getOrPut(msg.token) { Player(msg.name) }
            p.name = msg.name
            p.conn = conn
            conn.player = p
            conn.send(Wire.welcome())
            // A returning player gets its room and game back.
            p.room?.let { roomChanged(it); it.game?.let { g -> conn.send(Wire.state(g, seatOf(it, p))) } }
            return
        }
        val p = conn.player ?: throw GameError("Сначала представься")
        when (msg) {
            is ClientMessage.Hello -> {}
            is ClientMessage.Create -> {
                leave(p)
                var code: String
                do code = (1..4).map { 'A' + Random.nextInt(26) }.joinToString("") while (code in rooms)
                val room = Room(code, msg.variant, p)
                rooms[code] = room
                room.members += p
                room.seats[0] = p
                p.room = room
                roomChanged(room)
            }
            is ClientMessage.Join -> {
                val room = rooms[msg.code.uppercase()] ?: throw GameError("Комната не найдена")
                if (p.room !== room) {
                    leave(p)
                    room.members += p
                    p.room = room
                }
                if (seatOf(room, p) == null) {
                    (0..3).firstOrNull { room.seats[it] == null && !room.bots[it] }?.let { room.seats[it] = p }
                }
                roomChanged(room)
                room.game?.let { conn.send(Wire.state(it, seatOf(room, p))) }
            }
            is ClientMessage.Sit -> {
                val room = roomOf(p)
                if (room.seats[msg.seat].let { it != null && it !== p }) throw GameError("Место занято")
                seatOf(room, p)?.let { room.seats[it] = null }
                room.bots[msg.seat] = false
                room.seats[msg.seat] = p
                roomChanged(room)
                room.game?.let { stateChanged(room) }
            }
            is ClientMessage.AddBot -> {
                val room = hostRoom(p)
                if (room.seats[msg.seat] != null || room.bots[msg.seat]) throw GameError("Место занято")
                room.bots[msg.seat] = true
                roomChanged(room)
                room.game?.let { stateChanged(room) }
            }
            is ClientMessage.RemoveBot -> {
                val room = hostRoom(p)
                if (room.game != null) throw GameError("Партия уже идёт")
                room.bots[msg.seat] = false
                roomChanged(room)
            }
            ClientMessage.Start -> {
                val room = hostRoom(p)
                if ((0..3).any { room.seats[it] == null && !room.bots[it] }) throw GameError("Не все места заняты")
                room.game = deal(room.variant)
                roomChanged(room)
                stateChanged(room)
            }
            is ClientMessage.Act -> {
                val room = roomOf(p)
                val game = room.game ?: throw GameError("Партия не идёт")
                game.apply(msg.action, seatOf(room, p) ?: throw GameError("Ты не за столом"))
                stateChanged(room)
            }
            ClientMessage.Leave -> {
                leave(p)
                conn.send(Wire.left())
            }
        }
    }

    private fun roomOf(p: Player) = p.room ?: throw GameError("Ты не в комнате")

    private fun hostRoom(p: Player) = roomOf(p).also {
        if (it.host !== p) throw GameError("Это может только хозяин комнаты")
    }

    private fun seatOf(room: Room, p: Player): Int? = (0..3).firstOrNull { room.seats[it] === p }

    /** Before the start a leaving player frees the seat; during a game the seat waits for the player. */
    private fun leave(p: Player) {
        val room = p.room ?: return
        room.members.remove(p)
        p.room = null
        if (room.game == null) seatOf(room, p)?.let { room.seats[it] = null }
        if (room.members.isEmpty()) { rooms.remove(room.code); return }
        if (room.host === p) room.host = room.members.first()
        roomChanged(room)
    }

    private fun roomChanged(room: Room) {
        for (m in room.members) m.conn?.send(Wire.room(roomInfo(room, m)))
    }

    private fun roomInfo(room: Room, p: Player) = RoomInfo(
        room.code, room.variant,
        (0..3).map { s ->
            val q = room.seats[s]
            when {
                room.bots[s] -> SeatInfo("Бот ${s + 1}", isBot = true, online = true)
                q != null -> SeatInfo(q.name, isBot = false, online = q.conn != null && q.room === room)
                else -> SeatInfo(null, isBot = false, online = false)
            }
        },
        isHost = room.host === p, started = room.game != null, mySeat = seatOf(room, p),
    )

    /** Bots answer first, then every member gets the game as its seat sees it. */
    private fun stateChanged(room: Room) {
        val game = room.game ?: return
        while (!game.isFinished) {
            val bot = game.waitingFor.firstOrNull { room.bots[it] } ?: break
            game.apply(game.legalActions(bot).firstOrNull() ?: break, bot)
        }
        for (m in room.members) m.conn?.send(Wire.state(game, seatOf(room, m)))
    }
}

/** The first deal is the engine's own, on a fresh shuffle. */
fun newGame(variant: Variant) = GameState(
    variant, Board.initial(), MutableList(4) { emptyList() }, emptyList(), emptyList(),
    dealer = Random.nextInt(4), dealIndex = 0, dealNumber = 0, turn = 0, phase = Phase.Exchange,
    exchange = MutableList(4) { null }, skips = MutableList(4) { null }, history = emptyList(),
    pendingWin = null, canExit = MutableList(4) { false }, extraPlay = false, log = emptyList(),
    rng = SplitMix64(Random.nextLong().toULong()),
).apply { startDeal() }

/** `main [wsPort] [httpPort] [folder]`: runs the stand-in until stopped. */
fun main(args: Array<String>) {
    val server = StandInServer(
        args.getOrNull(0)?.toInt() ?: 8765, args.getOrNull(1)?.toInt() ?: 8766, args.getOrNull(2)?.let(::File),
    ).start()
    println("stand-in: ${server.wsUrl} ${server.relayUrl} ${server.filesUrl}")
    Thread.currentThread().join()
}
