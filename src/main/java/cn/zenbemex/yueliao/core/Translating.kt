/*
 * Backend abstraction that turns one request into a flow of translation events.
 */
package cn.zenbemex.yueliao.core

import kotlinx.coroutines.flow.Flow

/**
 * 翻译后端:串流译句,逐事件吐出。
 */
interface Translating {
    fun translate(request: TranslateRequest): Flow<TranslationEvent>
}
