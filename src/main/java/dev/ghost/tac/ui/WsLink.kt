package dev.ghost.tac.ui

import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** Связь через WebSocket (OkHttp). Неверный адрес — IllegalArgumentException из конструктора. */
class WsLink(client: OkHttpClient, url: String, private val events: LinkEvents) : Link {
    private val closed = AtomicBoolean(false)
    private val socket: WebSocket = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Приветствие уходит первым, до очереди модели.
            webSocket.send(events.hello())
            events.onOpen(this@WsLink)
        }

        override fun onMessage(webSocket: WebSocket, text: String) = events.onText(text)

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            lost()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = lost()
    })

    // Потеря сообщается один раз и только для не закрытой нами связи.
    private fun lost() {
        if (closed.compareAndSet(false, true)) events.onLost()
    }

    override fun send(text: String): Boolean = !closed.get() && socket.send(text)

    override fun close() {
        closed.set(true)
        socket.close(1000, null)
    }
}
