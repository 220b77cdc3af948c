package cn.zenbemex.yueliao

import android.app.Activity
import android.os.Binder
import android.os.IBinder
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import cn.zenbemex.yueliao.ime.YueLiaoIme
import cn.zenbemex.yueliao.rime.RimeRuntime
import org.robolectric.Robolectric
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * What the system does when an editor gets focus: the keyboard service is created, handed the
 * host EditText's InputConnection, and shown.
 */
class KeyboardHost(configure: (EditText) -> Unit = {}) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val edit = EditText(activity).also(configure)
    val service = Robolectric.buildService(YueLiaoIme::class.java).create()
    val ime: YueLiaoIme = service.get()

    init {
        open += this
        activity.setContentView(edit)
        edit.requestFocus()
        Shadow.extract<ShadowViewRootImpl>(edit.rootView.parent).callWindowFocusChanged(true)
        ComposeUi.idle()
        // InputMethod.attachToken() fails under Robolectric on SDK 35; the window gets its token directly.
        ReflectionHelpers.callInstanceMethod<Any>(ime.window, "setToken", ClassParameter.from(IBinder::class.java, Binder()))
        val info = EditorInfo()
        val ic = edit.onCreateInputConnection(info)!!
        (ime.onCreateInputMethodInterface() as InputMethod).startInput(ic, info)
        ime.showWindow(true)
        ComposeUi.idle()
    }

    /** Waits until the dictionary is deployed in this install and the keyboard has its engine. */
    fun ready(): KeyboardHost {
        ComposeUi.waitUntil { RimeRuntime.isReady(activity) && RimeRuntime.status == RimeRuntime.Status.DEPLOYED }
        ComposeUi.idleFor(5000) // the engine is created, and the toasts go
        return this
    }

    val root: View get() = ime.window.window!!.decorView

    val text: String get() = edit.text.toString()

    fun tap(label: String, index: Int = 0) = ComposeUi.click(root, label, index)

    fun type(vararg labels: String) = labels.forEach { tap(it) }

    fun has(text: String) = ComposeUi.has(root, text)

    companion object {
        private val open = mutableListOf<KeyboardHost>()

        /**
         * Ends every keyboard of the test, so that no animation is left waiting for a frame:
         * Compose's frame clock outlives the test, and the next test would get no frames.
         */
        fun closeAll() {
            open.forEach { it.service.destroy() }
            open.clear()
            ComposeUi.idleFor(1000)
        }
    }
}
