/*
 * Runs the grounds' grounded step over a layout plan's item list and returns the result.
 */
package com.bradania.desktop.reader

import com.bradania.mendeley.translation.SlidePaintGrounds
import com.bradania.mendeley.translation.TranslationPageOverlayLayout

internal suspend fun SlidePaintGrounds.groundedItems(
    plan: TranslationPageOverlayLayout.Plan,
): List<TranslationPageOverlayLayout.Item> = grounded(plan.items)
