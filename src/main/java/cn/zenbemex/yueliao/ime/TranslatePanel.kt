/*
 * Compose UI for a translation card that sits in the keyboard. TranslatePanel stacks a header over
 * a body, and the body shows either the options or the content, chosen by
 * state.showsTranslateOptions. Every composable reads KeyboardState and TranslationSession and
 * sends taps back as calls on them, such as toggleTargetLanguage, setTone, setRelation, translate
 * or copyTranslation. Settings are not observable, so the header reads state.settingsVersion and
 * Options keys on it; either way a settings change triggers recomposition. OptionRow and GridChip
 * both size to KeyboardMetrics.OPTION_CHIP_HEIGHT, so labels and chips line up row by row.
 */
package cn.zenbemex.yueliao.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.zenbemex.yueliao.core.Direction
import cn.zenbemex.yueliao.core.Gender
import cn.zenbemex.yueliao.core.Region
import cn.zenbemex.yueliao.core.RelationGroup
import cn.zenbemex.yueliao.core.TargetLanguage
import cn.zenbemex.yueliao.core.Tone
import cn.zenbemex.yueliao.core.TranslationSession

@Composable
fun TranslatePanel(state: KeyboardState, session: TranslationSession, modifier: Modifier = Modifier) {
    val p = palette()
    Column(
        modifier
            .fillMaxWidth()
            .padding(start = 12.dp, end = 12.dp, top = 12.dp, bottom = 4.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(p.card),
    ) {
        Header(state, session)
        HorizontalDivider(color = p.secondaryText.copy(alpha = 0.25f))
        // Tapping empty body space calls focusCard only while the content is shown. The clickable
        // is disabled while the options are open, and the chips there handle their own taps.
        val fill = Modifier.fillMaxSize().clickable(!state.showsTranslateOptions) { state.focusCard() }
        // When expanded, the body pins its content to the top with 6dp vertical padding. When
        // collapsed, it uses no vertical padding and centres the single line vertically.
        Box(
            fill.padding(horizontal = 14.dp, vertical = if (state.panelExpanded) 6.dp else 0.dp),
            contentAlignment = if (state.panelExpanded) Alignment.TopStart else Alignment.CenterStart,
        ) {
            if (state.showsTranslateOptions) Options(state, session) else Content(state, session)
        }
    }
}

// MARK: - 标题栏：左边语言对点一下切换目标语言，旁边点开称呼/语气选项，中间是状态小字，右边是朗读和收起。
@Composable
private fun Header(state: KeyboardState, session: TranslationSession) {
    val p = palette()
    // This flag decides three things: which label the options toggle shows, that toggle's content
    // description, and the language code sent to Speaker.
    val vi = session.target == TargetLanguage.VI
    Row(
        Modifier.fillMaxWidth().height(KeyboardMetrics.PANEL_HEADER_HEIGHT.dp).background(p.cardHeader).padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(Modifier.clickable { state.toggleTargetLanguage() }, verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Translate, null, Modifier.size(16.dp), tint = p.secondaryText)
            Text(session.target.pairLabel, color = p.secondaryText, fontSize = 16.sp, modifier = Modifier.padding(start = 4.dp))
            Icon(Icons.Outlined.SwapHoriz, "切换中越互译和中英互译", Modifier.size(14.dp), tint = p.secondaryText)
        }
        Row(Modifier.clickable { state.showsTranslateOptions = !state.showsTranslateOptions }, verticalAlignment = Alignment.CenterVertically) {
            // 读一次设置版本号，设置一变就跟着重组
            state.settingsVersion
            // For English the toggle shows the tone. For Vietnamese it shows the chosen relation,
            // or a brand-coloured prompt when no relation is set.
            if (!vi) {
                Text("· 语气${session.tone.label}", color = p.secondaryText, fontSize = 13.sp)
            } else if (state.relation != null) {
                Text("· 对方${state.relation!!.shortLabel}", color = p.secondaryText, fontSize = 13.sp)
            } else {
                Text("· 设置称呼", color = p.brand, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
            Icon(
                if (state.showsTranslateOptions) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown,
                if (vi) "称呼和语气" else "语气",
                Modifier.size(16.dp), tint = p.secondaryText,
            )
        }
        // weight(1f) gives the status text whatever width is left. It can then ellipsize, while
        // the spinner, speaker and close label keep their natural size.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            StatusText(state, session)
        }
        // A spinner shows while loading. The speaker icon appears only when the session is Done
        // and the direction is from Chinese, and it reads the translation as "vi" or "en" to match
        // the target. Every other status shows nothing here.
        when (session.status) {
            TranslationSession.Status.Loading ->
                CircularProgressIndicator(Modifier.size(16.dp), color = p.brand, strokeWidth = 2.dp)
            TranslationSession.Status.Done -> if (session.direction.fromChinese) {
                Icon(
                    Icons.AutoMirrored.Outlined.VolumeUp, "朗读译文", Modifier.size(20.dp).clickable {
                        Speaker.speak(session.translation, if (vi) "vi" else "en")
                    }, tint = p.brand,
                )
            }
            else -> Unit
        }
        Text("收起", color = p.secondaryText, fontSize = 16.sp,
            modifier = Modifier.clickable { state.closeTranslatePanel() })
    }
}

// 状态信息，优先级：出错 > 建议称呼 > 谐音提示 > 空。
@Composable
private fun StatusText(state: KeyboardState, session: TranslationSession) {
    val p = palette()
    val status = session.status
    val suggested = state.suggestedRelation
    // The first matching branch wins, and nothing is drawn when none match. A failed message is
    // clickable and calls session.retry().
    when {
        status is TranslationSession.Status.Failed ->
            Text(
                status.message, fontSize = 12.sp, color = Color.Red,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.clickable { session.retry() },
            )
        suggested != null ->
            Text(
                "对方像是${suggested.shortLabel}，点此设为称呼",
                fontSize = 12.sp, color = p.brand,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.clickable { state.applySuggestedRelation() },
            )
        // The romanization hint needs all four conditions: ZH_TO_VI, the showRomanization setting
        // on, status Done, and a non-null hint.
        session.direction == Direction.ZH_TO_VI
            && state.settings.showRomanization
            && status == TranslationSession.Status.Done
            && session.romanizationHint != null ->
            Text(
                "谐音：${session.romanizationHint}",
                fontSize = 12.sp, color = p.secondaryText,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
    }
}

// MARK: - 内容：原文可编辑，外文译成中文时译文跟在下面。

@Composable
private fun Content(state: KeyboardState, session: TranslationSession) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SourceLine(state, session)
        // The translated line appears below the source only when translating into Chinese. A
        // from-Chinese result is not shown in the body.
        if (!session.direction.fromChinese) ReverseResult(state, session)
    }
}

@Composable
private fun SourceLine(state: KeyboardState, session: TranslationSession) {
    val p = palette()
    Row(
        Modifier.fillMaxWidth().height(KeyboardMetrics.PANEL_LINE_HEIGHT.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            val text = state.translateSource
            if (text.isEmpty()) {
                Cursor(state.cardFocused)
                Text("输入要翻译的内容", color = p.secondaryText.copy(alpha = 0.7f), fontSize = 19.sp)
            } else {
                // The cursor is clamped to the text, so the substrings below cannot throw. For
                // example, cardCursor 9 with text "abc" gives at = 3, and the cursor is drawn at
                // the end.
                val at = state.cardCursor.coerceIn(0, text.length)
                // StartEllipsis trims the left part from its start, which keeps the characters
                // next to the cursor visible. weight(1f, false) lets each half shrink without
                // forcing it to fill the row.
                Text(
                    text.substring(0, at),
                    color = p.text, fontSize = 19.sp, maxLines = 1, overflow = TextOverflow.StartEllipsis,
                    modifier = Modifier.weight(1f, false),
                )
                Cursor(state.cardFocused)
                // When the cursor is at the end, there is no right-hand part to draw.
                if (at < text.length) {
                    Text(
                        text.substring(at),
                        color = p.text, fontSize = 19.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, false),
                    )
                }
            }
        }
        // The translate button appears only while session.needsTranslation is true.
        if (session.needsTranslation) PrimaryButton("翻译") { session.translate() }
    }
}

@Composable
private fun ReverseResult(state: KeyboardState, session: TranslationSession) {
    val p = palette()
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // An empty translation shows "翻译中…" while loading and a single space otherwise.
        val text = session.translation.ifEmpty {
            if (session.status == TranslationSession.Status.Loading) "翻译中…" else " "
        }
        // The text uses the brand colour only once the status is Done, and it may wrap to two
        // lines before ellipsizing.
        Text(
            text, color = if (session.status == TranslationSession.Status.Done) p.brand else p.secondaryText,
            fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // The copy button depends on session.canUse, not on the status check used for the colour.
        if (session.canUse) PrimaryButton("复制") { state.copyTranslation() }
    }
}

@Composable
private fun Cursor(focused: Boolean) {
    val p = palette()
    // The cursor always takes 2dp of width and is only made transparent when unfocused, so text
    // does not shift when focus changes.
    Box(Modifier.width(2.dp).height(22.dp).clip(RoundedCornerShape(1.dp)).background(if (focused) p.brand else Color.Transparent))
}

@Composable
fun PrimaryButton(text: String, action: () -> Unit) {
    val p = palette()
    Text(
        text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .padding(start = 8.dp).clip(RoundedCornerShape(6.dp)).background(p.brand)
            .clickable { action() }.padding(horizontal = 14.dp, vertical = 6.dp),
    )
}

// MARK: - 展开态选项：中越先选“对方是谁”，中英只调语气。

@Composable
private fun Options(state: KeyboardState, session: TranslationSession) {
    // 设置版本号一变就整块重组（选项读的是设置本身，不是可观察的状态）
    key(state.settingsVersion) {
        // The target language picks the options set: Vietnamese gets relation, gender, tone and
        // accent rows, and English gets tone only.
        if (session.target == TargetLanguage.VI) VietnameseOptions(state, session)
        else EnglishOptions(state, session)
    }
}

// 英语没有称呼的分别，只能调语气。
@Composable
private fun EnglishOptions(state: KeyboardState, session: TranslationSession) {
    val p = palette()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OptionRow("语气", labelWidth = 34) {
            // One chip is drawn per Tone entry, and the selected one is whichever equals
            // session.tone.
            for (tone in Tone.entries) GridChip(tone.label, session.tone == tone, Modifier.width(48.dp)) { state.setTone(tone) }
        }
        Text(
            "英语没有称呼的分别，点标题上的「中英互译」可以换回中越互译",
            color = p.secondaryText, fontSize = 12.sp, maxLines = 2,
        )
    }
}

@Composable
private fun VietnameseOptions(state: KeyboardState, session: TranslationSession) {
    val p = palette()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // 第一层：关系分组 + 不设置，按宽度均分。
        OptionRow("对方是") {
            // "不设置" is highlighted only when there is no relation and no group is being browsed.
            // It takes weight 1.2 against 1 for each group chip.
            GridChip("不设置", state.relation == null && state.shownGroup == null, Modifier.weight(1.2f)) {
                state.setRelation(null)
            }
            for (g in RelationGroup.entries) {
                // Tapping a group only calls showGroup, which changes the second row. The relation
                // itself is set there through setRelation.
                GridChip(g.label, state.shownGroup == g, Modifier.weight(1f)) { state.showGroup(g) }
            }
        }
        // 第二层：选了分组就换这一行的内容。
        OptionRow("") { RelationItems(state) }
        // “我是”和“语气”同排。
        Row(verticalAlignment = Alignment.Top) {
            OptionRow("我是") {
                for (g in Gender.entries) GridChip(g.label, state.settings.gender == g, Modifier.width(44.dp)) { state.setGender(g) }
            }
            // The weighted spacer pushes the tone chips to the right edge of this shared row.
            Spacer(Modifier.weight(1f))
            OptionRow("语气", labelWidth = 34) {
                for (tone in Tone.entries) GridChip(tone.label, session.tone == tone, Modifier.width(48.dp)) { state.setTone(tone) }
            }
        }
        OptionRow("口音") {
            // A null region is shown as "不确定"; a Region entry replaces it when picked.
            GridChip("不确定", state.settings.region == null, Modifier.width(60.dp)) { state.setRegion(null) }
            for (r in Region.entries) GridChip(r.label, state.settings.region == r, Modifier.width(52.dp)) { state.setRegion(r) }
        }
        Text(addressHint(state), color = p.secondaryText, fontSize = 12.sp, maxLines = 1)
    }
}

// 第二层固定两行高，切换分组时面板高度不变。
@Composable
private fun RelationItems(state: KeyboardState) {
    val p = palette()
    val rowHeight = KeyboardMetrics.OPTION_CHIP_HEIGHT.dp
    // The box is fixed at two chip rows plus the 6dp gap between them, matching the Column
    // spacing, so switching groups does not change the panel height.
    Box(Modifier.fillMaxWidth().height(rowHeight * 2 + 6.dp), contentAlignment = Alignment.TopStart) {
        val group = state.shownGroup
        // A group with fewer than two relations shows a hint instead of chips. RelationGroup.GROUP
        // gets its own message, and every other case shows the prompt to choose a group.
        if (group != null && group.relations.size > 1) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                for (chunk in group.relations.chunked(4)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        for (relation in chunk) {
                            GridChip(relation.label, state.relation == relation, Modifier.weight(1f)) {
                                state.setRelation(relation)
                            }
                        }
                        // Spacers pad a short row to four slots, so each chip keeps a quarter
                        // width. For example, six relations give a row of four, then a row of two
                        // plus two spacers.
                        repeat(4 - chunk.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        } else {
            Text(
                if (group == RelationGroup.GROUP) "群里对大家说话，越南语用 mọi người（大家）" else "先在上面选一类，再选具体的人",
                modifier = Modifier.height(rowHeight).padding(top = 6.dp),
                color = p.secondaryText, fontSize = 12.sp,
            )
        }
    }
}

/**
 * With no address set, a default line is returned. Otherwise the hint shows a.other.raw and either
 * a.me.raw or a prompt to choose a gender when me is null.
 */
private fun addressHint(state: KeyboardState): String {
    val a = state.settings.address ?: return "不设置时，翻译会按语境自己选称呼"
    val me = a.me?.let { "你自称 ${it.raw}" } ?: "你的自称要先选「我是男 / 女」"
    return "越南语里：对方叫 ${a.other.raw}，$me"
}

@Composable
private fun OptionRow(label: String, labelWidth: Int = 44, content: @Composable RowScope.() -> Unit) {
    val p = palette()
    Row(verticalAlignment = Alignment.Top) {
        Box(Modifier.width(labelWidth.dp).height(KeyboardMetrics.OPTION_CHIP_HEIGHT.dp), contentAlignment = Alignment.CenterStart) {
            Text(label, color = p.secondaryText, fontSize = 13.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) { content() }
    }
}

// 宽度由外面传入的 Modifier 决定，这里只管高度、底色和单行标签。
@Composable
private fun GridChip(label: String, selected: Boolean, modifier: Modifier = Modifier, action: () -> Unit) {
    // RoundedCornerShape(50) is a percentage, which gives pill-shaped ends. A selected chip uses
    // the full toolCircle colour, and an unselected one uses it at 0.6 alpha.
    val p = palette()
    Box(
        modifier.height(KeyboardMetrics.OPTION_CHIP_HEIGHT.dp)
            .clip(RoundedCornerShape(50))
            .background(p.toolCircle.copy(if (selected) 1f else 0.6f))
            .clickable { action() },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) p.brand else p.text,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
        )
    }
}
