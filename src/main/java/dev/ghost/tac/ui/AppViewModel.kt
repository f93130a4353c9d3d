package dev.ghost.tac.ui

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.ghost.tac.engine.Action
import dev.ghost.tac.engine.ClientMessage
import dev.ghost.tac.engine.GameState
import dev.ghost.tac.engine.RoomInfo
import dev.ghost.tac.engine.ServerMessage
import dev.ghost.tac.engine.TacJson
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("tac", Context.MODE_PRIVATE)

    var name by mutableStateOf(prefs.getString("name", "") ?: "")
        private set
    // Свой адрес сервера; пустой — выбираем один из двух встроенных путей.
    var serverUrl by mutableStateOf(prefs.getString("server2", "") ?: "")
        private set
    var activeUrl by mutableStateOf("")
        private set

    private var route = 0   // 0 — RELAY_URL, 1 — WS_URL
    private var failures = 0

    companion object {
        const val RELAY_URL = "https://relay.example/rpc.php"
        const val WS_URL = "wss://direct.example/ws"

        val UPDATE_BASES = listOf("https://relay.example/", "https://direct.example/")
    }

    // Идентификатор устройства: генерим один раз и храним.
    private val token: String = run {
        prefs.getString("token", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("token", it).apply()
        }
    }

    private val client = OkHttpClient.Builder()
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    private var socket: Link? = null

    // Каждое соединение помнит своё поколение. События от соединения,
    // чей номер не совпадает с текущим, молча выбрасываются.
    private var generation = 0

    // ---- обновление --------------------------------------------------------

    private val updater = Updater(app, client)

    var update by mutableStateOf<Updater.Release?>(null)
        private set
    var updateProgress by mutableStateOf<Float?>(null)
        private set
    var updateMessage by mutableStateOf<String?>(null)
        private set

    private var lastUpdateCheck = 0L
    private var updateFile: File? = null

    // Сама проверяется не чаще раза в 10 минут, вручную — всегда.
    fun checkUpdate(manual: Boolean = false) {
        val now = System.currentTimeMillis()
        // 600_000 ms is 10 minutes; a manual check ignores this limit but still resets the timer.
        if (!manual && now - lastUpdateCheck < 600_000L) return
        lastUpdateCheck = now
        viewModelScope.launch {
            // Свой адрес обновлений (ключ `updates`) заменяет встроенные.
            val release = updater.check(prefs.getString("updates", null)?.let { listOf(it) } ?: UPDATE_BASES)
            update = release
            if (manual && release == null) {
                updateMessage = "У тебя последняя версия"
            }
        }
    }

    fun dismissUpdate() {
        update = null
        updateMessage = null
    }

    fun installUpdate() {
        val r = update ?: return
        // Уже скачанный файл ставим повторно без новой загрузки.
        updateFile?.takeIf { it.exists() }?.let { install(it); return }
        viewModelScope.launch {
            updateProgress = 0f
            updateMessage = null
            runCatching {
                // Progress comes from the download callback and is posted to the main thread
                // before it updates Compose state. The coroutine can resume ahead of these posts, so
                // one that arrives after the download has ended is dropped.
                updater.download(r) { p -> main.post { if (updateProgress != null) updateProgress = p } }
            }.onSuccess {
                updateFile = it
                updateProgress = null
                install(it)
            }.onFailure {
                updateProgress = null
                updateMessage = "Не удалось скачать: ${it.message}"
            }
        }
    }

    private fun install(file: File) {
        if (!updater.canInstall()) {
            updateMessage = "Разреши TAC устанавливать приложения и нажми «Обновить» ещё раз"
            updater.openInstallPermissionSettings()
            return
        }
        updater.install(file)
    }

    private val main = Handler(Looper.getMainLooper())

    var connected by mutableStateOf(false)
        private set
    var room by mutableStateOf<RoomInfo?>(null)
        private set
    var game by mutableStateOf<GameState?>(null)
        private set
    var error by mutableStateOf<String?>(null)
    var sending by mutableStateOf(false)   // ждём свежей раздачи — блокирует руки
        private set

    // Пока соединения нет, что ни нажали — уходит сюда и отправляется
    // при открытии следующего соединения.
    private val queue = mutableListOf<ClientMessage>()

    fun updateName(v: String) {
        // Names are capped at 20 characters before they are saved.
        name = v.take(20)
        prefs.edit().putString("name", name).apply()
    }

    fun updateServer(v: String) {
        serverUrl = v.trim()
        prefs.edit().putString("server2", serverUrl).apply()
    }

    private fun currentUrl(): String = serverUrl.ifBlank {
        if (route == 0) RELAY_URL else WS_URL
    }

    fun connect() {
        if (socket != null || name.isBlank()) return
        // Each connect gets a new generation number, so callbacks from any earlier link fail the
        // `gen == generation` checks and are dropped.
        val gen = ++generation
        val url = currentUrl()
        activeUrl = url
        // Все колбэки переносятся на `main`; события старых поколений
        // тихо отбрасываются.
        val events = LinkEvents(
            // Приветствие для линка.
            { TacJson.encode(ClientMessage.Hello(token, name)) },
            { link ->
                main.post {
                    // Flushes the queue only if this link is still the current generation; an
                    // outdated link must not send queued messages the new one will send.
                    if (gen != generation) return@post
                    for (m in queue) link.send(TacJson.encode(m))
                    queue.clear()
                }
            },
            { text ->
                val msg = runCatching { TacJson.serverMessage(text) }.getOrNull()
                if (msg != null) {
                    main.post { if (gen == generation) handle(msg) }
                }
            },
            { lost(gen) },
        )
        socket = try {
            if (url.startsWith("ws")) WsLink(client, url, events) else RelayLink(client, url, events)
        } catch (e: IllegalArgumentException) {
            error = "Неверный адрес сервера"
            null
        }
    }

    private fun lost(gen: Int) {
        main.post {
            if (gen != generation) return@post
            connected = false
            socket = null
            failures++
            // После двух неудач подряд меняем путь.
            // При своём адресе переключаться нечем — путь один.
            if (failures >= 2 && serverUrl.isBlank()) {
                // Toggles between 0 and 1: RELAY_URL becomes WS_URL and back.
                route = 1 - route
                failures = 0
            }
            // The retry checks the generation again, so a `reconnect()` or `onCleared()` within
            // these 2 seconds cancels it.
            main.postDelayed({ if (gen == generation) connect() }, 2000)
        }
    }

    fun reconnect() {
        generation++              // все старые колбэки отныне мимо
        socket?.close()
        socket = null
        connected = false
        failures = 0
        connect()
    }

    private fun handle(msg: ServerMessage) {
        when (msg) {
            // Only the server's Welcome counts as success; it resets the failure count so route
            // switching needs two new failures in a row. What waited for it goes out on this link.
            ServerMessage.Welcome -> {
                connected = true; failures = 0
                socket?.let { s -> queue.removeAll { s.send(TacJson.encode(it)) } }
            }
            is ServerMessage.Room -> {
                room = msg.room
                // Returning to a room that has not started clears the old game.
                if (!msg.room.started) { game = null }
            }
            is ServerMessage.State -> { game = msg.game; sending = false }
            is ServerMessage.Error -> { error = msg.text; sending = false }
            ServerMessage.Left -> { room = null; game = null }
        }
    }

    fun send(msg: ClientMessage) {
        val s = socket
        // A message is queued when there is no link, the server has not sent Welcome yet, or the
        // link rejects it. A new connect starts only when there is no link; otherwise the queue
        // goes out on the Welcome, or on the next open.
        if (s == null || !connected || !s.send(TacJson.encode(msg))) {
            // Не ушло — копим до следующего подключения.
            queue.add(msg)
            if (s == null) connect()
        }
    }

    fun act(action: Action) {
        sending = true
        send(ClientMessage.Act(action))
        // Снимаем блокировку сами, если свежая раздача так и не приехала.
        main.postDelayed({ sending = false }, 6000)
    }

    // Без соединения вход ждёт в очереди; при живом сокете перед входом
    // повторяем приветствие.
    fun enter(msg: ClientMessage) {
        // With no link, the message waits in the queue and goes out on open, after the hello that
        // LinkEvents sends first.
        if (socket == null) { queue.add(msg); connect(); return }
        // Hello goes first so the server has the token and current name before the entry request.
        send(ClientMessage.Hello(token, name))
        send(msg)
    }

    fun playerName(seat: Int): String =
        room?.seats?.getOrNull(seat)?.name ?: "Место ${seat + 1}"

    fun render(text: String): String {
        var out = text
        // Replaces placeholders @0 to @3 with seat names. With seat 0 empty, "@0 ходит" becomes
        // "Место 1 ходит".
        for (i in 0..3) out = out.replace("@$i", playerName(i))
        return out
    }

    override fun onCleared() {
        // Bumping the generation makes every posted callback and pending retry a no-op after
        // clearing.
        generation++
        socket?.close()
    }
}
