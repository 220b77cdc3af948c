package cn.zenbemex.yueliao

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** A small stand-in for Compose's ui-test: reads the semantics tree and sends real touches. */
object ComposeUi {
    /**
     * Runs the main looper for a few frames. Tests pause the choreographer ([pauseFrames]), so a
     * spinning progress indicator cannot keep the looper busy forever.
     */
    fun idle() = idleFor(50)

    /** Frames come only as the looper's clock moves on; call before an activity or service is built. */
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Idles the main looper until [done], for work that a background thread finishes. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            idle()
        }
    }

    private fun roots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun labels(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** Every text and content description on screen. */
    fun texts(view: View): List<String> = roots(view).flatMap { r ->
        r.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).flatMap(::labels)
    }

    fun has(view: View, text: String): Boolean {
        idle()
        return texts(view).any { text in it }
    }

    private fun find(view: View, text: String, index: Int = 0): Pair<ViewRootForTest, SemanticsNode> =
        roots(view).flatMap { r ->
            r.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
                .filter { n -> labels(n).any { it == text } }.map { r to it }
        }.getOrNull(index) ?: error("no node \"$text\" among ${texts(view)}")

    private fun touch(root: ViewRootForTest, action: Int, x: Float, y: Float, downTime: Long) {
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
        root.view.dispatchTouchEvent(event)
        idle()
    }

    /** Taps the node labelled [text]; [holdMillis] keeps the finger down that long first. */
    fun click(view: View, text: String, index: Int = 0, holdMillis: Long = 50, beforeRelease: () -> Unit = {}) {
        // A window that is not drawn lays out on touch: lay it out now, so that the bounds are current.
        roots(view).forEach { it.measureAndLayoutForTest() }
        val (root, node) = find(view, text, index)
        val c = node.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        touch(root, MotionEvent.ACTION_DOWN, c.x, c.y, t)
        if (holdMillis > 100) {
            // A long press is timed on the wall clock: wait for real while the looper runs.
            val end = System.currentTimeMillis() + holdMillis
            while (System.currentTimeMillis() < end) {
                Thread.sleep(10)
                idleFor(10)
            }
        } else {
            idleFor(holdMillis)
        }
        beforeRelease()
        touch(root, MotionEvent.ACTION_UP, c.x, c.y, t)
    }

    /** Types [text] into the text field on screen, as the field's own SetText action does it. */
    fun typeInto(view: View, text: String) {
        roots(view).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
            .first { SemanticsProperties.EditableText in it.config }
            .config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        idle()
    }

    /** Taps the first switch on screen. */
    fun clickSwitch(view: View) {
        val (root, node) = roots(view).flatMap { r ->
            r.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
                .filter { SemanticsProperties.ToggleableState in it.config }.map { r to it }
        }.first()
        val c = node.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        touch(root, MotionEvent.ACTION_DOWN, c.x, c.y, t)
        touch(root, MotionEvent.ACTION_UP, c.x, c.y, t)
    }

    /** Presses the node labelled [text] and drags the finger [dx] pixels sideways before lifting it. */
    fun swipe(view: View, text: String, dx: Float) {
        val (root, node) = find(view, text)
        val c = node.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        touch(root, MotionEvent.ACTION_DOWN, c.x, c.y, t)
        for (step in 1..4) touch(root, MotionEvent.ACTION_MOVE, c.x + dx * step / 4, c.y, t)
        touch(root, MotionEvent.ACTION_UP, c.x + dx, c.y, t)
    }
}
