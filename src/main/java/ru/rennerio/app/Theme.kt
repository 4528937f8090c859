/*
 * Defines light and dark app palettes and a composable theme that chooses one from the stored
 * theme setting. RenneRioTheme reads AppStore state and resolves SYSTEM against the device's dark
 * mode. It then builds a Material color scheme whose primary is the palette accent and exposes the
 * palette to descendants through LocalPalette, so custom colors come from LocalPalette.current and
 * standard ones from MaterialTheme.
 */
package ru.rennerio.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Colors are passed by position, so their order must match the AppPalette constructor parameters.
 */
val LightPalette = AppPalette(
    Color(0xFFEBEBF0),
    Color(0xFFBF3829),
    Color(0xFFF4F5F8),
    Color(0xFF737373),
    Color(0xFF1F1F1F),
    Color(0xFF0A84FF),
    Color(0xFF178A40),
    Color(0xFF8A8A8E),
    Color(0xFFB25000),
    Color(0xFFE1EFFC),
    Color(0xFFFFFFFF),
    Color(0xFFE9E9EE),
    Color(0xFF0A84FF),
)

/**
 * Uses the same positional order as LightPalette.
 */
val DarkPalette = AppPalette(
    Color(0xFF383B42),
    Color(0xFFFAB399),
    Color(0xFF212429),
    Color(0xFF999999),
    Color(0xFFE6E6E6),
    Color(0xFF66B3FF),
    Color(0xFF7ED47E),
    Color(0xFF7A7A7E),
    Color(0xFFF0A050),
    Color(0xFF24344A),
    Color(0xFF1E2025),
    Color(0xFF17181C),
    Color(0xFF0A84FF),
)

/**
 * Code outside RenneRioTheme gets LightPalette as the default. Because the local is static, a newly
 * provided palette recomposes all content below the provider.
 */
val LocalPalette = staticCompositionLocalOf { LightPalette }

@Composable
fun RenneRioTheme(content: @Composable () -> Unit) {
    // Collecting the store state recomposes the theme whenever the settings change, so choosing
    // DARK swaps the palette immediately.
    val state by AppStore.state.collectAsState()
    val dark = when (state.settings.theme) {
        // Only SYSTEM follows the device setting and changes when the device setting changes.
        ThemeOption.SYSTEM -> isSystemInDarkTheme()
        ThemeOption.DARK -> true
        ThemeOption.LIGHT -> false
    }
    val p = if (dark) DarkPalette else LightPalette
    // Only primary, background, surface and surfaceVariant are overridden, and all other Material
    // roles keep the library defaults for the chosen mode.
    val scheme = if (dark) darkColorScheme(
        primary = p.accent,
        background = Color(0xFF17181C),
        surface = Color(0xFF1E2025),
        surfaceVariant = Color(0xFF2A2C33),
    ) else lightColorScheme(
        primary = p.accent,
        background = Color(0xFFF2F2F5),
        surface = Color(0xFFFFFFFF),
        surfaceVariant = Color(0xFFE9E9EE),
    )
    CompositionLocalProvider(LocalPalette provides p) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
