package com.bradania.desktop.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RippleConfiguration
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.bradania.mendeley.ui.AppPrefs
import com.bradania.mendeley.ui.Appearance
import com.bradania.mendeley.ui.einkTypography
import com.bradania.mendeley.ui.forEink

// Fixed brand hues shared by both schemes.
private val TealInk = Color(0xFF1C4E52)
/**
 * Soft tints serve as container colours; in the dark scheme they become the on-container text
 * colour.
 */
private val TealSoft = Color(0xFFCFE3E0)
private val Amber = Color(0xFFE8A33D)
private val AmberSoft = Color(0xFFF6E3C3)

// Warm near-whites for the light scheme's background.
private val Paper = Color(0xFFFAF7F1)
private val PaperVariant = Color(0xFFEFE8DC)

/**
 * Colours not listed here keep Material's light defaults.
 */
private val LightScheme = lightColorScheme(
    primary = TealInk,
    onPrimary = Color.White,
    primaryContainer = TealSoft,
    onPrimaryContainer = Color(0xFF06282B),
    secondary = Amber,
    onSecondary = Color(0xFF3A2A08),
    secondaryContainer = AmberSoft,
    onSecondaryContainer = Color(0xFF4A3510),
    background = Paper,
    onBackground = Color(0xFF1C1B17),
    surface = Color.White,
    onSurface = Color(0xFF1C1B17),
    surfaceVariant = PaperVariant,
    onSurfaceVariant = Color(0xFF4A473F),
    outline = Color(0xFF7B776C),
)

/** Dark counterpart of [LightScheme]. */
private val DarkScheme = darkColorScheme(
    primary = Color(0xFF9CC6C2),
    onPrimary = Color(0xFF073336),
    primaryContainer = Color(0xFF204A4E),
    onPrimaryContainer = TealSoft,
    secondary = Amber,
    onSecondary = Color(0xFF3A2A08),
    secondaryContainer = Color(0xFF5C4514),
    onSecondaryContainer = AmberSoft,
    background = Color(0xFF14181A),
    onBackground = Color(0xFFE3E1DC),
    surface = Color(0xFF1B2124),
    onSurface = Color(0xFFE3E1DC),
    surfaceVariant = Color(0xFF3F4548),
    onSurfaceVariant = Color(0xFFC3C7C7),
    outline = Color(0xFF8D9193),
)

/**
 * Fainter hover/press ripple alphas for desktop; the ripple colour keeps
 * its default.
 */
private val DesktopRipple = RippleConfiguration(
    rippleAlpha = RippleAlpha(
        draggedAlpha = 0.16f,
        focusedAlpha = 0.10f,
        hoveredAlpha = 0.08f,
        pressedAlpha = 0.18f,
    ),
)

/**
 * Wraps content in Material theming plus ripple, touch-target, content-colour and direction
 * locals; every local is set inside MaterialTheme so it overrides what MaterialTheme provides.
 */
@Composable
fun BradaniaTheme(
    // Defaults to the app's appearance preference via [isAppDark].
    darkTheme: Boolean = isAppDark(),
    // Defaults to the ambient layout direction rather than a fixed LTR.
    layoutDirection: LayoutDirection = LocalLayoutDirection.current,
    content: @Composable () -> Unit,
) {
    // Read on each composition; whether a change to it recomposes this theme depends on how
    // AppPrefs exposes it.
    val eInk = AppPrefs.einkOptimized
    // Keys the remembered typography below, so it is rebuilt when the font scale changes.
    val fontScale = LocalDensity.current.fontScale
    // Picks the unadjusted scheme; on this path it always comes from LightScheme or DarkScheme.
    val base = if (darkTheme) DarkScheme else LightScheme
    // E-ink adjusts the chosen light or dark scheme rather than replacing it, so both stay
    // reachable in e-ink mode.
    val scheme = if (eInk) base.forEink(darkTheme) else base
    MaterialTheme(
        colorScheme = scheme,
        // E-ink gets scaled typography; otherwise Material's defaults.
        typography = remember(eInk, fontScale) {
            // A fresh Typography() gives Material's defaults; the remember keys keep either choice
            // from being rebuilt on every recomposition.
            if (eInk) einkTypography(fontScale) else Typography()
        },
    ) {
        CompositionLocalProvider(
            LocalRippleConfiguration provides if (eInk) null else DesktopRipple,
            // E-ink enlarges touch targets to 52.dp; otherwise the ambient minimum stays.
            LocalMinimumInteractiveComponentSize provides
                if (eInk) 52.dp else LocalMinimumInteractiveComponentSize.current,
            LocalContentColor provides scheme.onBackground,
            // Re-provided so content inside this theme uses the given direction.
            LocalLayoutDirection provides layoutDirection,
            content = content,
        )
    }
}

/**
 * The single source of truth for "is the app rendering dark right now?",
 * derived from [AppPrefs.appearance].
 */
@Composable
fun isAppDark(): Boolean = when (AppPrefs.appearance) {
    // Explicit preferences ignore the OS setting entirely.
    Appearance.LIGHT -> false
    Appearance.DARK -> true
    // Follow the OS theme.
    Appearance.SYSTEM -> isSystemInDarkTheme()
}
