/*
 * Two regions, each with a stored key and a display label; of matches the key exactly, else null.
 */
package cn.zenbemex.yueliao.core

/** 南北方称谓差异。 */
enum class Region(val raw: String, val label: String) {
    NORTH("north", "北方"),
    SOUTH("south", "南方");

    companion object { fun of(raw: String?): Region? = entries.firstOrNull { it.raw == raw } }
}
