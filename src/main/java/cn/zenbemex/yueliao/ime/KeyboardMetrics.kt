package cn.zenbemex.yueliao.ime

/**
 * Shared IME layout metrics, in dp unless noted otherwise.
 */
object KeyboardMetrics {
    // Key dimensions
    const val TOOLBAR_HEIGHT = 56f // dp
    const val KEY_ROW_HEIGHT = 56f // dp
    /**
     * keysHeight multiplies this by KEY_ROW_HEIGHT: 4 × 56 + 1 inset = 225 dp.
     */
    const val KEY_ROWS = 4
    const val TOOLBAR_TOP_INSET = 6f
    const val KEYS_SIDE_INSET = 2f
    const val KEYS_BOTTOM_INSET = 1f
    const val OPTION_CHIP_HEIGHT = 28f
    const val PANEL_HEADER_HEIGHT = 36f
    /**
     * panelHeight adds this plus 4 dp to the content, so 100 becomes 152 dp.
     */
    const val PANEL_LINE_HEIGHT = 48f
    const val PANEL_EXPANDED_HEIGHT = 84f
    const val TOOL_CIRCLE = 34f

    // Side ratio used by the nine-key layout
    const val NINE_KEY_SIDE_RATIO = 0.1824f

    // Total keyboard height
    val keysHeight: Float
        get() = (KEY_ROWS * KEY_ROW_HEIGHT) + KEYS_BOTTOM_INSET

    // Panel based heights
    fun panelHeight(content: Float): Float = content + PANEL_LINE_HEIGHT + 4f
    const val PANEL_OPTIONS_HEIGHT = 204f
    const val SWIPE_START = 18f // dp
    const val SWIPE_STEP = 12f // dp
    const val KEY_INSET = 3f // dp
}
