/*
 * Sets up a single dark Material 3 theme for the messenger screens and wraps composable content in
 * it. The private color scheme, typography and shape set are built once when the file loads. The
 * MessengerTheme composable then passes all three to MaterialTheme, so descendants read them
 * through MaterialTheme.colorScheme, typography and shapes. There is no light palette and no check
 * of the system dark mode, so callers always get the dark scheme.
 */
package com.dalvevel.templecast.messenger

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * Background and surface share one color, so layers are told apart by the surfaceContainer ladder,
 * which darkens step by step from Highest to Lowest. surfaceTint equals primary, so tonal
 * elevation tints surfaces toward that same orange.
 */
private val Devotional = darkColorScheme(
    primary = Color(0xFFEC9B53),
    onPrimary = Color(0xFF3A2410),
    primaryContainer = Color(0xFF4A3324),
    onPrimaryContainer = Color(0xFFF6BE83),
    inversePrimary = Color(0xFF8B5000),
    secondary = Color(0xFFD8B48E),
    onSecondary = Color(0xFF3A2410),
    secondaryContainer = Color(0xFF3A2A1F),
    onSecondaryContainer = Color(0xFFF6BE83),
    tertiary = Color(0xFF7BE0A0),
    onTertiary = Color(0xFF0E2A1A),
    tertiaryContainer = Color(0xFF163A28),
    onTertiaryContainer = Color(0xFF9BE0B6),
    background = Color(0xFF1B130F),
    onBackground = Color(0xFFF4E9E0),
    surface = Color(0xFF1B130F),
    onSurface = Color(0xFFF4E9E0),
    surfaceVariant = Color(0xFF241A14),
    onSurfaceVariant = Color(0xFFB3A092),
    surfaceTint = Color(0xFFEC9B53),
    inverseSurface = Color(0xFFF4E9E0),
    inverseOnSurface = Color(0xFF2A1E17),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF7E1B1B),
    onErrorContainer = Color(0xFFFFE2D8),
    outline = Color(0xFF7C6A5C),
    outlineVariant = Color(0xFF3A2A1F),
    scrim = Color(0xFF000000),
    surfaceContainer = Color(0xFF241A14),
    surfaceContainerHigh = Color(0xFF2A1E17),
    surfaceContainerHighest = Color(0xFF322218),
    surfaceContainerLow = Color(0xFF1F1611),
    surfaceContainerLowest = Color(0xFF130D09),
)

// Semantic colors outside the M3 role set.
val WarnAmber = Color(0xFFE08A2F)
/**
 * These two sit outside the colorScheme, so composables must import them directly, and they ignore
 * any MaterialTheme override.
 */
val OkGreen = Color(0xFF2E9E5A)

/**
 * Every style below uses this one family, so changing it here restyles all text at once.
 */
private val sans = FontFamily.Default

/**
 * Line height runs at roughly 1.3 to 1.5 times font size; for example, bodyLarge is 16sp with a
 * 24sp line, a ratio of 1.5. Letter spacing is in em, so it scales with size: labelSmall at 0.04em
 * and 11sp gives about 0.44sp. Display roles are not set and keep the Typography defaults.
 */
private val MessengerTypography = Typography(
    headlineLarge = TextStyle(fontFamily = sans, fontWeight = FontWeight.SemiBold, fontSize = 30.sp, lineHeight = 38.sp),
    headlineMedium = TextStyle(fontFamily = sans, fontWeight = FontWeight.SemiBold, fontSize = 26.sp, lineHeight = 34.sp),
    headlineSmall = TextStyle(fontFamily = sans, fontWeight = FontWeight.SemiBold, fontSize = 22.sp, lineHeight = 29.sp),
    titleLarge = TextStyle(fontFamily = sans, fontWeight = FontWeight.SemiBold, fontSize = 20.sp, lineHeight = 27.sp),
    titleMedium = TextStyle(fontFamily = sans, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, lineHeight = 24.sp, letterSpacing = 0.01.em),
    titleSmall = TextStyle(fontFamily = sans, fontWeight = FontWeight.Medium, fontSize = 15.sp, lineHeight = 20.sp, letterSpacing = 0.01.em),
    bodyLarge = TextStyle(fontFamily = sans, fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 24.sp, letterSpacing = 0.01.em),
    bodyMedium = TextStyle(fontFamily = sans, fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 20.sp, letterSpacing = 0.015.em),
    bodySmall = TextStyle(fontFamily = sans, fontWeight = FontWeight.Normal, fontSize = 13.sp, lineHeight = 18.sp, letterSpacing = 0.02.em),
    labelLarge = TextStyle(fontFamily = sans, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, lineHeight = 20.sp, letterSpacing = 0.01.em),
    labelMedium = TextStyle(fontFamily = sans, fontWeight = FontWeight.Medium, fontSize = 13.sp, lineHeight = 16.sp, letterSpacing = 0.03.em),
    labelSmall = TextStyle(fontFamily = sans, fontWeight = FontWeight.Medium, fontSize = 11.sp, lineHeight = 16.sp, letterSpacing = 0.04.em),
)

/**
 * Radii grow with size through 8, 12, 16, 20 and 28 dp.
 */
private val MessengerShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/**
 * Nesting this call inside itself only reapplies the same three values, since no parameter varies
 * them.
 */
@Composable
fun MessengerTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = Devotional,
        typography = MessengerTypography,
        shapes = MessengerShapes,
        content = content,
    )
}
