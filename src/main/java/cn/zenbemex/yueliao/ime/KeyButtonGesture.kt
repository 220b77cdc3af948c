package cn.zenbemex.yueliao.ime

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs

/**
 * Standard keyboard button: fires [action] on release. If [cursorSwipe] is set and the
 * finger drifts horizontally beyond [swipeCancelPx], the drag wins: [cursorSwipe] receives
 * the change in steps (one step per [swipeStepPx]) and the tap action is skipped.
 */
internal suspend fun AwaitPointerEventScope.keyButtonGesture(
    cursorSwipe: ((Int) -> Unit)?,
    swipeCancelPx: Float,
    swipeStepPx: Float,
    action: () -> Unit,
    pressed: MutableState<Boolean>
) {
    val down = awaitFirstDown()
    pressed.value = true
    var reported: Int? = null
    var canceled = false
    while (true) {
        val event = awaitPointerEvent()
        // The gesture ends if the first pointer's change is gone; the action still fires unless a
        // swipe took over.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        val dx = change.position.x - down.position.x
        if (!canceled && cursorSwipe != null && abs(dx) > swipeCancelPx) {
            canceled = true
            reported = 0
            pressed.value = false
        }
        if (canceled) {
            // The step count starts at 1 on crossing the threshold, e.g. cancel 20, step 10, dx =
            // -45 gives -(2 + 1) = -3.
            val target = (if (dx < 0f) -1 else 1) * (((abs(dx) - swipeCancelPx) / swipeStepPx).toInt() + 1)
            val prev = reported ?: 0
            if (target != prev) {
                // Only the difference from the last report is sent, so the total moved always
                // equals the target.
                cursorSwipe?.invoke(target - prev)
                reported = target
            }
        }
        change.consume()
        if (!change.pressed) break
    }
    pressed.value = false
    if (!canceled) action()
}
