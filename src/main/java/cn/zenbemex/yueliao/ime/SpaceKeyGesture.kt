package cn.zenbemex.yueliao.ime

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Space/voice key: hold past the threshold to dictate, release before it
 * to insert a plain space.
 */
internal suspend fun AwaitPointerEventScope.spaceKeyGesture(
    coroutineScope: CoroutineScope,
    state: KeyboardState,
    pressed: MutableState<Boolean>
) {
    awaitFirstDown()
    pressed.value = true
    var talking = false
    val voiceJob = coroutineScope.launch {
        delay(350)
        talking = true
        state.startVoice()
    }
    try {
        while (true) {
            val event = awaitPointerEvent()
            // Consuming every change stops other handlers from also acting on this press.
            event.changes.forEach { it.consume() }
            if (event.changes.none { it.pressed }) break
        }
    } catch (e: CancellationException) {
        // The gesture itself was cancelled (keyboard gone, handler restarted): end what the press
        // started.
        voiceJob.cancel()
        pressed.value = false
        if (talking) state.stopVoice()
        throw e
    }
    voiceJob.cancel()
    pressed.value = false
    // A release within 350 ms cancels the job before it sets talking, so only a space is inserted.
    if (talking) state.stopVoice() else state.tapSpace()
}
