package cn.zenbemex.yueliao.ime

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The keyboard's colours; [palette] picks the light or dark set by the system's dark mode. */
data class Palette(
    val keyboardBackground: Color,
    val toolCircle: Color,
    val text: Color,
    val secondaryText: Color,
    val brand: Color,
    val functionKey: Color,
    val key: Color,
    val keyPressed: Color,
    val keyShadow: Color,
    val card: Color,
    val cardHeader: Color,
    val panel: Color,
)

private val light = Palette(
    keyboardBackground = Color(0xFFE4E6EB),
    toolCircle = Color(0xFFD2D5DC),
    text = Color(0xFF1B1C1F),
    secondaryText = Color(0xFF62666E),
    brand = Color(0xFFC8372B),
    functionKey = Color(0xFFC4C8D0),
    key = Color(0xFFFFFFFF),
    keyPressed = Color(0xFF9EA4AE),
    keyShadow = Color(0xFF9A9FA8),
    card = Color(0xFFFFFFFF),
    cardHeader = Color(0xFFF1F2F4),
    panel = Color(0xFFFFFFFF),
)

private val dark = Palette(
    keyboardBackground = Color(0xFF1C1D20),
    toolCircle = Color(0xFF34363B),
    text = Color(0xFFEDEEF0),
    secondaryText = Color(0xFFA3A7AE),
    brand = Color(0xFFFF6F5E),
    functionKey = Color(0xFF2A2C30),
    key = Color(0xFF46494F),
    keyPressed = Color(0xFF6C7077),
    keyShadow = Color(0xFF0E0F10),
    card = Color(0xFF2A2C30),
    cardHeader = Color(0xFF35373C),
    panel = Color(0xFF3E4046),
)

@Composable
fun palette(): Palette = if (isSystemInDarkTheme()) dark else light
