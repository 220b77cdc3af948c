/*
 * Lists Vietnamese pronouns with their written forms; of matches that form exactly, so "ba" and
 * "bà" are different entries, and unknown text or null gives null.
 */
package cn.zenbemex.yueliao.core

/** 越南语人称代词。 */
enum class Pronoun(val raw: String) {
    ANH("anh"), CHI("chị"), EM("em"), BAN("bạn"), ONG("ông"), BA("bà"),
    CHU("chú"), CO("cô"), CHAU("cháu"), TOI("tôi"), MINH("mình"),
    FATHER_NORTH("bố"), MOTHER_NORTH("mẹ"), FATHER_SOUTH("ba"), MOTHER_SOUTH("má"),
    CON("con"), CAU("cậu"), BAC("bác"), EVERYONE("mọi người");

    companion object { fun of(raw: String?): Pronoun? = entries.firstOrNull { it.raw == raw } }
}
