/*
 * Pairs the pronoun for the other party with an optional pronoun for oneself.
 */
package cn.zenbemex.yueliao.core

data class Address(
    val other: Pronoun,
    val me: Pronoun?,
)
