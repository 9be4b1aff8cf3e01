/*
 * Builds the app's Material 3 theme. It picks a light or dark colour scheme, adapts it for e-ink
 * when that preference is on, and optionally swaps in a caller-supplied paper background. It then
 * wraps the content in MaterialTheme and composition locals. The e-ink and appearance preferences
 * come from AppPrefs and are read during composition. isAppDark supplies the default dark/light
 * choice.
 */
package com.bradania.desktop.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RippleConfiguration
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.bradania.zotero.ui.AppPrefs
import com.bradania.mendeley.ui.Appearance
import com.bradania.mendeley.ui.einkTypography
import com.bradania.mendeley.ui.forEink

private val TealInk = Color(0xFF1C4E52)
private val TealSoft = Color(0xFFCFE3E0)
private val Amber = Color(0xFFE8A33D)
private val AmberSoft = Color(0xFFF6E3C3)
// Warm paper used as the light background.
private val Paper = Color(0xFFFAF7F1)
private val PaperVariant = Color(0xFFEFE8DC)

/**
 * Roles not listed here keep the defaults of lightColorScheme.
 */
private val LightScheme = lightColorScheme(
    primary = TealInk,
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = TealSoft,
    onPrimaryContainer = Color(0xFF06282B),
    secondary = Amber,
    onSecondary = Color(0xFF3A2A08),
    secondaryContainer = AmberSoft,
    onSecondaryContainer = Color(0xFF4A3510),
    background = Paper,
    onBackground = Color(0xFF1C1B17),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1C1B17),
    surfaceVariant = PaperVariant,
    onSurfaceVariant = Color(0xFF4A473F),
    outline = Color(0xFF7B776C),
)

/**
 * Amber and the container text colours reuse the light palette, so the accent looks the same in
 * both modes.
 */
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

/** Ripple used outside e-ink mode. */
private val DesktopRipple = RippleConfiguration(
    color = Color.Unspecified,
    rippleAlpha = RippleAlpha(draggedAlpha = 0.16f, focusedAlpha = 0.1f, hoveredAlpha = 0.08f, pressedAlpha = 0.18f),
)

/**
 * paper is an ARGB Int passed straight to Color. layoutDirection defaults to the inherited
 * direction, so a nested theme keeps it unless the caller overrides it.
 */
@Composable
fun BradaniaTheme(
    darkTheme: Boolean = isAppDark(),
    layoutDirection: LayoutDirection = LocalLayoutDirection.current,
    paper: Int? = null,
    content: @Composable () -> Unit,
) {
    // This one flag drives the scheme, the typography, the ripple and the minimum touch size
    // below.
    val eink = AppPrefs.einkOptimized
    val fontScale = LocalDensity.current.fontScale
    val base = if (darkTheme) DarkScheme else LightScheme
    // The paper override runs after forEink, so it wins over the e-ink background. For example, an
    // opaque white paper value gives a white background while the other e-ink colours stay as they
    // are.
    val scheme = (if (eink) base.forEink(darkTheme) else base).let { scheme ->
        // A paper override replaces only the background colour.
        when (paper) {
            null -> scheme
            else -> scheme.copy(
                background = Color(paper),
            )
        }
    }
    // E-ink mode uses its own typography, scaled by the current font scale.
    val typography = remember(eink, fontScale) {
        // The value is remembered on eink and fontScale, so the typography is rebuilt only when
        // one of them changes. Otherwise it uses the stock Material Typography.
        if (eink) einkTypography(fontScale) else Typography()
    }
    MaterialTheme(colorScheme = scheme, typography = typography) {
        // In e-ink mode a null ripple turns off ripples and touch targets grow to at least 52dp.
        // Outside it, the inherited minimum size is kept. Content colour follows onBackground.
        CompositionLocalProvider(
            LocalRippleConfiguration provides if (eink) null else DesktopRipple,
            LocalMinimumInteractiveComponentSize provides if (eink) 52.dp else LocalMinimumInteractiveComponentSize.current,
            LocalContentColor provides scheme.onBackground,
            LocalLayoutDirection provides layoutDirection,
            content = content,
        )
    }
}

/** Resolves the app's appearance preference to a dark/light flag. */
@Composable
internal fun isAppDark(): Boolean = when (AppPrefs.appearance) {
    Appearance.LIGHT -> false
    Appearance.DARK -> true
    // Only SYSTEM depends on the platform's dark-mode setting.
    Appearance.SYSTEM -> isSystemInDarkTheme()
}
