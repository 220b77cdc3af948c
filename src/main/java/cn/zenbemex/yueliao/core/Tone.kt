/*
 * Each tone has a backend code and a display label, and of returns null unless the code matches
 * exactly.
 */
package cn.zenbemex.yueliao.core

/** 译文基调:friendly / formal / business。 */
enum class Tone(val raw: String, val label: String) {
    FRIENDLY("friendly", "亲切"),
    FORMAL("formal", "正式"),
    BUSINESS("business", "商务");

    companion object {
        fun of(raw: String?): Tone? = entries.firstOrNull { it.raw == raw }
    }
}
