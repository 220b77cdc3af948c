/*
 * Shows a two-column phrase picker backed by a KeyboardState. The left column lists the phrase
 * categories from state.phrases. Tapping one stores its id in remembered local state, which
 * decides the current category. The right column lists the current category's phrases. Tapping a
 * phrase's text hands it to state.insertPhrase, and tapping its speaker icon passes its vi text to
 * Speaker.speak.
 */
package cn.zenbemex.yueliao.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.zenbemex.yueliao.core.PhraseBook

@Composable
fun PhrasePanel(state: KeyboardState) {
    val p = palette()
    val cats = state.phrases.categories
    // Holds a category id, not an index; it starts as the first category's id, or null when there
    // are no categories.
    var selected by remember { mutableStateOf(cats.firstOrNull()?.id) }
    // Falls back to the first category when the stored id matches none of the categories; it is
    // null only when the category list is empty.
    val current = cats.firstOrNull { it.id == selected } ?: cats.firstOrNull()

    Row(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.width(76.dp).fillMaxHeight()) {
            items(cats.size) { i ->
                val c = cats[i]
                // Compares against current rather than selected, so the fallback category is still
                // highlighted.
                val sel = current?.id == c.id
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .background(if (sel) p.panel else Color.Transparent)
                        .clickable { selected = c.id },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        c.title,
                        color = if (sel) p.brand else p.text,
                        fontSize = 14.sp,
                        fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
        // weight(1f) gives this list all the width left over after the 76dp category column.
        LazyColumn(Modifier.weight(1f).fillMaxHeight().background(p.panel)) {
            // With no current category, this yields zero rows rather than failing.
            items(current?.items ?: emptyList<PhraseBook.Phrase>()) { phrase ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Only the text column inserts the phrase, so a tap on the speaker icon beside
                    // it does not also insert.
                    Column(Modifier.weight(1f).clickable { state.insertPhrase(phrase) }) {
                        Text(phrase.vi, color = p.text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        Text(
                            listOfNotNull(phrase.zh, phrase.pron).joinToString(" · "),
                            color = p.secondaryText,
                            fontSize = 11.sp,
                        )
                    }
                    Icon(
                        Icons.AutoMirrored.Outlined.VolumeUp, "朗读",
                        modifier = Modifier.size(20.dp).clickable { Speaker.speak(phrase.vi) },
                        tint = p.brand,
                    )
                }
                // Drawn after every phrase, including the last, and indented 12dp to line up with
                // the row's padding.
                HorizontalDivider(
                    color = p.secondaryText.copy(alpha = 0.2f),
                    modifier = Modifier.padding(start = 12.dp),
                )
            }
        }
    }
}
