/*
 * Holds a finished translation with an optional romanization hint, detected address and
 * alternatives, all absent by default.
 */
package cn.zenbemex.yueliao.core

data class TranslationResult(
    val translation: String,
    val romanizationHint: String? = null,
    val address: DetectedAddress? = null,
    val alternatives: List<String> = emptyList(),
)
