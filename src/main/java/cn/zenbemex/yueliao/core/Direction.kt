/*
 * Defines the four translation directions and picks one from text content and target language. It
 * also converts ASCII punctuation to full-width after Chinese characters.
 */
package cn.zenbemex.yueliao.core

enum class Direction(
    val raw: String,
    val label: String,
) {
    ZH_TO_VI("zh-vi", "中→越"),
    VI_TO_ZH("vi-zh", "越→中"),
    ZH_TO_EN("zh-en", "中→英"),
    EN_TO_ZH("en-zh", "英→中");

    val fromChinese: Boolean get() = this == ZH_TO_VI || this == ZH_TO_EN
    val isVietnamese: Boolean get() = this == ZH_TO_VI || this == VI_TO_ZH

    companion object {
        fun from(chinese: Boolean, target: TargetLanguage): Direction = when (target) {
            TargetLanguage.VI -> if (chinese) ZH_TO_VI else VI_TO_ZH
            TargetLanguage.EN -> if (chinese) ZH_TO_EN else EN_TO_ZH
        }

        // 含汉字即视为中文源；没有任何字母的文本也按中文源处理。
        fun detect(text: String, target: TargetLanguage = TargetLanguage.VI): Direction {
            // Only the basic CJK block and Extension A count as Han.
            val hasHan = text.codePoints().anyMatch { it in 0x4E00..0x9FFF || it in 0x3400..0x4DBF }
            if (hasHan) return from(true, target)
            // For example, "123!" has no letters, so it gives ZH_TO_VI, while "xin chào" gives
            // VI_TO_ZH.
            val latin = !text.codePoints().anyMatch { Character.isLetter(it) }
            return from(latin, target)
        }

        /**
         * Converts a mark only when the char before it in the input is a basic-block ideograph.
         * The first char is never converted, and "好??" becomes "好？?".
         */
        fun fullWidthPunctuation(text: String): String {
            val map = mapOf('?' to '？', '!' to '！', ',' to '，', ':' to '：', ';' to '；')
            return buildString {
                var previous: Char? = null
                for (char in text) {
                    append(
                        if (map.containsKey(char) && previous?.code in 0x4E00..0x9FFF) {
                            map.getValue(char)
                        } else char
                    )
                    previous = char
                }
            }
        }
    }
}
