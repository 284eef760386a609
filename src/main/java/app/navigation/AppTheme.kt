/*
 * Defines the app's light and dark palettes and wraps content in a Material 3 theme chosen by a
 * theme-mode string. applyThemeMode decides dark or light from the mode and the device night flag.
 * It builds a matching colour scheme and type scale, then provides the chosen palette through
 * LocalPalette so composables inside read it via colors. Code outside composition reads the fixed
 * accent through getAccentColor or AccentColor.
 */
package app.navigation

import android.content.res.Configuration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object AppTheme {
    val primaryColor = Color(0xFF00EC97)
    val secondaryColor = Color(0xFF0A0A0A)
    val errorColor = Color(0xFFFF5A5F)
    @JvmField
    val LocalPalette = staticCompositionLocalOf { lightColors }
    @JvmField
    val lightColors = Palette(
        Color.White,
        secondaryColor,
        Color(0xFF8A8A8A),
        Color(0xFFF4F4F2),
        Color(0xFFE6E6E3),
        false,
    )
    @JvmField
    val darkColors = Palette(
        Color.Black,
        Color(0xFFF7F7F5),
        Color(0xFF8C8C8C),
        Color(0xFF111111),
        Color(0xFF222222),
        true,
    )

    /** The palette of the theme in force. */
    val colors: Palette
        @Composable @ReadOnlyComposable get() = LocalPalette.current

    @JvmStatic
    @Composable
    fun applyThemeMode(themeMode: String, content: @Composable () -> Unit) {
            // "system" (or any other value) follows the device night mode.
            val isDark = themeMode == "dark" ||
                (themeMode != "light" && (LocalConfiguration.current.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
            val base = if (isDark) darkColors else lightColors
            val colorScheme = if (isDark) {
                // Dark mode makes the accent the primary colour with near-black text on it.
                darkColorScheme(primary = primaryColor, onPrimary = secondaryColor, background = base.background,
                    onBackground = base.content, surface = base.background, onSurface = base.content,
                    surfaceVariant = base.card, error = errorColor, outline = base.border)
            } else {
                // Light mode swaps roles: near-black secondaryColor is primary with white on it,
                // and the accent moves to secondary.
                lightColorScheme(primary = secondaryColor, onPrimary = Color.White, secondary = primaryColor,
                    background = base.background, onBackground = base.content, surface = base.background,
                    onSurface = base.content, surfaceVariant = base.card, error = errorColor, outline = base.border)
            }
            // Sizes run 56, 28, 17, 11 and letter spacing runs -2, -0.8, -0.2, 1.4. Only the
            // display style also sets a font family.
            val displayStyle = TextStyle(fontSize = 56.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif, letterSpacing = (-2).sp)
            val headlineStyle = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.8).sp)
            val titleStyle = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.2).sp)
            val labelStyle = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.4.sp)
            // Only these four slots are set; every other Typography slot keeps the Material
            // default.
            val typeScale = Typography(
                displayLarge = displayStyle, headlineMedium = headlineStyle, titleMedium = titleStyle, labelSmall = labelStyle,
            )
            // Providing the same base used for the colour scheme keeps AppTheme.colors in step
            // with MaterialTheme colours inside content.
            CompositionLocalProvider(LocalPalette provides base) {
                MaterialTheme(colorScheme = colorScheme, typography = typeScale, content = content)
            }
    }

    @JvmStatic
    fun getAccentColor(): Color = primaryColor
}

/** The app's colours for one theme; [isDark] is true only for the dark palette. */
data class Palette(
    val background: Color,
    val content: Color,
    val muted: Color,
    val card: Color,
    val border: Color,
    val isDark: Boolean,
)

/** The accent, readable outside composition (drawing code uses it). */
val AccentColor: Color get() = AppTheme.primaryColor
