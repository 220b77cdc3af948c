package cn.zenbemex.yueliao.ime

import android.inputmethodservice.InputMethodService
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/** The keyboard: hosts [KeyboardRoot] and writes into the current editor as its [KeyboardOutput]. */
class YueLiaoIme : InputMethodService(), LifecycleOwner, SavedStateRegistryOwner, ViewModelStoreOwner, KeyboardOutput {
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedStateController = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry get() = savedStateController.savedStateRegistry
    override val viewModelStore = ViewModelStore()

    private val scope = MainScope()
    private lateinit var state: KeyboardState

    override fun onCreate() {
        super.onCreate()
        savedStateController.performRestore(null)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        Speaker.context = this
        state = KeyboardState(this, scope = scope)
        state.output = this
    }

    override fun onCreateInputView(): View {
        window.window?.decorView?.let { decor ->
            decor.setViewTreeLifecycleOwner(this)
            decor.setViewTreeSavedStateRegistryOwner(this)
            decor.setViewTreeViewModelStoreOwner(this)
        }
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        return ComposeView(this).apply {
            setViewTreeLifecycleOwner(this@YueLiaoIme)
            setViewTreeSavedStateRegistryOwner(this@YueLiaoIme)
            setViewTreeViewModelStoreOwner(this@YueLiaoIme)
            setContent { KeyboardRoot(state) }
        }
    }

    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        state.editorChanged()
        state.reloadEngineIfNeeded()
    }

    override fun onUpdateSelection(
        oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int,
        candidatesStart: Int, candidatesEnd: Int,
    ) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        state.hostCursorMoved()
    }

    override fun onDestroy() {
        state.close()
        scope.cancel()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        viewModelStore.clear()
        super.onDestroy()
    }

    // ---- KeyboardOutput -------------------------------------------------------

    override fun insertText(text: String) {
        currentInputConnection?.commitText(text, 1)
    }

    override fun deleteBackward() {
        val ic = currentInputConnection ?: return
        // A selection, or nothing readable before the cursor, is left to the editor's own DEL.
        if (!ic.getSelectedText(0).isNullOrEmpty() || ic.getTextBeforeCursor(1, 0).isNullOrEmpty()) {
            sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL)
        } else {
            ic.deleteSurroundingTextInCodePoints(1, 0)
        }
    }

    override fun deleteBefore(count: Int) {
        currentInputConnection?.deleteSurroundingText(count, 0)
    }

    override fun moveCursor(offset: Int) {
        val ic = currentInputConnection ?: return
        val at = ic.getTextBeforeCursor(MAX_TEXT, 0)?.length ?: return
        val after = ic.getTextAfterCursor(MAX_TEXT, 0)?.length ?: 0
        val to = (at + offset).coerceIn(0, at + after)
        ic.setSelection(to, to)
    }

    /** The editor's action, or enter where it has none. */
    override fun performReturn() = sendKeyChar('\n')

    override fun dismissKeyboard() = requestHideSelf(0)

    override val needsInputModeSwitchKey: Boolean get() = shouldOfferSwitchingToNextInputMethod()

    override fun advanceToNextInputMode() {
        switchToNextInputMethod(false)
    }

    override val returnType: ReturnType
        get() {
            val options = currentInputEditorInfo?.imeOptions ?: return ReturnType.DEFAULT
            if (options and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0) return ReturnType.DEFAULT
            return when (options and EditorInfo.IME_MASK_ACTION) {
                EditorInfo.IME_ACTION_SEND -> ReturnType.SEND
                EditorInfo.IME_ACTION_SEARCH -> ReturnType.SEARCH
                EditorInfo.IME_ACTION_GO -> ReturnType.GO
                EditorInfo.IME_ACTION_DONE -> ReturnType.DONE
                EditorInfo.IME_ACTION_NEXT -> ReturnType.NEXT
                else -> ReturnType.DEFAULT
            }
        }

    override val hasText: Boolean
        get() {
            val ic = currentInputConnection ?: return false
            return !ic.getTextBeforeCursor(1, 0).isNullOrEmpty() || !ic.getTextAfterCursor(1, 0).isNullOrEmpty()
        }

    override val textBeforeCursor: String?
        get() = currentInputConnection?.getTextBeforeCursor(MAX_TEXT, 0)?.toString()

    private companion object {
        const val MAX_TEXT = 10_000
    }
}
