/*
 * Renders the lazy-grid cell for one entry of a list of label, icon and click-action triples, so a
 * grid can call the instance once per index. Both tile and tint colors come from the shared
 * Palette. The grid's item count must match this list, or an index past its end throws.
 */
package cn.zenbemex.yueliao.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One tile of the "more" panel grid: an icon above a label, clickable as a whole.
class ItemContent(
    private val items: List<Triple<String, ImageVector, () -> Unit>>,
    private val palette: Palette,
) {
    @Composable
    operator fun invoke(
            item: LazyGridItemScope,
            index: Int
    ) {
        item.run {
            // Destructures the triple in declared order: label, icon, then click action.
            val (label, icon, onClick) = items[index]
            // Clip comes before background and clickable, so both the card fill and the press
            // ripple stay inside the rounded corners.
            Column(
                modifier = Modifier
                    .height(84.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(palette.card)
                    .clickable(onClick = onClick),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // No content description, since the Text below carries the label.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = palette.text.copy(alpha = 0.85f),
                )
                // Shares the icon's 85% alpha so both read as one tone.
                Text(
                    text = label,
                    fontSize = 13.sp,
                    color = palette.text.copy(alpha = 0.85f),
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
    }
}
