package cn.zenbemex.yueliao.ime

/**
 * Text channel through which the keyboard reaches the host input field.
 */
interface KeyboardOutput {
    fun insertText(text: String)
    fun deleteBackward()
    fun deleteBefore(count: Int)
    fun moveCursor(offset: Int)
    fun performReturn()
    fun dismissKeyboard()
    /**
     * Pairs with advanceToNextInputMode; the interface only reports the need and draws nothing.
     */
    val needsInputModeSwitchKey: Boolean
    fun advanceToNextInputMode()

    val returnType: ReturnType
    val hasText: Boolean
    val textBeforeCursor: String?
}
