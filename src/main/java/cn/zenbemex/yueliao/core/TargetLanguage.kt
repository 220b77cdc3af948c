/*
 * Each language pairs a backend code with a picker label, and of returns null for unknown codes.
 */
package cn.zenbemex.yueliao.core

/**
 * 译文目标语言 —— 中与越/英互译。
 */
enum class TargetLanguage(val raw: String, val pairLabel: String) {
    VI("vi", "中越互译"),
    EN("en", "中英互译");

    companion object {
        fun of(raw: String?): TargetLanguage? = entries.firstOrNull { it.raw == raw }
    }
}
