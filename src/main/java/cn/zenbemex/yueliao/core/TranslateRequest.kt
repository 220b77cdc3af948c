/*
 * Holds one translation request and turns it into the backend's JSON body. make drops fields by
 * direction before construction. toJson then writes only the optional fields that are non-null, so
 * the body carries exactly what make kept. The primary constructor skips that filtering.
 */
package cn.zenbemex.yueliao.core

import org.json.JSONObject

/**
 * 发往后端的请求体。纯数据 + 序列化,便于单测。
 *
 * 经 [make] 构造时,tone 和 context 只在从中文译出时带上;代词和地域只在越语译向时带上。
 */
data class TranslateRequest(
    val text: String,
    val direction: Direction,
    val tone: Tone?,
    /** 对方的称谓代词。 */
    val pronoun: Pronoun?,
    /** 我方的称谓代词。 */
    val selfPronoun: Pronoun?,
    val region: Region?,
    /** 已输入的上下文片段(最多 500 字),供后端消歧。 */
    val context: String?,
) {
    /**
     * 序列化成请求体 JSON。可选字段没有时**不出现**。
     */
    fun toJson(): String {
        val o = JSONObject()
        o.put("text", text)
        o.put("direction", direction.raw)
        // Optional keys use snake_case, such as self_pronoun, and a null field leaves its key
        // absent rather than writing JSON null.
        tone?.let { o.put("tone", it.raw) }
        pronoun?.let { o.put("pronoun", it.raw) }
        selfPronoun?.let { o.put("self_pronoun", it.raw) }
        region?.let { o.put("region", it.raw) }
        context?.let { o.put("context", it) }
        return o.toString()
    }

    /**
     * For example, a direction from Chinese into Vietnamese keeps tone, both pronouns, region and
     * the first 500 characters of context. A direction from Chinese that is not Vietnamese keeps
     * tone and context but drops pronouns and region.
     */
    companion object {
        /**
         * 构造一个请求,把不该出现的字段按译向归零。
         */
        fun make(
            text: String,
            direction: Direction,
            tone: Tone? = null,
            address: Address? = null,
            region: Region? = null,
            context: String? = null,
        ): TranslateRequest = TranslateRequest(
            text = text,
            direction = direction,
            // tone 只在从中文译出时发送
            tone = if (direction.fromChinese) tone else null,
            // 代词对只在越语译向且有地址时发送
            pronoun = if (direction.isVietnamese && address != null) address.other else null,
            selfPronoun = if (direction.isVietnamese && address != null) address.me else null,
            // 地域只对越语译向发送
            region = if (direction.isVietnamese) region else null,
            // 上下文只在从中文译出时发送,上限 500 字
            context = if (direction.fromChinese && context != null) context.take(500) else null,
        )
    }
}
