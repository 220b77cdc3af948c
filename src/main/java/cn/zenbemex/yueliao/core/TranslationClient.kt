/*
 * Streams translations from an HTTP backend as a cold Flow of events that runs on the IO
 * dispatcher. Each call first gets a device token, either cached in settings or fetched by POSTing
 * an empty JSON object to /device. It then POSTs the request JSON to /translate with that token as
 * a bearer credential and feeds every response line to an SseParser, emitting each event the
 * parser yields. A 401 clears the cached token and retries exactly once; any other non-200 status
 * throws a TranslationError built from the error body.
 */
package cn.zenbemex.yueliao.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import org.json.JSONObject

/** 翻译后端的客户端。 */
class TranslationClient(private val settings: Settings) : Translating {

    /**
     * Nothing is sent until the flow is collected, and each collection makes a new request.
     */
    override fun translate(request: TranslateRequest): Flow<TranslationEvent> = flow {
        stream(request, retryOnAuthFailure = true) { emit(it) }
    }.flowOn(Dispatchers.IO)

    /**
     * 一次请求。401 且首次时清掉缓存 token、换新再试一次（旧 token 过期也能自愈）。
     */
    private suspend fun stream(
        request: TranslateRequest,
        retryOnAuthFailure: Boolean,
        emit: suspend (TranslationEvent) -> Unit,
    ) {
        val token = deviceToken()
        val url = URL(settings.backendURL.trimEnd('/') + "/translate")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("content-type", "application/json")
            setRequestProperty("authorization", "Bearer $token")
        }
        try {
            conn.outputStream.use { it.write(request.toJson().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // The nested call passes false, so there are at most two attempts; a second 401 falls
            // through and throws.
            if (code == 401 && retryOnAuthFailure) {
                settings.deviceToken = null
                // The outer connection is disconnected in finally only after the retried stream
                // has finished.
                stream(request, retryOnAuthFailure = false, emit)
                return
            }
            // errorStream can be null, which leaves error() with no body and only the status to go
            // on.
            if (code != 200) throw error(code, conn.errorStream?.use { it.readBytes() })
            val parser = SseParser()
            // Lines are read lazily; feed returns null for lines that do not complete an event.
            conn.inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                for (line in lines) parser.feed(line)?.let { emit(it) }
            }
        } finally {
            conn.disconnect()
        }
    }

    private fun deviceToken(): String {
        // A cached token skips the network call entirely.
        settings.deviceToken?.let { return it }
        val url = URL(settings.backendURL.trimEnd('/') + "/device")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("content-type", "application/json")
        }
        try {
            conn.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            if (code != 200) throw error(code, conn.errorStream?.use { it.readBytes() })
            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
            val token = JSONObject(body).optString("token")
            // optString gives an empty string when the key is missing, so a reply without a token
            // fails here.
            if (token.isEmpty()) throw IOException("没有拿到设备令牌")
            settings.deviceToken = token
            return token
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        fun error(status: Int, body: ByteArray?): TranslationError {
            // A body that is not valid JSON is caught by runCatching and yields a null message.
            val message = body?.let { runCatching { JSONObject(String(it, Charsets.UTF_8)).optString("message") }.getOrNull() }
            if (!message.isNullOrEmpty()) return TranslationError.Server(message)
            // With no message, 429 maps to RateLimited and a status such as 503 maps to Http(503).
            return if (status == 429) TranslationError.RateLimited else TranslationError.Http(status)
        }
    }
}
