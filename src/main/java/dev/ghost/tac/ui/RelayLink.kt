package dev.ghost.tac.ui

import java.io.IOException
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import dev.ghost.tac.engine.TacJson

/**
 * Те же сообщения поверх обычных HTTP POST — для сетей, где WebSocket не проходит. Каждый POST
 * несёт `{"session": id, "texts": [...]}` — накопленное с прошлого раза; ответ `{"texts": [...]}` —
 * всё, что сервер приготовил этой сессии. Пока связь открыта, опрашиваем раз в секунду.
 */
class RelayLink(private val client: OkHttpClient, url: String, private val events: LinkEvents) : Link {
    private val url = url.toHttpUrl()
    private val session = UUID.randomUUID().toString()
    private val outbox = LinkedBlockingQueue<String>()
    @Volatile private var closed = false

    private val worker = thread(name = "relay", isDaemon = true) {
        try {
            var batch = listOf(events.hello())
            var open = false
            while (!closed) {
                val replies = post(batch)
                if (!open) { open = true; events.onOpen(this) }
                for (t in replies) if (!closed) events.onText(t)
                // Ждём до секунды, пока не появится что отправить.
                val next = mutableListOf<String>()
                outbox.poll(1, TimeUnit.SECONDS)?.let { next.add(it) }
                outbox.drainTo(next)
                batch = next
            }
        } catch (e: InterruptedException) {
            // закрыта нами
        } catch (e: Exception) {
            // сеть или ответ не тот — связь потеряна
            if (!closed) events.onLost()
        }
    }

    private fun post(texts: List<String>): List<String> {
        val body = buildJsonObject {
            put("session", session)
            put("texts", JsonArray(texts.map { JsonPrimitive(it) }))
        }.toString().toRequestBody("application/json".toMediaType())
        client.newCall(Request.Builder().url(url).post(body).build()).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            val o = TacJson.parser.parseToJsonElement(r.body!!.string()).jsonObject
            return o.getValue("texts").jsonArray.map { it.jsonPrimitive.content }
        }
    }

    override fun send(text: String): Boolean {
        if (closed) return false
        outbox.add(text)
        return true
    }

    override fun close() {
        closed = true
        worker.interrupt()
    }
}
