/*
 * Draws the keys of an on-screen Chinese/English keyboard: a nine-key pinyin layout, a full
 * QWERTY/symbol layout and a panel for choosing between the two. Every key reports through a
 * shared KeyboardState, and the views read that same state (layer, isChinese, isComposing,
 * returnLabel, pinyinChoices) for their labels, so a change to it redraws the keys. Each key runs
 * its own pointer-gesture loop: the down event marks it pressed, and what happens on release (tap,
 * voice, repeated delete or cursor swipe) depends on the key. KeyButton reads an optional swipe
 * callback from LocalCursorSwipe, and that callback moves the cursor instead of typing.
 */
package cn.zenbemex.yueliao.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** 按键横向滑动时回调光标移动步数；为 null 时按键不处理滑动。 */
val LocalCursorSwipe = staticCompositionLocalOf<((Int) -> Unit)?> { null }

// ---- 按键组件 ----

@Composable
fun KeyButton(
    modifier: Modifier = Modifier,
    label: String? = null,
    vector: ImageVector? = null,
    style: KeyStyle = KeyStyle.NORMAL,
    textSize: Float? = null,
    action: () -> Unit,
) {
    val palette = palette()
    val cursorSwipe = LocalCursorSwipe.current
    val density = LocalDensity.current
    // Set by the gesture loop and read while drawing, so the key shows its pressed colour from
    // down until the gesture ends.
    var isPressed by remember { mutableStateOf(false) }
    // The gesture below outlives recompositions: it calls the latest action, not the first one.
    val currentAction by rememberUpdatedState(action)
    // Pressed wins over every style, so a PRIMARY key also turns to keyPressed while held.
    val background = when {
        isPressed -> palette.keyPressed
        style == KeyStyle.FUNCTION -> palette.functionKey
        style == KeyStyle.PRIMARY -> palette.brand
        else -> palette.key
    }
    // 松开时触发 action；有 cursorSwipe 时，横向滑过阈值后按步长回调光标移动，移过光标就不再触发 action
    Box(
        modifier = modifier
            .fillMaxHeight()
            .pointerInput(cursorSwipe) {
                // Pixel sizes are worked out when the gesture block starts, from the density read
                // at composition.
                val thresholdPx = with(density) { KeyboardMetrics.SWIPE_START.dp.toPx() }
                val stepPx = with(density) { KeyboardMetrics.SWIPE_STEP.dp.toPx() }
                awaitEachGesture {
                    val down = awaitFirstDown()
                    isPressed = true
                    var swiped = false
                    if (cursorSwipe != null) {
                        val startX = down.position.x
                        // Holds the step count already reported, so each event sends only the
                        // difference to cursorSwipe, not the running total.
                        var lastSteps = 0
                        while (true) {
                            val event = awaitPointerEvent()
                            // If the original pointer is missing from the event, the swipe loop
                            // ends and the key still fires unless the finger moved the cursor.
                            val change = event.changes.firstOrNull { it.id == down.id }
                                ?: break
                            if (!change.pressed) break
                            val dx = change.position.x - startX
                            // Dead zone of thresholdPx around the start point, then one step per
                            // stepPx. With a 20px threshold and a 10px step, dx = 45 gives 1 +
                            // 25/10 → 3 steps, dx = 19 gives 0, and dx = -25 gives -(1 + 0) = -1.
                            val steps = when {
                                dx >= thresholdPx -> 1 + ((dx - thresholdPx) / stepPx).toInt()
                                dx <= -thresholdPx -> -(1 + ((-dx - thresholdPx) / stepPx).toInt())
                                else -> 0
                            }
                            // Sliding back also sends a negative delta. Going from 3 steps to 2
                            // calls cursorSwipe(-1), so the cursor follows the finger both ways.
                            if (steps != lastSteps) {
                                cursorSwipe(steps - lastSteps)
                                lastSteps = steps
                                swiped = true
                            }
                            // Each move of the tracked pointer is consumed while the swipe loop
                            // runs.
                            change.consume()
                        }
                    } else {
                        // With no swipe callback, the key only waits for the finger to lift or the
                        // gesture to be cancelled.
                        waitForUpOrCancellation()
                    }
                    // This runs once per gesture, after release or cancellation, unless the finger
                    // moved the cursor.
                    if (!swiped) currentAction()
                    isPressed = false
                }
            }
            .padding(KeyboardMetrics.KEY_INSET.dp),
        contentAlignment = Alignment.Center,
    ) {
        // 下移 1dp 的阴影层，其上是按键色块
        Box(
            modifier = Modifier
                .fillMaxSize()
                .offset(y = 1.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(palette.keyShadow),
        )
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(8.dp))
                .background(background),
        )
        // A label takes precedence over a vector. Text is 22sp for a one-character label and 18sp
        // otherwise, unless textSize is given.
        if (label != null) {
            Text(
                text = label,
                fontSize = (textSize ?: if (label.length == 1) 22f else 18f).sp,
                color = if (style == KeyStyle.PRIMARY) Color.White else palette.text,
            )
        } else if (vector != null) {
            Icon(
                imageVector = vector,
                contentDescription = null,
                tint = palette.text,
                modifier = Modifier.width(22.dp),
            )
        }
    }
}

/** 按住说话的空格键。 */
@Composable
fun SpaceKey(state: KeyboardState, modifier: Modifier = Modifier) {
    val p = palette()
    val scope = rememberCoroutineScope()
    // Local press flag. The key also stays highlighted while state.listening is true, even after
    // this flag clears.
    var isPressed by remember { mutableStateOf(false) }
    Box(
        modifier = modifier
            .fillMaxHeight()
            .pointerInput(Unit) {
                awaitEachGesture {
                    awaitFirstDown()
                    isPressed = true
                    // Splits a tap from a hold using the system long-press timeout. The block
                    // returns true on release and also on cancellation, so a press cancelled
                    // before the timeout still counts as a tap.
                    val released = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                        waitForUpOrCancellation()
                        true
                    } ?: false
                    if (released) {
                        // A short press types a space through the state and never starts voice
                        // input.
                        state.tapSpace()
                    } else {
                        // Listening is launched on the composition scope so this gesture loop can
                        // go on waiting for release. stopVoice runs as soon as the finger
                        // lifts.
                        scope.launch { state.startVoice() }
                        // This gesture keeps waiting here after the launch. Lifting or cancelling
                        // leads straight to stopVoice, so every hold is paired with one stop call.
                        waitForUpOrCancellation()
                        state.stopVoice()
                    }
                    isPressed = false
                }
            }
            .padding(KeyboardMetrics.KEY_INSET.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .offset(y = 1.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(p.keyShadow),
        )
        // The key stays dark while listening, so voice mode is visible even after isPressed
        // resets.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(8.dp))
                .background(if (isPressed || state.listening) p.keyPressed else p.key),
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Icon(
                imageVector = Icons.Outlined.Mic,
                contentDescription = "按住说话",
                tint = p.secondaryText,
                modifier = Modifier.width(16.dp),
            )
            // The label follows state: the listening hint first, then the Chinese or English word
            // for space.
            Text(
                text = if (state.listening) "松开结束" else if (state.isChinese) "空格" else "space",
                fontSize = 18.sp,
                color = p.text,
                modifier = Modifier.padding(start = 4.dp),
            )
        }
    }
}

/** 删除键，按住连删。 */
@Composable
fun BackspaceKey(state: KeyboardState, modifier: Modifier = Modifier) {
    val p = palette()
    val scope = rememberCoroutineScope()
    // Held as state so the key's colour can follow it. It is non-null from finger down until the
    // gesture ends.
    var repeatJob by remember { mutableStateOf<Job?>(null) }
    Box(
        modifier = modifier
            .fillMaxHeight()
            .pointerInput(Unit) {
                awaitEachGesture {
                    awaitFirstDown()
                    // One deletion happens at once on touch, before any repeat starts.
                    state.tapBackspace()
                    // The repeat runs on the composition scope. After 600ms it deletes every
                    // 100ms, so a one-second hold deletes about six times: once on touch, then at
                    // 600, 700, 800, 900 and 1000ms.
                    repeatJob = scope.launch {
                        delay(600)
                        while (isActive) {
                            state.tapBackspace()
                            delay(100)
                        }
                    }
                    // 抬起或取消都要停止连删
                    waitForUpOrCancellation()
                    repeatJob?.cancel()
                    repeatJob = null
                }
            }
            .padding(KeyboardMetrics.KEY_INSET.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .offset(y = 1.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(p.keyShadow),
        )
        // The pressed colour follows repeatJob rather than a separate flag, so it covers the whole
        // hold.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(8.dp))
                .background(if (repeatJob == null) p.functionKey else p.keyPressed),
        )
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.Backspace,
            contentDescription = "删除",
            tint = p.text,
            modifier = Modifier.width(22.dp),
        )
    }
}

// ---- 九宫格键盘 ----

@Composable
fun NineKeyView(state: KeyboardState) {
    // Punctuation shown in the left side list whenever there are no pinyin choices.
    val punctuation = listOf("，", "。", "？", "！", "、", "～", "…")
    // Digit-to-letter pairs. Each key sends its digit to tapDigit, and the letters serve only as
    // the label. The first row has two pairs because its first slot holds a function key.
    val letterKeys = listOf(
        listOf('2' to "ABC", '3' to "DEF"),
        listOf('4' to "GHI", '5' to "JKL", '6' to "MNO"),
        listOf('7' to "PQRS", '8' to "TUV", '9' to "WXYZ"),
    )
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = KeyboardMetrics.KEYS_SIDE_INSET.dp)
            .padding(bottom = KeyboardMetrics.KEYS_BOTTOM_INSET.dp),
    ) {
        // The two side columns take a fixed share of the width, and the middle three keys split
        // the rest. If the ratio were 0.2 on a 360dp width, sideW = 72dp and centerW = (360 − 144)
        // / 3 = 72dp.
        val sideW = maxWidth * KeyboardMetrics.NINE_KEY_SIDE_RATIO
        val centerW = (maxWidth - sideW * 2) / 3
        val h = KeyboardMetrics.KEY_ROW_HEIGHT.dp
        Row {
            // 左列：侧栏候选 + [符号]
            Column(modifier = Modifier.width(sideW)) {
                // Three rows high plus the symbol key below makes four rows, matching the middle
                // block and the right column (1 + 1 + 2 rows).
                SideList(
                    state = state,
                    fallback = punctuation,
                    modifier = Modifier.height(h * 3),
                )
                KeyButton(
                    modifier = Modifier.fillMaxWidth().height(h),
                    label = "符号", style = KeyStyle.FUNCTION,
                ) { state.layer = KeyboardState.Layer.NUMBERS }
            }
            // 中 9 键
            Column(modifier = Modifier.width(centerW * 3)) {
                Row(modifier = Modifier.height(h)) {
                    // While composing, this key inserts a syllable delimiter; otherwise it opens
                    // the NUMBERS layer.
                    KeyButton(
                        modifier = Modifier.width(centerW),
                        label = if (state.isComposing) "'词" else "@#",
                        style = KeyStyle.FUNCTION,
                    ) {
                        if (state.isComposing) state.tapDelimiter()
                        else state.layer = KeyboardState.Layer.NUMBERS
                    }
                    for ((d, l) in letterKeys[0]) {
                        KeyButton(
                            modifier = Modifier.width(centerW),
                            label = l,
                        ) { state.tapDigit(d) }
                    }
                }
                for (r in 1..2) {
                    Row(modifier = Modifier.height(h)) {
                        for ((d, l) in letterKeys[r]) {
                            KeyButton(
                                modifier = Modifier.width(centerW),
                                label = l,
                            ) { state.tapDigit(d) }
                        }
                    }
                }
                Row(modifier = Modifier.height(h)) {
                    // The globe key appears only when the output reports that a switch key is
                    // needed, and it is slightly narrower than the 123 key it replaces. The space
                    // key's weight absorbs whatever width is left over.
                    if (state.output?.needsInputModeSwitchKey == true) {
                        KeyButton(
                            modifier = Modifier.width(centerW * 0.600f),
                            vector = Icons.Outlined.Language, style = KeyStyle.FUNCTION,
                        ) { state.output?.advanceToNextInputMode() }
                    } else {
                        KeyButton(
                            modifier = Modifier.width(centerW * 0.656f),
                            label = "123", style = KeyStyle.FUNCTION,
                        ) { state.layer = KeyboardState.Layer.NUMBERS }
                    }
                    // Fills whatever remains of centerW × 3 after the two side keys, e.g. 3 −
                    // 0.656 − 0.656 = 1.688 key widths.
                    SpaceKey(state = state, modifier = Modifier.weight(1f))
                    KeyButton(
                        modifier = Modifier.width(centerW * 0.656f),
                        label = "中/英", style = KeyStyle.FUNCTION, textSize = 16f,
                    ) { state.toggleLanguage() }
                }
            }
            // 右列：删除 + 重输/换行 + 回车
            Column(modifier = Modifier.width(sideW)) {
                BackspaceKey(state, Modifier.fillMaxWidth().height(h))
                // One slot with two roles: it retypes while state.smallKeyRetypes is set, and
                // otherwise inserts a newline straight through output. If output is null, the safe
                // call makes the tap do nothing.
                KeyButton(
                    modifier = Modifier.fillMaxWidth().height(h),
                    label = if (state.smallKeyRetypes) "重输" else "换行",
                    style = KeyStyle.FUNCTION,
                ) {
                    if (state.smallKeyRetypes) state.retype() else state.output?.insertText("\n")
                }
                // The return key is two rows tall. Its text and its colour both come from state.
                KeyButton(
                    modifier = Modifier.fillMaxWidth().height(h * 2),
                    label = state.returnLabel,
                    style = if (state.returnIsPrimary) KeyStyle.PRIMARY else KeyStyle.FUNCTION,
                ) { state.tapReturn() }
            }
        }
    }
}

/**
 * 九宫格左列侧栏：有拼音候选时展示候选（点击选音节），否则展示标点（点击上屏）。
 */
@Composable
private fun SideList(
    state: KeyboardState,
    fallback: List<String>,
    modifier: Modifier,
) {
    val p = palette()
    // Read once per composition. Both the list and each click handler below decide against this
    // same snapshot.
    val pinyinChoices = state.pinyinChoices
    // 输入变化时重建侧栏，滚动位置回到顶部
    key(state.engineInput) {
        // Created inside the key block, so a new engineInput value gives a fresh scroll state at
        // the top.
        val scrollState = rememberScrollState()
        Column(
            modifier = modifier
                .fillMaxWidth()
                .padding(KeyboardMetrics.KEY_INSET.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(p.functionKey)
                .verticalScroll(scrollState),
        ) {
            // Shows syllable choices when there are any, otherwise the fixed punctuation list.
            for (choice in pinyinChoices.ifEmpty { fallback }) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 40.dp)
                        .clickable {
                            // The same item slot either types a punctuation mark or picks a
                            // syllable, depending on whether pinyin choices exist.
                            if (pinyinChoices.isEmpty()) state.tapSymbol(choice) else state.chooseSyllable(choice)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = choice,
                        fontSize = 17.sp,
                        color = p.text,
                    )
                }
            }
        }
    }
}

// ---- 全键盘 ----

@Composable
fun KeysView(state: KeyboardState) {
    // Three letter rows of 10, 9 and 7 keys. Each letter goes to tapLetter, and only its label
    // changes with shift.
    val rows = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
    val digitKeys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")
    val symbolKeys = listOf("-", "/", "：", "；", "（", "）", "¥", "@", "“", "”")
    // Punctuation for the third row of the symbol layer.
    val punctuationKeys = listOf("。", "，", "、", "？", "！", ".")

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = KeyboardMetrics.KEYS_SIDE_INSET.dp)
            .padding(bottom = KeyboardMetrics.KEYS_BOTTOM_INSET.dp),
    ) {
        // One tenth of the width is a standard key, so the ten-key rows fill the width exactly.
        // Other keys are multiples of it.
        val w = maxWidth / 10
        val h = KeyboardMetrics.KEY_ROW_HEIGHT.dp

        Column {
            if (state.layer == KeyboardState.Layer.LETTERS) {
                KeyRow(h) {
                    for (letter in rows[0]) {
                        KeyButton(
                            modifier = Modifier.width(w),
                            label = letterLabel(state, letter),
                        ) { state.tapLetter(letter) }
                    }
                }
                KeyRow(h) {
                    for (letter in rows[1]) {
                        KeyButton(
                            modifier = Modifier.width(w),
                            label = letterLabel(state, letter),
                        ) { state.tapLetter(letter) }
                    }
                }
                KeyRow(h) {
                    // In Chinese mode the left key of the third row inserts a delimiter; in
                    // English mode it toggles shift. The two modes never show both keys.
                    if (state.isChinese) {
                        KeyButton(
                            modifier = Modifier.width(w * 1.4f),
                            label = "分词",
                            style = KeyStyle.FUNCTION,
                        ) { state.tapDelimiter() }
                    } else {
                        KeyButton(
                            modifier = Modifier.width(w * 1.4f),
                            label = if (state.isShifted) "⇧" else "⇪",
                            style = KeyStyle.FUNCTION,
                        ) { state.isShifted = !state.isShifted }
                    }
                    // The two spacers share what the 1.4w + 7w + 1.4w keys leave over, 0.2w in
                    // total, keeping the seven letters centred.
                    Spacer(Modifier.weight(1f))
                    for (letter in rows[2]) {
                        KeyButton(
                            modifier = Modifier.width(w),
                            label = letterLabel(state, letter),
                        ) { state.tapLetter(letter) }
                    }
                    Spacer(Modifier.weight(1f))
                    BackspaceKey(state, Modifier.width(w * 1.4f))
                }
            } else {
                KeyRow(h) {
                    for (s in digitKeys) KeyButton(modifier = Modifier.width(w), label = s) { state.tapSymbol(s) }
                }
                KeyRow(h) {
                    for (s in symbolKeys) KeyButton(modifier = Modifier.width(w), label = s) { state.tapSymbol(s) }
                }
                // Six keys at 1.2w plus 1.4w for backspace leave 1.4w for the two spacers, 0.7w
                // each.
                KeyRow(h) {
                    Spacer(Modifier.weight(1f))
                    for (s in punctuationKeys) KeyButton(modifier = Modifier.width(w * 1.2f), label = s) {
                        state.tapSymbol(s)
                    }
                    Spacer(Modifier.weight(1f))
                    BackspaceKey(state, Modifier.width(w * 1.4f))
                }
            }
            // The bottom row is shared by both layers. The first key flips between LETTERS and
            // NUMBERS, and its label names the layer it leads to.
            KeyRow(h) {
                KeyButton(
                    modifier = Modifier.width(w * 1.4f),
                    label = if (state.layer == KeyboardState.Layer.LETTERS) "123" else "拼音",
                    style = KeyStyle.FUNCTION,
                ) {
                    state.layer =
                        if (state.layer == KeyboardState.Layer.LETTERS) {
                            KeyboardState.Layer.NUMBERS
                        } else {
                            KeyboardState.Layer.LETTERS
                        }
                }
                // Optional globe key. When present it takes one w away from the space key.
                if (state.output?.needsInputModeSwitchKey == true) {
                    KeyButton(modifier = Modifier.width(w), vector = Icons.Outlined.Language, style = KeyStyle.FUNCTION) {
                        state.output?.advanceToNextInputMode()
                    }
                }
                // The comma key types the full-width comma in Chinese and the ASCII comma in
                // English. The same value is both label and text.
                val comma = if (state.isChinese) "，" else ","
                KeyButton(
                    modifier = Modifier.width(w),
                    label = comma,
                    style = KeyStyle.FUNCTION,
                ) { state.tapSymbol(comma) }
                // Gets the width left after the fixed keys: 1.4 + 1 + 1.2 + 1.8 = 5.4w, plus 1w
                // with the globe key, so space is 4.6w or 3.6w.
                SpaceKey(state = state, modifier = Modifier.weight(1f))
                KeyButton(
                    modifier = Modifier.width(w * 1.2f),
                    label = if (state.isChinese) "中/英" else "英/中",
                    style = KeyStyle.FUNCTION,
                ) { state.toggleLanguage() }
                KeyButton(
                    modifier = Modifier.width(w * 1.8f),
                    label = state.returnLabel,
                    style = if (state.returnIsPrimary) KeyStyle.PRIMARY else KeyStyle.FUNCTION,
                ) { state.tapReturn() }
            }
        }
    }
}

/**
 * Capitals are shown only in English mode with shift on. In Chinese mode, letters always show
 * lowercase.
 */
private fun letterLabel(state: KeyboardState, letter: Char): String =
    if (!state.isChinese && state.isShifted) letter.uppercase() else letter.toString()

/**
 * A full-width row of fixed height with content packed from the start. Rows whose keys don't add
 * up to the full width leave the gap on the right unless they use spacers.
 */
@Composable
private fun KeyRow(
    height: Dp,
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(height),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        content()
    }
}

// ---- 键盘布局选择面板 ----

@Composable
fun LayoutPanel(state: KeyboardState) {
    // Two equal cards, one per layout. Tapping a card passes its flag to state.useNineKey.
    val p = palette()
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp)
            .padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each triple holds a title, an icon and the nineKey value that card stands for.
        for ((title, icon, nineKey) in listOf(
            Triple("九宫格拼音", Icons.Filled.GridOn, true),
            Triple("全键盘拼音", Icons.Outlined.Keyboard, false),
        )) {
            // The card whose flag matches state.nineKey is highlighted in the brand colour with a
            // semibold title.
            val selected = state.nineKey == nineKey
            Column(
                modifier = Modifier
                    .weight(1f)
                    .height(92.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(p.card)
                    .clickable { state.useNineKey(nineKey) },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                val color = if (selected) p.brand else p.text.copy(alpha = 0.85f)
                Icon(imageVector = icon, contentDescription = null, tint = color)
                Text(
                    text = title,
                    fontSize = 14.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    color = color,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
    }
}
