package com.bradania.mendeley.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Typography
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/**
 * Builds the app's e-ink–adapted [androidx.compose.material3.Typography] from the
 * Material 3 defaults, scaled for the given system font scale.
 */
fun einkTypography(systemFontScale: Float): Typography {
    // Starting from the defaults keeps weights, families and letter spacing; only the sizes
    // change.
    val base = Typography()
    return base.copy(
        displayLarge = base.displayLarge.scaled(systemFontScale),
        displayMedium = base.displayMedium.scaled(systemFontScale),
        displaySmall = base.displaySmall.scaled(systemFontScale),
        headlineLarge = base.headlineLarge.scaled(systemFontScale),
        headlineMedium = base.headlineMedium.scaled(systemFontScale),
        headlineSmall = base.headlineSmall.scaled(systemFontScale),
        titleLarge = base.titleLarge.scaled(systemFontScale),
        titleMedium = base.titleMedium.scaled(systemFontScale),
        titleSmall = base.titleSmall.scaled(systemFontScale),
        bodyLarge = base.bodyLarge.scaled(systemFontScale),
        bodyMedium = base.bodyMedium.scaled(systemFontScale),
        bodySmall = base.bodySmall.scaled(systemFontScale),
        labelLarge = base.labelLarge.scaled(systemFontScale),
        labelMedium = base.labelMedium.scaled(systemFontScale),
        labelSmall = base.labelSmall.scaled(systemFontScale),
    )
}

/**
 * Overrides the on-surface-variant and outline roles of this [ColorScheme] with
 * higher-contrast colours for e-ink; every other role is kept.
 */
fun ColorScheme.forEink(dark: Boolean): ColorScheme =
    if (dark) copy(
        onSurfaceVariant = Color(0xFFE0E3E3),
        outline = Color(0xFFB5B9BB),
        outlineVariant = Color(0xFF7A7F81),
    ) else copy(
        onSurfaceVariant = Color(0xFF2B2924),
        outline = Color(0xFF4F4B43),
        outlineVariant = Color(0xFF8E897E),
    )

/** Resize sp font sizes through [EinkUi.fontSize] and scale sp line heights with
 * them. No-op for styles sized in non-sp units. */
private fun TextStyle.scaled(systemFontScale: Float): TextStyle {
    // Sizes that are not in sp, such as em or unspecified, have no point size to boost.
    if (!fontSize.isSp) return this
    // For example, 16sp at system scale 1.0 uses a boost of min(1.30, 1.15) = 1.15, giving 18.4sp.
    // At system scale 1.3 the boost is 1.0 and the size stays 16sp.
    val newFontSp = EinkUi.fontSize(fontSize.value, systemFontScale)
    return copy(
        fontSize = newFontSp.sp,
        lineHeight = if (lineHeight.isSp) {
            // The ratio is preserved, so a 24sp line height on 16sp text becomes 27.6sp on 18.4sp
            // text.
            EinkUi.lineHeight(lineHeight.value, fontSize.value, newFontSp).sp
        } else lineHeight,
    )
}
