/*
 * Builds the input method's Compose UI from a single KeyboardState: an optional translation panel,
 * a fixed-height top strip, a fixed-height body, and a short toast overlay. The top strip picks
 * the voice bar, the candidate bar or the toolbar in that order of priority, and the body switches
 * on state.area. The composables here keep no state of their own apart from scroll offsets. They
 * read KeyboardState fields and pass taps back to its methods or assign state.area, so the UI
 * redraws from whatever the state then holds.
 */
package cn.zenbemex.yueliao.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.zenbemex.yueliao.R

/**
 * 键盘根布局：
 *
 * 1. 顶部翻译面板（panelHeight 为空时不显示）
 * 2. 顶部 56dp 区：工具条 ↔ 语音条 ↔ 候选栏 按状态切换
 * 3. 底部主体：按 [KeyboardState.Area] 切换 键盘 / 布局 / 常用语 / 更多
 * 4. navigationBarsPadding 适配手势条
 */
@Composable
fun KeyboardRoot(state: KeyboardState) {
    // The outer Box lets the toast draw on top of the column instead of taking layout space.
    // navigationBarsPadding adds bottom inset so the keys stay clear of the system navigation or
    // gesture bar.
    Box(
        Modifier
            .fillMaxWidth()
            .background(palette().keyboardBackground)
            .navigationBarsPadding(),
    ) {
        // Height is stacked: panelHeight (when non-null) plus TOOLBAR_HEIGHT plus keysHeight. The
        // last two boxes have fixed heights, so the keyboard only grows when the translation panel
        // is shown.
        Column(Modifier.fillMaxWidth()) {
            // ── 翻译面板 ─
            state.panelHeight?.let { TranslatePanel(state, state.translation, Modifier.height(it.dp)) }

            // ── 顶部 56dp：工具条 / 语音条 / 候选栏 ─
            Box(Modifier.height(KeyboardMetrics.TOOLBAR_HEIGHT.dp).fillMaxWidth()) {
                // Order matters. listening is tested first, so the voice bar replaces the
                // candidate bar even while composing. The toolbar appears only when neither flag
                // is set.
                when {
                    state.listening -> VoiceBar(state)
                    state.isComposing -> CandidateBar(state)
                    else -> Toolbar(state)
                }
            }

            // ── 底部主体 ─────────────────────
            Box(Modifier.height(KeyboardMetrics.keysHeight.dp).fillMaxWidth()) {
                // The body depends only on area. Switching area from the toolbar or the more grid
                // swaps this content while the top strip stays in place.
                when (state.area) {
                    // The cursor-swipe lambda is provided only around the key views. A swipe
                    // direction read from LocalCursorSwipe there is forwarded unchanged to
                    // state.moveCursor.
                    KeyboardState.Area.KEYS -> CompositionLocalProvider(
                        LocalCursorSwipe provides { dir -> state.moveCursor(dir) },
                    ) {
                        // Both the nine-key and full layouts sit inside the same provider, so
                        // cursor swiping behaves the same whichever one showsNineKey selects.
                        if (state.showsNineKey) NineKeyView(state) else KeysView(state)
                    }
                    KeyboardState.Area.LAYOUTS -> LayoutPanel(state)
                    KeyboardState.Area.PHRASES -> PhrasePanel(state)
                    KeyboardState.Area.MORE -> MorePanel(state)
                }
            }
        }

        // 短促提示
        state.toast?.let { msg ->
            Text(
                msg,
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.Black.copy(alpha = 0.75f))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = Color.White,
                fontSize = 13.sp,
            )
        }
    }
}

// ── 顶部工具条 ─────────────
@Composable
private fun Toolbar(state: KeyboardState) {
    val p = palette()
    Row(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp)
            .padding(top = KeyboardMetrics.TOOLBAR_TOP_INSET.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // In the keys area the strip carries the full tool set. In any other area it shrinks to a
        // back arrow plus a title.
        if (state.area == KeyboardState.Area.KEYS) {
            Image(
                painter = painterResource(R.drawable.brand_icon), contentDescription = "更多功能",
                modifier = Modifier
                    .size(KeyboardMetrics.TOOL_CIRCLE.dp).clip(CircleShape)
                    .clickable { state.toggleMore() },
                contentScale = ContentScale.Crop,
            )
            // This weighted spacer pushes the brand icon to the far left and the paste pill and
            // circle tools to the right.
            Spacer(Modifier.weight(1f))
            // 粘贴翻译
            Row(
                Modifier
                    .height(KeyboardMetrics.TOOL_CIRCLE.dp)
                    .clip(RoundedCornerShape(50))
                    .background(p.toolCircle)
                    .clickable { state.pasteAndTranslate() }
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.ContentPaste, null, Modifier.size(16.dp),
                    tint = p.text.copy(alpha = 0.85f))
                Text("粘贴", Modifier.padding(start = 4.dp), color = p.text.copy(alpha = 0.85f), fontSize = 15.sp)
            }
            // Unlike the phrases button, this assigns the area directly, so a second tap does not
            // toggle back to the keys.
            CircleTool(Icons.Outlined.Keyboard, "键盘选择") { state.area = KeyboardState.Area.LAYOUTS }
            // selected ties the icon tint to isTranslating, so the button turns brand-coloured
            // while translation is active.
            CircleTool(Icons.Outlined.Translate, "边写边译", selected = state.isTranslating) {
                state.toggleTranslatePanel()
            }
            CircleTool(Icons.Outlined.Inventory2, "常用语") { state.togglePhrases() }
            CircleTool(Icons.Outlined.KeyboardArrowDown, "收起键盘") {
                // output is nullable, and the tap does nothing when it is null.
                state.output?.dismissKeyboard()
            }
        } else {
            CircleTool(Icons.Outlined.KeyboardArrowUp, "返回键盘") { state.area = KeyboardState.Area.KEYS }
            // The MORE area gets no title here because it falls into the empty else branch. Only
            // the arrow is shown.
            when (state.area) {
                KeyboardState.Area.LAYOUTS -> Text("键盘选择", color = p.text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                KeyboardState.Area.PHRASES -> Text("常用语", color = p.text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                else -> {}
            }
            // The trailing spacer takes the leftover width, keeping the arrow and title at the
            // left edge.
            Spacer(Modifier.weight(1f))
        }
    }
}

@Composable
private fun CircleTool(vector: ImageVector, description: String, selected: Boolean = false, onClick: () -> Unit) {
    val p = palette()
    // clip comes before background and clickable, so both the fill and the press ripple are
    // confined to the circle.
    Box(
        Modifier.size(KeyboardMetrics.TOOL_CIRCLE.dp).clip(CircleShape).background(p.toolCircle).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // description doubles as the accessibility label. selected only changes the tint, not the
        // background.
        Icon(vector, description, Modifier.size(18.dp),
            tint = if (selected) p.brand else p.text.copy(alpha = 0.85f))
    }
}

// ── 候选栏 ────────────────────
@Composable
private fun CandidateBar(state: KeyboardState) {
    val p = palette()
    // The page button on the right has a fixed 44dp width, and the weighted column takes all the
    // remaining width.
    Row(
        Modifier.fillMaxSize(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 拼音排在候选词行的上方
        Column(
            Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
        ) {
            // displayPreedit is drawn small above the candidates. It is shown as given, with no
            // formatting applied here.
            Text(
                state.displayPreedit,
                Modifier.padding(start = 10.dp, top = 2.dp),
                color = p.secondaryText, fontSize = 12.sp,
            )
            // Horizontal scrolling keeps a long candidate list from pushing the page button off
            // screen. rememberScrollState keeps the offset across recompositions.
            Row(
                Modifier.fillMaxSize().horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The list index is what gets committed. With candidates ["你", "呢"], tapping the
                // second calls selectCandidate(1). Index 0 is drawn in the brand colour as the
                // default pick.
                state.candidates.forEachIndexed { i, c ->
                    Text(
                        c,
                        Modifier
                            .fillMaxHeight()
                            .clickable { state.selectCandidate(i) }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        color = if (i == 0) p.brand else p.text, fontSize = 19.sp,
                    )
                }
            }
        }
        // 翻页查看更多候选
        Box(
            Modifier
                .width(44.dp)
                .fillMaxHeight()
                .clickable { state.pageCandidates() },
            contentAlignment = Alignment.Center,
        ) {
            // The whole 44dp box is clickable and calls pageCandidates. The icon itself has no
            // click handler.
            Icon(Icons.Outlined.KeyboardArrowDown, "更多候选", tint = p.text)
        }
    }
}

// ── 语音条 ──────────────────────────
@Composable
private fun VoiceBar(state: KeyboardState) {
    val p = palette()
    Row(
        Modifier.fillMaxSize().padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Mic, null, Modifier.size(22.dp), tint = p.brand)
        // When nothing has been recognised yet, a hint is shown instead. The wording depends on
        // typesIntoCard.
        val text = state.voiceText.ifEmpty {
            if (state.typesIntoCard) "正在听，说中文，松开空格后翻译" else "正在听，说完松开空格"
        }
        // The colour follows the same empty check, so hints look muted and recognised text looks
        // normal. maxLines = 1 keeps long speech within the 56dp strip.
        Text(
            text,
            Modifier.padding(start = 8.dp),
            color = if (state.voiceText.isEmpty()) p.secondaryText else p.text,
            fontSize = 17.sp, maxLines = 1,
        )
    }
}

// ── 「更多」面板 ─────────────────
@Composable
private fun MorePanel(state: KeyboardState) {
    val p = palette()
    // Each Triple holds title, icon and tap action, and list order is grid order. The last entry
    // calls openTranslatePanel with true, while the first calls it with no argument.
    val items = listOf(
        Triple("边写边译", Icons.Outlined.Translate) { state.openTranslatePanel() },
        Triple("粘贴翻译", Icons.Outlined.ContentPaste) { state.pasteAndTranslate() },
        Triple("常用语", Icons.Outlined.Inventory2) { state.area = KeyboardState.Area.PHRASES },
        Triple("键盘选择", Icons.Outlined.Keyboard) { state.area = KeyboardState.Area.LAYOUTS },
        Triple("语气称呼", Icons.Outlined.Tune) { state.openTranslatePanel(true) },
    )
    // With four fixed columns, the five items lay out as a full row of four followed by a single
    // item.
    LazyVerticalGrid(
        columns = GridCells.Fixed(4),
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp).padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The Triple is destructured in place. title serves both as the label and as the icon's
        // content description.
        items(items) { (title, icon, action) ->
            Column(
                Modifier.height(70.dp).clickable(onClick = action),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(Modifier.size(50.dp).clip(RoundedCornerShape(15.dp)).background(p.functionKey),
                    contentAlignment = Alignment.Center) {
                    Icon(icon, title, Modifier.size(22.dp), tint = p.text.copy(alpha = 0.78f))
                }
                Text(title, Modifier.padding(top = 6.dp), color = p.text, fontSize = 11.5.sp,
                    fontWeight = FontWeight.Medium, maxLines = 1)
            }
        }
    }
}
