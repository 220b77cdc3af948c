/*
 * Defines two genders, each with a raw key and a Chinese label.
 */
package cn.zenbemex.yueliao.core

enum class Gender(val raw: String, val label: String) {
    MALE("male", "男"),
    FEMALE("female", "女");

    companion object {
        /**
         * A null or unmatched key gives null, and the match is exact.
         */
        fun of(raw: String?): Gender? = entries.find { it.raw == raw }
    }
}
