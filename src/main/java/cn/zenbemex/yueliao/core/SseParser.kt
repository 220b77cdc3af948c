package cn.zenbemex.yueliao.core

import org.json.JSONObject

/**
 * 解析后端的 SSE 流为事件序列。纯逻辑不碰网络,便于单测。
 *
 * 后端发三种事件:
 *  - delta: {"text": "片段"}            译文到一点累加一点
 *  - done:  {"translation", "alternatives", "address", "romanization_hint"}   译文落定
 *  - error: {"error": "…"}              失败
 *
 * 调用方逐行喂进来([feed]);这里不做任何超时处理。
 */
class SseParser {
    /**
     * Starts as message, so data with no event: line before it is ignored.
     */
    private var event = "message" // 下一行 data 所属的事件名

    /**
     * 喂一行。data 行可能产出事件,其余返回 null。
     * error 事件和无法解析的 data 以 [Failure] 抛出。
     */
    fun feed(line: String): TranslationEvent? = when {
        // Drops the six-character "event:" prefix, and trim removes the optional space after the
        // colon.
        line.startsWith("event:") -> { event = line.substring(6).trim(); null }
        line.startsWith("data:") -> {
            val json = line.substring(5).trim()
            val ev = event
            event = "message" // 用后复位,避免漏掉一行 event: 串到下一事件
            val obj = try {
                JSONObject(json)
            } catch (e: Exception) {
                throw Failure("格式不对：$line")
            }
            // A delta without text, or a done without translation, throws JSONException from
            // getString rather than Failure.
            when (ev) {
                "delta" -> TranslationEvent.Delta(obj.getString("text"))
                "done" -> TranslationEvent.Done(parseResult(obj))
                "error" -> throw Failure(obj.optString("error"))
                else -> null // 其他(message 等)忽略
            }
        }
        else -> null // 空行、其他字段
    }

    /** 后端报错或数据格式不对时抛出。 */
    class Failure(message: String) : Exception(message)

    companion object {
        /** 把 done 事件的 data 抽成译文结果。 */
        fun parseResult(json: JSONObject): TranslationResult = TranslationResult(
            translation = json.getString("translation"),
            // 缺字段、null 或空串都视为没有注音
            romanizationHint = if (json.isNull("romanization_hint")) {
                null
            } else {
                // optString turns a non-string value into its text, and an empty result still
                // counts as no hint.
                json.optString("romanization_hint").ifEmpty { null }
            },
            address = json.optJSONObject("address")?.let {
                // An address object needs both reader and author, or getString throws.
                DetectedAddress(reader = it.getString("reader"), author = it.getString("author"))
            },
            alternatives = json.optJSONArray("alternatives")?.let { arr ->
                List(arr.length()) { arr.getString(it) }
            } ?: emptyList(),
        )
    }
}
