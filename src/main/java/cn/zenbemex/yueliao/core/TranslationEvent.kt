/*
 * Models translation stream events: incremental text deltas, or a Done event carrying the complete
 * result.
 */
package cn.zenbemex.yueliao.core

sealed interface TranslationEvent {
    data class Delta(val text: String) : TranslationEvent

    data class Done(val result: TranslationResult) : TranslationEvent
}
