/*
 * Deletes once on press, then keeps deleting from a coroutine stored in repeatJob until every
 * pointer lifts.
 */
package cn.zenbemex.yueliao.ime

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Backspace key: tap deletes once, long-press auto-repeats until release. */
internal suspend fun AwaitPointerEventScope.backspaceKeyGesture(
    state: KeyboardState,
    coroutineScope: CoroutineScope,
    repeatJob: MutableState<Job?>
) {
    awaitFirstDown()
    // Read once at press time, so the repeat mode stays fixed for the whole hold.
    val repeat = state.isComposing || (state.isTranslating && state.translateSource.isNotEmpty())
    state.tapBackspace()
    repeatJob.value = coroutineScope.launch {
        delay(450)
        while (true) {
            state.tapBackspace(repeat)
            delay(70)
        }
    }
    while (true) {
        val event = awaitPointerEvent()
        // The loop ends only when no pointer is still down, so a second finger keeps the repeat
        // going.
        if (event.changes.none { it.pressed }) break
    }
    repeatJob.value?.cancel()
    repeatJob.value = null
}
