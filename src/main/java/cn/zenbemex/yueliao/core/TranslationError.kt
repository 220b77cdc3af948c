/*
 * Failures the client throws: a bare HTTP status, rate limiting, or a message text from the
 * server.
 */
package cn.zenbemex.yueliao.core

sealed class TranslationError(message: String) : Exception(message) {
    class Http(val code: Int) : TranslationError("http $code")
    object RateLimited : TranslationError("rate limited")
    class Server(val text: String) : TranslationError(text)
}
