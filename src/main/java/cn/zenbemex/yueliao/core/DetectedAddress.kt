/*
 * Holds raw reader and author terms and derives gender and region hints from them through
 * Pronoun.of.
 */
package cn.zenbemex.yueliao.core

data class DetectedAddress(
    val reader: String,
    val author: String,
) {
    /**
     * Only a recognised reader pronoun is checked, and unlisted or unrecognised ones give null.
     */
    val impliedGender: Gender?
        get() = when (Pronoun.of(reader)) {
            Pronoun.ANH, Pronoun.CHU, Pronoun.ONG, Pronoun.FATHER_NORTH, Pronoun.FATHER_SOUTH -> Gender.MALE
            Pronoun.CHI, Pronoun.CO, Pronoun.BA, Pronoun.MOTHER_NORTH, Pronoun.MOTHER_SOUTH -> Gender.FEMALE
            else -> null
        }

    // 优先按读者称呼判断地域，读者称呼无法识别时再看作者自称。
    val impliedRegion: Region?
        get() = when (Pronoun.of(reader) ?: Pronoun.of(author)) {
            // Author falls back only when the reader term is unrecognised, so a recognised
            // non-regional reader such as ANH gives null.
            Pronoun.FATHER_NORTH, Pronoun.MOTHER_NORTH -> Region.NORTH
            Pronoun.FATHER_SOUTH, Pronoun.MOTHER_SOUTH -> Region.SOUTH
            else -> null
        }
}
